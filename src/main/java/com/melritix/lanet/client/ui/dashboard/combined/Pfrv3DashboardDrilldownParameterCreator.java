/*
 * Builds default parameters for a dashboard drilldown flow report: all devices, a custom range
 * over the given window, a time-series chart, a display filter, a data direction, a flow
 * technology and, optionally, a base search string. createDefaultParameters runs this as a task on
 * the shared executor and blocks until the task finishes. The caller therefore gets either the
 * finished parameters or a RuntimeException. The direction vendor, search generator and
 * report-type flag fixed at construction decide the direction and search string for every call.
 */
package com.melritix.lanet.client.ui.dashboard.combined;

import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.reporting.drilldowns.FlexFlowDrilldownManager;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportParameters;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.netflow.DataDirection;
import com.melritix.lanet.commons.core.netflow.filter.NFDataDirectionMatchType;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.EntryDoesNotExistException;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterRepository;

import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Pfrv3DashboardDrilldownParameterCreator {


    private final static Logger LOGGER = LogManager.getLogger();
    private final ClientServices services;
    private final FlexFlowDrilldownManager flowDrilldownManager;
    private NFDataDirectionVendor directionVendor;
    private final NFFlexSearch baseFlexSearchGenerator;
    /**
     * True takes the base search from the configuration's drilldown report type; false takes it
     * from the chart's own report type.
     */
    private final boolean useDrillDownReportType;

    public Pfrv3DashboardDrilldownParameterCreator(ClientServices services, NFDataDirectionVendor directionVendor, NFFlexSearch baseFlexSearchGenerator, boolean useDrillDownReportType) {
        ValidationUtils.checkNull(services);
        this.services = services;
        this.flowDrilldownManager = new FlexFlowDrilldownManager(null, this.services);
        this.flowDrilldownManager.setIncludePivots(false);
        this.flowDrilldownManager.setIncludeSpecificFlowDrilldown(false);
        this.directionVendor = directionVendor;
        this.baseFlexSearchGenerator = baseFlexSearchGenerator;
        this.useDrillDownReportType = useDrillDownReportType;
    }

    /**
     * The caller waits on future.get. A failure inside the task, or an interrupt while waiting, is
     * logged and rethrown as a RuntimeException that keeps the caught exception as its cause.
     */
    public NetFlowReportParameters createDefaultParameters(final long startTime, final long endTime, final DashboardChartConfiguration chartConfig, final ReportDefinition reportDefinition) {

        Future<NetFlowReportParameters> future = ThreadManagement.getSharedExecutorService().submit(new Callable<NetFlowReportParameters>() {
            @Override
            public NetFlowReportParameters call() throws Exception {
                DataDirection dataDirection = chartConfig.getDrilldownDataDirection();
                // A vendor, when present, overrides the configured direction: INGRESS maps to
                // INBOUND, and any other match type, null included, maps to OUTBOUND.
                if (directionVendor != null) {
                    NFDataDirectionMatchType nfDataDirection = directionVendor.getNfDataDirection();
                    dataDirection = NFDataDirectionMatchType.INGRESS.equals(nfDataDirection) ? DataDirection.INBOUND : DataDirection.OUTBOUND;
                }
                // The window bounds are turned into dates here, inside the task, from the final
                // parameters captured by the callable.
                NetFlowReportParameters defaultParams = new NetFlowReportParameters(ReportingConstants.ALL_DEVICES_SERIAL, new Date(startTime), new Date(endTime));
                defaultParams.setReportRange(ReportRange.CUSTOM);
                defaultParams.setSortBy(reportDefinition.getDefaultTotalDataSortBy());
                // Null is only possible when there is no vendor and the configuration gives no
                // direction; both directions are then reported.
                defaultParams.setDirection(dataDirection != null ? dataDirection : DataDirection.INBOUND_AND_OUTBOUND);
                defaultParams.setDisplayFilter(getDefaultFilter());
                defaultParams.setChartType(ChartType.TIME_SERIES);
                // Without a generator, no base search string is set here, and the click listener's
                // join then uses only the click clause.
                if (baseFlexSearchGenerator != null) {
                    ReportTypeDto reportType = useDrillDownReportType ? chartConfig.getDrilldownReportType() : chartConfig.getReportTypeDto();
                    defaultParams.setFlexSearchString(baseFlexSearchGenerator.getFlexSearchString(reportType, true));
                }
                // Falls back to NETFLOW when the configuration leaves the technology unset.
                if (chartConfig.getDrilldownFlowTechnologyType() != null) {
                    defaultParams.setFlowTechnologyType(chartConfig.getDrilldownFlowTechnologyType());
                } else {
                    defaultParams.setFlowTechnologyType(FlowTechnologyType.NETFLOW);
                }

                return defaultParams;
            }
        });
        try {
            return future.get();
        } catch (Exception e) {
            LOGGER.error("", e);
            throw new RuntimeException(e.getMessage(), e);
        }

    }

    /**
     * Tries the default filter group first and then the no-filtering entry, calling
     * getRepositorySetCopy again for each lookup. If neither lookup finds its entry, a new filter
     * named "No Display Filtering" is created and returned.
     */
    private NFDisplayFilter getDefaultFilter() {
        try {

            return services.getNFDisplayFilterManager().getRepositorySetCopy().getFilterRepository().getEntry(NFDisplayFilterRepository.DEFAULT_FILTER_GROUP_UUID);
        } catch (EntryDoesNotExistException ednee) {
            try {

                return services.getNFDisplayFilterManager().getRepositorySetCopy().getFilterRepository().getEntry(NFDisplayFilterRepository.NO_DISPLAY_FILTERING_UUID);
            } catch (EntryDoesNotExistException ednee2) {
                // Ignore
            }
        }
        return NFDisplayFilter.newInstance("No Display Filtering");
    }
}
