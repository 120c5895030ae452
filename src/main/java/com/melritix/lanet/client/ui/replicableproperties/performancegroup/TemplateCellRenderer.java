/*
 * Converts a template to its getName() text before the default renderer, which would otherwise
 * show toString(), draws it.
 */
package com.melritix.lanet.client.ui.replicableproperties.performancegroup;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Lists the built-in performance group policy templates by getName() instead of the enum's
 * toString().
 */
public class TemplateCellRenderer extends DefaultListCellRenderer {

    private static final long serialVersionUID = 1L;

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
            boolean cellHasFocus) {
        // Only this enum type is converted; null fails the instanceof test and reaches the default
        // renderer as it is.
        final Object shown = value instanceof BuiltInPerformanceGroupPolicyTemplates
                ? ((BuiltInPerformanceGroupPolicyTemplates) value).getName() : value;
        return super.getListCellRendererComponent(list, shown, index, isSelected, cellHasFocus);
    }
}
