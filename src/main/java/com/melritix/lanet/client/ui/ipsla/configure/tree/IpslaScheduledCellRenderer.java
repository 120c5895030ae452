package com.melritix.lanet.client.ui.ipsla.configure.tree;

import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The narrow "scheduled" column of the IP SLA tree, as an icon. A scheduled test or group schedule
 * holds its start time text, shown as the tooltip; an unscheduled test holds its type instead.
 * Parent rows hold no value and show nothing.
 */
public class IpslaScheduledCellRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = 1L;

    private final Icon scheduledIcon = SDFIconsFactory.getImageIcon(SDFIconsFactory.IpSla.SCHEDULED);
    private final Icon notScheduledIcon = SDFIconsFactory.getImageIcon(SDFIconsFactory.IpSla.NOT_SCHEDULED);

    public IpslaScheduledCellRenderer() {
        setHorizontalAlignment(SwingConstants.CENTER);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        setText("");
        if (value instanceof IpSla.Type) {
            setIcon(notScheduledIcon);
            setToolTipText("Not scheduled");
        } else if (value instanceof String && !((String) value).isEmpty()) {
            setIcon(scheduledIcon);
            setToolTipText("Scheduled, start time: " + value);
        } else {
            setIcon(null);
            setToolTipText(null);
        }
        return this;
    }
}
