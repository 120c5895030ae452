/*
 * Builds a REST alerts report: it counts alerts over a date range for one device or a set of
 * devices and returns them as a time series plus per-type totals. execute resolves the device list
 * and selects the trigger ids for the requested alert technology. It then sends a distributed
 * alert-dashboard request and keeps that request's id and object in fields, so cancel can stop it
 * later. parseResults hands the node results to AlertsDashboard.processResults. From that output
 * it builds two recordsets, one of per-type points in time order and one of per-type totals, and a
 * RestReportRecordsetParser turns both into the returned resources.
 */
package com.melritix.lanet.server.rest.qos;

import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.RecordWriter;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetProvider;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.netflow.reporting.NetFlowChartPanelUtil;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertTechnology;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertsDashboardNameMappings;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertsData;
import com.melritix.lanet.commons.core.alerts.reports.AlertsReportInterval;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerGroup;
import com.melritix.lanet.commons.core.alerts.trigger.Triggers;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexentry.FlexEntryAggregatorDataset;
import com.melritix.lanet.commons.core.flexentry.FlexEntryAggregatorDatasets;
import com.melritix.lanet.commons.core.flexentry.FlexEntryAggregatorTotalDataEntry;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringDeviceResolver;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.FlexAggregatorDataset;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.FlexAggregatorDatasets;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.user.UserDeviceUtils;
import com.melritix.lanet.server.core.alerts.AlertsQueryRequest;
import com.melritix.lanet.server.core.alerts.dashboard.AlertsDashboard;
import com.melritix.lanet.server.core.alerts.dashboard.AlertsDashboardRequest;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.core.tech.nodedistro.dashboard.NodeAlertDashboardDistributionRequest;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.ExecutionTypeValidator;
import com.melritix.lanet.server.rest.parameters.validators.FlexSearchEntityExpressionOnlyValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.TimeRangeValidator;
import com.melritix.lanet.server.rest.reports.AbstractTypedRestReport;
import com.melritix.lanet.server.rest.reports.parsers.RestReportRecordsetParser;
import com.melritix.lanet.server.rest.reports.parsers.flex.FlexDataEntryJsonValueExtractor;
import com.melritix.lanet.server.rest.reports.parsers.flex.FlexDataEntryParserUtils;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Typed on the raw node results that execute returns; parseResults later turns those results into
 * REST resources.
 */
public class AlertsReport extends AbstractTypedRestReport<Collection<NodeResult>> {

    /**
     * Supplies the user account, historical device info and node distribution services used by
     * execute and cancel.
     */
    private final RemoteServerServices remoteServerServices;
    private final SdfConfigManager configManager;
    /**
     * Narrows the viewable devices to those matching a flex search string when all devices are
     * requested.
     */
    private final FlexSearchStringDeviceResolver flexSearchStringDeviceResolver;

    /**
     * Stays null until execute generates it, so cancel does nothing before a request has been
     * sent.
     */
    private UUID requestId;
    /**
     * Paired with requestId: cancel needs both to cancel the distributed request.
     */
    private NodeAlertDashboardDistributionRequest nodeRequest;

    /**
     * These names are the column names of the recordsets built in parseNewResults and are also
     * passed to the parser. The summary recordset reuses ALERT_TYPE_FIELD alongside
     * TOTAL_ALERT_COUNT_FIELD.
     */
    private static final String ALERT_TYPE_FIELD = "AlertType";
    private static final String EPOCH_MILLIS_FIELD = "EpochMillis";
    private static final String ALERT_COUNT_FIELD = "AlertCount";
    private static final String TOTAL_ALERT_COUNT_FIELD = "TotalAlertCount";


    public AlertsReport(RemoteServerServices remoteServerServices, SdfConfigManager configManager, FlexSearchStringDeviceResolver flexSearchStringDeviceResolver)
    {
        this.remoteServerServices = remoteServerServices;
        this.configManager = configManager;
        this.flexSearchStringDeviceResolver = flexSearchStringDeviceResolver;
    }

    @Override
    public List<ChartType> getSupportedChartTypes() {

        // The time series is the only chart type offered, and ExecutionTypeValidator checks the
        // requested execution type against this same list.
        return Collections.singletonList(ChartType.TIME_SERIES);
    }

    @Override
    public Set<QueryParameterType<?>> getRequiredParameterTypes() {

        // LinkedHashSet keeps the parameter types in the order they are added.
        Set<QueryParameterType<?>> types = new LinkedHashSet<>();

        types.add(QueryParameterType.START_DATE);
        types.add(QueryParameterType.END_DATE);
        types.add(QueryParameterType.FLEX_SEARCH);
        types.add(QueryParameterType.DEVICE_SERIAL);
        types.add(QueryParameterType.ALERTS_TYPE);
        types.add(QueryParameterType.EXECUTION_TYPE);

        return types;
    }

    @Override
    public List<ParameterValidator> getRequiredValidators() {

        List<ParameterValidator> validators = new ArrayList<>();

        // Checks the date range and the execution type, and restricts the flex search to entity
        // expressions before execute reads these values.
        validators.add(new TimeRangeValidator());
        validators.add(new ExecutionTypeValidator(getSupportedChartTypes()));
        validators.add(new FlexSearchEntityExpressionOnlyValidator());

        return validators;
    }

    @Override
    protected Collection<NodeResult> execute() {

        // Both services are needed only to compute the viewable devices in the all-devices case.
        UserAccountManager userAccountManager = remoteServerServices.getUserAccountManager();
        HistoricalDeviceInfoService historicalDeviceInfoService = remoteServerServices.getHistoricalDeviceInfoService();

        Date startDate = getValue(QueryParameterType.START_DATE);
        Date endDate = getValue(QueryParameterType.END_DATE);

        DeviceSerial deviceSerial = getValue(QueryParameterType.DEVICE_SERIAL);

        String flexSearchString = getValue(QueryParameterType.FLEX_SEARCH);
        List<DeviceSerial> deviceSerials = new ArrayList<>();

        // The all-devices serial expands to every device the user may view. A non-empty flex
        // search narrows that set. Any other serial is queried on its own.
        if(ReportingConstants.ALL_DEVICES_SERIAL.equals(deviceSerial))
        {
            Set<DeviceSerial> viewableDevices = UserDeviceUtils.getViewableDeviceSerials(userAccountManager, historicalDeviceInfoService, configManager, getUsername(), false);

            // A null or empty search string means no filter, so every viewable device is used.
            if(flexSearchString != null && !flexSearchString.isEmpty())
            {
                deviceSerials.addAll(flexSearchStringDeviceResolver.resolveDevices(flexSearchString, viewableDevices));
            }
            else
            {
                deviceSerials.addAll(viewableDevices);
            }
        }
        else
        {
            deviceSerials.add(deviceSerial);
        }

        AlertTechnology alertTechnology = getValue(QueryParameterType.ALERTS_TYPE);
        AlertsDashboardRequest alertsDashboardRequest = new AlertsDashboardRequest(alertTechnology, AlertsReportInterval.CUSTOM);

        // Scans every Triggers constant and keeps the id string of each one whose group belongs to
        // the technology's trigger groups. For example, if the technology maps to one group
        // holding three triggers, triggerIds ends with those three ids.
        Triggers[] values = Triggers.values();
        Set<TriggerGroup> triggerGroupFromAlertTechnology = AlertsDashboardNameMappings.getTriggerGroupFromAlertTechnology(alertsDashboardRequest.getAlertTechnology());
        List<String> triggerIds = new ArrayList<>();
        for(Triggers value : values)
        {
            if(triggerGroupFromAlertTechnology.contains(value.getGroup()))
            {
                triggerIds.add(value.getId().getIdString());
            }
        }

        // Start and end dates are passed as epoch milliseconds.
        AlertsQueryRequest request = new AlertsQueryRequest(deviceSerials, alertsDashboardRequest, startDate.getTime(), endDate.getTime(), triggerIds);

        // Both fields are set before process is called, so cancel can reach the request while it
        // runs.
        requestId = remoteServerServices.getServerNodeDistributionService().generateRequestId();
        nodeRequest = new NodeAlertDashboardDistributionRequest(configManager, request);

        return remoteServerServices.getServerNodeDistributionService().process(requestId, nodeRequest);
    }

    @Override
    public void cancel() {

        // If execute has not yet stored both the id and the request, there is nothing to cancel.
        if (requestId != null && nodeRequest != null) {
            remoteServerServices.getServerNodeDistributionService().cancelRequest(requestId, nodeRequest);
        }
    }

    private List<AggregationResultsResource> parseNewResults(Collection<NodeResult> results) {

        // Fails fast on null input before the dashboard processing runs.
        ValidationUtils.checkNull(results);

        // AlertsDashboard produces both the per-type totals and the per-type datasets that the two
        // recordsets below are built from.
        final AlertsData alertsData = AlertsDashboard.processResults(results, false);

        final List<FlexEntryAggregatorTotalDataEntry<FlexDataEntry>> totalDataEntries = alertsData.getTotalDataEntries();
        // Takes one aggregated summary entry from each total entry, in the order the totals are
        // listed.
        final List<FlexDataEntry> summaryEntries = totalDataEntries.stream().
                map(FlexEntryAggregatorTotalDataEntry::getAggregatedValue).
                collect(Collectors.toList());

        FlexAggregatorDatasets timeSeriesDatasets = new FlexAggregatorDatasets();

        FlexEntryAggregatorDatasets<FlexDataEntry> datasets = alertsData.getDatasets();
        // Rebuilds a dataset for each total key. A key without a matching dataset is skipped, so
        // it still appears in the summary but has no time-series points.
        for(FlexEntryAggregatorTotalDataEntry<FlexDataEntry> totalEntry : totalDataEntries)
        {
            FlexDataEntry key = totalEntry.getKey();

            FlexEntryAggregatorDataset<FlexDataEntry> aggregatorDataset = datasets.getDataset(key);
            if(aggregatorDataset == null)
            {
                continue;
            }

            FlexAggregatorDataset dataset = new FlexAggregatorDataset(key, 0L);

            Collection<FlexDataEntry> flexDataEntryCollection = aggregatorDataset.getResults();
            for(FlexDataEntry flexDataEntry : flexDataEntryCollection)
            {
                // Copies every point of the aggregator dataset into the new dataset for that key.
                dataset.putResultData(flexDataEntry);
            }
            timeSeriesDatasets.addDataset(dataset);
        }

        // The alert element field labels each series and summary row. The total-flows element
        // field supplies the total count for each summary row.
        final FlexFlowTemplateField keyField = FlexDataEntryParserUtils.ALL_FIELDS_CONFIGURATION.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_ALERT.getId());
        final TotalDataSortBy totalDataSortBy = TotalDataSortBy.TOTAL_ALERTS;
        final FlexFlowTemplateField totalCountField = FlexDataEntryParserUtils.ALL_FIELDS_CONFIGURATION.getFlexFlowTemplateField(SnmpInfoElements.TOTAL_FLOWS_EXP.getId());

        final FlexDataEntryJsonValueExtractor jsonValueExtractor = new FlexDataEntryJsonValueExtractor(null, alertsData.getFlexFlowOptionsManager(), null);
        // One extractor is shared by the time-series and summary loops, so both recordsets label
        // alert types the same way.
        final Function<FlexDataEntry, Object> keyExtractor = flexDataEntry -> jsonValueExtractor.getValue(keyField, flexDataEntry);

        final Recordset timeSeriesRecordset = RecordsetProvider.getDefaultProvider().createRecordset();
        timeSeriesRecordset.addField(new FieldDef(ALERT_TYPE_FIELD, "string"));
        timeSeriesRecordset.addField(new FieldDef(EPOCH_MILLIS_FIELD, "long"));
        // Columns are type, time and count. setFieldValues below must pass values in this same
        // order.
        timeSeriesRecordset.addField(new FieldDef(ALERT_COUNT_FIELD, "long"));

        final RecordWriter timeSeriesAppender = timeSeriesRecordset.createAppender();
        for(FlexAggregatorDataset flexAggregatorDataset : timeSeriesDatasets.getDatasets())
        {
            final FlexDataEntry keyEntry = flexAggregatorDataset.getKey();
            final Object alertType = keyExtractor.apply(keyEntry);

            // Points are keyed by time. If two points share a timestamp, the later one overwrites
            // the earlier one, so each time appears once per series.
            final Map<Long, Number> unorderedTimeValueMap = new HashMap<>();
            final Collection<FlexDataEntry> singleSeries = flexAggregatorDataset.getResults();
            for(FlexDataEntry singlePoint : singleSeries)
            {
                final long time = singlePoint.getTime();

                // Reads each point's count with the TOTAL_ALERTS sort-by setting.
                final Number value = NetFlowChartPanelUtil.getRawValueFor(totalDataSortBy, singlePoint);

                unorderedTimeValueMap.put(time, value);
            }

            // Write the points in chronological order.
            final List<Long> orderedTimes = new ArrayList<>(unorderedTimeValueMap.keySet());

            // Sorts the times in ascending order. For example, points at 3000, 1000 and 2000 are
            // written as 1000, 2000, 3000.
            Collections.sort(orderedTimes);

            for(Long time : orderedTimes)
            {
                // Each time gets one row made of the series' alert type, the time and that time's
                // count. commit appends the row before the next one is set.
                timeSeriesAppender.setFieldValues(alertType, time, unorderedTimeValueMap.get(time));
                timeSeriesAppender.commit();
            }
        }

        // The summary recordset holds one row per summary entry, with the alert type and its
        // total.
        final Recordset summaryRecordset = RecordsetProvider.getDefaultProvider().createRecordset();
        summaryRecordset.addField(new FieldDef(ALERT_TYPE_FIELD, "string"));
        summaryRecordset.addField(new FieldDef(TOTAL_ALERT_COUNT_FIELD, "long"));

        final RecordWriter summaryRecordsetAppender = summaryRecordset.createAppender();
        for(FlexDataEntry summaryEntry : summaryEntries)
        {
            final Object alertType = keyExtractor.apply(summaryEntry);
            final Object totalCounts = jsonValueExtractor.getValue(totalCountField, summaryEntry);

            // A missing total is written as 0L, so the long column never holds null.
            summaryRecordsetAppender.setFieldValues(alertType, totalCounts != null ? totalCounts : 0L);
            summaryRecordsetAppender.commit();
        }

        // The builder receives the time-series column names, and both count columns get the
        // "alerts" display schema.
        final RestReportRecordsetParser parser = new RestReportRecordsetParser.Builder(EPOCH_MILLIS_FIELD, ALERT_COUNT_FIELD, ALERT_TYPE_FIELD).
                addFieldDisplaySchema(ALERT_COUNT_FIELD, "alerts").
                addFieldDisplaySchema(TOTAL_ALERT_COUNT_FIELD, "alerts").
                build();

        // Both recordsets are complete at this point, so the parser sees all time-series rows and
        // summary rows together.
        return parser.parse(timeSeriesRecordset, summaryRecordset);
    }

    @Override
    protected List<AggregationResultsResource> parseResults(Collection<NodeResult> results) {

        // Rejects null before delegating; parseNewResults repeats the same check.
        ValidationUtils.checkNull(results);

        return parseNewResults(results);
    }
}
