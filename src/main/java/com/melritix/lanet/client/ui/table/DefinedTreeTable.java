package com.melritix.lanet.client.ui.table;

import com.jidesoft.grid.Expandable;
import com.jidesoft.grid.QuickTableFilterField;
import com.jidesoft.grid.SortableTreeTableModel;
import com.jidesoft.grid.TreeTable;
import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;

import java.awt.Component;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * JIDE TreeTable that uses {@link DefinedTreeTableModel}. Used for tables
 * with expandable rows.
 *
 * This class along with {@link DefinedSortableTableHelper} supports sorting and
 * bar chart columns.
 *
 * @param <T> The table enum type to use as the basis for the model's columns.
 * @param <U> The type representing a single row for the table.
 */
public class DefinedTreeTable<T extends Enum<T> & Labeled, U extends TableValueColumnMapperExpandableRow<T>> {

    private static final Logger LOGGER = LogManager.getLogger();
    private final TreeTable table;
    /**
     * Not final because initTableModel, not the constructor body, assigns it.
     */
    private DefinedTreeTableModel<T,U> definedTableModel;
    private final DefinedSortableTableHelper<T> tableHelper;
    private final DefinedTableColumnDefinitions<T> tableColumnDefinitions;
    private final QuickTableFilterField filterField;

    public DefinedTreeTable(DefinedTableColumnDefinitions<T> tableColumnDefinitions) {
        this(tableColumnDefinitions, null);
    }

    /**
     * filterField may be null; then the sortable model wraps the defined model directly.
     */
    public DefinedTreeTable(DefinedTableColumnDefinitions<T> tableColumnDefinitions, QuickTableFilterField filterField) {
        ValidationUtils.checkNull(tableColumnDefinitions);
        this.tableColumnDefinitions = tableColumnDefinitions;
        this.filterField = filterField;

        // create a new tree table instance whose cell renderers use the table's font
        table = new TreeTable() {
            @Override
            public TableCellRenderer getCellRenderer(int row, int column) {
                final TableCellRenderer renderer = super.getCellRenderer(row, column);
                TableCellRenderer updatedRenderer = new DefaultTableCellRenderer() {
                    @Override
                    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                        Component component = renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                        component.setFont(DefinedTreeTable.this.table.getFont());
                        return component;
                    }
                };
                return updatedRenderer;
            }

            @Override
            public void tableChanged(TableModelEvent e) {
                super.tableChanged(e);

            }
        };

        // hide the tree lines
        table.setShowTreeLines(false);

        // don't allow column reordering
        table.getTableHeader().setReorderingAllowed(false);

        // defaults
        table.setSortingEnabled(true);
        table.setDoubleClickEnabled(true);

        // only single row selection
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // initialize the table model used by this table
        initTableModel();

        // initialize a new defined table helper for performing table sorts
        tableHelper = new DefinedSortableTableHelper<>(tableColumnDefinitions, table);
    }

    private void initTableModel() {
        // generate a set of column width update listeners to pass into the table model
        final Map<T,ColumnWidthPropertyChangeListener<T>> columnWidthChangeListenersMap = new ConcurrentHashMap<>();
        for (TableColumnDefinition<T> columnDef : tableColumnDefinitions.getTableColumnDefinitionsList()) {
            if (columnDef.getCellRenderer() instanceof BarChartColumnTableCellRenderer) {
                // create a table column width property change listener for this column
                ColumnWidthPropertyChangeListener<T> tableColumnPropListener = new ColumnWidthPropertyChangeListener<>(columnDef.getColumnEnum());
                columnWidthChangeListenersMap.put(columnDef.getColumnEnum(), tableColumnPropListener);
            }
        }
        
        // create a new table model that supports bar chart columns
        definedTableModel = new DefinedTreeTableModel<>(tableColumnDefinitions, columnWidthChangeListenersMap);

        SortableTreeTableModel sortableTableModel;
        if (filterField != null) {
            // The chain is defined model, then filter, then sort: the filter must receive the
            // model before its display model is read and wrapped.
            filterField.setTableModel(definedTableModel);
            
            sortableTableModel = new SortableTreeTableModel(filterField.getDisplayTableModel());
            filterField.setTable(table);
        } else {
            sortableTableModel = new SortableTreeTableModel(definedTableModel);
        }
        table.setModel(sortableTableModel);

        // initialize each of the column width property change listeners with the
        // actual table column from this newly created table
        for (ColumnWidthPropertyChangeListener<T> columnWidthPropertyChangeListener : columnWidthChangeListenersMap.values()) {
            // Must run after setModel so the columns exist. Lookup is by display name:
            // JTable.getColumn throws IllegalArgumentException for an unknown name, and columns
            // with equal names resolve to the same column.
            final TableColumn tableColumn = table.getColumn(columnWidthPropertyChangeListener.getColumnEnum().getDisplayName());
            tableColumn.addPropertyChangeListener(columnWidthPropertyChangeListener);
        }
    }

    public TreeTable getTable() {
        return table;
    }

    public DefinedTreeTableModel<T,U> getDefinedTableModel() {
        return definedTableModel;
    }

    /**
     * Supports updating a table with expandable row classes. Rows that were expanded
     * before this call remain expanded after updating the model.
     * @param rowDataList The row data values used to update this table's data model.
     */
    public void setRowDataList(final List<U> rowDataList) {
        // remember which rows were previously expanded by the user
        Set<U> expandedRows = new HashSet<>();
        table.getRowAt(0);
        for (int i = 0; i < table.getRowCount(); i++) {
            // Unchecked cast; every row in the table is assumed to be of type U.
            U row = (U)table.getRowAt(i);
            if (row != null && row.isExpanded()) {
                expandedRows.add(row);
            }
        }

        // With nothing expanded, the new rows keep the parents and expanded flags they were given.
        if (!expandedRows.isEmpty()) {
            // attach top-level rows to the root and restore their expanded state
            Expandable root = definedTableModel.getRoot();
            
            for (U row : rowDataList)
            {
                // Only top-level rows without a parent are attached to the root; rows that already
                // have a parent keep it.
                if (row.getParent() == null)
                {
                    row.setParent(root);
                }

                // New rows not matched to a previously expanded row are explicitly collapsed.
                if (expandedRows.contains(row)) {
                    row.setExpanded(true);
                } else {
                    row.setExpanded(false);
                }
            }
        }

        // perform the row data update in the table model
        definedTableModel.setRowDataList(rowDataList);

        // re-apply the current sorting
        table.resort();
    }

    public DefinedTableColumnDefinitions<T> getTableColumnDefinitions() {
        return tableColumnDefinitions;
    }

    // Sorting support

    public List<SortableTableColumnSettings> getSortableTableColumnSettingsList() {
        return tableHelper.getSortableTableColumnSettingsList();
    }

    public void setSortableTableColumnSettings(List<SortableTableColumnSettings> columnSettingsList) {
        tableHelper.setSortableTableColumnSettings(columnSettingsList);
        // Re-sorts at once so the new settings take effect without a data change.
        table.resort();
    }

}
