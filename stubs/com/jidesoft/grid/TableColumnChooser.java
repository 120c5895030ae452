// Stand-in for JIDE Grids' TableColumnChooser (commercial, not served by Maven Central): hides table
// columns and shows them again, keeping the hidden TableColumns on the table.
package com.jidesoft.grid;

import javax.swing.JTable;
import javax.swing.table.TableColumn;
import java.util.ArrayList;
import java.util.List;

public class TableColumnChooser {

    private static final String HIDDEN = TableColumnChooser.class.getName() + ".hidden";

    @SuppressWarnings("unchecked")
    private static List<TableColumn> hidden(JTable table) {
        List<TableColumn> columns = (List<TableColumn>) table.getClientProperty(HIDDEN);
        if (columns == null) {
            columns = new ArrayList<>();
            table.putClientProperty(HIDDEN, columns);
        }
        return columns;
    }

    /** Hides the column showing the given model column. */
    public static void hideColumn(JTable table, int modelColumn) {
        int view = table.convertColumnIndexToView(modelColumn);
        if (view >= 0) {
            TableColumn column = table.getColumnModel().getColumn(view);
            table.removeColumn(column);
            hidden(table).add(column);
        }
    }

    /** Shows the hidden columns again, each placed after the shown columns of lower model index. */
    public static void showAllColumns(JTable table) {
        for (TableColumn column : hidden(table)) {
            table.addColumn(column);
            int target = 0;
            while (target < table.getColumnCount() - 1 && table.getColumnModel().getColumn(target).getModelIndex() < column.getModelIndex()) {
                target++;
            }
            table.moveColumn(table.getColumnCount() - 1, target);
        }
        hidden(table).clear();
    }
}
