/*
 * Checks that LinkedTrieHashSet ignores duplicates while moving a re-added element to the end of
 * its linked order. Its hash-ordered view keeps its own order, and removing through the iterator
 * changes both orders.
 */
package ca.fentatec.trielib;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.junit.Test;

public class LinkedTrieHashSetTest {

    @Test
    public void keepsInsertionOrderBesideHashOrder() {
        LinkedTrieHashSet<Integer> set = new LinkedTrieHashSet<Integer>();
        set.add(9);
        set.add(-4);
        set.add(2);
        // Re-adding 9 does not grow the set but moves 9 after 2.
        set.add(9);
        assertEquals(3, set.size());
        assertEquals(Arrays.asList(-4, 2, 9), new ArrayList<Integer>(set));
        assertEquals(Arrays.asList(-4, 2, 9), new ArrayList<Integer>(set.hashOrderedView()));
        // Re-adding -4 moves it to the end, so after retainAll the order is 2, -4.
        set.add(-4);
        set.retainAll(Arrays.asList(2, -4));
        assertEquals(Arrays.asList(2, -4), new ArrayList<Integer>(set));

        Iterator<Integer> it = set.iterator();
        it.next();
        // Removing 2, the first element, through the linked iterator also drops it from the
        // hash-ordered view.
        it.remove();
        assertEquals(Arrays.asList(-4), new ArrayList<Integer>(set.hashOrderedView()));
    }
}
