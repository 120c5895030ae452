// Stand-in for JIDE's com.jidesoft.list.DualList (commercial JIDE Grids, not served by Maven Central):
// two lists side by side over a DualListModel - the unselected elements on the left, the selected
// ones on the right - with buttons (and double clicks) that move elements between them.
package com.jidesoft.list;

import com.jidesoft.swing.NullPanel;

import javax.swing.AbstractListModel;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionListener;
import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.IntStream;

public class DualList extends JPanel {

    private DualListModel model;
    private final Side unselected = new Side(false);
    private final Side selected = new Side(true);
    private final JList<Object> originalList = new JList<>(unselected);
    private final JList<Object> selectedList = new JList<>(selected);
    private final NullPanel originalListPane = new NullPanel();
    private final NullPanel selectedListPane = new NullPanel();
    private final Map<String, JButton> buttons = new HashMap<>();
    private final ListDataListener modelListener = new ListDataListener() {
        @Override
        public void intervalAdded(ListDataEvent e) {
            refresh();
        }

        @Override
        public void intervalRemoved(ListDataEvent e) {
            refresh();
        }

        @Override
        public void contentsChanged(ListDataEvent e) {
            refresh();
        }
    };

    private final ListSelectionListener selectionListener = e -> refresh();

    public DualList(DualListModel model) {
        super(new GridBagLayout());
        originalListPane.setLayout(new BorderLayout());
        originalListPane.add(new JScrollPane(originalList), BorderLayout.CENTER);
        selectedListPane.setLayout(new BorderLayout());
        selectedListPane.add(new JScrollPane(selectedList), BorderLayout.CENTER);
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));
        // Only the four moving buttons are built here, while JIDE's DualList also has buttons for
        // reordering the selected list; this stub has none of those, so setButtonVisible quietly
        // ignores any name that is not one of these four.
        addButton(buttonPanel, "moveRight", ">", () -> move(originalList, true, false));
        addButton(buttonPanel, "moveAllRight", ">>", () -> move(originalList, true, true));
        addButton(buttonPanel, "moveLeft", "<", () -> move(selectedList, false, false));
        addButton(buttonPanel, "moveAllLeft", "<<", () -> move(selectedList, false, true));
        originalList.addMouseListener(new DoubleClickMove(originalList, true));
        selectedList.addMouseListener(new DoubleClickMove(selectedList, false));
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;
        c.weighty = 1;
        add(originalListPane, c);
        c.weightx = 0;
        c.fill = GridBagConstraints.NONE;
        add(buttonPanel, c);
        c.weightx = 1;
        c.fill = GridBagConstraints.BOTH;
        add(selectedListPane, c);
        setModel(model);
    }

    private void addButton(JPanel panel, String name, String text, Runnable action) {
        JButton button = new JButton(text);
        button.setName(name);
        button.addActionListener(e -> action.run());
        buttons.put(name, button);
        panel.add(button);
    }

    public DualListModel getModel() {
        return model;
    }

    public void setModel(DualListModel model) {
        if (this.model != null) {
            this.model.removeListDataListener(modelListener);
            this.model.removeListSelectionListener(selectionListener);
        }
        this.model = model;
        model.addListDataListener(modelListener);
        model.addListSelectionListener(selectionListener);
        refresh();
    }

    private void refresh() {
        unselected.update();
        selected.update();
    }

    public JList getOriginalList() {
        return originalList;
    }

    public JList getSelectedList() {
        return selectedList;
    }

    public JPanel getOriginalListPane() {
        return originalListPane;
    }

    public JPanel getSelectedListPane() {
        return selectedListPane;
    }

    public void setCellRenderer(ListCellRenderer renderer) {
        originalList.setCellRenderer(renderer);
        selectedList.setCellRenderer(renderer);
    }

    /** The model indexes of the elements not selected. */
    public int[] getUnselectedIndices() {
        return IntStream.range(0, model.getSize()).filter(i -> !model.isSelectedIndex(i)).toArray();
    }

    /** Shows or hides one of the buttons: moveRight, moveAllRight, moveLeft, moveAllLeft. */
    public void setButtonVisible(String name, boolean visible) {
        JButton button = buttons.get(name);
        if (button != null) {
            button.setVisible(visible);
        }
    }

    /** Moves the chosen (or all shown) elements of a list to the other side. */
    private void move(JList<Object> list, boolean select, boolean all) {
        int[] rows = all ? IntStream.range(0, list.getModel().getSize()).toArray() : list.getSelectedIndices();
        Side side = list == originalList ? unselected : selected;
        int[] indexes = IntStream.of(rows).map(row -> side.modelIndex(sideIndex(list, row))).filter(i -> i >= 0).toArray();
        for (int index : indexes) {
            if (select) {
                model.addSelectionInterval(index, index);
            } else {
                model.removeSelectionInterval(index, index);
            }
        }
    }

    /** The index in this list's side model of a row shown in the list, through any filter layer on it. */
    private static int sideIndex(JList<Object> list, int row) {
        ListModel<?> shown = list.getModel();
        while (shown instanceof FilterableListModel && row >= 0) {
            row = ((FilterableListModel) shown).getActualIndexAt(row);
            shown = ((FilterableListModel) shown).getActualModel();
        }
        return row;
    }

    /** One side: the elements of the model that are (or are not) selected, in model order. */
    private class Side extends AbstractListModel<Object> {
        private final boolean selectedSide;
        private int[] indexes = new int[0];

        Side(boolean selectedSide) {
            this.selectedSide = selectedSide;
        }

        void update() {
            int old = indexes.length;
            indexes = model == null ? new int[0] : IntStream.range(0, model.getSize()).filter(i -> model.isSelectedIndex(i) == selectedSide).toArray();
            if (Math.max(old, indexes.length) > 0) {
                fireContentsChanged(this, 0, Math.max(old, indexes.length) - 1);
            }
        }

        int modelIndex(int index) {
            return index >= 0 && index < indexes.length ? indexes[index] : -1;
        }

        @Override
        public int getSize() {
            return indexes.length;
        }

        @Override
        public Object getElementAt(int index) {
            return model.getElementAt(indexes[index]);
        }
    }

    private class DoubleClickMove extends MouseAdapter {
        private final JList<Object> list;
        private final boolean select;

        DoubleClickMove(JList<Object> list, boolean select) {
            this.list = list;
            this.select = select;
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            if (e.getClickCount() == 2 && list.locationToIndex(e.getPoint()) >= 0) {
                move(list, select, false);
            }
        }
    }
}
