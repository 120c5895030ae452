/*
 * Shows each IpSlaScheduleParams list entry by its display name instead of its default text.
 */
package com.melritix.lanet.client.ui.ipsla.configure.group;

import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaScheduleParams;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Lists the IP SLA schedule start time options by their display names ("at date", "after").
 */
public class IpslaScheduleStartTimeOptionRenderer extends DefaultListCellRenderer {

    private static final long serialVersionUID = 1L;

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
            boolean cellHasFocus) {
        // The superclass call sets colours, border and a default text from toString; only
        // IpSlaScheduleParams values then have that text replaced.
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (value instanceof IpSlaScheduleParams) {
            setText(((IpSlaScheduleParams) value).getDisplayName());
        }
        return this;
    }
}
