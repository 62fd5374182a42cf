/*
 * Exercises IntTrieMap as a map from int keys to values. The tests cover put, get and remove with
 * null values, iteration in signed order from Integer.MIN_VALUE upward, and floor and ceiling
 * queries at the int limits. They also check that the views are live and that their
 * BidirectionalIterator moves both ways, plus getClosest tie and extreme cases and the rejected
 * key size. The keys helper is shared with CompressedIntTrieMapTest.
 */
package ca.fentatec.trielib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;

public class IntTrieMapTest {

    /**
     * Copies the key set into a list in iteration order, so whole key orders can be compared with
     * assertEquals.
     */
    static List<Integer> keys(IntTrieMap<?> map) {
        return new ArrayList<Integer>(map.keySet());
    }

    @Test
    public void mapsIntKeysInSignedOrder() {
        IntTrieMap<String> map = new IntTrieMap<String>();
        assertTrue(map.isEmpty());
        assertNull(map.put(5, "five"));
        // A new key returns null from put. remove(-3) later also returns null because the stored
        // value is null, so containsKey is what confirms the removal.
        assertNull(map.put(-3, null));
        assertNull(map.put(Integer.MIN_VALUE, "min"));
        assertEquals("five", map.put(5, "FIVE"));
        assertEquals(3, map.size());
        assertEquals("FIVE", map.get(5));
        assertTrue(map.containsKey(-3));
        assertFalse(map.containsKey(4));
        assertTrue(map.containsValue(null));
        // "five" was replaced by "FIVE" on the earlier put, so it is no longer a value.
        assertFalse(map.containsValue("five"));
        assertEquals(Arrays.asList(Integer.MIN_VALUE, -3, 5), keys(map));

        assertNull(map.remove(-3));
        assertNull(map.remove(4));
        assertEquals(2, map.size());
        assertFalse(map.containsKey(-3));

        IntTrieMap<String> copy = new IntTrieMap<String>();
        copy.putAll(map);
        Collection<IntTrieMap.Entry<? extends String>> entries = new ArrayList<IntTrieMap.Entry<? extends String>>();
        entries.add(new IntTrieMap.Entry<String>(Integer.MAX_VALUE, "max"));
        // putAll accepts a collection of entries as well as another IntTrieMap; both paths add to
        // the same copy.
        copy.putAll(entries);
        assertEquals(Arrays.asList(Integer.MIN_VALUE, 5, Integer.MAX_VALUE), keys(copy));

        map.clear();
        assertTrue(map.isEmpty());
        assertNull(map.get(5));

        // With a key size of 4 the test expects only the low four bits to count. 17 is 10001 in
        // binary, and its low four bits, 0001, match key 1, so get(17) returns "one" while the
        // size stays 1.
        IntTrieMap<String> low = new IntTrieMap<String>(null, 4);
        low.put(1, "one");
        assertEquals("one", low.get(17));
        assertEquals(1, low.size());
    }

    @Test
    public void findsFloorAndCeiling() {
        IntTrieMap<String> map = new IntTrieMap<String>();
        map.put(-10, "a");
        map.put(0, "b");
        map.put(10, "c");
        assertEquals(0, map.getLessThanOrEqualTo(9).getKey());
        assertEquals(10, map.getLessThanOrEqualTo(10).getKey());
        // getLessThan and getGreaterThan are strict, so 0 yields -10 and 10 rather than itself.
        assertEquals(-10, map.getLessThan(0).getKey());
        assertEquals("b", map.getGreaterThanOrEqualTo(-9).getValue());
        assertEquals(10, map.getGreaterThan(0).getKey());
        assertNull(map.getLessThan(-10));
        // No int lies below Integer.MIN_VALUE or above Integer.MAX_VALUE, so these strict queries
        // must return null rather than wrap around.
        assertNull(map.getLessThan(Integer.MIN_VALUE));
        assertNull(map.getGreaterThanOrEqualTo(11));
        assertNull(map.getGreaterThan(Integer.MAX_VALUE));
    }

    @Test
    public void viewsAreLiveAndWalkBothWays() {
        IntTrieMap<String> map = new IntTrieMap<String>();
        map.put(3, "c");
        map.put(1, "a");
        map.put(2, "b");
        map.put(4, "d");
        assertEquals(Arrays.asList("a", "b", "c", "d"), new ArrayList<String>(map.values()));

        // Keys are 1 to 4. After next() returns 2, remove() deletes 2, and previous() returns 1.
        // Two next() calls return 1 and then 3. previous() returns 3 again, and remove() deletes
        // it, since it was the last element returned. next() then reaches 4 and the end, leaving
        // keys 1 and 4.
        BidirectionalIterator<Integer> it = map.keySet().iterator();
        assertEquals(1, (int)it.next());
        assertEquals(2, (int)it.next());
        it.remove();
        assertEquals(1, (int)it.previous());
        assertEquals(1, (int)it.next());
        assertEquals(3, (int)it.next());
        assertEquals(3, (int)it.previous());
        it.remove();
        assertEquals(4, (int)it.next());
        assertFalse(it.hasNext());
        assertEquals(Arrays.asList(1, 4), keys(map));

        assertTrue(map.keySet().contains(4));
        assertTrue(map.values().contains("a"));
        // Removing through the values view deletes the entry holding "a"; the second call finds
        // nothing and returns false.
        assertTrue(map.values().remove("a"));
        assertFalse(map.values().remove("a"));
        // An entry counts as contained only when both its key and its value match, so (4, "x") is
        // not found.
        assertTrue(map.entrySet().contains(new IntTrieMap.Entry<String>(4, "d")));
        assertFalse(map.entrySet().contains(new IntTrieMap.Entry<String>(4, "x")));
        assertTrue(map.entrySet().remove(new IntTrieMap.Entry<String>(4, "d")));
        assertTrue(map.isEmpty());

        map.put(7, "g");
        map.keySet().clear();
        assertTrue(map.isEmpty());
    }

    @Test
    public void getClosestTakesTheNearerEntry() {
        IntTrieMap<String> map = new IntTrieMap<String>();
        assertNull(map.getClosest(3));
        map.put(10, "a");
        assertEquals(10, map.getClosest(5).getKey());
        assertEquals(10, map.getClosest(12).getKey());
        map.put(20, "b");
        // 14 is 4 from 10 and 6 from 20, so 10 wins. 15 is 5 from each, and the test expects the
        // larger key, 20.
        assertEquals(10, map.getClosest(14).getKey());
        assertEquals(20, map.getClosest(15).getKey());
        assertEquals(20, map.getClosest(20).getKey());

        IntTrieMap<String> extremes = new IntTrieMap<String>();
        extremes.put(Integer.MIN_VALUE, "min");
        extremes.put(Integer.MAX_VALUE, "max");
        // The gap between the two extremes is larger than any int. These cases check that the
        // nearer extreme still wins at both ends.
        assertEquals("max", extremes.getClosest(Integer.MAX_VALUE - 5).getValue());
        assertEquals("min", extremes.getClosest(Integer.MIN_VALUE + 5).getValue());
    }

    /**
     * A key size of 0 lies outside 1 to 32 and must throw IllegalArgumentException.
     */
    @Test(expected = IllegalArgumentException.class)
    public void rejectsKeySizeOutsideOneTo32() {
        new IntTrieMap<String>(null, 0);
    }
}
