/*
 * Builds a table of site pairs with one status each, from bidirectional forwarding detection (BFD)
 * data in a requested time range. execute() chooses a data filter from a composed filter or a
 * flex-search string and asks ViptelaBfdManager for a map of SitePair to FlowStatus using its
 * site-pair aggregator. parseResults() sorts that map by status, keeps up to 1000 rows and builds
 * summary rows keyed by the two site values. It then swaps in the labelled site resources and
 * attaches per-row and report-level drill-downs that lead to the site-to-site performance detail
 * report.
 */
package com.melritix.lanet.server.rest.Viptela;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.filter.ComposedFilter;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.report.AggregationKey;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.FlowStatus;
import com.melritix.lanet.server.core.reporting.rest.ReportId;
import com.melritix.lanet.server.core.service.activator.HttpRestApiBundleActivator;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.controllers.InfoElementsController;
import com.melritix.lanet.server.rest.parameters.QueryParameter;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.SitePairAParameter;
import com.melritix.lanet.server.rest.parameters.SitePairBParameter;
import com.melritix.lanet.server.rest.parameters.validators.ExecutionTypeValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.TimeRangeValidator;
import com.melritix.lanet.server.rest.qos.QosSingleResourceReport;
import com.melritix.lanet.server.rest.reports.ReportCategory;
import com.melritix.lanet.server.rest.reports.ViptelaReportFactory;
import com.melritix.lanet.server.rest.reports.drilldowns.ApiDrillDownManager;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;
import com.melritix.lanet.server.rest.resources.DrillDownsResource;
import com.melritix.lanet.server.rest.resources.InfoElementResource;
import com.melritix.lanet.server.viptela.ViptelaBfdDataFilter;
import com.melritix.lanet.server.viptela.ViptelaBfdManager;
import com.melritix.lanet.server.viptela.dto.SitePair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

public class SitePairStatusReport extends QosSingleResourceReport<Map<SitePair, FlowStatus>> {

    /**
     * Labels applied in the static block, so the two site columns read "Site 1" and "Site 2".
     */
    private static final String SITE_1 = "Site 1";
    private static final String SITE_2 = "Site 2";

    /**
     * Shared static resources whose ids key the aggregation key and every summary row;
     * parseResults() also puts these same instances back into the field information so the labels
     * reach the response.
     */
    public static final InfoElementResource SITE_1_INFO_ELEMENT_RESOURCE = InfoElementsController.generateInfoElementResource(SnmpInfoElements.LIVEACTION_PFRV3_SRC_SITE_SEMANTIC.getId());
    public static final InfoElementResource SITE_2_INFO_ELEMENT_RESOURCE = InfoElementsController.generateInfoElementResource(SnmpInfoElements.LIVEACTION_PFRV3_DST_SITE_SEMANTIC.getId());
    public static final InfoElementResource STATUS_INFO_ELEMENT_RESOURCE = InfoElementsController.generateInfoElementResource(SnmpInfoElements.LIVEACTION_STATUS_MAPPED.getId());

    private final ViptelaBfdManager viptelaBfdManager;
    private final FlexFilterEvaluator flexFilterEvaluator;
    private final UserDefinedEntityProperties userDefinedEntityProperties;

    static {
        // Runs once at class load, after the static fields above are built, so every instance and
        // every response sees the relabelled resources.
        SITE_1_INFO_ELEMENT_RESOURCE.setLabel(SITE_1);
        SITE_2_INFO_ELEMENT_RESOURCE.setLabel(SITE_2);
    }

    /**
     * Each collaborator is passed to ValidationUtils.checkNull before being stored.
     */
    public SitePairStatusReport(ViptelaBfdManager viptelaBfdManager, FlexFilterEvaluator flowFilterEvaluator, UserDefinedEntityProperties userDefinedEntityProperties) {
        ValidationUtils.checkNull(viptelaBfdManager);
        ValidationUtils.checkNull(flowFilterEvaluator);
        ValidationUtils.checkNull(userDefinedEntityProperties);
        this.viptelaBfdManager = viptelaBfdManager;
        this.flexFilterEvaluator = flowFilterEvaluator;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
    }

    /**
     * Rows are keyed by the two site ids only, which matches the two-part AggregationKey built in
     * parseResults(), so one site pair is one row.
     */
    @Override
    protected List<InfoElementId> getKeyInfoElementIds() {
        return Arrays.asList(SITE_1_INFO_ELEMENT_RESOURCE.getInfoElementId(), SITE_2_INFO_ELEMENT_RESOURCE.getInfoElementId());
    }

    /**
     * Returning null means this report has no time-series axis; parseResults() passes an empty
     * list for the time-series part.
     */
    @Override
    protected InfoElementId getTimeSeriesInfoElementId() {
        return null;
    }

    /**
     * The three summary columns, in display order; createDrillDowns() also iterates this list to
     * attach a drill-down to each cell of a row.
     */
    @Override
    protected Collection<InfoElementId> getSummaryInfoElementIds() {
        return Arrays.asList(SITE_1_INFO_ELEMENT_RESOURCE.getInfoElementId(),
                SITE_2_INFO_ELEMENT_RESOURCE.getInfoElementId(),
                STATUS_INFO_ELEMENT_RESOURCE.getInfoElementId());
    }

    /**
     * Nothing to interrupt here; a running execute() simply completes.
     */
    @Override
    protected void cancel() {
    }

    /**
     * Validates the execution type against the single supported AGGREGATION chart type and checks
     * the start/end time range.
     */
    @Override
    public List<ParameterValidator> getRequiredValidators() {
        List<ChartType> supportedChartTypes = getSupportedChartTypes();
        return new ArrayList<>(Arrays.asList(
                new ExecutionTypeValidator(supportedChartTypes),
                new TimeRangeValidator()
        ));
    }

    /**
     * The insertion order of the LinkedHashSet fixes the order of the parameters. COMPOSED_FILTER
     * is not listed but is still read by execute() when present.
     */
    @Override
    public Set<QueryParameterType<?>> getRequiredParameterTypes() {
        Set<QueryParameterType<?>> queryParameterTypes = new LinkedHashSet<>();
        queryParameterTypes.add(QueryParameterType.EXECUTION_TYPE);
        queryParameterTypes.add(QueryParameterType.START_DATE);
        queryParameterTypes.add(QueryParameterType.END_DATE);
        queryParameterTypes.add(QueryParameterType.FLEX_SEARCH);
        return queryParameterTypes;
    }

    @Override
    public List<ChartType> getSupportedChartTypes() {
        return Collections.singletonList(ChartType.AGGREGATION);
    }

    /**
     * Start and end dates are read without a null check, relying on the required parameters and
     * TimeRangeValidator to have supplied them.
     */
    @Override
    protected Map<SitePair, FlowStatus> execute() {
        final Date startDate = this.getValue(QueryParameterType.START_DATE);
        final Date endDate = this.getValue(QueryParameterType.END_DATE);
        long validatedStartTime = startDate.getTime();
        long validatedEndTime = endDate.getTime();

        try {
            // Stays null when no usable filter is given, so the manager is queried over all data
            // in the range.
            ViptelaBfdDataFilter viptelaBfdDataFilter = null;
            // A present COMPOSED_FILTER parameter takes precedence: FLEX_SEARCH is then ignored,
            // even if the composed filter's value turns out to be null.
            if (getQueryParameters().get(QueryParameterType.COMPOSED_FILTER) != null) {
                final ComposedFilter composedFilter = this.getValue(QueryParameterType.COMPOSED_FILTER);
                if (composedFilter != null) {
                    viptelaBfdDataFilter = ViptelaReportHelperUtils.getBfdDataFilter(composedFilter, flexFilterEvaluator, userDefinedEntityProperties);
                }
            } else {
                final String flexSearchString = this.getValue(QueryParameterType.FLEX_SEARCH);
                // A null or empty search string is treated as "no filter" rather than parsed.
                if (flexSearchString != null && !flexSearchString.isEmpty()) {
                    viptelaBfdDataFilter = ViptelaReportHelperUtils.getBfdDataFilter(flexSearchString, flexFilterEvaluator, userDefinedEntityProperties);
                }
            }

            Map<SitePair, FlowStatus> results = viptelaBfdManager.getPerformanceData(
                    validatedStartTime,
                    validatedEndTime,
                    viptelaBfdDataFilter,
                    viptelaBfdManager.getRecordAggregators().getSitePairAggregator()
            );
            return results;
        } catch (Exception e) {
            throw new JsonRestApiException(Response.Status.BAD_REQUEST,
                    e.getMessage(), e.getMessage(), HttpRestApiBundleActivator.getSwaggerPath());
        }
    }

    @Override
    protected List<AggregationResultsResource> parseResults(Map<SitePair, FlowStatus> results) {
        List<Pair<AggregationKey, Map<String, Object>>> summaryData = new ArrayList<>();
        // Sort results from the highest status to the lowest one, keeping no more than 1000 results.
        List<Map.Entry<SitePair, FlowStatus>> sortedLimitedResults = results.entrySet().stream()
                .sorted(Comparator.<Map.Entry<SitePair, FlowStatus>, FlowStatus>comparing(Map.Entry::getValue, Enum::compareTo).reversed())
                .limit(1000L)
                .collect(Collectors.toList());

        // Create simplified agg results for this report: {site 1: "x", site 2: "y", status: "Good"}
        for (Map.Entry<SitePair, FlowStatus> entry : sortedLimitedResults) {
            FlowStatus flowStatus = entry.getValue();
            SitePair sitePair = entry.getKey();

            // The key carries both sites, so two pairs with swapped sites (A,B) and (B,A) stay
            // distinct rows.
            AggregationKey aggregationKey = new AggregationKey();
            String sitePair1 = sitePair.getSite1();
            String sitePair2 = sitePair.getSite2();
            aggregationKey.addInfoElementResourceIdValuePair(SITE_1_INFO_ELEMENT_RESOURCE.getId(), sitePair1);
            aggregationKey.addInfoElementResourceIdValuePair(SITE_2_INFO_ELEMENT_RESOURCE.getId(), sitePair2);

            Map<String, Object> objectMap = new HashMap<>();
            objectMap.put(SITE_1_INFO_ELEMENT_RESOURCE.getId(), sitePair1);
            objectMap.put(SITE_2_INFO_ELEMENT_RESOURCE.getId(), sitePair2);
            // The status goes into the row as its display name, a plain string, not as the enum.
            objectMap.put(STATUS_INFO_ELEMENT_RESOURCE.getId(), flowStatus.getDisplayName());
            summaryData.add(new ImmutablePair<>(aggregationKey, objectMap));
        }
        // The first argument is an empty list because there is no time-series data (see
        // getTimeSeriesInfoElementId).
        AggregationResultsResource resultsResource = getResource(Collections.emptyList(), summaryData);
        if (resultsResource != null && resultsResource.getSummaryData() != null) {
            // Retrieve the summary data 'fieldInformation'
            AggregationResultsResource.ResultData<String, Object> resultSummaryData = resultsResource.getSummaryData();
            List<InfoElementResource> fieldInformation = resultSummaryData.getFieldInformation();
            List<InfoElementResource> remappedFieldInformation = new ArrayList<>();

            if (fieldInformation != null) {
                // Entries whose id matches a site resource are replaced by the labelled static
                // instance, keeping their position; any other entry, such as status, is kept
                // unchanged.
                for (InfoElementResource infoElementResource : fieldInformation) {
                    // Check if the resource ID matches any of the known resources and replace it if necessary
                    if (SITE_1_INFO_ELEMENT_RESOURCE.getId().equals(infoElementResource.getId())) {
                        remappedFieldInformation.add(SITE_1_INFO_ELEMENT_RESOURCE);
                    } else if (SITE_2_INFO_ELEMENT_RESOURCE.getId().equals(infoElementResource.getId())) {
                        remappedFieldInformation.add(SITE_2_INFO_ELEMENT_RESOURCE);
                    } else {
                        // If it's none of the above, retain the original
                        remappedFieldInformation.add(infoElementResource);
                    }
                }
                // Reassign the updated field information
                resultSummaryData.setFieldInformation(remappedFieldInformation);
            }
        }

        //  Add Drill Down Reports & Resources
        AggregationResultsResource.ResultData<String, Object> resolvedSummaryData = resultsResource.getSummaryData();
        // Drill-downs are added only when summary data exists; an empty result set gets no
        // drill-downs and no drill-down report.
        if (resolvedSummaryData != null) {
            List<AggregationResultsResource.Dataset<String, Object>> summaryDatasets = resolvedSummaryData.getResults();
            if ((summaryDatasets != null) && !summaryDatasets.isEmpty()) {
                for (AggregationResultsResource.Dataset<String, Object> summaryDataset : summaryDatasets) {
                    DrillDownsResource.KeyedDrillDowns drillDowns = createDrillDowns(summaryDataset);
                    // Each row's drill-downs are keyed by that row's dataset key, so the client
                    // can match them to the row.
                    resultsResource.addDrillDowns(drillDowns);
                }
            }

            //add global report drilldown, apply on the entire cell drilldown list
            resultsResource.setDrillDownReports(Collections.singletonList(new ReportId(ReportCategory.VIPTELA,
                    String.valueOf(ViptelaReportFactory.ReportType.SITE_TO_SITE_PERFORMANCE_DETAIL.getReportId()))));

        }
        return Collections.singletonList(resultsResource);
    }

    /**
     * Builds drill-downs for one summary row. Each cell passes that row's two sites as the SITE_A
     * and SITE_B parameters of the target report.
     */
    private DrillDownsResource.KeyedDrillDowns createDrillDowns(AggregationResultsResource.Dataset<String, Object> summaryDataset) {
        ValidationUtils.checkNull(summaryDataset);
        DrillDownsResource.KeyedDrillDowns keyedDrillDowns = new DrillDownsResource.KeyedDrillDowns();
        keyedDrillDowns.setKey(summaryDataset.getKey());
        List<DrillDownsResource.KeyedDrillDowns.CellDrillDownResource> cellDrillDownResources = new ArrayList<>();

        LinkedHashMap<String, Object> dataPointsAsMap = summaryDataset.getDataPointsAsMap();
        // Both site values must be present in the row, which parseResults() guarantees. A missing
        // value would make toString() throw NullPointerException.
        final String site1 = dataPointsAsMap.get(SITE_1_INFO_ELEMENT_RESOURCE.getId()).toString();
        final String site2 = dataPointsAsMap.get(SITE_2_INFO_ELEMENT_RESOURCE.getId()).toString();

        Map<QueryParameterType<?>, QueryParameter<?, ?>> overriddenParameters = new LinkedHashMap<>();
        // The site string serves as both arguments of each parameter. For a row ("NYC","LA"),
        // SITE_A becomes NYC and SITE_B becomes LA.
        overriddenParameters.put(QueryParameterType.SITE_A, new SitePairAParameter(site1, site1));
        overriddenParameters.put(QueryParameterType.SITE_B, new SitePairBParameter(site2, site2));

        // Add drilldown to all cells of summary chart
        DrillDownsResource.KeyedDrillDowns.CellDrillDownResource cellDrillDownResource = new DrillDownsResource.KeyedDrillDowns.CellDrillDownResource(overriddenParameters, ApiDrillDownManager.DrillDownType.REPORT_KEY,
                "site pair", null, Collections.emptyList());

        // The one template is copied once per summary column (site 1, site 2, status), each copy
        // bound to that column's resource id, so every cell of the row drills to the same site
        // pair.
        for (InfoElementId elementId : getSummaryInfoElementIds()) {
            cellDrillDownResources.add(cellDrillDownResource.copyWithFieldId(InfoElementsController.getResourceIdFromInfoElementId(elementId)));
        }
        keyedDrillDowns.setDrillDowns(cellDrillDownResources);
        return keyedDrillDowns;
    }

}
