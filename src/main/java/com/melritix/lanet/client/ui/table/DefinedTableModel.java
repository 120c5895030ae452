package com.melritix.lanet.client.ui.table;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.StyleTableModel;
import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A JIDE style table model whose columns are described by {@link Labeled} enumerations and
 * {@link DefinedTableColumnDefinitions}, with support for bar chart columns.
 *
 * @param <T> The table enum type to use as the basis for the model's columns.
 * @param <U> The type representing a single row of the table.
 */
public class DefinedTableModel<T extends Enum<T> & Labeled, U extends TableValueColumnMapper<T>>
        extends AbstractTableModel implements StyleTableModel, ColumnWidthChangeListener<T> {

    private static final Logger LOGGER = LogManager.getLogger();
    private final BarChartColumnModelHelper<T,U> barChartColumnHelper;
    private final DefinedTableColumnDefinitions<T> tableColumnDefinitions;
    /**
     * Volatile so a thread other than the event thread sees the latest list. The reference is
     * swapped whole and the list is read-only, never changed in place.
     */
    private volatile List<U> rowDataList;

    /**
     * Constructs a new defined table model based on a set of table column definitions.
     * @param tableColumnDefinitions The table column definitions used by this table model.
     * @param columnWidthChangeListenerMap A map of listeners that are fired when a bar chart table column
     * width has changed.
     */
    public DefinedTableModel(DefinedTableColumnDefinitions<T> tableColumnDefinitions, Map<T,ColumnWidthPropertyChangeListener<T>> columnWidthChangeListenerMap) {
        ValidationUtils.checkNull(tableColumnDefinitions);

        this.tableColumnDefinitions = tableColumnDefinitions;
        // Starts empty so getRowCount is 0 until rows are set.
        this.rowDataList = Collections.EMPTY_LIST;

        // initialize the table bar chart column model and add ourselves as a column width listener
        this.barChartColumnHelper = new BarChartColumnModelHelper<>(tableColumnDefinitions, columnWidthChangeListenerMap);
        // Registered so that bar chart column width changes recompute the bar chart stats.
        this.barChartColumnHelper.addTableColumnWidthChangeListener(this);
    }

    /**
     * Constructs a new defined table model based on a set of table column definitions and table row data.
     * @param tableColumnDefinitions The table column definitions used by this table model.
     * @param columnWidthChangeListenerMap A map of listeners that are fired when a bar chart table column
     * width has changed.
     * @param rowDataList A list of table rows representing the table model.
     */
    public DefinedTableModel(DefinedTableColumnDefinitions<T> tableColumnDefinitions, Map<T,ColumnWidthPropertyChangeListener<T>> columnWidthChangeListenerMap, List<U> rowDataList) {
        ValidationUtils.checkNull(tableColumnDefinitions);
        ValidationUtils.checkNull(rowDataList);

        this.tableColumnDefinitions = tableColumnDefinitions;
        this.rowDataList = Collections.unmodifiableList(new ArrayList<>(rowDataList));

        // initialize the table bar chart column model and add ourselves as a column width listener
        this.barChartColumnHelper = new BarChartColumnModelHelper<>(tableColumnDefinitions, columnWidthChangeListenerMap);
        this.barChartColumnHelper.addTableColumnWidthChangeListener(this);
        // Stats are computed from the private copy, not from the caller's list.
        barChartColumnHelper.updateBarChartColumnsStats(this.rowDataList);
    }

    public List<U> getRowDataList() {
        return rowDataList;
    }

    public void setRowDataList(List<U> rowDataList) {
        ValidationUtils.checkNull(rowDataList);

        // Always make a copy of the data model, so later changes to the caller's list
        // do not affect the client-side data model.
        final List<U> rowDataListCopy = new ArrayList<>(rowDataList);
        // Order matters: list swap, then stats, then the event, so listeners reacting to the event
        // read rows and bar chart stats that match each other.
        final Runnable setDataTask = new Runnable() {
            @Override
            public void run() {
                DefinedTableModel.this.rowDataList = Collections.unmodifiableList(rowDataListCopy);
                barChartColumnHelper.updateBarChartColumnsStats(rowDataListCopy);
                fireTableDataChanged();
            }
        };

        // if we're not currently on the Swing thread, safely run this task on the Swing thread
        if (SwingUtilities.isEventDispatchThread()) {
            // On the event thread the update is synchronous and done when this method returns;
            // otherwise it is queued, and getRowDataList may still return the old list right after
            // the call.
            setDataTask.run();
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    setDataTask.run();
                }
            });
        }
    }

    @Override
    public int getRowCount() {
        return rowDataList.size();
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
        // An index at or past the end gives null instead of throwing; a negative index still
        // throws from get.
        if (rowIndex >= rowDataList.size()) {
            return null;
        }

        TableValueColumnMapper<T> rowData = rowDataList.get(rowIndex);
        if (rowData == null) {
            return null;
        }

        // get the column enum via the column index
        T columnEnum = tableColumnDefinitions.getColumnEnum(columnIndex);
        if (columnEnum == null) {
            return null;
        }

        // get the column value that matches this column
        try {
            // Any exception from the row or the bar chart helper is logged and the cell shows
            // null, so one bad value does not stop the rest of the table.
            final Object value = rowData.getColumnValue(columnEnum);
            if (value == null) {
                return null;
            }

            return barChartColumnHelper.getBarChartColumnValue(columnEnum, value);
        } catch (Exception e) {
            LOGGER.error("An exception occurred while attempting to retrieve a table column value", e);
            return null;
        }
    }

	/**
     * Returns a string value representing the value at the specified row and column index.
     * @param rowIndex The table row index.
     * @param columnIndex The table column index.
     */
    public String getStringValueAt(int rowIndex, int columnIndex) {
        Object value = getValueAt(rowIndex, columnIndex);
        // A parse failure yields "-" instead of propagating.
        ToStringParserTableCellRenderer parserRenderer = tableColumnDefinitions.getTableColumnDefinition(columnIndex).getCellRenderer();
        try {
            return parserRenderer.parse(value);
        } catch (Exception e) {
            LOGGER.warn("Unable to parse a table value to a string", e);
            // TODO Introduce Constant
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
        // Bar chart stats are recomputed from the current rows on every width change.
        barChartColumnHelper.updateBarChartColumnsStats(rowDataList);
    }

}
