/*
 * Wraps another table cell renderer so each legend cell shows a tri-state checkbox on its left,
 * set from the row's selection state, beside whatever the wrapped renderer draws. One panel and
 * one checkbox are reused for every cell, so each call rebuilds the panel's children before
 * returning the panel itself.
 */
package com.melritix.lanet.client.ui.qos.interfce;

import com.jidesoft.swing.TristateCheckBox;
import com.melritix.commons.util.ValidationUtils;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Utility class to provide checkboxes as a cell renderer so that legend items in a table can be selected/deselected.
 *
 *
 */
public class QosLegendCheckboxRenderer extends JPanel implements TableCellRenderer
{
    private TableCellRenderer actualRenderer;

    private TristateCheckBox checkBox;	

    public QosLegendCheckboxRenderer(TableCellRenderer actualRenderer) {
        super();
        // A null delegate is rejected up front because every render call forwards to it.
        ValidationUtils.checkNull(actualRenderer);
        
        this.actualRenderer = actualRenderer;
        checkBox = new TristateCheckBox();
        // Checkbox and panel are both non-opaque so the row's look comes from the wrapped
        // component.
        checkBox.setOpaque(false);
        this.setLayout(new BorderLayout(0, 0));
        setOpaque(false);
    }
    
    public TableCellRenderer getActualTreeRenderer() {
        return actualRenderer;
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
     */
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
        Component renderer = actualRenderer.getTableCellRendererComponent(
                table, value, isSelected, hasFocus, row, column);
        
        // Only legend rows carry a selection state; for other values the checkbox keeps the state
        // left by the previous cell.
        if (value instanceof QosBaseLegendRow) {
            QosBaseLegendRow<?> legendRow = (QosBaseLegendRow<?>) value;
            checkBox.setState(legendRow.getSelectionState());
        }
        
        // Children are cleared first because the same panel is returned for every cell; without
        // this, components would pile up on each paint.
        removeAll();
        checkBox.setBackground(renderer.getBackground());
        add(checkBox, BorderLayout.WEST);
        add(renderer, BorderLayout.CENTER);
        return this;
    }
}
