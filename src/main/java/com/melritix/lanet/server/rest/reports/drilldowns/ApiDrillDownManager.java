/*
 * Builds the drill-down links that the REST API attaches to flow reports. It can list the
 * follow-on report ids for a report, and for one aggregation-key row it can build a container of
 * cell drill-downs: one report-key drill-down shared by every cell, plus info-element-specific and
 * relational drill-downs for each key element. Each cell drill-down comes from drill-down params
 * made by the core manager. Those params are joined with the current flex search through the
 * joiner and turned into new report parameters. Only the query parameters that differ from the
 * current ones, plus forced sort-by and flow-type values, are recorded. Parsed flex search filters
 * are cached per search string in a concurrent map shared by all calls on the instance.
 */
package com.melritix.lanet.server.rest.reports.drilldowns;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportParameters;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportParams;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.core.report.DrilldownParams;
import com.melritix.lanet.common.core.report.FlexFlowDrillDownJoiner;
import com.melritix.lanet.common.core.report.FlexFlowDrillDownManagerCore;
import com.melritix.lanet.common.core.report.FlexFlowDrillDownUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntry;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.flexsearch.filter.InvalidFlexExpressionException;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.netflow.DataDirection;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.entry.FlexFlowEntryFlowRecordImpl;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.core.report.AggregationKey;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.server.core.reporting.rest.ReportId;
import com.melritix.lanet.server.rest.controllers.InfoElementsController;
import com.melritix.lanet.server.rest.flow.FlowReportFactory;
import com.melritix.lanet.server.rest.parameters.DeviceSerialParameter;
import com.melritix.lanet.server.rest.parameters.FlexSearchParameter;
import com.melritix.lanet.server.rest.parameters.FlowDirectionParameter;
import com.melritix.lanet.server.rest.parameters.FlowTypeParameter;
import com.melritix.lanet.server.rest.parameters.QueryParameter;
import com.melritix.lanet.server.rest.parameters.QueryParameterFactory;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.TotalDataSortByParameter;
import com.melritix.lanet.server.rest.reports.ReportCategory;
import com.melritix.lanet.server.rest.resources.DrillDownsResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A drill-down manager class specific to the Api versions of Drill-downs.
 */
public class ApiDrillDownManager {
    private static final Logger LOGGER = LogManager.getLogger();

    /** The number of milliseconds to count as an "hour" for the purpose of drill-down lengths. */
    private static final long ONE_HOUR_IN_MILLIS = 1000 * 60 * 60L;
    /**
     * Reports whose drill-down targets also include the app performance and app
     * troubleshooting-over-time reports; getSpecificDrillDownReportResources checks the current
     * report type against this list.
     */
    private static final List<ReportTypeDto> DRILL_DOWN_TO_APP_PERF_CAPABLE_REPORTS = CollectionUtils.toImmutableList(
            ReportTypeDto.AVC_NBAR_APPLICATION,
            ReportTypeDto.APP_PREF_AUDIT,
            ReportTypeDto.TOP_APPS_BY_USERS_PERF,
            ReportTypeDto.TOP_SITES_PERF,
            ReportTypeDto.TOP_DEVICES_PERF,
            ReportTypeDto.PERF_BY_INTERFACE,
            ReportTypeDto.SERVICE_PROVIDER_PERF,
            ReportTypeDto.AVC_SITE_TO_SITE_PERFORMANCE_ISSUES
    );
    private final SdfConfigManager configManager;
    private final FlexFlowDrillDownManagerCore drillDownManagerCore;
    private final FlexFlowDrillDownJoiner flexFlowDrillDownJoiner;
    private final FlexFilterEvaluator filterEvaluator;
    /**
     * Keyed by flex search string, with null normalised to "" before lookup because
     * ConcurrentHashMap rejects null keys. A null result from createFilterEntry is not stored by
     * computeIfAbsent, so a string that fails to parse is parsed again on every later call.
     */
    private final Map<String, FlexFilterEntry> cachedResolvedFilters = new ConcurrentHashMap<>();
    /**
     * Same text as the literal that isAggregationKeyContainsUnknownUser matches against the
     * combined user-name value.
     */
    public static final String UNKNOWN_USER = "Unknown";

    /**
     * Kind of drill-down stored on each cell resource; each constant carries the string used for
     * that kind in the API.
     */
    public enum DrillDownType {
        REPORT_SPECIFIC("reportSpecific"),
        INFO_ELEMENT_SPECIFIC("infoElement"),
        RELATIONAL("relational"),
        REPORT_KEY("reportKey"),
        DIRECT("direct");

        private final String apiStringValue;

        DrillDownType(String apiStringValue) {
            ValidationUtils.checkNull(apiStringValue);

            this.apiStringValue = apiStringValue;
        }

        public String getApiStringValue() {
            return apiStringValue;
        }
    }

    /**
     * configManager is read at drill-down time for the device-names setting; the other
     * collaborators build and join drill-down params and parse flex searches.
     */
    public ApiDrillDownManager(SdfConfigManager configManager, FlexFlowDrillDownManagerCore drillDownManagerCore, FlexFlowDrillDownJoiner flexFlowDrillDownJoiner,
                               FlexFilterEvaluator filterEvaluator) {
        this.configManager = configManager;
        this.drillDownManagerCore = drillDownManagerCore;
        this.flexFlowDrillDownJoiner = flexFlowDrillDownJoiner;
        this.filterEvaluator = filterEvaluator;
    }

    /**
     * Cache loader for cachedResolvedFilters. A null or empty search gives a filter with three
     * empty lists, so the "" key always holds a non-null entry. Parse or conversion failures are
     * logged and return null, and the caller then passes a null current filter on to the joiner.
     */
    private FlexFilterEntry createFilterEntry(String flexSearchString) {
        if (flexSearchString == null || flexSearchString.isEmpty()) {
            return new FlexFilterEntry(Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
        }
        try {
            return filterEvaluator.evaluateFlexSearchString(flexSearchString);
        } catch (InvalidFlexExpressionException e) {
            LOGGER.warn("Unable to generated cached filter based on invalid flex search", e);
        } catch (ConversionException e) {
            LOGGER.warn("Unable to generated cached filter based on conversion exception", e);
        }
        return null;
    }

    /**
     * Returns the ids of the flow reports that can be drilled down to from the given report.
     *
     * @param reportParams      The params for the current report being drilled-down under.
     * @return the ids of the reports to drill down to
     */
    public List<ReportId> getSpecificDrillDownReportResources(NetFlowReportParams reportParams) {
        ValidationUtils.checkNull(reportParams);
        // Targets are added in a fixed order: the two app-performance reports first (only for
        // capable types), then four standard reports, then IPS_AND_PORTS for short ranges.
        List<ReportTypeDto> reportsToDrillDownTo = new ArrayList<>();

        if (DRILL_DOWN_TO_APP_PERF_CAPABLE_REPORTS.contains(reportParams.getNetFlowReportType())) {
            reportsToDrillDownTo.addAll(Arrays.asList(ReportTypeDto.APP_PERF, ReportTypeDto.APP_TROUBLESHOOTING_OVER_TIME));
        }

        reportsToDrillDownTo.addAll(Arrays.asList(ReportTypeDto.COMBINED_APPLICATION, ReportTypeDto.TOP_CONVERSATIONS,
                ReportTypeDto.INTERFACE_BANDWIDTH, ReportTypeDto.DSCP));

        long difference = reportParams.getEndDate().getTime() - reportParams.getStartDate().getTime();

        // The boundary is inclusive. For example, 10:00 to 11:00 gives 3,600,000 ms, which equals
        // ONE_HOUR_IN_MILLIS, so IPS_AND_PORTS is added; 10:00 to 11:00:01 gives 3,601,000 ms and
        // it is not.
        if (difference <= ONE_HOUR_IN_MILLIS) {
            reportsToDrillDownTo.add(ReportTypeDto.IPS_AND_PORTS);
        }
        List<ReportId> reports = new ArrayList<>();
        for (ReportTypeDto reportTypeDto : reportsToDrillDownTo) {
            String id = FlowReportFactory.getIdForStandardReport(reportTypeDto);
            // Types with no standard report id are dropped without a log, so the result can be
            // shorter than the list of types.
            if (id != null) {
                reports.add(new ReportId(ReportCategory.FLOW, id));
            }
        }
        return reports;
    }

    private boolean isAggregationKeyContainsUnknownUser(AggregationKey aggregationKey) {
        ValidationUtils.checkNull(aggregationKey);

        // Builds the exact pair a key would hold for an unknown user: the combined user-name
        // resource id and the String "Unknown". contains relies on pair equality, so only a value
        // equal to that String matches.
        String combinedUserNameResourceId = InfoElementsController.getResourceIdFromInfoElementId(SnmpInfoElements.LIVEACTION_USER_NAME_COMBINED.getId());
        ImmutablePair<String, Object> unknownUserResourceKeyPair = new ImmutablePair<>(combinedUserNameResourceId, "Unknown");
        return aggregationKey.getInfoElementValuePairs().contains(unknownUserResourceKeyPair);
    }

    private boolean isDrillDownSupported(ReportDefinition reportDefinition, AggregationKey aggregationKey) {
        ValidationUtils.checkNull(aggregationKey);
        ValidationUtils.checkNull(reportDefinition);

        // Only NETWORK_USERS_SUMMARY rows whose key holds the unknown-user pair are refused; every
        // other report type is supported whatever its key holds.
        return !reportDefinition.getReportType().equals(ReportTypeDto.NETWORK_USERS_SUMMARY) || !isAggregationKeyContainsUnknownUser(aggregationKey);
    }

    /**
     * Creates a drill-down container with keyed drill-downs and other drill downs.
     *
     * @param aggregationKey (Required) the aggregation key to drill-down from.
     * @param flexDataEntry (Required) the most-recent flow entry to use for drill-down data.
     * @param infoElementIdsAndValues (Required) the list of info element ids and values representing the key.
     * @param optionsManager (Required) the options manager to use.
     * @param reportParams (Required) the report params to use when calculating drill-down report parameters.
     * @param reportDefinition (Required) the report definition to use when calculating drill-down report parameters.
     *
     * @return A KeyedDrillDowns with the given drill-down parameters, or null if drill-downs are not supported for the key
     */
    public DrillDownsResource.KeyedDrillDowns createDrillDownContainer(AggregationKey aggregationKey, FlexDataEntry flexDataEntry,
                                                                       List<Pair<InfoElementId, Object>> infoElementIdsAndValues, FlexFlowOptionsManager optionsManager,
                                                                       NetFlowReportParams reportParams, ReportDefinition reportDefinition) {
        ValidationUtils.checkAllNull(aggregationKey, flexDataEntry, infoElementIdsAndValues, optionsManager, reportParams, reportDefinition);

        if (isDrillDownSupported(reportDefinition, aggregationKey)) {
            return createDrillDown(aggregationKey, flexDataEntry, infoElementIdsAndValues, optionsManager, reportParams, reportDefinition);
        }
        return null;
    }

    private DrillDownsResource.KeyedDrillDowns createDrillDown(AggregationKey key, FlexDataEntry flexDataEntry, List<Pair<InfoElementId, Object>> infoElementIdsAndValues, FlexFlowOptionsManager optionsManager,
                                                               NetFlowReportParams reportParams, ReportDefinition reportDefinition) {

        ValidationUtils.checkAllNull(key, flexDataEntry, infoElementIdsAndValues, optionsManager, reportParams, reportDefinition);
        DrillDownsResource.KeyedDrillDowns drillDownForKey = new DrillDownsResource.KeyedDrillDowns();
        // The key is stored on the container so the client can match the drill-downs to their
        // report row.
        drillDownForKey.setKey(key);

        List<DrillDownsResource.KeyedDrillDowns.CellDrillDownResource> infoElementDrillDowns = new ArrayList<>();
        ReportTypeDto reportType = reportDefinition.getReportType();
        // The flex entry is converted once, and its template's flow version is passed to every
        // params builder below.
        NetFlowEntry flow = FlexFlowEntryFlowRecordImpl.makeNetFlowEntry(flexDataEntry);
        FlowVersion flowVersion = flow.getDataRecord().getTemplate().getFlowVersion();
        // convert returns null only for null params; the null checks that follow guard that case.
        NetFlowReportParameters currentParameters = convert(reportParams);

        if (currentParameters != null) {
            // When the report restricts chart aggregation types and the current chart type is not
            // among them, the first allowed type is used. For example, allowed [A, B] with current
            // C gives A; an empty allowed list leaves the chart type unchanged.
            if (!reportDefinition.getChartAggregationTypes().isEmpty() && !reportDefinition.getChartAggregationTypes().contains(currentParameters.getChartType())) {
                currentParameters.setChartType(reportDefinition.getChartAggregationTypes().get(0));
            }
        }

        // "" when there are no current parameters; createBasicDrillDown also turns a null string
        // into "".
        var flexSearchString = currentParameters != null ? currentParameters.getFlexSearchString() : "";
        DrillDownsResource.KeyedDrillDowns.CellDrillDownResource reportIdsInfoElementDrillDown = null;
        // The report-key drill-down is built once per row. Any exception is only logged: the row
        // then gets no report-key cells, while the per-element loop below still runs.
        try {
            DrilldownParams flowDrillDownParams = drillDownManagerCore.createAllIdDrilldownParams(reportDefinition, flow, optionsManager, flowVersion, reportType);
            if (flowDrillDownParams != null) {
                // A null field id makes this drill-down row-wide; it is attached to each cell in
                // the loop. Report-key and relational drill-downs resolve devices to strings;
                // element-specific ones do not.
                reportIdsInfoElementDrillDown = createBasicDrillDown(DrillDownType.REPORT_KEY, flowDrillDownParams, currentParameters, null, flow, flexSearchString, optionsManager, reportDefinition, true);
            }
        } catch (Exception e) {
            LOGGER.error(e);
        }

        // For each key element, in list order, the cells are added as the element-specific
        // drill-down, then its relational ones, then the element's copy of the report-key
        // drill-down.
        for (Pair<InfoElementId, Object> infoElementIdAndValue : infoElementIdsAndValues) {
            InfoElementId infoElementId = infoElementIdAndValue.getFirst();
            Object value = infoElementIdAndValue.getSecond();
            // An element or value that does not allow drill-downs skips both its specific and
            // relational drill-downs, but it still gets the report-key copy below.
            if (FlexFlowDrillDownUtils.singleItemAllowsDrillDowns(infoElementId, value)) {
                // The device-names setting is read for each element, so the current config value
                // is used on every call.
                DrilldownParams ddp = drillDownManagerCore.createDrilldownParamsForSingleId(infoElementId, flow, value, optionsManager, flowVersion, reportType, configManager.isUseDeviceNames());
                if (ddp != null) {
                    try {
                        DrillDownsResource.KeyedDrillDowns.CellDrillDownResource infoElementDrillDown = createBasicDrillDown(DrillDownType.INFO_ELEMENT_SPECIFIC, ddp, currentParameters, infoElementId, flow, flexSearchString, optionsManager, reportDefinition, false);
                        infoElementDrillDowns.add(infoElementDrillDown);
                    } catch (IllegalArgumentException exception) {
                        LOGGER.warn(exception);
                    }
                }
                List<DrilldownParams> relationalDdps = drillDownManagerCore.createRelationalDrilldownParams(infoElementId, flow, flowVersion, optionsManager, reportType, currentParameters);
                for (DrilldownParams drilldownParams : relationalDdps) {
                    // Null entries in the relational list are skipped rather than added as empty
                    // cells.
                    if (drilldownParams != null) {
                        DrillDownsResource.KeyedDrillDowns.CellDrillDownResource infoElementDrillDown = createBasicDrillDown(DrillDownType.RELATIONAL, drilldownParams,
                                currentParameters, infoElementId, flow, flexSearchString, optionsManager, reportDefinition, true);
                        infoElementDrillDowns.add(infoElementDrillDown);
                    }
                }
            }
            if (reportIdsInfoElementDrillDown != null) {
                // The shared report-key drill-down is attached to each cell through
                // copyWithFieldId, using that element's resource id as the field id.
                DrillDownsResource.KeyedDrillDowns.CellDrillDownResource reportKeyDrillDown = reportIdsInfoElementDrillDown.copyWithFieldId(InfoElementsController.getResourceIdFromInfoElementId(infoElementId));
                infoElementDrillDowns.add(reportKeyDrillDown);
            }
        }
        drillDownForKey.setDrillDowns(infoElementDrillDowns);
        return drillDownForKey;
    }

    /**
     * Maps the request params onto report parameters. The range is always CUSTOM, bounded by the
     * request's start and end dates, and sort-by is taken from the data type to display. The chart
     * type is not set here.
     */
    private static NetFlowReportParameters convert(NetFlowReportParams params) {
        if (params == null) {
            return null;
        }
        NetFlowReportParameters parameters = new NetFlowReportParameters(params.getDeviceSerial(), params.getStartDate(), params.getEndDate());
        parameters.setDirection(DataDirection.getDataDirection(params.getDirection()));
        parameters.setDisplayFilter(params.getDisplayFilter());
        parameters.setInterfaceName(params.getDeviceInterface());
        parameters.setReportRange(ReportRange.CUSTOM);
        parameters.setSortBy(params.getDataTypeToDisplay());
        parameters.setFlexSearchString(params.getFlexSearchString());
        return parameters;
    }

    /**
     * Turns one set of drill-down params into a cell resource. It looks up the parsed current
     * filter, joins it with the params, builds the target report's parameters, and keeps only the
     * query parameters that change, together with the forced ones.
     */
    private DrillDownsResource.KeyedDrillDowns.CellDrillDownResource createBasicDrillDown(DrillDownType drillDownType, DrilldownParams ddp, NetFlowReportParameters currentParameters, InfoElementId infoElementId,
                                                                                          NetFlowEntry flow, String flexSearchString, FlexFlowOptionsManager optionsManager,
                                                                                          ReportDefinition currentReportDefinition, boolean resolveDeviceToString) {
        String baseString = ddp.getBaseString();
        if (flexSearchString == null) {
            flexSearchString = "";
        }
        // Filters are reused across rows and cells that share a search string, so each distinct
        // string is parsed at most once while it parses successfully.
        FlexFilterEntry currentFilter = cachedResolvedFilters.computeIfAbsent(flexSearchString, this::createFilterEntry);

        // The joiner returns the merged filter first and the merged search string second; both
        // feed buildReportParams. This happens before the null-parameter baseline below, so
        // buildReportParams can receive null current parameters.
        Pair<FlexFilterEntry, String> pair = flexFlowDrillDownJoiner.createFlexSearchFilterStringPair(new ImmutablePair<>(currentFilter, flexSearchString), flow, ddp, optionsManager, resolveDeviceToString);
        NetFlowReportParameters newReportParameters = FlexFlowDrillDownUtils.buildReportParams(currentParameters, flow, currentReportDefinition, ddp, pair.getSecond(), pair.getFirst());

        // The override map compares old against new, so a baseline is needed when no parameters
        // were passed in.
        if (currentParameters == null) {
            // No current parameters: build a baseline to compare the new parameters against.
            if (ddp.hasNewSerial()) {
                // With a new serial, the baseline serial is built from the text "null", so
                // DEVICE_SERIAL appears in the overrides unless the new serial equals it.
                // Otherwise the baseline copies the new serial and no device override is emitted.
                currentParameters = new NetFlowReportParameters(new DeviceSerial("null"));
            }
            else {
                currentParameters = new NetFlowReportParameters(newReportParameters.getDeviceSerial());
            }
        }

        Map<QueryParameterType<?>, QueryParameter<?, ?>> overriddenParameters = createOverrideParameterMap(currentReportDefinition, currentParameters, newReportParameters);
        DrillDownsResource.KeyedDrillDowns.CellDrillDownResource cellDrillDownResource = new DrillDownsResource.KeyedDrillDowns.CellDrillDownResource(overriddenParameters, drillDownType, baseString,
                infoElementId == null ? null : InfoElementsController.getResourceIdFromInfoElementId(infoElementId));
        return cellDrillDownResource;
    }

    private static Map<QueryParameterType<?>, QueryParameter<?, ?>> createOverrideParameterMap(ReportDefinition oldReportDefinition, NetFlowReportParameters oldParameters, NetFlowReportParameters newParameters) {
        // LinkedHashMap keeps insertion order, so overrides come out in the order device serial,
        // direction, flex search, sort-by, flow type. Every parameter is built with a null first
        // argument.
        Map<QueryParameterType<?>, QueryParameter<?, ?>> overriddenParameters = new LinkedHashMap<>();

        // Device serial
        if (!Objects.equals(oldParameters.getDeviceSerial(), newParameters.getDeviceSerial())) {
            DeviceSerialParameter deviceSerialParameter = new DeviceSerialParameter(null, newParameters.getDeviceSerial());
            overriddenParameters.put(QueryParameterType.DEVICE_SERIAL, deviceSerialParameter);
        }

        // Flow direction
        if (oldParameters.getDirection() != newParameters.getDirection()) {
            FlowDirectionParameter flowDirectionParameter = new FlowDirectionParameter(null, newParameters.getDirection().getDisplayString());
            overriddenParameters.put(QueryParameterType.FLOW_DIRECTION, flowDirectionParameter);
        }

        // FlexSearch
        if (oldParameters.getBaseFilter2() != newParameters.getBaseFilter2() || !Objects.equals(oldParameters.getFlexSearchString(), newParameters.getFlexSearchString())) {
            FlexSearchParameter flexSearchParameter = new FlexSearchParameter(null, newParameters.getFlexSearchString());
            overriddenParameters.put(QueryParameterType.FLEX_SEARCH, flexSearchParameter);
        }
        // When the old report offers exactly one sort-by option, sort-by is always emitted,
        // preferring the new value. For example, a null new value and an old value X gives X.
        if (oldReportDefinition.getTotalDataSortByOptions().size() == 1) {
            var sortBy = newParameters.getSortBy() != null ? newParameters.getSortBy() : oldParameters.getSortBy();
            TotalDataSortByParameter totalDataSortByParameter = new TotalDataSortByParameter(null, sortBy);
            overriddenParameters.put(QueryParameterType.TOTAL_DATA_SORT_BY, totalDataSortByParameter);
        }

        List<FlowTechnologyTypeDefinition> acceptableTechnologyTypeOptions = QueryParameterFactory.getAcceptableTechnologyTypeOptions(oldReportDefinition);
        // With zero or one acceptable technology type, the old report's flow technology type is
        // always pinned in the overrides.
        if (acceptableTechnologyTypeOptions.size() <= 1) {
            FlowTechnologyType flowType = oldReportDefinition.getFlowTechnologyType();
            FlowTypeParameter flowTypeParameter = new FlowTypeParameter(null, flowType);
            overriddenParameters.put(QueryParameterType.FLOW_TYPE, flowTypeParameter);
        }
        return overriddenParameters;
    }
}
