/*
 * Wraps a plain TableValuesMatrixImpl and builds two indexes once, in the constructor: for each
 * row and for each column, a map from info element id to the cell that carries it. Every matrix
 * and generic context call is passed through to the wrapped matrix. The info element lookups read
 * the prebuilt unmodifiable lists instead, and they return an empty map for an index past the end.
 */
package com.melritix.lanet.client.ui.table;

import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InfoElementTableValuesMatrixImpl<T> implements InfoElementTableValuesMatrix<T> {

    /**
     * Holds the headers and cell data; every method except the two info element lookups delegates
     * here.
     */
    private final TableValuesMatrix<T> tableValuesMatrix;

    /**
     * One map per row, in row order, holding only that row's cells that implement
     * InfoElementTableCellValue.
     */
    private final List<Map<InfoElementId, TableCellValue<?>>> infoElementValuesByRow;
    /**
     * One map per column, created while the first row is scanned; later rows add to the map at the
     * same index.
     */
    private final List<Map<InfoElementId, TableCellValue<?>>> infoElementValuesByColumn;

    public InfoElementTableValuesMatrixImpl() {
        tableValuesMatrix = new TableValuesMatrixImpl<T>();
        // Empty lists make both info element lookups return empty maps for any non-negative index.
        infoElementValuesByRow = Collections.emptyList();
        infoElementValuesByColumn = Collections.emptyList();
    }

    public InfoElementTableValuesMatrixImpl(List<TableColumnHeaderValue> columnHeaders, List<List<TableCellValue<?>>> tableDataValuesByRow) {
        this(null, columnHeaders, tableDataValuesByRow);
    }

    public InfoElementTableValuesMatrixImpl(T tableContext, List<TableColumnHeaderValue> columnHeaders, List<List<TableCellValue<?>>> tableDataValuesByRow) {
        tableValuesMatrix = new TableValuesMatrixImpl<T>(tableContext, columnHeaders, tableDataValuesByRow);


        // An empty row list skips indexing and leaves both lookups empty; this check also guards
        // the get(0) call below.
        if (!tableDataValuesByRow.isEmpty()) {
            List<Map<InfoElementId, TableCellValue<?>>> infoElementValuesByRow = new ArrayList<Map<InfoElementId, TableCellValue<?>>>(tableDataValuesByRow.size());
            // Capacity follows the first row's cell count, because column maps are created from
            // the first row.
            List<Map<InfoElementId, TableCellValue<?>>> infoElementValuesByColumn = new ArrayList<Map<InfoElementId, TableCellValue<?>>>(tableDataValuesByRow.get(0).size());

            boolean firstRow = true;
            for (int rowIndex = 0; rowIndex < tableDataValuesByRow.size(); rowIndex++) {
                List<TableCellValue<?>> rowValues = tableDataValuesByRow.get(rowIndex);
                Map<InfoElementId, TableCellValue<?>> rowInfoElements = new HashMap<InfoElementId, TableCellValue<?>>(tableDataValuesByRow.size());
                infoElementValuesByRow.add(rowInfoElements);

                for (int columnIndex = 0; columnIndex < rowValues.size(); columnIndex++) {

                    Map<InfoElementId, TableCellValue<?>> columnInfoElements;
                    // Later rows are expected to have no more cells than the first, because their
                    // column maps are fetched by index from the list filled here.
                    if (firstRow) {
                        columnInfoElements = new HashMap<InfoElementId, TableCellValue<?>>(rowValues.size());
                        infoElementValuesByColumn.add(columnInfoElements);
                    } else {
                        columnInfoElements = infoElementValuesByColumn.get(columnIndex);
                    }

                    TableCellValue<?> cellValue = rowValues.get(columnIndex);
                    // Cells without an info element id stay out of both maps, so a map can be
                    // smaller than its row or column. When two cells share an id, the one met
                    // later replaces the earlier. For example, row cells A and B both with id x
                    // give the row map {x: B}.
                    if (cellValue instanceof InfoElementTableCellValue) {
                        InfoElementTableCellValue infoElementCellValue = (InfoElementTableCellValue) cellValue;
                        InfoElementId infoElementId = infoElementCellValue.getInfoElementId();
                        rowInfoElements.put(infoElementId, cellValue);
                        columnInfoElements.put(infoElementId, cellValue);
                    }
                }
                firstRow = false;
            }

            // The lists are exposed only through unmodifiable views, so callers cannot add or
            // remove rows or columns.
            this.infoElementValuesByRow = Collections.unmodifiableList(infoElementValuesByRow);
            this.infoElementValuesByColumn = Collections.unmodifiableList(infoElementValuesByColumn);
        } else {
            this.infoElementValuesByRow = Collections.emptyList();
            this.infoElementValuesByColumn = Collections.emptyList();
        }

    }



    @Override
    public List<TableColumnHeaderValue> getColumnHeaderValues() {
        return tableValuesMatrix.getColumnHeaderValues();
    }

    @Override
    public TableColumnHeaderValue getColumnHeaderValue(int columnIndex) {
        return tableValuesMatrix.getColumnHeaderValue(columnIndex);
    }

    @Override
    public List<List<TableCellValue<?>>> getTableDataValues() {
        return tableValuesMatrix.getTableDataValues();
    }

    @Override
    public TableCellValue<?> getTableDataValue(int rowIndex, int columnIndex) {
        return tableValuesMatrix.getTableDataValue(rowIndex, columnIndex);
    }

    @Override
    public void release() {
        tableValuesMatrix.release();
    }

    @Override
    public Map<InfoElementId, TableCellValue<?>> getInfoElementColumnContext(int columnIndex) {
        // Only the upper bound is checked. With 3 columns, index 5 gives an empty map, while a
        // negative index reaches List.get and throws IndexOutOfBoundsException.
        if (columnIndex < infoElementValuesByColumn.size()) {
            return infoElementValuesByColumn.get(columnIndex);
        } else {
            return Collections.emptyMap();
        }
    }

    @Override
    public Map<InfoElementId, TableCellValue<?>> getInfoElementRowContext(int rowIndex) {
        // Same bound rule as the column lookup: an index past the last row gives an empty map.
        if (rowIndex < infoElementValuesByRow.size()) {
            return infoElementValuesByRow.get(rowIndex);
        } else {
            return Collections.emptyMap();
        }
    }

    @Override
    public boolean hasTableContext() {
        return tableValuesMatrix.hasTableContext();
    }

    @Override
    public T getTableContext() {
        return tableValuesMatrix.getTableContext();
    }

    @Override
    public List<TableCellValue<?>> getColumnContext(int columnIndex) {
        return tableValuesMatrix.getColumnContext(columnIndex);
    }

    @Override
    public List<TableCellValue<?>> getRowContext(int rowIndex) {
        return tableValuesMatrix.getRowContext(rowIndex);
    }

}
