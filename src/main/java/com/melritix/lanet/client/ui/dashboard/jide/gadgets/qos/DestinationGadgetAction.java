/*
 * Right-clicking the chart panel's table opens a popup menu that is built anew on each click, with
 * Select All, Select None and an export item. Select All ticks one column in every row, empties
 * the panel's series filter and redraws the chart. Select None unticks every row, fills the filter
 * with each row's series name and redraws. The export item hands the table's model to a CSV export
 * action, so that model must be an ExportableCsvTableModel.
 */
package com.melritix.lanet.client.ui.dashboard.jide.gadgets.qos;

import com.melritix.lanet.client.core.netflow.model.report.xsl.ExportableCsvTableModel;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.device.ExportToCSVAction;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

public class DestinationGadgetAction extends MouseAdapter {

	private final ClientServices services;
	private final QosBandwidthChartPanel panel;
	/**
	 * Taken from the panel once, at construction; if the panel later swaps in a new table, this
	 * listener keeps acting on the old one.
	 */
	private final JTable table;

	public DestinationGadgetAction(ClientServices services, QosBandwidthChartPanel panel) {
		this.services = services;
		this.panel = panel;
		this.table = panel.getTable();
	}

	@Override
	public void mouseClicked(MouseEvent event) {
		if (SwingUtilities.isRightMouseButton(event)) {
			JPopupMenu optionsMenu = new JPopupMenu();
			Icon icon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/export.png");
			QosDestinationTableModel model = (QosDestinationTableModel)panel.getTableModel();
			// Runs on every right click before the menu exists, so the bandwidth column flag is
			// set even if the menu is then dismissed.
			model.setShowCurrentBandwidthColumnFlag(true);

			JMenuItem export = new JMenuItem("Export Legend Data", icon);
			ExportToCSVAction action = new ExportToCSVAction(services.getClientPreferences(), (ExportableCsvTableModel)table.getModel(), "Export Destination Data");
			export.addActionListener(action);

			icon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/selectAll.png");
			optionsMenu.add(new AbstractAction("Select All", icon) {

				@Override
				public void actionPerformed(ActionEvent event) {
					int column = panel.getColumnIndex("");

					for (int row = 0; row < table.getRowCount(); row++) {
						table.getModel().setValueAt(true, row, column);
					}
					panel.getSeriesFilter().clear();
					panel.createChart();
				}
			});
			icon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/selectNone.png");
			optionsMenu.add(new AbstractAction("Select None", icon) {

				@Override
				public void actionPerformed(ActionEvent event) {
					// Clearing first means the filter ends up holding exactly one name per current
					// row.
					panel.getSeriesFilter().clear();
					int column = panel.getColumnIndex("");
					for (int row = 0; row < table.getRowCount(); row++) {
						table.getModel().setValueAt(false, row, column);
						panel.getSeriesFilter().add(panel.getSeriesName(row));
					}
					panel.createChart();
				}
			});
			optionsMenu.add(export);

			optionsMenu.show(event.getComponent(), event.getX(), event.getY());
		}
	}
}
