/*
 * Table row for a discovered VLAN that shows selection, name, the fixed type "L2VLAN" and
 * description. Editability comes from each column's isEditableForVlan flag, which among the listed
 * titles is true only for SELECT. Writes change only the selection.
 */
package com.melritix.lanet.client.ui.wizard.discover.extended;

import com.melritix.lanet.client.ui.wizard.discover.extended.ExtendedDiscoveryTreeTableModel.ColumnTitle;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedVlanDiscoveryModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExtendedVlanDiscoveryRow extends ExtendedDiscoveryRow<ExtendedVlanDiscoveryModel> {
    private static final Logger LOGGER = LogManager.getLogger();

    public ExtendedVlanDiscoveryRow(ExtendedVlanDiscoveryModel vlanModel) {
        super(vlanModel);
    }

    @Override
    public boolean isCellEditable(int column) {
        ColumnTitle columnTitle = ExtendedDiscoveryTreeTableModel.getEnumForIndex(column);
        // A column index with no title is never editable.
        return columnTitle == null ? false : columnTitle.isEditableForVlan();
    }

    @Override
    public Object getValueAt(int column) {
        ColumnTitle columnTitle = ExtendedDiscoveryTreeTableModel.getEnumForIndex(column);

        switch (columnTitle) {
            case SELECT:
                return k.isSelected();
            case NAME:
                return k.getName();
            case TYPE:
                return "L2VLAN";
            case DESCRIPTION:
                return k.getDescription();
            default:
                return null;
        }
    }

    @Override
    public void setValueAt(Object value, int column) {
        ColumnTitle columnTitle = ExtendedDiscoveryTreeTableModel.getEnumForIndex(column);
        // Every title other than SELECT falls through and changes nothing. A null title throws, so
        // the column must be in range.
        switch (columnTitle) {
            case SELECT:
                k.setSelected(getBooleanValue(value));
                break;
        }
    }
}
