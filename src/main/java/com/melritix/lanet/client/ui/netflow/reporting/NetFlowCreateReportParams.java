package com.melritix.lanet.client.ui.netflow.reporting;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.DataDirection;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithms;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * This class is used to provide configuration information for a NetFlow report.
 */
@Immutable
public final class NetFlowCreateReportParams {
    /**
     * All collection fields hold the library's immutable types, so the getters return them
     * directly without wrapping.
     */
    private final String reportName;
    private final ImmutableList<InfoElementId> keyInfoElementIds;
    private final ImmutableSet<InfoElementId> derivedKeyInfoElementIds;
    private final ImmutableMap<InfoElementId, FlexAggregationAlgorithms> aggIdsToAlgorithmsMap;
    private final ImmutableList<InfoElementId> displayInfoElementIds;
    private final ImmutableMap<InfoElementId, String> nameMapping;
    private final ImmutableList<TotalDataSortBy> sortByOptions;
    private final TotalDataSortBy defaultSortBy;
    private final FlowTechnologyTypeDefinition technologyType;
    private final DataDirection defaultDirection;

    /**
     * Creates a new instance.
     *
     * @param reportName               a human-friendly name of the report.
     * @param keyInfoElementIds        a list of keys with which to group traffic detail records when generating the report.
     * @param derivedKeyInfoElementIds a set of key IDs which should be derived for lookup in {@code nameMapping}.
     * @param aggIdsToAlgorithmsMap    a map between the IDs of fields to be selected for aggregation and the algorithm to apply during said aggregation.
     * @param displayInfoElementIds    a list of fields to display alongside keys and aggregates in the results table.
     * @param nameMapping              a map between key and display IDs and the human-friendly names with which to label columns in the results table.
     * @param sortByOptions            A list of options by which result sets from the report may be sorted.
     * @param defaultSortBy            The default stat to sort data by.
     * @param technologyType           The flow technology type; NetFlow is used if null.
     * @param defaultDirection         The default direction for the report.
     */
    public NetFlowCreateReportParams(String reportName,
            List<InfoElementId> keyInfoElementIds,
            Set<InfoElementId> derivedKeyInfoElementIds,
            Map<InfoElementId, FlexAggregationAlgorithms> aggIdsToAlgorithmsMap,
            List<InfoElementId> displayInfoElementIds,
            Map<InfoElementId, String> nameMapping,
            List<TotalDataSortBy> sortByOptions,
            TotalDataSortBy defaultSortBy,
            FlowTechnologyTypeDefinition technologyType,
            DataDirection defaultDirection) {

        // The report name must be non-empty, and every collection plus defaultDirection must be
        // non-null; only defaultSortBy and technologyType may be null.
        ValidationUtils.checkEmptyString(reportName);
        ValidationUtils.checkNull(keyInfoElementIds);
        ValidationUtils.checkNull(derivedKeyInfoElementIds);
        ValidationUtils.checkNull(aggIdsToAlgorithmsMap);
        ValidationUtils.checkNull(displayInfoElementIds);
        ValidationUtils.checkNull(nameMapping);
        ValidationUtils.checkNull(sortByOptions);
        ValidationUtils.checkNull(defaultDirection);

        this.reportName = reportName;
        this.keyInfoElementIds = CollectionUtils.toImmutableList(keyInfoElementIds);
        this.derivedKeyInfoElementIds = CollectionUtils.toImmutableSet(derivedKeyInfoElementIds);
        // Only the aggregation map goes through the ordered conversion; nameMapping and the
        // derived key set use the plain conversions.
        this.aggIdsToAlgorithmsMap = CollectionUtils.toOrderedImmutableMap(aggIdsToAlgorithmsMap);
        this.displayInfoElementIds = CollectionUtils.toImmutableList(displayInfoElementIds);
        this.nameMapping = CollectionUtils.toImmutableMap(nameMapping);
        this.sortByOptions = CollectionUtils.toImmutableList(sortByOptions);
        // defaultSortBy is not checked, so it may be null and need not appear in sortByOptions.
        this.defaultSortBy = defaultSortBy;
        // A null technology type falls back to the NetFlow definition, so getTechnologyType never
        // returns null.
        this.technologyType = technologyType != null ? technologyType : FlowTechnologyType.NETFLOW.getDefinition();
        this.defaultDirection = defaultDirection;
    }

    public String getReportName() {
        return reportName;
    }

    public ImmutableList<InfoElementId> getKeyInfoElementIds() {
        return keyInfoElementIds;
    }

    public ImmutableSet<InfoElementId> getDerivedKeyInfoElementIds() {
        return derivedKeyInfoElementIds;
    }

    public ImmutableList<InfoElementId> getDisplayInfoElementIds() {
        return displayInfoElementIds;
    }

    public ImmutableMap<InfoElementId, String> getNameMapping() {
        return nameMapping;
    }

    /**
     * The getter name differs from the field and constructor parameter aggIdsToAlgorithmsMap.
     */
    public ImmutableMap<InfoElementId, FlexAggregationAlgorithms> getIdsToAlgorithmsMap() {
        return aggIdsToAlgorithmsMap;
    }

    public ImmutableList<TotalDataSortBy> getSortByOptions() {
        return sortByOptions;
    }

    public TotalDataSortBy getDefaultSortBy() {
        return defaultSortBy;
    }

    public DataDirection getDefaultDirection() {
        return defaultDirection;
    }

    public FlowTechnologyTypeDefinition getTechnologyType() {
        return technologyType;
    }
}
