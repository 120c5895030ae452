// Stand-in for JIDE Grids' SortableTreeTableModel (commercial, not served by Maven Central): the
// sorting layer for a TreeTableModel. It sorts each set of sibling rows and keeps every child right
// under its parent. The default sortable option is a bit set of the levels whose siblings get sorted:
// 4 for the top level, 2 for rows between top and leaves, 1 for leaf rows (7, all, by default).
package com.jidesoft.grid;

import javax.swing.table.TableModel;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SortableTreeTableModel<T extends Row> extends SortableTableModel {

    private static final int SORTABLE_LEAF_LEVEL = 1;
    private static final int SORTABLE_NON_ROOT_LEVELS = 2;
    private static final int SORTABLE_ROOT_LEVEL = 4;

    private int defaultSortableOption = SORTABLE_LEAF_LEVEL | SORTABLE_NON_ROOT_LEVELS | SORTABLE_ROOT_LEVEL;

    public SortableTreeTableModel(TableModel model) {
        super(model);
    }

    /** The row at an index of the TreeTableModel under this layer (not a sorted index). */
    @SuppressWarnings("unchecked")
    public T getRowAt(int actualRowIndex) {
        TreeTableModel<?> treeModel = (TreeTableModel<?>) TableModelWrapperUtils.getActualTableModel(getActualModel(), TreeTableModel.class);
        return treeModel == null ? null : (T) treeModel.getRowAt(actualRowIndex);
    }

    public void setDefaultSortableOption(int option) {
        defaultSortableOption = option;
        if (!getSortingColumns().isEmpty()) {
            resort();
        }
    }

    @Override
    protected int[] computeIndexes() {
        if (getSortingColumns().isEmpty()) {
            return null;
        }
        TableModel model = getActualModel();
        Map<Object, Integer> indexOfRow = new IdentityHashMap<>();
        Row[] rows = new Row[model.getRowCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = TableModelWrapperUtils.getTreeRowAt(model, i);
            indexOfRow.put(rows[i], i);
        }
        Object top = new Object();
        Map<Object, List<Integer>> siblings = new LinkedHashMap<>();
        for (int i = 0; i < rows.length; i++) {
            Object parent = rows[i] == null ? null : rows[i].getParent();
            siblings.computeIfAbsent(parent != null && indexOfRow.containsKey(parent) ? parent : top, p -> new ArrayList<>()).add(i);
        }
        Comparator<Integer> comparator = rowComparator(model);
        for (Map.Entry<Object, List<Integer>> entry : siblings.entrySet()) {
            boolean leaves = entry.getValue().stream().noneMatch(i -> siblings.containsKey(rows[i]));
            int level = entry.getKey() == top ? SORTABLE_ROOT_LEVEL : leaves ? SORTABLE_LEAF_LEVEL : SORTABLE_NON_ROOT_LEVELS;
            if ((defaultSortableOption & level) != 0) {
                entry.getValue().sort(comparator);
            }
        }
        int[] result = new int[rows.length];
        int[] next = {0};
        append(siblings.get(top), siblings, rows, result, next);
        return result;
    }

    private void append(List<Integer> group, Map<Object, List<Integer>> siblings, Row[] rows, int[] result, int[] next) {
        if (group == null) {
            return;
        }
        for (int i : group) {
            result[next[0]++] = i;
            append(siblings.get(rows[i]), siblings, rows, result, next);
        }
    }
}
