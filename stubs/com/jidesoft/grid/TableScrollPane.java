// Stand-in for JIDE Grids' TableScrollPane (commercial, not served by Maven Central): a scroll pane
// that splits the columns of a MultiTableModel into a row header table (HEADER_COLUMN), the main
// table (REGULAR_COLUMN) and a row footer table (FOOTER_COLUMN), all over one shared (sortable)
// model and one selection, with an optional column footer table for a second model below them.
package com.jidesoft.grid;

import com.jidesoft.swing.JideScrollPane;

import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * setTableModel, run from each constructor, picks the shared model: the given model when the pane
 * does not sort or the model is already an ISortableTableModel, otherwise a SortableTreeTableModel
 * when a TreeTableModel is in its stack, or else a SortableTableModel. It builds three tables over
 * that model, each keeping only the columns of one MultiTableModel column type, and the header and
 * footer tables share the main table's selection model. A header-row change event rebuilds those
 * column sets. The column footer table follows the main table's widths only on margin changes and
 * added columns, and getTableCustomizer returns null here, so no table is customized.
 */
public class TableScrollPane extends JideScrollPane {

    private TableModel model;
    private TableModel footerModel;
    private boolean sortable;
    private TableModel sharedModel;
    private JTable rowHeaderTable;
    private JTable mainTable;
    private JTable rowFooterTable;
    private JTable columnFooterTable;
    private final TableModelListener structureListener = this::modelChanged;

    public TableScrollPane(TableModel model) {
        this(model, null, false);
    }

    public TableScrollPane(TableModel model, boolean sortable) {
        this(model, null, sortable);
    }

    public TableScrollPane(TableModel model, TableModel footerModel, boolean sortable) {
        this.footerModel = footerModel;
        this.sortable = sortable;
        setTableModel(model);
    }

    /** The model given to the pane. */
    public TableModel getModel() {
        return model;
    }

    /** The model the tables show: the given model, under a sorting layer when the pane sorts. */
    public TableModel getTableModel() {
        return sharedModel;
    }

    public void setTableModel(TableModel model) {
        if (sharedModel != null) {
            sharedModel.removeTableModelListener(structureListener);
        }
        this.model = model;
        if (!sortable || model instanceof ISortableTableModel) {
            sharedModel = model;
        } else if (TableModelWrapperUtils.getActualTableModel(model, TreeTableModel.class) != null) {
            sharedModel = new SortableTreeTableModel<>(model);
        } else {
            sharedModel = new SortableTableModel(model);
        }
        mainTable = prepare(createTable(sharedModel, sortable, MultiTableModel.REGULAR_COLUMN), MultiTableModel.REGULAR_COLUMN);
        rowHeaderTable = prepare(createTable(sharedModel, sortable, MultiTableModel.HEADER_COLUMN), MultiTableModel.HEADER_COLUMN);
        rowFooterTable = prepare(createTable(sharedModel, sortable, MultiTableModel.FOOTER_COLUMN), MultiTableModel.FOOTER_COLUMN);
        rowHeaderTable.setSelectionModel(mainTable.getSelectionModel());
        rowFooterTable.setSelectionModel(mainTable.getSelectionModel());
        sharedModel.addTableModelListener(structureListener);
        setViewportView(mainTable);
        setRowHeaderView(rowHeaderTable.getColumnCount() > 0 ? rowHeaderTable : null);
        setCorner(UPPER_LEFT_CORNER, rowHeaderTable.getColumnCount() > 0 ? rowHeaderTable.getTableHeader() : null);
        setRowFooterView(rowFooterTable.getColumnCount() > 0 ? rowFooterTable : null);
        setCorner(UPPER_RIGHT_CORNER, rowFooterTable.getColumnCount() > 0 ? rowFooterTable.getTableHeader() : null);
        if (footerModel != null) {
            columnFooterTable = prepare(createTable(footerModel, false, MultiTableModel.REGULAR_COLUMN), MultiTableModel.REGULAR_COLUMN);
            columnFooterTable.setTableHeader(null);
            mainTable.getColumnModel().addColumnModelListener(new FooterWidths());
            setColumnFooterView(columnFooterTable);
        }
        revalidate();
    }

    /** Makes a table over the model; type is the MultiTableModel column type it will show. */
    protected JTable createTable(TableModel model, boolean sortable, int type) {
        return sortable ? new SortableTable(model) : new JideTable(model);
    }

    /** The customizer run on every table the pane creates; none by default. */
    public TableCustomizer getTableCustomizer() {
        return null;
    }

    private JTable prepare(JTable table, int type) {
        table.setAutoCreateColumnsFromModel(false);
        keepColumns(table, type);
        TableCustomizer customizer = getTableCustomizer();
        if (customizer != null) {
            customizer.customize(table);
        }
        return table;
    }

    private static void keepColumns(JTable table, int type) {
        TableModel tableModel = table.getModel();
        while (table.getColumnCount() > 0) {
            table.removeColumn(table.getColumnModel().getColumn(0));
        }
        for (int i = 0; i < tableModel.getColumnCount(); i++) {
            int columnType = tableModel instanceof MultiTableModel ? ((MultiTableModel) tableModel).getColumnType(i) : MultiTableModel.REGULAR_COLUMN;
            if (columnType == type) {
                TableColumn column = new TableColumn(i);
                column.setHeaderValue(tableModel.getColumnName(i));
                table.addColumn(column);
            }
        }
    }

    private void modelChanged(TableModelEvent e) {
        if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
            keepColumns(mainTable, MultiTableModel.REGULAR_COLUMN);
            keepColumns(rowHeaderTable, MultiTableModel.HEADER_COLUMN);
            keepColumns(rowFooterTable, MultiTableModel.FOOTER_COLUMN);
        }
    }

    public JTable getMainTable() {
        return mainTable;
    }

    public JTable getRowHeaderTable() {
        return rowHeaderTable;
    }

    public JTable getColumnFooterTable() {
        return columnFooterTable;
    }

    public int getSelectedRow() {
        return mainTable.getSelectedRow();
    }

    public int[] getSelectedRows() {
        return mainTable.getSelectedRows();
    }

    public void clearSelection() {
        mainTable.clearSelection();
    }

    public int getRowCount() {
        return mainTable.getRowCount();
    }

    /** Keeps each footer column as wide as the main table column above it. */
    private class FooterWidths implements TableColumnModelListener {
        @Override
        public void columnMarginChanged(ChangeEvent e) {
            int count = Math.min(mainTable.getColumnCount(), columnFooterTable.getColumnCount());
            for (int i = 0; i < count; i++) {
                int width = mainTable.getColumnModel().getColumn(i).getWidth();
                TableColumn footer = columnFooterTable.getColumnModel().getColumn(i);
                footer.setPreferredWidth(width);
                footer.setWidth(width);
            }
        }

        @Override
        public void columnAdded(TableColumnModelEvent e) {
            columnMarginChanged(null);
        }

        @Override
        public void columnRemoved(TableColumnModelEvent e) {
        }

        @Override
        public void columnMoved(TableColumnModelEvent e) {
        }

        @Override
        public void columnSelectionChanged(ListSelectionEvent e) {
        }
    }
}
