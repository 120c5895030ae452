/*
 * A sortable grid that displays a GenericTableModel. Both constructors turn off automatic
 * resizing, install a renderer that shows a TableCellValue's own text, and fit the columns to
 * their content. The public methods reach through any wrapper models the sortable table puts
 * around its model, down to the underlying GenericTableModel, and forward the call to it. Each
 * model change triggers a re-fit of the columns and a repaint.
 */
package com.melritix.lanet.client.ui.table;

import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.jidesoft.grid.TableUtils;
import com.melritix.commons.util.ValidationUtils;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

public class GenericTable extends SortableTable implements TableModelListener {
	
	public GenericTable() {
		super(new GenericTableModel());
		
		
		// With automatic resizing off, columns keep the widths that autoResizeAllColumns gives
		// them rather than being stretched or squeezed to the viewport.
		setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		setCellRenderers();
		TableUtils.autoResizeAllColumns(this, null, null, true, false, false);
	}
	
	public GenericTable(GenericTableModel tableModel) {
		super(tableModel);
		
		
		setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		setCellRenderers();
		TableUtils.autoResizeAllColumns(this, null, null, true, false, false);
	}

	private void setCellRenderers() {
		setDefaultCellRenderer(new TableValueCellRenderer());
	}

	/**
	 * getModel may return a wrapper around the real model, such as one used for sorting.
	 * TableModelWrapperUtils unwraps it to the GenericTableModel so the calls below reach the
	 * data-holding model.
	 */
	private GenericTableModel<?> getGenericTableModel() {
		TableModel tableModel = getModel();
		return (GenericTableModel<?>) TableModelWrapperUtils.getActualTableModel(tableModel, GenericTableModel.class);
	}
	

	public void fireTableDataChanged() {
		GenericTableModel<?> genericTableModel = getGenericTableModel();
		genericTableModel.fireTableDataChanged();
	}

	public void fireTableStructureChanged() {
		GenericTableModel<?> genericTableModel = getGenericTableModel();
		genericTableModel.fireTableStructureChanged();
	}	
	
	/**
	 * The model swaps in the matrix, releases the old one, and schedules the structure-change
	 * event itself.
	 */
	public void setValuesMatrix(TableValuesMatrix valuesMatrix) {
		ValidationUtils.checkNull(valuesMatrix);

		GenericTableModel<?> genericTableModel = getGenericTableModel();
		genericTableModel.setValuesMatrix(valuesMatrix);
	}

	public void release() {
		GenericTableModel<?> genericTableModel = getGenericTableModel();
		genericTableModel.release();
	}
	
	
	@Override
	public void tableChanged(TableModelEvent e) {
		// The superclass handles the event first so the table's own state is updated before the
		// columns are measured again.
		super.tableChanged(e);

		invalidate();
		TableUtils.autoResizeAllColumns(this);
		repaint();
	}
	
	/**
	 * For TableCellValue cells, replaces the default toString text with getText. Any other value
	 * keeps the default rendering.
	 */
	private static class TableValueCellRenderer extends DefaultTableCellRenderer {

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			JLabel label = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			
			if (value instanceof TableCellValue<?>) {
				TableCellValue<?> cellValue = (TableCellValue<?>)value;
				label.setText(cellValue.getText());
			}
			return label;
		}
		
	}

}
