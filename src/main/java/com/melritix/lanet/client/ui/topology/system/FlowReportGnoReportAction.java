/*
 * Opens a NetFlow flex report covering the last fifteen minutes of traffic, filtered to one GNO's
 * IP address. The constructor prepares what each click reuses: a timestamp resolver built from the
 * NFSystem controller and the time service, a report configuration manager, and the flex filter
 * evaluator. On each action, the GNO is fetched by id. Start and end dates are derived from the
 * resolver's timestamp and placed into report parameters covering all devices. An address-based
 * filter is added when the GNO has an address. The result goes to the drill-down utility with the
 * report definition for the configured report type.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFSystemController;
import com.melritix.lanet.client.core.netflow.data.NFSystemLastCachedDataTimestampResolver;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.reporting.ClientNetFlowReportUtils;
import com.melritix.lanet.client.ui.netflow.reporting.NetFlowDrillDownUtils2;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportParameters;
import com.melritix.lanet.common.core.netflow.report.ReportConfigurationManager;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntry;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.netflow.DataDirection;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.topology.GenericNetworkObject;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.commons.util.TimestampResolver;

import java.awt.event.ActionEvent;
import java.util.Date;

import javax.swing.AbstractAction;

public class FlowReportGnoReportAction extends AbstractAction {

    private final GenericNetworkObjectId gnoId;
    private final ClientServices clientServices;
    private final FlexFilterEvaluator flexFilterEvaluator;
    private String currentFlexSearch;
    private ReportConfigurationManager reportManager;
    private ReportTypeDto reportType;
    private final TimestampResolver queryTimeResolver;

    public FlowReportGnoReportAction(GenericNetworkObjectId gnoId, NetflowSystemTopologyController systemTopologyController, ClientServices clientServices,
            ReportTypeDto reportType, String currentFlexSearch) {
        ValidationUtils.checkNull(gnoId);
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(reportType);
        this.gnoId = gnoId;
        this.clientServices = clientServices;
        this.reportType = reportType;

        NFSystemController systemController = this.clientServices.getNFSystemController();
        TimeService timeService = this.clientServices.getTimeService();
        // The resolver supplies the report's end time, based on the last cached NetFlow data
        // timestamp, so the window ends where data is available.
        this.queryTimeResolver = new NFSystemLastCachedDataTimestampResolver(systemController, timeService);

        this.reportManager = new ReportConfigurationManager();
        this.currentFlexSearch = currentFlexSearch;
        this.flexFilterEvaluator = this.clientServices.getFlexFilterEvaluator();
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        GenericNetworkObject gno = clientServices.getSdfConfigManager().getGenericNetworkObject(gnoId);

        // The end time is resolved again on every click, so repeated clicks follow newly cached
        // data.
        long endTime = queryTimeResolver.getTimestamp();
        Date endDate = new Date(endTime);
        // The window is 15 * 60 * 1000 = 900000 ms, so an end time of 1,000,000 ms gives a start
        // of 100,000 ms; the cast makes the multiplication long arithmetic.
        Date startDate = new Date(endDate.getTime() - (long) 15 * 60 * 1000);

        // Uses the all-devices serial, so the report is not restricted to one exporting device;
        // the address filter below narrows it instead.
        DeviceSerial deviceSerial = ReportingConstants.ALL_DEVICES_SERIAL;

        NetFlowReportParameters defaultParams = new NetFlowReportParameters(deviceSerial, startDate, endDate);
        // The range is CUSTOM because the start and end dates were set explicitly above.
        defaultParams.setReportRange(ReportRange.CUSTOM);
        defaultParams.setChartType(ChartType.TIME_SERIES);
        defaultParams.setDirection(DataDirection.INBOUND_AND_OUTBOUND);

        if (deviceSerial != null) {

            // Proceed with drill down
            IpAddress address = gno.getAddress();
            // A GNO without an address still opens the report, but with no base filter or flex
            // search string set.
            if (address != null) {
                // Builds a filter entry matching the address against the combined IPv4 address
                // element, together with a search string derived with the current flex search.
                Pair<FlexFilterEntry, String> flexFilterPair = NetFlowDrillDownUtils2.getFlexFilterPair(
                        address, SnmpInfoElements.LIVEACTION_IPV4_ADDR_COMBINED.getId(), flexFilterEvaluator, currentFlexSearch);
                // A null pair leaves the parameters unfiltered.
                if (flexFilterPair != null) {
                    defaultParams.setBaseFilter2(flexFilterPair.getFirst());
                    defaultParams.setFlexSearchString(flexFilterPair.getSecond());
                }
            }
            // The report definition is looked up from the report type given at construction.
            ClientNetFlowReportUtils.drillDownToFlexReport(clientServices, reportManager.getReportDefinition(reportType), defaultParams);
        }
    }

}
