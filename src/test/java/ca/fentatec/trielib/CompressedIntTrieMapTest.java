/*
 * Checks that CompressedIntTrieMap answers the same calls as IntTrieMap. One test runs a fixed
 * script of puts, removes, nearest-key queries and iterator steps. The other runs seeded random
 * operations and uses an IntTrieMap as the reference for every result. Both tests reuse
 * IntTrieMapTest.keys to compare key order.
 */
package ca.fentatec.trielib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class CompressedIntTrieMapTest {

    @Test
    public void answersAsIntTrieMapDoes() {
        CompressedIntTrieMap<String> map = new CompressedIntTrieMap<String>();
        // Removing from an empty map and removing an absent key (2, below) both return null and
        // leave the size unchanged.
        assertNull(map.remove(5));
        map.put(3, "a");
        assertNull(map.remove(2));
        assertEquals(1, map.size());
        // Key 2 is stored with a null value, which is why containsValue(null) holds further down.
        map.put(2, null);
        map.put(-40, "b");
        map.put(1000, "c");
        assertEquals(2, map.getGreaterThanOrEqualTo(1).getKey());
        assertEquals(2, map.getLessThan(3).getKey());
        assertEquals(-40, map.getLessThanOrEqualTo(1).getKey());
        // The key 1000 is 100 away from 900, while the next-nearest key, 3, is 897 away, so 1000
        // is the closest.
        assertEquals(1000, map.getClosest(900).getKey());
        assertTrue(map.containsValue(null));
        assertEquals(Arrays.asList(-40, 2, 3, 1000), IntTrieMapTest.keys(map));

        // The first next() returns -40 and the second returns 2. remove() then deletes 2. next()
        // returns 3, and previous() returns that same 3 before stepping back to -40.
        BidirectionalIterator<Integer> it = map.keySet().iterator();
        it.next();
        assertEquals(2, (int)it.next());
        it.remove();
        assertEquals(3, (int)it.next());
        assertEquals(3, (int)it.previous());
        assertEquals(-40, (int)it.previous());
        assertEquals(Arrays.asList(-40, 3, 1000), IntTrieMapTest.keys(map));
        assertNull(map.remove(2));
        assertEquals("a", map.remove(3));
        assertFalse(map.containsKey(3));
        assertEquals(2, map.size());
    }

    @Test
    public void matchesIntTrieMapOverRandomCalls() {
        // A fixed seed makes every run perform the same sequence of calls.
        Random random = new Random(42);
        for (int round = 0; round < 2; round++) {
            IntTrieMap<String> expected = new IntTrieMap<String>();
            CompressedIntTrieMap<String> map = new CompressedIntTrieMap<String>();
            for (int step = 0; step < 3000; step++) {
                // Round 0 draws keys from -32 to 31, so puts and removes often hit keys already
                // present. Round 1 spreads keys over the whole int range, including negatives.
                int key = round == 0 ? random.nextInt(64) - 32 : random.nextInt();
                if (random.nextInt(3) == 0) {
                    assertEquals(expected.remove(key), map.remove(key));
                } else {
                    // About one value in four is null, so a null returned by put must match the
                    // reference map for both an absent key and a stored null.
                    String value = random.nextInt(4) == 0 ? null : "v" + step;
                    assertEquals(expected.put(key, value), map.put(key, value));
                }
                // Probes in round 0 range from -35 to 34, slightly wider than the key range. Some
                // probes therefore have no floor or no ceiling and must yield null in both maps.
                int probe = round == 0 ? random.nextInt(70) - 35 : random.nextInt();
                assertEquals(expected.get(probe), map.get(probe));
                assertEquals(expected.containsKey(probe), map.containsKey(probe));
                assertEquals(expected.size(), map.size());
                assertSameEntry(expected.getLessThanOrEqualTo(probe), map.getLessThanOrEqualTo(probe));
                assertSameEntry(expected.getGreaterThanOrEqualTo(probe), map.getGreaterThanOrEqualTo(probe));
                // The full key order is compared only every 100 steps, because copying the key set
                // costs far more than the single-key checks.
                if (step % 100 == 0) {
                    assertEquals(IntTrieMapTest.keys(expected), IntTrieMapTest.keys(map));
                }
            }
        }
    }

    /**
     * Two entries pass only if both are null, or both are non-null with equal key and value.
     */
    private static void assertSameEntry(IntTrieMap.Entry<String> expected, IntTrieMap.Entry<String> actual) {
        assertEquals(expected == null, actual == null);
        if (expected != null) {
            assertEquals(expected.getKey(), actual.getKey());
            assertEquals(expected.getValue(), actual.getValue());
        }
    }
}
