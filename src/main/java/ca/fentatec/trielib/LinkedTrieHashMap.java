/*
 * Extends TrieHashMap with a circular, doubly linked list of its entries, threaded through a
 * sentinel entry listRoot. The default entry view walks entries in the order the factory created
 * them, not in hash order. The base map makes and discards entries through an EntryFactory. A
 * wrapper around a pluggable LinkedEntryFactory appends each new entry at the list's tail and
 * unlinks each cleaned-up entry before passing it on. The constructor must set the wrapper's
 * back-reference and the sentinel before any entry is created. The hashOrdered methods expose the
 * base class's views.
 */
package ca.fentatec.trielib;

import java.util.Collection;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public class LinkedTrieHashMap<K, V> extends TrieHashMap<K, V> {
    
    /**
     * Lets a subclass supply its own linked entries. createEntry receives the entry's neighbours,
     * and cleanUpEntry runs after the wrapper has unlinked the entry.
     */
    public interface LinkedEntryFactory<K, V> {
        LinkedEntry<K, V> createEntry(K key, V value, LinkedEntry<K, V> prevLinkedEntry, LinkedEntry<K, V> nextLinkedEntry);
        void cleanUpEntry(LinkedEntry<K, V> entry);
    }
    
    /**
     * Map entry that also carries links to its previous and next entries in the list.
     */
    public interface LinkedEntry<K, V> extends Map.Entry<K, V> {
        LinkedEntry<K, V> getPrevLinkedEntry();
        void setPrevLinkedEntry(LinkedEntry<K, V> prevLinkedEntry);
        LinkedEntry<K, V> getNextLinkedEntry();
        void setNextLinkedEntry(LinkedEntry<K, V> nextLinkedEntry);
    }
    
    /**
     * Entry view whose iterator follows the linked list; all other operations are TrieHashMap's.
     */
    protected class EntrySet extends TrieHashMap<K, V>.EntrySet {
        
        protected EntrySet() {
            super();
        }
        
        @Override
        public BidirectionalIterator<Map.Entry<K, V>> iterator() {
            return new EntrySetIterator();
        }
        
        /**
         * The cursor starts at the sentinel, and the list is at its
         * end when the entry after the cursor is listRoot again.
         */
        private class EntrySetIterator implements BidirectionalIterator<Map.Entry<K, V>> {

            /**
             * Entry just before the iteration gap: the last one returned by next(), or the one
             * before the last previous() result. listRoot means the gap is before the first entry.
             */
            private LinkedEntry<K, V> cursor;
            /**
             * The entry last returned by next() or previous(), or null once it has been removed.
             */
            private LinkedEntry<K, V> removableEntry;

            private EntrySetIterator() {
                cursor = listRoot;
            }
            
            @Override
            public boolean hasNext() {
                // Wrapping back to listRoot marks the end. An empty list has listRoot pointing to
                // itself.
                if (cursor.getNextLinkedEntry() != listRoot) {
                    return true;
                }
                return false;
            }

            @Override
            public boolean hasPrevious() {
                if (cursor != listRoot) {
                    return true;
                }
                return false;
            }

            @Override
            public Map.Entry<K, V> next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                
                cursor = cursor.getNextLinkedEntry();
                removableEntry = cursor;
                
                return cursor;
            }
            
            @Override
            public Map.Entry<K, V> previous() {
                if (!hasPrevious()) {
                    throw new NoSuchElementException();
                }
                
                // Returns the entry at the cursor and steps the cursor back before it, so a
                // following next() returns the same entry.
                removableEntry = cursor;
                cursor = cursor.getPrevLinkedEntry();
                
                return removableEntry;
            }
            
            /**
             * Removes the entry last returned by next() or previous(). Where that entry is the
             * cursor, the cursor first moves back before it, so a following next() continues with
             * the removed entry's successor.
             */
            @Override
            public void remove() {
                if (removableEntry == null) {
                    throw new IllegalStateException();
                }
                
                if (removableEntry == cursor) {
                    cursor = cursor.getPrevLinkedEntry();
                }
                LinkedTrieHashMap.this.remove(removableEntry.getKey());
                // Cleared so that a second remove without a step in between throws.
                removableEntry = null;
            }
        }
    }
    
    /**
     * Default linked entry. Its value cannot be changed through setValue.
     */
    private static class Entry<K, V> implements LinkedEntry<K, V> {

        /**
         * Default factory, with nothing to release on cleanup.
         */
        private static class Factory<K, V> implements LinkedEntryFactory<K, V> {
            @Override
            public LinkedEntry<K, V> createEntry(K key, V value, LinkedEntry<K, V> prevLinkedEntry, LinkedEntry<K, V> nextLinkedEntry) {
                return new Entry<K, V>(key, value, prevLinkedEntry, nextLinkedEntry);
            }
            
            @Override
            public void cleanUpEntry(LinkedEntry<K, V> entry) {
            }
        }
        
        private K key;
        private V value;
        
        private LinkedEntry<K, V> prevLinkedEntry;
        private LinkedEntry<K, V> nextLinkedEntry;
        
        public Entry(K key, V value, LinkedEntry<K, V> prevLinkedEntry, LinkedEntry<K, V> nextLinkedEntry) {
            this.key = key;
            this.value = value;
            this.prevLinkedEntry = prevLinkedEntry;
            this.nextLinkedEntry = nextLinkedEntry;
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
        
        @Override
        public LinkedEntry<K, V> getPrevLinkedEntry() {
            return prevLinkedEntry;
        }

        @Override
        public void setPrevLinkedEntry(LinkedEntry<K, V> prevLinkedEntry) {
            this.prevLinkedEntry = prevLinkedEntry;
        }

        @Override
        public LinkedEntry<K, V> getNextLinkedEntry() {
            return nextLinkedEntry;
        }

        @Override
        public void setNextLinkedEntry(LinkedEntry<K, V> nextLinkedEntry) {
            this.nextLinkedEntry = nextLinkedEntry;
        }
    }
    
    /**
     * Adapts a LinkedEntryFactory to the base class's EntryFactory, keeping the list in step with
     * entry creation and cleanup. linkedTrieHashMap starts null and is set by the map's
     * constructor, so neither method may run before that.
     */
    private static class LinkedEntryFactoryWrapper<K, V> implements EntryFactory<K, V> {
        
        private LinkedTrieHashMap<K, V> linkedTrieHashMap = null;
        private LinkedEntryFactory<K, V> linkedEntryFactory;
        
        public LinkedEntryFactoryWrapper(LinkedEntryFactory<K, V> linkedEntryFactory) {
            this.linkedEntryFactory = linkedEntryFactory;
        }
        
        @Override
        public Map.Entry<K, V> createEntry(K key, V value) {
            // The new entry goes between the old tail, listRoot's prev, and listRoot. Example on
            // an empty list, where both links of listRoot point to itself: A gets prev and next
            // equal to listRoot, then listRoot's next and prev both become A.
            LinkedEntry<K, V> entry = linkedEntryFactory.createEntry(key, value, linkedTrieHashMap.listRoot.prevLinkedEntry, linkedTrieHashMap.listRoot);
            // Must run before the next line, which overwrites listRoot's prev, the old tail.
            linkedTrieHashMap.listRoot.getPrevLinkedEntry().setNextLinkedEntry(entry);
            linkedTrieHashMap.listRoot.setPrevLinkedEntry(entry);
            return entry;
        }
        
        @Override
        public void cleanUpEntry(Map.Entry<K, V> entry) {
            // The cast holds for entries made by createEntry above.
            LinkedEntry<K, V> e = (LinkedEntry<K, V>)entry;
            // Joins the entry's neighbours to each other; the entry's own links are left as they
            // are.
            e.getNextLinkedEntry().setPrevLinkedEntry(e.getPrevLinkedEntry());
            e.getPrevLinkedEntry().setNextLinkedEntry(e.getNextLinkedEntry());
            linkedEntryFactory.cleanUpEntry(e);
        }
    }
    
    /**
     * Sentinel of the circular list. Its next is the oldest entry and its prev the newest, and
     * both point to itself when the list is empty. It holds no key or value and is never returned
     * by the iterator.
     */
    private final Entry<K, V> listRoot;
    
    public LinkedTrieHashMap() {
        // Defaults to a hashSize of Integer.SIZE with the compressed int trie map.
        this(new Entry.Factory<K, V>(), null, null, Integer.SIZE, true);
    }
    
    public LinkedTrieHashMap(EqualityComparer<? super K> keyEqualityComparer, EqualityComparer<? super V> valueEqualityComparer, int hashSize) {
        this(new Entry.Factory<K, V>(), keyEqualityComparer, valueEqualityComparer, hashSize, true);
    }
    
    public LinkedTrieHashMap(EqualityComparer<? super K> keyEqualityComparer, EqualityComparer<? super V> valueEqualityComparer, int hashSize, boolean useCompressedIntTrieMap) {
        this(new Entry.Factory<K, V>(), keyEqualityComparer, valueEqualityComparer, hashSize, useCompressedIntTrieMap);
    }
    
    protected LinkedTrieHashMap(LinkedEntryFactory<K, V> linkedEntryFactory, EqualityComparer<? super K> keyEqualityComparer, EqualityComparer<? super V> valueEqualityComparer, int hashSize, boolean useCompressedIntTrieMap) {
        // The wrapper needs a reference to this map, which cannot be passed into super(), so it is
        // set right afterward.
        super(new LinkedEntryFactoryWrapper<K, V>(linkedEntryFactory), keyEqualityComparer, valueEqualityComparer, hashSize, useCompressedIntTrieMap);
        ((LinkedEntryFactoryWrapper<K, V>)entryFactory).linkedTrieHashMap = this;
        
        // The sentinel is built after the base constructor, so the factory must not create entries
        // while that constructor runs.
        listRoot = new Entry<K, V>(null, null, null, null);
        listRoot.prevLinkedEntry = listRoot;
        listRoot.nextLinkedEntry = listRoot;
    }
    
    @Override
    public void clear() {
        // After the base clear, the list is reset directly to its empty state.
        super.clear();
        listRoot.prevLinkedEntry = listRoot;
        listRoot.nextLinkedEntry = listRoot;
    }
    
    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return new EntrySet();
    }
    
    /**
     * Entry view in the base class's order instead of list order.
     */
    public Set<Map.Entry<K, V>> hashOrderedEntrySet() {
        return super.entrySet();
    }
    
    public Set<K> hashOrderedKeySet() {
        // Raw types: the base class's KeySet and ValuesCollection wrap its EntrySet, and the cast
        // expects super.entrySet() to return one.
        return new TrieHashMap.KeySet((TrieHashMap.EntrySet)hashOrderedEntrySet());
    }
    
    public Collection<V> hashOrderedValues() {
        return new TrieHashMap.ValuesCollection((TrieHashMap.EntrySet)hashOrderedEntrySet());
    }
}
