/*
 * A sortable JIDE table shows performance-monitor report rows from the table model it is given,
 * with single-row selection and column headers the user can reorder. A right click builds a fresh
 * popup holding one Export Data action. That action sets up a CSV-only file chooser and passes it
 * to saveData. saveData fixes the file extension, asks before overwriting, and then hands the
 * chosen file to the table model to write. The constructor stores its three collaborators and
 * gives the model this table's column model.
 */
package com.melritix.lanet.client.ui.menu.msi.ui.perfmon.report.tcp;

import com.jidesoft.grid.SortableTable;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.menu.msi.ui.perfmon.report.MsiPerfmonReportsTableModel;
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
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MsiPerfmonTCPReportsTable extends SortableTable implements ModelSubscriber {

	private static final Logger LOGGER = LogManager.getLogger();
	private static final long serialVersionUID = 4262150427440432460L;
	
	private final MsiPerfmonReportsTableModel tableModel;
	private final Window parent;
	
	/**
	 * Rebuilt by createRightClickPopup on every right click and shown right after, so the mouse
	 * listener must call that method before show.
	 */
	protected JPopupMenu popup;
	private final ClientServices clientServices;
	
	private final HierarchyMonitorModel hierarchyMonitorModel;
	
	public MsiPerfmonTCPReportsTable(final Window parent, final MsiPerfmonReportsTableModel tableModel, final ClientServices clientServices) {
		super(tableModel);
		
		ValidationUtils.checkNull(parent);
		ValidationUtils.checkNull(tableModel);
		ValidationUtils.checkNull(clientServices);
				
		this.parent = parent;
		this.tableModel = tableModel;		
		this.clientServices = clientServices;
		
		this.hierarchyMonitorModel = this.clientServices.getHierarchyMonitorModel();
		
		setColumnAutoResizable(true);
		getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setFillsViewportHeight(true);
		// With auto-resize off, columns keep their own widths, and the wide set of report columns
		// scrolls horizontally instead of being squeezed into the viewport.
		setAutoResizeMode(AUTO_RESIZE_OFF);
		setBackground(Color.white);
		// The initial sort is on model column 0, which is Seq Num in the TCP model.
		sortColumn(0, true, false);

		getTableHeader().setReorderingAllowed(true);
		setSortable(true);
		addMouseListener( new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent mouseEvent) {
				if (mouseEvent == null) return;
				if (mouseEvent.getPoint() == null) return;
				
				// Only a right click opens the popup, placed at the click point in this table's
				// coordinates.
				if (SwingUtilities.isRightMouseButton(mouseEvent)) {
					createRightClickPopup();
					popup.show(MsiPerfmonTCPReportsTable.this, mouseEvent.getX(), mouseEvent.getY());
				}
			}
		});
		
		// Runs after the header and sorting setup so the model receives the column model this
		// table actually uses.
		this.tableModel.setColumnModel(getColumnModel());
	}
	
	@Override
	public TableCellRenderer getCellRenderer(int row, int column) {
		return super.getCellRenderer(row, column);
	}
	
	private void createRightClickPopup() {
		popup = new JPopupMenu();
		final Action exportReports = new AbstractAction("Export Data") {
			@Override
			public void actionPerformed(final ActionEvent ae) {
				JFileChooser chooser = new JFileChooser();
				// Disabling the accept-all filter leaves the CSV filter as the only choice, which
				// lets saveData cast the current filter to GenericFileFilter without a type check.
				chooser.setAcceptAllFileFilterUsed(false);
				chooser.setCurrentDirectory(clientServices.getFileLocations().getAppDataDir());
		        GenericFileFilter filter = new GenericFileFilter();
		        filter.setExtension("csv");
		        filter.setDescription("*.csv");
		        chooser.addChoosableFileFilter(filter);
		        chooser.setFileFilter(filter);
		        saveData(chooser);
			}
		};	
		popup.add(exportReports);
	}

	/**
	 * Does nothing unless the user approves the save dialog. The filter's extension is appended
	 * when it is missing: with extension csv, "report" becomes "report.csv", "report." becomes
	 * "report.csv", and "report.csv" is kept as it is.
	 */
	private void saveData(final JFileChooser chooser) {
		int returnVal = chooser.showSaveDialog(UiUtils.getParentWindow(this));
        if(returnVal == JFileChooser.APPROVE_OPTION) {
        	try {
				File file = chooser.getSelectedFile();
				String ext = ((GenericFileFilter)chooser.getFileFilter()).getExtension();
				String fileName = file.getAbsolutePath();
				if (!fileName.endsWith("." + ext)) {
					if (fileName.endsWith(".")) {
						file = new File(fileName+ext);
					} else {
						file = new File(fileName+"."+ext);
					}
				}
				// For an existing file, answering No reopens the dialog through a recursive call
				// with the same chooser, and the return keeps this call from also writing; any
				// other answer overwrites the file.
				if (file.exists()) {
		        	int response = SDFOverwriteConfirmDialog.showSDFOverwriteConfirmDialog(file.getName());
		        	if (response == JOptionPane.NO_OPTION) {
		        		saveData(chooser);
		        		return;
		        	}
		        }
				// The table model does the writing and reports its own I/O errors.
				tableModel.saveData(UiUtils.getParentWindow(this), file);
			} catch (HeadlessException e) {				
				JOptionPane.showMessageDialog(this, "Error saving file!\n" + e.getMessage(), "Save Data Counts", JOptionPane.ERROR_MESSAGE);
			}
        }
	}
	
	@Override
	public void update(ModelEvent event) {
		
	}

	/**
	 * Container.removeAll drops any child components of this table, such as an active cell editor.
	 */
	public void cleanUp() {
		removeAll();
	}
}
