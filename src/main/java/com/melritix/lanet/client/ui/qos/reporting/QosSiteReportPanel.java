/*
 * Displays a site QoS bandwidth report. A header supplies the direction, destination and time
 * range. Its execute action rebuilds the chart panel, works out the start and end dates, runs a
 * cancellable query behind a modal progress window and passes the result to the chart panel. The
 * report object is fixed at construction, and the latest query result is kept for
 * getDestinationResults. getPrintReport reads rows back out of the chart panel's table model.
 * startPolling registers the current chart panel with the chart data controller, and close
 * unregisters it and clears the fields.
 */
package com.melritix.lanet.client.ui.qos.reporting;

import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.service.QosChartDataControllerImpl;
import com.melritix.lanet.client.core.service.QosDestinationReportDataControllerImpl;
import com.melritix.lanet.client.ui.netflow.reporting.ReportPrintBean;
import com.melritix.lanet.client.ui.qos.reporting.action.QosExportToCsvAction;
import com.melritix.lanet.client.ui.reporting.ReportFrame;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.qos.report.QosReport;
import com.melritix.lanet.commons.core.qos.report.QosReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.remote.dto.qos.QosChartType;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosHistoricalChartDto;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosSiteBwChartResolvedDto;
import com.melritix.lanet.commons.remote.reporting.request.ReportAdvisory;
import com.melritix.lanet.reporting.ui.ReportUtils;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jfree.chart.JFreeChart;

public class QosSiteReportPanel extends QosBaseReportPanel<QosReport> {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Passed to the header as its title.
     */
    private static final String REPORT_TITLE = QosReportType.SITE.getDisplayName();
    private final QosChartDataControllerImpl qosChartDataController;
    private final QosDestinationReportDataControllerImpl qosDestinationReportDataController;

    /**
     * Both are still null when the constructor builds the first chart panel; chartType is assigned
     * only by the execute action, after it has created its new panel.
     */
    private String selectedDestination;
    private QosChartType chartType;
    private ClientServices services;

    private QosReport qosReport;
    private QosSiteReportHeader qosReportHeader;

    private QosReportParams qosReportParams;

    private QosDestinationReportBandwidthChartPanel chartsPanel;

    /**
     * Cleared and refilled on each run; close sets it to null.
     */
    private List<QosHistoricalChartDto> chartDatas;
    /**
     * Holds the whole result of the last completed run; stays null until a run finishes without
     * cancellation.
     */
    private QosSiteBwChartResolvedDto chartDatas2;

    public QosSiteReportPanel(ClientServices services, QosReport qosReport) {
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(qosReport);
        this.qosReport = qosReport;
        this.services = services;

        qosChartDataController = this.services.getQosChartDataController();
        qosDestinationReportDataController = this.services.getQosDestinationReportDataController();
        this.chartDatas = new ArrayList<>();

        QosReportHeaderConfig qosReportHeaderConfig = new QosReportHeaderConfig();

        // The header is built first so its panel can be added as the top row of the layout below.
        qosReportHeader = new QosSiteReportHeader(services, qosReport, null, QosSiteReportPanel.class, REPORT_TITLE, qosReportHeaderConfig);

        this.services = services;
        this.qosReportParams = this.qosReport.getQosReportParams();

        // One column that grows and fills; row 0 (header) keeps its height and row 1 (chart panel,
        // added at cell 0 1) takes the extra space.
        setLayout(new MigLayout("", "[grow,fill]", "[grow 0][grow 1]"));
        setBackground(Color.WHITE);

        add(this.qosReportHeader.getHeaderPanel(), "flowx,wrap");


        createChartPanel();

        // Attached after the first chart panel exists, because the action replaces that panel
        // through createChartPanel on every run.
        qosReportHeader.setExecutionAction(new QosExReportAction2());

    }

    /**
     * Removes any earlier chart panel so each run starts with a fresh hidden panel in the same
     * cell, built from whatever chartType and selectedDestination hold at the time.
     */
    private void createChartPanel() {
        if (chartsPanel != null) {
            remove(chartsPanel);
        }
        chartsPanel = new QosDestinationReportBandwidthChartPanel(services, chartType, "", "", "Avg Kbps", selectedDestination, false, false);
        // The same listener goes on the table and its scroll pane, so a right click over rows or
        // over the empty area below them opens a new popup with the CSV export item.
        MouseListener mouseListener = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                if (SwingUtilities.isRightMouseButton(event)) {
                    JPopupMenu optionsMenu = new JPopupMenu();
                    JMenuItem export = new JMenuItem("Export to CSV");
                    // The nearest JFrame ancestor is cast to ReportFrame, so this panel must sit
                    // inside a ReportFrame or the cast throws.
                    QosExportToCsvAction action = new QosExportToCsvAction(services, (ReportFrame) SwingUtilities.getAncestorOfClass(JFrame.class, QosSiteReportPanel.this));
                    export.addActionListener(action);
                    optionsMenu.add(export);
                    optionsMenu.show(event.getComponent(), event.getX(), event.getY());
                }
            }
        };
        chartsPanel.table.addMouseListener(mouseListener);
        chartsPanel.scrollPane.addMouseListener(mouseListener);
        // Stays hidden until a run completes; getPrintReport uses this visibility to decide
        // whether there is anything to print.
        chartsPanel.setVisible(false);
        add(chartsPanel, "cell 0 1, growy");
    }

    /**
     * Uses the current chart panel, so it needs the constructor to have run and close not to have
     * been called.
     */
    public void startPolling() {
        chartsPanel.addDataStreams();
        qosChartDataController.addListener(chartsPanel);
    }

    public QosDestinationReportBandwidthChartPanel getChartsPanel() {
        return this.chartsPanel;
    }

    @Override
    public void setReport(QosReport report) {
        throw new UnsupportedOperationException("report cannot be changed");
    }

    @Override
    public QosReport getReport() {
        return qosReport;
    }

    /**
     * The chart panel is unregistered from the controller before its field is nulled; after this,
     * methods that use chartsPanel or the header would hit null fields.
     */
    @Override
    public void close() {
        if (qosReportHeader != null) {
            qosReportHeader.close();
        }
        if (chartsPanel != null) {
            qosChartDataController.removeListener(chartsPanel);
        }
        chartDatas = null;
        chartsPanel = null;
        chartType = null;
        qosReport = null;
        qosReportHeader = null;
        qosReportParams = null;
        selectedDestination = null;
        services = null;
    }

    @Override
    public JFreeChart getDataChart() {
        return chartsPanel.getChart().getChart();
    }

    @Override
    public ReportPrintBean getPrintReport() {
        // With no completed run the print bean has empty header and row lists.
        if (!chartsPanel.isVisible()) return new ReportPrintBean(qosReport, new ArrayList<>(), new ArrayList<>());
        // Five fixed headers; Boolean cells are skipped below, so a model row of a Boolean
        // followed by five values yields five strings, one per header.
        List<String> headers = new ArrayList<>();
        headers.add("Name");
        headers.add("Description");
        headers.add("Device");
        headers.add("Average (bps)");
        headers.add("Peak (bps)");
        List<List<String>> rows = new ArrayList<>();
        AbstractTableModel chartedData = chartsPanel.getChartData();
        for (int i = 0; i < chartedData.getRowCount(); i++) {
            List<String> col = new ArrayList<>();
            for (int j = 0; j < chartedData.getColumnCount(); j++) {
                Object value = chartedData.getValueAt(i, j);
                if (!(value instanceof Boolean)) {
                    col.add(value.toString());
                }
            }
            rows.add(col);
        }
        return new ReportPrintBean(qosReport, headers, rows);
    }

    @Override
    public QosHistoricalChartDto getResult() {
        // Always throws; this panel's data is a QosSiteBwChartResolvedDto returned by
        // getDestinationResults.
        String msg = "Dont use getResult() to get data. Use getDestinationResults() instead.";
        throw new UnsupportedOperationException(msg);
    }


    public QosSiteBwChartResolvedDto getDestinationResults() {
        return chartDatas2;
    }


    public boolean isTotalsTableShown() {
        return chartsPanel.showTotalsTable;
    }
    /**
     * Runs one report execution: reads the header's choices, builds a new chart panel, resolves
     * the dates, queries under a progress window and updates the panel.
     */
    private class QosExReportAction2 extends AbstractAction {

        public QosExReportAction2() {
            putValue(NAME, "Execute Report");
            putValue(SHORT_DESCRIPTION, "Execute Report");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            InterfaceDirection direction = qosReportHeader.getDirection();
            String destination = qosReportHeader.getSelectedDestination();
            createChartPanel();
            chartsPanel.setSelectedDestination(destination);
            qosReportParams.setDestination(destination);

            // Only INPUT and OUTPUT map to a chart type; any other direction throws before any
            // query runs.
            switch (direction) {
                case INPUT:
                    chartType = QosChartType.IN_INTERFACE;
                    chartsPanel.setChartType(chartType);
                    break;
                case OUTPUT:
                    chartType = QosChartType.OUT_INTERFACE;
                    chartsPanel.setChartType(chartType);
                    break;
                default:
                    throw new IllegalArgumentException("Invalid direction: " + direction);
            }
            Date startDate;
            Date endDate;
            ReportRange reportRange = qosReportParams.getReportRange();
            // CUSTOM uses the dates already stored in the params. Any other range ends now and
            // starts now minus the range's duration: with a duration of 3,600,000 ms and a current
            // time of 12:00, the range is 11:00 to 12:00.
            if (reportRange == ReportRange.CUSTOM) {
                startDate = qosReportParams.getStartDate();
                endDate = qosReportParams.getEndDate();
            } else {
                startDate = services.getTimeService().getCurrentDate();
                // The end date must be a separate copy, because setTime on startDate changes that
                // object in place and would otherwise move the end back as well.
                endDate = (Date) startDate.clone();
                long time = startDate.getTime();
                startDate.setTime(time - reportRange.getDuration());
                qosReportParams.setStartDate(startDate);
                qosReportParams.setEndDate(endDate);
            }
            qosReportParams.setDirection(direction);
            // The same dates are written into the header's report params and this panel's report
            // so that every holder shows the executed range.
            qosReportHeader.getReport().getQosReportParams().setStartDate(startDate);
            qosReportHeader.getReport().getQosReportParams().setEndDate(endDate);
            getReport().setStartDate(startDate);
            getReport().setEndDate(endDate);

            final QosSiteBwCancellable interfaceCallable = new QosSiteBwCancellable(services,
                    startDate,
                    endDate,
                    direction,
                    qosReportHeader.getSelectedDestination(),
                    qosReportHeader.isWan());

            try {
                qosReportHeader.getCustomTimeLabel().setText("");
                chartDatas.clear();
                // Advisories are generated and shown before the query starts.
                List<ReportAdvisory> advisories = ReportUtils.generatePrequeryReportAdvisories(services.getNodeManager());
                updateReportAdvisoryFrame(advisories);
                QosSiteBwChartResolvedDto results = UiUtils.runWithFlexibleModalityProgressWindow(interfaceCallable,
                        getParentWindow(), "Gathering Data...", true, Dialog.ModalityType.DOCUMENT_MODAL);
                // On cancel the new panel stays hidden and the earlier chartDatas2 is kept,
                // although chartDatas has already been cleared.
                if (interfaceCallable.isCanceled()) {
                    chartsPanel.setVisible(false);
                    qosReportHeader.setCustomTimeLabel();
                    return;
                }
                chartDatas.addAll(results.getData());
                chartDatas2 = results;
                // The panel gets its params and top-N data before its minimum interval and chart
                // are set, and it is shown only after the chart update.
                chartsPanel.updateReportParams(qosReportParams);

                chartsPanel.dataFired(results.getTopNDto(), direction);

                // The span in milliseconds; a one-hour range passes 3,600,000.
                chartsPanel.establishMinimumInterval(endDate.getTime() - startDate.getTime());

                chartsPanel.updateChartPanel(results);
                chartsPanel.setVisible(true);
                qosReportHeader.setCustomTimeLabel();
            } catch (Exception ex) {
                LOGGER.error("A problem occurred generating historical charts", ex);
            }
        }
    }

    @Override
    public void clickExecuteButton() {
        // Runs the report through the header rather than calling the action directly.
        qosReportHeader.executeReport();
    }

    public boolean isWanOnly() {
        return qosReportHeader.isWan();
    }
}
