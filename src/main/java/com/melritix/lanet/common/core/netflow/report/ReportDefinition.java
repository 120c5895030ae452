/*
 * Holds the configuration of one flow report: its identity (name, group, type, flow technology),
 * the table columns and display names, the dataset and pre-aggregation definitions that supply key
 * makers, charting options and many flags read by query code. The main constructor takes only the
 * required values, and everything else is filled in afterwards through setters; most collection
 * setters accept either varargs or a List and store an immutable form. The derived-copy
 * constructors build a new definition under another name, group or type from an existing one. Some
 * setters also set other state: setPreaggregationDefinitions sets hasPathResolution,
 * setAggregationDefinition sets useFastAggregation, and setNoKeyPivotParameters sets hasNoKey and
 * checks its arguments against SnmpInfoElements.
 */
package com.melritix.lanet.common.core.netflow.report;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.DataDirection;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.netflow.report.ReportGroup;
import com.melritix.lanet.commons.core.netflow.report.ReportLongTermSourceData;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.netflow.report.RestKeyProcessing;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithmDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalDataType;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalDataUtils;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMaker;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.threaded.OtherAggregationSetting;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.tech.netflow.systemcache.InfluxReportStoreImpl;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ReportDefinition implements Serializable {

    /**
     * Chart types used until setChartAggregationTypes is called; being an immutable static list,
     * one instance is shared by every definition that keeps the default.
     */
    private static final ImmutableList<ChartType> DEFAULT_CHART_TYPES = CollectionUtils.toImmutableList(ChartType.TIME_SERIES,
            ChartType.AGGREGATION);

    private final String reportName;
    private final ReportGroup reportGroup;
    private final ReportTypeDto reportType;
    private final FlowTechnologyType flowTechnologyType;
    /**
     * Optional list of alternative technologies offered for the report, separate from the single
     * flowTechnologyType; it stays empty unless setFlowTechnologyTypeOptions is called.
     */
    private ImmutableList<FlowTechnologyType> flowTechnologyTypes = CollectionUtils.emptyImmutableList();

    private final boolean isAndProcessing;

    private final ImmutableList<TotalDataSortBy> totalDataSortByOptions;

    /**
     * One column list per series. The default holds a single empty list, so
     * getDisplayInfoElementIds() can always read index 0 and returns an empty list before any
     * columns are set.
     */
    private ImmutableList<ImmutableList<InfoElementId>> displayInfoElementIdsList = CollectionUtils.singletonImmutableList(
            CollectionUtils.emptyImmutableList());

    private ImmutableSet<InfoElementId> hideInfoElementIds = CollectionUtils.emptyImmutableSet();
    private ImmutableMap<InfoElementId, String> displayInfoElementIdNameMap = CollectionUtils.emptyImmutableMap();

    private ImmutableMap<Integer, String> dataSetNamesMap = CollectionUtils.emptyImmutableMap();

    private final ImmutableList<OtherAggregationSetting<?>> otherAggregationSettings;

    private ImmutableList<DatasetDefinition> datasetDefinitions = CollectionUtils.emptyImmutableList();
    private ImmutableList<PreaggregationDefinition> preaggregationDefinitions = CollectionUtils.emptyImmutableList();

    private Template aggregatedTemplate;
    private FlexAggregationAlgorithmDefinition aggregationDefinition;

    private ImmutableList<ChartType> chartTypes = DEFAULT_CHART_TYPES;
    private String yAxisLabel;
    private ReportFlowValidator validator;

    private TotalDataSortBy defaultSortOption;

    /**
     * Set as a side effect of setPreaggregationDefinitions, and can be overwritten later by
     * setHasPathResolution.
     */
    private boolean hasPathResolution = false;
    /**
     * Has no initializer, but the main constructor sets it to true and the copy constructor takes
     * the source's value.
     */
    private boolean hasSystemQuery;

    private DataDirection dataDirection;
    private boolean includeAggregationTypes;

    private boolean includeDataDirection = true;
    private boolean includeTotals = true;
    private boolean isMulitpleCharts = false;

    private boolean isAggregateTotalFromAllKeys = false;
    /**
     * Derived only inside setAggregationDefinition from the aggregation definition; there is no
     * direct setter.
     */
    private boolean useFastAggregation;
    private FlexIntervalDataType flexIntervalDataType = FlexIntervalDataType.GENERIC;

    /**
     * Becomes true only through setNoKeyPivotParameters, and no code here sets it back to false.
     */
    private boolean hasNoKey = false;
    private Template noKeyPivotTemplate;
    private InfoElementId noKeyPivotDescriptionInfoElementId;
    private ImmutableList<InfoElementId> noKeyPivotReadFromElementIds = CollectionUtils.emptyImmutableList();
    private InfoElementId noKeyPivotWriteToElementId;

    private boolean isGetAllDeviceToInterfaceMap = false;
    private boolean isForceDeviceToInterfaceMap = false;

    private boolean isAllWanDevices = false;

    private boolean isFastLane = false;

    private boolean allowsSeparatedInboundOutbound = false;

    /**
     * Default count of top datasets; setTopNDatasetCount stores any int without a range check.
     */
    private int topNDatasetCount = 10;

    private ImmutableList<ReportLongTermSourceData> longTermSourceDataReportTypes = CollectionUtils.emptyImmutableList();
    /**
     * Holds the result of makeNew() on the maker that was passed in, never the caller's instance
     * itself.
     */
    private FlexKeyMaker longTermPostProcessingKeyMaker;

    private RestKeyProcessing restKeyProcessing;

    /**
     * Convenience form of the main constructor that passes an empty list of other aggregation
     * settings.
     */
    public ReportDefinition(String reportName, ReportGroup reportGroup, ReportTypeDto reportType,
            FlowTechnologyType flowTechnologyType, List<TotalDataSortBy> totalDataSortByOptions,
            TotalDataSortBy defaultSortOption, boolean isAndProcessing, boolean useAggregationTypes) {
        this(reportName, reportGroup, reportType, flowTechnologyType, totalDataSortByOptions, defaultSortOption, isAndProcessing,
                useAggregationTypes, CollectionUtils.emptyImmutableList());
    }

    public ReportDefinition(String reportName, ReportGroup reportGroup, ReportTypeDto reportType,
            FlowTechnologyType flowTechnologyType, List<TotalDataSortBy> totalDataSortByOptions,
            TotalDataSortBy defaultSortOption, boolean isAndProcessing, boolean useAggregationTypes,
            List<OtherAggregationSetting<?>> otherAggregationSettings) {
        // All required references go through checkNull; reportGroup is not checked, so it may be
        // null here.
        ValidationUtils.checkNull(reportName);
        ValidationUtils.checkNull(reportType);
        ValidationUtils.checkNull(flowTechnologyType);
        ValidationUtils.checkNull(totalDataSortByOptions);
        ValidationUtils.checkNull(otherAggregationSettings);

        // Only TOP_ANALYSIS reports may leave defaultSortOption null; for every other report type
        // it goes through checkNull as well.
        if (!ReportTypeDto.TOP_ANALYSIS.equals(reportType)) {
            ValidationUtils.checkNull(defaultSortOption);
        }

        this.reportName = reportName;
        this.reportGroup = reportGroup;
        this.reportType = reportType;
        this.flowTechnologyType = flowTechnologyType;

        this.isAndProcessing = isAndProcessing;

        this.totalDataSortByOptions = CollectionUtils.toImmutableList(totalDataSortByOptions);
        this.defaultSortOption = defaultSortOption;

        this.includeAggregationTypes = useAggregationTypes;

        // Definitions built through this constructor start with the system query enabled;
        // setSystemQuery can turn it off later.
        this.hasSystemQuery = true;

        this.otherAggregationSettings = CollectionUtils.toImmutableList(otherAggregationSettings);
    }

    /**
     * Derives a definition under a new name and type and keeps the source's report group.
     */
    public ReportDefinition(String reportName, ReportDefinition reportDefinition, ReportTypeDto reportType) {
        this(reportName, reportDefinition.getReportGroup(), reportDefinition, reportType);
    }

    /**
     * Builds a derived definition from an existing one. The immutable lists, sets and maps are
     * shared with the source, and so are the template, aggregation definition and validator
     * objects. Fields not assigned here keep their declared defaults. These include
     * dataSetNamesMap, hasPathResolution, the no-key pivot settings, isForceDeviceToInterfaceMap,
     * allowsSeparatedInboundOutbound, topNDatasetCount, the long-term source data and key maker,
     * and restKeyProcessing.
     */
    public ReportDefinition(String reportName, ReportGroup reportGroup, ReportDefinition reportDefinition,
            ReportTypeDto reportType) {
        ValidationUtils.checkNull(reportName);
        ValidationUtils.checkNull(reportDefinition);
        ValidationUtils.checkNull(reportType);

        this.reportName = reportName;
        this.reportGroup = reportGroup;
        this.reportType = reportType;
        this.flowTechnologyType = reportDefinition.flowTechnologyType;
        this.flowTechnologyTypes = reportDefinition.flowTechnologyTypes;
        this.isAndProcessing = reportDefinition.isAndProcessing;
        this.totalDataSortByOptions = reportDefinition.totalDataSortByOptions;
        this.defaultSortOption = reportDefinition.defaultSortOption;
        this.displayInfoElementIdsList = reportDefinition.displayInfoElementIdsList;
        this.hideInfoElementIds = reportDefinition.hideInfoElementIds;
        this.displayInfoElementIdNameMap = reportDefinition.displayInfoElementIdNameMap;
        this.datasetDefinitions = reportDefinition.datasetDefinitions;
        this.preaggregationDefinitions = reportDefinition.preaggregationDefinitions;
        this.aggregatedTemplate = reportDefinition.aggregatedTemplate;
        this.aggregationDefinition = reportDefinition.aggregationDefinition;
        this.chartTypes = reportDefinition.chartTypes;
        this.yAxisLabel = reportDefinition.yAxisLabel;
        this.validator = reportDefinition.validator;
        this.hasSystemQuery = reportDefinition.hasSystemQuery;
        this.dataDirection = reportDefinition.dataDirection;
        this.includeAggregationTypes = reportDefinition.includeAggregationTypes;
        this.includeDataDirection = reportDefinition.includeDataDirection;
        this.includeTotals = reportDefinition.includeTotals;
        this.isMulitpleCharts = reportDefinition.isMulitpleCharts;
        this.isAggregateTotalFromAllKeys = reportDefinition.isAggregateTotalFromAllKeys;
        this.isGetAllDeviceToInterfaceMap = reportDefinition.isGetAllDeviceToInterfaceMap;
        this.isFastLane = reportDefinition.isFastLane;
        this.isAllWanDevices = reportDefinition.isAllWanDevices;
        this.useFastAggregation = reportDefinition.useFastAggregation;
        this.flexIntervalDataType = reportDefinition.flexIntervalDataType;
        // Reads through the getter, which returns the same field; the settings list is final, so
        // it can only be set here or in the main constructor.
        this.otherAggregationSettings = reportDefinition.getOtherAggregationSettings();
    }

    /**
     * Same as the three-argument form, reusing the source's report type, so only the name differs
     * from the source.
     */
    public ReportDefinition(String reportName, ReportDefinition reportDefinition) {
        this(reportName, reportDefinition, reportDefinition.reportType);
    }

    /** Report name */
    public String getReportName() {
        return this.reportName;
    }

    public ReportGroup getReportGroup() {
        return this.reportGroup;
    }

    public FlowTechnologyType getFlowTechnologyType() {
        return flowTechnologyType;
    }

    @Deprecated
    public FlowTechnologyTypeDefinition getFlowTechnologyTypeDefinition() {
        // Resolves only the primary technology type, not the options set through
        // setFlowTechnologyTypeOptions.
        return flowTechnologyType.getDefinition();
    }

    public List<FlowTechnologyTypeDefinition> getFlowTechnologyTypeOptions() {
        // Maps each technology option to its definition in list order; the result is empty when no
        // options were set.
        return flowTechnologyTypes.stream().map(FlowTechnologyType::getDefinition).collect(ImmutableCollectors.toImmutableList());
    }

    public void setFlowTechnologyTypeOptions(List<FlowTechnologyType> flowTechnologyTypes) {
        ValidationUtils.checkNull(flowTechnologyTypes);
        this.flowTechnologyTypes = CollectionUtils.toImmutableList(flowTechnologyTypes);
    }

    public void setFlowTechnologyTypeOptions(FlowTechnologyType... flowTechnologyTypes) {
        // The varargs form goes through Arrays.asList into the List overload, so both forms pass
        // the same null check.
        this.setFlowTechnologyTypeOptions(Arrays.asList(flowTechnologyTypes));
    }

    public boolean isAndProcessing() {
        return this.isAndProcessing;
    }

    public List<TotalDataSortBy> getTotalDataSortByOptions() {
        return this.totalDataSortByOptions;
    }

    public TotalDataSortBy getDefaultTotalDataSortBy() {
        return this.defaultSortOption;
    }

    public void setDefaultTotalDataSortBy(TotalDataSortBy defaultTotalDataSortBy) {
        // Has no null check, unlike the constructor, so this can clear the default sort even for
        // report types other than TOP_ANALYSIS.
        this.defaultSortOption = defaultTotalDataSortBy;
    }

    public void setHideInfoElementIds(Collection<InfoElementId> hideInfoElementIds) {
        ValidationUtils.checkNull(hideInfoElementIds);
        // Replaces any earlier hidden set rather than adding to it.
        this.hideInfoElementIds = CollectionUtils.toImmutableSet(hideInfoElementIds);
    }

    public void setHideInfoElementIds(InfoElementId... hideInfoElementIds) {
        this.setHideInfoElementIds(Arrays.asList(hideInfoElementIds));
    }

    public ImmutableSet<InfoElementId> getHideInfoElementIds() {
        return hideInfoElementIds;
    }

    public boolean isHiddenInfoElement(InfoElementId infoElementId) {
        // Membership test against the hidden set; for example, an element hidden with
        // setHideInfoElementIds(a, b) returns true for a and false for c.
        return hideInfoElementIds.contains(infoElementId);
    }

    public ImmutableList<OtherAggregationSetting<?>> getOtherAggregationSettings() {
        return otherAggregationSettings;
    }

    /**
     * Sets an ordered list of InfoElements (ie keys in flows) that this report will display to the user as table columns. The leftmost column of the table will be the InfoElement at index 0 of the list,
     * and so forth.
     *
     * @param displayInfoElementIds Ordered list of InfoElementIds that this report will display to the user
     */
    public void setDisplayInfoElementIds(List<InfoElementId> displayInfoElementIds) {
        // A single column list becomes a one-element outer list, because the List overload of
        // setDisplayInfoElementIdsList receives it as a varargs argument; any earlier per-series
        // lists are discarded.
        ValidationUtils.checkNull(displayInfoElementIds);
        this.setDisplayInfoElementIdsList(displayInfoElementIds);
    }

    public void setDisplayInfoElementIds(InfoElementId... displayInfoElementIds) {
        this.setDisplayInfoElementIds(Arrays.asList(displayInfoElementIds));
    }

    public void setDisplayInfoElementIdsConcatenated(List<List<InfoElementId>> displayInfoElementIds) {
        ValidationUtils.checkNull(displayInfoElementIds);
        // Flattens the groups into one column list in order; for example, [[a, b], [c]] becomes
        // the single series [a, b, c].
        this.setDisplayInfoElementIds(CollectionUtils.concatenateToImmutableList(displayInfoElementIds));
    }

    public void setDisplayInfoElementIdsConcatenated(List<InfoElementId>... displayInfoElementIds) {
        this.setDisplayInfoElementIdsConcatenated(Arrays.asList(displayInfoElementIds));
    }

    public ImmutableList<InfoElementId> getDisplayInfoElementIds() {
        // Returns the first series only; callers that handle several series use the int overload.
        return displayInfoElementIdsList.get(0);
    }

    public void setDisplayInfoElementIdsList(List<List<InfoElementId>> displayInfoElementIdsList) {
        // The outer list must not be empty, which keeps index 0 valid for both
        // getDisplayInfoElementIds overloads.
        ValidationUtils.checkEmptyCollection(displayInfoElementIdsList);
        // Each inner list is turned into an immutable list, and the outer list is collected as
        // immutable too.
        this.displayInfoElementIdsList = displayInfoElementIdsList.stream().map(CollectionUtils::toImmutableList).collect(
                ImmutableCollectors.toImmutableList());
    }

    public void setDisplayInfoElementIdsList(List<InfoElementId>... displayInfoElementIdsList) {
        this.setDisplayInfoElementIdsList(Arrays.asList(displayInfoElementIdsList));
    }

    public ImmutableList<InfoElementId> getDisplayInfoElementIds(int series) {
        // Out-of-range series numbers fall back to the first series instead of throwing. With two
        // series, series 1 returns the second list, while series 5 or -1 returns the first.
        int index = (series >= 0 && series < this.displayInfoElementIdsList.size()) ? series : 0;
        return displayInfoElementIdsList.get(index);
    }

    public ImmutableMap<InfoElementId, String> getDisplayNames() {
        return this.displayInfoElementIdNameMap;
    }

    public void setDisplayNames(Map<InfoElementId, String> displayNames,
            ImmutablePair<InfoElementId, String>... additionalDisplayNames) {
        ValidationUtils.checkNull(displayNames);
        // Combines the map with the extra pairs into one immutable map that replaces the previous
        // names; only the map goes through checkNull.
        this.displayInfoElementIdNameMap = CollectionUtils.immutablePutAll(displayNames, Arrays.asList(additionalDisplayNames));
    }

    public void setDisplayNames(List<ImmutablePair<InfoElementId, String>> displayNames) {
        ValidationUtils.checkNull(displayNames);
        // Builds the name map from the pairs alone, so any names set earlier are dropped.
        this.displayInfoElementIdNameMap = CollectionUtils.toImmutableMap(displayNames);
    }

    public void setDisplayNames(ImmutablePair<InfoElementId, String>... displayNames) {
        this.setDisplayNames(Arrays.asList(displayNames));
    }

    public ImmutableMap<Integer, String> getDataSetNamesMap() {
        return this.dataSetNamesMap;
    }

    public void setDataSetNamesMap(Map<Integer, String> dataSetNamesMap) {
        ValidationUtils.checkNull(dataSetNamesMap);
        this.dataSetNamesMap = CollectionUtils.toImmutableMap(dataSetNamesMap);
    }

    public void setDataSetNames(List<String> dataSetNames) {
        ValidationUtils.checkNull(dataSetNames);
        // Keys the names by their position starting at 0. For example, ("In", "Out") gives {0:
        // "In", 1: "Out"}, and an empty list gives an empty map.
        ImmutableMapBuilder<Integer, String> dataSetNamesMap = new ImmutableMapBuilder<>();
        for (int i = 0; i < dataSetNames.size(); i++) {
            dataSetNamesMap.put(i, dataSetNames.get(i));
        }
        // The new map replaces the old one, so names from an earlier call are not kept.
        this.dataSetNamesMap = dataSetNamesMap.freeze();
    }

    public void setDataSetNames(String... dataSetNames) {
        this.setDataSetNames(Arrays.asList(dataSetNames));
    }

    public void setDatasetDefinitions(DatasetDefinition... datasetDefinitions) {
        this.setDatasetDefinitions(Arrays.asList(datasetDefinitions));
    }

    public void setDatasetDefinitions(List<DatasetDefinition> datasetDefinitions) {
        ValidationUtils.checkNull(datasetDefinitions);
        this.datasetDefinitions = CollectionUtils.toImmutableList(datasetDefinitions);
    }

    public ImmutableList<DatasetDefinition> getDatasetDefinitions() {
        return datasetDefinitions;
    }

    public void setPreaggregationDefinitions(PreaggregationDefinition... preaggregationDefinitions) {
        this.setPreaggregationDefinitions(Arrays.asList(preaggregationDefinitions));
    }

    public void setPreaggregationDefinitions(List<PreaggregationDefinition> preaggregationDefinitions) {
        ValidationUtils.checkNull(preaggregationDefinitions);
        this.preaggregationDefinitions = CollectionUtils.toImmutableList(preaggregationDefinitions);
        // A non-empty list turns path resolution on and an empty list turns it off. A later
        // setHasPathResolution call overrides this, so the order of the two calls decides the
        // final flag.
        this.setHasPathResolution(!preaggregationDefinitions.isEmpty());
    }

    public ImmutableList<PreaggregationDefinition> getPreaggregationDefinitions() {
        return preaggregationDefinitions;
    }

    public FlexKeyMaker[] getFlexKeyMakers() {
        // Produces one key maker per dataset definition, in the same order as datasetDefinitions;
        // with no datasets the array is empty.
        List<FlexKeyMaker> newFlexKeyMakers = datasetDefinitions.stream().map(DatasetDefinition::getFlexKeyMaker).collect(
                Collectors.toList());
        // The array is sized exactly to the list, so toArray fills and returns this same array.
        FlexKeyMaker[] flexKeyMakers = new FlexKeyMaker[newFlexKeyMakers.size()];
        return newFlexKeyMakers.toArray(flexKeyMakers);
    }

    public PathResolutionFlexKeyMaker[] getPathResolutionFlexKeyMakers() {
        // The key makers are collected as plain FlexKeyMaker references and only given their
        // narrower type when copied into the typed array.
        List<FlexKeyMaker> newFlexKeyMakers = preaggregationDefinitions.stream().map(
                PreaggregationDefinition::getPathResolutionFlexKeyMaker).collect(
                Collectors.toList());
        PathResolutionFlexKeyMaker[] flexKeyMakers = new PathResolutionFlexKeyMaker[newFlexKeyMakers.size()];
        // Storing into a PathResolutionFlexKeyMaker array requires each element to be of that type
        // at runtime; otherwise toArray throws ArrayStoreException.
        return newFlexKeyMakers.toArray(flexKeyMakers);
    }

    public void setAggregatedTemplate(Template aggregatedTemplate) {
        this.aggregatedTemplate = aggregatedTemplate;
    }

    public Template getAggregatedTemplate() {
        return aggregatedTemplate;
    }

    public FlexAggregationAlgorithmDefinition getFlexAggregationDefinition() {
        return this.aggregationDefinition;
    }

    public void setAggregationDefinition(FlexAggregationAlgorithmDefinition aggregationDefinition) {
        this.aggregationDefinition = aggregationDefinition;
        // Recomputed every time a definition is set, so the flag always matches the latest
        // aggregation definition passed in.
        this.useFastAggregation = FlexIntervalDataUtils.isUseFastAggregation(this.aggregationDefinition);
    }

    public boolean useFastAggregation() {
        return this.useFastAggregation;
    }

    public ReportTypeDto getReportType() {
        return reportType;
    }

    public ReportFlowValidator getReportFlowValidator() {
        return this.validator;
    }

    public void setReportFlowValidator(ReportFlowValidator validator) {
        this.validator = validator;
    }

    public boolean hasSystemQuery() {
        return hasSystemQuery;
    }

    public void setSystemQuery(boolean hasSystemQuery) {
        this.hasSystemQuery = hasSystemQuery;
    }

    public DataDirection getDefaultDataDirection() {
        return this.dataDirection;
    }

    public void setDefaultDataDirection(DataDirection direction) {
        this.dataDirection = direction;
    }

    public boolean useAggregationTypes() {
        // Reflects the useAggregationTypes constructor argument, or the source's value for derived
        // definitions; no setter changes it.
        return this.includeAggregationTypes;
    }

    public ImmutableList<ChartType> getChartAggregationTypes() {
        return this.chartTypes;
    }

    public void setChartAggregationTypes(List<ChartType> chartTypes) {
        ValidationUtils.checkNull(chartTypes);
        // Replaces the shared default chart types for this definition only.
        this.chartTypes = CollectionUtils.toImmutableList(chartTypes);
    }

    public void setChartAggregationTypes(ChartType... chartTypes) {
        this.setChartAggregationTypes(Arrays.asList(chartTypes));
    }

    public String getChartYAxisLabel() {
        return yAxisLabel;
    }

    public void setChartYAxisLabel(String yAxisLabel) {
        this.yAxisLabel = yAxisLabel;
    }

    public boolean useDataDirection() {
        return this.includeDataDirection;
    }

    public void setUseDataDirection(boolean useDataDirection) {
        this.includeDataDirection = useDataDirection;
    }

    public boolean isTotalsShown() {
        return this.includeTotals;
    }

    public void setShowTotals(boolean totals) {
        this.includeTotals = totals;
    }

    public void setFlexIntervalDataType(FlexIntervalDataType flexIntervalDataType) {
        this.flexIntervalDataType = flexIntervalDataType;
    }

    public FlexIntervalDataType getFlexIntervalDataType() {
        return this.flexIntervalDataType;
    }

    public boolean hasPathResolution() {
        return this.hasPathResolution;
    }

    public void setHasPathResolution(boolean hasPathResolution) {
        this.hasPathResolution = hasPathResolution;
    }

    public boolean isMultipleCharts() {
        return this.isMulitpleCharts;
    }

    public void setIsMultipleCharts(boolean isMultipleCharts) {
        this.isMulitpleCharts = isMultipleCharts;
    }

    @SuppressWarnings("unused")
    public boolean isAggregateTotalFromAllKeys() {
        return this.isAggregateTotalFromAllKeys;
    }

    public void setIsAggregateTotalFromAllKeys(boolean isAggregateTotalFromAllKeys) {
        this.isAggregateTotalFromAllKeys = isAggregateTotalFromAllKeys;
    }

    public boolean isHasNoKey() {
        return hasNoKey;
    }

    public Template getNoKeyPivotTemplate() {
        return noKeyPivotTemplate;
    }

    public InfoElementId getNoKeyPivotDescriptionInfoElementId() {
        return noKeyPivotDescriptionInfoElementId;
    }

    public void setNoKeyPivotParameters(Template noKeyPivotTemplate, InfoElementId noKeyPivotDescriptionInfoElementId,
            List<InfoElementId> noKeyPivotReadFromElementIds, InfoElementId noKeyPivotWriteToElementId) {
        // Only the read list goes through checkNull. A null template leads to a
        // NullPointerException at the template checks below, after the fields have been assigned.
        ValidationUtils.checkNull(noKeyPivotReadFromElementIds);
        // All fields are assigned before the checks run, so a call that throws still leaves
        // hasNoKey true and the new values in place.
        this.hasNoKey = true;
        this.noKeyPivotTemplate = noKeyPivotTemplate;
        this.noKeyPivotDescriptionInfoElementId = noKeyPivotDescriptionInfoElementId;
        this.noKeyPivotReadFromElementIds = CollectionUtils.toImmutableList(noKeyPivotReadFromElementIds);
        this.noKeyPivotWriteToElementId = noKeyPivotWriteToElementId;

        // The write element is looked up once and compared against every read element.
        InfoElement<?> writeElement = SnmpInfoElements.getInfoElement(this.noKeyPivotWriteToElementId);
        // Each read element must share the write element's field data type. An empty read list
        // skips this loop, but the template and Comparable checks still run.
        for (InfoElementId readElementId : this.noKeyPivotReadFromElementIds) {
            InfoElement<?> readElement = SnmpInfoElements.getInfoElement(readElementId);
            if (!readElement.getFieldDataType().equals(writeElement.getFieldDataType())) {
                throw new IllegalArgumentException(
                        String.format("no-key pivot parameters has invalid data types (%s v. %s)", readElement.getFieldDataType(),
                                writeElement.getFieldDataType()));
            }
        }

        // The pivot template must contain the description element; the error message uses the
        // element's name for readability.
        if (!this.noKeyPivotTemplate.getInfoElementIds().contains(this.noKeyPivotDescriptionInfoElementId)) {
            InfoElement<?> ie = SnmpInfoElements.getInfoElement(this.noKeyPivotDescriptionInfoElementId);
            throw new IllegalArgumentException(
                    String.format("no-key pivot template is missing the description info element: %s", ie.getName()));
        }

        // The template must also contain the write element; this is checked after the description
        // element, so a template missing both reports the description first.
        if (!this.noKeyPivotTemplate.getInfoElementIds().contains(this.noKeyPivotWriteToElementId)) {
            throw new IllegalArgumentException(
                    String.format("no-key pivot template is missing the write info element: %s", writeElement.getName()));
        }

        // The Java type behind the write element must implement Comparable, as checked with
        // isAssignableFrom on its class.
        if (!Comparable.class.isAssignableFrom(writeElement.getFieldDataType().getDataType())) {
            throw new IllegalArgumentException(
                    String.format("no-key pivot writeElement must be a comparable type: %s -> %s", writeElement.getName(),
                            writeElement.getFieldDataType().getDataType()));
        }
    }

    public ImmutableList<InfoElementId> getNoKeyPivotReadFromElements() {
        return noKeyPivotReadFromElementIds;
    }

    public InfoElementId getNoKeyPivotWriteToElement() {
        return noKeyPivotWriteToElementId;
    }

    public boolean isGetAllDeviceToInterfaceMap() {
        return this.isGetAllDeviceToInterfaceMap;
    }

    public void setGetAllDeviceToInterfaceMap(boolean isGetAllDeviceToInterfaceMap) {
        this.isGetAllDeviceToInterfaceMap = isGetAllDeviceToInterfaceMap;
    }

    public boolean isAllWanDevices() {
        return this.isAllWanDevices;
    }

    public void setAllWanDevices(boolean isAllWanDevices) {
        this.isAllWanDevices = isAllWanDevices;
    }

    public boolean isForceDeviceToInterfaceMap() {
        return this.isForceDeviceToInterfaceMap;
    }

    public void setForceDeviceToInterfaceMap(boolean isForceDeviceToInterfaceMap) {
        this.isForceDeviceToInterfaceMap = isForceDeviceToInterfaceMap;
    }

    public boolean isFastLane() {
        return this.isFastLane;
    }

    public void setIsFastLane(boolean isFastLane) {
        this.isFastLane = isFastLane;
    }

    public boolean useInflux() {
        // Asked on each call rather than stored, so the answer follows whatever
        // InfluxReportStoreImpl reports for this report type at that moment.
        return InfluxReportStoreImpl.influxEnabled(reportType);
    }

    public ImmutableList<ReportLongTermSourceData> getLongTermSourceDataReportTypes() {
        return this.longTermSourceDataReportTypes;
    }

    public void setLongTermSourceDataReportTypes(ReportLongTermSourceData... sourceData) {
        this.setLongTermSourceDataReportTypes(Arrays.asList(sourceData));
    }

    public void setLongTermSourceDataReportTypes(List<ReportLongTermSourceData> longTermSourceDataReportTypes) {
        ValidationUtils.checkNull(longTermSourceDataReportTypes);
        this.longTermSourceDataReportTypes = CollectionUtils.toImmutableList(longTermSourceDataReportTypes);
    }

    public FlexKeyMaker getLongTermPostProcessingKeyMaker() {
        // Each call returns the result of makeNew() on the stored maker rather than the stored
        // instance, and returns null when no maker is set.
        return longTermPostProcessingKeyMaker != null ? longTermPostProcessingKeyMaker.makeNew() : null;
    }

    public void setLongTermPostProcessingKeyMaker(FlexKeyMaker longTermPostProcessingKeyMaker) {
        // Null clears the maker; otherwise the result of makeNew() is stored, so later changes to
        // the caller's maker object are not seen here.
        this.longTermPostProcessingKeyMaker = longTermPostProcessingKeyMaker != null ? longTermPostProcessingKeyMaker.makeNew() : null;
    }

    public RestKeyProcessing getRestKeyProcessing() {
        return restKeyProcessing;
    }

    public boolean isRestKeyProcessing() {
        // REST key processing counts as enabled exactly when a RestKeyProcessing value has been
        // set, so setting null turns it off.
        return restKeyProcessing != null;
    }

    public void setRestKeyProcessing(RestKeyProcessing restKeyProcessing) {
        this.restKeyProcessing = restKeyProcessing;
    }

    public boolean allowsSeparatedInboundOutbound() {
        return this.allowsSeparatedInboundOutbound;
    }

    public void setAllowsSeparatedInboundOutbound(boolean allowsSeparatedInboundOutbound) {
        this.allowsSeparatedInboundOutbound = allowsSeparatedInboundOutbound;
    }

    public int getTopNDatasetCount() {
        return topNDatasetCount;
    }

    public void setTopNDatasetCount(int topNDatasetCount) {
        this.topNDatasetCount = topNDatasetCount;
    }
}
