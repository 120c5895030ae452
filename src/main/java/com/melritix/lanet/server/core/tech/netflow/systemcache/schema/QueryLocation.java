/*
 * Describes one read target: a data source, the paths to query in it, and the time range those
 * paths apply to. Instances are produced by the schema manager after its paths are grouped by data
 * source and time range. Every field is required and checked for null on construction.
 */
package com.melritix.lanet.server.core.tech.netflow.systemcache.schema;

import com.melritix.commons.time.TimeRange;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.store.QueryPath;
import com.melritix.lanet.server.core.tech.flow.store.DataSource;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Instances are compared by value, so two locations with the same data source, query path and time
 * range are equal and hash alike, which lets them be used as keys in sets and maps.
 */
@Immutable
public final class QueryLocation implements Serializable {

    private final DataSource dataSource;
    private final QueryPath queryPath;
    private final TimeRange timeRange;

    public QueryLocation(DataSource dataSource, QueryPath queryPath, TimeRange timeRange) {
        ValidationUtils.checkNull(dataSource);
        ValidationUtils.checkNull(queryPath);
        ValidationUtils.checkNull(timeRange);

        this.dataSource = dataSource;
        this.queryPath = queryPath;
        this.timeRange = timeRange;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public QueryPath getQueryPath() {
        return queryPath;
    }

    public TimeRange getTimeRange() {
        return timeRange;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof QueryLocation)) {
            return false;
        }

        final QueryLocation ql = (QueryLocation) o;
        // All three fields take part in equality, matching the fields hashed in hashCode so that
        // equal objects keep equal hashes.
        return Objects.equals(dataSource, ql.dataSource)
                && Objects.equals(queryPath, ql.queryPath)
                && Objects.equals(timeRange, ql.timeRange);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dataSource, queryPath, timeRange);
    }

    @Override
    public String toString() {
        return "QueryLocation[dataSource=" + dataSource +
                ",queryPath=" + queryPath +
                ",timeRange=" + timeRange +
                "]";
    }
}
