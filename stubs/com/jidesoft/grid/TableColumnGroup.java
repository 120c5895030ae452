// Stand-in for JIDE Grids' TableColumnGroup (commercial, not served by Maven Central): a titled group
// of table columns (and nested groups) that a NestedTableHeader draws above them.
package com.jidesoft.grid;

import javax.swing.table.TableColumn;
import java.util.ArrayList;
import java.util.List;

public class TableColumnGroup {

    private final String name;
    private final List<Object> members = new ArrayList<>();

    public TableColumnGroup(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void add(TableColumn column) {
        members.add(column);
    }

    public void add(TableColumnGroup group) {
        members.add(group);
    }

    /** The columns under this group, nested groups included. */
    List<TableColumn> getColumns() {
        List<TableColumn> columns = new ArrayList<>();
        for (Object member : members) {
            if (member instanceof TableColumn) {
                columns.add((TableColumn) member);
            } else {
                columns.addAll(((TableColumnGroup) member).getColumns());
            }
        }
        return columns;
    }

    /** The groups from this one down to the column, outermost first; empty if the column is not under it. */
    List<TableColumnGroup> pathTo(TableColumn column) {
        List<TableColumnGroup> path = new ArrayList<>();
        for (Object member : members) {
            List<TableColumnGroup> below = member == column ? new ArrayList<>()
                    : member instanceof TableColumnGroup ? ((TableColumnGroup) member).pathTo(column) : null;
            if (below != null && (member == column || !below.isEmpty())) {
                path.add(this);
                path.addAll(below);
                return path;
            }
        }
        return path;
    }
}
