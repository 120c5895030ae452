package com.melritix.lanet.server.core.configmanager;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.text.Stringer;
import com.melritix.commons.text.stringers.EnumStringer;
import com.melritix.lanet.common.core.netflow.report.BaseFilterConversionUtils;
import com.melritix.lanet.common.core.netflow.report.DatasetDefinition;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportParams;
import com.melritix.lanet.common.core.netflow.report.NetFlowTimeSeriesReport;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ipsla.report.IpslaOverallHealthReport;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReportType;
import com.melritix.lanet.commons.core.ipsla.report.IpslaSingleTestTimeSeriesReport;
import com.melritix.lanet.commons.core.ipsla.report.IpslaSingleTypeHealthReport;
import com.melritix.lanet.commons.core.ipsla.report.IpslaSystemHealthReport;
import com.melritix.lanet.commons.core.ipsla.report.IpslaVideoOperationTSReport;
import com.melritix.lanet.commons.core.ipsla.report.IpslaVideoOperationThresholdReport;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.lan.reporting.AbstractLanReport;
import com.melritix.lanet.commons.core.lan.reporting.LanReport;
import com.melritix.lanet.commons.core.lan.reporting.LanReportParams;
import com.melritix.lanet.commons.core.lan.reporting.LanReportType;
import com.melritix.lanet.commons.core.lan.reporting.StpStateReport;
import com.melritix.lanet.commons.core.lan.reporting.StpStateReportParams;
import com.melritix.lanet.commons.core.netflow.DataDirection;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithmDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalDataType;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.qos.QosClassQueryType;
import com.melritix.lanet.commons.core.qos.report.ComparisonReportParams;
import com.melritix.lanet.commons.core.qos.report.ComparisonReportType;
import com.melritix.lanet.commons.core.qos.report.QosReport;
import com.melritix.lanet.commons.core.qos.report.QosReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.commons.core.qos.reporting.ManualBinDuration;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.routing.report.RoutingReport;
import com.melritix.lanet.commons.core.routing.report.RoutingReportParams;
import com.melritix.lanet.commons.core.routing.report.RoutingReportType;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.device.vendor.TechnologyType;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.DerivedKeyFieldFlexDataRecordExtractors;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerFlexibleImpl;
import com.melritix.lanet.server.core.tech.flow.data.PacketErrorHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads user-defined reports of each technology from a PropNode configuration tree.
 */
public final class ConfigPropNodeUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Shared enum stringers, used so that stored names and defaults are converted the same way.
     */
    public static final Stringer<TotalDataSortBy> TOTAL_DATA_SORT_BY_STRINGER = new EnumStringer<>(TotalDataSortBy.class);
    public static final Stringer<FlexIntervalDataType> FLEX_INTERVAL_DATA_TYPE_STRINGER = new EnumStringer<>(FlexIntervalDataType.class);
    public static final Stringer<DataDirection> DATA_DIRECTION_STRINGER = new EnumStringer<>(DataDirection.class);
    public static final Stringer<ChartType> CHART_TYPE_STRINGER = new EnumStringer<>(ChartType.class);


    /**
     * Builds the saved custom reports from root/reports/<TechnologyType name>/<report name>.
     * Reports come out in child order, technology by technology. A missing "reports" child gives
     * an empty list. A null root throws IllegalArgumentException before the try, so it is not
     * wrapped.
     */
    public static Collection<CustomReport> getCustomReports(final PropNode root) throws PropNodeStoreException {
        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }
        try {
            final List<CustomReport> reports = new ArrayList<>();
            if (root.hasChild("reports")) {
                final PropNode reportsNode = root.getChild("reports");
                for (final PropNode techNode : reportsNode.getChildren()) {
                    // The child name must be an exact TechnologyType name. Otherwise valueOf
                    // throws and the whole call fails.
                    final TechnologyType technology = TechnologyType.valueOf(techNode.getName());
                    for(final PropNode reportNode : techNode) {
                        final String reportName = reportNode.getName();
                        switch(technology) {
                            case IPSLA: {
                                // IPSLA and LAN have no inner catch, so a missing or unknown
                                // reportType there fails the whole call rather than skipping the
                                // report.
                                final IpslaReportType reportType = IpslaReportType.valueOf(reportNode.getString("reportType"));
                                switch (reportType) {
                                    case OVERALL_HEALTH:
                                        reports.add(new IpslaOverallHealthReport(reportNode));
                                        break;
                                    case SINGLE_TYPE_HEALTH:
                                        reports.add(new IpslaSingleTypeHealthReport(reportNode));
                                        break;
                                    case SYSTEM_HEALTH:
                                        reports.add(new IpslaSystemHealthReport(reportNode));
                                        break;
                                    case SINGLE_TEST_TIME_SERIES:
                                        reports.add(new IpslaSingleTestTimeSeriesReport(reportNode));
                                        break;
                                    case VIDEO_OPERATION_THRESHOLD:
                                        reports.add(new IpslaVideoOperationThresholdReport(reportNode));
                                        break;
                                    case VIDEO_OPERATION_TIME_SERIES:
                                        reports.add(new IpslaVideoOperationTSReport(reportNode));
                                        break;
                                    default:
                                        // Report types without a constructor here fail the call
                                        // instead of being skipped.
                                        throw new IllegalArgumentException("Unsupported report type: " + reportType);
                                }
                                break;
                            }
                            case LAN: {
                                final String displayName = reportNode.getString("reportType");
                                // LAN types are stored by display name, while IPSLA, QOS and
                                // ROUTING types are stored by enum name.
                                final LanReportType lanReportType = LanReportType.getEnumFromDisplayName(displayName);
                                AbstractLanReport lanReport;
                                switch (lanReportType) {
                                    case BANDWIDTH:
                                    case DROPS:
                                        lanReport = new LanReport(lanReportType);
                                        // The LAN range defaults to LAST_HOUR, whereas the QOS
                                        // range defaults to CUSTOM.
                                        final ReportRange reportRange = ReportRange.valueOf(reportNode.getString("range", ReportRange.LAST_HOUR.name()));
                                        lanReport.setReportRange(reportRange);
                                        DeviceSerial ds = null;
                                        if (reportNode.hasString("deviceSerial")) {
                                            final String deviceSerialString = reportNode.getString("deviceSerial");
                                            ds = new DeviceSerial(deviceSerialString);
                                            // The literal ALL_DEVICES_SERIAL is stored as a serial
                                            // string but handed on as null, the same as when no
                                            // serial is stored at all.
                                            if (deviceSerialString.equals("ALL_DEVICES_SERIAL")) {
                                                ds = null;
                                            }
                                        }
                                        // Only the LAN branch defaults the direction to the
                                        // display string "Inbound". The QOS and FLOW branches
                                        // default to an empty string.
                                        final String ifDirection = reportNode.getString("direction", "Inbound");
                                        LanReportParams reportParams = null;
                                        // Only CUSTOM reads start and end. They go into both the
                                        // params and the report, so both carry the same window.
                                        if (reportRange.equals(ReportRange.CUSTOM)) {
                                            final Date start = new Date(reportNode.getLong("start"));
                                            final Date end = new Date(reportNode.getLong("end"));
                                            reportParams = new LanReportParams(reportRange, ds, ifDirection, start, end);
                                            lanReport.setStartDate(start);
                                            lanReport.setEndDate(end);
                                        } else {
                                            reportParams = new LanReportParams(reportRange, ds, ifDirection);
                                        }
                                        lanReport.setReportParams(reportParams);
                                        break;
                                    case SPANNING_TREE_STATE:
                                        lanReport = new StpStateReport(lanReportType);
                                        // Spanning tree params are read entirely by their own
                                        // importer. None of the range or serial handling above
                                        // applies to them.
                                        final StpStateReportParams stpReportParams = StpStateReportParams.getImporterExporter().importFromNode(reportNode);
                                        lanReport.setReportParams(stpReportParams);
                                        break;
                                    default:
                                        throw new IllegalArgumentException(lanReportType.name() + " is not a currently supported LAN report type");
                                }
                                // The name comes from the node name, not from a stored property,
                                // for every LAN report type.
                                lanReport.setName(reportName);
                                reports.add(lanReport);
                                break;
                            }
                            case QOS: {
                                QosReportType qosReportType = null;
                                QosReportParams qosReportParams = null;
                                // These stay 0 unless a CUSTOM range supplies them, and they
                                // become the dates of the QosReport.
                                long start = 0, end = 0;
                                try {
                                    qosReportType = QosReportType.valueOf(reportNode.getString("reportType"));
                                    qosReportParams = null;
                                    start = 0;
                                    end = 0;
                                } catch (NoSuchObjectException e) {
                                    LOGGER.error(e.getMessage(), e);
                                    // This continue applies to the inner report loop, not the
                                    // switch, so only this report is skipped and the remaining
                                    // reports of this technology are still read.
                                    continue;
                                }
                                try {
                                    final String deviceSerial = reportNode.getString("deviceSerial", "");
                                    final String deviceInterface = reportNode.getString("deviceInterface", "");
                                    final String interfaceDirection = reportNode.getString("direction", "");
                                    // Two variants are kept because an empty direction means
                                    // different things. Burstable-rate reports keep null, while
                                    // every other type falls back to INPUT.
                                    InterfaceDirection directionOrNull = null;
                                    InterfaceDirection directionOrDefault = InterfaceDirection.INPUT;
                                    if (!interfaceDirection.isEmpty()) {
                                        directionOrNull = InterfaceDirection.getEnumForDisplayName(interfaceDirection);
                                        directionOrDefault = InterfaceDirection.getEnumForDisplayName(interfaceDirection);
                                    }
                                    // With the CUSTOM default, a QOS node without a range must
                                    // carry start and end for the types that check the range.
                                    final String range = reportNode.getString("range", ReportRange.CUSTOM.name());
                                    final String flexSearchString = reportNode.getString("flexSearchString", "");
                                    final DeviceSerial serial = new DeviceSerial(deviceSerial);
                                    switch(qosReportType) {
                                        case BURSTABLE_RATE:
                                        case NBAR:
                                        case CLASS:
                                        case CLASS_DROP:
                                        case INTERFACE:
                                        case SITE:
                                        case TOP_N_CPU_USAGE:
                                        case TOP_N_INTERFACE:
                                        case TOP_N_INTERFACE_DROP:
                                        case TOP_N_MEMORY_USAGE:
                                        case DEVICE_CPU_MEMORY_USAGE:
                                        case WAN_SITE:
                                        case DEVICE_INTERFACE_BW:
                                        case DEVICE_INTERFACE_BANDWIDTH_UTILIZATION:
                                        case SITE_ALERT:
                                        case SITE_ALERT_DETAIL:
                                            qosReportParams = new QosReportParams(serial);
                                            qosReportParams.setReportRange(ReportRange.valueOf(range));
                                            // SITE is the only type that reads siteName and isWan.
                                            // The stored isWan flag becomes the
                                            // excludeDefaultClass setting.
                                            if (qosReportType == QosReportType.SITE) {
                                                qosReportParams.setDestination(reportNode.getString("siteName"));
                                                qosReportParams.setExcludeDefaultClass(reportNode.getBoolean("isWan"));
                                            }
                                            if (qosReportParams.getReportRange().equals(ReportRange.CUSTOM)) {
                                                start = reportNode.getLong("start");
                                                end = reportNode.getLong("end");
                                                // The current time from Calendar is overwritten
                                                // straight away, so startDate ends up equal to new
                                                // Date(start). The same holds for endDate and for
                                                // the identical blocks below.
                                                final Date startDate = Calendar.getInstance().getTime();
                                                startDate.setTime(start);
                                                qosReportParams.setStartDate(startDate);
                                                final Date endDate = Calendar.getInstance().getTime();
                                                endDate.setTime(end);
                                                qosReportParams.setEndDate(endDate);
                                            }
                                            // All of these types share interface and flex search
                                            // handling. Only SITE and BURSTABLE_RATE add or change
                                            // fields.
                                            qosReportParams.setDeviceInterface(deviceInterface);
                                            qosReportParams.setFlexSearchString(flexSearchString);
                                            if (qosReportType == QosReportType.BURSTABLE_RATE) {
                                                // Burstable rate is the only single-device type that
                                                // receives the null direction when none is stored.
                                                qosReportParams.setDirection(directionOrNull);
                                                final String directionExpanded = reportNode.getString("directionExpanded", "Inbound and Outbound Combined");
                                                qosReportParams.setDirectionExpanded(directionExpanded);
                                            } else {
                                                qosReportParams.setDirection(directionOrDefault);
                                            }
                                            break;
                                        case TOP_N_CLASS:
                                            qosReportParams = new QosReportParams(serial);
                                            qosReportParams.setReportRange(ReportRange.valueOf(range));
                                            if (qosReportParams.getReportRange().equals(ReportRange.CUSTOM)) {
                                                start = reportNode.getLong("start");
                                                end = reportNode.getLong("end");
                                                final Date startDate = Calendar.getInstance().getTime();
                                                startDate.setTime(start);
                                                qosReportParams.setStartDate(startDate);
                                                final Date endDate = Calendar.getInstance().getTime();
                                                endDate.setTime(end);
                                                qosReportParams.setEndDate(endDate);
                                            }
                                            qosReportParams.setDeviceInterface(deviceInterface);
                                            qosReportParams.setDirection(directionOrDefault);
                                            // For the top-N class types, the stored isDefault flag
                                            // becomes the excludeDefaultClass setting. Only
                                            // TOP_N_CLASS also reads a policy.
                                            qosReportParams.setExcludeDefaultClass(reportNode.getBoolean("isDefault"));
                                            qosReportParams.setClassQueryType(QosClassQueryType.getQosClassQueryType(reportNode.getString("policy")));
                                            break;
                                        case TOP_N_CLASS_DROP:
                                            qosReportParams = new QosReportParams(serial);
                                            qosReportParams.setReportRange(ReportRange.valueOf(range));
                                            if (qosReportParams.getReportRange().equals(ReportRange.CUSTOM)) {
                                                start = reportNode.getLong("start");
                                                end = reportNode.getLong("end");
                                                final Date startDate = Calendar.getInstance().getTime();
                                                startDate.setTime(start);
                                                qosReportParams.setStartDate(startDate);
                                                final Date endDate = Calendar.getInstance().getTime();
                                                endDate.setTime(end);
                                                qosReportParams.setEndDate(endDate);
                                            }
                                            qosReportParams.setDeviceInterface(deviceInterface);
                                            qosReportParams.setDirection(directionOrDefault);
                                            qosReportParams.setExcludeDefaultClass(reportNode.getBoolean("isDefault"));
                                            break;
                                        case DEVICE_INTERFACE_BW_COMPARISON:
                                        case CLASS_COMPARISON:
                                        case NBAR_COMPARISON:
                                        case BURSTABLE_RATE_COMPARISON:
                                            qosReportParams = new ComparisonReportParams(serial);
                                            qosReportParams.setReportRange(ReportRange.valueOf(range));
                                            // Comparison reports read "startDate" and "endDate"
                                            // rather than "start" and "end", and they read them
                                            // whatever the range is. The local start and end used
                                            // for the QosReport therefore stay 0.
                                            final long startMillis = reportNode.getLong("startDate");
                                            qosReportParams.setStartDate(new Date(startMillis));
                                            final long endMillis = reportNode.getLong("endDate");
                                            qosReportParams.setEndDate(new Date(endMillis));
                                            qosReportParams.setDeviceInterface(deviceInterface);
                                            // The cast holds because the params were created as
                                            // ComparisonReportParams just above.
                                            final ComparisonReportParams tempParams = (ComparisonReportParams) qosReportParams;
                                            final String compName = reportNode.getString("comparisonDeviceName");
                                            tempParams.setComparisonDeviceName(compName);
                                            final String compSerialString = reportNode.getString("comparisonDeviceSerial");
                                            tempParams.setComparisonDeviceSerial(new DeviceSerial(compSerialString));
                                            final String compInterface = reportNode.getString("comparisonInterface");
                                            tempParams.setComparisonDeviceInterface(compInterface);
                                            final String compDirectionString = reportNode.getString("comparisonDirection", "");
                                            InterfaceDirection compDirectionOrNull = null;
                                            InterfaceDirection compDirectionOrDefault = InterfaceDirection.INPUT;
                                            if (!compDirectionString.isEmpty()) {
                                                compDirectionOrNull = InterfaceDirection.getEnumForDisplayName(compDirectionString);
                                                compDirectionOrDefault = InterfaceDirection.getEnumForDisplayName(compDirectionString);
                                            }
                                            // As in the single-device case, only the
                                            // burstable-rate comparison keeps null directions. The
                                            // other comparison types fall back to INPUT for both
                                            // sides.
                                            if (qosReportType == QosReportType.BURSTABLE_RATE_COMPARISON) {
                                                tempParams.setComparisonDirection(compDirectionOrNull);
                                                qosReportParams.setDirection(directionOrNull);
                                            } else {
                                                tempParams.setComparisonDirection(compDirectionOrDefault);
                                                qosReportParams.setDirection(directionOrDefault);
                                            }
                                            // An absent comparison range means LAST_HOUR.
                                            final String reportRangeString = reportNode.getString("comparisonRange", ReportRange.LAST_HOUR.name());
                                            try {
                                                // Need to check the new definition first
                                                // In order to support old configurations, check old display name second
                                                final ReportRange compReportRange = ReportRange.valueOf(reportRangeString);
                                                tempParams.setComparisonReportRange(compReportRange);
                                            } catch (IllegalArgumentException iae) {
                                                LOGGER.info("Saved conf is using old report range definition. Attempting to get range from old display name. [" + reportRangeString + "]", iae);
                                                try {
                                                    final ReportRange compReportRange = ReportRange.getRangeFromOldDisplayName(reportRangeString);
                                                    tempParams.setComparisonReportRange(compReportRange);
                                                } catch(IllegalArgumentException iae2) {
                                                    try {
                                                        final ReportRange compReportRange = ReportRange.getRangeFromDisplayName(reportRangeString);
                                                        tempParams.setComparisonReportRange(compReportRange);
                                                    } catch (IllegalArgumentException iae3) {
                                                        // This is the last fallback, so comparison range
                                                        // resolution never fails. Order: enum name, then old
                                                        // display name, then current display name, then
                                                        // LAST_HOUR.
                                                        LOGGER.error("Unable to resolve the report range for qos reports! Setting ReportRange to LAST_HOUR", iae3);
                                                        tempParams.setComparisonReportRange(ReportRange.LAST_HOUR);
                                                    }
                                                }
                                            }
                                            final long compStartMillis = reportNode.getLong("comparisonStart");
                                            tempParams.setComparisonStartDate(new Date(compStartMillis));
                                            final long compEndMillis = reportNode.getLong("comparisonEnd");
                                            tempParams.setComparisonEndDate(new Date(compEndMillis));
                                            final String compTypeString = reportNode.getString("comparisonType");
                                            tempParams.setComparisonType(ComparisonReportType.getTypeFromDisplayName(compTypeString));
                                            final String classTypeString = reportNode.getString("comparisonQueryType");
                                            tempParams.setComparisonClassQueryType(QosClassQueryType.getQosClassQueryType(classTypeString));
                                            // Among comparison types, only CLASS_COMPARISON
                                            // carries a class query type for the primary side. All
                                            // of them set one for the comparison side.
                                            if (qosReportType == QosReportType.CLASS_COMPARISON) {
                                                qosReportParams.setClassQueryType(QosClassQueryType.getQosClassQueryType(reportNode.getString("policy")));
                                            }
                                            break;
                                        default:
                                            // Any type not listed above reads only chartType
                                            // besides the serial. It gets no range, dates,
                                            // interface or direction.
                                            qosReportParams = new QosReportParams(serial);
                                            final String chartType = reportNode.getString("chartType");
                                            qosReportParams.setChartType(chartType);
                                            break;
                                    }
                                    // This step runs after the switch, so it adds to the params
                                    // already built for this type. isBandwidth defaults to true.
                                    if (QosReportType.DEVICE_INTERFACE_BANDWIDTH_UTILIZATION.equals(qosReportType)) {
                                        final boolean isViewBandwidth = reportNode.getBoolean("isBandwidth", true);
                                        qosReportParams.setIsViewBandwidth(isViewBandwidth);

                                        final String binDurationDisplayName = reportNode.getString("binDuration", ManualBinDuration.AUTO_BIN.getDisplayName());
                                        final ManualBinDuration binDuration = ManualBinDuration.getBinDurationFromDisplayName(binDurationDisplayName);
                                        // A bin duration display name that does not resolve falls
                                        // back to AUTO_BIN instead of failing.
                                        if (binDuration != null) {
                                            qosReportParams.setBinDuration(binDuration);
                                        } else {
                                            qosReportParams.setBinDuration(ManualBinDuration.AUTO_BIN);
                                        }
                                    }
                                } catch (NoSuchObjectException e) {
                                    LOGGER.error(e.getMessage(), e);
                                    continue;
                                }
                                // start and end are nonzero only for CUSTOM reports in the three
                                // single-device groups. Comparison reports and non-custom ranges
                                // pass Date(0) for both, and their real window lives in the
                                // params.
                                final QosReport qosReport = new QosReport(qosReportType, reportName, new Date(start), new Date(end), qosReportParams);
                                reports.add(qosReport);
                                break;
                            }
                            case ROUTING: {
                                RoutingReportType routingReportType = null;
                                RoutingReportParams routingReportParams = null;
                                long routingStart = 0, routingEnd = 0;
                                try {
                                    routingReportType = RoutingReportType.valueOf(reportNode.getString("reportType"));
                                    routingReportParams = null;
                                    routingStart = 0;
                                    routingEnd = 0;
                                } catch (NoSuchObjectException e) {
                                    LOGGER.error(e.getMessage(), e);
                                    continue;
                                }
                                try {
                                    String deviceSerial = "";
                                    DeviceSerial serial = null;
                                    // Without a stored serial, the routing params get a null
                                    // serial, not an empty DeviceSerial as in the QOS and FLOW
                                    // branches.
                                    if (reportNode.hasString("deviceSerial")) {
                                        deviceSerial = reportNode.getString("deviceSerial");
                                        serial = new DeviceSerial(deviceSerial);
                                    }
                                    // The routing range has no default. It must be stored as a
                                    // ReportRange name.
                                    final String range = reportNode.getString("range");
                                    routingReportParams = new RoutingReportParams(serial);
                                    routingReportParams.setReportRange(ReportRange.valueOf(range));
                                    if (routingReportParams.getReportRange().equals(ReportRange.CUSTOM)) {
                                        final long start = reportNode.getLong("start");
                                        final long end = reportNode.getLong("end");
                                        final Date startDate = Calendar.getInstance().getTime();
                                        startDate.setTime(start);
                                        routingReportParams.setStartDate(startDate);
                                        final Date endDate = Calendar.getInstance().getTime();
                                        endDate.setTime(end);
                                        routingReportParams.setEndDate(endDate);
                                    }
                                } catch (NoSuchObjectException e) {
                                    LOGGER.error(e.getMessage(), e);
                                    continue;
                                }
                                // routingStart and routingEnd are never assigned after being
                                // zeroed, so every routing report is built with Date(0) for both.
                                // For CUSTOM, the real window is only in the params.
                                final RoutingReport routingReport = new RoutingReport(routingReportType, reportName, new Date(routingStart), new Date(routingEnd), routingReportParams);
                                reports.add(routingReport);
                                break;
                            }
                            case FLOW: {
                                ReportTypeDto netFlowReportType;
                                try {
                                    final String type = reportNode.getString("reportType");
                                    // A null result means the stored name matches neither a
                                    // current type nor a remapped one. The report is skipped with
                                    // a warning instead of failing the load.
                                    netFlowReportType = ReportTypeDto.getEnumOrRemappedEnumFromName(type);
                                    if(netFlowReportType == null) {
                                        LOGGER.warn("Report type {} not found for saved report \"{}\". Ignoring...", type, reportName);
                                        // Report no longer exists.
                                        continue;
                                    }
                                } catch (NoSuchObjectException e) {
                                    LOGGER.error(e.getMessage(), e);
                                    continue;
                                }
                                NetFlowReportParams netFlowReportParams = null;

                                long start = 0;
                                long end = 0;

                                ReportDefinition reportDefinition = null;
                                try {
                                    String deviceSerial = reportNode.getString("deviceSerial", "");
                                    String deviceInterface = reportNode.getString("deviceInterface", "");
                                    String direction = reportNode.getString("direction", "");
                                    final String displayFilterName = reportNode.getString("displayFilterName", "");
                                    final String displayFilterUUID = reportNode.getString("displayFilterUUID", "");

                                    final String range = reportNode.getString("range", "");
                                    final String flexFilters = reportNode.getString("flexFilters", "");

                                    // An absent serial becomes new DeviceSerial("") rather than
                                    // null.
                                    final DeviceSerial serial = new DeviceSerial(deviceSerial);
                                    netFlowReportParams = new NetFlowReportParams(serial);
                                    // The range has no usable default here. ReportRange.valueOf
                                    // throws IllegalArgumentException for an empty or unknown
                                    // name, and the outer catch then fails the whole call rather
                                    // than skipping this report.
                                    netFlowReportParams.setReportRange(ReportRange.valueOf(range));
                                    netFlowReportParams.setFlexSearchString(flexFilters);
                                    // The base filter is read from the node by
                                    // BaseFilterConversionUtils, with PacketErrorHandler's default
                                    // handler.
                                    BaseFilterConversionUtils.setBaseFilter(netFlowReportParams, reportNode, PacketErrorHandler.getDefault());
                                    // The flow technology is set only when stored. Otherwise the
                                    // params keep whatever default they were built with.
                                    if (reportNode.hasString("flowTechType")) {
                                        final String flowTechType = reportNode.getString("flowTechType", FlowTechnologyType.NETFLOW.getDisplayName());
                                        final FlowTechnologyType typeFromDisplayName = FlowTechnologyType.getTypeFromDisplayName(flowTechType);
                                        if (typeFromDisplayName != null) {
                                            netFlowReportParams.setFlowTechType(typeFromDisplayName);
                                        } else {
                                            // An unknown flow technology name is not skipped; it
                                            // fails the whole call through the outer catch.
                                            throw new IllegalArgumentException("Invalid flow technology type: " + flowTechType);
                                        }
                                    }
                                    // The remap happens after the node is read but before the
                                    // report is built. TOP_APPS_PERF is therefore never the type
                                    // of a returned report.
                                    if (netFlowReportType == ReportTypeDto.TOP_APPS_PERF) {
                                        netFlowReportType = ReportTypeDto.AVC_NBAR_APPLICATION;
                                    }

                                    if(netFlowReportParams.getReportRange().equals(ReportRange.CUSTOM)) {
                                        // Unlike the QOS and ROUTING branches, missing start or
                                        // end here default to 0 instead of being required.
                                        start = reportNode.getLong("start", 0);
                                        end = reportNode.getLong("end", 0);
                                        final Date startDate = java.util.Calendar.getInstance().getTime();
                                        startDate.setTime(start);
                                        netFlowReportParams.setStartDate(startDate);
                                        final Date endDate = java.util.Calendar.getInstance().getTime();
                                        endDate.setTime(end);
                                        netFlowReportParams.setEndDate(endDate);
                                    }

                                    netFlowReportParams.setDeviceInterface(deviceInterface);
                                    netFlowReportParams.setDirection(direction);

                                    final String dataTypeToDisplay = reportNode.getString("dataTypeToDisplay", "");
                                    netFlowReportParams.setDataTypeToDisplay(dataTypeToDisplay);

                                    final String chartType = reportNode.getString("chartType", ChartType.AGGREGATION.getDisplayName());
                                    netFlowReportParams.setChartType(chartType);

                                    // The dynamic definition is read only for DYNAMIC reports.
                                    // Other FLOW report types ignore any dynamicReportDefinition
                                    // child.
                                    if (netFlowReportType == ReportTypeDto.DYNAMIC && reportNode.hasChild("dynamicReportDefinition")) {

                                        final PropNode dynamicReportNode = reportNode.getChild("dynamicReportDefinition");

                                        // This flow technology is read separately from the one
                                        // above. It defaults to NETFLOW and fails the call when
                                        // unknown.
                                        final String flowTechTypeString = dynamicReportNode.getString("flowTechType", FlowTechnologyType.NETFLOW.getDisplayName());
                                        final FlowTechnologyType typeFromDisplayName = FlowTechnologyType.getTypeFromDisplayName(flowTechTypeString);
                                        if (typeFromDisplayName == null) {
                                            throw new IllegalArgumentException("Invalid flow technology type: " + flowTechTypeString);
                                        }

                                        // sortByOptions
                                        final List<TotalDataSortBy> sortByOptions = new ArrayList<>();
                                        if (dynamicReportNode.hasChild("sortByOptions")) {
                                            final PropNode sortByOptionsNode = dynamicReportNode.getChild("sortByOptions");
                                            // Options are taken from child node names in child
                                            // order, so the stored order is the order the options
                                            // are offered.
                                            for (final PropNode sortByOption : sortByOptionsNode.getChildren()) {
                                                final TotalDataSortBy sortBy = TOTAL_DATA_SORT_BY_STRINGER.fromString(sortByOption.getName());
                                                sortByOptions.add(sortBy);
                                            }
                                        }

                                        // defaultSortBy
                                        final String defaultSortBy = dynamicReportNode.getString("defaultSortBy", TOTAL_DATA_SORT_BY_STRINGER.toString(TotalDataSortBy.BIT_RATE));
                                        final TotalDataSortBy defaultTotalDataSortBy = TOTAL_DATA_SORT_BY_STRINGER.fromString(defaultSortBy);


                                        final boolean isAndProcessing = dynamicReportNode.getBoolean("isAndProcessing", true);
                                        final boolean includeAggregationTypes = dynamicReportNode.getBoolean("includeAggregationTypes", true);


                                        // flexAggregationType
                                        final PropNode flexAggregationTypeNode = dynamicReportNode.getChild("flexAggregationType");

                                        // The key template determines both the key maker and which
                                        // fields are derived.
                                        final Template keyTemplate = getTemplate(flexAggregationTypeNode);

                                        // Only key fields that
                                        // DerivedKeyFieldFlexDataRecordExtractors supports are
                                        // treated as derived. Key template fields outside that set
                                        // are left to the key maker as plain fields.
                                        final Set<InfoElementId> derivedInfoElementIds = CollectionUtils.setIntersection(DerivedKeyFieldFlexDataRecordExtractors.getSupportedInfoElementIds(), keyTemplate.getInfoElementIds());

                                        final FlexKeyMaker aggregationType = new FlexKeyMakerFlexibleImpl(keyTemplate, derivedInfoElementIds);

                                        // aggregatedTemplate
                                        final PropNode aggregatedTemplateNode = dynamicReportNode.getChild("aggregatedTemplate");
                                        final Template aggregatedTemplate = getTemplate(aggregatedTemplateNode);

                                        // flexAggregationDefinition
                                        final PropNode flexAggregationDefinitionNode = dynamicReportNode.getChild("flexAggregationDefinition");
                                        final FlexAggregationAlgorithmDefinition flexAggregationDefinition = getFlexAggregationDefinition(flexAggregationDefinitionNode);

                                        // A null default lets an absent value be told apart. The
                                        // interval type is then left unset on the definition
                                        // rather than forced to a value.
                                        final String flexIntervalDataTypeString = dynamicReportNode.getString("flexIntervalDataType", null);
                                        final FlexIntervalDataType flexIntervalDataType = flexIntervalDataTypeString != null ? FLEX_INTERVAL_DATA_TYPE_STRINGER.fromString(flexIntervalDataTypeString) : null;

                                        final boolean useDataDirection = dynamicReportNode.getBoolean("useDataDirection", true);

                                        // The default direction is stored through
                                        // DATA_DIRECTION_STRINGER and defaults to OUTBOUND.
                                        final DataDirection dataDirection = DATA_DIRECTION_STRINGER.fromString(dynamicReportNode.getString("defaultDataDirection", DATA_DIRECTION_STRINGER.toString(DataDirection.OUTBOUND)));

                                        final boolean showTotals = dynamicReportNode.getBoolean("showTotals", true);

                                        final List<ChartType> chartAggregationTypes;
                                        // An absent child means both TIME_SERIES and AGGREGATION.
                                        // A present child keeps only names that resolve, so a
                                        // present but unresolvable or empty child yields an empty
                                        // list, not the default.
                                        if (dynamicReportNode.hasChild("chartAggregationTypes")) {
                                            chartAggregationTypes = new ArrayList<>();

                                            final PropNode chartAggregationTypesNode = dynamicReportNode.getChild("chartAggregationTypes");
                                            for (final PropNode chartAggregationTypeNode : chartAggregationTypesNode.getChildren()) {
                                                final ChartType aggregationChartType = CHART_TYPE_STRINGER.fromString(chartAggregationTypeNode.getName());
                                                if (aggregationChartType != null) {
                                                    chartAggregationTypes.add(aggregationChartType);
                                                }
                                            }
                                        } else {
                                            // Arrays.asList gives a fixed-size list, so code
                                            // holding this default cannot add or remove chart
                                            // types.
                                            chartAggregationTypes = Arrays.asList(ChartType.TIME_SERIES, ChartType.AGGREGATION);
                                        }

                                        // displayInfoElementIds is fetched with getChild, not
                                        // getOrAddChild, unlike displayNamesMapping below. It is
                                        // treated as required, while the mapping may be absent.
                                        final PropNode displayInfoElementIdsNode = dynamicReportNode.getChild("displayInfoElementIds");
                                        final List<InfoElementId> displayInfoElementIds = new ArrayList<>();

                                        for (final PropNode childNode : displayInfoElementIdsNode.getChildren()) {
                                            final InfoElementId infoElementId = getInfoElementId(childNode);

                                            displayInfoElementIds.add(infoElementId);
                                        }

                                        // Children without a "mapping" string are ignored. If two
                                        // children resolve to the same InfoElementId, the later
                                        // one overwrites the earlier in the map.
                                        final PropNode displayNamesMappingNode = dynamicReportNode.getOrAddChild("displayNamesMapping");
                                        final Map<InfoElementId, String> displayNames = new HashMap<>();
                                        for (final PropNode childNode : displayNamesMappingNode.getChildren()) {
                                            final InfoElementId infoElementId = getInfoElementId(childNode);
                                            if (childNode.hasString("mapping")) {
                                                final String mapping = childNode.getString("mapping");
                                                displayNames.put(infoElementId, mapping);
                                            }
                                        }


                                        // The definition is built with its required fields first.
                                        // The remaining fields are set afterwards, and the flex
                                        // interval type is set only when one was stored.
                                        reportDefinition = new ReportDefinition(reportName, null,
                                                netFlowReportType,
                                                typeFromDisplayName,
                                                sortByOptions,
                                                defaultTotalDataSortBy,
                                                isAndProcessing,
                                                includeAggregationTypes
                                                );

                                        reportDefinition.setDefaultDataDirection(dataDirection);
                                        reportDefinition.setUseDataDirection(useDataDirection);
                                        reportDefinition.setShowTotals(showTotals);

                                        // Only one dataset, built from the flex key maker, is
                                        // attached.
                                        reportDefinition.setDatasetDefinitions(new DatasetDefinition(aggregationType));
                                        reportDefinition.setAggregatedTemplate(aggregatedTemplate);
                                        reportDefinition.setAggregationDefinition(flexAggregationDefinition);
                                        reportDefinition.setChartAggregationTypes(chartAggregationTypes);
                                        reportDefinition.setDisplayInfoElementIds(displayInfoElementIds);
                                        reportDefinition.setDisplayNames(displayNames);

                                        if (flexIntervalDataType != null) {
                                            reportDefinition.setFlexIntervalDataType(flexIntervalDataType);
                                        }
                                    }

                                    if (!displayFilterName.isEmpty()) {
                                        // The UUID is parsed only when a filter name is stored. A
                                        // name with an empty or malformed UUID makes
                                        // UUID.fromString throw, which fails the whole call.
                                        netFlowReportParams.setDisplayFilter(NFDisplayFilter.newInstance(displayFilterName, UUID.fromString(displayFilterUUID), new ArrayList<>(), null, false));
                                    } else {
                                        // Without a stored filter name, a filter named "No Display
                                        // Filtering" is set, so the params always end up with a
                                        // display filter.
                                        netFlowReportParams.setDisplayFilter(NFDisplayFilter.newInstance("No Display Filtering"));
                                    }
                                    // The TAGS child is reached through getOrAddChild, so a
                                    // missing TAGS node is not an error. Nodes with no children
                                    // skip the lookup entirely.
                                    if (!reportNode.getChildren().isEmpty()) {
                                        final PropNode tagNode = reportNode.getOrAddChild("TAGS");
                                        if (tagNode.hasString("tags")) {
                                            final String tags = tagNode.getString("tags");
                                            netFlowReportParams.setTagFilters(tags);
                                        }
                                    }
                                } catch (NoSuchObjectException e) {
                                    LOGGER.error(e.getMessage(), e);
                                    continue;
                                }

                                NetFlowTimeSeriesReport report = null;

                                // A DYNAMIC report whose node has no dynamicReportDefinition child
                                // leaves reportDefinition null, so no report is built and it is
                                // dropped from the result without a log line.
                                if (netFlowReportType != ReportTypeDto.DYNAMIC) {
                                    report = new NetFlowTimeSeriesReport(netFlowReportType, reportName, new Date(start), new Date(end), netFlowReportParams);
                                } else if (reportDefinition != null) {
                                    report = new NetFlowTimeSeriesReport(reportDefinition, reportName, new Date(start), new Date(end), netFlowReportParams);
                                }

                                if (report != null) {
                                    // A report stored without an id gets a fresh random UUID on
                                    // every load, so its id is not stable across calls.
                                    final String id = reportNode.getString("id", UUID.randomUUID().toString());
                                    report.setId(id);
                                    reports.add(report);
                                }
                                break;
                            }
                            // Technologies without a branch here fail the whole call.
                            default:
                                throw new IllegalArgumentException("Unsupported technology type: " + technology);
                        }
                    }
                }
            }
            // Every report returned by this method carries the canned flag FALSE.
            for (final CustomReport report : reports) {
                report.setIsCannedReportFlag(Boolean.FALSE);
            }
            return reports;
        } catch (final Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

}
