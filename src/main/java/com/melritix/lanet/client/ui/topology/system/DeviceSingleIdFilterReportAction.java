/*
 * Opens a flow report for one device over the 15 minutes ending at the resolver's timestamp. The
 * constructor checks its required inputs and keeps the info element id only when its SNMP info
 * element is an identifier. When the action fires, it builds time-series parameters for both
 * traffic directions. If an id and a flow entry are both present, a drill-down engine turns them
 * into a base filter, which is attached as a filter object and also as a search string. When a
 * device serial is set, the report definition for the stored report type and these parameters go
 * to ClientNetFlowReportUtils.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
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
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.netflow.DataDirection;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementSemantics;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.util.TimestampResolver;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

import javax.swing.AbstractAction;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Action launching a report with a single base search
 */
public class DeviceSingleIdFilterReportAction extends AbstractAction implements NFReportAction {

    private static final Logger LOGGER = LogManager.getLogger();

    /** ClientSevices */
    private final ClientServices clientServices;

    /** ReportConfigurationManager */
    private ReportConfigurationManager reportManager;

    /** Report type to generate */
    private ReportTypeDto reportType;

    /** The DeviceSerial */
    private DeviceSerial deviceSerial;

    /** TimestampResolver */
    private final TimestampResolver queryTimeResolver;

    /** FlowTechnologyType */
    private final Set<FlowTechnologyType> flowTechnologyTypes;

    /** InfoElementId */
    private InfoElementId infoElementId;

    /** NetFlowEntry */
    private NetFlowEntry entry;

    /**
     * @param serial the DeviceSerial
     * @param entry NetFlowEntry
     * @param infoElementId InfoElementId
     * @param clientServices ClientServices
     * @param reportType ReportTypeDto
     * @param queryTimeResolver TimestampResolver
     * @param flowTechTypeName FlowTechnologyType
     */
    public DeviceSingleIdFilterReportAction(final DeviceSerial serial, final NetFlowEntry entry,
            final InfoElementId infoElementId, final ClientServices clientServices, final ReportTypeDto reportType,
            final TimestampResolver queryTimeResolver, final FlowTechnologyType flowTechTypeName) {
        // Wraps the single technology type in a one-element set so the main constructor handles
        // both forms alike.
        this(serial, entry, infoElementId, clientServices, reportType, queryTimeResolver,
                Collections.singleton(flowTechTypeName));
    }

    /**
     * @param serial the DeviceSerial
     * @param entry NetFlowEntry
     * @param infoElementId InfoElementId
     * @param clientServices ClientServices
     * @param reportType ReportTypeDto
     * @param queryTimeResolver TimestampResolver
     * @param flowTechnologyTypes The {@link FlowTechnologyType}s for which the report data should be
     *        computed
     */
    public DeviceSingleIdFilterReportAction(final DeviceSerial serial, final NetFlowEntry entry,
            final InfoElementId infoElementId, final ClientServices clientServices, final ReportTypeDto reportType,
            final TimestampResolver queryTimeResolver, final Set<FlowTechnologyType> flowTechnologyTypes) {
        // Only these inputs are checked. The serial and the entry may be null: a null entry skips
        // the filter step, and a null serial stops the report from being launched.
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(reportType);
        ValidationUtils.checkNull(queryTimeResolver);
        ValidationUtils.checkEmptyCollection(flowTechnologyTypes);

        // The id is resolved against the SNMP info elements. An id that is unknown there gives
        // null, which counts as not an identifier.
        final InfoElement<?> ie = SnmpInfoElements.getInfoElement(infoElementId);
        final boolean isIdentifier = ie != null ? InfoElementSemantics.IDENTIFIER.equals(ie.getSemantics()) : false;

        this.clientServices = clientServices;
        this.reportType = reportType;
        this.deviceSerial = serial;
        // Keeping null for a non-identifier id turns off the drill-down filter in actionPerformed,
        // so the report then covers the whole device.
        this.infoElementId = isIdentifier ? infoElementId : null;
        this.queryTimeResolver = queryTimeResolver;
        this.flowTechnologyTypes = flowTechnologyTypes;
        this.entry = entry;
        reportManager = new ReportConfigurationManager();
    }

    /** {@inheritDoc} */
    @Override
    public void actionPerformed(final ActionEvent ae) {
        // The window always ends at the resolver's current timestamp. For example, an endTime of
        // 3,600,000 ms gives a startDate of 2,700,000 ms, which is 900,000 ms earlier.
        final long endTime = queryTimeResolver.getTimestamp();
        final Date endDate = new Date(endTime);
        // 15 minutes
        final Date startDate = new Date(endDate.getTime() - (15 * 60 * 1000));

        final NetFlowReportParameters defaultParams = new NetFlowReportParameters(deviceSerial, startDate, endDate);
        defaultParams.setChartType(ChartType.TIME_SERIES);
        // The range is CUSTOM because the start and end dates are computed here rather than taken
        // from a preset range.
        defaultParams.setReportRange(ReportRange.CUSTOM);
        defaultParams.setDirection(DataDirection.INBOUND_AND_OUTBOUND);
        defaultParams.setFlowTechnologyTypes(flowTechnologyTypes);

        // A filter is built only when both the identifier id and the clicked entry are available,
        // since the drill-down needs the entry's value for that id.
        if (infoElementId != null && entry != null) {
            // use the drilldown in order to build the FlexFilter

            final HistoricalDeviceInfoService historicalDeviceInfoService = clientServices
                    .getHistoricalDeviceInfoService();

            final FlexFilterEvaluator flexFilterEvaluator = clientServices.getFlexFilterEvaluator();
            // The drill-down is limited to the single id, so the filter matches on that one field.
            final DrillDownConfig ddc = new DrillDownConfig(entry, Arrays.asList(infoElementId), null, null);

            final DrillDownEngine dde = new DrillDownEngine(ddc, historicalDeviceInfoService, flexFilterEvaluator);
            // The filter produced here is used twice below: once as the structured base filter and
            // once rendered as text, so both forms describe the same restriction.
            final FlexFilterEntry baseFilter2 = dde.build2();

            defaultParams.setBaseFilter2(baseFilter2);

            final BasicSearchStringGenerator gg = new BasicSearchStringGenerator();
            // The search string is generated from the same filter object, so the two stay
            // consistent.
            final String searchString = gg.generateSearchString(baseFilter2);
            defaultParams.setFlexSearchString(searchString);
        }

        // Without a device serial, the parameters built above are discarded and no report opens.
        if (deviceSerial != null) {
            ClientNetFlowReportUtils.drillDownToFlexReport(clientServices,
                    reportManager.getReportDefinition(reportType), defaultParams);
        }
    }
}
