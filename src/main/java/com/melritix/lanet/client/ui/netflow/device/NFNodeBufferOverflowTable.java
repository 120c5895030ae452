/*
 * Displays the node buffer overflow model as a sortable, single-selection JIDE table whose columns
 * are resized to their content after every model change. The constructor sets the initial sort,
 * with most drops first and then node name, and attaches a right-click menu whose only action
 * exports the rows to CSV. An export runs the chooser, then saveData to settle the file name and
 * the overwrite question, then exportToCsv. That last step writes rows in the table's current sort
 * order and column order, using the model's string values.
 */
package com.melritix.lanet.client.ui.netflow.device;

import com.jidesoft.grid.CellRendererManager;
import com.jidesoft.grid.ISortableTableModel;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.TableUtils;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.table.FlowCollectorBufferStatusTableCellRenderer;
import com.melritix.lanet.commons.core.netflow.FlowCollectorBufferStatus;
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
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.apache.commons.lang.StringEscapeUtils;

public class NFNodeBufferOverflowTable extends SortableTable {

    /**
     * Supplies the directory the export chooser opens in; passed to ValidationUtils.checkNull in
     * the constructor.
     */
    private final FileLocations fileLocations;

    /**
     * Kept with its concrete type so export can call getStringValueAt and the constructor can call
     * getColumnIndex, which the base TableModel lacks.
     */
    private final NFNodeBufferOverflowTableModel model;

    private final JPopupMenu popup;

    /**
     * Constructor.
     */
    public NFNodeBufferOverflowTable(FileLocations fileLocations, NFNodeBufferOverflowTableModel model) {
        // super(model) has to come first, so the check on fileLocations runs after the table is
        // built.
        super(model);
        ValidationUtils.checkNull(fileLocations);

        this.fileLocations = fileLocations;
        this.model = model;

        setColumnAutoResizable(true);
        getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        doLayout();

        // Stretch the table to fill the viewport height
        setFillsViewportHeight(true);

        // Allow reordering of columns
        getTableHeader().setReorderingAllowed(true);

        // Registered by value class, so a column whose class is FlowCollectorBufferStatus is drawn
        // by this renderer.
        TableCellRenderer bufferOverflowStatusCellRenderer = new FlowCollectorBufferStatusTableCellRenderer();
        CellRendererManager.registerRenderer(FlowCollectorBufferStatus.class, bufferOverflowStatusCellRenderer);

        // Sorts by overflow count descending (false means not ascending), then by node name
        // ascending to break ties, e.g. two nodes with 5 drops each are listed alphabetically.
        List<ISortableTableModel.SortItem> sortingColumns = new ArrayList<>();
        sortingColumns.add(new ISortableTableModel.SortItem(this.model.getColumnIndex(NFNodeBufferOverflowTableModel.NodeBufferOverflowTableColumn.OVERFLOW_COUNT), false));
        sortingColumns.add(new ISortableTableModel.SortItem(this.model.getColumnIndex(NFNodeBufferOverflowTableModel.NodeBufferOverflowTableColumn.NODE), true));
        getSortableTableModel().setSortingColumns(sortingColumns);

        autoResizeColumns();

        // Initialize pop-up menu
        this.popup = createPopup();
        // Only right clicks open the menu, placed at the click point in table coordinates.
        this.addMouseListener(new MouseAdapter() {

            public void mouseClicked(MouseEvent mouseEvent) {
                if (mouseEvent == null) {
                    return;
                }
                if (mouseEvent.getPoint() == null) {
                    return;
                }

                // shows popup menu
                if (SwingUtilities.isRightMouseButton(mouseEvent)) {
                    if (popup == null) {
                        createPopup();
                    }
                    popup.show(NFNodeBufferOverflowTable.this, mouseEvent.getX(), mouseEvent.getY());
                }

            }
        });
    }

    @Override
    public void tableChanged(TableModelEvent e) {
        // The base class updates the view first so the resize measures the new rows; the model's
        // setDataRows reaches here through fireTableDataChanged.
        super.tableChanged(e);
        autoResizeColumns();
    }

    /**
     * Used to auto resize the columns only
     */
    private void autoResizeColumns() {
        // first resize all using fixed column width
        setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // Widths are measured with auto resize off so they are not redistributed; switching to
        // AUTO_RESIZE_ALL_COLUMNS afterwards lets those widths stretch or shrink to the viewport.
        TableUtils.autoResizeAllColumns(this, null, null, true, false, false);

        // then restore auto resize mode
        setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
    }

    private JPopupMenu createPopup() {
        JPopupMenu popup = new JPopupMenu();

        // Add CSV export menu item
        popup.add(new AbstractAction("Export to CSV") {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Accept-all is disabled and the csv filter is the only one added, so the file
                // filter that saveData casts to GenericFileFilter is always this one.
                JFileChooser chooser = new JFileChooser();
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
        // Only an approved dialog proceeds; cancelling or closing it writes nothing.
        int returnVal = chooser.showSaveDialog(UiUtils.getParentWindow(this));
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            try {
                File file = chooser.getSelectedFile();
                String ext = ((GenericFileFilter) chooser.getFileFilter()).getExtension();
                String fileName = file.getAbsolutePath();
                // Appends the filter extension unless it is already there: report becomes
                // report.csv, report. becomes report.csv, and report.csv is unchanged.
                if (!fileName.endsWith("." + ext)) {
                    if (fileName.endsWith(".")) {
                        file = new File(fileName + ext);
                    } else {
                        file = new File(fileName + "." + ext);
                    }
                }
                // Declining the overwrite reopens the same chooser through a recursive call so the
                // user can pick another name; any other answer falls through and the file is
                // overwritten.
                if (file.exists()) {
                    int response = SDFOverwriteConfirmDialog.showSDFOverwriteConfirmDialog(file.getName());
                    if (response == JOptionPane.NO_OPTION) {
                        saveData(chooser);
                        return;
                    }
                }

                exportToCsv(file);
            } catch (Exception e) {
                // Any failure, including I/O errors from exportToCsv, is shown in a dialog rather
                // than propagated.
                JOptionPane.showMessageDialog(this, "Error saving file!\n" + e.getMessage(), "Export to CSV", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    private void exportToCsv(File file) throws IOException {

        String lf = System.getProperty("line.separator");
        // The writer encodes UTF-8 and is closed together with the stream when the block ends.
        try (OutputStream out = new FileOutputStream(file); Writer writer = new OutputStreamWriter(out, "utf-8")) {

            ISortableTableModel sortableTableModel = getSortableTableModel();

            // The header uses each column's identifier in current view order, so reordered columns
            // export as displayed, with commas only between names.
            Enumeration<TableColumn> enumeration = getColumnModel().getColumns();
            while (enumeration.hasMoreElements()) {
                TableColumn tableColumn = enumeration.nextElement();
                writer.write((String) tableColumn.getIdentifier());

                if (enumeration.hasMoreElements()) {
                    writer.write(",");
                }
            }
            writer.write(lf);

            for (int rowIndex = 0; rowIndex < sortableTableModel.getRowCount(); rowIndex++) {
                // Maps a sorted view row to its model row, so rows are written in the order shown.
                int actualRowIndex = sortableTableModel.getActualRowAt(rowIndex);
                for (int columnIndex = 0; columnIndex < sortableTableModel.getColumnCount(); columnIndex++) {
                    TableColumn tableColumn = getColumnModel().getColumn(columnIndex);
                    // Converts the view column position to the model column, keeping the data
                    // aligned with the header after a column has been dragged.
                    int actualColumnIndex = tableColumn.getModelIndex();
                    String value = model.getStringValueAt(actualRowIndex, actualColumnIndex);
                    // Commons Lang CSV escaping: a value with a comma, quote or line break is
                    // wrapped in quotes with inner quotes doubled, e.g. a"b becomes "a""b".
                    value = StringEscapeUtils.escapeCsv(value);

                    writer.write(value);
                    // No comma after the last field.
                    if (columnIndex < getColumnCount() - 1) {
                        writer.write(",");
                    }
                }
                writer.write(lf);
            }
        }
    }

}
