/*
 * Turns a click on a cell of the flow path analysis table into a drill-down report, and converts
 * alerting thresholds and severities into the flow and entity status values the table uses.
 * invokeReport reads the clicked cell's info element, the query time range and the device serial.
 * It then checks the license features and the two static id sets to decide whether to fill QoS
 * report parameters or NetFlow parameters, and hands them to the matching report utility. The
 * threshold helpers chain together: getAlertThresholdInformation, then
 * createThresholdFromAlerting, then convertToFlowStatus, with convertToEntityStatusIndicator
 * mapping a FlowStatus one step further. The only shared state is built once in the static
 * initializer and never changes afterwards.
 */
package com.melritix.lanet.client.ui.netflow;

import com.melritix.commons.lang.LongRange;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.netflow.FlowDescriptorFactory;
import com.melritix.lanet.client.ui.netflow.reporting.ClientNetFlowReportUtils;
import com.melritix.lanet.client.ui.qos.reporting.QosReportUtils;
import com.melritix.lanet.client.ui.table.FlowPathAnalysisTableContext;
import com.melritix.lanet.client.ui.table.InfoElementTableCellValue;
import com.melritix.lanet.client.ui.table.TableCellValue;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportParameters;
import com.melritix.lanet.common.core.netflow.report.ReportConfigurationManager;
import com.melritix.lanet.common.core.status.EntityStatusIndicator;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.netflow.DataDirection;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.qos.report.ComparisonReportParams;
import com.melritix.lanet.commons.core.qos.report.ComparisonReportType;
import com.melritix.lanet.commons.core.qos.report.QosReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.topology.netflow.FlowDescriptor;
import com.melritix.lanet.commons.domain.FlowStatus;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.server.core.alerts2.AlertIdentifierConfig;
import com.melritix.lanet.server.core.alerts2.AlertingRegistrationManager;
import com.melritix.lanet.server.core.alerts2.DefaultAlertLabel;
import com.melritix.lanet.server.core.alerts2.LabeledAlertThreshold;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.persistence.AlertingConfigurationImpl;
import com.melritix.lanet.server.core.topologyFlowManager.ThresholdLevel;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static helper with no instance state; every method works only on its arguments and the static
 * fields.
 */
public class FlowPathAnalysisReportUtils {

    /**
     * Membership in this set selects the QoS branch of invokeReport; an id added here also needs a
     * case in that branch's if-chain, otherwise reportType stays null and the click does nothing.
     */
    private static final Set<InfoElementId> QOS_REPORT_INFO_ELEMENT_IDS;
    /**
     * Membership in this set selects the NetFlow branch of invokeReport; as with the QoS set, each
     * id needs a matching case or no report opens.
     */
    private static final Set<InfoElementId> FLOW_REPORT_INFO_ELEMENT_IDS;
    /**
     * Single manager shared by all calls, used only to look up the report definition for the
     * chosen ReportTypeDto.
     */
    private static final ReportConfigurationManager reportManager;

    static {
        Set<InfoElementId> qosReportInfoElementIds = new HashSet<InfoElementId>();
        qosReportInfoElementIds.add(SnmpInfoElements.CPM_CPU_TOTAL_1MIN_REV.getId());
        qosReportInfoElementIds.add(SnmpInfoElements.APN_INTERFACE_NAME_INGRESS.getId());
        qosReportInfoElementIds.add(SnmpInfoElements.APN_INTERFACE_NAME_EGRESS.getId());
        qosReportInfoElementIds.add(SnmpInfoElements.QOS_NAME_IN.getId());
        qosReportInfoElementIds.add(SnmpInfoElements.QOS_NAME_OUT.getId());
        // Wrapped as unmodifiable so the set cannot change after class initialization, which keeps
        // the branch selection in invokeReport fixed.
        QOS_REPORT_INFO_ELEMENT_IDS = Collections.unmodifiableSet(qosReportInfoElementIds);

        Set<InfoElementId> flowReportInfoElementIds = new HashSet<>();
        flowReportInfoElementIds.add(SnmpInfoElements.DEVICE_SERIAL.getId());
        flowReportInfoElementIds.add(SnmpInfoElements.APPLICATION_NAME.getId());
        flowReportInfoElementIds.add(SnmpInfoElements.INTERARRIVAL_JITTER_MEAN.getId());
        flowReportInfoElementIds.add(SnmpInfoElements.PACKET_LOSS_COUNT.getId());
        flowReportInfoElementIds.add(SnmpInfoElements.PACKET_EXPECTED_COUNT.getId());
        flowReportInfoElementIds.add(SnmpInfoElements.FRACTION_LOST.getId());
        flowReportInfoElementIds.add(SnmpInfoElements.LOSS_EVENT_COUNT.getId());
        flowReportInfoElementIds.add(SnmpInfoElements.FORWARDING_STATUS.getId());
        flowReportInfoElementIds.add(SnmpInfoElements.MEAN_MEDIA_BIT_RATE.getId());
        flowReportInfoElementIds.add(SnmpInfoElements.MEASURED_RATE.getId());
        flowReportInfoElementIds.add(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId());
        flowReportInfoElementIds.add(SnmpInfoElements.MEDIA_EVENT.getId());
        flowReportInfoElementIds.add(SnmpInfoElements.LIVEACTION_BIT_RATE.getId());
        flowReportInfoElementIds.add(SnmpInfoElements.LIVEACTION_ART_NETWORK_TIME_AVG.getId());
        flowReportInfoElementIds.add(SnmpInfoElements.LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG.getId());
        flowReportInfoElementIds.add(SnmpInfoElements.ART_COUNT_RETRANSMISSIONS.getId());
        FLOW_REPORT_INFO_ELEMENT_IDS = Collections.unmodifiableSet(flowReportInfoElementIds);

        // Created once at class load and reused for every drill-down rather than built per click.
        reportManager = new ReportConfigurationManager();
    }

    /**
     * Private so the class cannot be instantiated.
     */
    private FlowPathAnalysisReportUtils() {

    }

    /**
     * Opens at most one report for the clicked cell, or none. All five arguments must be non-null,
     * and checkNull enforces this before any work is done. The QoS branch is tried first. A QoS
     * element reaches the NetFlow branch only when QoS monitoring is not licensed, and there it
     * fails the flow-set check, so no report opens. Nothing is returned; the report is shown
     * through the report utilities.
     */
    public static void invokeReport(
            ClientServices clientServices,
            InfoElementTableCellValue<?> infoElementTableCellValue,
            FlowPathAnalysisTableContext tableContext,
            Map<InfoElementId, TableCellValue<?>> rowContext,
            Map<InfoElementId, TableCellValue<?>> columnContext) {
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(infoElementTableCellValue);
        ValidationUtils.checkNull(tableContext);
        ValidationUtils.checkNull(rowContext);
        ValidationUtils.checkNull(columnContext);

        InfoElementId infoElementId = infoElementTableCellValue.getInfoElementId();
        LongRange queryTimeRange = tableContext.getQueryTimeRange();
        DeviceSerial deviceSerial;

        // A DEVICE_SERIAL cell in the column context limits the report to that device; without
        // one, ALL_DEVICES_SERIAL is used so the report covers every device. The cast is
        // unchecked, so that cell's raw value is expected to be a DeviceSerial.
        if (columnContext.containsKey(SnmpInfoElements.DEVICE_SERIAL.getId())) {
            TableCellValue<DeviceSerial> deviceTableCellValue =
                    (TableCellValue<DeviceSerial>) columnContext.get(SnmpInfoElements.DEVICE_SERIAL.getId());
            deviceSerial = deviceTableCellValue.getRawValue();
        } else {
            deviceSerial = ReportingConstants.ALL_DEVICES_SERIAL;
        }

        // Read on every call, so a license change takes effect on the next click.
        LicenseFeatures licenseFeatures = clientServices.getClientLicensePropertiesService().getLicenseFeatures();

        if (licenseFeatures.isQosMonitoringEnabled() && QOS_REPORT_INFO_ELEMENT_IDS.contains(infoElementId)) {
            // The query range's start and end values become Date objects, and the same two
            // instances feed both parameter objects.
            Date startDate = new Date(queryTimeRange.getStart());
            Date endDate = new Date(queryTimeRange.getEnd());
            QosReportType reportType = null;

            QosReportParams qosParams = new QosReportParams(deviceSerial);
            qosParams.setReportRange(ReportRange.CUSTOM);
            qosParams.setStartDate(startDate);
            qosParams.setEndDate(endDate);

            // A device comparison whose primary and comparison sides get the same device, range
            // and later the same direction and interface, so it opens with both sides identical.
            ComparisonReportParams qosComparisonParams = new ComparisonReportParams(deviceSerial);
            qosComparisonParams.setComparisonType(ComparisonReportType.DEVICE_COMPARISON);
            qosComparisonParams.setComparisonReportRange(ReportRange.CUSTOM);
            qosComparisonParams.setReportRange(ReportRange.CUSTOM);
            qosComparisonParams.setComparisonStartDate(startDate);
            qosComparisonParams.setStartDate(startDate);
            qosComparisonParams.setComparisonEndDate(endDate);
            qosComparisonParams.setEndDate(endDate);

            // Stays null for the CPU element, which keeps that report at device level with no
            // direction or interface set.
            InterfaceDirection interfaceDirection = null;

            // Mapping: CPU gives the CPU/memory report; ingress or egress interface name gives
            // bandwidth utilization for INPUT or OUTPUT; QoS name in or out gives the CLASS report
            // with the same direction.
            if (SnmpInfoElements.CPM_CPU_TOTAL_1MIN_REV.getId().equals(infoElementId)) {
                reportType = QosReportType.DEVICE_CPU_MEMORY_USAGE;
            } else if (SnmpInfoElements.APN_INTERFACE_NAME_INGRESS.getId().equals(infoElementId)) {
                interfaceDirection = InterfaceDirection.INPUT;
                reportType = QosReportType.DEVICE_INTERFACE_BANDWIDTH_UTILIZATION;
            } else if (SnmpInfoElements.APN_INTERFACE_NAME_EGRESS.getId().equals(infoElementId)) {
                interfaceDirection = InterfaceDirection.OUTPUT;
                reportType = QosReportType.DEVICE_INTERFACE_BANDWIDTH_UTILIZATION;
            } else if (SnmpInfoElements.QOS_NAME_IN.getId().equals(infoElementId)) {
                interfaceDirection = InterfaceDirection.INPUT;
                reportType = QosReportType.CLASS;
            } else if (SnmpInfoElements.QOS_NAME_OUT.getId().equals(infoElementId)) {
                interfaceDirection = InterfaceDirection.OUTPUT;
                reportType = QosReportType.CLASS;
            }

            // Always non-null for ids in the QoS set; the check guards against an id added to the
            // set without a case here.
            if (reportType != null) {
                if (interfaceDirection != null) {
                    qosParams.setDirection(interfaceDirection);
                    qosComparisonParams.setComparisonDirection(interfaceDirection);
                    qosComparisonParams.setDirection(interfaceDirection);

                    InfoElementId interfaceElementId;

                    // The interface cell is picked by direction, not by the clicked element:
                    // clicking QOS_NAME_OUT reads the APN_INTERFACE_NAME_EGRESS cell.
                    if (interfaceDirection == InterfaceDirection.INPUT) {
                        interfaceElementId = SnmpInfoElements.APN_INTERFACE_NAME_INGRESS.getId();
                    } else {
                        interfaceElementId = SnmpInfoElements.APN_INTERFACE_NAME_EGRESS.getId();
                    }

                    // Raw cast; the cell's raw value is expected to be a String interface name.
                    // When the cell is absent, the direction is still set but no interface is.
                    InfoElementTableCellValue<?> interfaceValue = (InfoElementTableCellValue) columnContext.get(interfaceElementId);

                    if (interfaceValue != null) {
                        String interfaceName = (String) interfaceValue.getRawValue();

                        // An interface named exactly "Local" is never used as the report
                        // interface. For example, ingress "Local" with egress "Gi0/1" gives an
                        // INPUT report on interface Gi0/1.
                        if (!"Local".equals(interfaceName)) {
                            qosParams.setDeviceInterface(interfaceName);
                            qosComparisonParams.setComparisonDeviceInterface(interfaceName);
                            qosComparisonParams.setDeviceInterface(interfaceName);
                        } else {
                            // Local interface: fall back to the interface of the opposite direction
                            if (interfaceDirection == InterfaceDirection.INPUT) {
                                interfaceElementId = SnmpInfoElements.APN_INTERFACE_NAME_EGRESS.getId();
                            } else {
                                interfaceElementId = SnmpInfoElements.APN_INTERFACE_NAME_INGRESS.getId();
                            }

                            // If the opposite cell is missing or is also "Local", no interface is
                            // set and the report keeps only the direction.
                            interfaceValue = (InfoElementTableCellValue) columnContext.get(interfaceElementId);

                            if (interfaceValue != null) {
                                interfaceName = (String) interfaceValue.getRawValue();

                                if (!"Local".equals(interfaceName)) {
                                    qosParams.setDeviceInterface(interfaceName);
                                    qosComparisonParams.setComparisonDeviceInterface(interfaceName);
                                    qosComparisonParams.setDeviceInterface(interfaceName);
                                }
                            }
                        }
                    }
                }

                // Both parameter sets are passed, along with the report type's display name, which
                // is how the target report is identified.
                QosReportUtils.drillDownToReport(clientServices, deviceSerial, startDate, endDate, qosParams, qosComparisonParams, reportType.getDisplayName());
            }
        } else if (licenseFeatures.isHistoricalFlowSupported() && FLOW_REPORT_INFO_ELEMENT_IDS.contains(infoElementId)) {
            Date startDate = new Date(queryTimeRange.getStart());
            Date endDate = new Date(queryTimeRange.getEnd());

            // The dates go into the constructor and are set again with a CUSTOM range. The
            // direction is always inbound and outbound, whichever element was clicked.
            NetFlowReportParameters netFlowReportParams = new NetFlowReportParameters(deviceSerial, startDate, endDate);
            netFlowReportParams.setReportRange(ReportRange.CUSTOM);
            netFlowReportParams.setStartDate(startDate);
            netFlowReportParams.setEndDate(endDate);
            netFlowReportParams.setDirection(DataDirection.INBOUND_AND_OUTBOUND);

            // Turning the table's flow descriptor into a flex search string narrows the report to
            // the analysed flow.
            FlowDescriptor flowDescriptor = tableContext.getFlowDescriptor();
            String searchString = FlowDescriptorFactory.getFlexSearchString(flowDescriptor);
            netFlowReportParams.setFlexSearchString(searchString);

            // Looked up for the resolved device serial; when it is null, the parameters keep their
            // default technology type.
            FlowTechnologyType flowTechnologyType = tableContext.getFlowTechnologyType(deviceSerial);

            if (flowTechnologyType != null) {
                netFlowReportParams.setFlowTechnologyType(flowTechnologyType);
            }

            // Mapping: DEVICE_SERIAL gives the application report and APPLICATION_NAME the
            // combined application report. The jitter, loss and forwarding elements give the
            // jitter/loss report sorted by jitter mean, except LOSS_EVENT_COUNT, which sorts by
            // loss event count. Media bit rate, measured rate and media event give top
            // conversations. DSCP gives the DSCP report and the bit rate element gives interface
            // bandwidth. The three response-time elements give APP_PERF, sorted by network delay,
            // application delay or retransmissions.
            ReportTypeDto reportType = null;

            if (SnmpInfoElements.DEVICE_SERIAL.getId().equals(infoElementId)) {
                reportType = ReportTypeDto.APPLICATION;
                netFlowReportParams.setSortBy(TotalDataSortBy.BIT_RATE);
            } else if (SnmpInfoElements.APPLICATION_NAME.getId().equals(infoElementId)) {
                reportType = ReportTypeDto.COMBINED_APPLICATION;
                netFlowReportParams.setSortBy(TotalDataSortBy.BIT_RATE);
            } else if (SnmpInfoElements.INTERARRIVAL_JITTER_MEAN.getId().equals(infoElementId)) {
                reportType = ReportTypeDto.PERFMON_SSRC_JITTER_LOSS;
                netFlowReportParams.setSortBy(TotalDataSortBy.JITTER_MEAN);
            } else if (SnmpInfoElements.PACKET_LOSS_COUNT.getId().equals(infoElementId)) {
                reportType = ReportTypeDto.PERFMON_SSRC_JITTER_LOSS;
                netFlowReportParams.setSortBy(TotalDataSortBy.JITTER_MEAN);
            } else if (SnmpInfoElements.PACKET_EXPECTED_COUNT.getId().equals(infoElementId)) {
                reportType = ReportTypeDto.PERFMON_SSRC_JITTER_LOSS;
                netFlowReportParams.setSortBy(TotalDataSortBy.JITTER_MEAN);
            } else if (SnmpInfoElements.FRACTION_LOST.getId().equals(infoElementId)) {
                reportType = ReportTypeDto.PERFMON_SSRC_JITTER_LOSS;
                netFlowReportParams.setSortBy(TotalDataSortBy.JITTER_MEAN);
            } else if (SnmpInfoElements.LOSS_EVENT_COUNT.getId().equals(infoElementId)) {
                reportType = ReportTypeDto.PERFMON_SSRC_JITTER_LOSS;
                netFlowReportParams.setSortBy(TotalDataSortBy.LOSS_EVENT_COUNT);
            } else if (SnmpInfoElements.FORWARDING_STATUS.getId().equals(infoElementId)) {
                reportType = ReportTypeDto.PERFMON_SSRC_JITTER_LOSS;
                netFlowReportParams.setSortBy(TotalDataSortBy.JITTER_MEAN);
            } else if (SnmpInfoElements.MEAN_MEDIA_BIT_RATE.getId().equals(infoElementId)) {
                reportType = ReportTypeDto.TOP_CONVERSATIONS;
                netFlowReportParams.setSortBy(TotalDataSortBy.BIT_RATE);
            } else if (SnmpInfoElements.MEASURED_RATE.getId().equals(infoElementId)) {
                reportType = ReportTypeDto.TOP_CONVERSATIONS;
                netFlowReportParams.setSortBy(TotalDataSortBy.BIT_RATE);
            } else if (SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId().equals(infoElementId)) {
                reportType = ReportTypeDto.DSCP;
                netFlowReportParams.setSortBy(TotalDataSortBy.BIT_RATE);
            } else if (SnmpInfoElements.MEDIA_EVENT.getId().equals(infoElementId)) {
                reportType = ReportTypeDto.TOP_CONVERSATIONS;
                netFlowReportParams.setSortBy(TotalDataSortBy.BIT_RATE);
            } else if (SnmpInfoElements.LIVEACTION_BIT_RATE.getId().equals(infoElementId)) {
                reportType = ReportTypeDto.INTERFACE_BANDWIDTH;
                netFlowReportParams.setSortBy(TotalDataSortBy.BIT_RATE);
            } else if (SnmpInfoElements.LIVEACTION_ART_NETWORK_TIME_AVG.getId().equals(infoElementId)) {
                reportType = ReportTypeDto.APP_PERF;
                netFlowReportParams.setSortBy(TotalDataSortBy.AVC_NETWORK_DELAY);
            } else if (SnmpInfoElements.LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG.getId().equals(infoElementId)) {
                reportType = ReportTypeDto.APP_PERF;
                netFlowReportParams.setSortBy(TotalDataSortBy.AVC_APP_DELAY);
            } else if (SnmpInfoElements.ART_COUNT_RETRANSMISSIONS.getId().equals(infoElementId)) {
                reportType = ReportTypeDto.APP_PERF;
                netFlowReportParams.setSortBy(TotalDataSortBy.AVC_RETRANS);
            }

            // As in the QoS branch, null only if an id is in the set without a matching case.
            if (reportType != null) {
                ClientNetFlowReportUtils.drillDownToFlexReport(
                        clientServices,
                        reportManager.getReportDefinition(reportType),
                        netFlowReportParams);
            }
        }
    }

    /**
     * Finds the identifier config whose type equals the given type and which is both enabled and
     * the default instance, and returns its threshold list as the config supplies it. Both
     * arguments must be non-null. If several configs match, findAny may return any one of them.
     * Returns null when none matches, so callers must handle null as well as an empty list.
     */
    public static List<LabeledAlertThreshold<?>> getAlertThresholdInformation(AlertingRegistrationManager alertingRegistrationManager,
            AlertIdentifierType alertIdentifierType) {
        ValidationUtils.checkNull(alertingRegistrationManager);
        ValidationUtils.checkNull(alertIdentifierType);
        AlertingConfigurationImpl configuration = alertingRegistrationManager.getConfiguration();

        AlertIdentifierConfig alertIdentifierConfig = configuration.getIdentifiers().stream()
            .filter(config -> alertIdentifierType.equals(config.getAlertIdentifierType()))
            .filter(AlertIdentifierConfig::isEnabled)
            .filter(AlertIdentifierConfig::isDefaultInstance).findAny().orElse(null);

        if (alertIdentifierConfig != null) {
            return alertIdentifierConfig.getThresholds();
        } else {
            return null;
        }
    }

    /**
     * A null label means NO_DATA. INFO is treated as NORMAL, and any label other than CRITICAL,
     * WARNING or INFO also becomes NO_DATA.
     */
    public static FlowStatus convertToFlowStatus(DefaultAlertLabel alertSeverity) {
        if (alertSeverity == null) {
            return FlowStatus.NO_DATA;
        } else {
            switch (alertSeverity) {
                case CRITICAL:
                    return FlowStatus.CRITICAL;
                case WARNING:
                    return FlowStatus.WARNING;
                case INFO:
                    return FlowStatus.NORMAL;
                default:
                    return FlowStatus.NO_DATA;
            }
        }
    }

    /**
     * Returns null when getAlertThresholdInformation finds no matching config. Otherwise it
     * returns a new list with one ThresholdLevel per threshold, in the config's order, so a config
     * with no thresholds gives an empty list rather than null.
     */
    public static List<ThresholdLevel> createThresholdFromAlerting(AlertingRegistrationManager alertingRegistrationManager,
            AlertIdentifierType identifierType) {

        ValidationUtils.checkNull(alertingRegistrationManager);
        ValidationUtils.checkNull(identifierType);
        List<LabeledAlertThreshold<?>> alertThresholdInformationList = getAlertThresholdInformation(alertingRegistrationManager,
                identifierType);
        List<ThresholdLevel> alertThresholdList = new LinkedList<ThresholdLevel>();

        if (alertThresholdInformationList != null) {
            for (LabeledAlertThreshold<? extends Number> alertThresholdInformation : alertThresholdInformationList) {
                DefaultAlertLabel alertSeverity = alertThresholdInformation.getType();
                // Only the severity is converted; the threshold value is passed through unchanged.
                // For example, a WARNING threshold of 80 becomes ThresholdLevel(WARNING, 80).
                ThresholdLevel alertThresholdLevel =
                        new ThresholdLevel(convertToFlowStatus(alertSeverity), alertThresholdInformation.getValue());

                alertThresholdList.add(alertThresholdLevel);
            }
            return alertThresholdList;
        }
        return null;
    }

    /**
     * A null status gives NOT_APPLICABLE. NORMAL maps to GOOD, and NO_DATA or any other status
     * gives NOT_APPLICABLE. Chained with convertToFlowStatus, an INFO alert label ends up as GOOD.
     */
    public static EntityStatusIndicator convertToEntityStatusIndicator(FlowStatus flowStatus) {
        if (flowStatus == null) {
            return EntityStatusIndicator.NOT_APPLICABLE;
        } else {
            switch (flowStatus) {
                case CRITICAL:
                    return EntityStatusIndicator.CRITICAL;
                case WARNING:
                    return EntityStatusIndicator.WARNING;
                case NORMAL:
                    return EntityStatusIndicator.GOOD;
                default:
                    return EntityStatusIndicator.NOT_APPLICABLE;
            }
        }
    }
}
