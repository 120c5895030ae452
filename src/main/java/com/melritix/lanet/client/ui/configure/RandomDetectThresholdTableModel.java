/*
 * An editable Swing table model for WRED thresholds, with four columns: a key (DSCP, IP precedence
 * or discard class, chosen by each threshold's type), min threshold, max threshold and mark
 * probability denominator. Rows live in a private list that is changed only through setThresholds,
 * addThreshold, removeThreshold, clear and setValueAt, each of which fires the matching table
 * event. Edits store whatever the entity setter returns, replacing the row at the same index. The
 * getter methods build a renderer and an editor for each column. The key panel is an inner class
 * that asks the model for the row's type so it can show the matching combo box.
 */
package com.melritix.lanet.client.ui.configure;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.ui.Renderers;
import com.melritix.commons.ui.UiResources;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DiscardClassRandomDetectThreshold;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DscpRandomDetectThreshold;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PrecedenceRandomDetectThreshold;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RandomDetect;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RandomDetectThreshold;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.domain.qos.IpPrecedence;
import com.melritix.lanet.commons.ui.Formatters;
import com.melritix.lanet.commons.ui.SdfUiUtils;
import com.melritix.lanet.commons.ui.TableCellPanel;
import com.melritix.lanet.commons.ui.TableCellPanelView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.ListCellRenderer;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.DefaultFormatter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RandomDetectThresholdTableModel extends AbstractTableModel {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * One labeled renderer, shared by the DSCP and precedence combos of every key panel this model
     * creates.
     */
    private final ListCellRenderer labeledListCellRenderer = Renderers.getLabeledListCellRenderer();
    private static final int COLUMN_COUNT = 4;
    /**
     * Column indexes are public so that table setup code can attach the matching renderer and
     * editor getters to each column.
     */
    public static final int KEY_COLUMN = 0;
    public static final int MIN_THRESHOLD_COLUMN = 1;
    public static final int MAX_THRESHOLD_COLUMN = 2;
    public static final int MARK_PROB_DENOM_COLUMN = 3;

    private final List<RandomDetectThreshold> thresholds;

    public RandomDetectThresholdTableModel() {
        thresholds = new ArrayList<>();
    }

    public List<RandomDetectThreshold> getThresholds() {
        // Hands out the immutable list from CollectionUtils rather than the backing list, so rows
        // change only through methods that fire events.
        return CollectionUtils.toImmutableList(thresholds);
    }

    public void clear() {
        thresholds.clear();
        fireTableDataChanged();
    }

    /**
     * A null argument makes ArrayList.addAll throw after the old rows have already been cleared.
     */
    public void setThresholds(final List<RandomDetectThreshold> thresholds) {
        this.thresholds.clear();
        this.thresholds.addAll(thresholds);
        fireTableDataChanged();
    }

    public void addThreshold(final RandomDetectThreshold threshold) {
        if (threshold == null) {
            throw new IllegalArgumentException("threshold is null");
        }

        // The new row goes at the end; with 3 existing rows it is inserted at index 3, and only
        // that row is reported as inserted.
        int row = thresholds.size();
        thresholds.add(row, threshold);

        fireTableRowsInserted(row, row);
    }

    public void removeThreshold(final int row) throws IndexOutOfBoundsException {
        // An out-of-range row throws from remove before any event fires.
        thresholds.remove(row);
        fireTableRowsDeleted(row, row);
    }

    // ================================================================================================================
    // TableModel Implementation

    @Override
    public int getRowCount() {
        return thresholds.size();
    }

    @Override
    public int getColumnCount() {
        return COLUMN_COUNT;
    }

    @Override
    public String getColumnName(final int col) {
        switch (col) {
            case KEY_COLUMN:
                return "Value";
            case MIN_THRESHOLD_COLUMN:
                return "Min Threshold";
            case MAX_THRESHOLD_COLUMN:
                return "Max Threshold";
            case MARK_PROB_DENOM_COLUMN:
                return "Mark Probability Denominator";
            default:
                return null;
        }
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        // Every cell is editable, including the key column, which edits through the type-specific
        // combo box.
        return true;
    }

    @Override
    public Object getValueAt(final int row, final int col) {
        switch (col) {
            case KEY_COLUMN:
                return getKey(thresholds.get(row));
            case MIN_THRESHOLD_COLUMN:
                return thresholds.get(row).getMinThreshold();
            case MAX_THRESHOLD_COLUMN:
                return thresholds.get(row).getMaxThreshold();
            case MARK_PROB_DENOM_COLUMN:
                return thresholds.get(row).getMarkProbDenom();
            default:
                return null;
        }
    }

    @Override
    public void setValueAt(final Object value, final int row, final int col) {
        switch (col) {
            case KEY_COLUMN:
                // Key edits dispatch on the row's type and cast the value to that type's key
                // class; each case fires its own update and returns early, which skips the shared
                // fire at the end.
                switch (getType(row)) {
                    case DSCP:
                        // Removing and re-adding at the same index keeps the row order, while the
                        // element stored is whatever the setter returns.
                        thresholds.add(row, ((DscpRandomDetectThreshold) thresholds.remove(row)).setDscp((Dscp) value));
                        fireTableCellUpdated(row, col);
                        return;
                    case PRECEDENCE:
                        thresholds.add(row, ((PrecedenceRandomDetectThreshold) thresholds.remove(row)).setPrecedence((IpPrecedence) value));
                        fireTableCellUpdated(row, col);
                        return;
                    case DISCARD_CLASS:
                        thresholds.add(row, ((DiscardClassRandomDetectThreshold) thresholds.remove(row)).setDiscardClassValue((int) value));
                        fireTableCellUpdated(row, col);
                        return;
                    default:
                        throw new RuntimeException("unhandled WRED type: " + getType(row));
                }
            case MIN_THRESHOLD_COLUMN:
                // A null value is stored as 0, so clearing the min threshold field sets the
                // threshold to 0; a non-Integer value throws ClassCastException.
                thresholds.add(row, thresholds.remove(row).setMinThreshold(value == null ? 0 : (Integer) value));
                break;
            case MAX_THRESHOLD_COLUMN:
                thresholds.add(row, thresholds.remove(row).setMaxThreshold(value == null ? 0 : (Integer) value));
                break;
            case MARK_PROB_DENOM_COLUMN:
                // An unknown column matches no case, changes nothing and still fires a cell update
                // below.
                thresholds.add(row, thresholds.remove(row).setMarkProbDenom(value == null ? 0 : (int) value));
                break;
        }

        fireTableCellUpdated(row, col);
    }

    private RandomDetect.Type getType(final int row) {
        return thresholds.get(row).getType();
    }

    // ================================================================================================================
    // Table Cell Renderers and Editors

    public TableCellRenderer getKeyCellRenderer() {
        // Each getter call builds a new panel, so a renderer and an editor never share the same
        // combo boxes.
        return new TableCellPanelView(new KeyTableCellPanel());
    }

    public TableCellEditor getKeyCellEditor() {
        return new TableCellPanelView(new KeyTableCellPanel());
    }

    public TableCellRenderer getMinThresholdCellRenderer() {
        // The renderer and editor formatters differ only in the second flag passed to
        // getIntegerFormatter.
        return new TableCellPanelView(new FormatterTableCellPanel(Formatters.getIntegerFormatter(true, true)));
    }

    public TableCellEditor getMinThresholdCellEditor() {
        return new TableCellPanelView(new FormatterTableCellPanel(Formatters.getIntegerFormatter(true, false)));
    }

    public TableCellRenderer getMaxThresholdCellRenderer() {
        return new TableCellPanelView(new FormatterTableCellPanel(Formatters.getIntegerFormatter(true, true)));
    }

    public TableCellEditor getMaxThresholdCellEditor() {
        return new TableCellPanelView(new FormatterTableCellPanel(Formatters.getIntegerFormatter(true, false)));
    }

    public TableCellRenderer getMarkProbDenomCellRenderer() {
        return new TableCellPanelView(new FormatterTableCellPanel(Formatters.getIntegerFormatter(true, true)));
    }

    public TableCellEditor getMarkProbDenomCellEditor() {
        return new TableCellPanelView(new FormatterTableCellPanel(Formatters.getIntegerFormatter(true, false)));
    }

    /**
     * Returns the key object of whichever subtype the threshold is; this is the same key that
     * setValueAt writes back for column 0.
     */
    private Object getKey(final RandomDetectThreshold threshold) {
        switch (threshold.getType()) {
            case DSCP:
                return ((DscpRandomDetectThreshold) threshold).getDscp();
            case PRECEDENCE:
                return ((PrecedenceRandomDetectThreshold) threshold).getPrecedence();
            case DISCARD_CLASS:
                return ((DiscardClassRandomDetectThreshold) threshold).getDiscardClassValue();
            default:
                throw new RuntimeException("unhandled threshold type: " + threshold.getType());
        }
    }

    // ================================================================================================================
    // TableCellPanelImplementation

    private static class FormatterTableCellPanel extends TableCellPanel {
        /**
         * Static, so the look-and-feel colors are looked up once per class, falling back to black
         * and white when a key is missing.
         */
        private static final Color FOREGROUND = UiResources.getColor("FormattedTextField.foreground", Color.BLACK);
        private static final Color BACKGROUND = UiResources.getColor("FormattedTextField.background", Color.WHITE);
        private static final Color FOREGROUND_SELECTED = UiResources.getColor("FormattedTextField.selectionForeground", Color.WHITE);
        private static final Color BACKGROUND_SELECTED = UiResources.getColor("FormattedTextField.selectionBackground", Color.BLACK);

        private JFormattedTextField textField;

        public FormatterTableCellPanel(final DefaultFormatter formatter) {
            super(new BorderLayout());
            textField = new JFormattedTextField(formatter);
            textField.setBorder(null);
            add(textField, BorderLayout.CENTER);
            // Every change to the field's committed value calls the panel's commitEdit, without
            // waiting for the cell to lose focus.
            textField.addPropertyChangeListener("value", new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    commitEdit();
                }
            });
        }

        @Override
        public void init() {
            // Selection colors are used only when a cell is selected but not being edited, so an
            // active editor keeps the normal field colors.
            if (context.isSelected() && !context.isEditing()) {
                textField.setForeground(FOREGROUND_SELECTED);
                textField.setBackground(BACKGROUND_SELECTED);
            }
            else {
                textField.setForeground(FOREGROUND);
                textField.setBackground(BACKGROUND);
            }
        }

        @Override
        public void setValue(Object value) {
            textField.setValue(value);
        }

        @Override
        public Object getValue() {
            return textField.getValue();
        }
    }

    /**
     * Non-static so that it can call the enclosing model's getType and use its shared labeled
     * renderer.
     */
    private class KeyTableCellPanel extends TableCellPanel {
        private final Color FOREGROUND = UiResources.getColor("ComboBox.foreground", Color.BLACK);
        private final Color BACKGROUND = UiResources.getColor("ComboBox.background", Color.WHITE);
        private final Color FOREGROUND_SELECTED = UiResources.getColor("ComboBox.selectionForeground", Color.WHITE);
        private final Color BACKGROUND_SELECTED = UiResources.getColor("ComboBox.selectionBackground", Color.BLACK);

        private JComboBox dscpCombo;
        private JComboBox precedenceCombo;
        private JComboBox discardClassCombo;

        public KeyTableCellPanel() {
            GroupLayout layout = new GroupLayout(this);
            setLayout(layout);
            dscpCombo = new JComboBox<>(Dscp.values().toArray());
            precedenceCombo = new JComboBox<>(IpPrecedence.values());
            // The discard-class combo offers the eight integers 0 to 7 and, unlike the other two
            // combos, keeps the default renderer.
            discardClassCombo = new JComboBox<>(new Integer[] { 0, 1, 2, 3, 4, 5, 6, 7 });

            dscpCombo.setRenderer(labeledListCellRenderer);
            precedenceCombo.setRenderer(labeledListCellRenderer);

            ItemListener listener = new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    // Changing a selection fires a DESELECTED event and then a SELECTED event;
                    // acting only on SELECTED commits once per change.
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        commitEdit();
                    }
                }
            };

            dscpCombo.addItemListener(listener);
            precedenceCombo.addItemListener(listener);
            discardClassCombo.addItemListener(listener);

            // All three combos get the largest preferred size among them, so changing which one is
            // visible does not change the panel's size.
            SdfUiUtils.matchLargestPreferredDimensions(new Component[] { dscpCombo, precedenceCombo, discardClassCombo });

            // Only the DSCP combo starts visible; init then picks the right one for each row.
            precedenceCombo.setVisible(false);
            discardClassCombo.setVisible(false);

            // All three combos sit in the same parallel groups and therefore occupy the same
            // place, so only the visible one is seen.
            layout.setHorizontalGroup(layout.createParallelGroup()
                    .addComponent(dscpCombo)
                    .addComponent(precedenceCombo)
                    .addComponent(discardClassCombo));

            layout.setVerticalGroup(layout.createParallelGroup()
                    .addComponent(dscpCombo)
                    .addComponent(precedenceCombo)
                    .addComponent(discardClassCombo));
        }

        @Override
        public void init() {
            // The visible combo is chosen from the type of the row the panel is currently
            // rendering or editing, which lets one panel serve rows of mixed types.
            RandomDetect.Type type = getType(context.getRow());
            dscpCombo.setVisible(type.equals(RandomDetect.Type.DSCP));
            precedenceCombo.setVisible(type.equals(RandomDetect.Type.PRECEDENCE));
            discardClassCombo.setVisible(type.equals(RandomDetect.Type.DISCARD_CLASS));

            // The layout is redone and repainted because the visible combo may have changed since
            // the panel last drew a row.
            invalidate();
            revalidate();
            repaint();
        }

        @Override
        public void setValue(final Object value) {
            getComboBox(getType(context.getRow())).setSelectedItem(value);
        }

        @Override
        public Object getValue() {
            return getComboBox(getType(context.getRow())).getSelectedItem();
        }

        private JComboBox getComboBox(final RandomDetect.Type type) {
            // Picks the combo from the type of the context row, so setValue and getValue always
            // use the combo that init made visible.
            switch (getType(context.getRow())) {
                case DSCP:
                    return dscpCombo;
                case PRECEDENCE:
                    return precedenceCombo;
                case DISCARD_CLASS:
                    return discardClassCombo;
                default:
                    throw new RuntimeException("unhandled WRED type: " + getType(context.getRow()));
            }
        }
    }

}
