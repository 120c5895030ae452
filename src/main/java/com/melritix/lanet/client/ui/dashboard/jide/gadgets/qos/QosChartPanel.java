/*
 * Base panel that puts a time-series QosChart on the left of a horizontal split pane and a
 * scrollable table on the right. The constructor and clearPanel both build the chart panel, then
 * the table panel, then the split pane that joins them, because the split pane needs both.
 * Subclasses fill the protected chart, table and totalsTable. After clearPanel those fields point
 * to new components, so references taken earlier refer to discarded ones.
 */
package com.melritix.lanet.client.ui.dashboard.jide.gadgets.qos;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.common.ChartUtils;
import com.melritix.lanet.client.ui.netflow.reporting.CustomScrollPane;
import com.melritix.lanet.client.ui.qos.reporting.CustomChartPanel;
import com.melritix.lanet.client.ui.util.SdfHelpUtil;
import com.melritix.lanet.commons.core.report.ReportViewConstants;
import com.melritix.lanet.commons.remote.dto.qos.QosChartType;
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is the base class for other chart classes that will contain a single chart
 * that displays timeseries data for a data type specified by a {@link QosChartType}
 * object.
 * 
 *
 */
public class QosChartPanel extends JPanel {

	protected final ClientServices services;
	
	// Chart attributes:
	private final String chartTitle;
	private final String xAxisLabel;
	private final String yAxisLabel;

	// Swing attributes:
	private JSplitPane splitPane;
	protected CustomScrollPane scrollPane;
	protected JPanel tablesPanel;
	/**
	 * Replaced by each createChartPanel call, together with chartPanel, which wraps its
	 * JFreeChart.
	 */
	protected QosChart chart;
	protected JTable table;
	protected JTable totalsTable;
	protected CustomChartPanel chartPanel;
	protected QosChartType chartType;

	/**
	 * Five minutes in milliseconds: 5 × 60 × 1000 = 300000.
	 */
	protected static final int TIME_RANGE_MILLIS = 5 * 60 * 1000;

	private static final Logger LOGGER = LogManager.getLogger();

	public QosChartPanel(ClientServices services, QosChartType chartType, String chartTitle, 
			String xAxisLabel, String yAxisLabel) {

		this.services = services;
		this.chartType = chartType;
		this.chartTitle = chartTitle;
		this.xAxisLabel = xAxisLabel;
		this.yAxisLabel = yAxisLabel;
		createChartPanel();
		setLayout(new BorderLayout());
		createTable();
		
		splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, chartPanel, tablesPanel);
		splitPane.setPreferredSize(new Dimension(975, 400));
		add(splitPane, BorderLayout.CENTER);
	}

	private void createChartPanel() {

		chart = new QosChart(services.getTimeService(), chartTitle, xAxisLabel, yAxisLabel);
		chartPanel = new CustomChartPanel(chart.getChart());
		chartPanel.setPreferredSize(new Dimension(500, 400));
		JPopupMenu popupMenu = new JPopupMenu();
		popupMenu.add(createResetZoomMenuItem());
		popupMenu.add(ChartUtils.createSaveChartMenuItem(services, this, chart.getChart()));
		popupMenu.add(createHelpMenuItem());
		// Right-clicking the chart shows reset zoom, save chart and help, in that order.
		chartPanel.setPopupMenu(popupMenu);
	}
	
	protected JMenuItem createResetZoomMenuItem() {

		JMenuItem resetZoomMenuItem = new JMenuItem(ReportViewConstants.RESET_ZOOM);
		resetZoomMenuItem.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				
				LOGGER.info("resetting zoom here");
				// Auto bounds are restored first and chart.setTimeRange runs after, so its time
				// setting applies on top of the restored bounds; invalidate and validate then
				// re-lay out the panel.
				chartPanel.restoreAutoBounds();
				chart.setTimeRange();
				invalidate();
				validate();
			}
		});
		return resetZoomMenuItem;
	}
	
	protected JMenuItem createHelpMenuItem() {

		JMenuItem helpMenuItem = new JMenuItem("Help");
		helpMenuItem.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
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

		scrollPane = new CustomScrollPane(table, 20, 30);
		Dimension size = new Dimension(322, 400);
		scrollPane.setPreferredSize(size);
		// Setting the minimum size as well stops the split pane divider from shrinking the table
		// below 322 pixels wide.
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
	}
		
	public void clearPanel() {
		
		// The old split pane is removed before the rebuild; the new one gets no preferred size, so
		// layout uses its components' preferred sizes.
		remove(splitPane);
		createChartPanel();
		createTable();
		splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, chartPanel, tablesPanel);
		add(splitPane, BorderLayout.CENTER);
		// revalidate and repaint are needed because components are swapped while the panel may
		// already be shown.
		revalidate();
		repaint();
	}
	
	public JSplitPane getSplitPane() {
		return splitPane;
	}
	
    public void setChartType(QosChartType chartType) {
	    // Only stores the type; the existing chart is not rebuilt here.
	    this.chartType = chartType;
    }
    
    public JScrollPane getScrollPane() {
    	return scrollPane;
    }
    
    public QosChart getChart() {
    	return chart;
    }
}
