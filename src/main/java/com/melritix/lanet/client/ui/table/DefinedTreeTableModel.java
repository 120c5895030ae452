package com.melritix.lanet.client.ui.table;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.ExpandableRow;
import com.jidesoft.grid.StyleTableModel;
import com.jidesoft.grid.TreeTableModel;
import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A JIDE tree table model that supports the {@link Labeled} and {@link DefinedTableColumnDefinitions}
 * interfaces to simplify the definition of tree tables. The implementation is similar to {@link DefinedTableModel},
 * with scaffolding for expandable row support.
 *
 * This class along with {@link DefinedTreeTable} and {@link DefinedSortableTableHelper}
 * supports sorting and bar chart columns.
 *
 * @param <T> The table enum type to use as the basis for the model's columns.
 * @param <U> The type representing a single row of the table.
 */
public class DefinedTreeTableModel<T extends Enum<T> & Labeled, U extends TableValueColumnMapperExpandableRow<T>>
        extends TreeTableModel implements StyleTableModel, ColumnWidthChangeListener<T> {

    private static final Logger LOGGER = LogManager.getLogger();
    private final BarChartColumnModelHelper<T,U> barChartColumnHelper;
    private final DefinedTableColumnDefinitions<T> tableColumnDefinitions;
    /**
     * Volatile so columnWidthChanged, on any thread, reads the latest list. The reference is
     * swapped whole; the list itself is read-only.
     */
    private volatile List<U> rowDataList;

    public DefinedTreeTableModel(DefinedTableColumnDefinitions<T> tableColumnDefinitions, Map<T,ColumnWidthPropertyChangeListener<T>> columnWidthChangeListenerMap) {
        ValidationUtils.checkNull(tableColumnDefinitions);

        this.tableColumnDefinitions = tableColumnDefinitions;
        // Starts empty; getRowCount reads JIDE's rows, which are also empty until rows are set.
        this.rowDataList = Collections.EMPTY_LIST;

        // initialize the table bar chart column model and add ourselves as a column width listener
        this.barChartColumnHelper = new BarChartColumnModelHelper<>(tableColumnDefinitions, columnWidthChangeListenerMap);
        this.barChartColumnHelper.addTableColumnWidthChangeListener(this);
    }

    /**
     * Constructs a new defined tree table model based on a set of table column definitions and
     * table row data.
     * @param tableColumnDefinitions The table column definitions used by this table model.
     * @param columnWidthChangeListenerMap A map of listeners that are fired when a bar chart table column
     * width has changed.
     * @param rowDataList A list of table rows representing the table model.
     */
    public DefinedTreeTableModel(DefinedTableColumnDefinitions<T> tableColumnDefinitions,
            Map<T,ColumnWidthPropertyChangeListener<T>> columnWidthChangeListenerMap, List<U> rowDataList) {
        ValidationUtils.checkNull(tableColumnDefinitions);
        ValidationUtils.checkNull(rowDataList);

        this.tableColumnDefinitions = tableColumnDefinitions;
        // The field holds the copy at once, but JIDE's rows, and so getRowCount, stay empty until
        // the task queued by setRowDataList runs on the event thread.
        this.rowDataList = Collections.unmodifiableList(new ArrayList<>(rowDataList));

        // initialize the table bar chart column model and add ourselves as a column width listener
        this.barChartColumnHelper = new BarChartColumnModelHelper<>(tableColumnDefinitions, columnWidthChangeListenerMap);
        this.barChartColumnHelper.addTableColumnWidthChangeListener(this);

        // build the JIDE expandable row object tree
        setRowDataList(rowDataList);
    }

    /**
     * Checks duplicate rows, i.e. rows that are equal according to {@link ExpandableRow#equals(Object)}.
     * For each further occurrence of a row, its duplicate index is increased and stored on the row.
     * @param duplicateRowMap A mapping of duplicate rows along with the number of duplications.
     * @param row The row to compare against the duplicated row map.
     */
    private void updateDuplicateRows(Map<U,Integer> duplicateRowMap, ExpandableRow row) {
        Integer count = duplicateRowMap.get(row);
        if (count == null) {
            duplicateRowMap.put((U)row, 0);
        } else {
            count++;
            duplicateRowMap.put((U)row, count);
            ((U)row).setDuplicateIndex(count);
        }
        if (row.hasChildren()) {
            for (ExpandableRow childRow : row.getChildren()) {
                updateDuplicateRows(duplicateRowMap, childRow);
            }
        }
    }

    public void setRowDataList(List<U> rowDataList) {
        ValidationUtils.checkNull(rowDataList);

        // Always make a copy of the data model, so later changes to the caller's list
        // do not affect the client-side data model.
        final List<U> rowDataListCopy = new ArrayList<>(rowDataList);
        // Order matters: list swap, then setOriginalRows builds JIDE's row tree, then stats, then
        // the event, so listeners see a consistent tree and stats.
        final Runnable setDataTask = new Runnable() {
            @Override
            public void run() {
                DefinedTreeTableModel.this.rowDataList = Collections.unmodifiableList(rowDataListCopy);
                setOriginalRows(DefinedTreeTableModel.this.rowDataList);
                barChartColumnHelper.updateBarChartColumnsStats(DefinedTreeTableModel.this.rowDataList);
                fireTableDataChanged();
            }
        };
        // Always queued, even when already on the event thread, so the model changes only after
        // the current event finishes, not on return from this method.
        SwingUtilities.invokeLater(setDataTask);
    }

    @Override
    public int getRowCount() {
        // Counts JIDE's rows rather than rowDataList, so it can differ from rowDataList.size().
        return getRows().size();
    }

    @Override
    public int getColumnCount() {
        return tableColumnDefinitions.getTableColumnDefinitionsList().size();
    }

    @Override
    public String getColumnName(int column) {
        return tableColumnDefinitions.getColumnEnum(column).getDisplayName();
    }

    public DefinedTableColumnDefinitions<T> getTableColumnDefinitions() {
        return tableColumnDefinitions;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // The row is asked for its value by column index, not by enum, so its index mapping must
        // follow definition order.
        U rowData = (U)getRowAt(rowIndex);
        if (rowData != null) {
            TableColumnDefinition<T> columnDefinition = tableColumnDefinitions.getTableColumnDefinition(columnIndex);
            if (columnDefinition != null) {
                try {
                    // get the column value that matches this column
                    final Object value = rowData.getColumnValue(columnIndex);
                    if (value == null) {
                        return null;
                    }

                    // Exceptions are logged and the method falls through to return null.
                    return barChartColumnHelper.getBarChartColumnValue(columnDefinition.getColumnEnum(), value);
                } catch (Exception e) {
                    LOGGER.error("An exception occurred while attempting to retrieve a table column value", e);
                }
            }
        }

        return null;
    }

	/**
     * Returns a string value representing the value at the specified row and column index.
     * @param rowIndex The table row index.
     * @param columnIndex The table column index.
     */
    public String getStringValueAt(int rowIndex, int columnIndex) {
        Object value = getValueAt(rowIndex, columnIndex);
        ToStringParserTableCellRenderer parserRenderer = tableColumnDefinitions.getTableColumnDefinition(columnIndex).getCellRenderer();
        try {
            return parserRenderer.parse(value);
        } catch (Exception e) {
            LOGGER.warn("Unable to parse a table value to a string", e);
            // TODO introduce constant
            return "-";
        }
    }

    @Override
    public CellStyle getCellStyleAt(int rowIndex, int columnIndex) {
        final CellStyle cellStyle = new CellStyle();
        final TableColumnDefinition<T> columnDef = tableColumnDefinitions.getTableColumnDefinition(columnIndex);

        // define the text alignment
        int alignmentValue = SwingConstants.LEFT;
        // Only CENTER and RIGHT change the alignment; every other value renders left-aligned.
        switch (columnDef.getAlignment()) {
            case CENTER:
                alignmentValue = SwingConstants.CENTER;
                break;
            case RIGHT:
                alignmentValue = SwingConstants.RIGHT;
                break;
            default:
                break;
        }
        cellStyle.setHorizontalAlignment(alignmentValue);
        
        return cellStyle;
    }

    /**
     * Always true, so JIDE applies getCellStyleAt to every cell.
     */
    public boolean isCellStyleOn() {
        return true;
    }

    @Override
    public void setValueAt(Object aValue, int row, int column) {
        // The model is read-only; edits are rejected.
        throw new UnsupportedOperationException();
    }

    @Override
    public void columnWidthChanged(String source, T columnEnum, int oldColumnWidth, int newColumnWidth) {
        // Stats are recomputed, then a full data change is fired so every cell is read again with
        // the new stats.
        barChartColumnHelper.updateBarChartColumnsStats(rowDataList);
        fireTableDataChanged();
    }

}
