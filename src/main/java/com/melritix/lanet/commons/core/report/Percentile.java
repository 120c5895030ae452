package com.melritix.lanet.commons.core.report;

import java.util.Comparator;

/**
 * The Percentile class implements Hoare's selection algorithm for finding kth
 * element in the array in linear time on average and O(n^2) in worst case.
 *
 * Note, the code supports Java generic types, so primitive types need to be
 * autoboxed.
 *
 */

public class Percentile {

    /** Default instance, computing the median */
    public static final Percentile DEFAULT_INSTANCE = new Percentile();

    /**
     * Set once at construction and always in (0, 100]. The evaluate overloads that take p ignore
     * it.
     */
    private final double p;

    /**
     * Default constructor creates a Percentile instance to compute the median
     */
    public Percentile() {
        p = 50D;
    }

    /**
     * Create a Percentile instance.
     *
     * p - the percentile to select
     */
    public Percentile(double p) {
        // Zero is excluded and 100 is allowed; 100 selects the largest element.
        if (p <= 0D || p > 100D) {
            throw new IllegalArgumentException(p
                    + " is not a valid percentile. Must be greater than 0 and less than or equal to 100");
        }

        this.p = p;
    }

    /**
     * The array is partly reordered in place, so callers needing the original order must pass a
     * copy.
     */
    public <T extends Comparable<T>> T evaluate(T[] values) {
        return evaluate(values, p);
    }

    public <T extends Comparable<T>> T evaluate(T[] values, double p) {
        // A null array fails here with NullPointerException when values.length is read, before
        // selectKth is reached.
        int k = index(values.length, p);
        return selectKth(values, k);
    }

    public <T> T evaluate(T values[], Comparator<T> comparator) {
        return evaluate(values, comparator, p);
    }

    public <T> T evaluate(T values[], Comparator<T> comparator, double p) {
        int k = index(values.length, p);
        return selectKth(values, comparator, k);
    }

    /**
     * Locate the kth index in the array
     *
     * @param length
     *            the length of the data to search
     * @param p
     *            the percentile 0 &lt; p &lt;=100
     */
    public int index(int length, double p) {
        if (p <= 0D || p > 100D) {
            throw new IllegalArgumentException(p
                    + " is not a valid percentile. Must be greater than 0 and less than or equal to 100");
        }

        if (length <= 0) {
            throw new IllegalArgumentException("data array cannot be zero length");
        }

        // No interpolation is done. For length 10 and p 50, pos is 4.5 and index 4, the lower of
        // the two middle values; p 100 gives 9.
        double pos = p * (double) (length - 1) / 100D;

        // lowest value
        int index = (int) Math.floor(pos);
        return index;
    }

    /**
     * Hoare's quick select algorithm
     *
     * @param values    items to search
     * @param k         kth indexed element to find
     * @return kth item
     */
    private <T extends Comparable<T>> T selectKth(T[] values, int k) {
        if (values == null) {
            throw new IllegalArgumentException("values is null");
        }
        if (k < 0) {
            return values[0];
        }
        // An index past the last position returns the last element directly.
        if (k > values.length - 1) {
            return values[values.length - 1];
        }

        int from = 0;
        int to = values.length - 1;

        while (from < to) {
            int r = from;
            int w = to;
            // The pivot is the middle element's value. The inner loop swaps every value >= pivot
            // to the tail, so w moves left and r only advances past smaller values.
            T mid = values[(r + w) / 2];

            // stop if the reader and writer meets
            while (r < w) {
                int compare = values[r].compareTo(mid);
                if (compare >= 0) { // put the large values at the end
                    T tmp = values[w];
                    values[w] = values[r];
                    values[r] = tmp;
                    w--;
                } else { // the value is smaller than the pivot, skip
                    r++;
                }
            }

            // check which side contains k, using the meeting position r.

            // if values[r] is greater than the pivot, step back so that r is
            // the last position of the left part.
            int compare = values[r].compareTo(mid);
            // After this step, every position up to r holds values that do not exceed the pivot.
            if (compare > 0) {
                r--;
            }

            // Only the side holding k is kept. When from meets to, values[k] is the kth smallest.
            if (k <= r) {
                to = r;
            } else {
                from = r + 1;
            }
        }

        return values[k];
    }

    /**
     * Hoare's quick select algorithm
     * 
     * @param values
     *            items to search
     * @param comparator
     *            the comparator to compare two values
     * @param k
     *            kth indexed element to find
     * @return kth item
     */
    private <T> T selectKth(T values[], Comparator<T> comparator, int k) {
        // Same algorithm as the Comparable version. The comparator must give a consistent total
        // order, or the partition may not narrow correctly.
        if (values == null) {
            throw new IllegalArgumentException("values is null");
        }
        if (k < 0) {
            return values[0];
        }
        if (k > values.length - 1) {
            return values[values.length - 1];
        }

        int from = 0;
        int to = values.length - 1;

        while (from < to) {
            int r = from;
            int w = to;
            T mid = values[(r + w) / 2];

            // stop if the reader and writer meets
            while (r < w) {
                int compare = comparator.compare(values[r], mid);
                if (compare >= 0) { // put the large values at the end
                    T tmp = values[w];
                    values[w] = values[r];
                    values[r] = tmp;
                    w--;
                } else { // the value is smaller than the pivot, skip
                    r++;
                }
            }

            // check which side contains k, using the meeting position r.

            // if values[r] is greater than the pivot, step back so that r is
            // the last position of the left part.
            int compare = comparator.compare(values[r], mid);
            if (compare > 0) {
                r--;
            }

            if (k <= r) {
                to = r;
            } else {
                from = r + 1;
            }
        }
        return values[k];
    }
}
