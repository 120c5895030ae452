package com.melritix.lanet.server.core.nfstore.query;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * This is a Map that will use a comparator to sort the values inserted in it.
 */
public class DelayedSorterHashMap<K, V> {

    private int maxSize = 200;
    private int windowSize = 500;
    private Comparator<K> comparator;
    private PriorityQueue<K> priorityQueue;
    private boolean hasFilteredDuplicates;
    private long totalIgnored;
    private List<K> topNData;

    public DelayedSorterHashMap(Comparator<K> comparator, int size, int windowSize) {
        super();

        if (comparator == null) {
            throw new IllegalArgumentException("Comparator is null");
        }

        this.comparator = comparator;

        if (size <= 0) {
            throw new IllegalArgumentException("maxSize is not positive");
        }

        this.windowSize = windowSize;
        this.maxSize = size;
        // The window is never smaller than maxSize. For example, size 200 with window 100 gives a
        // window of 200.
        if (this.windowSize < this.maxSize) {
            this.windowSize = this.maxSize;
        }

        hasFilteredDuplicates = false;
        // The queue's head is the least key per the comparator, and that key is the one displaced
        // when the window is full.
        this.priorityQueue = new PriorityQueue<K>(this.windowSize + 1, this.comparator);
    }

    /**
     * This is a map that will use a comparator to sort the values inserted in it.
     *
     * @param comparator
     *            The Comparator used to sort the values.
     * @param size
     *            The maximum size of the stored record.
     */
    public DelayedSorterHashMap(Comparator<K> comparator, int size) {
        this(comparator, size, 500);
    }

    private final HashMap<K, V> map = new HashMap<>();

    public V put(K key, V value) {
        V returnedV = null;

        // Keys are only collected into the window here; the map stays empty until filterDuplicates
        // runs. Duplicates can take window slots and are removed only later.
        if (priorityQueue.size() < windowSize) {
            priorityQueue.add(key);
        } else if ((priorityQueue.size() == windowSize) && (comparator.compare(key, priorityQueue.peek()) > 0)) {
            priorityQueue.poll();
            priorityQueue.add(key);
        }
        return returnedV;
    }

    public List<K> getValues() {

        // Filtering drains the window and runs only once, so keys put afterwards never reach the
        // result.
        if (!hasFilteredDuplicates) {
            topNData = filterDuplicates();
            return topNData;
        } else {
            return topNData;
        }
    }

    /**
     * Drains the window into the map, keeping at most maxSize distinct keys and counting the ignored ones.
     *
     * @return The retained keys
     */
    private List<K> filterDuplicates() {

        PriorityQueue<K> filteredData = new PriorityQueue<K>(maxSize, comparator);

        // Keys leave the window least-first. The map never exceeds maxSize, so the loop runs until
        // the window is empty. Keys already kept and keys not greater than the least kept key are
        // counted as ignored.
        while (!priorityQueue.isEmpty() && (map.size() <= maxSize)) {
            if (map.size() < maxSize) {
                if (!map.containsKey(priorityQueue.peek())) {
                    // The flow is different than current stored records

                    this.map.put(priorityQueue.peek(), null);
                    filteredData.add(priorityQueue.peek());
                    priorityQueue.poll();
                } else {
                    priorityQueue.poll();
                    totalIgnored++;
                }
            } else if ((map.size() == maxSize) && (comparator.compare(priorityQueue.peek(), filteredData.peek()) > 0)) {
                if (!map.containsKey(priorityQueue.peek())) {
                    // The evicted key leaves the map as well, so the map and filteredData always
                    // hold the same keys.
                    this.map.remove(filteredData.peek());
                    filteredData.poll();
                    totalIgnored++;
                    this.map.put(priorityQueue.peek(), null);
                    filteredData.add(priorityQueue.peek());
                    priorityQueue.poll();
                } else {
                    priorityQueue.poll();
                    totalIgnored++;
                }
            } else {
                priorityQueue.poll();
                totalIgnored++;
            }
        }

        // This copies the queue's iteration order, which is heap order, not comparator order.
        List<K> filteredList = new LinkedList<K>(filteredData);

        hasFilteredDuplicates = true;
        return filteredList;
    }

    public long getTotalIgnored() {
        // Forces filtering so that the count covers every duplicate and every displaced key in the
        // window.
        if (!hasFilteredDuplicates) {
            topNData = filterDuplicates();
        }

        return totalIgnored;
    }

    /**
     * This is zero until getValues or getTotalIgnored has run.
     */
    public int size() {
        return map.size();
    }

    /**
     * @return A set view of the keys in the map.
     */
    public Set<K> keySet() {
        return map.keySet();
    }

}
