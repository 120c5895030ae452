/*
 * Keeps values keyed by non-decreasing time keys and returns the value in effect at a given key.
 * Changes are stored in key order, which lets getValue use a binary search.
 */
package com.melritix.epic.impl.v4;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
class History<T> {

    private final List<Change> changes;

    public History() {
        this.changes = new CopyOnWriteArrayList<>();
    }

    /**
     * A key below the last one throws; an equal key replaces the last change, so each key appears
     * at most once.
     */
    public void recordChange(long timeKey, T value) {
        int size = this.changes.size();
        boolean update = false;
        if (size > 0) {
            Change last = this.changes.get(size - 1);
            long lastTimeKey = last.timeKey;
            if (lastTimeKey > timeKey) {
                throw new IllegalArgumentException("changes must be recorded in increasing order by timeKey");
            }
            if (lastTimeKey == timeKey) {
                update = true;
            }
        }
        Change change = new Change(timeKey, value);
        if (update) {
            this.changes.set(size - 1, change);
        } else {
            this.changes.add(change);
        }
    }

    public T getValue(long timeKey) {
        // get largest change id less than or equal to the requested timeKey
        int index = Collections.binarySearch(this.changes, new Change(timeKey, null));
        if (index < 0) {
            // binarySearch returns -(insertion point) - 1, so this gives the entry before the
            // insertion point; with keys 10 and 20, key 15 gives -2 then 0 (the value at 10),
            // while key 5 gives -1 then -1 and returns null.
            index = -index - 2;
            if (index < 0) {
                return null;
            }
        }
        return this.changes.get(index).value;
    }

    private class Change implements Comparable<Change> {

        private final long timeKey;
        private final T value;

        public Change(long timeKey, T value) {
            this.timeKey = timeKey;
            this.value = value;
        }

        @Override
        public int compareTo(Change entry) {
            return Long.compare(this.timeKey, entry.timeKey);
        }
    }
}
