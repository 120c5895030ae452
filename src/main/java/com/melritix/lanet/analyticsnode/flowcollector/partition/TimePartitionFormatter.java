package com.melritix.lanet.analyticsnode.flowcollector.partition;

/**
 * Interface for formatting {@code partition} times.
 */
public interface TimePartitionFormatter {

    /**
     * Renders a partition start time, given in epoch millis, as text.
     */
    String format(long partition);

}
