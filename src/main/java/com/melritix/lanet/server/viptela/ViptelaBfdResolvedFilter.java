package com.melritix.lanet.server.viptela;

import com.melritix.commons.influx.InfluxRecord;
import com.melritix.commons.util.ValidationUtils;

import java.util.function.Predicate;

/**
 * Splits a filter into the part InfluxDB can apply in the query and the part applied in memory
 * afterwards.
 */
public class ViptelaBfdResolvedFilter {
    private final String whereClause;
    private final Predicate<InfluxRecord> recordFilter;

    /**
     * Constructor which creates a resolved filter with a where clause for InfluxDB and nothing else.
     *
     * @param whereClause The InfluxDB where clause.
     */
    public ViptelaBfdResolvedFilter(String whereClause) {
        this(whereClause, null);
    }

    /**
     * Constructor which creates a resolved filter with a where clause and an optional in-memory record filter.
     *
     * @param whereClause The InfluxDB where clause.
     * @param recordFilter An in-memory predicate for the returned data, applied after the DB query. Optional.
     */
    public ViptelaBfdResolvedFilter(String whereClause, Predicate<InfluxRecord> recordFilter) {
        // Only whereClause is checked. A null recordFilter means no in-memory filtering.
        ValidationUtils.checkNull(whereClause);

        this.whereClause = whereClause;
        this.recordFilter = recordFilter;
    }

    public String getWhereClause() {
        return whereClause;
    }

    public Predicate<InfluxRecord> getRecordFilter() {
        return recordFilter;
    }
}
