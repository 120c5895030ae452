/*
 * Static helpers for application projection in netflow reports. They share no state.
 * processNodeResults gathers the data records behind every flex aggregation entry and passes them
 * to ApplicationProjectionFilter, which builds a map from ByteBuffer keys to application names.
 * mergeApplicationProjectionFilterNodeResults combines the filter objects returned by nodes.
 * isApplicationProjectionRequired first checks the report type and only then calls
 * getApplicationNameFilterStrings. That method walks the display filters down to their resolved
 * entries and collects application names from ApplicationStringFilter instances.
 */
package com.melritix.lanet.server.core.tech.netflow.task;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyAggregatorResult;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedNetflowDisplayFilterSettingsEntry;
import com.melritix.lanet.server.core.nfstore.query.filter.ApplicationProjectionFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.ApplicationStringFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.DisplayNetFlowFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.DisplayNetFlowMultipleFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;
import com.melritix.lanet.server.core.nfstore.query.filter.MultipleFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApplicationProjectionUtils {

    /**
     * Node results that are not FlexKeyAggregatorResult are skipped. Only the keys of each
     * interval map are used and their FlexIntervalData values are ignored. Records that repeat
     * across maps or node results are all added to the list, so duplicates reach the extraction
     * step.
     */
    public static Map<ByteBuffer, String> processNodeResults(Collection<NodeResult> nodeResults) {
        ValidationUtils.checkNull(nodeResults);
        List<DataRecord> dataRecords = new ArrayList<>();
        for (NodeResult nodeResult : nodeResults) {
            if (nodeResult instanceof FlexKeyAggregatorResult) {
                List<Map<FlexDataEntry, FlexIntervalData>> aggregateDataListFlexDataEntry = ((FlexKeyAggregatorResult) nodeResult).getAggregateDataListFlexDataEntry();
                for (Map<FlexDataEntry, FlexIntervalData> map : aggregateDataListFlexDataEntry) {
                    Set<Map.Entry<FlexDataEntry, FlexIntervalData>> entrySet = map.entrySet();
                    for (Map.Entry<FlexDataEntry, FlexIntervalData> entry : entrySet) {
                        dataRecords.add(entry.getKey().getDataRecord());
                    }
                }
            }
        }
        return ApplicationProjectionFilter.extractConversationToApplicationNameMap(dataRecords);
    }

    /**
     * Only ApplicationProjectionFilter instances are kept and any other node result is dropped
     * without notice. If none match, merge receives an empty list.
     */
    public static ApplicationProjectionFilter mergeApplicationProjectionFilterNodeResults(List<NodeResult> nodeResults) {
        ValidationUtils.checkNull(nodeResults);
        List<ApplicationProjectionFilter> filters = new ArrayList<>();
        for (NodeResult nodeResult : nodeResults) {
            if (nodeResult instanceof ApplicationProjectionFilter) {
                filters.add((ApplicationProjectionFilter) nodeResult);
            }
        }
        return ApplicationProjectionFilter.merge(filters);
    }

    /**
     * The first element is true only when the report type is one of the three application types
     * and the filter yields at least one name. The second element is an immutable set of those
     * names. For example, RAW_APPLICATION_FLOW with a filter naming "a" and "b" gives (true, {a,
     * b}). Any other report type gives (false, {}) without looking at the filter at all.
     */
    public static Pair<Boolean, Set<String>> isApplicationProjectionRequired(ReportDefinition reportDefinition, Filter filter) {
        ValidationUtils.checkNull(reportDefinition);
        ValidationUtils.checkNull(filter);
        // Is application projection used?
        if (!ReportTypeDto.TOP_WAN_APPLICATION_TOPOLOGY.equals(reportDefinition.getReportType())
                && !ReportTypeDto.RAW_APPLICATION_FLOW.equals(reportDefinition.getReportType())
                && !ReportTypeDto.RAW_APPLICATION_FLOW_PATH.equals(reportDefinition.getReportType()))
            return ImmutablePair.makePair(false, CollectionUtils.toImmutableSet(new HashSet<>()));

        // set is filter application used?
        Set<String> applicationNameFilterStrings = CollectionUtils.toImmutableSet(getApplicationNameFilterStrings(filter));
        return ImmutablePair.makePair(applicationNameFilterStrings.size() > 0, applicationNameFilterStrings);
    }

    /**
     * A null filter gives an empty mutable set. Only one level of MultipleFilter is unwrapped.
     * Only filters listed directly in resolved entries are tested for ApplicationStringFilter, so
     * deeper nesting is not searched. Names repeated across filters collapse in the HashSet.
     */
    public static Set<String> getApplicationNameFilterStrings(Filter filter) {
        Set<String> applicationNames = new HashSet<>();
        if (filter == null)
            return applicationNames;

        // Filters from every resolved entry are collected here first and scanned for application
        // names in a single loop afterwards.
        List<Filter> allResolvedFilterEntryFilters = new ArrayList<>();
        if (filter instanceof MultipleFilter) {
            List<Filter> filters = ((MultipleFilter) filter).getFilters();
            for (Filter singleFilter : filters) {
                // Each resolved display filter of a multiple display filter contributes the
                // filters of all its entries. Entries whose filter list is null are skipped.
                if (singleFilter instanceof DisplayNetFlowMultipleFilter) {
                    for (ResolvedNFDisplayFilter resolvedNFDisplayFilter : ((DisplayNetFlowMultipleFilter) singleFilter).getResolvedNFDisplayFilter()) {
                        for (ResolvedNetflowDisplayFilterSettingsEntry resolvedFilterEntry : resolvedNFDisplayFilter.getFilterEntries()) {
                            List<Filter> resolvedFilterEntryFilters = resolvedFilterEntry.getFilters();
                            if (resolvedFilterEntryFilters != null) {
                                allResolvedFilterEntryFilters.addAll(resolvedFilterEntryFilters);
                            }
                        }
                    }
                }
                // This check is separate from the one above, not an else, so both are tested for
                // every wrapped filter.
                if (singleFilter instanceof DisplayNetFlowFilter) {
                    for (ResolvedNetflowDisplayFilterSettingsEntry resolvedFilterEntry : ((DisplayNetFlowFilter) singleFilter).getDisplayFilter().getFilterEntries()) {
                        List<Filter> resolvedFilterEntryFilters = resolvedFilterEntry.getFilters();
                        if (resolvedFilterEntryFilters != null) {
                            allResolvedFilterEntryFilters.addAll(resolvedFilterEntryFilters);
                        }
                    }
                }
            }
        } else {
            // This is the same extraction as the wrapped case, applied to a filter that was passed
            // in on its own.
            if (filter instanceof DisplayNetFlowMultipleFilter) {
                for (ResolvedNFDisplayFilter resolvedNFDisplayFilter : ((DisplayNetFlowMultipleFilter) filter).getResolvedNFDisplayFilter()) {
                    for (ResolvedNetflowDisplayFilterSettingsEntry resolvedFilterEntry : resolvedNFDisplayFilter.getFilterEntries()) {
                        List<Filter> resolvedFilterEntryFilters = resolvedFilterEntry.getFilters();
                        if (resolvedFilterEntryFilters != null) {
                            allResolvedFilterEntryFilters.addAll(resolvedFilterEntryFilters);
                        }
                    }
                }
            }
            if (filter instanceof DisplayNetFlowFilter) {
                for (ResolvedNetflowDisplayFilterSettingsEntry resolvedFilterEntry : ((DisplayNetFlowFilter) filter).getDisplayFilter().getFilterEntries()) {
                    List<Filter> resolvedFilterEntryFilters = resolvedFilterEntry.getFilters();
                    if (resolvedFilterEntryFilters != null) {
                        allResolvedFilterEntryFilters.addAll(resolvedFilterEntryFilters);
                    }
                }
            }
        }

        // The result is the union of names from every ApplicationStringFilter found. A filter
        // whose name set is null adds nothing.
        for (Filter filterEntry : allResolvedFilterEntryFilters) {
            if (filterEntry instanceof ApplicationStringFilter) {
                Set<String> applicationNamesFromFilter = ((ApplicationStringFilter) filterEntry).getApplicationNames();
                if (applicationNamesFromFilter != null) {
                    applicationNames.addAll(applicationNamesFromFilter);
                }
            }
        }
        return applicationNames;
    }
}
