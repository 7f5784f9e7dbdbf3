package app.collections;

import java.util.HashMap;
import java.util.Map;

/**
 * Linked map with direct access to the data elements, so no need to traverse
 * entire linked list to find a given entry.
 */
public class IndexedMap extends LinkedMap {

  /**
   * Maps each key to its list node. This map must stay in step with the list.
   */
  private HashMap index = new HashMap();

  public boolean contains(Object key) {
    return index.containsKey(key);
  }

  protected Node findNode(Object key) {
    return (Node) index.get(key);
  }

  /**
   * An existing key is never overwritten. Its stored value is returned and the map is left
   * unchanged.
   */
  public Object put(Object key, Object value) {
    Node n = findNode(key);
    if (n != null) {
      return n.value;
    } else {
      index.put(key, appendNode(key, value));
    }
    return null;
  }

  public Object remove(Object key) {
    // super.remove locates the node through this index, so the index entry may be dropped only
    // afterwards.
    Object o = super.remove(key);
    index.remove(key);
    return o;
  }

  public Map.Entry getEntry(Object key) {
    Map.Entry res = null;
    if (contains(key)) {
      Node n = (Node) index.get(key);
      res = n;
    }
    return res;
  }


}
