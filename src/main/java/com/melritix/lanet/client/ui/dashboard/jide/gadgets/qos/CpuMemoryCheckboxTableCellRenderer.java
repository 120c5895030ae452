/*
 * Renders table cells as text with a coloured swatch icon, taken from a legend map keyed by series
 * name. Each call reads the series name from column 1 of the same row and looks up its colour.
 * When a colour exists, it tints the swatch image with it. The cell's own value supplies the text.
 */
package com.melritix.lanet.client.ui.dashboard.jide.gadgets.qos;

import com.melritix.lanet.client.ui.util.IconUtils;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.Color;
import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class CpuMemoryCheckboxTableCellRenderer extends DefaultTableCellRenderer {
    private final Map<String, Color> legendColorsMap = new HashMap<String, Color>();

    public CpuMemoryCheckboxTableCellRenderer(final Map<String, Color> legendColorsMap) {
        // Entries are copied into the renderer's own map, so later changes to the caller's map are
        // not seen.
        this.legendColorsMap.putAll(legendColorsMap);
    }

    @Override
    public Component getTableCellRendererComponent(final JTable table, final Object value,
            final boolean isSelected,
            final boolean hasFocus,
            final int row,
            final int col) {


        final JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);

        label.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));

        // display the color swatch with the name of the serie in the table. this will allow users to know which serie corresponds to this color.
        String seriesName = "";
        // Column 1 is read in view order for every rendered cell, so all cells of a row show the
        // same swatch, and moving that column changes which value is used.
        if (!table.getValueAt(row, 1).equals("")) {
            seriesName = table.getValueAt(row, 1).toString();
        }
        addColorIcon(label, seriesName);

        if (value != null) {
            label.setText(value.toString());
        } else {
            label.setText("");
        }
        return label;
    }

    private int getColumnIndex(final JTable table, final String columnName) {
        for (int i = 0; i < table.getColumnCount(); i++) {
            if (table.getColumnModel().getColumn(i).getHeaderValue().equals(columnName)) {
                return i;
            }
        }
        return -1;
    }

    private void addColorIcon(final JLabel label, final String key) {
        // A name with no colour, including the empty string, clears the icon; this matters because
        // the same label is reused for every cell.
        final Color color = legendColorsMap.get(key);
        if (color != null) {
            ImageIcon colorIcon = new ImageIcon(IconUtils.colorize(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/swatch.png").getImage(), color));
            label.setIcon(colorIcon);
        } else {
            label.setIcon(null);
        }
    }
}
