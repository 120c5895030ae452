/*
 * A HashMap capped at maxSize keys, with a priority queue of the keys in comparator order. Once
 * the map is full, a new key displaces the queue head only if it compares greater, so the map
 * keeps the greatest keys seen.
 */
package com.melritix.lanet.server.core.nfstore.query;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.PriorityQueue;

public class SorterHashMap<K, V> extends HashMap<K, V> {

    private static final long serialVersionUID = 8947945223221454942L;
    private Comparator<K> comparator;
    private int maxSize = 200;
    private PriorityQueue<K> priorityQueue;
    private long totalIgnored;

    public SorterHashMap(final Comparator<K> comparator,
            final int maxSize) {
        super();
        if (comparator == null) {
            throw new IllegalArgumentException("comparator is null");
        }
        this.comparator = comparator;

        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize is not positive");
        }
        this.maxSize = maxSize;

        // Initial capacity maxSize + 1 leaves room for the queue at its full size.
        priorityQueue = new PriorityQueue<>(this.maxSize + 1, this.comparator);
    }

    @Override
    public V put(final K key,
            final V value) {
        // put always returns null, unlike HashMap, which returns the previous value.
        final V returnedV = null;

        if (size() < maxSize) {
            if (!super.containsKey(key)) {
                super.put(key, value);
                priorityQueue.add(key);

            } else {
                // A key that is already present is counted as ignored, and its value is not
                // replaced.
                totalIgnored = totalIgnored + 1;
            }

        } else { // should be size = maxSize
            if (size() == maxSize) {
                // Example with maxSize 2 and keys 5 and 3: putting 4 evicts 3, while putting 1 is
                // dropped without being counted in totalIgnored.
                if (comparator.compare(key, priorityQueue.peek()) > 0) {
                    if (!super.containsKey(key)) {
                        remove(priorityQueue.poll());
                        super.put(key, value);
                        priorityQueue.add(key);
                    } else {
                        totalIgnored = totalIgnored + 1;
                    }
                }
            }
        }
        return returnedV;
    }

    public List<K> getValues() {
        // Copies the keys in the queue's iteration order, which is not guaranteed to be sorted.
        return new LinkedList<>(priorityQueue);
    }

    /**
     * Counts only rejected duplicate keys, not keys that were too low to enter.
     */
    public long getTotalIgnored() {
        return totalIgnored;
    }

}
