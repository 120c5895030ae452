/*
 * Static helpers with no shared state. The first is a bracketing search over a sorted long array.
 * The second finds an insertion position in a sorted TreeList. Then come packet-rate calculations
 * that give zero for a non-positive duration. Last are three sorts that put the largest value or
 * byte count first.
 */
package com.melritix.lanet.commons.core.nfstore;

import com.melritix.lanet.commons.remote.netflow.dto.inter.AggregationTypeKeys;
import com.melritix.lanet.commons.remote.netflow.dto.inter.BytesDurationAndRate;
import com.melritix.lanet.commons.remote.netflow.dto.inter.InterfaceAggregateData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.collections.list.TreeList;

public class Algorithms {

    public static final long DEFAULT_DURATION = 1000;

    /**
     * Expects a non-empty array sorted ascending. It returns {i, i} when value equals data[i], the
     * two adjacent indices {low, high} around a value that falls between entries, and sentinel
     * pairs when value lies outside the array. Example with data {10,20,30,40} and value 25: mid 1
     * sets low to 1, mid 2 sets high to 2, and the result is {1,2}. Value 30 follows the same
     * steps and returns {2,2}.
     */
    public static int[] binarySearch(long[] data, long value) {

        int low = 0;
        int high = data.length - 1;

        if (value < data[low]) {
            // include everything from the beginning
            return new int[] { Integer.MIN_VALUE, Integer.MIN_VALUE };
        }
        if (value > data[high]) {
            // include nothing
            return new int[] { Integer.MAX_VALUE, Integer.MAX_VALUE };
        }

        // Stop when low and high are adjacent
        while (high - low > 1) {
            // Try to find the key somewhere in data[low..high]
            int mid = (low + high) / 2;
            // Throughout the loop data[low] <= value <= data[high] holds, so the loop ends with
            // the value at one end or strictly between two neighbours.
            if (data[mid] < value) {
                // data must be in data[mid+1..high]
                low = mid;
            } else {
                // data must be in data[low..mid]
                high = mid;
            }
        }
        // A one-element array skips the loop with low and high both 0, so a match returns {0,0}.
        if (data[low] == value) {
            return new int[] { low, low };
        }

        if (data[high] == value) {
            return new int[] { high, high };
        } else {
            // return a range including just when it's going to end up
            return new int[] { low, high };
        }
    }

    /**
     * Returns an insertion position in a TreeList sorted by comparator. That is 0 for an empty
     * list or a value below the first element, size() for a value above the last, and otherwise
     * the index high where the loop stops. Example with [1,3,5,7] and value 4: mid 1 sets low to
     * 1, mid 2 sets high to 2, and the result is 2.
     */
    public static int binarySearch(TreeList data, Object value,
            Comparator comparator) {

        int low = 0;
        int high = data.size() - 1;
        if (data.size() == 0) {
            return 0;
        }

        if (comparator.compare(value, data.get(low)) < 0) {
            // include everything from the beginning
            return low;
        }
        if (data.size() == 1) {
            // A single element that is not above value gives 1, meaning after it. In longer lists
            // a value equal to the first element also ends at index 1: [5,7,9] with value 5 gives
            // 1.
            return 1;
        }
        if (comparator.compare(value, data.get(high)) > 0) {
            // include nothing
            return data.size();
        }

        // Stop when low and high are adjacent
        while (high - low > 1) {
            // Try to find the key somewhere in data[low..high]
            int mid = (low + high) / 2;
            // The element is passed first here, while the boundary checks pass value first, so the
            // comparator must accept both argument orders.
            if (comparator.compare(data.get(mid), value) < 0) {
                // data must be in data[mid+1..high]
                low = mid;
            } else {
                // data must be in data[low..mid]
                high = mid;
            }
        }

        return high;
    }

    public static double computePacketRate(final long packets,
            final long duration) {
        // A zero or negative duration gives 0 instead of dividing; 500 packets over 2000 gives
        // 0.25.
        double rate = 0;
        if (duration > 0) {
            rate = packets / (double) duration;
        }
        return rate;
    }

    /**
     * Returns packet rate per second
     */
    public static double computePacketRatePerSecond(final long packets,
            final long duration) {
        // Scales the per-unit rate by 1000, so a duration given in milliseconds yields packets per
        // second: 500 over 2000 gives 250.
        return computePacketRate(packets, duration) * 1000;
    }

    public static List<Entry<String, Long>> orderStringLongMap(
            final Map<String, Long> fieldByteMap) {

        final List<Entry<String, Long>> orderedList = new ArrayList<Entry<String, Long>>(
                fieldByteMap.entrySet());
        // Sorts a new list of the map's entries and leaves the map as it was. Collections.sort is
        // stable, so equal values keep the map's iteration order.
        Collections.sort(orderedList,
                new Comparator<Entry<String, Long>>() {

                    @Override
                    public int compare(final Entry<String, Long> o1,
                            final Entry<String, Long> o2) {
                        // Comparing o2 with o1 gives descending order: values 5, 9 and 2 come out
                        // as 9, 5, 2.
                        return (o2.getValue()).compareTo(o1.getValue());
                    }
                });
        return orderedList;

    }

    public static List<Entry<AggregationTypeKeys, BytesDurationAndRate>> orderStringLongPairMap(
            final Map<AggregationTypeKeys, BytesDurationAndRate> fieldByteMap) {

        // The same descending order as orderStringLongMap, keyed on BytesDurationAndRate.getBytes;
        // the map itself is not reordered.
        final List<Entry<AggregationTypeKeys, BytesDurationAndRate>> orderedList = new ArrayList<Entry<AggregationTypeKeys, BytesDurationAndRate>>(
                fieldByteMap.entrySet());
        Collections
                .sort(orderedList,
                        new Comparator<Entry<AggregationTypeKeys, BytesDurationAndRate>>() {

                            @Override
                            public int compare(
                                    final Entry<AggregationTypeKeys, BytesDurationAndRate> o1,
                                    final Entry<AggregationTypeKeys, BytesDurationAndRate> o2) {

                                // Comparing boxed values with compareTo, rather than subtracting,
                                // cannot overflow on large byte counts.
                                return ((Long) (o2.getValue().getBytes()))
                                        .compareTo(((Long) (o1.getValue()
                                                .getBytes())));
                            }
                        });
        return orderedList;

    }

    /**
     * Orders an InterfaceAggregateData list based on the byte count.
     *
     * @param aggregateList the list to sort in place, largest byte count first
     * @return the sorted list
     */
    public static List<InterfaceAggregateData> orderStringLongPairMap(
            final List<InterfaceAggregateData> aggregateList) {

        // Sorts the caller's list itself, so that list must allow element replacement; the
        // returned reference is that same list.
        Collections.sort(aggregateList,
                new Comparator<InterfaceAggregateData>() {

                    @Override
                    public int compare(final InterfaceAggregateData o1,
                            final InterfaceAggregateData o2) {

                        return ((Long) (o2.getBytesAndDuration().getBytes()))
                                .compareTo(((Long) (o1.getBytesAndDuration()
                                        .getBytes())));
                    }
                });
        return aggregateList;

    }
}
