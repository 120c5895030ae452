package com.melritix.lanet.server.core.qos;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Data class for simple min, avg and max
 *
 * @param <T>
 *            type of data
 */
public abstract class AbstractDataBin<T extends Comparable<T>> implements
        DataBin<T> {

    /** list of data to compute values with */
    private List<T> data;

    /** creates an empty data bin */
    public AbstractDataBin() {
        data = new ArrayList<T>();
    }

    /** Consturcts bin from another list */
    public AbstractDataBin(List<T> data) {
        // Copies the given list, so later changes to the caller's list do not reach the bin.
        this.data = new ArrayList<T>(data);
    }

    /** {@inheritDoc} */
    @Override
    public void addData(T n) {
        data.add(n);
    }

    /** {@inheritDoc} */
    @Override
    public T getMax() {
        // Sorts the whole list on every call. Returns null when no data was added.
        sort();
        return data.isEmpty() ? null : data.get(data.size() - 1);
    }

    /** {@inheritDoc} */
    @Override
    public T getMin() {
        sort();
        return data.isEmpty() ? null : data.get(0);
    }

    /** {@inheritDoc} */
    @Override
    public void sort() {
        // Sorts in place, so insertion order is lost after any call to getMin or getMax.
        Collections.sort(data);
    }
}
