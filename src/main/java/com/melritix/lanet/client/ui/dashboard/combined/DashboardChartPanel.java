/*
 * Shows one dashboard chart: a white panel with a clickable title strip above a JFreeChart panel.
 * The style details object holds the data. updateData stores new data and the time window, and
 * refreshChart asks details for a fresh dataset and chart, then swaps the chart in on the Swing
 * event thread. A title click forwards the configuration and the stored window to every registered
 * DashboardChartPanelListener. Listeners that also implement ChartMouseListener receive chart
 * mouse events as well.
 */
package com.melritix.lanet.client.ui.dashboard.combined;

import com.melritix.lanet.client.core.nfstore.flex.templateconfiguration.ClientFlexFlowTemplateConfigurationManager;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfigurationManager;
import com.melritix.lanet.commons.core.report.ReportViewConstants;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.remote.dashboard.combined.SystemFlexEntry;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.data.general.Dataset;

public class DashboardChartPanel extends JPanel {

	private DashboardTableTitlePanel titlePanel;

	private ChartPanel chartPanel;

	private DashboardChartConfiguration chartConfig;

	private DashboardChartStyleDetails details;

	/**
	 * Title-click subscribers; addPanelListener keeps duplicates out of this list.
	 */
	private List<DashboardChartPanelListener> listeners = new ArrayList<>();

	/**
	 * Time window from the last updateData call. Both values stay 0 until then and are sent with
	 * each title click.
	 */
	private long startTime = 0;

	private long endTime = 0;

	public DashboardChartPanel(DashboardChartConfiguration chartConfig, ClientServices services) {
		super();
		this.chartConfig = chartConfig;
		this.details = chartConfig.getDetails();
		// The first chart is built from an empty options manager, before any data has arrived
		// through updateData.
		this.chartPanel = new ChartPanel(details.createChart(details.createDataset(new FlexFlowOptionsManager())));
		final JPopupMenu popupMenu = new JPopupMenu();
		final JMenuItem resetZoomMenuItem = new JMenuItem(ReportViewConstants.RESET_ZOOM);
		// Reset zoom restores automatic axis bounds, undoing any mouse zoom on the chart.
		resetZoomMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				chartPanel.restoreAutoBounds();
			}
		});
		popupMenu.add(resetZoomMenuItem);
		chartPanel.setPopupMenu(popupMenu);

		FlexFlowTemplateConfigurationManager manager = new ClientFlexFlowTemplateConfigurationManager(services);
		// The "ALL" template configuration is passed to the title panel below.
		FlexFlowTemplateConfiguration allFields = manager.getFlexFlowTemplateConfiguration("ALL"); //$NON-NLS-1$

		setLayout(new MigLayout("fillx, wrap1")); //$NON-NLS-1$
		titlePanel = new DashboardTableTitlePanel(chartConfig.getDetails().getTitle(), chartConfig, allFields);
		// Only title clicks are acted on; option and filter changes from the title panel are
		// ignored here.
		titlePanel.addListener(new DashboardTitlePanelListener() {

			@Override
			public void optionsSelected(List<InfoElementId> options) {
			}

			@Override
			public void filterStateChanged(boolean enabled) {
			}

			@Override
			public void titleClicked() {
				for (DashboardChartPanelListener listener : listeners) {
					// Sends an empty section title together with the stored time window.
					listener.titleHeaderClicked(chartConfig, "", startTime, endTime); //$NON-NLS-1$
				}
			}
		});
		add(titlePanel);
		// growx lets the chart widen with the panel, while fillx and wrap1 stack the title and
		// chart in one column.
		add(chartPanel, "growx"); //$NON-NLS-1$

		this.setBackground(Color.WHITE);
	}

	/**
	 * Stores the data on details and records the time window without touching chartPanel; call
	 * refreshChart afterwards to rebuild the chart.
	 */
	public void updateData(FlexFlowOptionsManager flexFlowOptionsManager, Map<InfoElementId, List<SystemFlexEntry>> data, long dataStartTime, long dataEndTime) {
		this.startTime = dataStartTime;
		this.endTime = dataEndTime;
		details.setData(data);
	}

	/**
	 * Builds the dataset and chart on the calling thread. invokeLater then swaps the chart in, so
	 * the Swing component changes on the event dispatch thread.
	 */
	public void refreshChart(FlexFlowOptionsManager flexFlowOptionsManager, Map<InfoElementId, List<SystemFlexEntry>> data) {
		final Dataset dataset = details.createDataset(flexFlowOptionsManager);
		final JFreeChart chart = details.createChart(dataset);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				chartPanel.setChart(chart);
			}
		});

	}

	public ChartPanel getChartPanel() {
		return chartPanel;
	}

	public DashboardChartStyleDetails getDetails() {
		return details;
	}

	/**
	 * A listener that also implements ChartMouseListener is registered on the chart panel for
	 * mouse events.
	 */
	public void addPanelListener(DashboardChartPanelListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
		if (listener instanceof ChartMouseListener) {
			chartPanel.addChartMouseListener((ChartMouseListener) listener);
		}
	}

	/**
	 * Drops the listener from the title-click list and, if it is a ChartMouseListener, from the
	 * chart panel.
	 */
	public void removePanelListener(DashboardChartPanelListener listener) {
		listeners.remove(listener);
		if (listener instanceof ChartMouseListener) {
			chartPanel.removeChartMouseListener((ChartMouseListener) listener);
		}
	}

	public void setTitleClickable(boolean clickable) {
		titlePanel.setTitleClickable(clickable);
	}
}
