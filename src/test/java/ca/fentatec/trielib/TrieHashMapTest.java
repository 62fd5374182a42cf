/*
 * Tests TrieHashMap against the java.util.Map contract in both its compressed and uncompressed
 * forms. Cases include null keys and values, keys with equal hash codes, and custom
 * EqualityComparers for identity and case-insensitive matching. They also check that the views
 * iterate in bucket order with a BidirectionalIterator and support removal and bulk operations.
 * IGNORE_CASE is shared with TrieHashSetTest.
 */
package ca.fentatec.trielib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class TrieHashMapTest {

    /**
     * Strings are equal regardless of case and are hashed in lower case, so equal strings get
     * equal hash codes. null equals only null and hashes to 0.
     */
    static final EqualityComparer<String> IGNORE_CASE = new EqualityComparer<String>() {
        public boolean areEqual(String s1, String s2) {
            return s1 == null ? s2 == null : s1.equalsIgnoreCase(s2);
        }

        public int getHashCode(String s) {
            return s == null ? 0 : s.toLowerCase().hashCode();
        }
    };

    @Test
    public void actsAsAMap() {
        for (boolean compressed : new boolean[] {true, false}) {
            // The third argument is the hash bit count, as the comment on 2 bits further down
            // states. The loop repeats every check with compressed set to true and then false.
            Map<String, String> map = new TrieHashMap<String, String>(null, null, 3, compressed);
            // "Aa" and "BB" share a hash code.
            assertNull(map.put("Aa", "1"));
            assertNull(map.put("BB", "2"));
            assertNull(map.put(null, null));
            assertNull(map.put("c", null));
            // Replacing the value of "Aa" returns the old "1". The size of 4 counts Aa, BB, null
            // and c.
            assertEquals("1", map.put("Aa", "one"));
            assertEquals(4, map.size());
            assertEquals("one", map.get("Aa"));
            assertEquals("2", map.get("BB"));
            assertTrue(map.containsKey(null));
            assertTrue(map.containsKey("c"));
            assertFalse(map.containsKey("d"));
            assertTrue(map.containsValue(null));
            assertTrue(map.containsValue("2"));
            assertEquals("2", map.remove("BB"));
            assertNull(map.remove("BB"));
            // The null key held a null value, so remove(null) returns null even though it deletes
            // that key. The size drops from 3 to 2, leaving Aa and c.
            assertNull(map.remove(null));
            assertEquals(2, map.size());
            assertEquals("one", map.get("Aa"));
            assertEquals(new HashMap<String, String>(map).hashCode(), map.hashCode());
            map.clear();
            assertTrue(map.isEmpty());
            assertNull(map.get("Aa"));
        }

        // Under identity comparers, new String("k") is a distinct object from key and becomes a
        // second entry. Values are compared by identity too, so a new "v" string is not found.
        Map<String, String> identity = new TrieHashMap<String, String>(EqualityComparer.IDENTITY_COMPARER, EqualityComparer.IDENTITY_COMPARER, 32);
        String key = "k";
        identity.put(key, "v");
        identity.put(new String("k"), "w");
        assertEquals(2, identity.size());
        assertEquals("v", identity.get(key));
        assertFalse(identity.containsValue(new String("v")));

        Map<String, String> caseless = new TrieHashMap<String, String>(IGNORE_CASE, IGNORE_CASE, 32);
        caseless.put("Key", "Value");
        // "KEY" matches the existing "Key" case-insensitively, so it replaces the value instead of
        // adding an entry. The value comparer also ignores case, so containsValue("OTHER") holds.
        assertEquals("Value", caseless.put("KEY", "other"));
        assertEquals(1, caseless.size());
        assertEquals("other", caseless.get("key"));
        assertTrue(caseless.containsValue("OTHER"));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void viewsFollowListIteratorRules() {
        for (boolean compressed : new boolean[] {true, false}) {
            // With 2 hash bits, keys 0 to 7 fall into four buckets of two keys each.
            TrieHashMap<Integer, String> map = new TrieHashMap<Integer, String>(null, null, 2, compressed);
            for (int i = 0; i < 8; i++) {
                map.put(i, "v" + i);
            }
            // Each pair differs by 4, so its two keys agree in their low two bits. The expected
            // order lists the pairs in turn, with the earlier-inserted key first.
            List<Integer> order = Arrays.asList(0, 4, 1, 5, 2, 6, 3, 7);
            assertEquals(order, new ArrayList<Integer>(map.keySet()));
            BidirectionalIterator<Integer> walk = (BidirectionalIterator<Integer>)map.keySet().iterator();
            for (Integer key : order) {
                assertEquals(key, walk.next());
            }
            for (int i = order.size() - 1; i >= 0; i--) {
                assertEquals(order.get(i), walk.previous());
            }
            assertFalse(walk.hasPrevious());

            // next() returns 0, 4 and 1, and remove() deletes 1. next() returns 5, and previous()
            // returns 5 and then 4. remove() deletes 4, so next() and previous() both give 5,
            // previous() then gives 0, and nothing lies before it.
            BidirectionalIterator<Map.Entry<Integer, String>> it = (BidirectionalIterator<Map.Entry<Integer, String>>)map.entrySet().iterator();
            it.next();
            it.next();
            assertEquals(1, (int)it.next().getKey());
            it.remove();
            assertEquals(5, (int)it.next().getKey());
            assertEquals(5, (int)it.previous().getKey());
            assertEquals(4, (int)it.previous().getKey());
            it.remove();
            assertEquals(5, (int)it.next().getKey());
            assertEquals(5, (int)it.previous().getKey());
            assertEquals(0, (int)it.previous().getKey());
            assertFalse(it.hasPrevious());
            assertEquals(Arrays.asList(0, 5, 2, 6, 3, 7), new ArrayList<Integer>(map.keySet()));

            // Each view removes from the map. removeAll drops 5 and 6, retainAll on values drops
            // 7, and removeIf drops 2, leaving 0 and 3.
            map.keySet().removeAll(Arrays.asList(5, 6));
            map.values().retainAll(Arrays.asList("v0", "v2", "v3"));
            map.entrySet().removeIf(entry -> entry.getKey() == 2);
            assertEquals(Arrays.asList(0, 3), new ArrayList<Integer>(map.keySet()));
            // contains on the entry set accepts any Map.Entry, here a plain
            // AbstractMap.SimpleEntry.
            assertTrue(map.entrySet().contains(new AbstractMap.SimpleEntry<Integer, String>(3, "v3")));
            assertTrue(map.values().remove("v3"));
            assertTrue(map.keySet().remove(0));
            assertTrue(map.isEmpty());
        }
    }
}
