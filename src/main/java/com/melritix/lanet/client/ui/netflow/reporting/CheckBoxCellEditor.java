/*
 * Supplies a Boolean cell editor that shows one centered JCheckBox, takes the background the
 * table's Boolean renderer would use, and ends editing the moment the box is toggled, returning
 * its checked state as the cell value.
 */
package com.melritix.lanet.client.ui.netflow.reporting;

import com.jidesoft.grid.BooleanCheckBoxCellEditor;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.EventObject;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;

@SuppressWarnings("serial")
public class CheckBoxCellEditor extends BooleanCheckBoxCellEditor {
	private JCheckBox checkbox;

	public CheckBoxCellEditor() {
		checkbox = new JCheckBox();
		this.setAutoStopCellEditing(true);
		// Any toggle commits at once, so a single click both changes and saves the value.
		checkbox.addItemListener(new ItemListener(){
            public void itemStateChanged(final ItemEvent e){
            	stopCellEditing();
            }
        });
	}

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int rowIndex, int vColIndex) {
        // The value is unboxed here, so it must be a non-null Boolean.
        checkbox.setSelected((Boolean) value);
        Component c = table.getDefaultRenderer(Boolean.class).getTableCellRendererComponent(table, value, isSelected, false, rowIndex, vColIndex);
        if(c != null){
        	checkbox.setBackground(c.getBackground());
        }
        checkbox.setHorizontalAlignment(SwingConstants.CENTER);
        return checkbox;
     }
    
    public boolean isCellEditable(EventObject event){
    	return true;
    }

    public Object getCellEditorValue() {
    	return checkbox.isSelected();
    }
}
