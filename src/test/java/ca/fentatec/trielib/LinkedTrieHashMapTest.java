/*
 * Checks that LinkedTrieHashMap keeps a linked order for its default views and toString, beside
 * separate hash-ordered views. Putting an existing key replaces its value and moves it to the end
 * of the linked order. The iterators move both ways and follow ListIterator rules for remove().
 */
package ca.fentatec.trielib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class LinkedTrieHashMapTest {

    @SuppressWarnings("unchecked")
    @Test
    public void keepsInsertionOrderBesideHashOrder() {
        LinkedTrieHashMap<Integer, String> map = new LinkedTrieHashMap<Integer, String>();
        map.put(5, "a");
        map.put(-1, "b");
        map.put(3, "c");
        // Re-putting 5 moves it after 3, so the linked order becomes -1, 3, 5 instead of the first
        // insertion order 5, -1, 3.
        map.put(5, "d");
        assertEquals(3, map.size());
        assertEquals("{-1=b, 3=c, 5=d}", map.toString());
        assertEquals(Arrays.asList(-1, 3, 5), new ArrayList<Integer>(map.keySet()));
        assertEquals(Arrays.asList("b", "c", "d"), new ArrayList<String>(map.values()));
        // Re-putting -1 moves it to the end, giving 3, 5, -1. The hash-ordered views keep -1, 3,
        // 5, and their values line up with that key order.
        map.put(-1, "e");
        assertEquals(Arrays.asList(3, 5, -1), new ArrayList<Integer>(map.keySet()));
        assertEquals(Arrays.asList(-1, 3, 5), new ArrayList<Integer>(map.hashOrderedKeySet()));
        assertEquals(Arrays.asList("e", "c", "d"), new ArrayList<String>(map.hashOrderedValues()));
        assertEquals(3, map.hashOrderedEntrySet().size());
        // The hash code must equal that of a HashMap with the same entries.
        assertEquals(new HashMap<Integer, String>(map).hashCode(), map.hashCode());

        BidirectionalIterator<Integer> back = (BidirectionalIterator<Integer>)map.keySet().iterator();
        while (back.hasNext()) {
            back.next();
        }
        // From the end, previous() returns -1 and then 5. remove() deletes 5, so the next
        // previous() is 3, which is now first.
        assertEquals(-1, (int)back.previous());
        assertEquals(5, (int)back.previous());
        back.remove();
        assertEquals(3, (int)back.previous());
        assertFalse(back.hasPrevious());
        assertEquals("{3=c, -1=e}", map.toString());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void iteratorRemovesTheLastReturnedEntryOnce() {
        LinkedTrieHashMap<String, Integer> map = new LinkedTrieHashMap<String, Integer>();
        map.put("x", 1);
        map.put("y", 2);
        map.put("z", 3);
        // remove() before any next() or previous() has no element to act on and must throw
        // IllegalStateException.
        BidirectionalIterator<Map.Entry<String, Integer>> it = (BidirectionalIterator<Map.Entry<String, Integer>>)map.entrySet().iterator();
        try {
            it.remove();
            fail();
        } catch (IllegalStateException expected) {
        }
        it.next();
        assertEquals("y", it.next().getKey());
        // previous() right after next() returns the same "y". remove() deletes it, and a second
        // remove() throws because no new element has been returned since.
        assertEquals("y", it.previous().getKey());
        it.remove();
        try {
            it.remove();
            fail();
        } catch (IllegalStateException expected) {
        }
        // With y gone the cursor sits between x and z. next() returns z, removing z leaves x, and
        // previous() returns x.
        assertEquals("z", it.next().getKey());
        it.remove();
        assertEquals("x", it.previous().getKey());
        assertEquals("{x=1}", map.toString());
    }
}
