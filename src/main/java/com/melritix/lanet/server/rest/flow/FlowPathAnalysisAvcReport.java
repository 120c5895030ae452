/*
 * Builds the AVC flow path analysis REST report, which returns one row per top-N AVC flow with its
 * endpoints, sites, application, exporting device and response-time and TCP health metrics.
 * createRequest asks for the top 1000 AVC flows across every historical device in the requested
 * date range, ranked by AVC network delay. createReportResultRecordset flattens the returned flex
 * entries into a keyed recordset. postProcessRecordset then derives status columns from the
 * network delay average, so it needs the NdAvg column that creation fills. createParser fixes the
 * key, sort, column order, display converters and millisecond units that the REST output uses.
 */
package com.melritix.lanet.server.rest.flow;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.RecordWriter;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetProvider;
import com.melritix.commons.recordset.index.IndexDef;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.netflow.FlowPathAnalysisReportUtils;
import com.melritix.lanet.common.core.netflow.report.ReportConfigurationManager;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.core.status.EntityStatusIndicator;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfigurationManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.tech.omni.OmniHelperUtils;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.remote.netflow.request.DeviceInfoRequestParameters;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.remote.netflow.dto.report.NFTopAggregationGrabResult;
import com.melritix.lanet.remote.netflow.request.report.FlowBinDuration;
import com.melritix.lanet.remote.netflow.request.report.NFReportGrabRequest;
import com.melritix.lanet.remote.netflow.request.report.NFTopAggregationGrabRequest;
import com.melritix.lanet.server.core.alerts2.ServerAlertingRegistrationManager;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.core.topologyFlowManager.FlowPerformanceEvaluator;
import com.melritix.lanet.server.core.topologyFlowManager.FlowPerformanceThresholds;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.reports.parsers.RestReportTableRecordsetParser;
import com.melritix.lanet.server.rest.reports.parsers.flex.FlexDataEntryJsonValueExtractor;
import com.melritix.lanet.server.rest.resources.FlowPathAnalysisAvcReportResource;
import com.melritix.lanet.server.rest.resources.ReportResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Report type for AVC flow path analysis; the inherited services it uses (port assignments,
 * historical device info, alerting registration) come from the superclass constructor call.
 */
public class FlowPathAnalysisAvcReport extends AbstractFlowPathAnalysisReport
{
    /**
     * These names are shared by the recordset schema, the primary index and the parser, so
     * renaming one constant changes all three consistently.
     */
    private static final String TIMESTAMP_FIELD = "Time";
    private static final String CLIENT_IP_FIELD = "ClientIp";
    private static final String SRC_SITE_FIELD = "SrcSite";
    private static final String SERVER_IP_FIELD = "ServerIp";
    private static final String DST_SITE_FIELD = "DstSite";
    private static final String APPLICATION_FIELD = "Application";
    private static final String SERVER_TRANSPORT_PORT_FIELD = "Port";
    private static final String DEVICE_FIELD = "Device";
    private static final String AD_AVG_FIELD = "AdAvg";
    private static final String AD_MAX_FIELD = "AdMax";
    private static final String CND_AVG_FIELD = "CndAvg";
    private static final String CND_MAX_FIELD = "CndMax";
    private static final String SND_AVG_FIELD = "SndAvg";
    private static final String SND_MAX_FIELD = "SndMax";
    private static final String ND_AVG_FIELD = "NdAvg";
    /**
     * Not part of the schema built from flow data; postProcessRecordset adds this column and fills
     * it from NdAvg.
     */
    private static final String ND_AVG_STATUS_FIELD = "NetworkDelayStatus";
    /**
     * Overall row status, also added only in postProcessRecordset, and computed from
     * NetworkDelayStatus.
     */
    private static final String STATUS_FIELD = "Status";
    private static final String ND_MAX_FIELD = "NdMax";
    private static final String RETRANSMISSIONS_FIELD = "Retransmissions";
    private static final String CONNECTION_LOST_FIELD = "ConnectionLost";
    private static final String CONNECTION_REFUSED_FIELD = "ConnectionRefused";
    private static final String ZERO_WINDOW_FIELD = "ZeroWindow";
    private static final String LOW_WINDOW_FIELD = "LowWindow";
    /**
     * Unit label attached by the parser to the timestamp and to every delay column.
     */
    private static final String MILLISECONDS_UNITS = "ms";


    /**
     * Only used to answer which query parameters the report needs.
     */
    private final ReportResource reportResource = new FlowPathAnalysisAvcReportResource();
    /**
     * Resolved once at construction and passed into every grab request as both the report type and
     * its definition.
     */
    private final ReportDefinition reportDefinition;

    public FlowPathAnalysisAvcReport(final RemoteServerServices remoteServerServices,
                                     final ReportConfigurationManager reportConfigurationManager,
                                     final ServerAlertingRegistrationManager alertingRegistrationManager)
    {
        super(remoteServerServices, alertingRegistrationManager);
        // The lookup key ties this class to the AVC flow path analysis configuration;
        // createRequest reads its report type and the definition itself.
        this.reportDefinition = reportConfigurationManager.getReportDefinition(ReportTypeDto.FLOW_PATH_ANALYSIS_AVC);
    }

    @Override
    public Set<QueryParameterType<?>> getRequiredParameterTypes()
    {
        // Delegates to the resource object, so the required parameters are defined there rather
        // than in this class.
        return reportResource.getRequiredParameters();
    }

    @Override
    protected Recordset createReportResultRecordset(final NFTopAggregationGrabResult flowData)
    {
        ValidationUtils.checkNull(flowData);

        // Field order here must match, position by position, the value array passed to
        // setFieldValues below; inserting a column means inserting its value at the same index
        // there.
        final Recordset resultRecordset = RecordsetProvider.getDefaultProvider().createRecordset();
        resultRecordset.addField(new FieldDef(TIMESTAMP_FIELD, "EpochTimestamp"));
        resultRecordset.addField(new FieldDef(CLIENT_IP_FIELD, "string"));
        resultRecordset.addField(new FieldDef(SRC_SITE_FIELD, "string"));
        resultRecordset.addField(new FieldDef(SERVER_IP_FIELD, "string"));
        resultRecordset.addField(new FieldDef(DST_SITE_FIELD, "string"));
        resultRecordset.addField(new FieldDef(SERVER_TRANSPORT_PORT_FIELD, "int"));
        resultRecordset.addField(new FieldDef(APPLICATION_FIELD, "string"));
        resultRecordset.addField(new FieldDef(DEVICE_FIELD, "DeviceSerial"));
        resultRecordset.addField(new FieldDef(AD_AVG_FIELD, "double"));
        resultRecordset.addField(new FieldDef(AD_MAX_FIELD, "int"));
        resultRecordset.addField(new FieldDef(CND_AVG_FIELD, "double"));
        resultRecordset.addField(new FieldDef(CND_MAX_FIELD, "int"));
        resultRecordset.addField(new FieldDef(SND_AVG_FIELD, "double"));
        resultRecordset.addField(new FieldDef(SND_MAX_FIELD, "int"));
        resultRecordset.addField(new FieldDef(ND_AVG_FIELD, "double"));
        resultRecordset.addField(new FieldDef(ND_MAX_FIELD, "int"));
        resultRecordset.addField(new FieldDef(RETRANSMISSIONS_FIELD, "long"));
        // The four TCP counters and Peek carry an extra true flag; these are exactly the columns
        // filled by extractLongOrNull or the crosslaunch helper rather than by the extractor
        // directly.
        resultRecordset.addField(new FieldDef(CONNECTION_LOST_FIELD, "long", true));
        resultRecordset.addField(new FieldDef(CONNECTION_REFUSED_FIELD, "long", true));
        resultRecordset.addField(new FieldDef(ZERO_WINDOW_FIELD, "long", true));
        resultRecordset.addField(new FieldDef(LOW_WINDOW_FIELD, "long", true));
        // Peek is a literal rather than a constant, and the parser's column order repeats it, so
        // both spots must change together.
        resultRecordset.addField(new FieldDef("Peek", "string", true));

        // The ascending primary index covers the same eight fields, in the same order, that the
        // parser uses as key fields.
        resultRecordset.setPrimaryIndex(IndexDef.createAscendingIndex("FlowPathAnalysisAvcIndex",
                Arrays.asList(TIMESTAMP_FIELD, CLIENT_IP_FIELD, SRC_SITE_FIELD, SERVER_IP_FIELD, DST_SITE_FIELD, SERVER_TRANSPORT_PORT_FIELD, APPLICATION_FIELD, DEVICE_FIELD),
                true));

        final RecordWriter appender = resultRecordset.createAppender();
        final FlexDataEntryJsonValueExtractor extractor = new FlexDataEntryJsonValueExtractor(this.portAssignmentsManager, null, null);

        // A new manager is created on every call, and the "ALL" configuration supplies the
        // template field definitions the extractor needs to read each value from a flex entry.
        final FlexFlowTemplateConfiguration
            flexFlowTemplateConfiguration =
            new FlexFlowTemplateConfigurationManager().getFlexFlowTemplateConfiguration("ALL");
        // Each template field is looked up by its information element id, and one lookup is made
        // per report column fed by the extractor.
        final FlexFlowTemplateField timestampField =
            flexFlowTemplateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_TIMESTAMP.getId());
        final FlexFlowTemplateField srcIpField =
            flexFlowTemplateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.AVC_IPV4_CLIENT_ADDRESS.getId());
        final FlexFlowTemplateField srcSite =
            flexFlowTemplateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId());
        final FlexFlowTemplateField dstIpField =
            flexFlowTemplateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.AVC_IPV4_SERVER_ADDRESS.getId());
        final FlexFlowTemplateField dstSite =
            flexFlowTemplateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId());
        final FlexFlowTemplateField serverTransportPort =
            flexFlowTemplateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.SERVER_TRANSPORT_PORT.getId());
        final FlexFlowTemplateField device =
            flexFlowTemplateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.EXPORTER_ID.getId());
        final FlexFlowTemplateField adAvg =
            flexFlowTemplateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG.getId());
        final FlexFlowTemplateField adMax =
            flexFlowTemplateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.ART_SERVER_RESPONSE_TIME_MAX.getId());
        final FlexFlowTemplateField cndAvg =
            flexFlowTemplateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_ART_CLIENT_NETWORK_TIME_AVG.getId());
        final FlexFlowTemplateField cndMax =
            flexFlowTemplateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.ART_CLIENT_NETWORK_TIME_MAX.getId());
        final FlexFlowTemplateField sndAvg =
            flexFlowTemplateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_ART_SERVER_NETWORK_TIME_AVG.getId());
        final FlexFlowTemplateField sndMax =
            flexFlowTemplateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.ART_SERVER_NETWORK_TIME_MAX.getId());
        final FlexFlowTemplateField ndAvg =
            flexFlowTemplateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_ART_NETWORK_TIME_AVG.getId());
        final FlexFlowTemplateField ndMax =
            flexFlowTemplateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.ART_NETWORK_TIME_MAX.getId());
        final FlexFlowTemplateField retransmissions =
            flexFlowTemplateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.ART_COUNT_RETRANSMISSIONS.getId());
        final FlexFlowTemplateField connectionLost =
            flexFlowTemplateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_CONNECTION_LOST.getId());
        final FlexFlowTemplateField connectionRefused =
            flexFlowTemplateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_CONNECTION_REFUSED.getId());
        final FlexFlowTemplateField zeroWindow =
            flexFlowTemplateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_ZERO_WINDOW.getId());
        final FlexFlowTemplateField lowWindow =
            flexFlowTemplateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_LOW_WINDOW.getId());

        // The map keys are ignored; entries from every result index are merged into the one
        // recordset.
        final Map<Integer, List<FlexDataEntry>> topNFlexDataEntries = flowData.getTopNFlexDataEntries();
        for (final List<FlexDataEntry> flowEntriesForResultIndex : topNFlexDataEntries.values())
        {
            for (final FlexDataEntry dataEntry : flowEntriesForResultIndex)
            {
                // The application column comes from the inherited getApplicationName rather than
                // from a template field.
                final String applicationName = getApplicationName(dataEntry);
                // Positions follow the schema: index 7 wraps the exporter id, cast to String, in a
                // DeviceSerial; indexes 17 to 20 are the nullable TCP counters; the last element
                // is the Peek crosslaunch value.
                appender.setFieldValues(new Object[] {
                    extractor.getValue(timestampField, dataEntry),
                    extractor.getValue(srcIpField, dataEntry),
                    extractor.getValue(srcSite, dataEntry),
                    extractor.getValue(dstIpField, dataEntry),
                    extractor.getValue(dstSite, dataEntry),
                    extractor.getValue(serverTransportPort, dataEntry),
                    applicationName,
                    new DeviceSerial((String) extractor.getValue(device, dataEntry)),
                    extractor.getValue(adAvg, dataEntry),
                    extractor.getValue(adMax, dataEntry),
                    extractor.getValue(cndAvg, dataEntry),
                    extractor.getValue(cndMax, dataEntry),
                    extractor.getValue(sndAvg, dataEntry),
                    extractor.getValue(sndMax, dataEntry),
                    extractor.getValue(ndAvg, dataEntry),
                    extractor.getValue(ndMax, dataEntry),
                    extractor.getValue(retransmissions, dataEntry),
                    extractLongOrNull(extractor, connectionLost, dataEntry),
                    extractLongOrNull(extractor, connectionRefused, dataEntry),
                    extractLongOrNull(extractor, zeroWindow, dataEntry),
                    extractLongOrNull(extractor, lowWindow, dataEntry),
                    OmniHelperUtils.extractOmniCrosslaunch(dataEntry)
                });
                // Each row is committed before the next loop pass sets new values on the same
                // appender, so every flex entry yields exactly one row.
                appender.commit();
            }
        }

        // The rows are appended in map iteration order; the parser applies the displayed sort.
        return resultRecordset;
    }

    @Override
    protected Recordset postProcessRecordset(final Recordset recordset)
    {
        ValidationUtils.checkNull(recordset);

        // Both status columns use the StatusIndicator type, which the parser turns into display
        // names through EntityStatusIndicator::getDisplayName.
        final FieldDef statusField = new FieldDef(STATUS_FIELD, "StatusIndicator", true);
        final FieldDef ndAvgStatusField = new FieldDef(ND_AVG_STATUS_FIELD, "StatusIndicator", true);

        // Both columns must exist before the updates below write into them.
        recordset.addField(statusField);
        recordset.addField(ndAvgStatusField);

        // The evaluator receives the alerting registration manager, which it uses to evaluate
        // values against flow performance thresholds.
        final FlowPerformanceEvaluator evaluator = new FlowPerformanceEvaluator(this.alertingRegistrationManager);
        // For each row, NdAvg is evaluated in the NETWORK_DELAY category and the result is
        // converted to an EntityStatusIndicator stored in NetworkDelayStatus; this update must run
        // first because the next one reads that column.
        recordset.update().set(ndAvgStatusField.getFieldName(), ND_AVG_FIELD,
            (Number ndAvg) -> FlowPathAnalysisReportUtils.convertToEntityStatusIndicator(evaluator.evaluate(ndAvg,
                FlowPerformanceThresholds.FlowMetricCategory.NETWORK_DELAY)))
            .execute();

        // if ANY metric is not normal, overall status is not normal
        recordset.update().set(statusField.getFieldName(), ND_AVG_STATUS_FIELD, (EntityStatusIndicator ndAvgStatus) ->
        {
            // The array holds only the network delay status, so Status equals NetworkDelayStatus;
            // a new metric status would be added as a further element here, and the maximum of the
            // elements becomes the overall status.
            EntityStatusIndicator maxStatus =
                CollectionUtils.maxNullable(new EntityStatusIndicator[] {ndAvgStatus});
            // When maxNullable yields null, for example when NetworkDelayStatus is null for a row,
            // Status falls back to NOT_APPLICABLE instead of staying empty.
            return maxStatus != null ? maxStatus : EntityStatusIndicator.NOT_APPLICABLE;
        }).execute();

        return recordset;
    }

    @Override
    protected NFReportGrabRequest createRequest()
    {
        // Start and end dates are dereferenced below with getTime, so both parameters have to be
        // present.
        final Date startDate = getValue(QueryParameterType.START_DATE);
        final Date endDate = getValue(QueryParameterType.END_DATE);
        final String directionType = getValue(QueryParameterType.FLOW_DIRECTION);
        // The display filter, direction and flex search are passed through unchanged into the
        // request.
        final NFDisplayFilter emptyDisplayFilter = getValue(QueryParameterType.DISPLAY_FILTER);
        final String flexSearchString = getValue(QueryParameterType.FLEX_SEARCH);

        // The all-devices serial keeps the query from being narrowed to a single device.
        DeviceInfoRequestParameters deviceInfoRequestParameters =
            new DeviceInfoRequestParameters(ReportingConstants.ALL_DEVICES_SERIAL);

        // Epoch milliseconds, as required by the request's start and end times.
        long startTime = startDate.getTime();
        long endTime = endDate.getTime();

        // Copies every known historical device into a list so the request can cover all of them.
        final ArrayList<HistoricalDeviceInfo2>
            devicesForSystemQuery =
            new ArrayList<>(this.historicalDeviceInfoService.getAllHistoricalDevicesInfoMap().values());

        // The request is limited to AVC technology, uses automatic bin duration, applies no
        // business-hours restriction, ranks by AVC network delay and keeps the top 1000 entries
        // over "All Interfaces"; the final argument is null.
        return new NFTopAggregationGrabRequest(this, NFCommands.GRAB_TOP_AGGREGATION_DATA,
            this.reportDefinition.getReportType(), this.reportDefinition,
            Collections.singleton(FlowTechnologyType.AVC), deviceInfoRequestParameters,
            devicesForSystemQuery, startTime, endTime, FlowBinDuration.AUTO, BusinessHoursRange.NONE,
            TotalDataSortBy.AVC_NETWORK_DELAY, 1000, emptyDisplayFilter, "All Interfaces",
            directionType, flexSearchString, null);
    }

    @Override
    protected RestReportTableRecordsetParser createParser()
    {
        // Key fields match the recordset's primary index, and the descending sort on NdAvg puts
        // the highest network delays first.
        return new RestReportTableRecordsetParser.Builder()
            .keyFields(TIMESTAMP_FIELD, CLIENT_IP_FIELD, SRC_SITE_FIELD, SERVER_IP_FIELD, DST_SITE_FIELD, SERVER_TRANSPORT_PORT_FIELD, APPLICATION_FIELD, DEVICE_FIELD)
            .descending(ND_AVG_FIELD)
            .order(STATUS_FIELD, "Peek", TIMESTAMP_FIELD, CLIENT_IP_FIELD, SRC_SITE_FIELD, SERVER_IP_FIELD, DST_SITE_FIELD, SERVER_TRANSPORT_PORT_FIELD, APPLICATION_FIELD, DEVICE_FIELD, AD_AVG_FIELD, AD_MAX_FIELD, CND_AVG_FIELD, CND_MAX_FIELD, SND_AVG_FIELD, SND_MAX_FIELD, ND_AVG_STATUS_FIELD, ND_AVG_FIELD, ND_MAX_FIELD, RETRANSMISSIONS_FIELD, CONNECTION_LOST_FIELD, CONNECTION_REFUSED_FIELD, ZERO_WINDOW_FIELD, LOW_WINDOW_FIELD)
            .addDataTypeStringConverter("StatusIndicator", EntityStatusIndicator::getDisplayName)
            .addDataTypeStringConverter("DeviceSerial", DeviceSerial::getSerialString)
            .addFieldDisplaySchema(TIMESTAMP_FIELD, MILLISECONDS_UNITS)
            .addFieldDisplaySchema(AD_AVG_FIELD, MILLISECONDS_UNITS)
            .addFieldDisplaySchema(AD_MAX_FIELD, MILLISECONDS_UNITS)
            .addFieldDisplaySchema(CND_AVG_FIELD, MILLISECONDS_UNITS)
            .addFieldDisplaySchema(CND_MAX_FIELD, MILLISECONDS_UNITS)
            .addFieldDisplaySchema(SND_AVG_FIELD, MILLISECONDS_UNITS)
            .addFieldDisplaySchema(SND_MAX_FIELD, MILLISECONDS_UNITS)
            .addFieldDisplaySchema(ND_AVG_FIELD, MILLISECONDS_UNITS)
            .addFieldDisplaySchema(ND_MAX_FIELD, MILLISECONDS_UNITS)
            .build();
    }
}
