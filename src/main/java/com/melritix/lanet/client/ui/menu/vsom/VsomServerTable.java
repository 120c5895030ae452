/*
 * Displays the VSOM server model in a sortable, multi-select table and offers a right-click menu
 * for each server. A right click turns the clicked view row into a model row, builds a new popup
 * for that server and shows it at the pointer. The menu either opens a device dialog for the
 * server or exports the whole table to a CSV file. Export asks for a file name, adds the csv
 * extension when it is missing, asks before overwriting an existing file and hands the file to the
 * table model to write.
 */
package com.melritix.lanet.client.ui.menu.vsom;

import com.jidesoft.grid.SortableTable;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.menu.vsom.ui.device.VsomDeviceDialog;
import com.melritix.lanet.commons.core.vsom.VsomServer;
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
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Table used to show the list of VSOM servers.
 */
public class VsomServerTable extends SortableTable implements ModelSubscriber {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final long serialVersionUID = 4262150427440432460L;

    private final VsomServerTableModel tableModel;
    private final Window parent;

    /**
     * Rebuilt on each right click for the server under the pointer; null until the first right
     * click.
     */
    protected JPopupMenu popup;

    private final ClientServices clientServices;

    public VsomServerTable(Window parent, VsomServerTableModel tableModel, ClientServices clientServices) {
        super(tableModel);
        ValidationUtils.checkNull(parent);
        ValidationUtils.checkNull(tableModel);
        ValidationUtils.checkNull(clientServices);

        this.parent = parent;

        this.tableModel = tableModel;

        this.clientServices = clientServices;

        setColumnAutoResizable(true);

        // Instead of one selection box per cell, allow user to drag-select
        // across multiple rows
        getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        setFillsViewportHeight(true);

        setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        setBackground(Color.white);

        sortColumn(9, true, false);

        // Columns are found by header text, so these names must match what the model's
        // getColumnName returns for each column.
        getColumn(VsomServerTableColumn.HOST.getDisplayName()).setPreferredWidth(115);
        getColumn(VsomServerTableColumn.USER_NAME.getDisplayName()).setPreferredWidth(115);
        getColumn(VsomServerTableColumn.DOMAIN.getDisplayName()).setPreferredWidth(115);
        getColumn(VsomServerTableColumn.NODE_NAME.getDisplayName()).setPreferredWidth(115);

        JTableHeader tableHeader = getTableHeader();
        tableHeader.setReorderingAllowed(true);

        setSortable(true);

        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent mouseEvent) {
                if (mouseEvent == null) {
                    return;
                }
                if (mouseEvent.getPoint() == null) {
                    return;
                }
                if (SwingUtilities.isRightMouseButton(mouseEvent)) {
                    // rowAtPoint gives the view row, which differs from the model row once the
                    // table is sorted; getActualRowAt converts it before the model is read, and a
                    // result of -1 shows no menu.
                    int row = getActualRowAt(rowAtPoint(mouseEvent.getPoint()));
                    if (row != -1) {
                        VsomServer vsomServer = tableModel.getValueAt(row);
                        createRightClickPopup(vsomServer);
                        popup.show(VsomServerTable.this, mouseEvent.getX(),
                                mouseEvent.getY());
                    }
                }
            }
        });

    }

    @Override
    public TableCellRenderer getCellRenderer(int row, int column) {
        // Returns the inherited renderer unchanged.
        TableCellRenderer superRenderer = super.getCellRenderer(row, column);

        return superRenderer;
    }

    private void createRightClickPopup(VsomServer server) {
        popup = new JPopupMenu();

        popup.add(new AbstractAction("Show Devices") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The server is captured when the popup is built, so the action uses the
                // right-clicked row even if the selection changes later.
                VsomDeviceDialog vsomDialog = new VsomDeviceDialog(parent, clientServices, server);
                vsomDialog.setVisible(true);
            }
        });

        popup.add(new AbstractAction("Export Data") {
            @Override
            public void actionPerformed(ActionEvent ae) {
                JFileChooser chooser = new JFileChooser();
                // Only the CSV filter is offered, and saveData depends on this: it casts the
                // active filter to GenericFileFilter.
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

    private void saveData(JFileChooser chooser) {
        // The save dialog is shown over the window that holds this table; any answer other than
        // approve does nothing.
        int returnVal = chooser.showSaveDialog(UiUtils.getParentWindow(this));

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            // The user clicked save... but we still want to verify that the
            // system can save this file...
            try {
                File file = chooser.getSelectedFile();
                String ext = ((GenericFileFilter) chooser.getFileFilter()).getExtension();
                String fileName = file.getAbsolutePath();
                // With ext "csv": "servers" becomes "servers.csv", "servers." becomes
                // "servers.csv", and "servers.csv" is kept as is.
                if (!fileName.endsWith("." + ext)) {
                    if (fileName.endsWith(".")) {
                        file = new File(fileName + ext);
                    } else {
                        file = new File(fileName + "." + ext);
                    }
                }
                // Existence is checked after the extension is added, so typing "servers" is
                // matched against an existing "servers.csv".
                if (file.exists()) {
                    int response = SDFOverwriteConfirmDialog.showSDFOverwriteConfirmDialog(file
                            .getName());
                    // Handle the answer: on "No", let the user pick another file
                    if (response == 1) {
                        // Reopens the same chooser recursively; each refusal adds one call level
                        // until the user saves or cancels.
                        saveData(chooser);
                        return;
                    }
                }

                // The model handles its own write errors and shows them in a dialog; only
                // HeadlessException is caught here.
                tableModel.saveData(UiUtils.getParentWindow(this), file);
            } catch (HeadlessException e1) {
                JOptionPane.showMessageDialog(this, "Error saving file!\n" + e1.getMessage(),
                        "Save Data Counts",
                        JOptionPane.ERROR_MESSAGE);
            }
        }

    }

    @Override
    public void update(ModelEvent event) {
    }

    public void cleanUp() {
        // Removes the table's child components; the model and its data are left as they are.
        removeAll();
    }

}
