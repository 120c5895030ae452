// Stand-in for JIDE Grids' TableUtils (commercial, not served by Maven Central): fits columns to
// their content, and saves/restores a table's selection, sorting and column layout.
package com.jidesoft.grid;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import java.awt.Component;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * A column's width starts at 15 pixels, or at the header renderer's width when the header is
 * included; it is raised to the widest rendered cell, then the intercell spacing plus 2 is added.
 * Saved selections are rows of the innermost model, or Row objects for a TreeTable, and rows no
 * longer shown are skipped when restoring. Preferences are plain text: comma-separated "column:A"
 * or "column:D" sort items, then one header-name and width line per column. Restoring moves each
 * named column into the next position in saved order, skips unknown names and malformed items, and
 * applies the sorting last.
 */
public class TableUtils {

    public static int[] autoResizeAllColumns(JTable table) {
        return autoResizeAllColumns(table, null, null, true, false, false);
    }

    /** Fits every column, counting the header text when includeHeader is set. */
    public static int[] autoResizeAllColumns(JTable table, boolean includeHeader) {
        return autoResizeAllColumns(table, null, null, includeHeader, false, false);
    }

    public static int[] autoResizeAllColumns(JTable table, int[] minColumnWidths, boolean includeHeader, boolean visibleRowsOnly) {
        return autoResizeAllColumns(table, minColumnWidths, null, includeHeader, visibleRowsOnly, false);
    }

    /**
     * Fits every column to its widest cell (only the rows in view when visibleRowsOnly), within the
     * optional per-column bounds; fillViewport widens the last column to the width left in view.
     * Returns the new widths by view column.
     */
    public static int[] autoResizeAllColumns(JTable table, int[] minColumnWidths, int[] maxColumnWidths,
                                             boolean includeHeader, boolean visibleRowsOnly, boolean fillViewport) {
        int[] widths = new int[table.getColumnCount()];
        for (int column = 0; column < widths.length; column++) {
            int width = preferredWidth(table, column, includeHeader, visibleRowsOnly);
            if (minColumnWidths != null && column < minColumnWidths.length) {
                width = Math.max(width, minColumnWidths[column]);
            }
            if (maxColumnWidths != null && column < maxColumnWidths.length && maxColumnWidths[column] > 0) {
                width = Math.min(width, maxColumnWidths[column]);
            }
            widths[column] = width;
        }
        if (fillViewport && widths.length > 0 && table.getParent() != null) {
            int total = 0;
            for (int width : widths) {
                total += width;
            }
            widths[widths.length - 1] += Math.max(0, table.getParent().getWidth() - total);
        }
        for (int column = 0; column < widths.length; column++) {
            setWidth(table.getColumnModel().getColumn(column), widths[column]);
        }
        return widths;
    }

    public static int autoResizeColumn(JTable table, int column) {
        return autoResizeColumn(table, column, true);
    }

    public static int autoResizeColumn(JTable table, int column, boolean includeHeader) {
        int width = preferredWidth(table, column, includeHeader, false);
        setWidth(table.getColumnModel().getColumn(column), width);
        return width;
    }

    private static void setWidth(TableColumn column, int width) {
        column.setPreferredWidth(width);
        column.setWidth(width);
    }

    private static int preferredWidth(JTable table, int column, boolean includeHeader, boolean visibleRowsOnly) {
        int width = 15;
        TableColumn tableColumn = table.getColumnModel().getColumn(column);
        if (includeHeader && table.getTableHeader() != null) {
            TableCellRenderer renderer = tableColumn.getHeaderRenderer() != null ? tableColumn.getHeaderRenderer() : table.getTableHeader().getDefaultRenderer();
            width = renderer.getTableCellRendererComponent(table, tableColumn.getHeaderValue(), false, false, -1, column).getPreferredSize().width;
        }
        int first = 0;
        int last = table.getRowCount() - 1;
        if (visibleRowsOnly) {
            Rectangle visible = table.getVisibleRect();
            first = Math.max(0, table.rowAtPoint(visible.getLocation()));
            int bottom = table.rowAtPoint(new java.awt.Point(visible.x, visible.y + visible.height - 1));
            last = bottom < 0 ? last : bottom;
        }
        for (int row = first; row <= last; row++) {
            Component c = table.prepareRenderer(table.getCellRenderer(row, column), row, column);
            width = Math.max(width, c.getPreferredSize().width);
        }
        return width + table.getIntercellSpacing().width + 2;
    }

    /** The selected rows, as rows of the innermost model. */
    public static int[] saveSelection(JTable table) {
        return TableModelWrapperUtils.getActualRowsAt(table.getModel(), table.getSelectedRows(), false);
    }

    public static void loadSelection(JTable table, int[] actualRows) {
        table.clearSelection();
        for (int actual : actualRows) {
            int row = TableModelWrapperUtils.getRowAt(table.getModel(), actual);
            if (row >= 0 && row < table.getRowCount()) {
                table.addRowSelectionInterval(row, row);
            }
        }
    }

    public static Row[] saveSelection(TreeTable table) {
        List<Row> rows = new ArrayList<>();
        for (int row : table.getSelectedRows()) {
            rows.add(table.getRowAt(row));
        }
        return rows.toArray(new Row[0]);
    }

    public static void loadSelection(TreeTable table, Row[] rows) {
        table.clearSelection();
        for (Row row : rows) {
            int index = table.getRowIndex(row);
            if (index >= 0) {
                table.addRowSelectionInterval(index, index);
            }
        }
    }

    /** The sorting of the table as text: "column:A" or "column:D" items, in sort order. */
    public static String getSortableTablePreference(SortableTable table) {
        ISortableTableModel model = table.getSortableTableModel();
        StringBuilder text = new StringBuilder();
        if (model != null) {
            for (ISortableTableModel.SortItem item : model.getSortingColumns()) {
                text.append(text.length() == 0 ? "" : ",").append(item.getColumn()).append(item.isAscending() ? ":A" : ":D");
            }
        }
        return text.toString();
    }

    public static void setSortableTablePreference(SortableTable table, String preference) {
        ISortableTableModel model = table.getSortableTableModel();
        if (model == null || preference == null) {
            return;
        }
        List<ISortableTableModel.SortItem> items = new ArrayList<>();
        for (String item : preference.split(",")) {
            String[] parts = item.trim().split(":");
            if (parts.length == 2 && parts[0].matches("\\d+") && Integer.parseInt(parts[0]) < model.getColumnCount()) {
                items.add(new ISortableTableModel.SortItem(Integer.parseInt(parts[0]), "A".equals(parts[1])));
            }
        }
        model.setSortingColumns(items);
    }

    /**
     * The column layout as text: the sorting (first line, for sortable tables), then one
     * "name&lt;TAB&gt;width" line per column in view order.
     */
    public static String getTablePreferenceByName(JTable table) {
        StringBuilder text = new StringBuilder(table instanceof SortableTable ? getSortableTablePreference((SortableTable) table) : "");
        TableColumnModel columns = table.getColumnModel();
        for (int i = 0; i < columns.getColumnCount(); i++) {
            text.append('\n').append(columns.getColumn(i).getHeaderValue()).append('\t').append(columns.getColumn(i).getWidth());
        }
        return text.toString();
    }

    public static void setTablePreferenceByName(JTable table, String preference) {
        if (preference == null) {
            return;
        }
        String[] lines = preference.split("\n", -1);
        TableColumnModel columns = table.getColumnModel();
        int position = 0;
        for (int line = 1; line < lines.length; line++) {
            String[] parts = lines[line].split("\t");
            for (int i = position; parts.length == 2 && i < columns.getColumnCount(); i++) {
                if (String.valueOf(columns.getColumn(i).getHeaderValue()).equals(parts[0])) {
                    columns.moveColumn(i, position);
                    setWidth(columns.getColumn(position), Integer.parseInt(parts[1]));
                    position++;
                    break;
                }
            }
        }
        if (table instanceof SortableTable) {
            setSortableTablePreference((SortableTable) table, lines[0]);
        }
    }
}
