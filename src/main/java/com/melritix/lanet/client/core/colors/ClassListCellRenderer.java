/*
 * Draws each String entry of a list as a class name with a swatch icon in the color the colors
 * service gives for that name. The editor's config model is read on every paint, so a class marked
 * as holding an unknown element is highlighted: red background when selected, red text otherwise.
 * Other values are drawn by the default renderer unchanged.
 */
package com.melritix.lanet.client.core.colors;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.util.ColorIcon;
import com.melritix.lanet.commons.core.colors.ColorsService;
import com.melritix.lanet.commons.core.colors.LiveActionColorUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * Renders a class name with a swatch of its color. Classes holding an unknown element are shown
 * in red.
 */
public class ClassListCellRenderer extends DefaultListCellRenderer {

    private static final long serialVersionUID = 1L;

    private static final Color UNKNOWN_FOREGROUND = Color.RED;
    private static final Color UNKNOWN_SELECTED_BACKGROUND = Color.RED;

    private final ConfigEditor editor;
    private final ColorsService colorsService;

    public ClassListCellRenderer(ConfigEditor editor, ColorsService colorsService) {
        ValidationUtils.checkNull(editor);
        ValidationUtils.checkNull(colorsService);
        this.editor = editor;
        this.colorsService = colorsService;
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // The superclass resets the colors from the list on each call, so red set for one cell
        // does not carry over to the next.
        JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (value instanceof String) {
            String name = (String) value;
            ConfigModel model = editor.getConfigModel();
            // hasClass is checked first, so getClass is only asked for names the model holds;
            // other names get no highlight.
            if (model.hasClass(name) && model.getClass(name).isHasUnknownElement()) {
                if (isSelected) {
                    label.setBackground(UNKNOWN_SELECTED_BACKGROUND);
                } else {
                    label.setForeground(UNKNOWN_FOREGROUND);
                }
            }
            label.setIcon(new ColorIcon(LiveActionColorUtils.getColor(colorsService, name)));
        }
        return label;
    }
}
