/*
 * Shows a list of JIDE Property objects in a property pane with no toolbar. Strings render
 * multiline, Ipv4WildcardAddress values show only their base address, and Integer values are drawn
 * leading-aligned. Callers swap the rows with setProperties or clearProperties. The value column
 * is editable only when the constructor flag is true and the property itself allows editing.
 */
package com.melritix.lanet.client.ui.ipsla;

import com.jidesoft.grid.CellRendererManager;
import com.jidesoft.grid.MultilineStringCellRenderer;
import com.jidesoft.grid.Property;
import com.jidesoft.grid.PropertyPane;
import com.jidesoft.grid.PropertyTable;
import com.jidesoft.grid.PropertyTableModel;
import com.melritix.lanet.commons.domain.ip.Ipv4WildcardAddress;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class GenericPropertiesPanel extends JPanel {
    
    private PropertyTable propertyTable;
    private PropertyTableModel propertyTableModel;
    private PropertyPane propertyPane;
    
    /**
     * The model's isCellEditable reads this on every call, so setting it in the constructor after
     * the pane is built still takes effect.
     */
    private boolean isEditable = false;

    public GenericPropertiesPanel() {
	this(false);
    }

    public GenericPropertiesPanel(boolean isEditable) {
	setLayout(new BorderLayout());
	add(createPropertiesPane(), BorderLayout.CENTER);
	this.isEditable = isEditable;
    }

    private JComponent createPropertiesPane() {
	// register custom cell renderer for String
	TableCellRenderer multilineCellRenderer = new MultilineStringCellRenderer();
	// The renderers go through JIDE's static CellRendererManager, so they are chosen by value type
	// rather than being tied to this table's columns.
	CellRendererManager.registerRenderer(String.class, multilineCellRenderer);

	TableCellRenderer ipRenderer = new DefaultTableCellRenderer() {
	    @Override
	    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// Any other value keeps the text from super. For a wildcard address only the base address
		// is shown, so the wildcard part is not displayed.
		if (value instanceof Ipv4WildcardAddress) {
		    String text = ((Ipv4WildcardAddress) value).getBaseAddress().format();
		    label.setText(text);
		}
		return label;
	    }
	};
	CellRendererManager.registerRenderer(Ipv4WildcardAddress.class, ipRenderer);
	
	TableCellRenderer integerRenderer = new DefaultTableCellRenderer() {
	    @Override
	    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// Forces leading alignment so integer cells line up with the text cells around them.
		label.setHorizontalAlignment(JLabel.LEADING);
		return label;
	    }
	};
	CellRendererManager.registerRenderer(Integer.class, integerRenderer);

	List<Property> properties = new ArrayList<Property>();
	// Column 0, holding property names, is never editable. In other columns the panel flag is
	// checked first: with false, every cell is read-only whatever the property says; with true,
	// the property's own isEditable decides.
	propertyTableModel = new PropertyTableModel(properties) {
	    @Override
	    public boolean isCellEditable(int row, int col) {
		if (col == 0) {
		    return false;
		}
		
		if (GenericPropertiesPanel.this.isEditable) {
		    return propertyTableModel.getPropertyAt(row).isEditable();
		} else {
		    return GenericPropertiesPanel.this.isEditable;
		}
	    }
	};
	propertyTable = new PropertyTable(propertyTableModel);
	propertyTable.expandAll();

	// create a PropertyPane using the PropertyTable created above and return it
	propertyPane = new PropertyPane(propertyTable);
	propertyPane.setShowToolBar(false);
	return propertyPane;
    }

    public void setShowDescriptionPane(boolean show) {
	propertyPane.setShowDescription(show);
    }

    public void setProperties(List<Property> properties) {
	// Replaces the whole row list. expandAll then opens any nested properties, and the
	// data-changed event makes the table repaint with the new rows.
	propertyTableModel.setOriginalProperties(properties);
	propertyTable.expandAll();
	propertyTableModel.fireTableDataChanged();
    }

    public void clearProperties() {
	// An empty list leaves the table with no rows.
	propertyTableModel.setOriginalProperties(Collections.<Property>emptyList());
    }
}
