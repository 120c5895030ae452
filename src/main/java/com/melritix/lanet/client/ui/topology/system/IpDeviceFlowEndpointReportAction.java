/*
 * Opens a NetFlow flex report for one device, filtered to a list of IP address ranges, over the
 * fifteen minutes ending at a timestamp whose source is chosen in the constructor. The constructor
 * looks up the NetFlow device controller for the serial through the controller mediator. When one
 * exists, the end time comes from an NFDeviceLastCachedDataTimestampResolver over the DEVICE view;
 * otherwise a warning is logged and the time service resolver is used. actionPerformed builds the
 * report parameters, including the flow technology type, and drills down only when a device serial
 * was given.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFControllerType;
import com.melritix.lanet.client.core.netflow.controller.NFDeviceController;
import com.melritix.lanet.client.core.netflow.data.NFDeviceLastCachedDataTimestampResolver;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.reporting.ClientNetFlowReportUtils;
import com.melritix.lanet.client.ui.netflow.reporting.NFReportAction;
import com.melritix.lanet.client.ui.netflow.reporting.NetFlowDrillDownUtils2;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportParameters;
import com.melritix.lanet.common.core.netflow.report.ReportConfigurationManager;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntry;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.netflow.DataDirection;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.topology.netflow.FlowEndPoint;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.commons.util.TimestampResolver;
import com.melritix.lanet.commons.util.TimestampResolvers;

import java.awt.event.ActionEvent;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IpDeviceFlowEndpointReportAction extends AbstractAction implements NFReportAction {
    private static final Logger LOGGER = LogManager.getLogger();

    private final List<IpAddressRange> ipAddressRangeList;
    private final ClientServices clientServices;
    private ReportConfigurationManager reportManager;
    private ReportTypeDto reportType;
    private DeviceSerial deviceSerial;
    /**
     * Chosen once in the constructor and never replaced, so every click uses the same source of
     * end times.
     */
    private final TimestampResolver queryTimeResolver;
    private final FlowTechnologyType flowTechnologyType;
    private FlexFilterEvaluator flexFilterEvaluator;
    private String currentFlexSearch;

    /**
     * serial and currentFlexSearch are not passed to ValidationUtils.checkNull.
     */
    public IpDeviceFlowEndpointReportAction(DeviceSerial serial, FlowEndPoint<?> flowSegmentFlowEndPoint,
                                            List<IpAddressRange> ipRangeList, ClientServices clientServices,
                                            ReportTypeDto reportType,
                                            FlowTechnologyType flowTechnologyType, String currentFlexSearch) {
        ValidationUtils.checkNull(ipRangeList);
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(reportType);
        ValidationUtils.checkNull(flowSegmentFlowEndPoint);
        ValidationUtils.checkNull(flowTechnologyType);
        this.ipAddressRangeList = ipRangeList;
        this.clientServices = clientServices;
        this.reportType = reportType;
        this.deviceSerial = serial;
        this.currentFlexSearch = currentFlexSearch;
        flexFilterEvaluator = this.clientServices.getFlexFilterEvaluator();
        TimeService timeService = clientServices.getTimeService();
        // The cast relies on the mediator returning an NFDeviceController for
        // NFControllerType.DEVICE; a null result selects the fallback branch below.
        NFDeviceController deviceController = (NFDeviceController) clientServices.getNFControllerMediator().
                getController(NFControllerType.DEVICE, serial);
        if (deviceController != null) {
            // Built from the DEVICE view id, the device controller and the time service; it
            // supplies the end time for each report opened by this action.
            this.queryTimeResolver = new NFDeviceLastCachedDataTimestampResolver(NFViewId.getInstance(NFViewId.Type.DEVICE), deviceController, timeService);
        } else {
            LOGGER.warn("Device controller for " + serial.getSerialString() + " not found. Using current time for drill down reports.");
            // Fallback when the serial has no device controller: the end time comes from the time
            // service, as the warning above states.
            this.queryTimeResolver = TimestampResolvers.getTimeServiceTimestampResolver(timeService);
        }
        this.flowTechnologyType = flowTechnologyType;
        reportManager = new ReportConfigurationManager();
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        // Resolved per click, so a later click can get a different window from the same resolver.
        long endTime = this.queryTimeResolver.getTimestamp();
        Date endDate = new Date(endTime);
        Date startDate = new Date(endDate.getTime() - 15 * 60 * 1000);

        // The parameters are built before the serial check, so with a null serial they are created
        // and then dropped.
        NetFlowReportParameters defaultParams = new NetFlowReportParameters(deviceSerial, startDate, endDate);

        defaultParams.setReportRange(ReportRange.CUSTOM);
        defaultParams.setChartType(ChartType.TIME_SERIES);
        defaultParams.setDirection(DataDirection.INBOUND_AND_OUTBOUND);
        defaultParams.setFlowTechnologyType(this.flowTechnologyType);
        // A null serial skips both the filter and the drill-down, leaving the click without
        // effect.
        if (this.deviceSerial != null) {
            // The filter comes from the IP range list together with the flex search that was
            // current when the action was created.
            Pair<FlexFilterEntry, String> flexFilterPair = NetFlowDrillDownUtils2.getFlexFilterPair(ipAddressRangeList, flexFilterEvaluator, this.currentFlexSearch);
            if (flexFilterPair != null) {
                defaultParams.setBaseFilter2(flexFilterPair.getFirst());
                defaultParams.setFlexSearchString(flexFilterPair.getSecond());
            }
            // The report definition is looked up from reportType at click time through the manager
            // created in the constructor.
            ClientNetFlowReportUtils.drillDownToFlexReport(clientServices, reportManager.getReportDefinition(reportType), defaultParams);
        }
    }
}
