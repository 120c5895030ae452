// Stand-in for JIDE's com.jidesoft.combobox.ListChooserPanel (commercial JIDE Grids, not served by
// Maven Central): the popup of a ListExComboBox: a list of the model's items in which a click selects
// the item in the model.
package com.jidesoft.combobox;

import com.jidesoft.converter.ConverterContext;
import com.jidesoft.converter.ObjectConverter;
import com.jidesoft.converter.ObjectConverterManager;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

public class ListChooserPanel extends PopupPanel {

    private final JList<Object> list;
    private final Class<?> type;
    private final ObjectConverter converter;
    private final ConverterContext converterContext;

    @SuppressWarnings("unchecked")
    public ListChooserPanel(ComboBoxModel model, Class<?> type, ObjectConverter converter, ConverterContext converterContext) {
        this.type = type;
        this.converter = converter;
        this.converterContext = converterContext;
        list = new JList<>(model);
        list.setVisibleRowCount(Math.min(8, Math.max(1, model.getSize())));
        list.setSelectedValue(model.getSelectedItem(), true);
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean isSelected, boolean focus) {
                return super.getListCellRendererComponent(l, toText(value), index, isSelected, focus);
            }
        });
        list.addMouseListener(createListMouseListener());
        add(new JScrollPane(list), BorderLayout.CENTER);
        setDefaultFocusComponent(list);
    }

    private String toText(Object value) {
        if (value == null) {
            return "";
        }
        return converter != null ? converter.toString(value, converterContext) : ObjectConverterManager.toString(value, type, converterContext);
    }

    public void setRenderer(ListCellRenderer renderer) {
        if (renderer != null) {
            list.setCellRenderer(renderer);
        }
    }

    /** By default a released click selects the clicked item in the combo box model. */
    protected MouseListener createListMouseListener() {
        return new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                Object value = list.getSelectedValue();
                if (value != null) {
                    ((ComboBoxModel) list.getModel()).setSelectedItem(value);
                }
            }
        };
    }
}
