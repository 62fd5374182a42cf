/*
 * Tests TrieHashSet against the java.util.Set contract. Cases include a null element, removal
 * while iterating, the boolean results of bulk operations, and a case-insensitive comparer.
 * Further cases cover retainAll on elements that share a hash code and the result of add for
 * duplicates.
 */
package ca.fentatec.trielib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.junit.Test;

public class TrieHashSetTest {

    @Test
    public void actsAsASet() {
        Set<String> set = new TrieHashSet<String>();
        set.add("a");
        set.add("b");
        set.add(null);
        assertEquals(3, set.size());
        assertTrue(set.contains(null));
        assertTrue(set.contains("a"));
        assertFalse(set.contains("c"));
        // Copying into a HashSet compares the contents without depending on iteration order.
        assertEquals(new HashSet<String>(Arrays.asList("a", "b", null)), new HashSet<String>(set));
        assertTrue(set.remove(null));
        // null was already removed, so the second remove reports false.
        assertFalse(set.remove(null));

        Iterator<String> it = set.iterator();
        while (it.hasNext()) {
            if ("a".equals(it.next())) {
                it.remove();
            }
        }
        assertEquals(new HashSet<String>(Arrays.asList("b")), set);
        assertTrue(set.addAll(Arrays.asList("c", "d", "e")));
        assertTrue(set.containsAll(Arrays.asList("b", "e")));
        assertTrue(set.removeAll(Arrays.asList("b", "c")));
        // removeAll drops b and c, leaving d and e. retainAll keeps only d, since x was never
        // present.
        assertTrue(set.retainAll(Arrays.asList("d", "x")));
        assertEquals(new HashSet<String>(Arrays.asList("d")), set);

        Set<String> caseless = new TrieHashSet<String>(TrieHashMapTest.IGNORE_CASE, 32, false);
        caseless.add("Word");
        assertTrue(caseless.contains("WORD"));
        assertTrue(caseless.remove("word"));
        assertTrue(caseless.isEmpty());
    }

    @Test
    public void retainAllOverSharedBucket() {
        Set<Integer> set = new TrieHashSet<Integer>();
        // 0 and null share hash code 0, so one bucket holds both.
        set.add(0);
        set.add(null);
        set.add(7);
        // Both 0 and null are dropped from their shared bucket, while 7 stays.
        assertTrue(set.retainAll(Arrays.asList(7)));
        assertEquals(new HashSet<Integer>(Arrays.asList(7)), set);
    }

    @Test
    public void addTellsWhetherTheSetGrew() {
        TrieHashSet<String> set = new TrieHashSet<String>();
        assertTrue(set.add(null));
        assertFalse(set.add(null));
        assertTrue(set.add("a"));
        // new String("a") equals "a", so the set does not grow, and addAll of an existing element
        // likewise returns false.
        assertFalse(set.add(new String("a")));
        assertEquals(2, set.size());
        assertFalse(set.addAll(Arrays.asList("a")));
    }
}
