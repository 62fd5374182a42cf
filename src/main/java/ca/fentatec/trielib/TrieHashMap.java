package ca.fentatec.trielib;

import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;

/**
 * <p>An implementation of the {@link Map} interface.</p>
 * 
 * <p>Keys are hashed with the key {@link EqualityComparer}, and the key-value pairs are stored in a {@link LinkedList}
 * kept in a backing {@link IntTrieMap} under that hash code. Keys sharing a hash code end up in the same list.
 * Iteration follows the order of the backing {@link IntTrieMap}.</p>
 * 
 * <p>TrieHashMap is not thread-safe.</p>
 * 
 * @param <K> the type of keys maintained by this map
 * @param <V> the type of mapped values
 */
public class TrieHashMap<K, V> extends AbstractMap<K, V> {
    
    /**
     * TrieHashMap.Entry is the default implementation of {@link Map.Entry}
     * stored in {@link TrieHashMap}'s internal {@link IntTrieMap}.
     */
    private static class Entry<K, V> implements Map.Entry<K, V> {
        
        /**
         * Default factory that creates plain immutable entries. It has no cleanup work.
         */
        private static class Factory<K, V> implements EntryFactory<K, V> {

            @Override
            public Map.Entry<K, V> createEntry(K key, V value) {
                return new Entry<K, V>(key, value);
            }

            @Override
            public void cleanUpEntry(Map.Entry<K, V> entry) {
                // do nothing
            }
            
        }
        
        private K key;
        private V value;
        
        public Entry(K key, V value) {
            this.key = key;
            this.value = value;
        }
        
        @Override
        public K getKey() {
            return key;
        }

        @Override
        public V getValue() {
            return value;
        }

        @Override
        public V setValue(V value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean equals(Object obj) {
            return entryEquals(this, obj);
        }

        @Override
        public int hashCode() {
            return entryHashCode(this);
        }
        
    }
    
    /**
     * Equal to any Map.Entry with an equal key and value, as the Map.Entry contract asks, so that
     * equal maps have equal hash codes. Shared by the entry classes of this package.
     */
    static boolean entryEquals(Map.Entry<?, ?> entry, Object obj) {
        if (!(obj instanceof Map.Entry<?, ?>)) {
            return false;
        }
        Map.Entry<?, ?> other = (Map.Entry<?, ?>)obj;
        return Objects.equals(entry.getKey(), other.getKey()) && Objects.equals(entry.getValue(), other.getValue());
    }
    
    static int entryHashCode(Map.Entry<?, ?> entry) {
        return Objects.hashCode(entry.getKey()) ^ Objects.hashCode(entry.getValue());
    }
    
    /**
     * A factory for producing the entries stored in {@link TrieHashMap}'s internal {@link IntTrieMap}.
     * 
     * @param <K> a type of key for this type of Entry
     * @param <V> a type of value for this type of Entry
     */
    public interface EntryFactory<K, V> {
        /**
         * Create an Entry.
         * 
         * @param key the key for this Entry
         * @param value the value for this Entry
         * @return an Entry with the provided key and value
         */
        public Map.Entry<K, V> createEntry(K key, V value);
        
        /**
         * Called when an entry is removed from the map.
         * 
         * @param entry the entry to be cleaned up
         */
        public void cleanUpEntry(Map.Entry<K, V> entry);
    }
    
    /**
     * Live view over the map: clearing or removing through it changes the map. Entries cannot be
     * added through it.
     */
    protected class EntrySet extends AbstractSet<Map.Entry<K, V>> {
        
        private class EntrySetIterator implements BidirectionalIterator<Map.Entry<K, V>> {
            
            private Map.Entry<K, V> lastReturnedEntry;
            /**
             * Walks the trie buckets; each bucket holds the entries whose keys share one hash
             * code.
             */
            private BidirectionalIterator<IntTrieMap.Entry<LinkedList<Map.Entry<K, V>>>> intTrieMapIterator;
            /**
             * The bucket that listIterator walks.
             */
            private LinkedList<Map.Entry<K, V>> bucket;
            private ListIterator<Map.Entry<K, V>> listIterator;
            /**
             * Whether lastReturnedEntry came from next(), so that it lies before the cursor.
             */
            private boolean lastMoveWasNext;
            /**
             * Counts the entries already returned in forward order. It is compared with size() to
             * detect the ends instead of probing the trie.
             */
            private int nextPos;
            
            private EntrySetIterator() {
                lastReturnedEntry = null;
                intTrieMapIterator = (BidirectionalIterator)intTrieMap.entrySet().iterator();
                listIterator = null;
                nextPos = 0;
            }

            @Override
            public boolean hasNext() {
                if (nextPos < TrieHashMap.this.size()) {
                    return true;
                }
                return false;
            }

            @Override
            public boolean hasPrevious() {
                if (nextPos > 0) {
                    return true;
                }
                return false;
            }

            @Override
            public Map.Entry<K, V> next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                // Moves to the next bucket only when the current one is used up. Emptied buckets
                // are removed from the trie, so every bucket reached has at least one entry.
                if (listIterator == null || !listIterator.hasNext()) {
                    LinkedList<Map.Entry<K, V>> list = intTrieMapIterator.next().getValue();
                    // After a change of direction the trie iterator hands back the current bucket
                    // first.
                    if (list == bucket) {
                        list = intTrieMapIterator.next().getValue();
                    }
                    bucket = list;
                    listIterator = list.listIterator();
                }
                lastReturnedEntry = listIterator.next();
                lastMoveWasNext = true;
                nextPos++;
                return lastReturnedEntry;
            }

            @Override
            public Map.Entry<K, V> previous() {
                if (!hasPrevious()) {
                    throw new NoSuchElementException();
                }
                if (listIterator == null || !listIterator.hasPrevious()) {
                    LinkedList<Map.Entry<K, V>> list = intTrieMapIterator.previous().getValue();
                    if (list == bucket) {
                        list = intTrieMapIterator.previous().getValue();
                    }
                    bucket = list;
                    // Going backwards, the new bucket is entered from its end so its last entry
                    // comes first.
                    listIterator = list.listIterator(list.size());
                }
                lastReturnedEntry = listIterator.previous();
                lastMoveWasNext = false;
                nextPos--;
                return lastReturnedEntry;
            }

            @Override
            public void remove() {
                // Only one removal is allowed per next() or previous(); the reference is cleared
                // afterwards.
                if (lastReturnedEntry == null) {
                    throw new IllegalStateException();
                }
                
                // The removed entry's index is where the cursor stands in the bucket afterwards.
                int index = listIterator.nextIndex();
                if (lastMoveWasNext) {
                    // the removed entry lies before the cursor, so the position moves back by one
                    index--;
                    nextPos--;
                }
                // The trie iterator is passed along so that an emptied bucket is dropped through
                // it rather than behind its back. The bucket changed behind listIterator, so a new
                // one is taken at the same place.
                TrieHashMap.this.remove(lastReturnedEntry.getKey(), intTrieMapIterator);
                lastReturnedEntry = null;
                listIterator = bucket.listIterator(index);
            }
            
        }

        @Override
        public boolean add(Map.Entry<K, V> entry) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean addAll(Collection<? extends Map.Entry<K, V>> collection) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void clear() {
            TrieHashMap.this.clear();
        }

        @Override
        public boolean contains(Object obj) {
            // Anything that is not a Map.Entry cannot be contained.
            if (obj == null || !(obj instanceof Map.Entry<?, ?>)) {
                return false;
            }
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>)obj;
            V value = TrieHashMap.this.get(entry.getKey());
            // get returns null for an absent key too, so a null value needs the key present.
            return valueEqualityComparer.areEqual(entry.getValue(), value) && (value != null || TrieHashMap.this.containsKey(entry.getKey()));
        }

        @Override
        public BidirectionalIterator<Map.Entry<K, V>> iterator() {
            return new EntrySetIterator();
        }

        @Override
        public boolean remove(Object obj) {
            if (obj == null || !contains(obj)) {
                return false;
            }
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>)obj;
            // The sizes are compared because the removed value may itself be null, so the return
            // value of remove cannot show whether anything was removed.
            int sizeBefore = TrieHashMap.this.size();
            TrieHashMap.this.remove(entry.getKey());
            if (TrieHashMap.this.size() != sizeBefore) {
                return true;
            }
            return false;
        }

        @Override
        public int size() {
            return TrieHashMap.this.size();
        }
        
    }
    
    /**
     * Live key view that shares the entry iterator, so keys come out in bucket order.
     */
    protected class KeySet extends AbstractSet<K> {
        
        private class KeySetIterator implements BidirectionalIterator<K> {
            
            private final BidirectionalIterator<Map.Entry<K, V>> entrySetIterator;
            
            private KeySetIterator() {
                entrySetIterator = entrySet.iterator();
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
            public K next() {
                Map.Entry<K, V> entry = entrySetIterator.next();
                // A null entry is passed through as a null key instead of throwing.
                return (entry == null) ? (null) : (entry.getKey());
            }

            @Override
            public K previous() {
                Map.Entry<K, V> entry = entrySetIterator.previous();
                return (entry == null) ? (null) : (entry.getKey());
            }

            @Override
            public void remove() {
                entrySetIterator.remove();
            }
            
        }

        private EntrySet entrySet;
        
        public KeySet(EntrySet entrySet) {
            this.entrySet = entrySet;
        }
        
        @Override
        public boolean add(K key) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean addAll(Collection<? extends K> collection) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void clear() {
            TrieHashMap.this.clear();
        }

        @Override
        public boolean contains(Object obj) {
            return TrieHashMap.this.containsKey(obj);
        }

        @Override
        public BidirectionalIterator<K> iterator() {
            return new KeySetIterator();
        }

        @Override
        public boolean remove(Object obj) {
            // Compares sizes because remove() also returns null for a key that maps to null.
            int sizeBefore = TrieHashMap.this.size();
            TrieHashMap.this.remove(obj);
            if (TrieHashMap.this.size() != sizeBefore) {
                return true;
            }
            return false;
        }

        @Override
        public int size() {
            return TrieHashMap.this.size();
        }
        
    }
    
    /**
     * Live view of the values. Duplicates are kept, so its size always equals the map size.
     */
    protected class ValuesCollection extends AbstractCollection<V> {
        
        private class ValuesCollectionIterator implements BidirectionalIterator<V> {
            
            private final BidirectionalIterator<Map.Entry<K, V>> entrySetIterator;
            
            private ValuesCollectionIterator() {
                entrySetIterator = entrySet.iterator();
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
                Map.Entry<K, V> entry = entrySetIterator.next();
                return (entry == null) ? (null) : (entry.getValue());
            }

            @Override
            public V previous() {
                Map.Entry<K, V> entry = entrySetIterator.previous();
                return (entry == null) ? (null) : (entry.getValue());
            }

            @Override
            public void remove() {
                entrySetIterator.remove();
            }
            
        }

        private EntrySet entrySet;
        
        public ValuesCollection(EntrySet entrySet) {
            this.entrySet = entrySet;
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
            TrieHashMap.this.clear();
        }

        @Override
        public boolean contains(Object obj) {
            // Linear scan over all entries, using the value comparer rather than equals().
            for (V v : TrieHashMap.this.values()) {
                if (valueEqualityComparer.areEqual(v, obj)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public BidirectionalIterator<V> iterator() {
            return new ValuesCollectionIterator();
        }

        @Override
        public boolean remove(Object obj) {
            V value = null;
            Iterator<V> iterator = iterator();
            while (iterator.hasNext()) {
                value = iterator.next();
                // Only the first equal value in iteration order is removed.
                if (valueEqualityComparer.areEqual(value, obj)) {
                    iterator.remove();
                    return true;
                }
            }
            return false;
        }

        @Override
        public int size() {
            return TrieHashMap.this.size();
        }
        
    }
    
    /**
     * Maps each key hash to the bucket of entries with that hash. Empty buckets are removed, never
     * kept.
     */
    private IntTrieMap<LinkedList<Map.Entry<K, V>>> intTrieMap;
    private EqualityComparer<Object> keyEqualityComparer;
    private EqualityComparer<Object> valueEqualityComparer;
    /**
     * Total number of entries across all buckets. It is updated by put, remove and clear rather
     * than recounted.
     */
    private int size = 0;
    protected EntryFactory<K, V> entryFactory;
    
    /**
     * Create a new TrieHashMap with default settings.
     */
    public TrieHashMap() {
        this(new Entry.Factory<K, V>(), null, null, Integer.SIZE, true);
    }
    
    /**
     * Create a new TrieHashMap with default settings except for the provided EqualityComparers and hash size.
     * 
     * @param keyEqualityComparer the EqualityComparer used to compare keys for equality
     * @param valueEqualityComparer the EqualityComparer used to compare values for equality
     * @param hashSize the size of the internal hash table.
     */
    public TrieHashMap(EqualityComparer<? super K> keyEqualityComparer, EqualityComparer<? super V> valueEqualityComparer, int hashSize) {
        this(new Entry.Factory<K, V>(), keyEqualityComparer, valueEqualityComparer, hashSize, true);
    }
    
    /**
     * Create a new TrieHashMap with default settings except for the provided EqualityComparers, hash size, and backing IntTrieMap type.
     * 
     * @param keyEqualityComparer the EqualityComparer used to compare keys for equality
     * @param valueEqualityComparer the EqualityComparer used to compare values for equality
     * @param hashSize the size of the internal hash table.
     * @param useCompressedIntTrieMap the internal hash table is backed by an IntTrieMap if {@code useCompressedIntTrieMap} is false;
     * otherwise, a CompressedIntTrieMap is used instead.
     */
    public TrieHashMap(EqualityComparer<? super K> keyEqualityComparer, EqualityComparer<? super V> valueEqualityComparer, int hashSize, boolean useCompressedIntTrieMap) {
        this(new Entry.Factory<K, V>(), keyEqualityComparer, valueEqualityComparer, hashSize, useCompressedIntTrieMap);
    }
    
    protected TrieHashMap(EntryFactory<K, V> entryFactory, EqualityComparer<? super K> keyEqualityComparer, EqualityComparer<? super V> valueEqualityComparer, int hashSize, boolean useCompressedIntTrieMap) {
        if (useCompressedIntTrieMap) {
            // Buckets are compared by identity, so two distinct lists never count as equal values
            // inside the trie.
            intTrieMap = new CompressedIntTrieMap<LinkedList<Map.Entry<K, V>>>(EqualityComparer.IDENTITY_COMPARER, hashSize);
        } else {
            intTrieMap = new IntTrieMap<LinkedList<Map.Entry<K, V>>>(EqualityComparer.IDENTITY_COMPARER, hashSize);
        }
        this.entryFactory = entryFactory;
        // A null comparer selects the default. The comparer is then stored as
        // EqualityComparer<Object> so lookups can take Object keys.
        if (keyEqualityComparer == null) {
            this.keyEqualityComparer = EqualityComparer.DEFAULT_EQUALITY_COMPARER;
        } else {
            this.keyEqualityComparer = (EqualityComparer<Object>)keyEqualityComparer;
        }
        if (valueEqualityComparer == null) {
            this.valueEqualityComparer = EqualityComparer.DEFAULT_EQUALITY_COMPARER;
        } else {
            this.valueEqualityComparer = (EqualityComparer<Object>)valueEqualityComparer;
        }
    }

    @Override
    public V get(Object key) {
        // A missing bucket means no key with this hash has been stored.
        LinkedList<Map.Entry<K, V>> entries = intTrieMap.get(keyEqualityComparer.getHashCode(key));
        if (entries == null) {
            return null;
        }
        for (Map.Entry<K, V> entry : entries) {
            if (keyEqualityComparer.areEqual(key, entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }
    
    /**
     * Associates the specified value with the specified key in this map.
     * An existing entry for an equal key is replaced by a new entry.
     * 
     * @param key the key with which the specified value is to be associated
     * @param value the value to be associated with the specified key
     * @return the previous value associated with the specified key, or null if
     * there was no mapping for the key.
     */
    @Override
    public V put(K key, V value) {
        int keyHash = keyEqualityComparer.getHashCode(key);
        LinkedList<Map.Entry<K, V>> list;
        // Creates and registers a bucket on the first key with this hash. The list is then filled
        // in place.
        if ((list = intTrieMap.get(keyHash)) == null) {
            list = new LinkedList<Map.Entry<K, V>>();
            intTrieMap.put(keyHash, list);
        }
        boolean replacedExistingEntry = false;
        V oldValue = null;
        Iterator<Map.Entry<K, V>> iterator = list.iterator();
        while (iterator.hasNext()) {
            Map.Entry<K, V> entry = iterator.next();
            if (keyEqualityComparer.areEqual(key, entry.getKey())) {
                oldValue = entry.getValue();
                // The old entry is removed and a fresh one appended, so a replaced key moves to
                // the end of its bucket. The factory is told before the entry leaves its bucket.
                entryFactory.cleanUpEntry(entry);
                iterator.remove();
                replacedExistingEntry = true;
                break;
            }
        }
        list.add(entryFactory.createEntry(key, value));
        // Size grows only for a new key. A null return means either no previous mapping or a
        // previous null value.
        if (!replacedExistingEntry) {
            size++;
        }
        return oldValue;
    }

    @Override
    public V remove(Object key) {
        return remove(key, null);
    }
    
    /**
     * When intTrieMapIterator is non-null, an emptied bucket is removed through that iterator so
     * an iteration in progress stays valid. Otherwise the bucket is removed by hash.
     */
    private V remove(Object key, Iterator<IntTrieMap.Entry<LinkedList<Map.Entry<K, V>>>> intTrieMapIterator) {
        int keyHash = keyEqualityComparer.getHashCode(key);
        LinkedList<Map.Entry<K, V>> list;
        if ((list = intTrieMap.get(keyHash)) == null) {
            return null;
        }
        V oldValue = null;
        Iterator<Map.Entry<K, V>> iterator = list.iterator();
        while (iterator.hasNext()) {
            Map.Entry<K, V> entry = iterator.next();
            if (keyEqualityComparer.areEqual(key, entry.getKey())) {
                oldValue = entry.getValue();
                // The factory is told before the entry leaves its bucket.
                entryFactory.cleanUpEntry(entry);
                iterator.remove();
                size--;
                break;
            }
        }
        // Dropping empty buckets is what lets the iterators assume every bucket has an entry.
        if (list.isEmpty()) {
            if (intTrieMapIterator == null) {
                intTrieMap.remove(keyHash);
            } else {
                intTrieMapIterator.remove();
            }
        }
        return oldValue;
    }

    @Override
    public void clear() {
        // Drops every bucket at once. cleanUpEntry is not called for the entries.
        intTrieMap.clear();
        size = 0;
    }

    @Override
    public int size() {
        return size;
    }
    
    @Override
    public boolean containsKey(Object key) {
        LinkedList<Map.Entry<K, V>> entries = intTrieMap.get(keyEqualityComparer.getHashCode(key));
        if (entries == null) {
            return false;
        }
        for (Map.Entry<K, V> entry : entries) {
            if (keyEqualityComparer.areEqual(key, entry.getKey())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean containsValue(Object value) {
        for (V v : values()) {
            if (valueEqualityComparer.areEqual(v, value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each call returns a new view object over the same live data.
     */
    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return new EntrySet();
    }
    
    @Override
    public Set<K> keySet() {
        return new KeySet((EntrySet)entrySet());
    }
    
    @Override
    public Collection<V> values() {
        return new ValuesCollection((EntrySet)entrySet());
    }
    
}
