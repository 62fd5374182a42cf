package ca.fentatec.trielib;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;

/**
 * <p>An implementation of the {@link java.util.Set} interface backed by a {@link TrieHashMap}.</p>
 * 
 * <p>TrieHashSet gives no guarantee about the order of the elements returned by its iterators.
 * See {@link TrieHashMap} to learn about the underlying implementation.</p>
 * 
 * <p>TrieHashSet is not thread-safe.</p>
 * 
 * @param <T> the class of elements in this set
 */
public class TrieHashSet<T> extends AbstractSet<T> {
    
    /**
     * TrieHashSet.Entry is the implementation of {@link Map.Entry}
     * stored in the backing {@link TrieHashMap}; key and value are the same element.
     */
    private static class Entry<T> implements Map.Entry<T, T> {
        
        /**
         * Factory for set entries; the value argument is ignored because it equals the key.
         */
        private static class Factory<T> implements TrieHashMap.EntryFactory<T, T> {

            @Override
            public Map.Entry<T, T> createEntry(T key, T value) {
                return new Entry<T>(key);
            }

            @Override
            public void cleanUpEntry(Map.Entry<T, T> entry) {
                // do nothing
            }
            
        }
        
        private T element;
        
        public Entry(T element) {
            this.element = element;
        }
        
        @Override
        public T getKey() {
            return element;
        }

        @Override
        public T getValue() {
            return element;
        }

        @Override
        public T setValue(T value) {
            throw new UnsupportedOperationException();
        }
        
    }

    /**
     * Backing map with each element stored as both key and value. Subclasses may supply a
     * specialized map.
     */
    protected TrieHashMap<T, T> trieHashMap;
    
    /**
     * Create a new, empty TrieHashSet.
     */
    public TrieHashSet() {
        // A null comparer means the default comparer, with a table size of 32.
        this(null, Integer.SIZE);
    }
    
    /**
     * Create a new, empty TrieHashSet.
     * 
     * @param equalityComparer used to test for element equality
     * @param hashSize the size of the internal hash table.
     */
    public TrieHashSet(EqualityComparer<? super T> equalityComparer, int hashSize) {
        // One comparer serves for keys and values, since both are the element.
        this(new TrieHashMap<T, T>(new Entry.Factory<T>(), equalityComparer, equalityComparer, hashSize, true));
    }
    
    /**
     * Create a new, empty TrieHashSet.
     * 
     * @param equalityComparer used to test for element equality
     * @param hashSize the size of the internal hash table.
     * @param useCompressedIntTrieMap a {@link CompressedIntTrieMap} is used to
     * store values in the hash table when "useCompressedIntTrieMap" is true (default). Otherwise, {@link IntTrieMap} is used.
     */
    public TrieHashSet(EqualityComparer<? super T> equalityComparer, int hashSize, boolean useCompressedIntTrieMap) {
        this(new TrieHashMap<T, T>(new Entry.Factory<T>(), equalityComparer, equalityComparer, hashSize, useCompressedIntTrieMap));
    }
    
    /**
     * Lets subclasses such as LinkedTrieHashSet supply their own backing map and entry type.
     */
    TrieHashSet(TrieHashMap<T, T> backingTrieHashMap) {
        trieHashMap = backingTrieHashMap;
    }

    @Override
    public boolean add(T e) {
        // Success is judged by the size change, because the element may be null. Re-adding an
        // equal but distinct object replaces the stored element and returns false.
        int sizeBefore = trieHashMap.size();
        trieHashMap.put(e, e);
        if (trieHashMap.size() != sizeBefore) {
            return true;
        }
        return false;
    }

    @Override
    public void clear() {
        trieHashMap.clear();
    }

    @Override
    public boolean contains(Object obj) {
        return trieHashMap.containsKey(obj);
    }

    @Override
    public Iterator<T> iterator() {
        // Iterates keys in the backing map's order, and supports removal through the iterator.
        return trieHashMap.keySet().iterator();
    }

    @Override
    public boolean remove(Object obj) {
        // Success is judged by the size change, because the removed element may be null.
        int sizeBefore = trieHashMap.size();
        trieHashMap.remove(obj);
        if (trieHashMap.size() != sizeBefore) {
            return true;
        }
        return false;
    }

    @Override
    public int size() {
        return trieHashMap.size();
    }
    
}
