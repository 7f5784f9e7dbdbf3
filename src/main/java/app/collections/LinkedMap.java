/*
 * Keeps key-value entries in a doubly linked list in insertion order, with a running size count,
 * and lets callers walk it forwards or backwards while entries are being removed. Each iterator
 * handed out is registered in a weak map. Before remove unlinks a node, it notifies every
 * registered iterator through Listener, so iterators can step off that node while its links are
 * still intact. put only appends keys not yet present, and entries are immutable, so an existing
 * key keeps its first value.
 */
package app.collections;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A linked map that preserves insertion order of items. Iterators are not
 * fail-fast because items can be deleted from the list during iteration.
 */
public class LinkedMap implements Iterable {
  /**
   * Walks from the tail toward the head by swapping the roles of next and prev; descendingIterator
   * builds it with tail as first and head as last.
   */
  private static class DescendingIterator extends NodeIterator {
    DescendingIterator(Node first, Node last) {
      super(first, last);
    }

    Node nextNode(Node node) {
      return node.prev;
    }

    Node previousNode(Node node) {
      return node.next;
    }
  }

  /**
   * Walks from head to tail; iterator() builds it with head as first and tail as last.
   */
  static class AscendingIterator extends NodeIterator {
    AscendingIterator(Node first, Node last) {
      super(first, last);
    }

    Node nextNode(Node node) {
      return node.next;
    }

    Node previousNode(Node node) {
      return node.prev;
    }
  }
  /* Iterator over a sequence of nodes that stays valid when nodes are removed */
  private static abstract class NodeIterator implements Iterator, Listener {
    Node end; // the last node in the sequence
    Node next; // the next node in the sequence

    /* move to the next element */
    private Node advance() {
      // Iteration stops once the end node has been returned; end also becomes null when the last
      // remaining node of the sequence is removed, which ends iteration too.
      if (next == end || end == null)
        return null;

      Node nextNode = nextNode(next);
      return nextNode;
    }

    abstract Node nextNode(Node node);

    abstract Node previousNode(Node node);

    /* link the iterator to the given sequence */
    NodeIterator(Node first, Node last) {
      end = last;
      next = first;
    }

    /**
     * LinkedMap.remove calls this before unlinking, so the removed node's neighbours are still
     * reachable. Example: iterating a, b, c with next at b, removing b advances next to c.
     * Removing the end node pulls end back one step, so the sequence stops at the node before it.
     */
    public void nodeRemoved(Node removed) {
      // The removed node is both the pending node and the last one, so nothing is left to return.
      if (end == removed && removed == next) {
        end = null;
        next = null;
      }

      if (end == removed) {
        end = previousNode(end);
      }

      if (next == removed) {
        next = advance();
      }
    }

    /*
     * return the next element
     */
    public Map.Entry next() {
      // Returns the pending node and computes the one after it; on an exhausted iterator this
      // returns null instead of throwing.
      Node cur = next;
      next = advance();
      return cur; // return current
    }

    /* true if there are more elements in the sequence */
    public boolean hasNext() {
      return next != null;
    }
  }

  /**
   * Key and value are final and setValue throws, so put cannot overwrite a stored value. equals
   * and hashCode both use key and value.
   */
  static class Node implements Map.Entry {
    Node next; // used to access next node in the list
    Node prev; // used to access previous node in the list
    final Object key; // the key
    final Object value;

    Node(Object key, Object value) {
      this.key = key;
      this.value = value;
    }

    public boolean equals(Object obj) {
      boolean result = false;

      if (obj == this)
        result = true;
      else if (obj instanceof Node) {
        Node node = (Node) obj;
        result = key.equals(node.key) && value.equals(node.value);

      }
      return result;
    }

    public Object getKey() {
      return key;
    }

    public Object getValue() {
      return value;
    }

    public int hashCode() {
      return key.hashCode() ^ value.hashCode();
    }

    public Object setValue(Object object) {
      throw new UnsupportedOperationException("An entry modification is not supported");
    }

    public String toString() {
      return key + "=" + value;
    }
  }

  /*
   * An interface to notify iterators about removed nodes
   */
  interface Listener {
    void nodeRemoved(Node node);
  }

  /**
   * Iterates head to tail through current, the last node returned, instead of a precomputed next
   * node; first marks that iteration has not started or must restart at head.
   */
  private class ForwardIterator implements Iterator, Listener {
    private Node current;
    private boolean first = true;

    ForwardIterator() {

    }
    /**
     * Runs before unlinking, so current.prev is still the removed node's predecessor; stepping
     * back to it makes the following next() land on the removed node's successor. If the removed
     * node was the head, first is set so that next() starts again from the new head.
     */
    public void nodeRemoved(Node node) {
      if (node == current)
        current = (first = (current.prev == null)) ? null : current.prev;
    }
    public Map.Entry next() {
      if (first) {
        first = false;
        current = head;
      } else
        current = (current == null) ? null : current.next;
      return current;
    }
    /**
     * Before the first call, only an empty list ends iteration; after that, more entries remain
     * only when current has a successor.
     */
    public boolean hasNext() {
      if (first)
        return (head != null);
      else
        return (current != null && current.next != null);
    }
  }
  Node head;// the head of the list
  private Node tail;// the tail of the list
  /**
   * Keys are the live iterators, held weakly so that iterators a caller drops are not kept
   * reachable by the map; only the key set is ever read.
   */
  private WeakHashMap iterators = new WeakHashMap();
  private int size = 0;  // number of elements in the list

  public LinkedMap() {
  }

  /**
   * Equal when the other map holds the same entries in the same order. Sizes are compared first,
   * then entries pairwise by key and value. The final checks make sure both iterators ran out
   * together.
   */
  public boolean equals(Object object) {
    boolean result = false;

    if (object == this)
      result = true;
    else if (object instanceof LinkedMap) {
      LinkedMap other = (LinkedMap) object;
      if (size() == other.size()) {
        Iterator i1 = iterator();
        Iterator i2 = other.iterator();

        result = true;

        while (i1.hasNext() && i2.hasNext()) {
          Map.Entry e1 = (Map.Entry) i1.next();
          Object e2 = i2.next();
          if (e1 == null && e2 != null || e1 != null && !e1.equals(e2)) {
            result = false;
            break;
          }
        }
        result &= !i1.hasNext();
        result &= !i2.hasNext();
      }
    }

    return result;
  }

  public Iterator descendingIterator() {
    Iterator it = new DescendingIterator(tail, head);
    iterators.put(it, Boolean.FALSE);

    return it;
  }

  public Map.Entry firstEntry() {
    return head;
  }

  /**
   * Sums each entry's key hash XOR value hash, so the result ignores order: two maps with the same
   * entries in different orders hash alike but are not equal.
   */
  public int hashCode() {
    int result = 0;

    for (final Iterator i = iterator(); i.hasNext();) {
      Map.Entry item = (Map.Entry) i.next();
      result += item.hashCode();
    }
    return result;
  }

  /**
   * Linear scan from head using each stored key's equals; returns null when no key matches or the
   * list is empty.
   */
  protected Node findNode(Object key) {
    Node node = head;
    while (node != null) {
      if (node.key.equals(key)) {
        break;
      }
      node = node.next;
    }
    return node;
  }

  public Iterator iterator() {
    AscendingIterator it = new AscendingIterator(head, tail);
    iterators.put(it, Boolean.FALSE);

    return it;
  }

  public ForwardIterator createIterator() {
    ForwardIterator it = new ForwardIterator();
    iterators.put(it, Boolean.FALSE);
    return it;
  }

  public Map.Entry lastEntry() {
    return tail;
  }

  /**
   * An empty list has no tail, so the new node also becomes head; otherwise it is linked after the
   * current tail. The node is returned so a subclass can index it.
   */
  protected Node appendNode(Object key, Object value) {
    Node node = new Node(key, value);

    ++size;

    if (tail == null)
      head = node;
    else {
      tail.next = node;
      node.prev = tail;
    }
    tail = node;
    return node;
  }

  /**
   * An existing key returns its stored value and nothing changes; a new key is appended and null
   * is returned.
   */
  public Object put(Object key, Object value) {
    LinkedMap.Node node = findNode(key);
    if (node != null) {
      return node.value;
    } else {
      appendNode(key, value);
    }

    return null;
  }

  /**
   * Returns null for a missing key, otherwise the removed value. Listeners are notified before any
   * links change, so iterators can still move off the node through its prev and next.
   */
  public Object remove(Object key) {
    Node node = findNode(key);
    if (node == null) {
      return null;
    }

    --size;

    if (!iterators.isEmpty())
      for (Iterator i = (iterators.keySet()).iterator(); i.hasNext();) {
        Listener iter = (Listener) i.next();
        iter.nodeRemoved(node);
      }

    Node prev = node.prev;
    Node next = node.next;

    if (prev != null)
      prev.next = next;
    else
      head = next;
    // Removing the tail pulls tail back to prev, and removing the only node leaves both head and
    // tail null.
    if (node.next != null)
      node.next.prev = prev;
    else
      tail = prev;

    // Clearing the links keeps a removed entry that is still referenced elsewhere from reaching
    // nodes of the list.
    node.next = null;
    node.prev = null;

    return node.value;

  }

  public int size() {
    return size;
  }

  /**
   * Formats entries in insertion order, for example [a=1, b=2]; an empty map gives [].
   */
  public String toString() {
    StringBuilder res = new StringBuilder();

    res.append("[");
    Iterator iterator = iterator();
    while (iterator.hasNext()) {
      Map.Entry node = (Map.Entry) iterator.next();
      res.append(node.toString());

      if (iterator.hasNext())
        res.append(", ");
    }

    res.append("]");
    return res.toString();
  }

}
