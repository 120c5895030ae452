package com.melritix.lanet.server.core.qos;

/**
 * Interface for tracking basic statistic information using a list of data
 */
public interface DataBin<T extends Comparable<T>> {

    /** Adds data element */
    public void addData(T n);

    /** @return the maximum value */
    public T getMax();

    /** @return the minimum value */
    public T getMin();

    /** @return the average value */
    public T getAverage();

    /** @return the total value */
    public T getSum();

    /** sorts the data bin */
    public void sort();
}
