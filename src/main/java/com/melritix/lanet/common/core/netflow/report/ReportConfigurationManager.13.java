package com.melritix.lanet.common.core.netflow.report;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.lanet.commons.core.netflow.DataDirection;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ReportGroup;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalDataType;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerSingleImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.PathResolutionApMacApplicationIdKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.PathResolutionFlexKeyMakerFlexibleImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.PathResolutionSsidApplicationIdKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.PathResolutionSsidKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.FlexSsidDscpKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.qos.PathResolutionFlexSsidDscpKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexApMacApplicationIdKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexSsidApplicationIdKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexSsidKeyMaker;
import java.util.Arrays;

public class ReportConfigurationManager {


    /**
     * Builds the eight wireless report definitions. Six are byte-rate reports that share the
     * fast-bytes template, bytes aggregation, FAST_BYTE interval type and inbound default
     * direction, and differ only in their key makers and key columns. The two "Unique Clients"
     * reports follow a separate pattern described below.
     */
    private static ImmutableList<ReportDefinition> createWirelessReports() {
        ReportDefinition ssidReport = new ReportDefinition("Wireless SSID", ReportGroup.WIRELESS, ReportTypeDto.WIRELESS_SSID, FlowTechnologyType.WIRELESS, DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE, true, true);
        ssidReport.setDatasetDefinitions(new DatasetDefinition(new FlexSsidKeyMaker()));
        ssidReport.setPreaggregationDefinitions(new PreaggregationDefinition(new PathResolutionSsidKeyMaker()));
        ssidReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        ssidReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        ssidReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        ssidReport.setDefaultDataDirection(DataDirection.INBOUND);
        // Display columns are the key element ids followed by the shared byte columns, so here the
        // SSID column comes first.
        ssidReport.setDisplayInfoElementIdsConcatenated(Arrays.asList(SnmpInfoElements.WIRELESS_SSID.getId()), BYTES_DISPLAY_INFO_ELEMENT_IDS);
        ssidReport.setDisplayNames(BYTES_NAME_MAPPING);

        ReportDefinition ssidDscpReport = new ReportDefinition("Wireless SSID DSCP", ReportGroup.WIRELESS, ReportTypeDto.WIRELESS_SSID_DSCP, FlowTechnologyType.WIRELESS, DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE, true, true);
        ssidDscpReport.setDatasetDefinitions(new DatasetDefinition(new FlexSsidDscpKeyMaker()));
        ssidDscpReport.setPreaggregationDefinitions(new PreaggregationDefinition(new PathResolutionFlexSsidDscpKeyMaker()));
        ssidDscpReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        ssidDscpReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        ssidDscpReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        ssidDscpReport.setDefaultDataDirection(DataDirection.INBOUND);
        // The key columns come in the same order as the list, so SSID precedes DSCP.
        ssidDscpReport.setDisplayInfoElementIdsConcatenated(Arrays.asList(SnmpInfoElements.WIRELESS_SSID.getId(), SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId()),
                                                            BYTES_DISPLAY_INFO_ELEMENT_IDS);
        ssidDscpReport.setDisplayNames(BYTES_NAME_MAPPING);

        ReportDefinition ssidAppReport = new ReportDefinition("Wireless SSID Application", ReportGroup.WIRELESS, ReportTypeDto.WIRELESS_SSID_APP, FlowTechnologyType.WIRELESS, DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE, true, true);
        ssidAppReport.setDatasetDefinitions(new DatasetDefinition(new FlexSsidApplicationIdKeyMaker()));
        ssidAppReport.setPreaggregationDefinitions(new PreaggregationDefinition(new PathResolutionSsidApplicationIdKeyMaker()));
        ssidAppReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        ssidAppReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        ssidAppReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        ssidAppReport.setDefaultDataDirection(DataDirection.INBOUND);
        ssidAppReport.setDisplayInfoElementIdsConcatenated(Arrays.asList(SnmpInfoElements.WIRELESS_SSID.getId(), SnmpInfoElements.APPLICATION_NAME.getId()),
                                          BYTES_DISPLAY_INFO_ELEMENT_IDS);
        ssidAppReport.setDisplayNames(BYTES_NAME_MAPPING);

        // Unique-client reports can be sorted only by dissemination or flow count, defaulting to
        // dissemination. These match the two fields of the aggregated template set below, so the
        // shared byte-rate sort list is not used here.
        ReportDefinition ssidClientReport = new ReportDefinition("Wireless SSID Unique Clients", ReportGroup.WIRELESS, ReportTypeDto.WIRELESS_SSID_CLIENT, FlowTechnologyType.WIRELESS, Arrays.asList(TotalDataSortBy.DISSEMINATION, TotalDataSortBy.FLOW), TotalDataSortBy.DISSEMINATION, true, true);
        // This uses the same SSID key maker as the SSID byte report. No preaggregation definition
        // and no flex interval data type are set for this report.
        ssidClientReport.setDatasetDefinitions(new DatasetDefinition(new FlexSsidKeyMaker()));
        // Aggregates dissemination and total flows instead of bytes. The access point
        // unique-client report builds an identical template on its own, so change both together.
        ssidClientReport.setAggregatedTemplate(new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_DISSEMINATION)
                .addFieldWithMaxLength(SnmpInfoElements.TOTAL_FLOWS_EXP)
                .build());
        ssidClientReport.setAggregationDefinition(DISSEMINATION_AGGREGATION_ALGORITHM);
        ssidClientReport.setDefaultDataDirection(DataDirection.INBOUND);
        // Totals are turned off for both unique-client reports and for no byte-rate report.
        ssidClientReport.setShowTotals(false);
        // Display ids are listed in full rather than concatenated with the byte columns: key, then
        // flows, then dissemination. This is not the field order of the aggregated template.
        ssidClientReport.setDisplayInfoElementIds(SnmpInfoElements.WIRELESS_SSID.getId(),
                                                  SnmpInfoElements.TOTAL_FLOWS_EXP.getId(),
                SnmpInfoElements.LIVEACTION_DISSEMINATION.getId());

        ReportDefinition clientMacReport = new ReportDefinition("Wireless Client", ReportGroup.WIRELESS, ReportTypeDto.WIRELESS_CLIENT, FlowTechnologyType.WIRELESS, DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE, true, true);
        // The dataset key is the client MAC alone.
        clientMacReport.setDatasetDefinitions(new DatasetDefinition(new FlexKeyMakerSingleImpl(new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.WIRELESS_CLIENT_MAC_ADDRESS)
                .build())));
        // The preaggregation key puts exporter id and direction ahead of the client MAC, while the
        // dataset key holds only the MAC. Keep the MAC in both templates when changing either.
        clientMacReport.setPreaggregationDefinitions(new PreaggregationDefinition(new PathResolutionFlexKeyMakerFlexibleImpl(new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
                .addFieldWithMaxLength(SnmpInfoElements.DIRECTION)
                .addFieldWithMaxLength(SnmpInfoElements.WIRELESS_CLIENT_MAC_ADDRESS)
                .build())));
        clientMacReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        clientMacReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        clientMacReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        clientMacReport.setDefaultDataDirection(DataDirection.INBOUND);
        // The username column is shown even though it is not a field of either key template.
        clientMacReport.setDisplayInfoElementIdsConcatenated(Arrays.asList(SnmpInfoElements.WIRELESS_CLIENT_MAC_ADDRESS.getId(),
                                                                                SnmpInfoElements.LIVEACTION_WIRELESS_USERNAME.getId()),
                                                                  BYTES_DISPLAY_INFO_ELEMENT_IDS);
        clientMacReport.setDisplayNames(BYTES_NAME_MAPPING);

        ReportDefinition accessPointReport = new ReportDefinition("Wireless Access Point", ReportGroup.WIRELESS, ReportTypeDto.WIRELESS_ACCESS_POINT, FlowTechnologyType.WIRELESS, DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE, true, true);
        accessPointReport.setDatasetDefinitions(new DatasetDefinition(new FlexKeyMakerSingleImpl(new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.WIRELESS_AP_MAC_ADDRESS)
                .build())));
        // Uses the same exporter, direction, MAC layout as the client report, keyed on the access
        // point MAC.
        accessPointReport.setPreaggregationDefinitions(new PreaggregationDefinition(new PathResolutionFlexKeyMakerFlexibleImpl(new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.EXPORTER_ID)
                .addFieldWithMaxLength(SnmpInfoElements.DIRECTION)
                .addFieldWithMaxLength(SnmpInfoElements.WIRELESS_AP_MAC_ADDRESS)
                .build())));
        accessPointReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        accessPointReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        accessPointReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        accessPointReport.setDefaultDataDirection(DataDirection.INBOUND);
        // A single key column, so the access point MAC is followed directly by the byte columns.
        accessPointReport.setDisplayInfoElementIdsConcatenated(Arrays.asList(SnmpInfoElements.WIRELESS_AP_MAC_ADDRESS.getId()),
                                                                 BYTES_DISPLAY_INFO_ELEMENT_IDS);
        accessPointReport.setDisplayNames(BYTES_NAME_MAPPING);

        ReportDefinition accessPointAppReport = new ReportDefinition("Wireless Access Point Application", ReportGroup.WIRELESS, ReportTypeDto.WIRELESS_ACCESS_POINT_APP, FlowTechnologyType.WIRELESS, DEFAULT_SORT_BY_LIST, TotalDataSortBy.BIT_RATE, true, true);
        accessPointAppReport.setDatasetDefinitions(new DatasetDefinition(new FlexApMacApplicationIdKeyMaker()));
        accessPointAppReport.setPreaggregationDefinitions(new PreaggregationDefinition(new PathResolutionApMacApplicationIdKeyMaker()));
        accessPointAppReport.setAggregatedTemplate(FAST_BYTES_AGGREGATION_TEMPLATE);
        accessPointAppReport.setAggregationDefinition(BYTES_AGGREGATION_ALGORITHM);
        accessPointAppReport.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        accessPointAppReport.setDefaultDataDirection(DataDirection.INBOUND);
        // The access point MAC comes first, then the application name, then the byte columns.
        accessPointAppReport.setDisplayInfoElementIdsConcatenated(Arrays.asList(SnmpInfoElements.WIRELESS_AP_MAC_ADDRESS.getId(), SnmpInfoElements.APPLICATION_NAME.getId()),
                                                                BYTES_DISPLAY_INFO_ELEMENT_IDS);
        accessPointAppReport.setDisplayNames(BYTES_NAME_MAPPING);

        // Mirrors the SSID unique-client report: same sort options, template, aggregation and
        // hidden totals, keyed on the access point MAC instead of the SSID.
        ReportDefinition accessPointClientReport = new ReportDefinition("Wireless Access Point Unique Clients", ReportGroup.WIRELESS, ReportTypeDto.WIRELESS_ACCESS_POINT_CLIENT,
                FlowTechnologyType.WIRELESS, Arrays.asList(TotalDataSortBy.DISSEMINATION, TotalDataSortBy.FLOW), TotalDataSortBy.DISSEMINATION, true, true);
        accessPointClientReport.setDatasetDefinitions(new DatasetDefinition(new FlexKeyMakerSingleImpl(new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.WIRELESS_AP_MAC_ADDRESS)
                .build())));
        accessPointClientReport.setAggregatedTemplate(new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_DISSEMINATION)
                .addFieldWithMaxLength(SnmpInfoElements.TOTAL_FLOWS_EXP).build());
        accessPointClientReport.setAggregationDefinition(DISSEMINATION_AGGREGATION_ALGORITHM);
        accessPointClientReport.setDefaultDataDirection(DataDirection.INBOUND);
        accessPointClientReport.setShowTotals(false);
        accessPointClientReport.setDisplayInfoElementIds(SnmpInfoElements.WIRELESS_AP_MAC_ADDRESS.getId(),
                SnmpInfoElements.TOTAL_FLOWS_EXP.getId(),
                SnmpInfoElements.LIVEACTION_DISSEMINATION.getId());

        // The returned list keeps this order: the four SSID reports, the client report, then the
        // three access point reports.
        return CollectionUtils.toImmutableList(ssidReport, ssidDscpReport, ssidAppReport, ssidClientReport, clientMacReport, accessPointReport, accessPointAppReport, accessPointClientReport);
    }
}
