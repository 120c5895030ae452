package com.melritix.lanet.client.ui.netflow.country;

import java.awt.Component;
import java.awt.Font;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

/**
 * Draws each combo item, an Integer position, as the flag and name found at that position in the
 * two parallel arrays given to the constructor. The one label is reused for every cell.
 */
public class CountryComboBoxRenderer extends JLabel
        implements ListCellRenderer {

    private Font uhOhFont;
    private ImageIcon[] countryImages;
    private String[] countryNames;

    public CountryComboBoxRenderer(String[] countryNames,
                                   ImageIcon[] countryImages) {
        // Opaque so that the background set for each cell is actually painted.
        setOpaque(true);
        setHorizontalAlignment(SwingConstants.LEFT);
        setVerticalAlignment(SwingConstants.CENTER);

        this.countryNames = countryNames;
        this.countryImages = countryImages;
    }

    /*
    * This method finds the image and text corresponding
    * to the selected value and returns the label, set up
    * to display the text and image.
    */
    @Override
    public Component getListCellRendererComponent(
            JList list,
            Object value,
            int index,
            boolean isSelected,
            boolean cellHasFocus) {

        // The model holds positions, not countries. A non-Integer value throws ClassCastException,
        // and a position past the end of either array throws.
        Integer selectedIndex = (Integer) value;

        if (isSelected) {
            setBackground(list.getSelectionBackground());
            setForeground(list.getSelectionForeground());
        } else {
            setBackground(list.getBackground());
            setForeground(list.getForeground());
        }

        // set the flag and country name
        ImageIcon flagIcon = countryImages[selectedIndex.intValue()];
        String countryName = countryNames[selectedIndex.intValue()];

        // always set the icon, regardless of null to clear it
        setIcon(flagIcon);

        // if the flag is found set the text and font
        if (flagIcon != null) {
            setText(countryName);
            setFont(list.getFont());
            // otherwise change the renderer font and text to give a different result
        } else {
            setText(countryName + " (no image available)", list.getFont());
        }

        return this;
    }

    // Set the font and text when no image was found.
    protected void setText(String text, Font normalFont) {
        // The italic font is derived once, from the first list font seen, and then reused.
        if (uhOhFont == null) {
            uhOhFont = normalFont.deriveFont(Font.ITALIC);
        }
        setFont(uhOhFont);
        setText(text);
    }
}
