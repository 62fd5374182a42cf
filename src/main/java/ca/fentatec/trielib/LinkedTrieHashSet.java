package ca.fentatec.trielib;

import java.util.Set;

/**
 * <p>An implementation of {@link Set} backed by a {@link LinkedTrieHashMap}.</p>
 * 
 * <p>Besides its regular iteration order, a {@code LinkedTrieHashSet} can be viewed in hash-code order
 * through {@link #hashOrderedView}. See {@link LinkedTrieHashMap} for more information.</p>
 * 
 * <p>LinkedTrieHashSet is not thread-safe.</p>
 * 
 * @param <T> the class of elements in this set
 */
public class LinkedTrieHashSet<T> extends TrieHashSet<T> {
    
    /**
     * Set entry that serves as both key and value, and also carries the previous and next links
     * that LinkedTrieHashMap maintains.
     */
    private static class Entry<T> implements LinkedTrieHashMap.LinkedEntry<T, T> {
        
        /**
         * Builds entries for the backing LinkedTrieHashMap. The value argument is dropped because
         * key and value are always the same element.
         */
        private static class Factory<T> implements LinkedTrieHashMap.LinkedEntryFactory<T, T> {

            @Override
            public LinkedTrieHashMap.LinkedEntry<T, T> createEntry(T key, T value, LinkedTrieHashMap.LinkedEntry<T, T> prevLinkedEntry,
                    LinkedTrieHashMap.LinkedEntry<T, T> nextLinkedEntry) {
                return new Entry<T>(key, prevLinkedEntry, nextLinkedEntry);
            }
            
            /**
             * Entries hold no resources, so nothing is released when one is removed.
             */
            @Override
            public void cleanUpEntry(LinkedTrieHashMap.LinkedEntry<T, T> entry) {
            }
            
        }
        
        private T element;
        private LinkedTrieHashMap.LinkedEntry<T, T> prevLinkedEntry;
        private LinkedTrieHashMap.LinkedEntry<T, T> nextLinkedEntry;
        
        public Entry(T element, LinkedTrieHashMap.LinkedEntry<T, T> prevLinkedEntry, LinkedTrieHashMap.LinkedEntry<T, T> nextLinkedEntry) {
            this.element = element;
            this.prevLinkedEntry = prevLinkedEntry;
            this.nextLinkedEntry = nextLinkedEntry;
        }
        
        @Override
        public T getKey() {
            return element;
        }

        @Override
        public T getValue() {
            return element;
        }

        /**
         * Changing the value would split it from the key, so this throws
         * UnsupportedOperationException.
         */
        @Override
        public T setValue(T value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public LinkedTrieHashMap.LinkedEntry<T, T> getPrevLinkedEntry() {
            return prevLinkedEntry;
        }

        @Override
        public void setPrevLinkedEntry(LinkedTrieHashMap.LinkedEntry<T, T> prevLinkedEntry) {
            this.prevLinkedEntry = prevLinkedEntry;
        }

        @Override
        public LinkedTrieHashMap.LinkedEntry<T, T> getNextLinkedEntry() {
            return nextLinkedEntry;
        }

        @Override
        public void setNextLinkedEntry(LinkedTrieHashMap.LinkedEntry<T, T> nextLinkedEntry) {
            this.nextLinkedEntry = nextLinkedEntry;
        }
        
    }
    
    /**
     * Create a new, empty LinkedTrieHashSet.
     */
    public LinkedTrieHashSet() {
        // A null comparer makes TrieHashMap fall back to
        // EqualityComparer.DEFAULT_EQUALITY_COMPARER. The table size defaults to 32.
        this(null, Integer.SIZE);
    }
    
    /**
     * Create a new, empty LinkedTrieHashSet.
     * 
     * @param equalityComparer used to test for element equality
     * @param hashSize the size of the internal hash table.
     */
    public LinkedTrieHashSet(EqualityComparer<? super T> equalityComparer, int hashSize) {
        this(equalityComparer, hashSize, true);
    }
    
    /**
     * Create a new, empty LinkedTrieHashSet.
     * 
     * @param equalityComparer used to test for element equality
     * @param hashSize the size of the internal hash table.
     * @param useCompressedIntTrieMap a {@link CompressedIntTrieMap} is used to
     * store values in the hash table when "useCompressedIntTrieMap" is true (default). Otherwise, {@link IntTrieMap} is used.
     */
    public LinkedTrieHashSet(EqualityComparer<? super T> equalityComparer, int hashSize, boolean useCompressedIntTrieMap) {
        // The same comparer is passed for keys and values, since both are the element.
        super(new LinkedTrieHashMap<T, T>(new Entry.Factory<T>(), equalityComparer, equalityComparer, hashSize, useCompressedIntTrieMap));
    }
    
    /**
     * Returns a view of this LinkedTrieHashSet ordered by hash-code.
     * 
     * @return a view of this set ordered by hash-code.
     */
    public Set<T> hashOrderedView() {
        // The cast holds because every constructor installs a LinkedTrieHashMap. It would break if
        // trieHashMap were reassigned to a plain TrieHashMap.
        return ((LinkedTrieHashMap<T, T>)trieHashMap).hashOrderedKeySet();
    }
    
}
