/*
 * Builds a report panel that stacks a QoS chart above a data table (and, optionally, a totals
 * table) in a vertical split pane. Each constructor stores its settings, then calls
 * createChartPanel and createTable, and joins their results in the split pane; both builders read
 * those stored fields, so the assignments must come first. The chart's right-click menu exists
 * only when ClientServices is supplied. clearPanel swaps in a new chart, tables and split pane, so
 * earlier references from getChart or getScrollPane no longer point at what is shown.
 */
package com.melritix.lanet.client.ui.qos.reporting;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.common.ChartUtils;
import com.melritix.lanet.client.ui.util.SdfHelpUtil;
import com.melritix.lanet.commons.core.report.ReportViewConstants;
import com.melritix.lanet.commons.remote.dto.qos.QosChartType;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.commons.ui.dashboard.jide.gadgets.qos.QosChart;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QosReportChartPanel extends JPanel {

    /**
     * Set only by the ClientServices constructors; it stays null in the TimeService constructor,
     * and that turns off the popup menu.
     */
    protected ClientServices services;

    private final String chartTitle;
    private final String xAxisLabel;
    private final String yAxisLabel;
    private JSplitPane splitPane;
    protected JScrollPane scrollPane;
    protected JPanel tablesPanel;
    /**
     * Read by createTable when it decides whether the totals table is added, so it must be
     * assigned before createTable runs.
     */
    protected boolean showTotalsTable;

    protected QosChart chart;
    protected JTable table;
    protected JTable totalsTable;
    protected CustomChartPanel chartPanel;
    protected QosChartType chartType;
    /**
     * Set only by the TimeService constructor; the ClientServices constructors leave it null when
     * it is passed to QosChart.
     */
    private TimeService timeService;

    protected static final int TIME_RANGE_MILLIS = 300000; // 5 minutes

    private static final Logger LOGGER = LogManager.getLogger();

    public static final int DEFAULT_WIDTH = 900;

    public QosReportChartPanel(ClientServices services, QosChartType chartType, String chartTitle, String xAxisLabel, String yAxisLabel) {
        // Delegates with showTotalsTable set to true, so this form always shows the totals table
        // under the main table.
        this(services, chartType, chartTitle, xAxisLabel, yAxisLabel, true);
    }

    public QosReportChartPanel(ClientServices services, QosChartType chartType, String chartTitle, String xAxisLabel,
            String yAxisLabel, boolean showTotalsTable) {
        this.services = services;
        this.chartType = chartType;
        this.chartTitle = chartTitle;
        this.xAxisLabel = xAxisLabel;
        this.yAxisLabel = yAxisLabel;
        this.showTotalsTable = showTotalsTable;
        // Runs after every field assignment above, because it reads the title, both axis labels,
        // timeService and services.
        createChartPanel();
        this.setLayout(new BorderLayout());

        createTable();
        // The split pane needs both chartPanel and tablesPanel, so it can only be built after both
        // builders have run.
        splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, chartPanel, tablesPanel);
        splitPane.setPreferredSize(new Dimension(DEFAULT_WIDTH, 500));

        this.add(splitPane, BorderLayout.CENTER);
        this.setSize(new Dimension(DEFAULT_WIDTH, 500));
    }

    public QosReportChartPanel(TimeService timeService, QosChartType chartType, String chartTitle, String xAxisLabel,
            String yAxisLabel, boolean showTotalsTable) {
        // services is never assigned here and stays null, so createChartPanel builds no popup menu
        // for this panel.
        this.timeService = timeService;
        this.chartType = chartType;
        this.chartTitle = chartTitle;
        this.xAxisLabel = xAxisLabel;
        this.yAxisLabel = yAxisLabel;
        this.showTotalsTable = showTotalsTable;
        createChartPanel();
        this.setLayout(new BorderLayout());

        createTable();
        splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, chartPanel, tablesPanel);
        splitPane.setPreferredSize(new Dimension(DEFAULT_WIDTH, 500));

        this.add(splitPane, BorderLayout.CENTER);
        this.setSize(new Dimension(DEFAULT_WIDTH, 500));
    }

    private void createChartPanel() {
        chart = new QosChart(timeService, chartTitle, xAxisLabel, yAxisLabel);
        chartPanel = new CustomChartPanel(chart.getChart());
        chartPanel.setPreferredSize(new Dimension(DEFAULT_WIDTH, 500));
        // The save item needs services, so with no services the chart panel gets no popup menu at
        // all.
        if (services != null) {
            JPopupMenu popupMenu = new JPopupMenu();
            popupMenu.add(createResetZoomMenuItem());
            popupMenu.add(ChartUtils.createSaveChartMenuItem(services, this, chart.getChart()));
            popupMenu.add(createHelpMenuItem());
            chartPanel.setPopupMenu(popupMenu);
        }
    }

    /**
     * The reset restores the panel's automatic bounds, then resets the chart's axes, then
     * invalidates and validates this panel so the layout is redone with the restored ranges.
     */
    protected JMenuItem createResetZoomMenuItem() {
        JMenuItem resetZoomMenuItem = new JMenuItem(ReportViewConstants.RESET_ZOOM);
        resetZoomMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                LOGGER.info("resetting zoom here");
                chartPanel.restoreAutoBounds();
                chart.resetAxes();
                QosReportChartPanel.this.invalidate();
                QosReportChartPanel.this.validate();
            }
        });
        return resetZoomMenuItem;
    }

    protected JMenuItem createHelpMenuItem() {
        JMenuItem helpMenuItem = new JMenuItem("Help");
        helpMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The help key passed is the empty string.
                SdfHelpUtil.getInstance().showHelp("");
            }
        });
        return helpMenuItem;
    }

    private void createTable() {
        table = new JTable();
        table.setShowGrid(false);
        table.getTableHeader().setFont(ReportViewConstants.TABLE_FONT);
        table.setFont(ReportViewConstants.TABLE_FONT);
        scrollPane = new JScrollPane(table, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        // Setting the same value as preferred and minimum size keeps the split pane divider from
        // squeezing the table below 150 pixels of height.
        Dimension size = new Dimension(DEFAULT_WIDTH, 150);
        scrollPane.setPreferredSize(size);
        scrollPane.setMinimumSize(size);
        scrollPane.getViewport().setBackground(Color.WHITE);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());

        totalsTable = new JTable();
        totalsTable.setShowGrid(false);
        totalsTable.getTableHeader().setFont(ReportViewConstants.TABLE_FONT);
        totalsTable.setFont(ReportViewConstants.TABLE_FONT);

        tablesPanel = new JPanel();
        tablesPanel.setBorder(BorderFactory.createLineBorder(Color.GRAY));
        tablesPanel.setLayout(new BorderLayout());
        tablesPanel.add(scrollPane, BorderLayout.CENTER);
        // The totals table is added straight into the south slot with no scroll pane, so it shows
        // no header and all of its rows take space below the scrolling table.
        if (showTotalsTable) {
            tablesPanel.add(totalsTable, BorderLayout.SOUTH);
        }

    }

    /**
     * The old split pane is removed first so that the new one replaces it in the CENTER slot
     * instead of sitting beside it.
     */
    public void clearPanel() {
        remove(splitPane);
        createChartPanel();
        createTable();
        splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, chartPanel, tablesPanel);
        add(splitPane, BorderLayout.CENTER);
    }

    public JSplitPane getSplitPane() {
        return splitPane;
    }

    public void setChartType(QosChartType chartType) {
        this.chartType = chartType;
    }

    public JScrollPane getScrollPane() {
        return scrollPane;
    }

    public QosChart getChart() {
        return chart;
    }
}
