package com.melritix.lanet.commons.core.report;

import com.melritix.commons.util.Labeled;

import java.io.Serializable;

public interface Interval extends Labeled, Serializable {
    int getQueryInterval();

    /**
     * Returns the time interval represented in milliseconds to be used to break up a range of time for query purposes.
     */
    int getQueryPeriod();

    /**
     * Returns the number of periods a range of time should be broken into for query purposes.
     */
    int getNumPeriods();

    /**
     * When true, Intervals derives the query period from the start and end times instead of
     * getQueryPeriod().
     */
    boolean isCustomInterval();
}
