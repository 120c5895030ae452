// Stand-in for JIDE Grids' CsvTableScrollPaneUtils (commercial, not served by Maven Central): writes
// the rows of a TableScrollPane (row header columns, then main table columns) to a CSV file. A
// TreeTable set to export collapsed rows is fully expanded for the export and put back afterwards.
package com.jidesoft.grid;

import com.jidesoft.swing.StringConverter;

import javax.swing.JTable;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class CsvTableScrollPaneUtils {

    public static void export(TableScrollPane pane, String fileName, boolean includeHeader,
                              ValueConverter valueConverter, StringConverter headerConverter) throws IOException {
        List<JTable> tables = new ArrayList<>();
        if (pane.getRowHeaderTable() != null && pane.getRowHeaderTable().getColumnCount() > 0) {
            tables.add(pane.getRowHeaderTable());
        }
        tables.add(pane.getMainTable());
        List<Expandable> collapsed = new ArrayList<>();
        for (JTable table : tables) {
            if (table instanceof TreeTable && ((TreeTable) table).isExportCollapsedRowsToExcel()) {
                TreeTableModel<?> treeModel = (TreeTableModel<?>) TableModelWrapperUtils.getActualTableModel(table.getModel(), TreeTableModel.class);
                if (treeModel != null) {
                    collectCollapsed(treeModel.getRoot(), collapsed);
                }
                ((TreeTable) table).expandAll();
            }
        }
        try (Writer out = new FileWriter(fileName)) {
            if (includeHeader) {
                List<String> names = new ArrayList<>();
                for (JTable table : tables) {
                    for (int column = 0; column < table.getColumnCount(); column++) {
                        String name = table.getColumnName(column);
                        names.add(headerConverter == null ? name : headerConverter.convert(name));
                    }
                }
                writeLine(out, names);
            }
            for (int row = 0; row < pane.getMainTable().getRowCount(); row++) {
                List<String> values = new ArrayList<>();
                for (JTable table : tables) {
                    for (int column = 0; column < table.getColumnCount(); column++) {
                        Object value = table.getValueAt(row, column);
                        if (valueConverter != null) {
                            value = valueConverter.convert(table, value, row, table.convertColumnIndexToModel(column));
                        }
                        values.add(value == null ? "" : value.toString());
                    }
                }
                writeLine(out, values);
            }
        } finally {
            for (Expandable node : collapsed) {
                node.setExpanded(false);
            }
        }
    }

    private static void collectCollapsed(Expandable parent, List<Expandable> into) {
        List<?> children = parent.getChildren();
        for (Object child : children) {
            if (child instanceof Expandable) {
                if (((Expandable) child).hasChildren() && !((Expandable) child).isExpanded()) {
                    into.add((Expandable) child);
                }
                collectCollapsed((Expandable) child, into);
            }
        }
    }

    private static void writeLine(Writer out, List<String> values) throws IOException {
        StringBuilder line = new StringBuilder();
        for (String value : values) {
            if (line.length() > 0) {
                line.append(',');
            }
            boolean quote = value.contains(",") || value.contains("\"") || value.contains("\n");
            line.append(quote ? '"' + value.replace("\"", "\"\"") + '"' : value);
        }
        out.write(line.append(System.lineSeparator()).toString());
    }
}
