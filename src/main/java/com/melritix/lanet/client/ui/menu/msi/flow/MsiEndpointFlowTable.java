/*
 * Displays MSI flows as a sortable, single-selection table over an MsiEndpointFlowTableModel and
 * adds a right-click menu per row. A right click maps the clicked view row to its model row,
 * builds a fresh popup bound to that row's flow, and shows it at the click point. The popup can
 * open a Mediatrace device selection dialog for the flow. It can also export the whole model to a
 * CSV file chosen through a save dialog, asking before an existing file is overwritten.
 */
package com.melritix.lanet.client.ui.menu.msi.flow;

import com.jidesoft.grid.SortableTable;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.mediatrace.MediatraceDeviceSelectionDialog;
import com.melritix.lanet.client.ui.netflow.renderer.PerfmonIpAddressCellRenderer;
import com.melritix.lanet.commons.core.msi.MsiFlow;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.ui.dialogs.SDFOverwriteConfirmDialog;
import com.melritix.lanet.commons.util.GenericFileFilter;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;

import java.awt.Color;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MsiEndpointFlowTable extends SortableTable implements ModelSubscriber {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final long serialVersionUID = 4262150427440432460L;

	private final MsiEndpointFlowTableModel tableModel;

	protected JPopupMenu popup;

	private final Window parent;

	private final ClientServices clientServices;

	private final HierarchyMonitorModel hierarchyMonitorModel;

	/**
	 * ipAddress is kept only through the mouse listener and popup actions, where it is passed on
	 * to the Mediatrace dialog.
	 */
	public MsiEndpointFlowTable(final MsiEndpointFlowTableModel tableModel, final ClientServices clientServices, final Window parent, final String ipAddress) {
		super(tableModel);

		ValidationUtils.checkNull(parent);
		ValidationUtils.checkNull(tableModel);
		ValidationUtils.checkNull(clientServices);
		ValidationUtils.checkNull(ipAddress);

		this.tableModel = tableModel;
		this.clientServices = clientServices;
		this.parent = parent;

		this.hierarchyMonitorModel = this.clientServices.getHierarchyMonitorModel();

		this.setColumnAutoResizable(true);

		// single row selection
		this.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		this.setFillsViewportHeight(true);

		this.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);

		this.setBackground(Color.white);
		this.setDefaultCellRenderer(new PerfmonIpAddressCellRenderer(clientServices));
		this.sortColumn(9, true, false);

		// sets the preferred width of the column in the UI
		this.getColumn(MsiEndpointFlowTableColumn.SOURCE_IP.getDisplayName())
			.setPreferredWidth(115);
		// These lookups go by header text, so the names must match what the model's getColumnName
		// returns; JTable.getColumn throws IllegalArgumentException for an identifier it cannot
		// find.
		this.getColumn(MsiEndpointFlowTableColumn.SOURCE_PORT.getDisplayName())
			.setPreferredWidth(70);
		this.getColumn(MsiEndpointFlowTableColumn.DESTINATION_IP.getDisplayName())
			.setPreferredWidth(115);
		this.getColumn(MsiEndpointFlowTableColumn.DESTINATION_PORT.getDisplayName())
			.setPreferredWidth(70);
		this.getColumn(MsiEndpointFlowTableColumn.IP_PROTOCOL.getDisplayName())
			.setPreferredWidth(70);

		// allow column reordering
		this.getTableHeader().setReorderingAllowed(true);

		this.setSortable(true);

		this.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(final MouseEvent mouseEvent) {
				if (mouseEvent == null) return;
				if (mouseEvent.getPoint() == null) return;

				if (SwingUtilities.isRightMouseButton(mouseEvent)) {
					// rowAtPoint gives the view row, which differs from the model row once the
					// table is sorted; getActualRowAt converts it so the popup acts on the flow
					// that was clicked.
					int row = MsiEndpointFlowTable.this.getActualRowAt(MsiEndpointFlowTable.this.rowAtPoint(mouseEvent.getPoint()));
					// rowAtPoint() returns -1 if the point is not in the table
					if (row != -1) {
						// The popup is rebuilt on every right click so its actions capture this
						// row's flow.
						MsiEndpointFlowTable.this.createRightClickPopup(MsiEndpointFlowTable.this.getRowValue(row), ipAddress);
						MsiEndpointFlowTable.this.popup.show(MsiEndpointFlowTable.this, mouseEvent.getX(), mouseEvent.getY());
					}
				}
			}
		});
	}

	private MsiFlow getRowValue(final int row) {
		// Returns a new MsiFlow built from the stored one at that model row; an out-of-range row
		// makes the list lookup throw IndexOutOfBoundsException.
		return this.tableModel.getValue(row);
	}

	/**
	 * Returns the cell renderer.
	 * @param rowIndex row index
	 * @param columnIndex column index
	 * @return the cell renderer to be used
	 */
	@Override
	public TableCellRenderer getCellRenderer(final int rowIndex, final int columnIndex) {
		TableCellRenderer renderer = super.getCellRenderer(rowIndex, columnIndex);

		return renderer;
	}

	private void createRightClickPopup(final MsiFlow msiFlow, final String ipAddress) {
		this.popup = new JPopupMenu();

		// Actions group
		this.popup.add(new AbstractAction("Execute Mediatrace") {

			@Override
			public void actionPerformed(final java.awt.event.ActionEvent e) {
				// The dialog gets the clicked flow and the endpoint address captured when the
				// popup was built.
				MediatraceDeviceSelectionDialog mediatraceDeviceSelectionDialog = new MediatraceDeviceSelectionDialog(MsiEndpointFlowTable.this.parent, MsiEndpointFlowTable.this.clientServices, msiFlow, ipAddress);
				mediatraceDeviceSelectionDialog.setVisible(true);
			}
		});

		this.popup.addSeparator();
		// end Actions group.

		this.popup.add(new AbstractAction("Export Data") {

			@Override
			public void actionPerformed(final java.awt.event.ActionEvent ae) {
				JFileChooser chooser = new JFileChooser();
				// Only the CSV filter is offered, which saveData relies on when it casts the
				// active filter to GenericFileFilter.
				chooser.setAcceptAllFileFilterUsed(false);

				chooser.setCurrentDirectory(MsiEndpointFlowTable.this.clientServices.getFileLocations().getAppDataDir());

				GenericFileFilter filter = new GenericFileFilter();
				filter.setExtension("csv");
				filter.setDescription("*.csv");
				chooser.addChoosableFileFilter(filter);
				chooser.setFileFilter(filter);

				MsiEndpointFlowTable.this.saveData(chooser);
			}

		});

	}

	private void saveData(final JFileChooser chooser) {
		// Anything other than APPROVE_OPTION, such as cancel or an error, returns without writing.
		int returnVal = chooser.showSaveDialog(UiUtils.getParentWindow(this));
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			try {
				File file = chooser.getSelectedFile();
				String ext = ((GenericFileFilter) chooser.getFileFilter()).getExtension();
				String fileName = file.getAbsolutePath();
				// Appends the filter's extension when it is missing: "flows" becomes "flows.csv",
				// "flows." becomes "flows.csv", and "flows.csv" is kept as is.
				if (!fileName.endsWith("." + ext)) {
					if (fileName.endsWith(".")) {
						file = new File(fileName + ext);
					} else {
						file = new File(fileName + "." + ext);
					}
				}

				// Answering no reopens the same chooser by calling saveData again and returns, so
				// the file is written only once, from the innermost call; any other answer falls
				// through and overwrites.
				if (file.exists()) {
					int response = SDFOverwriteConfirmDialog.showSDFOverwriteConfirmDialog(file.getName());
					if (response == JOptionPane.NO_OPTION) {
						saveData(chooser);
						return;
					}
				}

				// The model reports its own IOExceptions, so only a HeadlessException from the
				// dialogs reaches the catch below.
				this.tableModel.saveData(UiUtils.getParentWindow(this), file);
			} catch (HeadlessException e) {
				JOptionPane.showMessageDialog(this, "Error saving file!\n" + e.getMessage(), "Save Data Counts", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	@Override
	public void update(final ModelEvent event) {
	}

	public void cleanUp() {
		// Removes the table's child components; called from the panel's close() when the dialog
		// shuts.
		this.removeAll();
	}
}
