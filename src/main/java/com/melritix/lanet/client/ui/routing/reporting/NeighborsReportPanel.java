/*
 * Builds a report panel that asks the routing controller for historical routing adjacency events
 * and lists them in one sortable table under a report header. The constructor builds the header
 * and gives it the execute action. That action turns the report range into start and end dates,
 * fetches a RoutingHistoricalDto through the invoker behind a progress window, stores it in
 * reportData and replaces the table. Both the table and getPrintReport collect each device's
 * EIGRP, OSPF and IS-IS event lists in that order. close removes the property listener registered
 * in the constructor and releases the header.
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
import com.melritix.lanet.commons.remote.dto.routing.HistoricalRoutingEventDto;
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

public class NeighborsReportPanel extends RoutingAdjacencyReportPanel {

    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = LogManager.getLogger();

    private static final String REPORT_TITLE = "Routing Adjacency Events";

    /**
     * Used by the execute action for the time service, the routing controller and the node
     * manager, and by the popup for the export action.
     */
    private final ClientServices services;
    private final IpAddressProperties ipAddressProperties;
    private final RoutingReport routingReport;
    /**
     * Cleared by close; the execute action reads the range from it and writes computed dates back
     * into it.
     */
    private RoutingReportParams routingReportParams;

    /**
     * The table currently on screen; it is kept so a later run can remove it before adding the new
     * one.
     */
    JScrollPane neighborsScrollPanel;

    public NeighborsReportPanel(final ClientServices services,
                                final RoutingReport routingReport) {
        // The super call gets a separate header config; the header actually shown is the one
        // assigned to the inherited field just below.
        super(services, routingReport, RoutingReportType.ADJACENCY_NEIGHBORS.getDisplayName(),
                new RoutingReportHeaderConfig(null, TotalDataSortBy.UNIQUE_IP_CONNECTIONS, true));
        this.routingReport = routingReport;

        final RoutingReportHeaderConfig routingReportHeaderConfig = new RoutingReportHeaderConfig(null, null, false);
        // The header is given this panel, the fixed report and the report title used for its
        // display.
        this.routingReportHeader = new RoutingReportHeader(this, services, routingReport, null, AdjacencyReportPanel.class, REPORT_TITLE, routingReportHeaderConfig);
        this.services = services;
        this.routingReportParams = this.routingReport.getRoutingReportParams();
        this.ipAddressProperties = services.getIpAddressProperties();
        // Registration happens only when the properties service exists; close checks the same
        // condition before removing it.
        if (this.ipAddressProperties != null) {
            this.ipAddressProperties.addChangeListener(this);
        }

        // The first row holds the header at its natural height, and the second row grows and fills
        // with the event table.
        this.setLayout(new MigLayout("", "[grow,fill]", "[grow 0][grow 100, fill]"));
        this.setBackground(Color.WHITE);
        this.add(this.routingReportHeader.getHeaderPanel(), "flowx,wrap");
        // The header must exist before the action is installed, because the action reads its
        // device parameters and time label.
        this.routingReportHeader.setExecutionAction(new RoutingExecReportAction());
    }

    @Override
    public ReportPrintBean getPrintReport() {
        // There is nothing to print until the execute action has stored a result in reportData.
        if (reportData != null) {
            final List<String> tableHeaders = new ArrayList<String>();
            tableHeaders.add("Time");
            tableHeaders.add("Device");
            tableHeaders.add("Protocol");
            tableHeaders.add("Neighbor");
            tableHeaders.add("Event");

            final List<List<String>> data = new ArrayList<List<String>>();
            final List<RoutingHistoricalDeviceNeighborsDto> nbrs = reportData.getResults();
            final List<HistoricalRoutingEventDto> masterEventList = new ArrayList<HistoricalRoutingEventDto>();

            // For each device, the events are appended in EIGRP, OSPF, IS-IS order. Unlike the
            // table, this print list keeps the unsorted gathering order.
            for (final RoutingHistoricalDeviceNeighborsDto nbr : nbrs) {
                final List<HistoricalRoutingEventDto> dtos = nbr.getEIGRPEvents();
                final List<HistoricalRoutingEventDto> odtos = nbr.getOSPFEvents();
                final List<HistoricalRoutingEventDto> idtos = nbr.getISISEvents();

                masterEventList.addAll(dtos);
                masterEventList.addAll(odtos);
                masterEventList.addAll(idtos);
            }

            for (final HistoricalRoutingEventDto d : masterEventList) {
                // event lists may hold null entries, as in the table view
                if (d == null) {
                    continue;
                }
                final List<String> values = new ArrayList<String>();
                // The Time column is the event date's toString text, and the Event column is the
                // second value of the status change pair.
                values.add(d.getEventDate().toString());
                values.add(d.getHostDeviceName());
                values.add(d.getProtocol().getShortDisplayName());
                values.add(d.getNeighborAddress());
                values.add(d.getStatusChangePair().getSecond().toString());
                data.add(values);
            }
            final ReportPrintBean bean = new ReportPrintBean(routingReport, tableHeaders, data);
            return bean;
        }
        return null;
    }

    @Override
    public void close() {
        // Listener removal comes first, then the header is closed and both fields are cleared.
        if (this.ipAddressProperties != null) {
            this.ipAddressProperties.removeChangeListener(this);
        }
        this.routingReportHeader.close();
        // After close, getRoutingReportHeader returns null and the execute action would find no
        // header or params to read.
        this.routingReportHeader = null;
        this.routingReportParams = null;
    }

    @Override
    public void setReport(final RoutingReport report) {
        // The report is bound at construction, and the header and print bean rely on that
        // instance.
        throw new UnsupportedOperationException("report cannot be changed");
    }

    @Override
    public RoutingReport getReport() {
        return this.routingReport;
    }

    @Override
    public JFreeChart getDataChart() {
        // Only a table is produced, so there is no chart to return.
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

            // Device parameters may be null; the request then carries a null device serial rather
            // than a device's serial.
            final DeviceInfoRequestParameters params = routingReportHeader.getParams();
            final Date startDate;
            final Date endDate;

            // With a custom range, the stored start and end dates are used unchanged and nothing
            // is written back.
            if (routingReportParams.getReportRange() == ReportRange.CUSTOM) {
                startDate = routingReportParams.getStartDate();
                endDate = routingReportParams.getEndDate();
            } else {
                startDate = services.getTimeService().getCurrentDate();
                // The clone keeps the end date at the current time while setTime below moves the
                // start date, which is the same object as the current date.
                endDate = (Date) startDate.clone();
                final long time = startDate.getTime();

                switch (routingReportParams.getReportRange()) {
                    case LAST_HOUR:
                        // For example, with a current time T, LAST_HOUR sets start to T -
                        // 3,600,000 ms; six hours, a day and a week subtract 21,600,000,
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
                    default:
                        // A missing or unknown range throws before any request is sent; this is
                        // outside the try below, so it is not logged here.
                        throw new IllegalArgumentException("Report range not specified.");
                }
                routingReportParams.setStartDate(startDate);
                routingReportParams.setEndDate(endDate);
            }

            // The header's report parameters get the same dates, so the time label it sets after
            // the query matches the queried window.
            routingReportHeader.getReport().getRoutingReportParams().setStartDate(startDate);
            routingReportHeader.getReport().getRoutingReportParams().setEndDate(endDate);

            final RoutingHistoricalRequest routingHistoricalRequest;

            if (params == null) {
                routingHistoricalRequest = new RoutingHistoricalRequest(NeighborsReportPanel.this.getClass().toString(), null,
                        RoutingReportType.ADJACENCY_CHANGES, startDate, endDate);
            } else {
                routingHistoricalRequest = new RoutingHistoricalRequest(NeighborsReportPanel.this.getClass().toString(),
                        params.getDeviceSerial(), RoutingReportType.ADJACENCY_CHANGES, startDate, endDate);
            }

            final RoutingSyncServiceInvoker invoker = services.getRoutingController().getInvoker();
            // The Cancellable lets the progress window's cancel reach the invoker, and call
            // returns the remote result cast to the event DTO.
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

                // The time label is blanked while the query runs and filled again only after a
                // successful load.
                routingReportHeader.getCustomTimeLabel().setText("");

                final List<ReportAdvisory> advisories = ReportUtils.generatePrequeryReportAdvisories(services.getNodeManager());
                updateReportAdvisoryFrame(advisories);
                // This blocks behind a progress window until the remote call returns or is
                // cancelled.
                RoutingHistoricalDto routingDto = UiUtils.runWithProgressWindow(routingCallable, null, "Loading Routing Data...", true);
                NeighborsReportPanel.this.reportData = routingDto;

                // Removal comes after the query, so a failing call leaves the earlier table and
                // reportData in place.
                if (neighborsScrollPanel != null) {
                    NeighborsReportPanel.this.remove(neighborsScrollPanel);
                }
                neighborsScrollPanel = createNeighborPanel(routingDto);
                NeighborsReportPanel.this.add(neighborsScrollPanel);

                routingReportHeader.setCustomTimeLabel();
                NeighborsReportPanel.this.revalidate();
                NeighborsReportPanel.this.repaint();

            } catch (final Exception ex) {
                // Exceptions from advisories, the query or table building are only logged; the
                // user sees no error dialog.
                LOGGER.error(ex.getMessage(), ex);
            }
        }
    }

    private JScrollPane createNeighborPanel(final RoutingHistoricalDto routingDto) {

        final List<RoutingHistoricalDeviceNeighborsDto> nbrs = routingDto.getResults();
        final List<HistoricalRoutingEventDto> masterEventList = new ArrayList<HistoricalRoutingEventDto>();

        for (final RoutingHistoricalDeviceNeighborsDto nbr : nbrs) {
            // Null entries are dropped from all three protocol lists, so the table model never
            // receives a null event.
            List<HistoricalRoutingEventDto> dtos = nbr.getEIGRPEvents();
            for (HistoricalRoutingEventDto dto : dtos) {
                if (dto != null) {
                    masterEventList.add(dto);
                }
            }
            dtos = nbr.getOSPFEvents();
            for (HistoricalRoutingEventDto dto : dtos) {
                if (dto != null) {
                    masterEventList.add(dto);
                }
            }
            dtos = nbr.getISISEvents();
            for (HistoricalRoutingEventDto dto : dtos) {
                if (dto != null) {
                    masterEventList.add(dto);
                }
            }
        }

        final RoutingEventsTableModel tableModel = new RoutingEventsTableModel(masterEventList);
        final SortableTableModel sortableModel = new SortableTableModel(tableModel);
        SortableTable table = new SortableTable(sortableModel);
        // The table starts sorted on its first column, so the gathering order above does not
        // decide the row order shown.
        sortableModel.sortColumn(0);
        // Column index 4 is the fifth column; it is drawn with the event icon renderer instead of
        // the default text renderer.
        table.getColumnModel().getColumn(4).setCellRenderer(new RoutingNeighborEventIconRenderer());

        // The export popup is attached only when at least one event exists; an empty result gives
        // a table with no right-click menu.
        if (!masterEventList.isEmpty()) {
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
        // The nearest enclosing reporting frame is looked up from this panel at click time; it is
        // null when the panel is not inside such a frame.
        final RoutingReportingFrame frame = (RoutingReportingFrame) SwingUtilities.getAncestorOfClass(RoutingReportingFrame.class, this);
        exportItem.addActionListener(new RoutingExportReportAction(services, frame));
        popup.add(exportItem);
        popup.show(source, x, y);
    }
}
