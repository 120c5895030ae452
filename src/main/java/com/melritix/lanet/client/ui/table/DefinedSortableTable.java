/*
 * Builds a single-selection JIDE SortableTable whose model is a SortableTableModel over a
 * DefinedTableModel created from the column definitions. Renderers, column sizing and sort
 * handling are delegated to a DefinedSortableTableHelper. Width listeners are attached to
 * bar-chart columns and also passed to the model. Callers get row data in the current view order,
 * reach the DefinedTableModel through any wrapping models, and save or restore column layout
 * through the helper.
 */
package com.melritix.lanet.client.ui.table;

import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.SortableTableModel;
import com.jidesoft.grid.TableModelWrapper;
import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * UI table wrapper using the {@link com.melritix.lanet.client.ui.table.DefinedTableModel}.
 * Tables using this class display data which is defined to make use of renderers, parsers, etc...
 * It also exposes the column display and sorting settings so that the views can be customized.
 */
public class DefinedSortableTable<T extends Enum<T> & Labeled, U extends TableValueColumnMapper<T>> { //NOPMD
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Every cell renderer is wrapped so the component always takes the table's own font,
     * overriding any font a column renderer sets. A new wrapper is created on each call.
     */
    private final SortableTable table = new SortableTable() { //NOPMD
        @Override
        public TableCellRenderer getCellRenderer(int row, int column) {
            final TableCellRenderer renderer = super.getCellRenderer(row, column);
            return new DefaultTableCellRenderer() {
                @Override
                public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                    Component c = renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                    // DefinedSortableTable.this.table is spelled out because the method's table
                    // parameter shadows the field.
                    c.setFont(DefinedSortableTable.this.table.getFont());

                    return c;
                }
            };
        }
    };

    private final DefinedSortableTableHelper<T> tableHelper;
    private final DefinedTableColumnDefinitions<T> tableColumnDefinitions;


    public DefinedSortableTable(final DefinedTableColumnDefinitions<T> tableColumnDefinitions) {
        ValidationUtils.checkNull(tableColumnDefinitions);
        this.tableColumnDefinitions = tableColumnDefinitions;

        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The model must be installed before the helper is built, since the helper's constructor
        // rejects a table whose model is not a SortableTableModel.
        initTableModel();

        tableHelper = new DefinedSortableTableHelper<T>(tableColumnDefinitions, this.table); //NOPMD

        // The helper also registers itself on the underlying model in its own constructor; this
        // call adds it to the sortable wrapper as well.
        table.getModel().addTableModelListener(tableHelper);
    }

    private void initTableModel() {
        final Map<T, ColumnWidthPropertyChangeListener<T>> columnWidthChangeListenersMap = new ConcurrentHashMap<T, ColumnWidthPropertyChangeListener<T>>();

        // Track width changes of the columns rendered as bar charts
        for (TableColumnDefinition<T> columnDef : tableColumnDefinitions.getTableColumnDefinitionsList()) {
            // Only columns rendered as bar charts get a width listener.
            if (columnDef.getCellRenderer() instanceof BarChartColumnTableCellRenderer) {
                columnWidthChangeListenersMap.put(columnDef.getColumnEnum(), new ColumnWidthPropertyChangeListener<T>(columnDef.getColumnEnum()));
            }
        }

        final DefinedTableModel<T, U> tableModel = new DefinedTableModel<T, U>(tableColumnDefinitions, columnWidthChangeListenersMap);
        final SortableTableModel sortableTableModel = new SortableTableModel(tableModel);

        table.setModel(sortableTableModel);

        for (ColumnWidthPropertyChangeListener<T> columnWidthPropertyChangeListener : columnWidthChangeListenersMap.values()) {
            // JTable.getColumn matches the column identifier, here the display name, and throws
            // IllegalArgumentException if no column has it.
            TableColumn tableColumn = table.getColumn(columnWidthPropertyChangeListener.getColumnEnum().getDisplayName());
            tableColumn.addPropertyChangeListener(columnWidthPropertyChangeListener);
        }
    }

    public SortableTable getTable() {
        return this.table;
    }

    @SuppressWarnings("unchecked")
    public DefinedTableModel<T, U> getDefinedTableModel() {
        // Walks down the chain of TableModelWrapper layers until it reaches the DefinedTableModel.
        // Every layer above it must be a TableModelWrapper, or the cast fails.
        TableModel tableModel = ((TableModelWrapper) this.table.getModel()).getActualModel();

        while (!(tableModel instanceof DefinedTableModel)) {
            tableModel = ((TableModelWrapper) tableModel).getActualModel();
        }
        return (DefinedTableModel<T, U>) tableModel;
    }

    public List<U> getSortedRowDataList() {
        final List<U> rows = new ArrayList<U>();
        final List<U> modelRows = getDefinedTableModel().getRowDataList();

        // View row i maps to a model row through getActualRowAt. For example, if sorting shows
        // model row 3 first, the result starts with model row 3's data.
        for (int i = 0; i < modelRows.size(); i++) {
            int modelRowIndex = this.getTable().getActualRowAt(i);
            rows.add(modelRows.get(modelRowIndex));
        }

        // The list is a snapshot in view order and cannot be modified.
        return Collections.unmodifiableList(rows);
    }

    public DefinedTableColumnDefinitions<T> getTableColumnDefinitions() {
        return this.tableColumnDefinitions;
    }

    public List<SortableTableColumnSettings> getSortableTableColumnSettingsList() {
        return this.tableHelper.getSortableTableColumnSettingsList();
    }

    public void setSortableTableColumnSettings(List<SortableTableColumnSettings> columnSettingsList) {
        this.tableHelper.setSortableTableColumnSettings(columnSettingsList);
    }
}
