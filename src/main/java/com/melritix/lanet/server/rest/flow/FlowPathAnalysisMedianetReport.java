/*
 * Builds a table of Medianet flow quality data for a REST report. createRequest asks for top
 * aggregation data for the MEDIANET technology across every historical device.
 * createReportResultRecordset turns each returned flex data entry into one row.
 * postProcessRecordset then adds status and average MOS columns computed from that row's
 * PacketLoss, JitterAvg, Mos and mosCount values, so it must receive a recordset built by
 * createReportResultRecordset. createParser tells the output parser which fields are keys, how to
 * order and hide columns, and which units to show.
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
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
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
import com.melritix.lanet.server.rest.resources.FlowPathAnalysisMedianetReportResource;
import com.melritix.lanet.server.rest.resources.ReportResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FlowPathAnalysisMedianetReport extends AbstractFlowPathAnalysisReport
{
	/**
	 * These names are shared by the recordset schema, the update lambdas in postProcessRecordset
	 * and the parser in createParser, so changing one renames that column in all three places.
	 */
	private static final String TIMESTAMP_FIELD = "Time";
	private static final String SRC_IP_FIELD = "SrcIp";
	private static final String SRC_PORT_FIELD = "SrcPort";
	private static final String DST_IP_FIELD = "DstIp";
	private static final String DST_PORT_FIELD = "DstPort";
	private static final String APPLICATION_FIELD = "Application";
	private static final String RTP_SSRC_FIELD = "RtpSsrc";
	private static final String DSCP_FIELD = "Dscp";
	private static final String DEVICE_FIELD = "Device";
	private static final String SRC_SITE_FIELD = "SrcSite";
	private static final String DST_SITE_FIELD = "DstSite";
	private static final String PACKET_LOSS_PERCENTAGE_FIELD = "PacketLoss";
	private static final String PACKET_LOSS_STATUS_FIELD = "PacketLossStatus";
	private static final String STATUS_FIELD = "Status";
	private static final String JITTER_AVG_FIELD = "JitterAvg";
	private static final String JITTER_MEAN_STATUS_FIELD = "JitterMeanStatus";
	private static final String JITTER_MAX_FIELD = "JitterMax";
	private static final String LIVEWIRE_MOS_FIELD = "Mos";
	/**
	 * mosCount holds the divisor used to compute AvgMos, and the parser hides it along with Mos.
	 */
	private static final String MOS_COUNT = "mosCount";
	private static final String AVG_MOS_FIELD = "AvgMos";

	private static final String PERCENTAGE_UNITS = "%";
	private static final String MILLISECONDS_UNITS = "ms";

	/**
	 * Supplies the set of query parameters this report requires.
	 */
	private final ReportResource reportResource = new FlowPathAnalysisMedianetReportResource();

	private final ReportDefinition reportDefinition;

	public FlowPathAnalysisMedianetReport(RemoteServerServices remoteServerServices, ReportConfigurationManager reportConfigurationManager, ServerAlertingRegistrationManager alertingRegistrationManager)
	{
		super(remoteServerServices, alertingRegistrationManager);

		// The report definition is looked up once, at construction, and createRequest passes both
		// the definition and its report type with every request.
		reportDefinition = reportConfigurationManager.getReportDefinition(ReportTypeDto.FLOW_PATH_ANALYSIS_MEDIANET);
	}

	@Override
	Recordset createReportResultRecordset(NFTopAggregationGrabResult flowData)
	{
		ValidationUtils.checkNull(flowData);
		final Recordset resultRecordset = RecordsetProvider.getDefaultProvider().createRecordset();
		resultRecordset.addField(new FieldDef(TIMESTAMP_FIELD, "EpochTimestamp"));
		resultRecordset.addField(new FieldDef(SRC_IP_FIELD, "string"));
		resultRecordset.addField(new FieldDef(SRC_PORT_FIELD, "int"));
		resultRecordset.addField(new FieldDef(DST_IP_FIELD, "string"));
		resultRecordset.addField(new FieldDef(DST_PORT_FIELD, "int"));
		resultRecordset.addField(new FieldDef(APPLICATION_FIELD, "string"));
		resultRecordset.addField(new FieldDef(RTP_SSRC_FIELD, "long"));
		resultRecordset.addField(new FieldDef(DSCP_FIELD, "string"));
		resultRecordset.addField(new FieldDef(DEVICE_FIELD, "DeviceSerial"));
		resultRecordset.addField(new FieldDef(SRC_SITE_FIELD, "string"));
		resultRecordset.addField(new FieldDef(DST_SITE_FIELD, "string"));
		resultRecordset.addField(new FieldDef(PACKET_LOSS_PERCENTAGE_FIELD, "double"));
		resultRecordset.addField(new FieldDef(JITTER_AVG_FIELD, "double"));
		resultRecordset.addField(new FieldDef(JITTER_MAX_FIELD, "double"));
		resultRecordset.addField(new FieldDef(LIVEWIRE_MOS_FIELD, "float", true));
		resultRecordset.addField(new FieldDef(MOS_COUNT, "long", true));

		resultRecordset.addField(new FieldDef("Peek", "string", true));

		// The nine-field primary index is the same key list that createParser passes to keyFields,
		// so a change to one must be made to the other.
		resultRecordset.setPrimaryIndex(IndexDef.createAscendingIndex("FlowPathAnalysisMedianetIndex", Arrays.asList(TIMESTAMP_FIELD, SRC_IP_FIELD, SRC_PORT_FIELD,
				DST_IP_FIELD, DST_PORT_FIELD, APPLICATION_FIELD, RTP_SSRC_FIELD, DSCP_FIELD, DEVICE_FIELD), true));

		RecordWriter appender = resultRecordset.createAppender();
		// The extractor converts a template field of a flex data entry into the value stored in
		// the recordset, using portAssignmentsManager.
		FlexDataEntryJsonValueExtractor extractor = new FlexDataEntryJsonValueExtractor(portAssignmentsManager, null, null);

		// The template fields are resolved once from the "ALL" configuration before the loop, so
		// each data entry reuses the same field descriptors.
		FlexFlowTemplateConfiguration flexFlowTemplateConfiguration = new FlexFlowTemplateConfigurationManager().getFlexFlowTemplateConfiguration("ALL");
		FlexFlowTemplateField timestampField = flexFlowTemplateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_TIMESTAMP.getId());
		FlexFlowTemplateField srcIpField = flexFlowTemplateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.IPV4_SRC_ADDR.getId());
		FlexFlowTemplateField srcPortField = flexFlowTemplateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.L4_SRC_PORT.getId());
		FlexFlowTemplateField dstIpField = flexFlowTemplateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.IPV4_DST_ADDR.getId());
		FlexFlowTemplateField dstPortField = flexFlowTemplateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.L4_DST_PORT.getId());
		FlexFlowTemplateField rtpSsrcField = flexFlowTemplateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.RTP_SSRC.getId());
		FlexFlowTemplateField dscpField = flexFlowTemplateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId());
		FlexFlowTemplateField deviceField = flexFlowTemplateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.EXPORTER_ID.getId());
		FlexFlowTemplateField srcSite = flexFlowTemplateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId());
		FlexFlowTemplateField dstSite = flexFlowTemplateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId());
		FlexFlowTemplateField packetLossField = flexFlowTemplateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.FRACTION_LOST.getId());
		FlexFlowTemplateField jitterMeanField = flexFlowTemplateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.INTERARRIVAL_JITTER_MEAN.getId());
		FlexFlowTemplateField jitterMaxField = flexFlowTemplateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.INTERARRIVAL_JITTER_MAX.getId());

		// Only the map's values are read and the integer keys are ignored, so entries from every
		// list end up in one recordset.
		Map<Integer, List<FlexDataEntry>> topNFlexDataEntries = flowData.getTopNFlexDataEntries();
		for (List<FlexDataEntry> flowEntriesForResultIndex : topNFlexDataEntries.values())
		{
			for (FlexDataEntry dataEntry : flowEntriesForResultIndex)
			{
				// Application comes from the inherited getApplicationName rather than from a
				// template field. Mos and mosCount are read straight from the data record through
				// DataRecordExtractors. The device value is cast to String and wrapped in
				// DeviceSerial so it matches the column's DeviceSerial type.
				appender.setFieldValues(extractor.getValue(timestampField, dataEntry),
						extractor.getValue(srcIpField, dataEntry), extractor.getValue(srcPortField, dataEntry),
						extractor.getValue(dstIpField, dataEntry), extractor.getValue(dstPortField, dataEntry),
						getApplicationName(dataEntry), extractor.getValue(rtpSsrcField, dataEntry),
						extractor.getValue(dscpField, dataEntry), new DeviceSerial((String) extractor.getValue(deviceField, dataEntry)),
						extractor.getValue(srcSite, dataEntry), extractor.getValue(dstSite, dataEntry), extractor.getValue(packetLossField, dataEntry),
						extractor.getValue(jitterMeanField, dataEntry), extractor.getValue(jitterMaxField, dataEntry),
						DataRecordExtractors.LIVEWIRE_MOS_FLOAT.extract(dataEntry.getDataRecord()),
						DataRecordExtractors.LIVEWIRE_MOS_COUNT.extract(dataEntry.getDataRecord()),
						OmniHelperUtils.extractOmniCrosslaunch(dataEntry)
				);
				// Each row is committed before the next setFieldValues call fills the appender
				// again.
				appender.commit();
			}
		}
		return resultRecordset;
	}

	@Override
	Recordset postProcessRecordset(Recordset recordset)
	{
		ValidationUtils.checkNull(recordset);
		FieldDef statusField = new FieldDef(STATUS_FIELD, "StatusIndicator", true);
		FieldDef pktLossStatusField = new FieldDef(PACKET_LOSS_STATUS_FIELD, "StatusIndicator", true);
		FieldDef jitterMeanStatusField = new FieldDef(JITTER_MEAN_STATUS_FIELD, "StatusIndicator", true);
		FieldDef avgMosField = new FieldDef(AVG_MOS_FIELD, "float", true);
		recordset.addField(statusField);
		recordset.addField(pktLossStatusField);
		recordset.addField(jitterMeanStatusField);
		recordset.addField(avgMosField);

		FlowPerformanceEvaluator flowPerformanceEvaluator = new FlowPerformanceEvaluator(alertingRegistrationManager);
		// The first pass maps each row's PacketLoss and JitterAvg values through the performance
		// evaluator, using the packet-loss-rate and jitter threshold categories, and converts each
		// result into an EntityStatusIndicator.
		recordset.update().set(pktLossStatusField.getFieldName(), PACKET_LOSS_PERCENTAGE_FIELD, packetLoss ->
				FlowPathAnalysisReportUtils.convertToEntityStatusIndicator(flowPerformanceEvaluator.evaluate((Double) packetLoss, FlowPerformanceThresholds.FlowMetricCategory
						.PACKET_LOSS_RATE))).
				set(jitterMeanStatusField.getFieldName(), JITTER_AVG_FIELD, jitterAvg ->
						FlowPathAnalysisReportUtils.convertToEntityStatusIndicator(flowPerformanceEvaluator.evaluate((Double)jitterAvg, FlowPerformanceThresholds.FlowMetricCategory.JITTER))).execute();

		// A second update is needed because the overall Status reads the per-metric status
		// columns, and those are only filled once the first pass has executed. Status is whichever
		// of the two statuses CollectionUtils.maxNullable returns, and NOT_APPLICABLE when that
		// result is null.
		recordset.update().set(statusField.getFieldName(), PACKET_LOSS_STATUS_FIELD, JITTER_MEAN_STATUS_FIELD, (packetLossStatus, jitterAvgStatus) ->
		{
			EntityStatusIndicator maxStatus = CollectionUtils.maxNullable((EntityStatusIndicator)packetLossStatus,
					(EntityStatusIndicator)jitterAvgStatus);
			return maxStatus != null ? maxStatus : EntityStatusIndicator.NOT_APPLICABLE;
		}).set(AVG_MOS_FIELD, LIVEWIRE_MOS_FIELD, MOS_COUNT, (mosValue, mosCount) -> {
			if (mosValue == null) {
				return null;
			} else {
				return ((Float)mosValue / ((Long)mosCount));
			}
		}).execute();

		return recordset;
	}

	@Override
	public Set<QueryParameterType<?>> getRequiredParameterTypes()
	{
		return reportResource.getRequiredParameters();
	}

	@Override
	protected NFReportGrabRequest createRequest()
	{
		final Date startDate = getValue(QueryParameterType.START_DATE);
		final Date endDate = getValue(QueryParameterType.END_DATE);
		final String directionType = getValue(QueryParameterType.FLOW_DIRECTION);
		final NFDisplayFilter emptyDisplayFilter = getValue(QueryParameterType.DISPLAY_FILTER);
		final String flexSearchString = getValue(QueryParameterType.FLEX_SEARCH);
		final DeviceInfoRequestParameters deviceInfoRequestParameters = new DeviceInfoRequestParameters(ReportingConstants.ALL_DEVICES_SERIAL);
		final long startTime = startDate.getTime();
		final long endTime = endDate.getTime();

		//We are using all devices for this query
		ArrayList<HistoricalDeviceInfo2> devicesForSystemQuery = new ArrayList<>(historicalDeviceInfoService.getAllHistoricalDevicesInfoMap().values());

		return new NFTopAggregationGrabRequest(this, NFCommands.GRAB_TOP_AGGREGATION_DATA, reportDefinition.getReportType(), reportDefinition,
				Collections.singleton(FlowTechnologyType.MEDIANET),deviceInfoRequestParameters, devicesForSystemQuery, startTime, endTime,
				FlowBinDuration.AUTO, BusinessHoursRange.NONE, TotalDataSortBy.PACKET_LOST, 1000, emptyDisplayFilter, "All Interfaces", directionType,
				flexSearchString, null);
	}

	@Override
	protected RestReportTableRecordsetParser createParser()
	{
		// The key fields repeat the primary index. PacketLoss and JitterAvg are marked descending.
		// The order list puts Status and Peek first and shows AvgMos in place of the hidden Mos
		// and mosCount columns.
		return  new RestReportTableRecordsetParser.Builder()
				.keyFields(TIMESTAMP_FIELD, SRC_IP_FIELD, SRC_PORT_FIELD, DST_IP_FIELD, DST_PORT_FIELD, APPLICATION_FIELD, RTP_SSRC_FIELD, DSCP_FIELD, DEVICE_FIELD)
				.descending(PACKET_LOSS_PERCENTAGE_FIELD, JITTER_AVG_FIELD)
				.order(STATUS_FIELD, "Peek", TIMESTAMP_FIELD, SRC_IP_FIELD, SRC_PORT_FIELD, SRC_SITE_FIELD, DST_IP_FIELD, DST_PORT_FIELD,
						DST_SITE_FIELD, APPLICATION_FIELD, RTP_SSRC_FIELD, DSCP_FIELD, DEVICE_FIELD, PACKET_LOSS_STATUS_FIELD, PACKET_LOSS_PERCENTAGE_FIELD,
						JITTER_MEAN_STATUS_FIELD, JITTER_AVG_FIELD, JITTER_MAX_FIELD, AVG_MOS_FIELD)
				.hideField(LIVEWIRE_MOS_FIELD).hideField(MOS_COUNT)
				.addDataTypeStringConverter("StatusIndicator", EntityStatusIndicator::getDisplayName)
				.addDataTypeStringConverter("DeviceSerial", DeviceSerial::getSerialString)
				.addFieldDisplaySchema(TIMESTAMP_FIELD, MILLISECONDS_UNITS)
				.addFieldDisplaySchema(JITTER_MAX_FIELD, MILLISECONDS_UNITS)
				.addFieldDisplaySchema(JITTER_AVG_FIELD, MILLISECONDS_UNITS)
				.addFieldDisplaySchema(PACKET_LOSS_PERCENTAGE_FIELD, PERCENTAGE_UNITS)
				.build();
	}

}
