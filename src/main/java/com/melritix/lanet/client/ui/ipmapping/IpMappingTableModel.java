/*
 * Shows a caller-supplied list of IpMappingDefinition as a three-column table of edited flag, name
 * and address display string. The list is kept by reference and changed in place by the add,
 * remove and replace methods, each of which fires the matching row event so attached views
 * refresh. setAddressesConfirmed clears every edited flag and repaints all rows.
 */
package com.melritix.lanet.client.ui.ipmapping;

import com.melritix.lanet.commons.core.ip.properties.IpMappingDefinition;

import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * A TableModel for displaying IpMappingDefinitions.
 */
public class IpMappingTableModel extends AbstractTableModel {

	/**
	 * The edited column has a blank header. The column constants below index this array.
	 */
	private static final String[] COLUMN_NAMES = { " ", "Name", "IP Addresses" };

	static final int EDITED_COLUMN = 0;
	static final int NAME_COLUMN = 1;
	static final int ADDRESS_COLUMN = 2;

	private List<IpMappingDefinition> mappings;

	public IpMappingTableModel(List<IpMappingDefinition> mappings) {
		if (mappings == null) {
			throw new IllegalArgumentException("mappings is null");
		}
		// The list is stored as given, so later changes the caller makes to it appear here without
		// any table event.
		this.mappings = mappings;
	}

	@Override
	public String getColumnName(int column) {
		return COLUMN_NAMES[column];
	}

	@Override
	public int getColumnCount() {
		return COLUMN_NAMES.length;
	}

	@Override
	public int getRowCount() {
		return mappings.size();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		IpMappingDefinition mappingDef = mappings.get(rowIndex);
		switch (columnIndex) {
		case EDITED_COLUMN:
			return mappingDef.isEdited();
		case NAME_COLUMN:
			return mappingDef.getName();
		case ADDRESS_COLUMN:
			return mappingDef.getAddressDisplayString();
		default:
			throw new IllegalArgumentException("cannot retrieve object for unsupported column index");
		}
	}

	@Override
	public Class<?> getColumnClass(int c) {
		switch (c) {
		case EDITED_COLUMN:
			// A Boolean class lets a default JTable render the edited flag as a checkbox.
			return Boolean.class;
		case ADDRESS_COLUMN:
			return IpMappingDefinition.class;
		default:
			return String.class;
		}
	}

	public IpMappingDefinition getIpMappingDefinitionForRow(int rowIndex) {
		return mappings.get(rowIndex);
	}

	public void addIpMappingDefintion(IpMappingDefinition definition) {
		// The size taken before the add is the new last row's index. With 3 rows, the new one is
		// row 3.
		int newIndex = this.mappings.size();
		this.mappings.add(definition);
		fireTableRowsInserted(newIndex, newIndex);
	}

	public void removeIpMappingDefinition(IpMappingDefinition definition) {
		// indexOf uses equals, so the first matching element is removed and only that row is
		// reported deleted.
		int index = mappings.indexOf(definition);
		mappings.remove(index);
		fireTableRowsDeleted(index, index);
	}

	public void replaceIpMappingDefinition(IpMappingDefinition oldDefinition, IpMappingDefinition newDefinition) {
		int rowIndex = mappings.indexOf(oldDefinition);
		// Replacing in place keeps the row's position, so only that row is reported updated.
		mappings.set(rowIndex, newDefinition);
		fireTableRowsUpdated(rowIndex, rowIndex);
	}

	public void setAddressesConfirmed() {
		for (IpMappingDefinition definition : mappings) {
			definition.setEdited(false);
		}
		// Skipped for an empty list, which would otherwise report the range 0 to -1.
		if (!mappings.isEmpty()) {
			fireTableRowsUpdated(0, mappings.size() - 1);
		}
	}

}
