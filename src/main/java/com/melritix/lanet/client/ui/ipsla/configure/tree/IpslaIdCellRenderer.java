/*
 * Renders the id column of the IP SLA tree table. Text and icon depend on the row type returned by
 * the TreeTable: group schedule rows, the group schedule header, and the IP SLA header each get a
 * fixed icon loaded once in the constructor.
 */
package com.melritix.lanet.client.ui.ipsla.configure.tree;

import com.jidesoft.grid.Row;
import com.jidesoft.grid.TreeTable;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class IpslaIdCellRenderer extends DefaultTableCellRenderer {

    private ImageIcon groupScheduleIcon;
    private ImageIcon ipslaTestIcon;

    public IpslaIdCellRenderer() {
        this.groupScheduleIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/group_schedule.png");
        this.ipslaTestIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/ipsla_test.png");
    }

    /**
     * The label comes from DefaultTableCellRenderer, so selection colours and focus still apply.
     * Only a TreeTable is inspected for row type.
     */
    @Override public Component getTableCellRendererComponent(final JTable table, final Object value,
                                                             final boolean isSelected, final boolean hasFocus,
                                                             final int row, final int column) {
        final JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if (table instanceof TreeTable) {
            final TreeTable treeTable = (TreeTable) table;
            final Row tableRow = treeTable.getRowAt(row);

            if (tableRow instanceof IpslaGroupScheduleRow) {
                final IpslaGroupScheduleRow groupScheduleRow = (IpslaGroupScheduleRow) tableRow;
                // Shows the raw string id instead of the Integer that IpslaGroupScheduleRow
                // returns for column 0.
                label.setText(groupScheduleRow.getGroupSchedule().getId());
                label.setIcon(groupScheduleIcon);
            } else if (tableRow instanceof IpslaGroupScheduleParentRow) {
                final IpslaGroupScheduleParentRow groupScheduleParentRow = (IpslaGroupScheduleParentRow) tableRow;
                label.setText(groupScheduleParentRow.getValueAt(0).toString());
                label.setIcon(groupScheduleIcon);
            } else if (tableRow instanceof IpslaParentRow) {
                final IpslaParentRow ipslaRow = (IpslaParentRow) tableRow;
                label.setText(ipslaRow.getValueAt(0).toString());
                label.setIcon(ipslaTestIcon);
            } else {
                label.setIcon(null);
            }
        }
        return label;
    }
}
