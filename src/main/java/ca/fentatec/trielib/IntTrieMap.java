/*
 * Stores int keys in a binary trie of Node objects, one level per key bit, taken from the highest
 * of the low keySize bits downward. Values sit directly in the child slots of the deepest nodes.
 * Each key is first passed through intToUint so that unsigned bit order matches signed order; the
 * floor and ceiling searches, and the entry iterator built on them, therefore walk keys in
 * ascending signed order. Node.NULL marks an empty slot, so a stored null value still counts as
 * present. put creates nodes on the way down, remove prunes nodes left empty, and both keep size
 * in step. The entry, key and value views read the live trie at every step.
 */
package ca.fentatec.trielib;

import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Implements a trie tree, using "Integer.MIN_VALUE" as the least legal value (lexigraphically)
 * and "Integer.MAX_VALUE" as the greatest legal value (lexigraphically).
 * 
 * Additional properties not guaranteed by {@link java.util.Map}:
 * - Keys are always iterated over in lexigraphically ascending order,
 */
public class IntTrieMap<V> {
    
    /**
     * Number of low bits of the shifted key that choose the path, which is also the trie depth.
     * The constructor keeps it in 1..32. With fewer than 32, the higher bits play no part in the
     * path.
     */
    public final int keySize;
    
    /**
     * Trie node. Each slot holds Node.NULL when empty, another Node above the last level, and the
     * stored value itself at the last level.
     */
    protected static class Node {
        /**
         * Sentinel for an empty slot, distinct from any value, so null can be stored as a value.
         * Its toString only makes it readable when printed.
         */
        public static final Object NULL = new Object() {
                @Override
                public String toString() {
                    return "Node.NULL";
                }
            };
        
        Object child0 = NULL;
        Object child1 = NULL;
    }
    
    /**
     * Used by containsValue and the views to compare values. The default comparer is assigned when
     * none is passed.
     */
    private EqualityComparer<Object> valueEqualityComparer;
    
    /**
     * The root is never replaced. remove stops pruning at it, and clear only empties its slots.
     */
    protected final Node rootNode;
    
    /**
     * Count of stored keys. put raises it only when the slot was Node.NULL, and remove lowers it
     * only when the slot was not.
     */
    protected int size = 0;
    
    /**
     * Uses the default value comparer and a full 32-bit key.
     */
    public IntTrieMap() {
        this(null, Integer.SIZE);
    }
    
    @SuppressWarnings("unchecked")
    public IntTrieMap(EqualityComparer<? super V> valueEqualityComparer, int keySize) {
        this(valueEqualityComparer, keySize, new Node());
    }
        
    /**
     * Throws IllegalArgumentException for keySize outside 1..32. The given root is used as it is.
     */
    @SuppressWarnings("unchecked")
    protected IntTrieMap(EqualityComparer<? super V> valueEqualityComparer, int keySize, Node rootNode) {
        if (keySize <= 0 || keySize > Integer.SIZE)
            throw new IllegalArgumentException();
        
        this.keySize = keySize;
        
        if (valueEqualityComparer == null) {
            this.valueEqualityComparer = EqualityComparer.DEFAULT_EQUALITY_COMPARER;
        } else {
            // The unchecked cast lets one field hold a comparer for any supertype of V.
            this.valueEqualityComparer = (EqualityComparer<Object>)valueEqualityComparer;
        }
        
        this.rootNode = rootNode;
    }
            
    @SuppressWarnings("unchecked")
    public V get(int key) {
        // Shift the key so its bit pattern sorts unsigned in the same order as the signed value.
        // Every lookup and update applies the same shift.
        key = intToUint(key);
        
        Object currentPos = rootNode;
        
        // The mask is a long so that 1L << 31 stays positive for a 32-bit key. The loop takes
        // keySize steps and ends when the mask shifts to 0; the last step lands on the stored
        // value, not on a Node.
        for (long mask = 1L << (keySize - 1); mask > 0; mask >>>= 1) {
            currentPos = ((key & mask) == 0) ? ((Node)currentPos).child0 : ((Node)currentPos).child1;
            
            if (currentPos == Node.NULL)
                return null;
        }
    
        // Returns null both for an absent key and for a stored null; containsKey tells the two
        // apart.
        return (V)currentPos;
    }
    
    /**
     * Returns the nearer of the floor and the ceiling of key. On a tie in distance, the greater
     * entry wins. Where only one exists, it is returned; where neither does, null. The distances
     * are taken in long so that they cannot overflow.
     */
    public Entry<V> getClosest(int key) {
        // A floor with exactly the asked key wins at once. Otherwise the ceiling is the entry just
        // above key.
        Entry<V> lessOrEqual = getLessThanOrEqualTo(key);
        if (lessOrEqual != null && lessOrEqual.key == key)
            return lessOrEqual;
        Entry<V> greater = getGreaterThan(key);
        // Example: key 5 with entries 3 and 7 gives distances 2 and 2, so 7 is returned. With
        // entries 1 and 8 the distances are 4 and 3, so 8 is returned.
        if (greater == null || (lessOrEqual != null && (long)key - lessOrEqual.key < (long)greater.key - key))
            return lessOrEqual;
        return greater;
    }
    
    public Entry<V> getLessThan(int key) {
        // The guard is needed because key - 1 would wrap to Integer.MAX_VALUE and return the
        // greatest entry.
        if (key == Integer.MIN_VALUE)
            return null;
        return getLessThanOrEqualTo(key - 1);
    }
    
    /**
     * Descends along key's bits. At the first empty slot it backs up to the nearest ancestor
     * entered through child1 that has a child0, then follows the greatest path below it. key is
     * rebuilt bit by bit along the way, so the returned key is the one found, not the one asked
     * for. Returns null when no key is at most key.
     */
    public Entry<V> getLessThanOrEqualTo(int key) {
        key = intToUint(key);
    
        // Stack of visited slots with the root at the bottom, so the walk can climb back up.
        LinkedList<Object> nodePath = new LinkedList<Object>();
        nodePath.push(rootNode);
        
        for (long mask = 1L << (keySize - 1); mask > 0; mask >>>= 1) {
            nodePath.push(((key & mask) == 0) ? ((Node)nodePath.peek()).child0 : ((Node)nodePath.peek()).child1);
            
            if (nodePath.peek() == Node.NULL) {
                // The path dead-ends here.
                // Walk back up the path to the closest node with an unvisited 0 branch.
                
                // Set all bits below this one
                key |= mask - 1;
                
                // Each pop climbs one level and sets that level's bit, because everything below a
                // chosen child0 follows the greatest path. Example, keySize 3 with only 011
                // stored, asking 101: child1 at bit 2 is empty, so key becomes 111; the root's
                // child0 exists, so bit 2 is cleared to 011; the walk then follows child1 twice
                // and returns 3.
                for (;;) { // (via break statement)
                    // Only the root is left, so no branch toward a smaller key remains.
                    if (nodePath.size() < 2)
                        return null;
                    Object n = nodePath.pop();
                    key |= mask;
                    // True only when the climb came up through child1 and child0 holds something,
                    // the nearest branch toward smaller keys.
                    if (((Node)nodePath.peek()).child1 == n && ((Node)nodePath.peek()).child0 != Node.NULL) {
                        nodePath.push(((Node)nodePath.peek()).child0);
                        // clear this bit
                        key &= ~mask;
                        break;
                    }
                    // Widen the mask to the parent's bit before the next pop. After the break, the
                    // outer loop resumes narrowing from the level where the walk turned.
                    mask <<= 1;
                }
            }
        }
        
        // After the last level the top of the stack is the stored value. It is paired with the
        // rebuilt key shifted back to signed form.
        return new Entry<V>(uintToInt(key), (V)nodePath.peek());
    }
    
    public Entry<V> getGreaterThan(int key) {
        // The guard is needed because key + 1 would wrap to Integer.MIN_VALUE and return the
        // smallest entry.
        if (key == Integer.MAX_VALUE)
            return null;
        return getGreaterThanOrEqualTo(key + 1);
    }
    
    /**
     * Mirror of getLessThanOrEqualTo. At a dead end it backs up to the nearest ancestor entered
     * through child0 that has a child1, then follows the smallest path below it with the lower
     * bits of key cleared. Returns null when no key is at least key.
     */
    public Entry<V> getGreaterThanOrEqualTo(int key) {
        key = intToUint(key);
    
        LinkedList<Object> nodePath = new LinkedList<Object>();
        nodePath.push(rootNode);
        
        for (long mask = 1L << (keySize - 1); mask > 0; mask >>>= 1) {
            nodePath.push(((key & mask) == 0) ? ((Node)nodePath.peek()).child0 : ((Node)nodePath.peek()).child1);
            
            if (nodePath.peek() == Node.NULL) {
                // The path dead-ends here.
                // Walk back up the path to the closest node with an unvisited 1 branch.
                
                // Clear all bits from here on down exclusive
                key &= ~(mask - 1);
                
                // Example, keySize 3 with only 011 stored, asking 001: child0 at bit 1 is empty,
                // so the walk turns to child1 there (key 010); child0 at bit 0 is also empty, so
                // it turns again (key 011) and returns 3.
                for (;;) { // (via break statement)
                    // Only the root is left, so no branch toward a larger key remains.
                    if (nodePath.size() < 2)
                        return null;
                    Object n = nodePath.pop();
                    // clear inclusive
                    key &= ~mask;
                    if (((Node)nodePath.peek()).child0 == n && ((Node)nodePath.peek()).child1 != Node.NULL) {
                        nodePath.push(((Node)nodePath.peek()).child1);
                        // set this bit
                        key |= mask;
                        break;
                    }
                    mask <<= 1;
                }
            }
        }
        
        return new Entry<V>(uintToInt(key), (V)nodePath.peek());
    }

    /**
     * Descends the keySize - 1 interior levels, creating missing Nodes, then writes the value into
     * the last Node's slot for the lowest bit. Returns the previous value, or null for a new key;
     * replacing a stored null also returns null.
     */
    @SuppressWarnings("unchecked")
    public V put(int key, V value) {
        key = intToUint(key);
    
        V oldValue = null;
        Node currentNode = rootNode;
        
        long mask = 1L << (keySize - 1);
        // Stops at mask 1 so currentNode is the last Node, whose slots hold values. With keySize 1
        // the root itself is that Node.
        for (; mask > 1; mask >>>= 1) {
            if ((key & mask) == 0) {
                if (currentNode.child0 == Node.NULL) {
                    currentNode.child0 = new Node();
                }
                currentNode = (Node)currentNode.child0;
                
            } else {
                if (currentNode.child1 == Node.NULL) {
                    currentNode.child1 = new Node();
                }
                currentNode = (Node)currentNode.child1;
            }
        }
        
        if ((key & mask) == 0) {
            oldValue = (V)currentNode.child0;
            currentNode.child0 = value;
        } else {
            oldValue = (V)currentNode.child1;
            currentNode.child1 = value;
        }
    
        // Node.NULL in the old slot means the key was new, the only case that grows size.
        if (oldValue == Node.NULL) {
            size++;
            return null;
        }
        return oldValue;
    }
    
    /**
     * Copies entries in the other map's ascending key order. Keys already present get the new
     * value.
     */
    public void putAll(IntTrieMap<? extends V> map) {
        for (Entry<? extends V> entry: map.entrySet()) {
            put(entry.key, entry.value);
        }
    }
    
    /**
     * Same, in the collection's iteration order; a later duplicate key overwrites an earlier one.
     */
    public void putAll(Collection<Entry<? extends V>> collection) {
        for (Entry<? extends V> entry: collection) {
            put(entry.key, entry.value);
        }
    }
    
    /**
     * Descends without creating nodes and clears the value slot. It then prunes, bottom-up, each
     * Node left with two empty slots, stopping at the first non-empty Node or the root. Returns
     * the removed value, or null when the key was absent or mapped to null.
     */
    @SuppressWarnings("unchecked")
    public V remove(int key) {
        key = intToUint(key);
    
        V oldValue = null;
    
        LinkedList<Node> nodePath = new LinkedList<Node>();
        nodePath.push(rootNode);
        
        long mask = 1L << (keySize - 1);
        for (; mask > 1; mask >>>= 1) {
            Object next = (key & mask) == 0 ? nodePath.peek().child0 : nodePath.peek().child1;
            
            // A missing interior Node means the key is absent; nothing has changed yet.
            if (next == Node.NULL)
                return null;
            nodePath.push((Node)next);
        }
        
        if ((key & mask) == 0) {
            oldValue = (V)nodePath.peek().child0;
            nodePath.peek().child0 = Node.NULL;
        } else {
            oldValue = (V)nodePath.peek().child1;
            nodePath.peek().child1 = Node.NULL;
        }
        
        // Checking size > 1 keeps the root in place even when both its slots are empty.
        while (nodePath.size() > 1) {
            Node n = nodePath.pop();
            if (n.child0 == Node.NULL && n.child1 == Node.NULL) {
                Node parent = nodePath.peek();
                if (parent.child0 == n)
                    parent.child0 = Node.NULL;
                else
                    parent.child1 = Node.NULL;
                continue;
            }
            break;
        }
        
        // Node.NULL means the slot was already empty, so size stays as it is.
        if (oldValue == Node.NULL)
            return null;
        
        size--;
        
        return oldValue;
    }
    
    /**
     * Drops both subtrees at once. The root object itself stays, since the field is final.
     */
    public void clear() {
        rootNode.child0 = Node.NULL;
        rootNode.child1 = Node.NULL;
        size = 0;
    }
    
    public int size() {
        return size;
    }
    
    public boolean isEmpty() {
        if (size == 0)
            return true;
        return false;
    }
    
    /**
     * Walks like get but reports presence, so a key mapped to null counts as present.
     */
    public boolean containsKey(int key) {
        key = intToUint(key);
        
        Object currentPos = rootNode;
        
        for (long mask = 1L << (keySize - 1); mask > 0; mask >>>= 1) {
            currentPos = (key & mask) == 0 ? ((Node)currentPos).child0 : ((Node)currentPos).child1;
            
            if (currentPos == Node.NULL)
                return false;
        }
        
        return true;
    }
    
    /**
     * Linear scan in key order using the value comparer. Each step of the values iterator runs a
     * ceiling search.
     */
    public boolean containsValue(V value) {
        for (V v: values()) {
            if (valueEqualityComparer.areEqual(v, value))
                return true;
        }
        return false;
    }

    /**
     * Each call builds a new view backed by this map, not a copy.
     */
    public Set<Entry<V>> entrySet() {
        return new EntrySet();
    }
    
    public IntTrieMap<V>.KeySet keySet() {
        return new KeySet();
    }
    
    public Collection<V> values() {
        return new ValuesCollection();
    }
    
    /**
     * Subtracting Integer.MIN_VALUE flips the sign bit, with wraparound. MIN_VALUE becomes 0, -1
     * becomes 0x7FFFFFFF, 0 becomes 0x80000000 and MAX_VALUE becomes 0xFFFFFFFF, so bit order from
     * the top matches signed order.
     */
    protected static int intToUint(int i) {
        return i - Integer.MIN_VALUE;
    }
    
    /**
     * Inverse of intToUint: adding MIN_VALUE flips the sign bit back.
     */
    protected static int uintToInt(int u) {
        return u + Integer.MIN_VALUE;
    }
    
    /**
     * Live view of the values in ascending key order, driven by the entry iterator. Adding is
     * refused; clearing and removal go to the map.
     */
    private class ValuesCollection extends AbstractCollection<V> {

        private class ValuesCollectionIterator implements BidirectionalIterator<V> {
            private final BidirectionalIterator<Entry<V>> entrySetIterator;

            private ValuesCollectionIterator() {
                // The cast holds because EntrySet.iterator returns an EntrySetIterator, which
                // implements BidirectionalIterator.
                this.entrySetIterator = (BidirectionalIterator<Entry<V>>)entrySet().iterator();
            }
            
            @Override
            public boolean hasNext() {
                return entrySetIterator.hasNext();
            }
            
            @Override
            public boolean hasPrevious() {
                return entrySetIterator.hasPrevious();
            }
            
            @Override
            public V next() {
                Entry<V> entry = entrySetIterator.next();
                return entry == null ? null : entry.value;
            }
            
            @Override
            public V previous() {
                Entry<V> entry = entrySetIterator.previous();
                return entry == null ? null : entry.value;
            }
            
            @Override
            public void remove() {
                entrySetIterator.remove();
            }
        }
        
        @Override
        public boolean add(V value) {
            throw new UnsupportedOperationException();
        }
        
        @Override
        public boolean addAll(Collection<? extends V> collection) {
            throw new UnsupportedOperationException();
        }
        
        @Override
        public void clear() {
            IntTrieMap.this.clear();
        }
        
        @Override
        public boolean contains(Object obj) {
            // Matches with the map's value comparer, not equals.
            for (V v: values()) {
                if (valueEqualityComparer.areEqual(v, obj))
                    return true;
            }
            return false;
        }
        
        @Override
        public BidirectionalIterator<V> iterator() {
            return new ValuesCollectionIterator();
        }
        
        /**
         * Removes only the first match in ascending key order, through the iterator so its
         * position count stays right.
         */
        @Override
        public boolean remove(Object obj) {
            V value = null;
            Iterator<V> iterator = iterator();
            for (;;) { // (via return statement)
                if (!iterator.hasNext()) {
                    return false;
                }
                value = iterator.next();
                if (valueEqualityComparer.areEqual(value, obj)) {
                    iterator.remove();
                    return true;
                }
            }
        }
        
        @Override
        public int size() {
            return IntTrieMap.this.size();
        }
    }
    
    /**
     * Key-value pair with no setters, returned by the floor, ceiling and iteration methods. The
     * key is in signed form.
     */
    public static class Entry<V> {
        private int key;
        private V value;
        
        public Entry(int key, V value) {
            this.key = key;
            this.value = value;
        }
        
        public int getKey() {
            return key;
        }
        
        public V getValue() {
            return value;
        }
    }
    
    private class EntrySet extends AbstractSet<Entry<V>> {

        /**
         * The cursor is kept as a key, not a node. nextKey is the smallest key not yet passed, and
         * nextPos counts the entries before the cursor. Each step therefore runs a fresh floor or
         * ceiling search, and removals through the map do not leave it pointing at a pruned Node.
         */
        private class EntrySetIterator implements BidirectionalIterator<Entry<V>> {
            
            private Entry<V> lastReturnedEntry;

            private int nextKey;
            private int nextPos;
            
            {
                lastReturnedEntry = null;
                nextKey = Integer.MIN_VALUE;
                nextPos = 0;
            }
            
            @Override
            public boolean hasNext() {
                // The end is found by count, not by key, because nextKey wraps to
                // Integer.MIN_VALUE after the entry at Integer.MAX_VALUE.
                if (nextPos < size())
                    return true;
                return false;
            }

            @Override
            public boolean hasPrevious() {
                if (nextPos > 0)
                    return true;
                return false;
            }

            @Override
            public Entry<V> next() {
                if (!hasNext())
                    throw new NoSuchElementException();
                
                Entry<V> entry = getGreaterThanOrEqualTo(nextKey);
                lastReturnedEntry = entry;
                // For Integer.MAX_VALUE this wraps to Integer.MIN_VALUE. A following previous()
                // then asks for MIN_VALUE - 1, which wraps back to MAX_VALUE and finds the same
                // entry.
                nextKey = entry.key + 1;
                ++nextPos;
                
                return entry;
            }
            
            @Override
            public Entry<V> previous() {
                if (!hasPrevious())
                    throw new NoSuchElementException();
                
                Entry<V> entry = getLessThanOrEqualTo(nextKey - 1);
                lastReturnedEntry = entry;
                // The cursor moves to just before the returned entry, so a following next()
                // returns it again.
                nextKey = entry.key;
                --nextPos;
                
                return entry;
            }
            
            @Override
            public void remove() {
                if (lastReturnedEntry == null)
                    throw new IllegalStateException();
                
                // An entry from next() has key nextKey - 1 and sits before the cursor, so removing
                // it lowers nextPos. An entry from previous() has key nextKey and sits after the
                // cursor, so nextPos stays.
                if (lastReturnedEntry.key != nextKey)
                    --nextPos;
                
                IntTrieMap.this.remove(lastReturnedEntry.key);
                lastReturnedEntry = null;
            }
        }
        
        @Override
        public boolean add(Entry<V> entry) {
            throw new UnsupportedOperationException();
        }
        
        @Override
        public boolean addAll(Collection<? extends Entry<V>> collection) {
            throw new UnsupportedOperationException();
        }
        
        @Override
        public void clear() {
            IntTrieMap.this.clear();
        }
        
        @Override
        public boolean contains(Object obj) {
            if (obj == null || !(obj instanceof Entry<?>))
                return false;

            Entry<?> entry = (Entry<?>)obj;
            
            // An entry matches only if its value equals the one currently mapped. get returns null
            // for an absent key too, so a null value needs the key present.
            V value = get(entry.key);
            return valueEqualityComparer.areEqual(entry.value, value) && (value != null || containsKey(entry.key));
        }
        
        @Override
        public Iterator<Entry<V>> iterator() {
            return new EntrySetIterator();
        }
        
        @Override
        public boolean remove(Object obj) {
            // Removes by key only once contains confirms the value matches, so an entry with a
            // stale value removes nothing.
            if (obj == null || !contains(obj)) {
                return false;
            }
            
            Entry<?> entry = (Entry<?>)obj;
            
            // The size change is compared because IntTrieMap.remove returns null both for an
            // absent key and for a stored null.
            int sizeBefore = size();
            IntTrieMap.this.remove(entry.key);
            if (size() != sizeBefore)
                return true;
            return false;
        }
        
        @Override
        public int size() {
            return IntTrieMap.this.size();
        }
    }
    
    /**
     * Live view of the keys in ascending order. Its int overloads of contains and remove avoid
     * boxing.
     */
    public class KeySet extends AbstractSet<Integer> {
        
        private class KeySetIterator implements BidirectionalIterator<Integer> {

            private final BidirectionalIterator<Entry<V>> entrySetIterator;
            
            private KeySetIterator() {
                this.entrySetIterator = (BidirectionalIterator<Entry<V>>)entrySet().iterator();
            }
            
            @Override
            public boolean hasNext() {
                return entrySetIterator.hasNext();
            }
            
            @Override
            public boolean hasPrevious() {
                return entrySetIterator.hasPrevious();
            }
            
            @Override
            public Integer next() {
                Entry<V> entry = entrySetIterator.next();
                return entry == null ? null : entry.key;
            }
            
            @Override
            public Integer previous() {
                Entry<V> entry = entrySetIterator.previous();
                return entry == null ? null : entry.key;
            }
            
            @Override
            public void remove() {
                entrySetIterator.remove();
            }
        }
        
        @Override
        public boolean add(Integer key) {
            throw new UnsupportedOperationException();
        }
        
        @Override
        public boolean addAll(Collection<? extends Integer> collection) {
            throw new UnsupportedOperationException();
        }
        
        @Override
        public void clear() {
            IntTrieMap.this.clear();
        }
        
        @Override
        public boolean contains(Object obj) {
            if (obj == null || !(obj instanceof Integer))
                return false;
            
            // The cast unboxes, so this calls the int overload rather than recursing.
            return contains((int)(Integer)obj);
        }
        
        public boolean contains(int key) {
            return IntTrieMap.this.containsKey(key);
        }
        
        @Override
        public BidirectionalIterator<Integer> iterator() {
            return new KeySetIterator();
        }
        
        @Override
        public boolean remove(Object obj) {
            if (obj == null || !(obj instanceof Integer))
                return false;
            
            return remove((int)(Integer)obj);
        }
        
        public boolean remove(int key) {
            // Removal is detected by the size change, since the map's remove returns null for a
            // stored null too.
            int sizeBefore = size();
            IntTrieMap.this.remove(key);
            if (size() != sizeBefore)
                return true;
            return false;
        }
        
        @Override
        public int size() {
            return IntTrieMap.this.size();
        }
    }
}
