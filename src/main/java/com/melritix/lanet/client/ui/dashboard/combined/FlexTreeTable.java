/*
 * Builds a tree table over a FlexTreeTableModel that keeps column setup, sorting and widths in
 * step with model changes. Each model event is handled later on the event thread: ALL_COLUMNS
 * events reconfigure columns from the template using remembered widths, the model's sort column is
 * applied again, and current widths are recorded. Widths are also recorded after a header drag
 * that resized a column: the column-model listener sets a flag, and the header mouse-release
 * handler saves and clears it. Expanding or collapsing a node refreshes the model, and column 0
 * draws with the renderer of the row's template field.
 */
package com.melritix.lanet.client.ui.dashboard.combined;

import com.jidesoft.grid.Row;
import com.jidesoft.grid.TreeTable;
import com.jidesoft.grid.TreeTableCellRenderer;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.report.ReportViewConstants;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

import java.awt.SystemColor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;

import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.ExpandVetoException;

public class FlexTreeTable extends TreeTable {
    private FlexTreeTableModel tableModel;
    /**
     * Widths keyed by header text, which setupColumns looks up by column name when columns are
     * rebuilt.
     */
    private HashMap<String, Integer> columnWidths = new HashMap<>();
    /**
     * Set while a header drag resizes a column and cleared once the widths are saved on mouse
     * release.
     */
    private boolean columnWidthChanged;

    public FlexTreeTable(FlexTreeTableModel tableModel) {
        super(tableModel);
        this.tableModel = tableModel;

        this.tableModel.addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(final TableModelEvent e) {

                // AbstractTableModel notifies listeners last-added first, so this runs before the
                // table's own handler rebuilds its columns; deferring lets that rebuild finish
                // before columns are configured and sorted.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // Both structure changes and full data changes carry ALL_COLUMNS, so
                        // columns are set up again on either.
                        if (e.getColumn() == TableModelEvent.ALL_COLUMNS) {
                            setupTable();
                        }

                        InfoElementId sortBy = FlexTreeTable.this.tableModel.getSortBy();
                        Integer columnIndex = FlexTreeTable.this.tableModel.getColumnIndex(sortBy);

                        // No sort is applied when the sort option is not a column of the current
                        // template.
                        if (columnIndex != null) {
                            FlexTreeTable.this.sortColumn(columnIndex, true, false);
                        }
                        // Saved after setup, so the map reflects the widths just applied.
                        FlexTreeTable.this.saveColumnWidths();
                    }
                });
            }
        });

        addTreeWillExpandListener(new TreeWillExpandListener() {
            @Override
            public void treeWillExpand(TreeExpansionEvent event)
                    throws ExpandVetoException {
            }

            @Override
            public void treeWillCollapse(TreeExpansionEvent event)
                    throws ExpandVetoException {
            }

        });

        addTreeExpansionListener(new TreeExpansionListener() {
            @Override
            public void treeExpanded(TreeExpansionEvent event) {
                // Any expansion or collapse makes the model refresh its rows.
                FlexTreeTable.this.tableModel.refresh();
            }

            @Override
            public void treeCollapsed(TreeExpansionEvent event) {
                FlexTreeTable.this.tableModel.refresh();
            }
        });

        setGridColor(SystemColor.control);
        setFont(ReportViewConstants.TABLE_FONT);
        getTableHeader().setFont(ReportViewConstants.TABLE_FONT);
        setShowTreeLines(false);
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        getColumnModel().addColumnModelListener(new TableColumnWidthListener());
        getTableHeader().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                // Only a drag that resized a column saves widths, so a plain header click leaves
                // the map as it is.
                if (FlexTreeTable.this.columnWidthChanged) {
                    FlexTreeTable.this.saveColumnWidths();
                    FlexTreeTable.this.columnWidthChanged = false;
                }
            }
        });
    }

    private void setupTable() {
        FlexFlowTemplateConfiguration flexTemplate = tableModel.getFlexTemplate();
        if (flexTemplate != null) {
            FlexTableUtils.setupColumns(flexTemplate, this, tableModel, tableModel.getFieldNameMap(), columnWidths);
        }
    }

    private class TableColumnWidthListener implements TableColumnModelListener {
        @Override
        public void columnSelectionChanged(ListSelectionEvent e) {
        }

        @Override
        public void columnRemoved(TableColumnModelEvent e) {
        }

        @Override
        public void columnMoved(TableColumnModelEvent e) {
        }

        @Override
        public void columnMarginChanged(ChangeEvent e) {
            if (!FlexTreeTable.this.columnWidthChanged) {
                // getResizingColumn is non-null only while the user drags a column edge, so width
                // changes made by code do not set the flag.
                if (FlexTreeTable.this.getTableHeader().getResizingColumn() != null) {
                    FlexTreeTable.this.columnWidthChanged = true;
                }
            }
        }

        @Override
        public void columnAdded(TableColumnModelEvent e) {

        }
    }

    /**
     * Rebuilt from scratch, so columns no longer shown drop out of the map.
     */
    private void saveColumnWidths() {
        columnWidths.clear();
        JTableHeader tableHeader = getTableHeader();
        TableColumnModel columnModel = tableHeader.getColumnModel();
        int columnCount = columnModel.getColumnCount();
        for (int i = 0; i < columnCount; i++) {
            TableColumn column = columnModel.getColumn(i);
            columnWidths.put(column.getHeaderValue().toString(),
                    column.getWidth());
        }
    }

    public long getDataStartTime() {
        return tableModel.getDataStartTime();
    }

    public long getDataEndTime() {
        return tableModel.getDataEndTime();
    }

    @Override
    public TableCellRenderer getCellRenderer(int row, int column) {
        // Only column 0 holds the tree; its wrapping renderer gets the template field renderer of
        // the row so the value there is formatted like that field elsewhere.
        if (column == 0) {
            TreeTableCellRenderer renderer = (TreeTableCellRenderer) super.getCellRenderer(row, column);

            Row row2 = getRowAt(row);
            if (row2 instanceof FlexExpandableRow) {
                FlexExpandableRow flexRow = (FlexExpandableRow) row2;
                renderer.setActualCellRenderer(flexRow.getTemplateField(column)
                        .getViewComponents().getCellRenderer());
            } else if (row2 instanceof FlexRow) {
                FlexRow flexRow = (FlexRow) row2;
                renderer.setActualCellRenderer(flexRow.getTemplateField(column)
                        .getViewComponents().getCellRenderer());
            }
            return renderer;
        }
        return super.getCellRenderer(row, column);
    }
}
