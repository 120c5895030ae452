/*
 * Renders each ObjectGroup entry in a list by the text its getName returns. All other drawing is
 * left to the default renderer.
 */
package com.melritix.lanet.client.ui.acl;

import com.melritix.lanet.commons.core.deviceconfig.model.entity.ObjectGroup;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Lists ACL object groups by name.
 */
public class ObjectGroupListCellRenderer extends DefaultListCellRenderer {

    private static final long serialVersionUID = 1L;

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
            boolean cellHasFocus) {
        // Values that are not groups, null included, pass through unchanged, so the default
        // renderer shows them as usual.
        final Object shown = value instanceof ObjectGroup ? ((ObjectGroup) value).getName() : value;
        return super.getListCellRendererComponent(list, shown, index, isSelected, cellHasFocus);
    }
}
