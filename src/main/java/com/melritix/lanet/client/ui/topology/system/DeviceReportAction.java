/*
 * A Swing action that opens a flex NetFlow report for one device over the 15 minutes ending at the
 * resolver's timestamp. The report shows inbound and outbound traffic as a time series and carries
 * over the previous flex search string. Unlike the no-filter action, it requires a device and sets
 * no technology types.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.reporting.ClientNetFlowReportUtils;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportParameters;
import com.melritix.lanet.common.core.netflow.report.ReportConfigurationManager;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.netflow.DataDirection;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.util.TimestampResolver;

import java.awt.event.ActionEvent;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractAction;

public class DeviceReportAction extends AbstractAction {

    private final DeviceSerial deviceSerial;
    private final ClientServices clientServices;
    private ReportConfigurationManager reportManager;
    private ReportTypeDto reportType;
    private final TimestampResolver queryTimeResolver;
    /**
     * The search string is not validated and is passed to the report parameters as given.
     */
    private final String prevFlexSearch;

    public DeviceReportAction(DeviceSerial deviceSerial,
                         ClientServices clientServices,
                         ReportTypeDto reportType,
                         TimestampResolver queryTimeResolver, String prevFlexSearch) {
        // The device is required here, so actionPerformed always opens the report without a null
        // check.
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(reportType);
        ValidationUtils.checkNull(queryTimeResolver);

        this.deviceSerial = deviceSerial;
        this.clientServices = clientServices;
        this.reportType = reportType;
        this.queryTimeResolver = queryTimeResolver;
        this.prevFlexSearch = prevFlexSearch;

        reportManager = new ReportConfigurationManager();
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        // The timestamp is resolved on each click, so repeated clicks can cover different windows.
        long endTime = queryTimeResolver.getTimestamp();;
        Date endDate = new Date(endTime);
        // The window is 15 minutes long. For example, an end of 1,800,000 ms gives a start of
        // 900,000 ms.
        Date startDate = new Date(endDate.getTime() - TimeUnit.MINUTES.toMillis(15));

        NetFlowReportParameters defaultParams = new NetFlowReportParameters(deviceSerial, startDate, endDate);
        defaultParams.setReportRange(ReportRange.CUSTOM);
        defaultParams.setDirection(DataDirection.INBOUND_AND_OUTBOUND);
        defaultParams.setChartType(ChartType.TIME_SERIES);
        // The earlier search is copied into the parameters, so the report opens with the same
        // filter.
        defaultParams.setFlexSearchString(prevFlexSearch);
        ClientNetFlowReportUtils.drillDownToFlexReport(clientServices, reportManager.getReportDefinition(reportType), defaultParams);
    }

}
