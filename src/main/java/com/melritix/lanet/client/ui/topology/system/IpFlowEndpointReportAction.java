/*
 * Opens a NetFlow flex report filtered to a list of IP address ranges, scoped with help from the
 * system topology. Each actionPerformed call starts with parameters for all devices over the
 * fifteen minutes ending at the resolver's time. It then asks FlowSegmentUtilities for the
 * interfaces nearest the flow endpoint in the topology controller. If the endpoint's connected
 * segment endpoint is an interface endpoint, the report is narrowed to the first nearest
 * interface's device and interface name. Otherwise, the historical device info of each nearest
 * interface's device is gathered into the parameters' device list. A flex filter built from the
 * ranges and the earlier search string is added before the drill-down.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.netflow.controller.command.helper.FlowSegmentUtilities;
import com.melritix.lanet.client.core.topology.netflow.model.FlowSegmentInterfaceEndPoint;
import com.melritix.lanet.client.ui.netflow.reporting.ClientNetFlowReportUtils;
import com.melritix.lanet.client.ui.netflow.reporting.NFReportAction;
import com.melritix.lanet.client.ui.netflow.reporting.NetFlowDrillDownUtils2;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportParameters;
import com.melritix.lanet.common.core.netflow.report.ReportConfigurationManager;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntry;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.netflow.DataDirection;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.topology.netflow.FlowEndPoint;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.util.TimestampResolver;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IpFlowEndpointReportAction extends AbstractAction implements NFReportAction {
    private static final Logger LOGGER = LogManager.getLogger();

    private final List<IpAddressRange> ipRanges;
    private final ClientServices clientServices;
    private final FlexFilterEvaluator flexFilterEvaluator;
    private ReportConfigurationManager reportManager;
    private ReportTypeDto reportType;
    /**
     * The controller and endpoint are kept so the nearest-interface lookup runs at click time
     * against the topology as it is then.
     */
    private NetflowSystemTopologyController systemTopologyController;
    private FlowEndPoint<?> flowSegmentFlowEndPoint;
    private final TimestampResolver queryTimeResolver;
    private final FlowTechnologyType flowTechnologyType;
    private String prevFlexSearch;

    /**
     * Every argument except prevFlexSearch is passed to ValidationUtils.checkNull.
     */
    public IpFlowEndpointReportAction(NetflowSystemTopologyController systemTopologyController, FlowEndPoint<?> flowSegmentFlowEndPoint,
                                      List<IpAddressRange> ipRanges,
                                      ClientServices clientServices, ReportTypeDto reportType,
                                      TimestampResolver queryTimeResolver,
                                      FlowTechnologyType flowTechnologyType,
                                      String prevFlexSearch) {
        ValidationUtils.checkNull(ipRanges);
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(reportType);
        ValidationUtils.checkNull(systemTopologyController);
        ValidationUtils.checkNull(flowSegmentFlowEndPoint);
        ValidationUtils.checkNull(queryTimeResolver);
        ValidationUtils.checkNull(flowTechnologyType);
        this.ipRanges = ipRanges;
        this.clientServices = clientServices;
        this.reportType = reportType;
        this.systemTopologyController = systemTopologyController;
        this.flowSegmentFlowEndPoint = flowSegmentFlowEndPoint;
        this.queryTimeResolver = queryTimeResolver;
        this.flowTechnologyType = flowTechnologyType;

        reportManager = new ReportConfigurationManager();
        flexFilterEvaluator = this.clientServices.getFlexFilterEvaluator();
        this.prevFlexSearch = prevFlexSearch;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        long endTime = this.queryTimeResolver.getTimestamp();
        Date endDate = new Date(endTime);
        Date startDate = new Date(endDate.getTime() - 15 * 60 * 1000);
        // ALL_DEVICES_SERIAL is the default scope; only the interface-endpoint branch below
        // replaces it with a single device serial.
        DeviceSerial deviceSerial = ReportingConstants.ALL_DEVICES_SERIAL;
        NetFlowReportParameters defaultParams = new NetFlowReportParameters(deviceSerial, startDate, endDate);

        defaultParams.setReportRange(ReportRange.CUSTOM);
        defaultParams.setChartType(ChartType.TIME_SERIES);
        defaultParams.setDirection(DataDirection.INBOUND_AND_OUTBOUND);
        defaultParams.setFlowTechnologyType(this.flowTechnologyType);

        //IP range... should we limit to the devices being traversed?
        List<FlowSegmentInterfaceEndPoint> nearestInterfaces = FlowSegmentUtilities.getNearestInterfaces(flowSegmentFlowEndPoint, systemTopologyController);
        InterfaceId interfaceId = null;
        HistoricalDeviceInfo2 globalDeviceInfo = null;

        // The list is set on the parameters even when empty. That happens when there are no
        // nearest interfaces, when the interface-endpoint branch is taken, or when no device had
        // historical info.
        List<HistoricalDeviceInfo2> devices = new ArrayList<HistoricalDeviceInfo2>();
        // With no nearest interfaces, the parameters keep ALL_DEVICES_SERIAL, no interface name
        // and an empty device list.
        if (!nearestInterfaces.isEmpty()) {
            if (flowSegmentFlowEndPoint.getConnectedToSegmentEndPoint() instanceof FlowSegmentInterfaceEndPoint) {
                // Only the first nearest interface is used here; any others in the list are
                // ignored.
                defaultParams.setDeviceSerial(nearestInterfaces.get(0).getDeviceSerial());
                defaultParams.setInterfaceName(nearestInterfaces.get(0).getInterfaceName());
            } else {
                // Each interface contributes its device's info; two interfaces on the same device
                // add that device's info twice, since nothing removes repeats.
                for (FlowSegmentInterfaceEndPoint interfaceEndpoint : nearestInterfaces) {
                    interfaceId = interfaceEndpoint.getInterfaceId();
                    // hasHistoricalDeviceInfo is checked before getHistoricalDeviceInfo, so
                    // devices without stored info are skipped rather than fetched.
                    if (clientServices.getHistoricalDeviceInfoService().hasHistoricalDeviceInfo(interfaceId.getDeviceSerial())) {
                        globalDeviceInfo = clientServices.getHistoricalDeviceInfoService().getHistoricalDeviceInfo(interfaceId.getDeviceSerial());
                        devices.add(globalDeviceInfo);
                    } else {
                        // The device is only logged and left out; the report still runs with the
                        // devices that were found.
                        LOGGER.error("Unable to retrieve historical device information for " + interfaceId.getDeviceSerial() + ".");
                    }
                }

            }
        }
        //add device DeviceInfo to parameters
        defaultParams.setDevices(devices);

        // The filter is built from the IP ranges plus the flex search passed in at construction.
        Pair<FlexFilterEntry, String> flexFilterPair = NetFlowDrillDownUtils2.getFlexFilterPair(ipRanges, flexFilterEvaluator, prevFlexSearch);
        if (flexFilterPair != null) {
            defaultParams.setBaseFilter2(flexFilterPair.getFirst());
            defaultParams.setFlexSearchString(flexFilterPair.getSecond());
        }
        // The report definition for reportType is looked up at click time and handed over with the
        // assembled parameters.
        ClientNetFlowReportUtils.drillDownToFlexReport(clientServices, reportManager.getReportDefinition(reportType), defaultParams);

    }
}
