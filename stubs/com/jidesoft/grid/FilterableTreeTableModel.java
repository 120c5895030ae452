// Stand-in for JIDE Grids' FilterableTreeTableModel (commercial, not served by Maven Central): the
// filtering layer for a TreeTableModel. A row stays when it passes the filters, when one of its
// ancestors does (so a matching parent keeps its children) or when any descendant does, expanded or not
// (so a match keeps the path down to it).
package com.jidesoft.grid;

import com.jidesoft.filter.Filter;

import javax.swing.table.TableModel;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class FilterableTreeTableModel<T extends Row> extends FilterableTableModel {

    public FilterableTreeTableModel(TableModel model) {
        super(model);
    }

    @Override
    protected int[] computeIndexes() {
        if (!hasActiveFilters()) {
            return null;
        }
        TableModel model = getActualModel();
        Map<Object, Boolean> subtreeMatches = new IdentityHashMap<>();
        List<Integer> kept = new ArrayList<>();
        for (int i = 0; i < model.getRowCount(); i++) {
            Row row = TableModelWrapperUtils.getTreeRowAt(model, i);
            if (row == null || subtreeMatches(row, model, i, subtreeMatches) || ancestorMatches(row, model)) {
                kept.add(i);
            }
        }
        return kept.stream().mapToInt(Integer::intValue).toArray();
    }

    private boolean subtreeMatches(Row row, TableModel model, int index, Map<Object, Boolean> known) {
        Boolean result = known.get(row);
        if (result == null) {
            result = matches(row, model, index);
            if (!result && row instanceof Expandable) {
                List<?> children = ((Expandable) row).getChildren();
                for (Object child : children) {
                    if (child instanceof Row && subtreeMatches((Row) child, model, -1, known)) {
                        result = true;
                        break;
                    }
                }
            }
            known.put(row, result);
        }
        return result;
    }

    private boolean ancestorMatches(Row row, TableModel model) {
        for (Expandable parent = row.getParent(); parent instanceof Row; parent = parent.getParent()) {
            if (matches((Row) parent, model, -1)) {
                return true;
            }
        }
        return false;
    }

    /** Whether some filtered column accepts the row; index is the row's place in the model, -1 if hidden. */
    private boolean matches(Row row, TableModel model, int index) {
        for (Map.Entry<Integer, List<Filter>> entry : getFilters().entrySet()) {
            int column = entry.getKey();
            if (accepts(entry.getValue(), model, index, column, row.getValueAt(column))) {
                return true;
            }
        }
        return false;
    }
}
