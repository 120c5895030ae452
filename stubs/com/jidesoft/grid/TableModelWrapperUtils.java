// Stand-in for JIDE Grids' TableModelWrapperUtils (commercial, not served by Maven Central): maps row
// indexes through stacks of sorting/filtering layers and finds a model of a given class in a stack.
package com.jidesoft.grid;

import javax.swing.table.TableModel;
import java.util.Arrays;

public class TableModelWrapperUtils {

    /** The index, in the innermost model, of the given row of the outer model; -1 if none. */
    public static int getActualRowAt(TableModel model, int row) {
        while (model instanceof TableModelWrapper && row >= 0) {
            if (model instanceof DefaultTableModelWrapper) {
                row = ((DefaultTableModelWrapper) model).getActualRowAt(row);
            }
            model = ((TableModelWrapper) model).getActualModel();
        }
        return row;
    }

    public static int[] getActualRowsAt(TableModel model, int[] rows, boolean sort) {
        int[] actual = Arrays.stream(rows).map(row -> getActualRowAt(model, row)).filter(row -> row >= 0).toArray();
        if (sort) {
            Arrays.sort(actual);
        }
        return actual;
    }

    /** The row of the outer model showing the given row of the innermost model; -1 if hidden. */
    public static int getRowAt(TableModel model, int actualRow) {
        if (!(model instanceof TableModelWrapper)) {
            return actualRow;
        }
        int inner = getRowAt(((TableModelWrapper) model).getActualModel(), actualRow);
        if (inner < 0 || !(model instanceof DefaultTableModelWrapper)) {
            return inner;
        }
        return ((DefaultTableModelWrapper) model).getVisualRowAt(inner);
    }

    /** The first model in the stack that is an instance of the given class, or null. */
    public static TableModel getActualTableModel(TableModel model, Class<?> type) {
        while (model != null) {
            if (type.isInstance(model)) {
                return model;
            }
            model = model instanceof TableModelWrapper ? ((TableModelWrapper) model).getActualModel() : null;
        }
        return null;
    }

    /** The tree row behind the given row of a stack over a TreeTableModel, or null. */
    static Row getTreeRowAt(TableModel model, int row) {
        while (model instanceof TableModelWrapper && !(model instanceof TreeTableModel) && row >= 0) {
            if (model instanceof DefaultTableModelWrapper) {
                row = ((DefaultTableModelWrapper) model).getActualRowAt(row);
            }
            TableModel inner = ((TableModelWrapper) model).getActualModel();
            if (inner == model) {
                break;
            }
            model = inner;
        }
        return model instanceof TreeTableModel ? ((TreeTableModel<?>) model).getRowAt(row) : null;
    }
}
