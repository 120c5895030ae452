/*
 * Sets up sorting from the model's column classes, once, when the sorter is built. Boolean columns
 * cannot be sorted. Number columns get a comparator that handles nulls and mixed numeric types.
 */
package com.melritix.lanet.client.ui.dashboard.jide.gadgets.qos;

import java.util.Comparator;

import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * Sorts the destination table. Number columns compare by value, with empty (null) cells before
 * any number; the check box column is not sortable.
 */
public class CustomTableRowSorter extends TableRowSorter<TableModel> {

    private static final Comparator<Object> NUMBER_COMPARATOR = (first, second) -> {
        if (first == null || second == null) {
            // Null ranks below any value and two nulls are equal, so an ascending sort puts empty
            // cells first.
            return first == null ? (second == null ? 0 : -1) : 1;
        }
        if (first instanceof Number && second instanceof Number) {
            // Comparing as doubles lets an Integer and a Double in the same column order by value,
            // for example 9 before 10.0.
            return Double.compare(((Number) first).doubleValue(), ((Number) second).doubleValue());
        }
        // Fallback for cells that are not both numbers: plain text order of their string forms.
        return first.toString().compareTo(second.toString());
    };

    public CustomTableRowSorter(TableModel model) {
        super(model);
        for (int column = 0; column < model.getColumnCount(); column++) {
            final Class<?> columnClass = model.getColumnClass(column);
            if (Boolean.class.equals(columnClass)) {
                setSortable(column, false);
            } else if (Number.class.isAssignableFrom(columnClass)) {
                setComparator(column, NUMBER_COMPARATOR);
            }
        }
    }

    @Override
    protected boolean useToString(int column) {
        // False for number columns means the raw cell values reach NUMBER_COMPARATOR instead of
        // their strings, where "10" would sort before "9".
        return !Number.class.isAssignableFrom(getModel().getColumnClass(column)) && super.useToString(column);
    }
}
