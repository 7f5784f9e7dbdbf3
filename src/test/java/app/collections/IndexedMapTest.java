/*
 * Checks that getEntry returns the entry holding the given key and its value, and null for a key
 * that was never put.
 */
package app.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class IndexedMapTest {

    @Test
    public void getEntryGivesTheEntryOfItsKey() {
        IndexedMap map = new IndexedMap();
        map.put("a", 1);
        map.put("b", 2);
        assertEquals("a", map.getEntry("a").getKey());
        assertEquals(2, map.getEntry("b").getValue());
        assertNull(map.getEntry("c"));
    }
}
