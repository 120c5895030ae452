/*
 * Swing action that opens a flex netflow report drilled down to one flow on one device. On each
 * run it builds report parameters for the fifteen minutes ending at the resolver's current
 * timestamp. Only when a device serial is set does it then derive a filter for the flow, first
 * from a DrillDownEngine over the flow's drill-down info elements and, if that yields null, from a
 * basic system flow descriptor's search string. The parameters and the report definition for the
 * stored report type go to ClientNetFlowReportUtils. A private ReportFilterCreator subscriber
 * records the addresses of grabbed flow entries.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.client.core.netflow.event.NFGrabEntryEvent;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.netflow.FlowDescriptorFactory;
import com.melritix.lanet.client.ui.netflow.reporting.ClientNetFlowReportUtils;
import com.melritix.lanet.client.ui.netflow.reporting.NFReportAction;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportParameters;
import com.melritix.lanet.common.core.netflow.report.ReportConfigurationManager;
import com.melritix.lanet.common.core.report.DrillDownConfig;
import com.melritix.lanet.common.core.report.DrillDownEngine;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.BasicSearchStringGenerator;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntry;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.flexsearch.filter.InvalidFlexExpressionException;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.netflow.DataDirection;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.metadata.FlexMetadata;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.topology.netflow.FlowDescriptor;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.util.TimestampResolver;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.metadata.FlexMetadataProcessorImpl;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeviceFlowReportAction extends AbstractAction implements NFReportAction {

    private static final Logger LOGGER = LogManager.getLogger();

    private final Window parent;
    private final NFController controller;
    private final NetFlowEntry netFlowEntry;
    private final ClientServices clientServices;
    /**
     * Taken from client services in the constructor and used only on the fallback filter path.
     */
    private final FlexFilterEvaluator flexFilterEvaluator;

    private ReportTypeDto reportType;
    private ReportConfigurationManager reportManager;
    private NFViewId viewId;
    /**
     * May be null, since the constructor does not check it; a null serial makes actionPerformed
     * build parameters but open no report.
     */
    private DeviceSerial deviceSerial;

    /**
     * Supplies the end of the report window each time the action runs, so repeated clicks can
     * cover different times.
     */
    private final TimestampResolver queryTimeResolver;
    private final FlowTechnologyType flowTechnologyType;

    /**
     * Passed to DrillDownConfig along with the flow, and not checked for null.
     */
    private final String currentFlexSearch;

    public DeviceFlowReportAction(Window parent,
                                  DeviceSerial deviceSerial,
                                  ClientServices clientServices,
                                  NFController controller, NFViewId viewId,
                                  NetFlowEntry netFlowEntry, ReportTypeDto reportType,
                                  TimestampResolver queryTimeResolver,
                                  FlowTechnologyType flowTechnologyType,
                                  String currentFlexSearch) {
        // Only these five arguments go through checkNull. clientServices is dereferenced at the
        // end of the constructor, so a null there fails with NullPointerException.
        ValidationUtils.checkNull(controller);
        ValidationUtils.checkNull(viewId);
        ValidationUtils.checkNull(netFlowEntry);
        ValidationUtils.checkNull(queryTimeResolver);
        ValidationUtils.checkNull(flowTechnologyType);

        this.parent = parent;
        this.clientServices = clientServices;
        this.controller = controller;
        this.viewId = viewId;
        this.netFlowEntry = netFlowEntry;
        this.reportType = reportType;
        this.deviceSerial = deviceSerial;
        this.queryTimeResolver = queryTimeResolver;
        this.flowTechnologyType = flowTechnologyType;
        this.currentFlexSearch = currentFlexSearch;

        // Each action instance gets a new ReportConfigurationManager, which resolves the
        // definition for reportType when the report is opened.
        reportManager = new ReportConfigurationManager();
        flexFilterEvaluator = this.clientServices.getFlexFilterEvaluator();
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        // Create a new flex report for this flow
        long endTime = queryTimeResolver.getTimestamp();
        Date endDate = new Date(endTime);
        // The window is 1000*60*15 = 900,000 ms, computed in int without overflow and then
        // widened. For example, an end of 1,000,900,000 ms gives a start of 1,000,000,000 ms.
        Date startDate = new Date(endDate.getTime() - 1000 * 60 * 15);

        NetFlowReportParameters defaultParams = new NetFlowReportParameters(deviceSerial, startDate, endDate);
        // The CUSTOM range, time-series chart and both directions are fixed defaults; only the
        // device, the dates and the technology type come from the action's state.
        defaultParams.setReportRange(ReportRange.CUSTOM);
        defaultParams.setChartType(ChartType.TIME_SERIES);
        defaultParams.setDirection(DataDirection.INBOUND_AND_OUTBOUND);
        defaultParams.setFlowTechnologyType(flowTechnologyType);

        if (deviceSerial != null) {
            final FlexMetadata metadata = FlexMetadataProcessorImpl.processSingleFlow(netFlowEntry.getFlexDataRecord());
            // The drill-down ids are copied into a new ArrayList before they go into the config.
            final List<InfoElementId> drilldownIds = new ArrayList<>(metadata.getDrilldownInfoElementIds());

            final DrillDownConfig drillDownConfig = new DrillDownConfig(netFlowEntry,  drilldownIds, null, currentFlexSearch);
            final HistoricalDeviceInfoService historicalDeviceInfoService = clientServices.getHistoricalDeviceInfoService();
            // This local comes from the same getter as the flexFilterEvaluator field and shadows
            // it within this block.
            final FlexFilterEvaluator flexFilterEvaluator = clientServices.getFlexFilterEvaluator();
            final DrillDownEngine drillDownEngine = new DrillDownEngine(drillDownConfig, historicalDeviceInfoService, flexFilterEvaluator);

            // A null result from build2 selects the fallback path below.
            FlexFilterEntry baseFilter = drillDownEngine.build2();
            BasicSearchStringGenerator searchStringGenerator = new BasicSearchStringGenerator();

            // The generated search string and the filter object are stored together, so the
            // parameters carry both the text and the parsed form of one filter.
            if (baseFilter != null) {
                final String flexSearchString = searchStringGenerator.generateSearchString(baseFilter);
                defaultParams.setFlexSearchString(flexSearchString);
                defaultParams.setBaseFilter2(baseFilter);
            } else {
                // If either exception is thrown, nothing is set on the parameters, and the report
                // still opens with only the device, the time window and the fixed defaults.
                try {
                    FlowDescriptor flowDescriptor = FlowDescriptorFactory.getBasicSystemFlowDescriptor(netFlowEntry);
                    final String flexSearchString = FlowDescriptorFactory.getFlexSearchString(flowDescriptor);
                    baseFilter = this.flexFilterEvaluator.evaluateFlexSearchString(flexSearchString);

                    defaultParams.setFlexSearchString(flexSearchString);
                    defaultParams.setBaseFilter2(baseFilter);
                } catch (InvalidFlexExpressionException | ConversionException  ex) {
                    LOGGER.error("could not evaluate flex search string.", ex);
                }
            }
            // Reached on both filter paths, whether or not a filter was set.
            ClientNetFlowReportUtils.drillDownToFlexReport(clientServices, reportManager.getReportDefinition(reportType), defaultParams);
        }
    }

    /**
     * Subscriber that keeps the source and destination addresses of the latest NFGrabEntryEvent it
     * receives. The port fields start at -1, and update does not change them.
     */
    private class ReportFilterCreator implements ModelSubscriber {

        private int srcPort = -1;
        private int destPort = -1;
        private IpAddress srcIpAddress;
        private IpAddress dstIpAddress;


        @Override
        public void update(ModelEvent event) {
            // The exact class comparison ignores subclasses of NFGrabEntryEvent as well as every
            // other event type.
            if (((Object) event).getClass() == NFGrabEntryEvent.class) {
                NFGrabEntryEvent nfEvent = (NFGrabEntryEvent) event;
                NetFlowEntry flow = nfEvent.getNetFlowEntry();

                // Each matching event overwrites both addresses, so only the latest grabbed flow
                // is kept.
                this.srcIpAddress = flow.getSrcIPAddress().getObjectValue();
                this.dstIpAddress = flow.getDstIPAddress().getObjectValue();
            }

        }

        public int getSrcPort() {
            return srcPort;
        }

        public int getDestPort() {
            return destPort;
        }

        public IpAddress getSrcIpAddress() {
            return srcIpAddress;
        }

        public IpAddress getDstIpAddress() {
            return dstIpAddress;
        }
    }



}
