/*
 * A fixed tree-table row labelled as the header for group schedules. It carries no schedule of its
 * own.
 */
package com.melritix.lanet.client.ui.ipsla.configure.tree;

import com.jidesoft.grid.DefaultExpandableRow;

public class IpslaGroupScheduleParentRow extends DefaultExpandableRow {

    /**
     * Only column 0 has content; every other column yields null. IpslaIdCellRenderer reads column
     * 0 for its text.
     */
    @Override public Object getValueAt(final int columnIndex) {
        switch (columnIndex) {
            case 0:
                return "Group Schedules";
            default:
                return null;
        }
    }
}
