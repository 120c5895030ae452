/*
 * Declares access to a table's column header values and cell values, either as whole lists or by
 * row and column index, plus a release method.
 */
package com.melritix.lanet.client.ui.table;

import java.util.List;

public interface BaseTableValueMatrix {

   public List<TableColumnHeaderValue> getColumnHeaderValues();

   public TableColumnHeaderValue getColumnHeaderValue(int column);

   public List<List<TableCellValue<?>>> getTableDataValues();

   public TableCellValue<?> getTableDataValue(int row, int column);

   public void release();

}
