/*
 * Builds a report panel that asks the routing controller for historical routing neighbors over a
 * chosen time window and shows them as one sortable table under a report header. The constructor
 * builds the header and gives it the execute action. That action turns the report range into start
 * and end dates, sends a RoutingHistoricalRequest through the invoker behind a progress window,
 * keeps the result in reportData and swaps in a new table. getPrintReport and the right-click CSV
 * export both work from that same result. close undoes the listener registration made in the
 * constructor.
 */
package com.melritix.lanet.client.ui.routing.reporting;

import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.SortableTableModel;
import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.reporting.ReportPrintBean;
import com.melritix.lanet.client.ui.routing.reporting.action.RoutingExportReportAction;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.routing.report.RoutingReport;
import com.melritix.lanet.commons.core.routing.report.RoutingReportParams;
import com.melritix.lanet.commons.core.routing.report.RoutingReportType;
import com.melritix.lanet.commons.remote.dto.routing.RoutingNeighborDto;
import com.melritix.lanet.commons.remote.dto.routing.historical.RoutingHistoricalDeviceNeighborsDto;
import com.melritix.lanet.commons.remote.dto.routing.historical.RoutingHistoricalDto;
import com.melritix.lanet.commons.remote.netflow.request.DeviceInfoRequestParameters;
import com.melritix.lanet.commons.remote.reporting.request.ReportAdvisory;
import com.melritix.lanet.commons.remote.request.RoutingHistoricalRequest;
import com.melritix.lanet.reporting.model.RoutingSyncServiceInvoker;
import com.melritix.lanet.reporting.ui.ReportUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jfree.chart.JFreeChart;

public class AdjacencyReportPanel extends RoutingAdjacencyReportPanel {

    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = LogManager.getLogger();

    private static final String REPORT_TITLE = "Routing Neighbor History";

    /**
     * Set once in the constructor; the execute action uses it for the time service, the routing
     * controller, the node manager and the export action.
     */
    private final ClientServices services;
    private final IpAddressProperties ipAddressProperties;
    private final RoutingReport routingReport;
    /**
     * Not final because close clears it; the execute action reads and writes its range and dates.
     */
    private RoutingReportParams routingReportParams;

    /**
     * Holds the table currently on screen, so the next run can remove it before adding its
     * replacement.
     */
    JScrollPane neighborsScrollPanel;

    public AdjacencyReportPanel(final ClientServices services,
                                                  final RoutingReport routingReport) {
        // The super call gets its own header config, but the header this panel shows is the one
        // built below and stored in the inherited routingReportHeader field.
        super(services, routingReport, RoutingReportType.ADJACENCY_CHANGES.getDisplayName(),
                new RoutingReportHeaderConfig(null, TotalDataSortBy.UNIQUE_IP_CONNECTIONS, true));
        this.routingReport = routingReport;

        final RoutingReportHeaderConfig routingReportHeaderConfig = new RoutingReportHeaderConfig(null, null, false);
        this.routingReportHeader = new RoutingReportHeader(this, services, routingReport, null, AdjacencyReportPanel.class, REPORT_TITLE, routingReportHeaderConfig);
        this.services = services;
        this.routingReportParams = this.routingReport.getRoutingReportParams();
        this.ipAddressProperties = services.getIpAddressProperties();
        // The properties service may be absent; this panel registers only when it exists, and
        // close removes the registration on the same condition.
        if (this.ipAddressProperties != null) {
            this.ipAddressProperties.addChangeListener(this);
        }

        // There is one filling column and two rows: the header row does not grow, and the second
        // row takes all extra height for the table.
        this.setLayout(new MigLayout("", "[grow,fill]", "[grow 0][grow 100, fill]"));
        this.setBackground(Color.WHITE);
        // wrap ends the first row here, so the table added later by the execute action lands in
        // the growing second row.
        this.add(this.routingReportHeader.getHeaderPanel(), "flowx,wrap");
        // The execute action is installed only once the header exists, because the action reads
        // its device parameters and time label.
        this.routingReportHeader.setExecutionAction(new RoutingExecReportAction());
    }

    @Override
    public ReportPrintBean getPrintReport() {
        // reportData is null until the execute action stores a result, so nothing can be printed
        // before the first successful run.
        if (reportData != null) {
            final List<String> tableHeaders = new ArrayList<String>();
            tableHeaders.add("Device");
            tableHeaders.add("Protocol");
            tableHeaders.add("Neighbor");

            final List<List<String>> data = new ArrayList<List<String>>();
            final List<RoutingHistoricalDeviceNeighborsDto> nbrs = reportData.getResults();
            // Neighbors are flattened across all devices into one row each, in the same device and
            // neighbor order as the on-screen table.
            for (final RoutingHistoricalDeviceNeighborsDto nbr : nbrs) {
                final List<RoutingNeighborDto> dtos = nbr.getNeighbors();
                for (final RoutingNeighborDto d : dtos) {
                    final List<String> values = new ArrayList<String>();
                    values.add(d.getHostDeviceName());
                    values.add(d.getRoutingProtocol().getShortDisplayName());
                    values.add(d.getNeighborAddress());
                    data.add(values);
                }
            }
            final ReportPrintBean bean = new ReportPrintBean(routingReport, tableHeaders, data);
            return bean;
        }
        return null;
    }

    @Override
    public void close() {
        // Deregistering first stops property changes from reaching a panel whose header is about
        // to be closed.
        if (this.ipAddressProperties != null) {
            this.ipAddressProperties.removeChangeListener(this);
        }
        this.routingReportHeader.close();
        // After close, getRoutingReportHeader returns null and the execute action can no longer
        // run, since it reads both cleared fields.
        this.routingReportHeader = null;
        this.routingReportParams = null;
    }

    @Override
    public void setReport(final RoutingReport report) {
        // The report is fixed when the panel is built; the header and the print bean both use that
        // same instance.
        throw new UnsupportedOperationException("report cannot be changed");
    }

    @Override
    public RoutingReport getReport() {
        return this.routingReport;
    }

    @Override
    public JFreeChart getDataChart() {
        // This report is table only, so it supplies no chart.
        return null;
    }

    @Override
    public RoutingReportHeader getRoutingReportHeader() {
        return this.routingReportHeader;
    }

    private class RoutingExecReportAction extends AbstractAction {

        public RoutingExecReportAction() {
            super();
            putValue(Action.NAME, "Execute Report");
            putValue(Action.SHORT_DESCRIPTION, "Execute Report");
        }

        @Override
        public void actionPerformed(final ActionEvent e) {

            // The header may give no device parameters; in that case the request below carries a
            // null device serial.
            final DeviceInfoRequestParameters params = routingReportHeader.getParams();
            final Date startDate;
            final Date endDate;

            // A custom range uses the stored dates as they are and does not write them back.
            if (routingReportParams.getReportRange() == ReportRange.CUSTOM) {
                startDate = routingReportParams.getStartDate();
                endDate = routingReportParams.getEndDate();
            } else {
                startDate = services.getTimeService().getCurrentDate();
                // The end date is cloned before setTime changes the start date in place; without
                // the clone both dates would move and the window would be empty.
                endDate = (Date) startDate.clone();
                final long time = startDate.getTime();

                switch (routingReportParams.getReportRange()) {
                    case LAST_HOUR:
                        // For example, with a current time T, LAST_HOUR gives start = T -
                        // 3,600,000 ms and end = T. The other cases subtract 21,600,000,
                        // 86,400,000 and 604,800,000 ms.
                        startDate.setTime(time - (1000L * 60L * 60L));
                        break;
                    case LAST_SIX_HOURS:
                        startDate.setTime(time - (1000L * 60L * 60L * 6L));
                        break;
                    case LAST_DAY:
                        startDate.setTime(time - (1000L * 60L * 60L * 24L));
                        break;
                    case LAST_WEEK:
                        startDate.setTime(time - (1000L * 60L * 60L * 24L * 7L));
                        break;
                    // An unset or unknown range throws here, before any request is sent and
                    // outside the try, so this handler does not log it.
                    default:
                        throw new IllegalArgumentException("Report range not specified.");
                }
                routingReportParams.setStartDate(startDate);
                routingReportParams.setEndDate(endDate);
            }

            // The computed window is also copied into the header's own report parameters, so its
            // time label can show the range that was queried.
            routingReportHeader.getReport().getRoutingReportParams().setStartDate(startDate);
            routingReportHeader.getReport().getRoutingReportParams().setEndDate(endDate);

            final RoutingHistoricalRequest routingHistoricalRequest;

            if (params == null) {
                routingHistoricalRequest = new RoutingHistoricalRequest(AdjacencyReportPanel.this.getClass().toString(), null,
                        RoutingReportType.ADJACENCY_NEIGHBORS, startDate, endDate);
            } else {
                routingHistoricalRequest = new RoutingHistoricalRequest(AdjacencyReportPanel.this.getClass().toString(),
                        params.getDeviceSerial(), RoutingReportType.ADJACENCY_NEIGHBORS, startDate, endDate);
            }

            final RoutingSyncServiceInvoker invoker = services.getRoutingController().getInvoker();
            // Wrapping the remote call as a Cancellable gives the progress window a cancel hook
            // that reaches the invoker.
            final Cancellable<RoutingHistoricalDto> routingCallable = new Cancellable<RoutingHistoricalDto>() {
                @Override
                public RoutingHistoricalDto call() {
                    return (RoutingHistoricalDto) (Object) invoker.getRemote(routingHistoricalRequest);
                }

                @Override
                public void cancel() {
                    invoker.cancel();
                }
            };

            try {

                routingReportHeader.getCustomTimeLabel().setText("");

                // Advisories are worked out from the node manager and shown before the query
                // starts, not from the query's result.
                final List<ReportAdvisory> advisories = ReportUtils.generatePrequeryReportAdvisories(services.getNodeManager());
                updateReportAdvisoryFrame(advisories);
                RoutingHistoricalDto routingDto = UiUtils.runWithProgressWindow(routingCallable, null, "Loading Routing Data...", true);
                // The result is stored before the table is rebuilt, so printing and export see the
                // same data as the screen.
                AdjacencyReportPanel.this.reportData = routingDto;

                // The old table is removed only after the query returns; if the call throws, the
                // previous table and reportData stay in place.
                if (neighborsScrollPanel != null) {
                    AdjacencyReportPanel.this.remove(neighborsScrollPanel);
                }
                neighborsScrollPanel = createNeighborPanel(routingDto);
                AdjacencyReportPanel.this.add(neighborsScrollPanel);

                routingReportHeader.setCustomTimeLabel();
                AdjacencyReportPanel.this.revalidate();
                AdjacencyReportPanel.this.repaint();

            } catch (final Exception ex) {
                // Failures from the query or table building are only logged; the panel shows no
                // error.
                LOGGER.error(ex.getMessage(), ex);
            }
        }
    }

    /**
     * Neighbor lists from every device are merged into one list, which is wrapped in a sortable
     * model for the table.
     */
    private JScrollPane createNeighborPanel(final RoutingHistoricalDto routingDto) {

        final List<RoutingNeighborDto> masterNeighbors = new ArrayList<RoutingNeighborDto>();
        final List<RoutingHistoricalDeviceNeighborsDto> nbrs = routingDto.getResults();
        for (final RoutingHistoricalDeviceNeighborsDto nbr : nbrs) {
            final List<RoutingNeighborDto> dtos = nbr.getNeighbors();
            masterNeighbors.addAll(dtos);
        }

        final RoutingNeighborsTableModel tableModel = new RoutingNeighborsTableModel(masterNeighbors);
        final SortableTableModel sortableModel = new SortableTableModel(tableModel);
        SortableTable table = new SortableTable(sortableModel);

        // The right-click listener is added only when there are neighbors, so an empty table
        // offers no export menu.
        if (!masterNeighbors.isEmpty()) {
            final MouseInputAdapter adapter = new MouseInputAdapter() {
                @Override
                public void mouseClicked(final MouseEvent event) {
                    if ((SwingUtilities.isRightMouseButton(event))) {
                        displayPopupMenu(event.getComponent(), event.getX(), event.getY());
                    }
                }
            };
            table.addMouseListener(adapter);
        }

        return new JScrollPane(table);
    }

    private void displayPopupMenu(final Component source, final int x, final int y) {
        final JPopupMenu popup = new JPopupMenu();
        final JMenuItem exportItem = new JMenuItem("Export to CSV");
        // The export action is given the nearest enclosing reporting frame; getAncestorOfClass
        // returns null when the panel is not inside one.
        final RoutingReportingFrame frame = (RoutingReportingFrame) SwingUtilities.getAncestorOfClass(RoutingReportingFrame.class, this);
        exportItem.addActionListener(new RoutingExportReportAction(services, frame));
        popup.add(exportItem);
        popup.show(source, x, y);
    }
}
