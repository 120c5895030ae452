/*
 * Read-only table model whose rows, headers and contexts all come from a swappable
 * TableValuesMatrix, and which also builds a cell style for each cell from its TableCellValue.
 * setValuesMatrix replaces the matrix, releases the previous one, and schedules a structure-change
 * event on the Swing event thread. Row and column counts come from the sizes of the matrix's data
 * and header lists, and the context methods delegate directly to the current matrix.
 */
package com.melritix.lanet.client.ui.table;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.StyleModel;
import com.melritix.commons.util.ValidationUtils;

import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

public class GenericTableModel<T> extends DefaultTableModel implements GenericTableContexts<T>, StyleModel {

	/**
	 * volatile so a matrix set from another thread is seen by the thread that reads it for
	 * painting.
	 */
	protected volatile TableValuesMatrix<T> valuesMatrix = null;

	public GenericTableModel() {
		super();

		valuesMatrix = new TableValuesMatrixImpl<T>();
	}
	
	public GenericTableModel(TableValuesMatrix<T> valuesMatrix) {
		super();

		ValidationUtils.checkNull(valuesMatrix);
		this.valuesMatrix = valuesMatrix;
	}

	public void setValuesMatrix(TableValuesMatrix valuesMatrix) {
		ValidationUtils.checkNull(valuesMatrix);
		
		// Passing the current matrix again does nothing: it is neither released nor refreshed.
		if (this.valuesMatrix == valuesMatrix) {
			return;
		}
		
		// The field is pointed at the new matrix before the old one is released, so later reads of
		// the field never reach the released matrix.
		TableValuesMatrix previousValuesMatrix = this.valuesMatrix;
		this.valuesMatrix = valuesMatrix;
		
		if (previousValuesMatrix != null) {
			previousValuesMatrix.release();
		}
		
		// The event is posted to the Swing event thread and runs after this method returns, and
		// listeners then rebuild the columns from the new matrix.
		SwingUtilities.invokeLater(new Runnable() { public void run() { fireTableStructureChanged(); } });
	}
	
	@Override
	public int getRowCount() {
		if (valuesMatrix == null) {
			return 0;
		}
		return valuesMatrix.getTableDataValues().size();
	}

	@Override
	public int getColumnCount() {
		if (valuesMatrix == null) {
			return 0;
		}
		return valuesMatrix.getColumnHeaderValues().size();
	}

	@Override
	public String getColumnName(int columnIndex) {

		if (valuesMatrix != null) {
			TableColumnHeaderValue columnHeaderValue = valuesMatrix.getColumnHeaderValue(columnIndex);
			if (columnHeaderValue != null) {
				return columnHeaderValue.getText();
			}
		}
			
		return "";
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		// Every column reports TableCellValue as its class, whatever the cell holds.
		return TableCellValue.class; 
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// Reads the field once, so the bounds checks and the lookup use the same matrix even if
		// setValuesMatrix swaps it meanwhile. A row at or beyond the row count, or a column at or
		// beyond the header count, returns null; for example, with 3 headers, column 3 gives null.
		TableValuesMatrix<T> matrix = valuesMatrix;
		if ((matrix == null) || (rowIndex >= matrix.getTableDataValues().size())
				|| (columnIndex >= matrix.getColumnHeaderValues().size())) {
			return null;
		}
		
		return matrix.getTableDataValues().get(rowIndex).get(columnIndex);
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		throw new UnsupportedOperationException("Not supported.");
	}

	public void release() {
		valuesMatrix.release();
	}
	
	
	@Override
	public boolean isCellStyleOn() {
		return true;
	}

	@Override
	public CellStyle getCellStyleAt(int row, int column) {
		// A new CellStyle is built on each call from the cell's alignment, colours for the normal
		// and selected states, and icon. An out-of-range or empty cell gets a null style.
		TableCellValue<?> cellValue = (TableCellValue<?>)getValueAt(row, column);
	
		if (cellValue != null) {
			CellStyle cellStyle = new CellStyle();
			cellStyle.setHorizontalAlignment(cellValue.getHorizontalAlignment());
			cellStyle.setBackground(cellValue.getBackgroundColor(false));
			cellStyle.setSelectionBackground(cellValue.getBackgroundColor(true));
			cellStyle.setForeground(cellValue.getForegroundColor(false));
			cellStyle.setSelectionForeground(cellValue.getForegroundColor(true));
			cellStyle.setIcon(cellValue.getIcon());
			return cellStyle;
		}
		
		return null;
	}
	
	
	@Override
	public boolean hasTableContext() {
		return valuesMatrix.hasTableContext();
	}

	@Override
	public T getTableContext() {
		return valuesMatrix.getTableContext();
	}

	@Override
	public List<TableCellValue<?>> getColumnContext(int columnIndex) {
		return valuesMatrix.getColumnContext(columnIndex);
	}

	@Override
	public List<TableCellValue<?>> getRowContext(int rowIndex) {
		return valuesMatrix.getRowContext(rowIndex);
	}
	
}
