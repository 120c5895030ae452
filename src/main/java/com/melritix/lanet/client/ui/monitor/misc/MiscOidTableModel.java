/*
 * Shows a caller-supplied list of polling items as a three-column table of formatted OID, name and
 * unit. The add, remove and replace methods change that same list in place and fire the matching
 * row event, so any attached table refreshes.
 */
package com.melritix.lanet.client.ui.monitor.misc;

import com.melritix.lanet.commons.core.deviceconfig.model.entity.MiscMibPollingItem;
import com.melritix.lanet.commons.ui.preferences.Unit;

import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Table model for the list of miscellaneous MIB polling items
 *
 */
public class MiscOidTableModel extends AbstractTableModel {

    /**
     * Order must match the column index constants below, which getValueAt and getColumnClass
     * switch on.
     */
    private static final String[] COLUMN_NAMES = { "OID", "Name", "Units" };
    static final int OID_COLUMN = 0;
    static final int NAME_COLUMN = 1;
    static final int UNITS_COLUMN = 2;

    // Member data
    private List<MiscMibPollingItem> items;

    // Constructor
    public MiscOidTableModel(List<MiscMibPollingItem> items) {
        if (items == null) {
            throw new IllegalArgumentException("mappings is null");
        }
        // The list is held as given, not copied, so changes made to it from outside send no table
        // events.
        this.items = items;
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
        return items.size();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        final MiscMibPollingItem miscItemDef = items.get(rowIndex);

        switch(columnIndex) {
            case OID_COLUMN:
                return miscItemDef.getOid().format();
            case NAME_COLUMN:
                return miscItemDef.getName();
            case UNITS_COLUMN:
                return miscItemDef.getUnit();
            default:
                // Any index other than 0, 1 or 2 throws instead of returning a blank cell.
                throw new IllegalArgumentException("cannot retrieve object for unsupported column index");
        }
    }

    @Override
    public Class<?> getColumnClass(int c) {
        switch(c) {
            case OID_COLUMN:
                return String.class;
            case NAME_COLUMN:
                return String.class;
            case UNITS_COLUMN:
                // The units column reports Unit, matching the value getUnit returns, so a table
                // can pick a renderer for that type.
                return Unit.class;
            default:
                return String.class;
        }
    }

    public MiscMibPollingItem getMiscMibPollingItemForRow(int rowIndex) {
        return items.get(rowIndex);
    }

    public void addMiscMibPollingItem(MiscMibPollingItem item) {
        // Read before the add, so it is the index of the new last row: with three items the new
        // row is 3.
        final int newIndex = items.size();
        items.add(item);
        fireTableRowsInserted(newIndex, newIndex);
    }

    public void removeMiscPollingItem(MiscMibPollingItem item) {
        // indexOf matches with equals, and with duplicates it takes the first; an item not in the
        // list gives -1, which List.remove rejects with an IndexOutOfBoundsException before any
        // event fires.
        final int index = items.indexOf(item);
        items.remove(index);
        fireTableRowsDeleted(index, index);
    }

    public void replaceMiscMibPollingItem(MiscMibPollingItem oldItem, MiscMibPollingItem newItem) {
        // As in removeMiscPollingItem, an absent oldItem gives -1, and set throws before any event
        // fires.
        final int rowIndex = items.indexOf(oldItem);
        items.set(rowIndex, newItem);
        fireTableRowsUpdated(rowIndex, rowIndex);
    }
}
