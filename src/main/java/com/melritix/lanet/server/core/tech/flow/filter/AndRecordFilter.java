package com.melritix.lanet.server.core.tech.flow.filter;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.filter.RecordFilter;

import java.util.Arrays;
import java.util.List;

/**
 * A RecordFilter that ANDs several sub filters.
 *
 * If any of the sub filters return false, then accept() will return false.
 *
 * If all of the sub filters return true, then accept() will return true
 *
 */
public class AndRecordFilter
    implements RecordFilter {

    private final List<RecordFilter> filters;



    /**
     * Constructor
     *
     * @param filters a non-null, possibly empty, list of record filters
     */
    public AndRecordFilter(RecordFilter... filters) {
        // A null array makes Arrays.asList throw a NullPointerException before the list
        // constructor's IllegalArgumentException check.
        this(Arrays.asList(filters));
    }


    /**
     * Constructor
     *
     * @param filters a non-null, possibly empty, list of record filters
     */
    public AndRecordFilter(
            List<RecordFilter> filters) {
        super();

        // Checks
        if (filters == null) throw new IllegalArgumentException("filters is null");

        this.filters = CollectionUtils.toImmutableList(filters);
    }

    @Override
    public boolean accept(DataRecord dataRecord) {
        // Checks
        if (dataRecord == null) throw new IllegalArgumentException("dataRecord is null");

        // Stops at the first rejecting filter, so later filters are not evaluated; list order
        // decides which filters run.
        for (RecordFilter filter : filters) {
            if (!filter.accept(dataRecord)) {
                return false;
            }
        }

        // An empty filter list accepts every non-null record.
        return true;
    }

}
