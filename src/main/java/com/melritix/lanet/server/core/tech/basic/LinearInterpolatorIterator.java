/*
 * Walks two index-matched lists, one of per-sample error flags and one of (timestamp, value)
 * points, and returns each point in order. A point whose flag is zero is returned unchanged; any
 * other point is filled in from the nearest zero-flag points before and after it. Each filled-in
 * point is written back into private copies with its flag reset to zero, so a later gap's backward
 * search can use it. The iterator keeps one cursor that only moves forward.
 */
package com.melritix.lanet.server.core.tech.basic;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LinearInterpolatorIterator implements Iterator<ImmutablePair<Long, Integer>> {

    /**
     * Only the second element is read as the flag; the first is kept as is when an entry is
     * rewritten.
     */
    private final List<ImmutablePair<Long, Short>> errors;
    private final List<ImmutablePair<Long, Integer>> data;
    private int currentIndex = 0;

    /**
     * Constructeur.
     *
     * @param errors erreurs
     * @param data   données
     */
    public LinearInterpolatorIterator(List<ImmutablePair<Long, Short>> errors, List<ImmutablePair<Long, Integer>> data) {
        ValidationUtils.checkNull(errors);
        ValidationUtils.checkNull(data);
        // Flags and points are paired by index, so unequal sizes are rejected here.
        if (errors.size() != data.size()) {
            throw new IllegalArgumentException(String.format("Sizes of lists do not match: %d != %d", errors.size(), data.size()));
        }
        // Copies are made because next() overwrites entries with set, and the caller's lists
        // should not change.
        this.errors = new ArrayList<>(errors);
        this.data = new ArrayList<>(data);
    }

    @Override
    public boolean hasNext() {
        return currentIndex < data.size();
    }

    @Override
    public ImmutablePair<Long, Integer> next() {
        // A zero flag marks a valid sample, which is passed through and advances the cursor.
        if (errors.get(currentIndex).getSecond().shortValue() == 0) {
            return data.get(currentIndex++);
        }
        // interpolation
        // search for previous and next valid data point
        // changing the index here to look for existing values because we need to know the final adjusted (real) value
        int tempIndex = currentIndex;
        ImmutablePair<Long, Integer> left = null;
        // Earlier entries have all been processed already, so this sees any values filled in
        // before.
        while (--tempIndex >= 0) {
            if (errors.get(tempIndex).getSecond().shortValue() == 0) {
                left = data.get(tempIndex);
                break;
            }
        }
        // changing the index here to look for existing values because we need to know the final adjusted (real) value
        tempIndex = currentIndex;
        ImmutablePair<Long, Integer> right = null;
        while (++tempIndex < errors.size()) {
            if (errors.get(tempIndex).getSecond().shortValue() == 0) {
                right = data.get(tempIndex);
                break;
            }
        }

        // With a valid neighbour on only one side, that neighbour's value is copied instead of
        // interpolated.
        if (left != null && right == null) {
            errors.set(currentIndex, new ImmutablePair<>(errors.get(currentIndex).getFirst(), (short) 0));
            data.set(currentIndex, new ImmutablePair<>(data.get(currentIndex).getFirst(), left.getSecond()));
            return data.get(currentIndex++);
        } else if (left == null && right != null) {
            errors.set(currentIndex, new ImmutablePair<>(errors.get(currentIndex).getFirst(), (short) 0));
            data.set(currentIndex, new ImmutablePair<>(data.get(currentIndex).getFirst(), right.getSecond()));
            return data.get(currentIndex++);
        } else if (left == null && right == null) {
            // With no valid point anywhere, null is returned and the flag stays nonzero.
            currentIndex++;
            return null;
        }

        Long deltaX = right.getFirst() - left.getFirst();

        Integer deltaY = right.getSecond() - left.getSecond();

        // Linear interpolation by timestamp, in long arithmetic with truncating division: left
        // (1000, 10), right (3000, 30), current at 2000 gives 10 + 1000 * 20 / 2000 = 20.
        Long value = left.getSecond() + ((data.get(currentIndex).getFirst() - left.getFirst()) * deltaY / deltaX);
        ImmutablePair<Long, Integer> result = new ImmutablePair<>(data.get(currentIndex).getFirst(), value.intValue());
        // handle update
        errors.set(currentIndex, new ImmutablePair<>(errors.get(currentIndex).getFirst(), (short) 0));
        data.set(currentIndex, result);
        currentIndex++;
        return result;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("remove is not supported.");
    }

}
