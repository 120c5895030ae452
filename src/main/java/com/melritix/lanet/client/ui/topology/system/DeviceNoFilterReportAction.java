/*
 * A Swing action that opens a flex NetFlow report for one device, showing a time-series chart of
 * inbound and outbound traffic. The report covers the 15 minutes ending at the resolver's
 * timestamp and is limited to the given flow technology types, with no search filter. The serial
 * may be null; the action then builds the parameters but opens no report.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.reporting.ClientNetFlowReportUtils;
import com.melritix.lanet.client.ui.netflow.reporting.NFReportAction;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportParameters;
import com.melritix.lanet.common.core.netflow.report.ReportConfigurationManager;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.netflow.DataDirection;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.util.TimestampResolver;

import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractAction;

public class DeviceNoFilterReportAction extends AbstractAction implements NFReportAction {

    private final ClientServices clientServices;
    private ReportConfigurationManager reportManager;
    private ReportTypeDto reportType;
    private DeviceSerial deviceSerial;
    private final TimestampResolver queryTimeResolver;
    /**
     * This set must not be empty; it limits the report to these technology types.
     */
    private final Set<FlowTechnologyType> flowTechnologyTypes; 

    public DeviceNoFilterReportAction(DeviceSerial serial,
                         ClientServices clientServices,
                         ReportTypeDto reportType,
                         TimestampResolver queryTimeResolver,
                         FlowTechnologyType flowTechTypeName) {
        // A single technology type is wrapped in a one-element set, so both constructors share one
        // validation path.
        this(serial, clientServices, reportType, queryTimeResolver, Collections.singleton(flowTechTypeName));
    }

    public DeviceNoFilterReportAction(DeviceSerial serial,
            ClientServices clientServices,
            ReportTypeDto reportType,
            TimestampResolver queryTimeResolver,
            Set<FlowTechnologyType> flowTechnologyTypes) {

        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(reportType);
        ValidationUtils.checkNull(queryTimeResolver);
        // The serial is not validated, unlike the other arguments; actionPerformed checks it
        // instead.
        ValidationUtils.checkEmptyCollection(flowTechnologyTypes);

        this.clientServices = clientServices;
        this.reportType = reportType;
        this.deviceSerial = serial;
        this.queryTimeResolver = queryTimeResolver;
        this.flowTechnologyTypes = flowTechnologyTypes;

        this.reportManager = new ReportConfigurationManager();
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        // The end time comes from the resolver on each click, not from the moment the action was
        // built.
        long endTime = queryTimeResolver.getTimestamp();;
        Date endDate = new Date(endTime);
        // The start is 900,000 ms before the end. For example, an end of 1,000,000 ms gives a
        // start of 100,000 ms.
        Date startDate = new Date(endDate.getTime() - TimeUnit.MINUTES.toMillis(15));

        NetFlowReportParameters defaultParams = new NetFlowReportParameters(deviceSerial, startDate, endDate);
        defaultParams.setChartType(ChartType.TIME_SERIES);
        // The range is CUSTOM because the start and end dates are set explicitly above.
        defaultParams.setReportRange(ReportRange.CUSTOM);
        defaultParams.setDirection(DataDirection.INBOUND_AND_OUTBOUND);
        defaultParams.setFlowTechnologyTypes(flowTechnologyTypes);
        // Without a device the report is skipped, but the parameters are still built.
        if (deviceSerial != null) {
            ClientNetFlowReportUtils.drillDownToFlexReport(clientServices, reportManager.getReportDefinition(reportType), defaultParams);
        }
    }

}
