/*
 * Paints each ColorMappingDefinition in the combo's list as its label with a colour swatch to the
 * right. One panel is reused for every cell, so each call resets the text, the icon and the
 * colours before returning that same panel.
 */
package com.melritix.lanet.client.core.netflow.filter.display.component.ui;

import com.melritix.lanet.client.ui.util.ColorIcon;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ColorMappingDefinition;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

public class ColorMappingDefinitionListCellRenderer extends JPanel implements ListCellRenderer {

    private JLabel colorLabel;
    private JLabel colorIconLabel;

    public ColorMappingDefinitionListCellRenderer() {
        setBackground(Color.WHITE);
        setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        setLayout(new GridBagLayout());

        GridBagConstraints gridBagConstraints;

        colorLabel = new JLabel();
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.insets = new Insets(0, 2, 0, 0);
        add(colorLabel, gridBagConstraints);

        // A placeholder swatch; getListCellRendererComponent replaces it on every call.
        ColorIcon colorIcon = new ColorIcon(Color.WHITE);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new Insets(2, 2, 2, 2);
        colorIconLabel = new JLabel(colorIcon);
        add(colorIconLabel, gridBagConstraints);
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        String text;
        ColorIcon colorIcon;

        // The value must be a ColorMappingDefinition or null. Null gives empty text and a white
        // swatch, and any other type fails this cast.
        ColorMappingDefinition definition = (ColorMappingDefinition) value;
        if (definition != null) {
            text = definition.getLabel();
            colorIcon = new ColorIcon(definition.getColor());
        } else {
            text = "";
            colorIcon = new ColorIcon(Color.WHITE);
        }

        colorLabel.setText(text);
        colorIconLabel.setIcon(colorIcon);

        // Selected rows take the system highlight colours and other rows the plain text colours.
        // Both branches set the colours because the shared panel keeps whatever the previous cell
        // left.
        if (isSelected) {
            setBackground(SystemColor.textHighlight);
            colorIconLabel.setForeground(SystemColor.textHighlightText);
        } else {
            setBackground(SystemColor.text);
            colorIconLabel.setForeground(SystemColor.textText);
        }

        return this;
    }


}
