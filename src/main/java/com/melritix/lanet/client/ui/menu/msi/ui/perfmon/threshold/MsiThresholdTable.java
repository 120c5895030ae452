/*
 * Displays threshold rows from MsiThresholdTableModel in a sortable, single-selection table and
 * offers a right-click CSV export. The constructor checks its arguments, sets column widths and
 * sorting, and installs a mouse listener. On a right click over a row, the listener rebuilds the
 * popup and shows it at the click point. The popup's Export Data action prepares a CSV-only file
 * chooser and passes it to saveData, which fixes the extension, asks before overwriting and hands
 * the file to the model's saveData.
 */
package com.melritix.lanet.client.ui.menu.msi.ui.perfmon.threshold;

import com.jidesoft.grid.SortableTable;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.renderer.PerfmonIpAddressCellRenderer;
import com.melritix.lanet.commons.core.msi.MsiThreshold;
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

public class MsiThresholdTable extends SortableTable implements ModelSubscriber {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final long serialVersionUID = 4262150427440432460L;

    private final MsiThresholdTableModel tableModel;
    private final Window parent;
    protected JPopupMenu popup;
    private final ClientServices clientServices;
    private final HierarchyMonitorModel hierarchyMonitorModel;

    public MsiThresholdTable(Window parent, final MsiThresholdTableModel tableModel,
                             final ClientServices clientServices) {
        super(tableModel);

        // Arguments are checked only after super(tableModel), since the super call must come
        // first.
        ValidationUtils.checkNull(parent);
        ValidationUtils.checkNull(tableModel);
        ValidationUtils.checkNull(clientServices);

        this.parent = parent;
        this.tableModel = tableModel;
        this.clientServices = clientServices;
        this.hierarchyMonitorModel = this.clientServices.getHierarchyMonitorModel();

        this.setColumnAutoResizable(true);
        this.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.setFillsViewportHeight(true);
        this.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        this.setBackground(Color.white);
        this.setDefaultCellRenderer(new PerfmonIpAddressCellRenderer(clientServices));

        // Columns are looked up by header text. This works because the model names each column
        // with MsiThresholdTableColumn's display name. All four start at 115 pixels, and
        // AUTO_RESIZE_SUBSEQUENT_COLUMNS adjusts the columns to the right of a dragged edge.
        getColumn(MsiThresholdTableColumn.TYPE.getDisplayName()).setPreferredWidth(115);
        getColumn(MsiThresholdTableColumn.VARIABLE.getDisplayName()).setPreferredWidth(115);
        getColumn(MsiThresholdTableColumn.PARAM_1.getDisplayName()).setPreferredWidth(115);
        getColumn(MsiThresholdTableColumn.PARAM_2.getDisplayName()).setPreferredWidth(115);

        getTableHeader().setReorderingAllowed(true);

        // With sorting on, view rows differ from model rows, so a row from a click or a selection
        // goes through getActualRowAt before it indexes the model.
        setSortable(true);

        this.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent mouseEvent) {
                // Returns early when the event or its point is missing, before any row lookup.
                if (mouseEvent == null) {
                    return;
                }

                if (mouseEvent.getPoint() == null) {
                    return;
                }

                if (SwingUtilities.isRightMouseButton(mouseEvent)) {
                    // rowAtPoint gives a view row, which is converted here to a model row. The -1
                    // check skips the popup when no row is found.
                    int row = getActualRowAt(rowAtPoint(mouseEvent.getPoint()));
                    if(row != -1) {
                        MsiThreshold selectedThreshold = tableModel.getValueAt(row);
                        // The popup is rebuilt on every right click and stored in popup so the
                        // next line can show it.
                        createRightClickPopup(selectedThreshold);
                        popup.show(MsiThresholdTable.this, mouseEvent.getX(), mouseEvent.getY());
                    }
                }
            }
        });
    }

    @Override
    public TableCellRenderer getCellRenderer(int row, int column) {
        // Delegates unchanged to SortableTable, so the default renderer set in the constructor
        // applies.
        return super.getCellRenderer(row, column);
    }

    /**
     * Required by ModelSubscriber; published model events are ignored here.
     */
    public void update(ModelEvent event) {
    }

    public void cleanUp() {
        // Removes this component's child components; the model and the listeners are left as they
        // are.
        removeAll();
    }

    /**
     * The export writes every row of the model, not only the right-clicked threshold passed in.
     */
    private void createRightClickPopup(final MsiThreshold selectedMonitor) {

        this.popup = new JPopupMenu();

        this.popup.add(new AbstractAction("Export Data") {
            @Override
            public void actionPerformed(ActionEvent ae) {
                JFileChooser chooser = new JFileChooser();
                // Starts in the application data directory from the client's file locations.
                chooser.setCurrentDirectory(clientServices.getFileLocations().getAppDataDir());

                GenericFileFilter filter = new GenericFileFilter();
                filter.setExtension("csv");
                filter.setDescription("*.csv");

                // With the accept-all filter off and the csv filter the only choice, saveData's
                // cast of the chosen filter to GenericFileFilter holds.
                chooser.setAcceptAllFileFilterUsed(false);
                chooser.addChoosableFileFilter(filter);
                chooser.setFileFilter(filter);

                saveData(chooser);
            }
        });
    }

    /**
     * Saves the data by presenting a file chooser dialog box. Data will be saved according to the filter extension
     * type in the chooser (e.g., *.csv). In case the given filename does not have the file extension, it will add
     * the appropriate extension. This method will also handle a case if there is an existing file with the same
     * name the user selected.
     *
     * @param chooser_ the file chooser instance to take the user selected directory and file type
     */
    private void saveData(final JFileChooser chooser_) {
        int returnVal = chooser_.showSaveDialog(UiUtils.getParentWindow(this));

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            try {
                File file = chooser_.getSelectedFile();
                String ext = ((GenericFileFilter) chooser_.getFileFilter()).getExtension();
                String fileName = file.getAbsolutePath();

                // Example with extension csv: report becomes report.csv, report. becomes
                // report.csv, and report.csv is left as it is.
                if (!fileName.endsWith("." + ext)) {
                    if (fileName.endsWith(".")) {
                        file = new File(fileName + ext);
                    } else {
                        file = new File(fileName + "." + ext);
                    }
                }

                // Answering No reopens the same chooser recursively and returns, so only the
                // innermost call writes. Any other answer goes on to overwrite the file.
                if (file.exists()) {
                    int response = SDFOverwriteConfirmDialog.showSDFOverwriteConfirmDialog(file.getName());
                    if (response == JOptionPane.NO_OPTION) {
                        saveData(chooser_);
                        return;
                    }
                }

                // The model writes the CSV and reports its own IOException; only HeadlessException
                // is caught here.
                tableModel.saveData(UiUtils.getParentWindow(this), file);
            } catch (HeadlessException e) {
                JOptionPane.showMessageDialog(this, "Error saving file!\n" + e.getMessage(),
                        "Save Data Counts", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

}
