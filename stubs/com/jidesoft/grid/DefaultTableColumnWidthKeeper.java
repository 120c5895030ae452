// Stand-in for JIDE Grids' DefaultTableColumnWidthKeeper (commercial, not served by Maven Central):
// remembers column widths by column header value and gives them back to the rebuilt columns.
package com.jidesoft.grid;

import javax.swing.JTable;
import javax.swing.table.TableColumn;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class DefaultTableColumnWidthKeeper implements TableColumnWidthKeeper {

    private final Map<Object, Integer> widths = new HashMap<>();

    @Override
    public void saveColumnWidths(JTable table) {
        for (Enumeration<TableColumn> e = table.getColumnModel().getColumns(); e.hasMoreElements(); ) {
            TableColumn column = e.nextElement();
            widths.put(column.getHeaderValue(), column.getWidth());
        }
    }

    @Override
    public void restoreColumnWidths(JTable table) {
        for (Enumeration<TableColumn> e = table.getColumnModel().getColumns(); e.hasMoreElements(); ) {
            TableColumn column = e.nextElement();
            Integer width = widths.get(column.getHeaderValue());
            if (width != null) {
                column.setPreferredWidth(width);
                column.setWidth(width);
            }
        }
    }
}
