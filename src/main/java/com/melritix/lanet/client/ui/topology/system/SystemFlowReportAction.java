/*
 * Swing action that opens a flow-report drill-down for one system flow, covering the 15 minutes up
 * to the resolver's timestamp. The technology type comes from the flow itself. The flex search
 * merges the flow's own descriptor search string with the previous flex search, joined by
 * DrillDownEngine. The parameters and the definition for the configured report type then go to
 * ClientNetFlowReportUtils, which happens even when building the filter fails.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFSystemController;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.netflow.FlowDescriptorFactory;
import com.melritix.lanet.client.core.topology.netflow.model.flow.SystemFlow;
import com.melritix.lanet.client.core.topology.netflow.model.flow.SystemFlowUtils;
import com.melritix.lanet.client.ui.netflow.reporting.ClientNetFlowReportUtils;
import com.melritix.lanet.client.ui.netflow.reporting.NFReportAction;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportParameters;
import com.melritix.lanet.common.core.netflow.report.ReportConfigurationManager;
import com.melritix.lanet.common.core.report.DrillDownEngine;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.flexsearch.filter.BasicSearchStringGenerator;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntry;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.netflow.DataDirection;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.topology.netflow.FlowDescriptor;
import com.melritix.lanet.commons.util.TimestampResolver;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Date;

import javax.swing.AbstractAction;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SystemFlowReportAction extends AbstractAction implements NFReportAction {
    private static final Logger LOGGER = LogManager.getLogger();
    private final SystemFlow systemFlow;
    private final ClientServices clientServices;
    private final FlexFilterEvaluator flexFilterEvaluator;

    private ReportTypeDto reportType;
    private final TimestampResolver queryTimeResolver;
    /**
     * A private instance per action, used only to turn reportType into a report definition when
     * the action runs.
     */
    private ReportConfigurationManager reportManager;

    /**
     * Not null-checked; if it cannot be evaluated, the failure is logged in actionPerformed and
     * the report continues without it.
     */
    private final String prevFlexSearch;

    public SystemFlowReportAction(final Window parent,
            final ClientServices clientServices,
            final NFSystemController controller,
            final DeviceSerial deviceSerial,
            final SystemFlow systemFlow,
            final ReportTypeDto reportType,
            final TimestampResolver queryTimeResolver,
            final String prevFlexSearch) {

        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(controller);
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(systemFlow);
        ValidationUtils.checkNull(reportType);
        ValidationUtils.checkNull(queryTimeResolver);

        this.clientServices = clientServices;
        this.systemFlow = systemFlow;
        this.reportType = reportType;
        this.queryTimeResolver = queryTimeResolver;
        this.reportManager = new ReportConfigurationManager();

        this.flexFilterEvaluator = clientServices.getFlexFilterEvaluator();

        this.prevFlexSearch = prevFlexSearch;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        // set a preset report range of 15 minutes
        final long endTime = queryTimeResolver.getTimestamp();
        // The end is read from the resolver on each click. For example, 1,000,000,000 ms gives a
        // start of 999,100,000 ms, which is 900,000 ms (15 minutes) earlier.
        final Date endDate = new Date(endTime);
        final Date startDate = new Date(endDate.getTime() - (15 * 60 * 1000L)); // 15 min

        final DeviceSerial deviceSerial = ReportingConstants.ALL_DEVICES_SERIAL;

        // The technology type is taken from the flow rather than passed in, so each flow reports
        // on its own technology.
        final FlowTechnologyType flowTechnologyTypeName = SystemFlowUtils.getSystemFlowFlowTechnologyType(systemFlow);

        final NetFlowReportParameters defaultParams = new NetFlowReportParameters(deviceSerial, startDate, endDate);
        defaultParams.setReportRange(ReportRange.CUSTOM);
        defaultParams.setChartType(ChartType.TIME_SERIES);
        defaultParams.setDirection(DataDirection.INBOUND_AND_OUTBOUND);
        defaultParams.setFlowTechnologyType(flowTechnologyTypeName);

        final FlowDescriptor flowDescriptor = FlowDescriptorFactory.getBasicSystemFlowDescriptor(systemFlow);
        // The flow is first turned into a descriptor, then into flex search text, so it can be
        // evaluated and merged like any user search.
        final String flexSearchString = FlowDescriptorFactory.getFlexSearchString(flowDescriptor);

        FlexFilterEntry prevFilter = null;
        // If the previous search fails to evaluate, prevFilter stays null and is passed to the
        // merge as is.
        try {
            prevFilter = flexFilterEvaluator.evaluateFlexSearchString(prevFlexSearch);
        } catch (final Exception e2) {
            LOGGER.error("unable to evaluate search string: " + prevFlexSearch, e2);
        }
        // The search string is set before the filter, so a failure in evaluation, merging or
        // string generation leaves both unset. It is logged, and the report still opens
        // unfiltered.
        try {
            final BasicSearchStringGenerator bssg = new BasicSearchStringGenerator();
            final FlexFilterEntry baseFilter2 = flexFilterEvaluator.evaluateFlexSearchString(flexSearchString);
            // The flow's own filter comes first and the previous search's filter second, so the
            // result keeps the earlier drill-down context.
            final FlexFilterEntry mergedFilter = DrillDownEngine.mergeFlexFilterEntriesManual(baseFilter2, prevFilter);
            final String mergedString = bssg.generateSearchString(mergedFilter);
            defaultParams.setFlexSearchString(mergedString);
            defaultParams.setBaseFilter2(mergedFilter);

        } catch (final Exception e1) {
            LOGGER.error("unable to evaluate search string: " + flexSearchString, e1);
        }
        // Reached whether or not the filter steps succeeded, so a click always opens a report.
        ClientNetFlowReportUtils.drillDownToFlexReport(clientServices, reportManager.getReportDefinition(reportType), defaultParams);
    }

}
