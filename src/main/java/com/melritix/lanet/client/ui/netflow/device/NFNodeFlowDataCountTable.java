/*
 * Shows per-node flow counts in a single-selection JIDE sortable table. Its columns re-fit their
 * content after every model change, and a right-click menu exports the table to CSV. The
 * constructor sets the initial sort and wires a mouse listener that shows the popup built once by
 * createPopup. Choosing Export builds a CSV-only file chooser and passes it to saveData, which
 * fixes the extension, asks before overwriting and calls exportToCsv. The export walks rows in
 * displayed sort order and columns in displayed order, and reads cell text from the
 * NFNodeFlowDataCountTableModel held beside the sortable wrapper.
 */
package com.melritix.lanet.client.ui.netflow.device;

import com.jidesoft.grid.ISortableTableModel;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.TableUtils;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.ui.dialogs.SDFOverwriteConfirmDialog;
import com.melritix.lanet.commons.util.GenericFileFilter;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableColumn;

import org.apache.commons.lang.StringEscapeUtils;

public class NFNodeFlowDataCountTable extends SortableTable {

    /**
     * Supplies the application data folder the save dialog opens in; the constructor rejects null
     * through ValidationUtils.
     */
    private final FileLocations fileLocations;
    /**
     * Kept separately because the table's own model is the sortable wrapper, and only this class
     * has getStringValueAt for the CSV text.
     */
    private final NFNodeFlowDataCountTableModel model;

    private final JPopupMenu popup;

    public NFNodeFlowDataCountTable(FileLocations fileLocations, NFNodeFlowDataCountTableModel model) {
        super(model);
        ValidationUtils.checkNull(fileLocations);

        this.fileLocations = fileLocations;
        this.model = model;

        this.setColumnAutoResizable(true);

        this.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        this.doLayout();
        this.setFillsViewportHeight(true);
        this.getTableHeader().setReorderingAllowed(true);

        // n.b., sorts by flow rate DESC, node ASC
        List<ISortableTableModel.SortItem> sortingColumns = new ArrayList<ISortableTableModel.SortItem>();
        // Sort columns are looked up by enum rather than by hard-coded index, so reordering the
        // model's column list keeps this sort intact.
        sortingColumns.add(new ISortableTableModel.SortItem(this.model.getColumnIndex(NFNodeFlowDataCountTableModel.NodeFlowDataCountTableColumn.FLOW_RATE), false));
        sortingColumns.add(new ISortableTableModel.SortItem(this.model.getColumnIndex(NFNodeFlowDataCountTableModel.NodeFlowDataCountTableColumn.NODE), true));
        this.getSortableTableModel().setSortingColumns(sortingColumns);
        autoResizeColumns();

        this.popup = createPopup();

        this.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent mouseEvent) {
                if (mouseEvent == null) {
                    return;
                }
                if (mouseEvent.getPoint() == null) {
                    return;
                }

                if (SwingUtilities.isRightMouseButton(mouseEvent)) {
                    if (popup == null) {
                        createPopup();
                    }
                    // Shown at the click point relative to this table, and only for right-button
                    // clicks.
                    popup.show(NFNodeFlowDataCountTable.this, mouseEvent.getX(), mouseEvent.getY());
                }
            }
        });
    }

    @Override
    public void tableChanged(TableModelEvent e) {
        super.tableChanged(e);

        // Runs after the superclass has applied the change, so widths are recomputed from the new
        // rows; the model's setDataRows reaches here through fireTableDataChanged.
        autoResizeColumns();
    }

    private void autoResizeColumns() {
        // Auto-resize is switched off while TableUtils fits each column to its content, then set
        // to AUTO_RESIZE_ALL_COLUMNS so the fitted columns stretch to fill the viewport width.
        setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        TableUtils.autoResizeAllColumns(this, null, null, true, false, false);
        setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
    }

    private JPopupMenu createPopup() {
        JPopupMenu popup = new JPopupMenu();

        popup.add(new AbstractAction("Export to CSV") {
            public void actionPerformed(ActionEvent ae) {
                JFileChooser chooser = new JFileChooser();
                // With the all-files filter disabled, the GenericFileFilter is the only filter,
                // and saveData relies on that when it casts getFileFilter().
                chooser.setAcceptAllFileFilterUsed(false);
                chooser.setCurrentDirectory(fileLocations.getAppDataDir());

                GenericFileFilter filter = new GenericFileFilter();
                filter.setExtension("csv");
                filter.setDescription("*.csv");

                chooser.addChoosableFileFilter(filter);
                chooser.setFileFilter(filter);

                saveData(chooser);
            }
        });

        return popup;
    }

    private void saveData(JFileChooser chooser) {
        // Blocks until the user approves or cancels; any result other than approve writes nothing.
        int returnVal = chooser.showSaveDialog(UiUtils.getParentWindow(NFNodeFlowDataCountTable.this));

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            try {
                File file = chooser.getSelectedFile();
                String ext = ((GenericFileFilter) chooser.getFileFilter()).getExtension();
                String fileName = file.getAbsolutePath();

                // Forces the filter's extension onto the name: with ext csv, flows becomes
                // flows.csv, flows. becomes flows.csv and flows.csv stays as is, while flows.txt
                // becomes flows.txt.csv.
                if (!fileName.endsWith("." + ext)) {
                    if (fileName.endsWith(".")) {
                        file = new File(fileName + ext);
                    } else {
                        file = new File(fileName + "." + ext);
                    }
                }
                if (file.exists()) {
                    int response = SDFOverwriteConfirmDialog.showSDFOverwriteConfirmDialog(file.getName());
                    // Declining the overwrite reopens the same chooser, with its folder and filter
                    // kept, so the user can pick another name; the recursion ends on cancel or on
                    // an accepted name.
                    if (response == JOptionPane.NO_OPTION) {
                        saveData(chooser);
                        return;
                    }
                }
                exportToCsv(file);
            }
            catch (Exception e) {
                // Any failure, including an IOException while writing, is shown in a modal error
                // dialog with the exception message rather than thrown out of the action.
                JOptionPane.showMessageDialog(this, "Error saving file!\n" + e.getMessage(), "Export to CSV", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    private void exportToCsv(File file) throws IOException {
        String lf = System.getProperty("line.separator");

        // Try-with-resources closes the writer and the stream even when a write fails; the text is
        // UTF-8 with the platform line separator.
        try (OutputStream out = new FileOutputStream(file); Writer writer = new OutputStreamWriter(out, "utf-8")) {
            ISortableTableModel sortableTableModel = getSortableTableModel();

            Enumeration<TableColumn> enumeration = getColumnModel().getColumns();
            while (enumeration.hasMoreElements()) {
                TableColumn tableColumn = enumeration.nextElement();
                // The header row lists columns in their current on-screen order, which can differ
                // from model order after the user drags headers.
                writer.write((String) tableColumn.getIdentifier());
                if (enumeration.hasMoreElements()) {
                    writer.write(",");
                }
            }
            writer.write(lf);

            for (int rowIndex = 0; rowIndex < sortableTableModel.getRowCount(); rowIndex++) {
                // Maps the displayed row to the model row, so rows are written in the current sort
                // order.
                int actualRowIndex = sortableTableModel.getActualRowAt(rowIndex);

                for (int columnIndex = 0; columnIndex < sortableTableModel.getColumnCount(); columnIndex++) {
                    TableColumn tableColumn = getColumnModel().getColumn(columnIndex);
                    // Maps the on-screen column position back to the model column, matching the
                    // header order written above.
                    int actualColumnIndex = tableColumn.getModelIndex();

                    String value = model.getStringValueAt(actualRowIndex, actualColumnIndex);
                    // A value containing a comma, quote or line break is wrapped in quotes, with
                    // embedded quotes doubled, so it stays a single CSV field.
                    value = StringEscapeUtils.escapeCsv(value);
                    writer.write(value);
                    if (columnIndex < getColumnCount() - 1) {
                        writer.write(",");
                    }
                }
                writer.write(lf);
            }
        }
    }
}
