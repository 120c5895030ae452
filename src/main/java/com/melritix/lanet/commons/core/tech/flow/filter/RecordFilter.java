package com.melritix.lanet.commons.core.tech.flow.filter;

import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;

/**
 * Data-record filter.
 */
public interface RecordFilter {

    /**
     * Determines whether or not the given data record must be retained.
     *
     * @param dataRecord the data record
     * @return {@code true} if the data record must be retained, {@code false} otherwise
     */
    boolean accept(DataRecord dataRecord);
}
