/*
 * Holds the settings of one flow store query in a mutable object whose setters return this, so
 * calls can be chained. The defaults describe an unrestricted query: the root node path, every
 * structure type, the widest time range, all data sources and subquery fusing on. copy produces a
 * new holder with the same field references, so shared sets and filter objects are not duplicated.
 * equals and hashCode compare every field except timeFilter, fuseSubqueries and queryTracer, so
 * holders that differ only in those count as equal.
 */
package com.melritix.lanet.server.core.tech.flow.store;

import com.melritix.commons.time.TimeRange;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.epic.Path;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.commons.core.tech.flow.filter.RecordFilter;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.QueryPath;
import com.melritix.lanet.server.core.tech.flow.data.DataRecordProcessor;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

/**
 * A "parameter object" class that serves as a container for a set of flow store query parameters.
 * <p>
 * Use copy() to create a copy.
 */
@NotThreadSafe
public class FlowStoreQueryParams implements Serializable {

    private static final QueryPath DEFAULT_QUERY_PATH = QueryPath.forRootNode();
    /**
     * This one EnumSet is the initial structureTypes of every default-built instance and is
     * returned as-is by getStructureTypes, so changing it through a getter would change it for all
     * of them.
     */
    private static final Set<StructureType> DEFAULT_STRUCTURE_TYPES = EnumSet.allOf(StructureType.class);

    private QueryPath queryPath = DEFAULT_QUERY_PATH;
    /**
     * Long.MIN_VALUE and Long.MAX_VALUE leave the time range open at both ends until a setter
     * narrows it.
     */
    private long startTime = Long.MIN_VALUE;
    private long endTime = Long.MAX_VALUE;
    /**
     * Points at the shared default set until a setStructureTypes overload replaces it.
     */
    private Set<StructureType> structureTypes = DEFAULT_STRUCTURE_TYPES;
    private TimeFilter timeFilter;
    private TemplateFilter templateFilter;
    private RecordFilter recordFilter;
    private DataRecordProcessor optionsRecordProcessor;
    private com.melritix.lanet.server.core.tech.flow.data.flexible.TemplateCache templateCache;
    private boolean includeCachedOptionsRecords;
    /**
     * Starts as ALL, and setDataSource rejects null, so only a non-null value can replace it; the
     * filters, processor, cache and tracer may stay null.
     */
    private DataSource dataSource = DataSource.ALL;
    /**
     * Starts true, so a holder built with the no-argument constructor reports true from
     * isFuseSubqueries unless told otherwise.
     */
    private boolean fuseSubqueries = true;
    private FlowStoreQueryTracer queryTracer;

    public FlowStoreQueryParams() {
    }

    /**
     * Only queryPath is checked, and every other argument is stored as given, which copy relies on
     * to reproduce the source exactly.
     */
    private FlowStoreQueryParams(
            QueryPath queryPath,
            long startTime,
            long endTime,
            Set<StructureType> structureTypes,
            TimeFilter timeFilter,
            TemplateFilter templateFilter,
            RecordFilter recordFilter,
            DataRecordProcessor optionsRecordProcessor,
            com.melritix.lanet.server.core.tech.flow.data.flexible.TemplateCache templateCache,
            boolean includeCachedOptionsRecords,
            DataSource dataSource,
            boolean fuseSubqueries,
            FlowStoreQueryTracer queryTracer) {

        if (queryPath == null) throw new IllegalArgumentException("queryPath is null");

        this.queryPath = queryPath;
        this.startTime = startTime;
        this.endTime = endTime;
        this.structureTypes = structureTypes;
        this.timeFilter = timeFilter;
        this.templateFilter = templateFilter;
        this.recordFilter = recordFilter;
        this.optionsRecordProcessor = optionsRecordProcessor;
        this.templateCache = templateCache;
        this.includeCachedOptionsRecords = includeCachedOptionsRecords;
        this.dataSource = dataSource;
        this.fuseSubqueries = fuseSubqueries;
        this.queryTracer = queryTracer;
    }

    /**
     * A shallow copy: setters called on the copy leave the original untouched, but the
     * structureTypes set, filters, processor, cache and tracer are the same objects in both.
     */
    public FlowStoreQueryParams copy() {
        return new FlowStoreQueryParams(
                queryPath,
                startTime,
                endTime,
                structureTypes,
                timeFilter,
                templateFilter,
                recordFilter,
                optionsRecordProcessor,
                templateCache,
                includeCachedOptionsRecords,
                dataSource,
                fuseSubqueries,
                queryTracer
        );
    }

    public QueryPath getQueryPath() {
        return queryPath;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public Set<StructureType> getStructureTypes() {
        return structureTypes;
    }

    public TimeFilter getTimeFilter() {
        return timeFilter;
    }

    public TemplateFilter getTemplateFilter() {
        return templateFilter;
    }

    public RecordFilter getRecordFilter() {
        return recordFilter;
    }

    public DataRecordProcessor getOptionsRecordProcessor() {
        return optionsRecordProcessor;
    }

    public com.melritix.lanet.server.core.tech.flow.data.flexible.TemplateCache getTemplateCache() {
        return templateCache;
    }

    public boolean isIncludeCachedOptionsRecords() {
        return includeCachedOptionsRecords;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public boolean isFuseSubqueries() {
        return fuseSubqueries;
    }

    public FlowStoreQueryTracer getQueryTracer() {
        return queryTracer;
    }

    /**
     * setQueryPath, both setNodePath overloads and both setBandPaths overloads all overwrite
     * queryPath, so whichever is called last wins.
     */
    public FlowStoreQueryParams setQueryPath(QueryPath queryPath) {
        if (queryPath == null) throw new IllegalArgumentException("queryPath is null");

        this.queryPath = queryPath;

        return this;
    }

    public FlowStoreQueryParams setNodePath(Path<String> nodePath) {
        return setNodePath(nodePath, false);
    }

    public FlowStoreQueryParams setNodePath(Path<String> nodePath, boolean recurseNodes) {
        if (nodePath == null) throw new IllegalArgumentException("nodePath is null");

        this.queryPath = QueryPath.forNodePaths(recurseNodes, nodePath);

        return this;
    }

    @SafeVarargs
    public final FlowStoreQueryParams setBandPaths(BandPath<String, ExporterId>... bandPaths) {
        // Arrays.asList wraps the varargs array without copying it before handing it to the list
        // overload.
        return setBandPaths(java.util.Arrays.asList(bandPaths));
    }

    public FlowStoreQueryParams setBandPaths(List<BandPath<String, ExporterId>> bandPaths) {
        ValidationUtils.checkNull(bandPaths);

        this.queryPath = QueryPath.forBandPaths(bandPaths);

        return this;
    }

    public FlowStoreQueryParams setStartTime(long startTime) {
        this.startTime = startTime;

        return this;
    }

    public FlowStoreQueryParams setEndTime(long endTime) {
        this.endTime = endTime;

        return this;
    }

    /**
     * No ordering check is made, so a start later than the end is stored as given.
     */
    public FlowStoreQueryParams setTimeRange(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;

        return this;
    }

    public FlowStoreQueryParams setTimeRange(TimeRange timeRange) {
        ValidationUtils.checkNull(timeRange);

        this.startTime = timeRange.getStartMillis();
        this.endTime = timeRange.getEndMillis();

        return this;
    }

    /**
     * An empty varargs call goes through the list overload and yields an empty EnumSet rather than
     * failing in EnumSet.copyOf.
     */
    public FlowStoreQueryParams setStructureTypes(StructureType... structureTypes) {
        return setStructureTypes(java.util.Arrays.asList(structureTypes));
    }

    /**
     * The list is copied into a new EnumSet, so duplicates collapse, the order follows enum
     * declaration and later changes to the list are not seen.
     */
    public FlowStoreQueryParams setStructureTypes(List<StructureType> structureTypes) {
        if (structureTypes == null) throw new IllegalArgumentException("structureTypes is null");

        // EnumSet.copyOf cannot infer the element type of an empty collection
        this.structureTypes = structureTypes.isEmpty() ? EnumSet.noneOf(StructureType.class) : EnumSet.copyOf(structureTypes);

        return this;
    }

    /**
     * Unlike the List overload, this keeps the caller's set by reference, so later changes to that
     * set alter these parameters.
     */
    public FlowStoreQueryParams setStructureTypes(Set<StructureType> structureTypes) {
        if (structureTypes == null) throw new IllegalArgumentException("structureTypes is null");

        this.structureTypes = structureTypes;

        return this;
    }

    public FlowStoreQueryParams setTimeFilter(TimeFilter timeFilter) {
        this.timeFilter = timeFilter;

        return this;
    }

    public FlowStoreQueryParams setTemplateFilter(TemplateFilter templateFilter) {
        this.templateFilter = templateFilter;

        return this;
    }

    public FlowStoreQueryParams setRecordFilter(RecordFilter recordFilter) {
        this.recordFilter = recordFilter;

        return this;
    }

    public FlowStoreQueryParams setOptionsRecordProcessor(DataRecordProcessor optionsRecordProcessor) {
        this.optionsRecordProcessor = optionsRecordProcessor;

        return this;
    }

    public FlowStoreQueryParams setTemplateCache(com.melritix.lanet.server.core.tech.flow.data.flexible.TemplateCache templateCache) {
        this.templateCache = templateCache;

        return this;
    }

    public FlowStoreQueryParams setIncludeCachedOptionsRecords(boolean includeCachedOptionsRecords) {
        this.includeCachedOptionsRecords = includeCachedOptionsRecords;

        return this;
    }

    public FlowStoreQueryParams setDataSource(DataSource dataSource) {
        if (dataSource == null) throw new IllegalArgumentException("dataSource is null");

        this.dataSource = dataSource;

        return this;
    }

    public FlowStoreQueryParams setFuseSubqueries(boolean fuseSubqueries) {
        this.fuseSubqueries = fuseSubqueries;

        return this;
    }

    public FlowStoreQueryParams setQueryTracer(FlowStoreQueryTracer queryTracer) {
        this.queryTracer = queryTracer;

        return this;
    }

    @Override
    public int hashCode() {
        // Fields are folded with the usual multiply-by-31 scheme, longs mix their high and low
        // halves, and booleans map to 1231 or 1237. For the default endTime Long.MAX_VALUE,
        // 0x7FFFFFFFFFFFFFFF ^ 0x7FFFFFFF gives 0x7FFFFFFF80000000, whose low 32 bits make
        // Integer.MIN_VALUE; the default startTime Long.MIN_VALUE folds to the same int.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((dataSource == null) ? 0 : dataSource.hashCode());
        result = prime * result + (int) (endTime ^ (endTime >>> 32));
        result = prime * result + ((queryPath == null) ? 0 : queryPath.hashCode());
        result = prime * result + (includeCachedOptionsRecords ? 1231 : 1237);
        result = prime * result + ((optionsRecordProcessor == null) ? 0 : optionsRecordProcessor.hashCode());
        result = prime * result + ((recordFilter == null) ? 0 : recordFilter.hashCode());
        result = prime * result + (int) (startTime ^ (startTime >>> 32));
        result = prime * result + ((structureTypes == null) ? 0 : structureTypes.hashCode());
        result = prime * result + ((templateCache == null) ? 0 : templateCache.hashCode());
        result = prime * result + ((templateFilter == null) ? 0 : templateFilter.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Comparing getClass means an instance of a subclass never equals a plain
        // FlowStoreQueryParams, which keeps equals symmetric.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final FlowStoreQueryParams other = (FlowStoreQueryParams) obj;
        // dataSource is compared by reference with != rather than with equals.
        if (dataSource != other.dataSource)
            return false;
        if (endTime != other.endTime)
            return false;
        // Each nullable object field counts as equal when both sides are null or when equals
        // holds, matching the null handling in hashCode.
        if (queryPath == null) {
            if (other.queryPath != null)
                return false;
        } else if (!queryPath.equals(other.queryPath))
            return false;
        if (includeCachedOptionsRecords != other.includeCachedOptionsRecords)
            return false;
        if (optionsRecordProcessor == null) {
            if (other.optionsRecordProcessor != null)
                return false;
        } else if (!optionsRecordProcessor.equals(other.optionsRecordProcessor))
            return false;
        if (recordFilter == null) {
            if (other.recordFilter != null)
                return false;
        } else if (!recordFilter.equals(other.recordFilter))
            return false;
        if (startTime != other.startTime)
            return false;
        if (structureTypes == null) {
            if (other.structureTypes != null)
                return false;
        } else if (!structureTypes.equals(other.structureTypes))
            return false;
        if (templateCache == null) {
            if (other.templateCache != null)
                return false;
        } else if (!templateCache.equals(other.templateCache))
            return false;
        if (templateFilter == null) {
            if (other.templateFilter != null)
                return false;
        } else if (!templateFilter.equals(other.templateFilter))
            return false;
        // Reaching here means all ten compared fields matched.
        return true;
    }

}
