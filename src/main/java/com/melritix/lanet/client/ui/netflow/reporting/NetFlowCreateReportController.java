/*
 * Builds a user-defined flow report from chosen key, metric, sort and direction settings, and
 * keeps the result until it is saved. A static block runs once per class load and computes the
 * sorted key and metric info elements available for each flow technology type. A build first
 * clears the three instance fields, then makes the DynamicReportDefinition (a fixed-aggregation
 * AVC path or a generic flex path), then derives default parameters from it, then converts both
 * into the older report form. saveDynamicCustomReportAsync sends that last converted report, so a
 * successful createReport or editReport must come before it. The class can also look for a canned
 * report whose key set equals a given list.
 */
package com.melritix.lanet.client.ui.netflow.reporting;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollection;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.CSPNetFlowReportService;
import com.melritix.lanet.common.core.netflow.report.DatasetDefinition;
import com.melritix.lanet.common.core.netflow.report.DynamicReportDefinition;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportParameters;
import com.melritix.lanet.common.core.netflow.report.NetFlowTimeSeriesReport;
import com.melritix.lanet.common.core.netflow.report.ReportConfigurationManager;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.core.netflow.report.ReportParameterUtils;
import com.melritix.lanet.commons.core.netflow.DataDirection;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.netflow.report.NetFlowReportRequest;
import com.melritix.lanet.commons.core.netflow.report.ReportGroup;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithmDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithms;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalDataType;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.report.AvcReportingUtils;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.report.DynamicReportingUtils;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.flexfields.IpfixInfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerFlexibleImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Each instance holds only the result of its most recent build; nothing here is synchronized.
 */
public class NetFlowCreateReportController {

    /**
     * Picks the tag used to select each technology's info elements; only types listed here get
     * their own key and metric lists, UNKNOWN gets the union, and any other type gets no entry.
     */
    private static final ImmutableMap<FlowTechnologyType, SnmpInfoElements.InfoElementTag> TYPE_TO_TAG_MAP = CollectionUtils.toImmutableMap(
            new ImmutablePair<>(FlowTechnologyType.NETFLOW, SnmpInfoElements.InfoElementTag.BASIC_FLOW),
            new ImmutablePair<>(FlowTechnologyType.MEDIANET, SnmpInfoElements.InfoElementTag.MEDIANET_FLOW),
            new ImmutablePair<>(FlowTechnologyType.AVC, SnmpInfoElements.InfoElementTag.AVC_FLOW),
            new ImmutablePair<>(FlowTechnologyType.NSEL, SnmpInfoElements.InfoElementTag.NSEL_FLOW),
            new ImmutablePair<>(FlowTechnologyType.WIRELESS, SnmpInfoElements.InfoElementTag.WIRELESS_FLOW),
            new ImmutablePair<>(FlowTechnologyType.VELOCLOUD, SnmpInfoElements.InfoElementTag.VELOCLOUD_FLOW));

    // Orders standard fields first, then enterprise number 35874, then other enterprise numbers
    private static final Comparator<InfoElement<?>> INFO_ELEMENT_SORTER = (o1, o2) -> {
        // The casts assume every compared element has an IpfixInfoElementId; any other id type
        // throws ClassCastException during sorting.
        final IpfixInfoElementId id1 = (IpfixInfoElementId) o1.getId();
        final IpfixInfoElementId id2 = (IpfixInfoElementId) o2.getId();
        // Non-enterprise fields are given PEN 0 so they group together ahead of all enterprise
        // ones.
        final int pen1 = !id1.isEnterpriseSpecific() ? 0 : id1.getEnterpriseNumber();
        final int pen2 = !id2.isEnterpriseSpecific() ? 0 : id2.getEnterpriseNumber();

        // Example: PEN 9 against PEN 35874 reaches the pen2 == 35874 branch and returns 1, so the
        // 35874 element sorts first; PEN 9 against PEN 12 returns 9 - 12 = -3.
        if (pen1 == pen2) {
            // Example: field ids 8 and 12 with the same PEN give 8 - 12 = -4, so field 8 comes
            // first.
            return id1.getFieldId() - id2.getFieldId();// When same PEN (including default PEN 0), order by field ids
        } else {
            // Different PENs
            if (pen1 == 0) return -1;
            else if (pen2 == 0) return 1;
            else if (pen1 == 35874) return -1;
            else if (pen2 == 35874) return 1;
            else return pen1 - pen2;
        }
    };

    /**
     * Filled once in the static block; each list is immutable and ordered by INFO_ELEMENT_SORTER.
     */
    private static final Map<FlowTechnologyType, ImmutableList<InfoElement<?>>> AVAILABLE_KEYS_BY_FLOW_TYPE;

    /**
     * Built the same way as the key map, but from METRIC-tagged elements.
     */
    private static final Map<FlowTechnologyType, ImmutableList<InfoElement<?>>> AVAILABLE_METRICS_BY_FLOW_TYPE;

    /**
     * Maps an info element that is not aggregated directly to the ids and algorithms aggregated in
     * its place; the only entry is for LIVEACTION_MOS.
     */
    private static final Map<InfoElementId, Map<InfoElementId, FlexAggregationAlgorithms>> SPECIAL_CASE_INFO_ELEMENT_IDS_AGG_ALGORITHMS_MAP;

    private final CSPNetFlowReportService nfReportService;
    /**
     * These three fields are set together in buildReportInternal and cleared together in
     * resetDynamicReportDefinition; they are null before the first build.
     */
    private DynamicReportDefinition dynamicReportDefinition = null;
    private NetFlowReportParameters defaultParameters = null;
    /**
     * The converted report that saveDynamicCustomReportAsync sends.
     */
    private NetFlowTimeSeriesReport oldReportDefinition = null;

    static {
        ImmutableMapBuilder<FlowTechnologyType, ImmutableList<InfoElement<?>>> keysByFlowType = new ImmutableMapBuilder<>();
        // Every KEY-tagged element; intersecting with a technology tag keeps only elements that
        // carry both tags.
        final ImmutableCollection<InfoElement<?>> allKeys = SnmpInfoElements.getInfoElementsTaggedMap(SnmpInfoElements.InfoElementTag.KEY).values();
        // A set, so an element shared by several technologies appears once in the UNKNOWN list.
        Set<InfoElement<?>> keysForUnknownType = new HashSet<>();

        for (FlowTechnologyType type : FlowTechnologyType.values()) {
            final SnmpInfoElements.InfoElementTag infoElementTag = TYPE_TO_TAG_MAP.get(type);
            // Types with no tag, UNKNOWN among them, are skipped here; UNKNOWN is filled after the
            // loop.
            if (infoElementTag != null) {
                final Set<InfoElement<?>> keys = CollectionUtils.setIntersection(
                        allKeys,
                        SnmpInfoElements.getInfoElementsTaggedMap(infoElementTag).values());

                List<InfoElement<?>> keysForType = new ArrayList<>();
                keysForType.addAll(keys);
                // Sorting puts standard fields first, then PEN 35874, then other PENs in ascending
                // order.
                keysForType.sort(INFO_ELEMENT_SORTER);
                keysByFlowType.put(type, CollectionUtils.toImmutableList(keysForType));

                // Collects every type's keys so UNKNOWN can offer all of them.
                keysForUnknownType.addAll(keysForType);
            }
        }

        // Add available keys for all types to unknown type
        List<InfoElement<?>> sortedKeysForUnknownType = new ArrayList<>(keysForUnknownType);
        // The HashSet has no order, so the union must be sorted again.
        sortedKeysForUnknownType.sort(INFO_ELEMENT_SORTER);
        keysByFlowType.put(FlowTechnologyType.UNKNOWN, CollectionUtils.toImmutableList(sortedKeysForUnknownType));

        // No entry is added after this point; lookups on an absent type return null.
        AVAILABLE_KEYS_BY_FLOW_TYPE = keysByFlowType.freeze();

        // Determine available metrics - Generate AVAILABLE_METRICS_BY_FLOW_TYPE
        ImmutableMapBuilder<FlowTechnologyType, ImmutableList<InfoElement<?>>> metricsByFlowType = new ImmutableMapBuilder<>();
        // The metric map repeats the key steps, using METRIC-tagged elements.
        final ImmutableCollection<InfoElement<?>> allMetrics = SnmpInfoElements.getInfoElementsTaggedMap(SnmpInfoElements.InfoElementTag.METRIC).values();
        Set<InfoElement<?>> metricsForUnknownType = new HashSet<>();

        for (FlowTechnologyType type : FlowTechnologyType.values()) {
            final SnmpInfoElements.InfoElementTag infoElementTag = TYPE_TO_TAG_MAP.get(type);
            if (infoElementTag != null) {
                final Set<InfoElement<?>> metrics = CollectionUtils.setIntersection(
                        allMetrics,
                        SnmpInfoElements.getInfoElementsTaggedMap(infoElementTag).values());

                List<InfoElement<?>> metricsForType = new ArrayList<>(metrics);
                metricsForType.sort(INFO_ELEMENT_SORTER);
                metricsByFlowType.put(type, CollectionUtils.toImmutableList(metricsForType));

                // Same union rule as the keys: UNKNOWN gets every mapped type's metrics.
                metricsForUnknownType.addAll(metricsForType);
            }
        }

        // Add available metrics for all types to unknown type
        List<InfoElement<?>> sortedMetricsForUnknownType = new ArrayList<>(metricsForUnknownType);
        sortedMetricsForUnknownType.sort(INFO_ELEMENT_SORTER);
        metricsByFlowType.put(FlowTechnologyType.UNKNOWN, CollectionUtils.toImmutableList(sortedMetricsForUnknownType));

        // From here both lookup maps are fixed for the life of the class.
        AVAILABLE_METRICS_BY_FLOW_TYPE = metricsByFlowType.freeze();

        /*
        MOS is aggregated through its long value and MOS count fields instead of the MOS field itself
         */
        SPECIAL_CASE_INFO_ELEMENT_IDS_AGG_ALGORITHMS_MAP = CollectionUtils.toImmutableMap(new ImmutablePair<>(SnmpInfoElements.LIVEACTION_MOS.getId(),
                CollectionUtils.toImmutableMap(new ImmutablePair<>(SnmpInfoElements.LIVEACTION_MOS_LONG.getId(),
                        DynamicReportingUtils.getAggregationAlgorithm(SnmpInfoElements.LIVEACTION_MOS_LONG.getId())), new ImmutablePair<>(
                        SnmpInfoElements.MOS_COUNT.getId(), DynamicReportingUtils.getAggregationAlgorithm(SnmpInfoElements.MOS_COUNT.getId())))));
    }

    /**
     * The service is used to list existing custom reports for name checks and to save the built
     * report.
     */
    public NetFlowCreateReportController(CSPNetFlowReportService nfReportService) {
        this.nfReportService = nfReportService;
    }

    private static String getFileSafeReportName(String reportName) {
        // Only spaces change; other characters stay. Example: "My Report 1" becomes "My_Report_1".
        return reportName.replace(' ', '_');
    }

    /**
     * Returns true if the passed report name is a duplicate to an existing custom report.
     *
     * @param reportName
     *            - name that we want to check
     */
    public boolean hasExistingCustomReport(String reportName) {
        // Replace spaces with underscores
        String fileSafeReportName = getFileSafeReportName(reportName);

        // Compare report names with existing reports (ignoring case)
        for (CustomReport r : nfReportService.getCustomReports()) {
            // Example: an existing "my_report" matches the input "My Report" through its
            // underscored form, ignoring case.
            String existingName = r.getName();
            if (existingName.equalsIgnoreCase(reportName) || existingName.equalsIgnoreCase(fileSafeReportName)) {
                return true;
            }
        }

        // No duplicates
        return false;
    }

    /**
     * A null id means a new report: the name must be unused and a random UUID is assigned.
     */
    public boolean createReport(NetFlowCreateReportParams params) {
        return buildReportInternal(params, null);
    }

    /**
     * Editing keeps the given id and skips the duplicate-name check, so a report can keep its own
     * name; the id goes through checkEmptyString first.
     */
    public boolean editReport(NetFlowCreateReportParams params, String id) {
        ValidationUtils.checkEmptyString(id);
        return buildReportInternal(params, id);
    }

    /**
     * Steps run in a fixed order because each stage feeds the next: definition, then default
     * parameters from it, then the old report from both.
     */
    private boolean buildReportInternal(NetFlowCreateReportParams params, String id) {
        // The params object goes through checkNull before anything is cleared or built.
        ValidationUtils.checkNull(params);

        // Clear out previous version when createReport() was called
        resetDynamicReportDefinition();

        // Grab existing report name (it may need to be unique)
        String reportName = params.getReportName();
        // Trimming before the duplicate check means "  Report " is compared as "Report".
        reportName = reportName.trim();

        // Check for duplicate names
        if (id == null && hasExistingCustomReport(reportName)) {
            // The fields were already reset above, so after this failure hasDynamicReport is false
            // and nothing can be saved.
            return false;
        }

        // Generate uuid
        if (id == null) {
            // A new report gets a random UUID string as its id.
            id = UUID.randomUUID().toString();
        }

        // Build the dynamic report definition
        dynamicReportDefinition = buildReportDefinition(
                id,
                reportName,
                params.getKeyInfoElementIds(),
                params.getDerivedKeyInfoElementIds(),
                params.getDisplayInfoElementIds(),
                params.getNameMapping(),
                params.getIdsToAlgorithmsMap(),
                params.getSortByOptions(),
                params.getDefaultSortBy(),
                params.getTechnologyType(),
                params.getDefaultDirection());

        // Build the default report parameters
        defaultParameters = buildDefaultParameters(dynamicReportDefinition);

        // Build the old report
        oldReportDefinition = buildOldReport(dynamicReportDefinition, defaultParameters, "");

        // Returns true only when all three fields were filled by the build.
        return hasDynamicReport();
    }

    public void saveDynamicCustomReportAsync(AsyncCallback<Void> callback) {
        // Sends whatever oldReportDefinition holds; after a reset or a failed duplicate check that
        // is null.
        nfReportService.saveReportAsync(new NetFlowReportRequest(oldReportDefinition), callback);
    }

    /**
     * Converts the dynamic definition through NetFlowReportFrame, then writes the name and id
     * again and marks the report as not canned; the build passes an empty flex string.
     */
    private static NetFlowTimeSeriesReport buildOldReport(DynamicReportDefinition dynamicReportDefinition, NetFlowReportParameters defaultParameters,
            String existingFlexString) {
        ValidationUtils.checkNull(dynamicReportDefinition);
        NetFlowTimeSeriesReport report = NetFlowReportFrame.convertToOldReport(dynamicReportDefinition, defaultParameters, existingFlexString);

        String reportName = dynamicReportDefinition.getReportName();
        report.setName(reportName);
        report.setId(dynamicReportDefinition.getUuid());
        // Flags the result as a user report rather than a built-in canned one.
        report.setIsCannedReportFlag(false);

        return report;
    }

    /**
     * Chooses the AVC path or the generic flex path by technology type.
     */
    private static DynamicReportDefinition buildReportDefinition(String id, String reportName, List<InfoElementId> keyInfoElementIds,
                                                                 Set<InfoElementId> derivedInfoElementIds, List<InfoElementId> displayInfoElementIds,
                                                                 Map<InfoElementId, String> nameMapping, Map<InfoElementId, FlexAggregationAlgorithms> idsToAlgorithms,
                                                                 List<TotalDataSortBy> sortByOptions, TotalDataSortBy defaultSortBy, FlowTechnologyTypeDefinition techType,
                                                                 DataDirection defaultDirection) {
        // Trim reportname
        reportName = reportName.trim();

        // The AVC path ignores idsToAlgorithms and defaultDirection and uses fixed AVC aggregation
        // settings; the null check keeps a null techType from reaching getTechnologyType.
        if (techType != null && techType.getTechnologyType() == FlowTechnologyType.AVC) {
            return buildAvcReportDefinition(id, reportName, keyInfoElementIds, derivedInfoElementIds, displayInfoElementIds, nameMapping, sortByOptions,
                    defaultSortBy);
        }

        // Create a template from the specified key-info-element-ids
        Template keyTemplate = createTemplateFromInfoElementIds(keyInfoElementIds);

        // Create the flex aggregation algorithm definition from the selected metric template fields
        FlexAggregationAlgorithmDefinition flexAggregationDefinition = createAggAlgorithmDefinition(idsToAlgorithms, sortByOptions);

        // Create the aggregation template using the provided aggregation algorithm definition
        Template aggTemplate = createTemplateFromInfoElementIds(flexAggregationDefinition.getInfoElementIdsAsList());

        // A missing technology type defaults to NETFLOW; the templates above do not depend on it.
        if (techType == null) {
            techType = FlowTechnologyType.NETFLOW.getDefinition();
        }

        // The report group is left null.
        final DynamicReportDefinition dynamicReport = new DynamicReportDefinition(
                id,
                reportName,
                null, // reportGroup
                ReportTypeDto.DYNAMIC,
                techType,
                sortByOptions,
                defaultSortBy,
                true,
                true);
        // The key maker builds flow keys from the key template plus the derived key ids.
        dynamicReport.setDatasetDefinitions(new DatasetDefinition(new FlexKeyMakerFlexibleImpl(keyTemplate, derivedInfoElementIds)));
        // This template is built from the aggregation definition's ids, so it also holds any
        // sort-by fields added by createAggAlgorithmDefinition.
        dynamicReport.setAggregatedTemplate(aggTemplate);
        dynamicReport.setAggregationDefinition(flexAggregationDefinition);
        // Unlike the AVC path, the caller's direction is used here.
        dynamicReport.setDefaultDataDirection(defaultDirection);
        dynamicReport.setDisplayInfoElementIds(displayInfoElementIds);
        dynamicReport.setDisplayNames(nameMapping);
        return dynamicReport;
    }

    /**
     * Every input except the technology type is validated here, because the AVC definition is
     * built without the generic path's defaults.
     */
    private static DynamicReportDefinition buildAvcReportDefinition(String id, String reportName, List<InfoElementId> keyInfoElementIds,
                                                                    Set<InfoElementId> derivedInfoElementIds, List<InfoElementId> displayInfoElementIds,
                                                                    Map<InfoElementId, String> nameMapping, List<TotalDataSortBy> sortByOptions, TotalDataSortBy defaultSortBy) {
        // The key and display lists go through checkEmptyCollection; the other inputs only through
        // checkNull.
        ValidationUtils.checkEmptyString(id);
        ValidationUtils.checkEmptyString(reportName);
        ValidationUtils.checkEmptyCollection(keyInfoElementIds);
        ValidationUtils.checkNull(derivedInfoElementIds);
        ValidationUtils.checkEmptyCollection(displayInfoElementIds);
        ValidationUtils.checkNull(nameMapping);
        ValidationUtils.checkNull(sortByOptions);
        ValidationUtils.checkNull(defaultSortBy);

        // Create a template from the specified key-info-element-ids
        Template keyTemplate = createTemplateFromInfoElementIds(keyInfoElementIds);

        final ReportGroup reportGroup = null;
        final DynamicReportDefinition dynamicReport = new DynamicReportDefinition(
                id,
                reportName,
                reportGroup,
                ReportTypeDto.DYNAMIC,
                FlowTechnologyType.AVC.getDefinition(),
                sortByOptions,
                defaultSortBy,
                true,
                true);
        dynamicReport.setDatasetDefinitions(new DatasetDefinition(new FlexKeyMakerFlexibleImpl(keyTemplate, derivedInfoElementIds)));
        // Aggregated template and algorithm definition come from fixed AVC constants rather than
        // the user's metric choices.
        dynamicReport.setAggregatedTemplate(AvcReportingUtils.AVC_REPORT_AGGREGATION_TEMPLATE);
        dynamicReport.setAggregationDefinition(AvcReportingUtils.AVC_AGGREGATION_ALGORITHM_DEFINITION);
        dynamicReport.setFlexIntervalDataType(FlexIntervalDataType.AVC);
        // Direction is fixed to inbound and outbound and direction use is then switched off, so
        // the direction choice has no effect on AVC reports.
        dynamicReport.setDefaultDataDirection(DataDirection.INBOUND_AND_OUTBOUND);
        dynamicReport.setDisplayInfoElementIds(displayInfoElementIds);
        dynamicReport.setUseDataDirection(false);
        // buildDefaultParameters later adjusts its default chart type against these allowed types.
        dynamicReport.setChartAggregationTypes(ChartType.TIME_SERIES, ChartType.AGGREGATION);
        dynamicReport.setDisplayNames(nameMapping);
        return dynamicReport;
    }

    /**
     * Builds the aggregation definition from the chosen metrics, then adds a default algorithm for
     * any sort-by field that no metric covers, so every sortable column has an aggregated value.
     */
    private static FlexAggregationAlgorithmDefinition createAggAlgorithmDefinition(Map<InfoElementId, FlexAggregationAlgorithms> aggIdsToAlgorithmsMap,
            List<TotalDataSortBy> sortByOptions) {

        ValidationUtils.checkNull(aggIdsToAlgorithmsMap);
        ValidationUtils.checkNull(sortByOptions);

        // Starts with every id the sort options need; ids are removed as the loop covers them and
        // the rest get defaults at the end.
        Set<InfoElementId> sortingInfoElementIds = sortByOptions.stream().map(TotalDataSortBy::getInfoElementId).collect(Collectors.toSet());

        final FlexAggregationAlgorithmDefinition.Builder aggDefBuilder = FlexAggregationAlgorithmDefinition.builder();

        InfoElementId aggId;
        FlexAggregationAlgorithms algorithm;
        for (Map.Entry<InfoElementId, FlexAggregationAlgorithms> entry : aggIdsToAlgorithmsMap.entrySet()) {
            aggId = entry.getKey();
            // Example: when MOS is chosen, MOS itself is not added; its long-value and count
            // fields are added with their preset algorithms, and the algorithm chosen for MOS is
            // not used.
            Map<InfoElementId, FlexAggregationAlgorithms> specialCaseAggInfoElementMap = SPECIAL_CASE_INFO_ELEMENT_IDS_AGG_ALGORITHMS_MAP.get(aggId);
            if (specialCaseAggInfoElementMap != null) {
                // Removing MOS here keeps the final loop from adding MOS itself as a sort field.
                sortingInfoElementIds.remove(aggId);

                for (Map.Entry<InfoElementId, FlexAggregationAlgorithms> specialEntry : specialCaseAggInfoElementMap.entrySet()) {
                    aggId = specialEntry.getKey();
                    algorithm = specialEntry.getValue();

                    aggDefBuilder.addOrUpdateAggregationMethod(aggId, algorithm);
                    // The replacement fields are also dropped from the sort set so they are not
                    // added twice.
                    sortingInfoElementIds.remove(aggId);
                }
            } else {
                algorithm = entry.getValue();
                aggDefBuilder.addOrUpdateAggregationMethod(aggId, algorithm);
                sortingInfoElementIds.remove(aggId);
            }
        }

        // Example: a map {A: SUM} with sort options on A and B leaves only B here, and B gets the
        // algorithm DynamicReportingUtils.getAggregationAlgorithm returns for it.
        for (InfoElementId missingSortingInfoElementId : sortingInfoElementIds) {
            aggDefBuilder.addOrUpdateAggregationMethod(missingSortingInfoElementId,
                    DynamicReportingUtils.getAggregationAlgorithm(missingSortingInfoElementId));
        }

        return aggDefBuilder.build();
    }

    /**
     * Makes an IPFIX template whose fields follow the iteration order of the given collection;
     * each id is resolved through SnmpInfoElements.
     */
    private static Template createTemplateFromInfoElementIds(Collection<InfoElementId> infoElementIds) {
        ValidationUtils.checkNull(infoElementIds);
        final Template.Builder templateBuilder = new Template.Builder(FlowVersion.IPFIX, 1);

        for (InfoElementId infoElementId : infoElementIds) {
            InfoElement<?> infoElement = SnmpInfoElements.getInfoElement(infoElementId);
            // Each field is added at its maximum length.
            templateBuilder.addFieldWithMaxLength(infoElement);
        }

        return templateBuilder.build();
    }

    /**
     * Unions every type's keys; because the UNKNOWN list already holds all mapped types' keys,
     * this has the same members as that list.
     */
    public ImmutableSet<InfoElement<?>> getAllKeyInfoElements() {
        final ImmutableSetBuilder<InfoElement<?>> allKeys = new ImmutableSetBuilder<>();
        for (ImmutableList<InfoElement<?>> infoElements : AVAILABLE_KEYS_BY_FLOW_TYPE.values()) {
            allKeys.addAll(infoElements);
        }
        return allKeys.freeze();
    }

    /**
     * Same union for metrics, with the same result as the UNKNOWN metric list.
     */
    public ImmutableSet<InfoElement<?>> getAllMetricInfoElements() {
        final ImmutableSetBuilder<InfoElement<?>> allMetrics = new ImmutableSetBuilder<>();
        for (ImmutableList<InfoElement<?>> infoElements : AVAILABLE_METRICS_BY_FLOW_TYPE.values()) {
            allMetrics.addAll(infoElements);
        }
        return allMetrics.freeze();
    }

    /**
     * Returns null for a type that has no entry in the metric map.
     */
    public ImmutableList<InfoElement<?>> getMetricsByFlowType(FlowTechnologyType type) {
        return AVAILABLE_METRICS_BY_FLOW_TYPE.get(type);
    }

    /**
     * Returns null for a type that has no entry in the key map.
     */
    public ImmutableList<InfoElement<?>> getKeysByFlowType(FlowTechnologyType type) {
        return AVAILABLE_KEYS_BY_FLOW_TYPE.get(type);
    }

    /**
     * Derives run-time defaults for a freshly built report: all devices, all interfaces, no
     * display filter, and the definition's type, sort, direction and name.
     */
    private static NetFlowReportParameters buildDefaultParameters(ReportDefinition dynamicReportDefinition) {
        NetFlowReportParameters defaultParams = new NetFlowReportParameters(ReportingConstants.ALL_DEVICES_SERIAL);

        defaultParams.setFlowTechnologyType(dynamicReportDefinition.getFlowTechnologyType());

        // Setup sort by default
        defaultParams.setSortBy(dynamicReportDefinition.getDefaultTotalDataSortBy());

        // Setup direction default
        defaultParams.setDirection(dynamicReportDefinition.getDefaultDataDirection());

        // Setup report name to load
        defaultParams.setSavedReportName(dynamicReportDefinition.getReportName());

        // Setup to be a time series report
        ChartType defaultChartType = ChartType.TIME_SERIES;

        // The definition's allowed chart types may rule out time series; a null result keeps the
        // time-series default.
        final ChartType adjustedChartType = ReportParameterUtils.getAdjustedReportChartTypeOrNull(dynamicReportDefinition.getChartAggregationTypes(), defaultChartType);

        // Falls back to TIME_SERIES when no adjusted type is returned.
        defaultParams.setChartType((adjustedChartType != null) ? adjustedChartType : defaultChartType);

        // Setup no filtering
        defaultParams.setDisplayFilter(NFDisplayFilter.newInstance("No Display Filtering"));

        /*
         * Default to all interfaces.
         */
        defaultParams.setInterfaceName("All Interfaces");
        return defaultParams;
    }

    /**
     * Called at the start of every build, so a failed build never leaves an earlier report to be
     * saved.
     */
    public void resetDynamicReportDefinition() {
        dynamicReportDefinition = null;
        defaultParameters = null;
        oldReportDefinition = null;
    }

    /**
     * All three must be set; a build that stops early leaves them null.
     */
    public boolean hasDynamicReport() {
        return dynamicReportDefinition != null && defaultParameters != null && oldReportDefinition != null;
    }

    /**
     * Scans the canned reports of every report group with a new ReportConfigurationManager on each
     * call, and returns the first report that has a key maker whose key ids equal the given ones
     * as sets, or null if none does.
     */
    public ReportDefinition getCannedReportWithKeys(List<InfoElementId> keys) {
        final ReportConfigurationManager rcm = new ReportConfigurationManager();

        // Grab all the canned reports
        final List<ReportDefinition> reports = new ArrayList<>();
        for (ReportGroup rg : ReportGroup.values()) {
            reports.addAll(rcm.getReports(rg));
        }

        // Find a canned report with the same keys
        ReportDefinition matchedReport = null;
        for (ReportDefinition rd : reports) {
            boolean matchedKeys = false;

            for (FlexKeyMaker aggType : rd.getFlexKeyMakers()) {
                // Match when a key maker has exactly the same key info element ids
                final Set<InfoElementId> infoElementIds = aggType.getKeyTemplate().getInfoElementIds();
                // Two containsAll checks give set equality, ignoring order and duplicates: keys
                // [A, B, A] match a template with {B, A}, but [A] does not match {A, B}.
                matchedKeys = infoElementIds.containsAll(keys) && keys.containsAll(infoElementIds);

                if (matchedKeys) {
                    matchedReport = rd;
                    break;
                }
            }

            // Stops at the first matching report, so report group order decides between several
            // matches.
            if (matchedKeys) {
                return matchedReport;
            }
        }

        // Reached only when no report matched, so this returns null.
        return matchedReport;
    }

    /**
     * True when at least one canned report has exactly these keys.
     */
    public boolean hasCannedReportWithKeys(List<InfoElementId> keys) {
        return getCannedReportWithKeys(keys) != null;
    }

    /**
     * Null before any successful build and after a reset or a failed duplicate check.
     */
    public DynamicReportDefinition getDynamicReportDefinition() {
        return dynamicReportDefinition;
    }

    /**
     * Null in the same cases as the definition, since both are set and cleared together.
     */
    public NetFlowReportParameters getDefaultParameters() {
        return defaultParameters;
    }
}
