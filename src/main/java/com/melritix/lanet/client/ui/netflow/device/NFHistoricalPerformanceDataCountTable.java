/*
 * Shows per-device data counts in a sortable table that subscribes to the historical controller on
 * its own. A data count process event empties the model, and a data count result event loads the
 * device counts and resizes the columns. The initial sort is flows per second first, then node,
 * then device name. A right-click popup, built on first use, exports the rows in on-screen order
 * to a CSV file through a chooser that fixes the extension and asks before overwriting. cleanUp
 * must be called to drop the subscription.
 */
package com.melritix.lanet.client.ui.netflow.device;

import com.jidesoft.grid.ISortableTableModel;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.TableUtils;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.netflow.controller.NFHistoricalController;
import com.melritix.lanet.client.core.netflow.event.NFHistoricalPerformanceDataCountEvent;
import com.melritix.lanet.client.core.netflow.event.NFProcessEvent;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.ui.dialogs.SDFOverwriteConfirmDialog;
import com.melritix.lanet.commons.util.GenericFileFilter;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;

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
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Displays Data Count information from Historical Performance Data queries.
 *
 */
public class NFHistoricalPerformanceDataCountTable extends SortableTable implements ModelSubscriber {

    private static final long serialVersionUID = 4262150427440432460L;

    private final NFHistoricalController historicalController;

    private final NFHistoricalPerformanceDataCountTableModel model;

	/**
	 * Null until the first right-click, when createPopup builds it.
	 */
	protected JPopupMenu popup;

    private final ClientServices services;

    /**
     * Constructor.
     *
     * @param historicalController Controller for Historical Performance Data operations.
     * @param model Backing table model.
     */
    public NFHistoricalPerformanceDataCountTable(final NFHistoricalController historicalController,
                                                 final NFHistoricalPerformanceDataCountTableModel model,
                                                 final ClientServices services) {
        super(model);

        this.historicalController = historicalController;
        this.model = model;
        this.services = services;

        setColumnAutoResizable(true);
        // Only one row can be selected at a time.
        getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        doLayout();
        setFillsViewportHeight(true);

        TableUtils.autoResizeAllColumns(this, null, null, true, false, false);

        // The boolean in each SortItem marks ascending order: flows per second runs descending,
        // and node and device name ascending break ties.
        final List<ISortableTableModel.SortItem> sortingColumns = new ArrayList<ISortableTableModel.SortItem>();
        sortingColumns.add(new ISortableTableModel.SortItem(this.model.getColumnIndex(NFHistoricalPerformanceDataCountTableModel.DATA_COUNT_COLUMN.FLOWS_PER_SECOND), false));
        sortingColumns.add(new ISortableTableModel.SortItem(this.model.getColumnIndex(NFHistoricalPerformanceDataCountTableModel.DATA_COUNT_COLUMN.NODE), true));
        sortingColumns.add(new ISortableTableModel.SortItem(this.model.getColumnIndex(NFHistoricalPerformanceDataCountTableModel.DATA_COUNT_COLUMN.DEVICE_NAME), true));
        getSortableTableModel().setSortingColumns(sortingColumns);

        autoResizeColumns();
        getTableHeader().setReorderingAllowed(true);

        addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent mouseEvent) {
				// Guards against a null event or point before the button check.
				if (mouseEvent == null) {
					return;
				}

				if (mouseEvent.getPoint() == null) {
					return;
				}

				// Only a right-button click opens the menu, at the click position.
				if (SwingUtilities.isRightMouseButton(mouseEvent)) {
					if (popup == null) {
						createPopup();
					}

					popup.show(NFHistoricalPerformanceDataCountTable.this, mouseEvent.getX(), mouseEvent.getY());
				}
			}
		});

        this.historicalController.addSubscriber(this);
    }

    private void createPopup() {
        popup = new JPopupMenu();

        popup.add(new AbstractAction("Export to CSV") {
            @Override
            public void actionPerformed(ActionEvent ae) {
                final JFileChooser chooser = new JFileChooser();
                // With the all-files filter removed, the chosen filter is always this csv filter,
                // which the cast in saveData relies on.
                chooser.setAcceptAllFileFilterUsed(false);
                // The chooser starts in the application's data directory.
                chooser.setCurrentDirectory(services.getFileLocations().getAppDataDir());

                final GenericFileFilter filter = new GenericFileFilter();
                filter.setExtension("csv");
                filter.setDescription("*.csv");
                chooser.addChoosableFileFilter(filter);
                chooser.setFileFilter(filter);

                saveData(chooser);
            }
        });
    }

    private void saveData(JFileChooser chooser) {
        // The dialog is centred on the window that contains this table.
        final int returnVal = chooser.showSaveDialog(UiUtils.getParentWindow(NFHistoricalPerformanceDataCountTable.this));
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            try {
                File file = chooser.getSelectedFile();
                final String ext = ((GenericFileFilter) chooser.getFileFilter()).getExtension();

                // The extension is added when missing: "report" becomes "report.csv", "report."
                // becomes "report.csv", and "report.csv" is left as is.
                final String fileName = file.getAbsolutePath();

                // If user left extension off, add extension specified by the type in the filter
                if(!fileName.endsWith("." + ext)) {
                    // handle case where user ends with '.' to prevent '..' in name
                    if(fileName.endsWith(".")) {
                        file = new File(fileName + ext);
                    } else {
                        file = new File(fileName + "." + ext);
                    }
                }

                // Show overwrite warning if the file already exists
                if (file.exists()) {
                    // Only NO_OPTION reopens the chooser; any other response goes on to write the
                    // file.
                    final int response = SDFOverwriteConfirmDialog.showSDFOverwriteConfirmDialog(file.getName());

                    // If user declines overwriting, ask for another file instead
                    if (response == JOptionPane.NO_OPTION) {
                        // Reopens the same chooser recursively, and the return stops this call
                        // from also writing the file.
                        saveData(chooser);
                        return;
                    }
                }

                exportToCsv(file);
            } catch (Exception e) {
                // Any exception, including an IOException from the export, is reported in an error
                // dialog instead of being thrown.
                JOptionPane.showMessageDialog(this, "Error saving file!\n" + e.getMessage(),
                        "Save Data Counts", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    private void exportToCsv(File file) throws IOException {
    	// Uses the platform line separator, so line endings follow the operating system.
    	final String lf = System.getProperty("line.separator");

    	// The writer and then the stream are closed when the block ends, even on failure; text is
    	// written as UTF-8.
    	try (OutputStream out = new FileOutputStream(file);
    			Writer writer = new OutputStreamWriter(out, "utf-8")) {

    		final ISortableTableModel sortableTableModel = getSortableTableModel();
    		// The header takes each column's identifier in the current view order, so reordered
    		// columns keep their headers in step with the data.
    		final Enumeration<TableColumn> enumeration = getColumnModel().getColumns();
    		while (enumeration.hasMoreElements()) {
    			TableColumn tableColumn = enumeration.nextElement();
    			writer.write((String) tableColumn.getIdentifier());

    			if (enumeration.hasMoreElements()) {
    				writer.write(",");
    			}
    		}

    		writer.write(lf);

    		for (int rowIndex = 0; rowIndex < sortableTableModel.getRowCount(); rowIndex++) {
    			// Maps each sorted view row to its model row, so the file follows the on-screen
    			// order.
    			final int actualRowIndex = sortableTableModel.getActualRowAt(rowIndex);

    			for (int columnIndex = 0; columnIndex < sortableTableModel.getColumnCount(); columnIndex++) {
    				// The view column is mapped to its model index so each value matches the
    				// header written above it.
    				final TableColumn tableColumn = getColumnModel().getColumn(columnIndex);
    				final int actualColumnIndex = tableColumn.getModelIndex();

    				// A null value is written as an empty field.
    				String value = model.getStringValueAt(actualRowIndex, actualColumnIndex);
    				if (value == null) {
    					value = "";
    				}

    				// A value containing a comma, quote or line break is wrapped in quotes, with
    				// embedded quotes doubled, so it stays a single CSV field.
    				value = StringEscapeUtils.escapeCsv(value);

    				writer.write(value);

    				// No comma is written after the last column.
    				if (columnIndex < getColumnCount() - 1) {
    					writer.write(",");
    				}
    			}
        		writer.write(lf);
    		}
    	}
    }

    private void autoResizeColumns() {
        // Widths are measured with auto-resize off, then all-columns mode lets those widths fill
        // the viewport.
        setAutoResizeMode(AUTO_RESIZE_OFF);
        TableUtils.autoResizeAllColumns(this, null, null, true, false, false);
        setAutoResizeMode(AUTO_RESIZE_ALL_COLUMNS);
    }

    @Override
    public void update(ModelEvent event) {
        // A new data count command empties the table before its results arrive.
        if (event instanceof NFProcessEvent) {
            if (NFCommands.HISTORICAL_PERFORMANCE_DATA_COUNTS == ((NFProcessEvent) event).getCommandType()) {
                // clear data
                model.setData(new ArrayList<>());
                model.fireTableDataChanged();
            }
        }

        // Checked separately from the process event, not as an else branch.
        if (event instanceof NFHistoricalPerformanceDataCountEvent) {
        	model.setData(((NFHistoricalPerformanceDataCountEvent)event).getDeviceCounts());
            model.fireTableDataChanged();
            autoResizeColumns();
        }
    }

    /**
     * Clean up.
     */
    public void cleanUp() {
        historicalController.removeSubscriber(this);
        // Also removes any child components from the table.
        removeAll();
    }
}
