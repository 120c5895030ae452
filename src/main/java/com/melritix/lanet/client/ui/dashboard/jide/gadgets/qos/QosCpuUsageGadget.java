/*
 * Dashboard gadget that shows a Top 10 CPU Usage title above a table of devices whose usage column
 * is drawn as horizontal bars. The constructor registers the gadget with the async QoS query
 * engine as a CPU usage listener. Each successful event replaces the table model and renderer and
 * resizes the view, while a failed event shows an error message. dispose must be called to
 * unregister, or updates keep arriving.
 */
package com.melritix.lanet.client.ui.dashboard.jide.gadgets.qos;

import com.jidesoft.dashboard.Gadget;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dashboard.jide.gadgets.CollapsiblePaneGadget;
import com.melritix.lanet.client.ui.dashboard.jide.gadgets.GadgetUtils;
import com.melritix.lanet.commons.core.qos.QosCpuUsageListener;
import com.melritix.lanet.commons.core.qos.QosQueryEngineAsync;
import com.melritix.lanet.commons.core.qos.QosQueryEvent;
import com.melritix.lanet.commons.core.qos.QosQueryType;
import com.melritix.lanet.commons.core.qos.report.DeviceTableModel;
import com.melritix.lanet.commons.core.qos.report.QosTable;
import com.melritix.lanet.commons.core.report.ReportViewConstants;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.jfree.chart.plot.PlotOrientation;

/**
 * This class subclasses {@link CollapsiblePaneGadget} to display a table of
 * device CPU usage, with the usage rendered as a horizontal bar chart.
 *
 */
public class QosCpuUsageGadget extends CollapsiblePaneGadget implements QosCpuUsageListener {

	private static final long serialVersionUID = 1L;
	private final QosQueryEngineAsync qosQueryEngine;
	private final JPanel header = new JPanel();
	private static final int NUM_COLUMNS = 2;
	private final JScrollPane scrollPane;
	/**
	 * One table instance lives as long as the gadget; only its model changes.
	 */
	private final QosTable table = new QosTable();

	public QosCpuUsageGadget(
			Gadget gadget,
			ClientServices services) {

		super(gadget, services);

		getContentPane().setLayout(new BorderLayout());

		// Create a header that contains a title:
		header.setLayout(new BorderLayout());
		JLabel label = new JLabel("Top 10 CPU Usage");
		label.setFont(ReportViewConstants.CHART_LABEL_FONT);
		JPanel description = new JPanel();
		description.add(label);
		header.add(description, BorderLayout.CENTER);
		getContentPane().add(header, BorderLayout.NORTH);

		// Create table of device statistics:
		table.getTableHeader().setFont(ReportViewConstants.TABLE_FONT);
		table.setFont(ReportViewConstants.TABLE_FONT);
		scrollPane = new JScrollPane(table);
		// Height is the table's preferred height plus 60 pixels; the same sizing is redone after
		// every update.
		scrollPane.setPreferredSize(new Dimension(table.getPreferredSize().width, table.getPreferredSize().height + 60));
		getContentPane().add(scrollPane, BorderLayout.CENTER);

		// Register for CPU usage updates:
		qosQueryEngine = services.getQosQueryEngineAsync();
		// Registration comes last in the constructor, once the table and scroll pane exist for the
		// callback to use.
		qosQueryEngine.addCpuUsageListener(this, null);
	}

	@Override
	public void cpuUsageChanged(QosQueryEvent event) {

		if (event.getException() == null) {

			// A new model per event; setModel rebuilds the table's columns by default, which drops
			// any renderer set earlier.
			table.setModel(new DeviceTableModel(
					services.getSdfConfigManager(),
					services.getHistoricalDeviceInfoService(),
					services.getClientPreferences(),
					event.getUsage(),
					QosQueryType.CPU_USAGE,
					NUM_COLUMNS));

			CustomBarChartTableCellRenderer renderer = new CustomBarChartTableCellRenderer(
					PlotOrientation.HORIZONTAL,
					100.0,
					60,
					ReportViewConstants.TABLE_FONT,
					0,
					QosQueryType.CPU_USAGE);

			// Must follow setModel each time, because the rebuilt column 1 would otherwise use the
			// default renderer.
			table.getColumnModel().getColumn(1).setCellRenderer(renderer);
			
			// Resize scrollpane:
			scrollPane.setPreferredSize(new Dimension(table.getPreferredSize().width, table.getPreferredSize().height + 60));
			getContentPane().setPreferredSize(scrollPane.getPreferredSize());
			setUpdateMessage();
			invalidate();
			validate();

		} else {
			GadgetUtils.displayErrorMsg(event.getException(), this);
		}
	}

	@Override
	public void dispose() {
		// Passes the same null second argument that was used when registering.
		qosQueryEngine.removeCpuUsageListener(this, null);
	}

	@Override
	public String getGadgetName() {
		return "QosCpuUsageGadget";
	}
}
