/*
 * Immutable table snapshot holding an optional context, column headers, and cells by row, plus a
 * by-column view transposed once in the constructor. The constructor wraps its inputs in
 * unmodifiable lists and enforces two rules: every row has exactly as many cells as there are
 * headers, and there are no rows without headers. The index accessors check only the upper bound
 * and return null or an empty list past the end, so callers must pass non-negative indices.
 * release frees every header and every cell.
 */
package com.melritix.lanet.client.ui.table;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public class TableValuesMatrixImpl<T> implements TableValuesMatrix<T> {

    private final T tableContext;
    private final List<TableColumnHeaderValue> columnHeaderValues;
    private final List<List<TableCellValue<?>>> tableDataValuesByRow;
    private final List<List<TableCellValue<?>>> tableDataValuesByColumn;

    /**
     * Create table data containing no column headers and no table data
     */
    public TableValuesMatrixImpl() {
        // Null context and all-empty lists describe a table with no headers and no rows.
        this.tableContext              = null;
        this.columnHeaderValues        = Collections.emptyList();
        this.tableDataValuesByRow      = Collections.emptyList();
        this.tableDataValuesByColumn   = Collections.emptyList();
    }

    /**
     * Create a table content without a table context
     * @param columnHeaders table column headers. Must not be null
     * @param tableDataValues table data values by row. Must not be null
     */
    public TableValuesMatrixImpl(List<TableColumnHeaderValue> columnHeaders, List<List<TableCellValue<?>>> tableDataValues) {
        this(null, columnHeaders, tableDataValues);
    }

    /**
     * Create a table content.
     * @param tableContext contextual information about the table, may be null
     * @param columnHeaders table column headers. Must not be null
     * @param tableDataValues table data values by row. Must not be null
     */
    public TableValuesMatrixImpl(T tableContext, List<TableColumnHeaderValue> columnHeaders, List<List<TableCellValue<?>>> tableDataValues) {
        ValidationUtils.checkNull(columnHeaders);
        ValidationUtils.checkNull(tableDataValues);

        this.tableContext = tableContext;

        // There are three outcomes: headers with rows gives validated row copies; headers without
        // rows gives an empty row list; no headers requires no rows.
        if(!columnHeaders.isEmpty()) {
            this.columnHeaderValues = CollectionUtils.toImmutableList(columnHeaders);
            if(!tableDataValues.isEmpty()) {
                // A new outer list is built, so later changes to the caller's list of rows do not
                // reach this matrix.
                List<List<TableCellValue<?>>> tableDataValuesCopy = new ArrayList<List<TableCellValue<?>>>(tableDataValues.size());
                for(List<TableCellValue<?>> tableRow : tableDataValues) {
                    // For example, 3 headers and a row of 2 cells throws an
                    // IllegalArgumentException reporting 3 and 2, and construction is aborted.
                    if(columnHeaders.size() == tableRow.size()) {
                        tableDataValuesCopy.add(CollectionUtils.toImmutableList(tableRow));
                    } else {
                        throw new IllegalArgumentException("Mismatch between columnHeaders and tableDataValues: "+
                                        "columnHeaders has "+columnHeaders.size()+
                                        " elements but an entry in tableDataValues contains "+tableRow.size()+" elements");
                    }
                }
                this.tableDataValuesByRow  = Collections.unmodifiableList(tableDataValuesCopy);
            } else {
                this.tableDataValuesByRow  = Collections.emptyList();
            }
        } else {
            // Even a single empty row throws here, because the check is on the number of rows, not
            // on their contents.
            if(!tableDataValues.isEmpty()) {
                throw new IllegalArgumentException("Mismatch between columnHeaders and tableDataValues: "+
                                                   "columnHeaders is empty but tableDataValues is not");
            } else {
                this.columnHeaderValues   = Collections.emptyList();
                this.tableDataValuesByRow = Collections.emptyList();
            }
        }

        // The transposed view is built only after the row list is final, so both views hold the
        // same cell objects.
        this.tableDataValuesByColumn = convertRowsToColumns(tableDataValuesByRow);
    }

    private List<List<TableCellValue<?>>> convertRowsToColumns(List<List<TableCellValue<?>>> tableDataValuesByRow) {
        // The column count comes from the first row, which is valid because the constructor made
        // every row match the header count. For example, 2 rows of 3 cells become 3 column lists
        // of 2 cells each, with column 1 holding row0[1] and row1[1].
        if(!tableDataValuesByRow.isEmpty()) {
            List<List<TableCellValue<?>>> tableDataValuesByColumn =
                    new ArrayList<List<TableCellValue<?>>>(tableDataValuesByRow.get(0).size());
            for(int columnIndex = 0; columnIndex < tableDataValuesByRow.get(0).size(); columnIndex++) {
                List<TableCellValue<?>> columnValues = new ArrayList<TableCellValue<?>>(tableDataValuesByRow.size());
                for(List<TableCellValue<?>> rowValues : tableDataValuesByRow) {
                    TableCellValue<?> columnValue = rowValues.get(columnIndex);
                    columnValues.add(columnValue);
                }
                tableDataValuesByColumn.add(Collections.unmodifiableList(columnValues));
            }
            return Collections.unmodifiableList(tableDataValuesByColumn);
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public List<TableColumnHeaderValue> getColumnHeaderValues() {
        return columnHeaderValues;
    }

    @Override
    public TableColumnHeaderValue getColumnHeaderValue(int columnIndex) {
        // An index at or past the header count returns null instead of throwing.
        if(columnIndex < columnHeaderValues.size()) {
            return columnHeaderValues.get(columnIndex);
        }
        return null;
    }

    @Override
    public List<List<TableCellValue<?>>> getTableDataValues() {
        return tableDataValuesByRow;
    }

    @Override
    public TableCellValue<?> getTableDataValue(int rowIndex, int columnIndex) {
        // The column bound uses the header count, which equals every row's length after
        // construction.
        if(rowIndex < tableDataValuesByRow.size() && columnIndex < columnHeaderValues.size()) {
            return tableDataValuesByRow.get(rowIndex).get(columnIndex);
        }
        return null;
    }

    @Override
    public boolean hasTableContext() {
        return tableContext != null;
    }

    @Override
    public T getTableContext() {
        return tableContext;
    }

    @Override
    public List<TableCellValue<?>> getColumnContext(int columnIndex) {
        // With headers but no rows, the by-column list is empty, so this returns an empty list for
        // every index even though headers exist.
        if(columnIndex < tableDataValuesByColumn.size()) {
            return tableDataValuesByColumn.get(columnIndex);
        }
        return Collections.emptyList();
    }

    @Override
    public List<TableCellValue<?>> getRowContext(int rowIndex) {
        if(rowIndex < tableDataValuesByRow.size()) {
            return tableDataValuesByRow.get(rowIndex);
        }
        return Collections.emptyList();
    }

    @Override
    public void release() {
        // Headers are released first, then every cell row by row; the lists stay in place
        // afterwards.
        for(TableColumnHeaderValue tableColumnHeaderValue : columnHeaderValues) {
            tableColumnHeaderValue.release();
        }
        for(List<TableCellValue<?>> tableRowValues : tableDataValuesByRow) {
            for(TableCellValue<?> tableCellValue : tableRowValues) {
                tableCellValue.release();
            }
        }
    }

}
