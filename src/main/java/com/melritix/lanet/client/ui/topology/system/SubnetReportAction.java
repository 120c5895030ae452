/*
 * Swing action that opens a flow-report drill-down for one IPv4 subnet, covering the 15 minutes up
 * to the resolver's timestamp. On each click it builds report parameters with the all-devices
 * serial. It fills their device list from the historical info of devices that own the interfaces
 * the topology controller finds nearest the subnet. It adds a flex filter derived from the subnet
 * and the current flex search. It then hands the parameters, with the definition for the
 * configured report type, to ClientNetFlowReportUtils.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.netflow.controller.command.helper.FlowSegmentUtilities;
import com.melritix.lanet.client.core.topology.netflow.model.FlowSegmentInterfaceEndPoint;
import com.melritix.lanet.client.core.topology.netflow.model.FlowSegmentSubnetEndPoint;
import com.melritix.lanet.client.ui.netflow.reporting.ClientNetFlowReportUtils;
import com.melritix.lanet.client.ui.netflow.reporting.NFReportAction;
import com.melritix.lanet.client.ui.netflow.reporting.NetFlowDrillDownUtils2;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportParameters;
import com.melritix.lanet.common.core.netflow.report.ReportConfigurationManager;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntry;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.netflow.DataDirection;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.util.TimestampResolver;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SubnetReportAction extends AbstractAction implements NFReportAction {

    private static final Logger LOGGER = LogManager.getLogger();
    private final Ipv4Subnet subnet;
    private final ClientServices clientServices;
    /**
     * A private instance per action, used only to turn reportType into a report definition when
     * the action runs.
     */
    private ReportConfigurationManager reportManager;
    private ReportTypeDto reportType;
    private NetflowSystemTopologyController systemTopologyController;

    private final TimestampResolver queryTimeResolver;
    private final FlowTechnologyType flowTechnologyType;

    private final FlexFilterEvaluator flexFilterEvaluator;

    /**
     * Unlike the other arguments it is not null-checked; it is passed as-is to getFlexFilterPair.
     */
    private final String currentFlexSearch;

    /**
     * Every argument except currentFlexSearch is validated as non-null before any field is set.
     */
    public SubnetReportAction(final Ipv4Subnet subnet, final ClientServices aClientServices, final NetflowSystemTopologyController systemTopologyController, final ReportTypeDto reportType, final TimestampResolver queryTimeResolver, final FlowTechnologyType flowTechnologyType, final String currentFlexSearch) {
        ValidationUtils.checkNull(subnet);
        ValidationUtils.checkNull(aClientServices);
        ValidationUtils.checkNull(reportType);
        ValidationUtils.checkNull(systemTopologyController);
        ValidationUtils.checkNull(queryTimeResolver);
        ValidationUtils.checkNull(flowTechnologyType);

        this.subnet = subnet;
        this.clientServices = aClientServices;
        this.reportType = reportType;
        this.systemTopologyController = systemTopologyController;
        this.queryTimeResolver = queryTimeResolver;
        this.flowTechnologyType = flowTechnologyType;
        this.currentFlexSearch = currentFlexSearch;

        this.reportManager = new ReportConfigurationManager();
        // The evaluator is fetched once here and reused on every click.
        this.flexFilterEvaluator = clientServices.getFlexFilterEvaluator();
    }

    @Override
    public void actionPerformed(final ActionEvent ae) {

        // set a preset report range of 15 minutes
        final long endTime = queryTimeResolver.getTimestamp();
        // The window is recomputed on each click. For example, a resolver timestamp of
        // 1,000,000,000 ms gives a start of 999,100,000 ms, because 15 × 60 × 1000 = 900,000.
        final Date endDate = new Date(endTime);
        final Date startDate = new Date(endDate.getTime() - (15 * 60 * 1000L)); // 15 min

        // The parameters carry the all-devices serial, while the specific devices found below go
        // in through setDevices.
        final DeviceSerial deviceSerial = ReportingConstants.ALL_DEVICES_SERIAL;

        final NetFlowReportParameters defaultParams = new NetFlowReportParameters(deviceSerial, startDate, endDate);
        defaultParams.setReportRange(ReportRange.CUSTOM);
        defaultParams.setChartType(ChartType.TIME_SERIES);
        defaultParams.setDirection(DataDirection.INBOUND_AND_OUTBOUND);
        defaultParams.setFlowTechnologyType(flowTechnologyType);

        InterfaceId interfaceId = null;
        HistoricalDeviceInfo2 globalDeviceInfo = null;
        final List<HistoricalDeviceInfo2> devices = new ArrayList<>();

        // The subnet is wrapped as a flow-segment endpoint so the controller's topology can be
        // searched for the interfaces next to it.
        final List<FlowSegmentInterfaceEndPoint> nearestInterfaces = FlowSegmentUtilities.getNearestInterfaces(new FlowSegmentSubnetEndPoint(subnet), systemTopologyController);

        // If no interface is nearest, the device list stays empty and is still set on the
        // parameters.
        if (!nearestInterfaces.isEmpty()) {
            for (final FlowSegmentInterfaceEndPoint interfaceEndpoint : nearestInterfaces) {
                interfaceId = interfaceEndpoint.getInterfaceId();

                // Devices without historical info are logged and skipped, not treated as fatal.
                // Two nearest interfaces on the same device add that device's info twice, since
                // nothing removes duplicates.
                if (!clientServices.getHistoricalDeviceInfoService().hasHistoricalDeviceInfo(interfaceId.getDeviceSerial())) {
                    LOGGER.error("Historical device information for " + interfaceId.getDeviceSerial() + " does not exist.");
                    continue;
                }
                globalDeviceInfo = clientServices.getHistoricalDeviceInfoService().getHistoricalDeviceInfo(interfaceId.getDeviceSerial());
                devices.add(globalDeviceInfo);
            }
        }

        defaultParams.setDevices(devices);

        final Pair<FlexFilterEntry, String> flexFilterPair = NetFlowDrillDownUtils2.getFlexFilterPair(subnet, flexFilterEvaluator, currentFlexSearch);
        // A null pair leaves both the base filter and the flex search string unset, so the report
        // opens without a subnet filter.
        if (flexFilterPair != null) {
            defaultParams.setBaseFilter2(flexFilterPair.getFirst());
            defaultParams.setFlexSearchString(flexFilterPair.getSecond());
        }
        // The report definition is looked up at click time from the report type fixed at
        // construction.
        ClientNetFlowReportUtils.drillDownToFlexReport(clientServices, this.reportManager.getReportDefinition(this.reportType), defaultParams);
    }

}
