/*
 * Maps keys to values and also gives each entry a position, which is its rank in insertion order,
 * so entries can be read, found or removed by index. Each key leads through a HashMap to an
 * IndexedEntry, and the same entry is also held in an ArrayList, so every change must update both
 * structures together. Entries get increasing ids as they are added, which keeps the list sorted
 * by id and lets index lookups use binary search. Removing an entry shifts every later index down
 * by one, while overwriting a value keeps its position.
 */
package com.melritix.commons.collection;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public final class IndexedHashMap<K, V> extends AbstractMap<K, V> implements IndexedMap<K, V>, Serializable {

    /**
     * Key lookup structure; it holds the same IndexedEntry objects as entries, so a value set
     * through either one is seen by both.
     */
    private final Map<K, IndexedEntry<K, V>> entryMap;
    /**
     * Entries in ascending entryId order; an entry's position in this list is its index.
     */
    private final List<IndexedEntry<K, V>> entries;

    /**
     * Next id to hand out; it only grows, so ids stay unique and increasing even after removals or
     * clear.
     */
    private long nextEntryId;

    public IndexedHashMap() {
        this.entryMap = new HashMap<>();
        this.entries = new ArrayList<>();
    }

    public IndexedHashMap(Map<K, V> map) {
        ValidationUtils.checkNull(map);

        entryMap = new HashMap<>(map.size());
        entries = new ArrayList<>(map.size());

        // Ids follow the source map's iteration order, so that order becomes the index order from
        // 0 to size minus one.
        for (Entry<K, V> entry : map.entrySet()) {
            K key = entry.getKey();
            IndexedEntry<K, V> indexedEntry = new IndexedEntry<>(nextEntryId++, key, entry.getValue());
            entryMap.put(key, indexedEntry);
            entries.add(indexedEntry);
        }
    }

    @Override
    public int size() {
        return entries.size();
    }

    @Override
    public boolean containsKey(Object key) {
        ValidationUtils.checkNull(key);
        return entryMap.containsKey(key);
    }

    @Override
    public V get(Object key) {
        ValidationUtils.checkNull(key);
        IndexedEntry<K, V> entry = entryMap.get(key);
        return entry != null ? entry.getValue() : null;
    }

    @Override
    public V put(K key, V value) {
        ValidationUtils.checkNull(key);
        IndexedEntry<K, V> entry = entryMap.get(key);
        // An existing key keeps its entry and id, so its index does not change when its value is
        // replaced.
        if (entry != null) {
            V oldValue = entry.getValue();
            entry.setValue(value);
            return oldValue;
        }
        entry = new IndexedEntry<>(nextEntryId++, key, value);
        entryMap.put(key, entry);
        entries.add(entry);
        return null;
    }

    @Override
    public V remove(Object key) {
        ValidationUtils.checkNull(key);
        IndexedEntry<K, V> entry = entryMap.remove(key);
        if (entry == null) return null;
        // entries stay sorted by entryId, so the entry can be found by binary search
        int index = Collections.binarySearch(entries, entry);
        // Removing from the list shifts later entries left: with keys a, b, c at 0, 1, 2, removing
        // a puts b at 0 and c at 1.
        entries.remove(index);
        return entry.getValue();
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return new AbstractSet<Entry<K, V>>() {
            @Override
            public Iterator<Entry<K, V>> iterator() {
                return new Iterator<Entry<K, V>>() {
                    private final Iterator<IndexedEntry<K, V>> iter = entries.iterator();
                    private IndexedEntry<K, V> lastEntry;

                    @Override
                    public boolean hasNext() {
                        return iter.hasNext();
                    }

                    @Override
                    public Entry<K, V> next() {
                        final IndexedEntry<K, V> entry = iter.next();
                        lastEntry = entry;
                        // The iterator hands out a copy, so setValue is overridden to write the
                        // new value through to the stored IndexedEntry as well.
                        return new SimpleEntry<K, V>(entry.getKey(), entry.getValue()) {
                            @Override
                            public V setValue(V value) {
                                V oldValue = super.setValue(value);
                                entry.setValue(value);
                                return oldValue;
                            }
                        };
                    }

                    @Override
                    public void remove() {
                        // Removes the entry from both the list and the key map, using the entry
                        // remembered by next().
                        iter.remove();
                        entryMap.remove(lastEntry.getKey());
                        lastEntry = null;
                    }
                };
            }

            @Override
            public int size() {
                return IndexedHashMap.this.size();
            }

            @Override
            public void clear() {
                IndexedHashMap.this.clear();
            }
        };
    }

    @Override
    public K getKey(int index) throws IndexOutOfBoundsException {
        return entries.get(index).getKey();
    }

    @Override
    public V getValue(int index) throws IndexOutOfBoundsException {
        return entries.get(index).getValue();
    }

    @Override
    public V remove(int index) throws IndexOutOfBoundsException {
        IndexedEntry<K, V> entry = entries.remove(index);
        entryMap.remove(entry.getKey());
        return entry.getValue();
    }

    @Override
    public int indexOfKey(K key) {
        ValidationUtils.checkNull(key);
        IndexedEntry<K, V> entry = entryMap.get(key);
        // Because the list is sorted by id, the binary search position is the entry's index; an
        // absent key gives -1.
        return entry != null ? Collections.binarySearch(entries, entry) : -1;
    }

    @Override
    public void clear() {
        entryMap.clear();
        entries.clear();
    }

    /**
     * Entry holder whose id is set once at creation and fixes its place in entries.
     */
    private static final class IndexedEntry<K, V> implements Comparable<IndexedEntry<K, V>>, Serializable {

        private final long entryId;
        private final K key;
        private V value;

        public IndexedEntry(long entryId, K key, V value) {
            ValidationUtils.checkNull(key);
            this.entryId = entryId;
            this.key = key;
            this.value = value;
        }

        public K getKey() {
            return key;
        }

        public V getValue() {
            return value;
        }

        public void setValue(V value) {
            this.value = value;
        }

        @Override
        public int compareTo(IndexedEntry<K, V> other) {
            return Long.compare(entryId, other.entryId);
        }

    }

}
