/*
 * Opens a NetFlow flex report for one device, filtered to a single IP address, over the fifteen
 * minutes ending at the time from a caller-supplied TimestampResolver. The constructor stores its
 * inputs and fetches the flex filter evaluator once. actionPerformed resolves the window and sets
 * range, chart type, direction and flow technology type. Only when a device serial is present does
 * it build a flex filter from the address and info element id and pass everything to
 * ClientNetFlowReportUtils.drillDownToFlexReport.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.reporting.ClientNetFlowReportUtils;
import com.melritix.lanet.client.ui.netflow.reporting.NFReportAction;
import com.melritix.lanet.client.ui.netflow.reporting.NetFlowDrillDownUtils2;
import com.melritix.lanet.common.core.netflow.filter.display.DisplayFilterUtils;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportParameters;
import com.melritix.lanet.common.core.netflow.report.ReportConfigurationManager;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntry;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.netflow.DataDirection;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.util.TimestampResolver;

import java.awt.event.ActionEvent;
import java.util.Date;

import javax.swing.AbstractAction;

public class IpDeviceFlowReportAction extends AbstractAction implements NFReportAction {

    private final ClientServices clientServices;
    private FlexFilterEvaluator flexFilterEvaluator;
    private ReportConfigurationManager reportManager;
    private ReportTypeDto reportType;
    private DeviceSerial deviceSerial;
    private IpAddress ipAddress;
    private InfoElementId infoElementId;
    private final TimestampResolver queryTimeResolver;
    private final FlowTechnologyType flowTechnologyType;

    /**
     * serial and infoElementId are not passed to ValidationUtils.checkNull; infoElementId goes to
     * getFlexFilterPair as given.
     */
    public IpDeviceFlowReportAction(DeviceSerial serial, IpAddress ipAddress, InfoElementId infoElementId, ClientServices clientServices,
                                    ReportTypeDto reportType, TimestampResolver queryTimeResolver,
                                    FlowTechnologyType flowTechnologyType) {
        ValidationUtils.checkNull(ipAddress);
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(reportType);
        ValidationUtils.checkNull(queryTimeResolver);
        ValidationUtils.checkNull(flowTechnologyType);
        this.ipAddress = ipAddress;

        this.infoElementId = infoElementId;
        this.clientServices = clientServices;
        this.reportType = reportType;
        this.deviceSerial = serial;
        this.queryTimeResolver = queryTimeResolver;
        this.flowTechnologyType = flowTechnologyType;
        this.flexFilterEvaluator = this.clientServices.getFlexFilterEvaluator();

        reportManager = new ReportConfigurationManager();
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        // Read on each click, so the window tracks the resolver at the moment the action fires.
        long endTime = this.queryTimeResolver.getTimestamp();
        Date endDate = new Date(endTime);
        // Subtracting 900,000 ms (15 * 60 * 1000) puts the start fifteen minutes before the end,
        // e.g. end 08:45:00 gives start 08:30:00.
        Date startDate = new Date(endDate.getTime() - 15 * 60 * 1000);

        NetFlowReportParameters defaultParams = new NetFlowReportParameters(deviceSerial, startDate, endDate);
        defaultParams.setReportRange(ReportRange.CUSTOM);
        defaultParams.setChartType(ChartType.TIME_SERIES);
        defaultParams.setDirection(DataDirection.INBOUND_AND_OUTBOUND);
        defaultParams.setFlowTechnologyType(this.flowTechnologyType);
        // Without a device serial nothing below runs, and the parameters built above are dropped.
        if (this.deviceSerial != null) {
            DisplayFilterUtils.createIpAddressEditableFilter("Flow Dashboard Report Filter", ipAddress);
            // This overload takes the address, the info element id and the evaluator with no prior
            // search string, unlike the range-based overload used by the endpoint actions.
            Pair<FlexFilterEntry, String> flexFilterPair = NetFlowDrillDownUtils2.getFlexFilterPair(ipAddress, infoElementId, flexFilterEvaluator);
            // A null pair leaves the parameters without a base filter or flex search string.
            if (flexFilterPair != null) {
                defaultParams.setBaseFilter2(flexFilterPair.getFirst());
                defaultParams.setFlexSearchString(flexFilterPair.getSecond());
            }
            // reportType is resolved to a definition here, at click time, by the manager created
            // in the constructor.
            ClientNetFlowReportUtils.drillDownToFlexReport(clientServices, reportManager.getReportDefinition(reportType), defaultParams);
        }
    }
}
