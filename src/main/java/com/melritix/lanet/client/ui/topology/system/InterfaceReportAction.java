/*
 * Opens a NetFlow flex report for one interface, covering the fifteen minutes that end at the time
 * given by a TimestampResolver. The constructor keeps the interface, services, report type and
 * resolver, and fetches the flex filter evaluator once. Each actionPerformed call then builds
 * NetFlowReportParameters for the interface's device and adds a flex filter derived from the
 * interface and the stored search string when one is produced. It passes the parameters with the
 * report definition to ClientNetFlowReportUtils.drillDownToFlexReport.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.reporting.ClientNetFlowReportUtils;
import com.melritix.lanet.client.ui.netflow.reporting.NetFlowDrillDownUtils2;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportParameters;
import com.melritix.lanet.common.core.netflow.report.ReportConfigurationManager;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntry;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.netflow.DataDirection;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.util.TimestampResolver;

import java.awt.event.ActionEvent;
import java.util.Date;

import javax.swing.AbstractAction;

public class InterfaceReportAction extends AbstractAction {

    private final InterfaceId interfaceId;
    private final ClientServices clientServices;
    private ReportConfigurationManager reportManager;
    private ReportTypeDto reportType;
    private final TimestampResolver queryTimeResolver;
    private final FlexFilterEvaluator flexFilterEvaluator;
    private String flexSearchString;

    /**
     * flexSearchString is the only argument not passed to ValidationUtils.checkNull, so it may
     * reach getFlexFilterPair as null.
     */
    public InterfaceReportAction(InterfaceId interfaceId, ClientServices clientServices, String flexSearchString,
                                 ReportTypeDto reportType, TimestampResolver queryTimeResolver) {
        ValidationUtils.checkNull(interfaceId);
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(reportType);
        ValidationUtils.checkNull(queryTimeResolver);

        this.interfaceId = interfaceId;
        this.clientServices = clientServices;
        this.reportType = reportType;
        this.queryTimeResolver = queryTimeResolver;
        this.flexSearchString = flexSearchString;

        reportManager = new ReportConfigurationManager();
        flexFilterEvaluator = this.clientServices.getFlexFilterEvaluator();
    }

    @Override
    public void actionPerformed(ActionEvent ae) {

        // The end time is resolved on every click rather than at construction, so repeated clicks
        // follow whatever time the resolver reports then.
        long endTime = this.queryTimeResolver.getTimestamp();
        Date endDate = new Date(endTime);
        // 15 * 60 * 1000 is 900,000 ms, so an end of 10:30:00 gives a start of 10:15:00.
        Date startDate = new Date(endDate.getTime() - 15 * 60 * 1000);

        DeviceSerial serialToQuery = this.interfaceId.getDeviceSerial();
        NetFlowReportParameters defaultParams = new NetFlowReportParameters(serialToQuery, startDate, endDate);
        defaultParams.setReportRange(ReportRange.CUSTOM);
        defaultParams.setDirection(DataDirection.INBOUND_AND_OUTBOUND);
        defaultParams.setChartType(ChartType.TIME_SERIES);

        // The pair's first element becomes the base filter and its second becomes the flex search
        // string of the parameters.
        Pair<FlexFilterEntry, String> flexFilterPair = NetFlowDrillDownUtils2.getFlexFilterPair(interfaceId, flexSearchString, clientServices.getHistoricalDeviceInfoService(), flexFilterEvaluator);
        // When no pair is produced, neither value is set and the parameters carry only device,
        // time window, range, direction and chart type.
        if (flexFilterPair != null) {
            defaultParams.setBaseFilter2(flexFilterPair.getFirst());
            defaultParams.setFlexSearchString(flexFilterPair.getSecond());
        }

        ClientNetFlowReportUtils.drillDownToFlexReport(clientServices, reportManager.getReportDefinition(reportType), defaultParams);
    }
}
