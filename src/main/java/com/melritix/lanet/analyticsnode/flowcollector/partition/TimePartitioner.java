package com.melritix.lanet.analyticsnode.flowcollector.partition;

/**
 * Interface for partitioning times.
 */
public interface TimePartitioner {

    /**
     * Converts a time in millis to its corresponding millis partition, which is never later than the given
     * {@code timeMillis}.
     *
     * @param timeMillis any time of use, which is often the current time
     * @return time partition as counted by milliseconds
     */
    long getPartition(long timeMillis);

}
