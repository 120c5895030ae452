// Stand-in for JIDE Grids' ListComboBoxCellEditor (commercial, not served by Maven Central): edits a
// cell by choosing one of the given values from a combo box that shows them as JIDE Common's
// ObjectConverterManager converts values of the given class.
package com.jidesoft.grid;

import com.jidesoft.converter.ObjectConverterManager;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import java.awt.Component;

public class ListComboBoxCellEditor extends DefaultCellEditor {

    public ListComboBoxCellEditor(Object[] values, Class<?> type) {
        super(new JComboBox<>(values));
        ((JComboBox<?>) getComponent()).setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
                return super.getListCellRendererComponent(list, value == null ? "" : ObjectConverterManager.toString(value, type), index, selected, focus);
            }
        });
    }
}
