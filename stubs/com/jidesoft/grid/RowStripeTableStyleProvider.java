// Stand-in for JIDE Grids' RowStripeTableStyleProvider (commercial, not served by Maven Central):
// paints table rows in alternating background colours.
package com.jidesoft.grid;

import javax.swing.JTable;
import java.awt.Color;

public class RowStripeTableStyleProvider implements TableStyleProvider {

    private final CellStyle[] styles = {new CellStyle(), new CellStyle()};

    public RowStripeTableStyleProvider() {
        styles[0].setBackground(Color.WHITE);
        styles[1].setBackground(new Color(233, 238, 244));
    }

    @Override
    public CellStyle getCellStyleAt(JTable table, int rowIndex, int columnIndex) {
        return styles[rowIndex % styles.length];
    }
}
