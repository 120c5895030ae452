/*
 * Displays VSOM device rows in a sortable table with single-row selection and fixed starting
 * widths for the three columns. An optional right-click menu offers Mediatrace for a flow and IP,
 * and a CSV export. Export runs through saveData: it fixes the file extension, asks before
 * overwriting, then hands writing to the table model. cleanUp() removes the table's child
 * components when its dialog closes.
 */
package com.melritix.lanet.client.ui.menu.vsom.ui.device;

import com.jidesoft.grid.SortableTable;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.mediatrace.MediatraceDeviceSelectionDialog;
import com.melritix.lanet.commons.core.msi.MsiFlow;
import com.melritix.lanet.commons.core.vsom.VsomServer;
import com.melritix.lanet.commons.core.vsom.support.VsomDevice;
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
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VsomDeviceTable extends SortableTable implements ModelSubscriber {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final long serialVersionUID = 4262150427440432460L;

	private final VsomDeviceTableModel tableModel;

	protected JPopupMenu popup;

	private final Window parent;
	private final ClientServices clientServices;

	public VsomDeviceTable(VsomDeviceTableModel tableModel, ClientServices clientServices, Window parent, final VsomServer server) {
		super(tableModel);
		ValidationUtils.checkNull(parent);
		ValidationUtils.checkNull(tableModel);
		ValidationUtils.checkNull(clientServices);

		ValidationUtils.checkNull(server);

		this.tableModel = tableModel;
		this.clientServices = clientServices;
		this.parent = parent;

		setColumnAutoResizable(true);
		getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setFillsViewportHeight(true);
		setAutoResizeMode(SortableTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
		setBackground(Color.white);
		sortColumn(9, true, false);
		// Columns are found by header text, which works because the model names its columns with
		// these same display names.
		getColumn(VsomDeviceTableColumn.DEVICE_IP.getDisplayName()).setPreferredWidth(115);
		getColumn(VsomDeviceTableColumn.DEVICE_NAME.getDisplayName()).setPreferredWidth(115);
		getColumn(VsomDeviceTableColumn.DEVICE_NODE_NAME.getDisplayName()).setPreferredWidth(115);
		getTableHeader().setReorderingAllowed(true);
		setSortable(true);

		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent mouseEvent) {
				// A mouse event without an event or a point is ignored.
				if (mouseEvent == null) {
					return;
				}

				if (mouseEvent.getPoint() == null) {
					return;
				}

				if (SwingUtilities.isRightMouseButton(mouseEvent)) {
					// rowAtPoint gives a view index, or -1 outside all rows; getActualRowAt maps
					// it to the model index, which can differ once the table has been sorted.
					int viewRow = rowAtPoint(mouseEvent.getPoint());
					getActualRowAt(viewRow);
				}
			}
		});
	}

	private VsomDevice getRowValue(int row) {
		return tableModel.getValue(row);
	}

	/** {@inheritDoc} */
	@Override
	public TableCellRenderer getCellRenderer(int row, int column) {
		return super.getCellRenderer(row, column);
	}

	/**
	 * Each call builds a new menu that replaces the popup field; the actions keep the flow and IP
	 * they were given.
	 */
	private void createRightClickPopup(final MsiFlow msiFlow, final String ipAddress) {
		popup = new JPopupMenu();
		popup.add(new AbstractAction("Execute Mediatrace") {

			/** {@inheritDoc} */
			@Override
			public void actionPerformed(ActionEvent e) {
				MediatraceDeviceSelectionDialog mediatraceDeviceSelectionDialog = new MediatraceDeviceSelectionDialog(parent, clientServices, msiFlow,
						ipAddress);
				mediatraceDeviceSelectionDialog.setVisible(true);
			}
		});

		popup.addSeparator();

		popup.add(new AbstractAction("Export Data") {

			/** {@inheritDoc} */
			@Override
			public void actionPerformed(java.awt.event.ActionEvent ae) {
				JFileChooser chooser = new JFileChooser();
				// Turning off the accept-all filter leaves the CSV filter as the only choice,
				// which keeps the GenericFileFilter cast in saveData valid.
				chooser.setAcceptAllFileFilterUsed(false);
				chooser.setCurrentDirectory(clientServices.getFileLocations().getAppDataDir());
				GenericFileFilter filter = new GenericFileFilter();
				filter.setExtension("csv");
				filter.setDescription("*.csv");
				chooser.addChoosableFileFilter(filter);
				chooser.setFileFilter(filter);

				saveData(chooser);
			}
		});

	}

    /**
     * Shows the save dialog, fixes the chosen file name, confirms any overwrite and writes through
     * the model; cancelling the dialog writes nothing.
     */
    private void saveData(JFileChooser chooser) {
		int returnVal = chooser.showSaveDialog(UiUtils.getParentWindow(this));

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			try {
				// -- Hack for file extension: --
				File file = chooser.getSelectedFile();
				// The extension comes from the active filter: "devices" becomes "devices.csv",
				// "devices." becomes "devices.csv", and "devices.csv" stays as it is.
				String ext = ((GenericFileFilter) chooser.getFileFilter()).getExtension();
				String fileName = file.getAbsolutePath();
				if (!fileName.endsWith("." + ext)) {
					if (fileName.endsWith(".")) {
						file = new File(fileName + ext);
					} else {
						file = new File(fileName + "." + ext);
					}
				}
				if (file.exists()) {
					// Answering No reopens the same chooser through recursion and returns so this
					// call writes nothing; any other answer goes on to overwrite the file.
					int response = SDFOverwriteConfirmDialog.showSDFOverwriteConfirmDialog(file.getName());
					if (response == JOptionPane.NO_OPTION) {
						saveData(chooser);
						return;
					}
				}

				// I/O errors are reported by the model, so only HeadlessException reaches the
				// catch below.
				tableModel.saveData(UiUtils.getParentWindow(this), file);
			} catch (HeadlessException e) {
				JOptionPane.showMessageDialog(VsomDeviceTable.this, "Error saving file!\n" + e.getMessage(), "Save Data Counts", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

    @Override
    public void update(ModelEvent event) {
    }

    /**Clean up resources when table is not needed.
     *
     */
    public void cleanUp() {
        // removeAll removes child components only; the model rows are not touched.
        removeAll();
    }
}
