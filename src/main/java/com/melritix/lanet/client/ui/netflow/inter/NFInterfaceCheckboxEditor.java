/*
 * Table cell editor whose checkbox adds a legend row to, or removes it from, the legend model's
 * top-N set. When editing starts, it records the row's aggregate key as a string and loads the
 * cell value into the checkbox without triggering its own listener. Each later checkbox state
 * change toggles that key's membership.
 */
package com.melritix.lanet.client.ui.netflow.inter;

import com.jidesoft.grid.SortableTableModel;
import com.melritix.lanet.commons.remote.netflow.dto.NFIpAddressBean;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JTable;

public class NFInterfaceCheckboxEditor extends DefaultCellEditor implements ItemListener {

	private NFLegendTableModel model;
	private String currentId;

	public NFInterfaceCheckboxEditor() {
		super(new JCheckBox());
		final JCheckBox checkbox = (JCheckBox) getComponent();
		checkbox.addItemListener(this);
	}

	@Override
	public Component getTableCellEditorComponent(final JTable table, final Object value, final boolean isSelected, final int row, final int column) {
		// Requires the table model to be a SortableTableModel wrapping an NFLegendTableModel; any
		// other model fails the casts.
		final SortableTableModel sortableModel = (SortableTableModel) table.getModel();
		this.model = (NFLegendTableModel) sortableModel.getActualModel();

		final Object valueAt = sortableModel.getValueAt(row, NFInterfaceColumns.AGGREGATE_KEY.getIndex());
		if (valueAt instanceof NFIpAddressBean) {
			this.currentId = ((NFIpAddressBean) valueAt).getIpAddress().format();
		}
		else {
			// Non-IP keys are converted by string concatenation, so a null key becomes "null".
			this.currentId = "" + valueAt;
		}

		final JCheckBox checkbox = (JCheckBox) getComponent();
		// Initialise from the cell value without toggling top-N membership
		checkbox.removeItemListener(this);
		delegate.setValue(value);
		checkbox.addItemListener(this);
		checkbox.setBackground(table.getSelectionBackground());
		return checkbox;
	}

	@Override
	public void itemStateChanged(final ItemEvent e) {
		final JCheckBox checkbox = (JCheckBox) getComponent();
		// Need to remove the item listener to prevent infinite loop
		checkbox.removeItemListener(this);
		// Toggles based on the model's current membership, not on the checkbox's selected state.
		if (model.hasTopN(this.currentId)) {
			model.removeTopN(this.currentId);
		}
		else {
			model.addTopN(this.currentId);
		}
		checkbox.addItemListener(this);
	}
}
