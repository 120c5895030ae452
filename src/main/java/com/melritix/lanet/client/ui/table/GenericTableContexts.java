/*
 * Read access to an optional table-wide context of type T and to the cell values attached to a
 * given column or row.
 */
package com.melritix.lanet.client.ui.table;

import java.util.List;

public interface GenericTableContexts<T> {
	
	public boolean hasTableContext();
	public T getTableContext();

	public List<TableCellValue<?>> getColumnContext(int columnIndex);
	public List<TableCellValue<?>> getRowContext(int rowIndex);
	
}
