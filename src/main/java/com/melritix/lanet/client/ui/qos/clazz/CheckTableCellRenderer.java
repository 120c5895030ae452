/*
 * Renders a table cell as a check box to the left of another renderer's component, reusing this
 * one panel for every cell. The check state comes from the name-to-visibility map it shares with
 * the owning table, looked up by the legend's name.
 */
package com.melritix.lanet.client.ui.qos.clazz;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class CheckTableCellRenderer extends JPanel implements TableCellRenderer {

    private Map<String, Boolean> selectionMap;
    private TableCellRenderer delegate;
    private JCheckBox checkBox = new JCheckBox();

    public CheckTableCellRenderer(TableCellRenderer delegate, Map<String, Boolean> selectionMap) {
        this.delegate = delegate;
        this.selectionMap = selectionMap;
        setLayout(new BorderLayout());
    }

    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {

        // The delegate renders first so its background can be copied onto the check box and the
        // row's selection color spans the whole cell.
        Component renderer = delegate.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        if (value instanceof ClassLegend) {
            ClassLegend legend = (ClassLegend) value;

            // Names missing from the map show as checked, matching the default of true that the
            // legend table gives new legends.
            if (selectionMap.get(legend.getName()) != null) {
                checkBox.setSelected(selectionMap.get(legend.getName()));
            } else {
                checkBox.setSelected(true);
            }
        }

        // Because the same panel and check box are returned for every cell, the old children are
        // removed before they are added again.
        removeAll();
        checkBox.setBackground(renderer.getBackground());
        add(checkBox, BorderLayout.WEST);
        add(renderer, BorderLayout.CENTER);

        return this;
    }
}
