// Stand-in for JIDE's com.jidesoft.combobox.ListExComboBox (commercial JIDE Grids, not served by Maven
// Central): an ExComboBox whose popup is a ListChooserPanel listing the items of its ComboBoxModel.
package com.jidesoft.combobox;

import com.jidesoft.converter.ConverterContext;
import com.jidesoft.converter.ObjectConverter;
import com.jidesoft.converter.ObjectConverterManager;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ListCellRenderer;
import javax.swing.MutableComboBoxModel;
import java.util.Vector;

public class ListExComboBox extends ExComboBox {

    private final Class<?> type;

    public ListExComboBox() {
        this(new DefaultComboBoxModel<>(), Object.class);
    }

    public ListExComboBox(Object[] items) {
        this(new DefaultComboBoxModel<>(items), Object.class);
    }

    public ListExComboBox(Vector<?> items) {
        this(new DefaultComboBoxModel<>(new Vector<Object>(items)), Object.class);
    }

    public ListExComboBox(ComboBoxModel model) {
        this(model, Object.class);
    }

    public ListExComboBox(Object[] items, Class<?> type) {
        this(new DefaultComboBoxModel<>(items), type);
    }

    public ListExComboBox(Vector<?> items, Class<?> type) {
        this(new DefaultComboBoxModel<>(new Vector<Object>(items)), type);
    }

    public ListExComboBox(ComboBoxModel model, Class<?> type) {
        this.type = type == null ? Object.class : type;
        setModel(model);
        initComboBox();
        setEditable(false);
    }

    @Override
    public PopupPanel createPopupComponent() {
        return createListChooserPanel(getModel(), type, ObjectConverterManager.getConverter(type), null);
    }

    protected ListChooserPanel createListChooserPanel(ComboBoxModel dataModel, Class<?> clazz, ObjectConverter converter, ConverterContext converterContext) {
        ListChooserPanel panel = new ListChooserPanel(dataModel, clazz, converter, converterContext);
        panel.setRenderer(getRenderer());
        return panel;
    }

    public ListCellRenderer getRenderer() {
        return getComboRenderer();
    }

    public void setRenderer(ListCellRenderer renderer) {
        setComboRenderer(renderer);
    }

    private MutableComboBoxModel mutableModel() {
        if (!(getModel() instanceof MutableComboBoxModel)) {
            throw new IllegalStateException("the combo box model cannot be changed");
        }
        return (MutableComboBoxModel) getModel();
    }

    public void addItem(Object item) {
        mutableModel().addElement(item);
    }

    public void insertItemAt(Object item, int index) {
        mutableModel().insertElementAt(item, index);
    }

    public void removeItemAt(int index) {
        mutableModel().removeElementAt(index);
    }

    public void removeAllItems() {
        if (getModel() instanceof DefaultComboBoxModel) {
            ((DefaultComboBoxModel<?>) getModel()).removeAllElements();
        } else {
            while (getItemCount() > 0) {
                removeItemAt(0);
            }
        }
    }

    public int getItemCount() {
        return getModel().getSize();
    }

    public Object getItemAt(int index) {
        return index >= 0 && index < getItemCount() ? getModel().getElementAt(index) : null;
    }

    public int getSelectedIndex() {
        Object selected = getSelectedItem();
        for (int i = 0; selected != null && i < getItemCount(); i++) {
            if (selected.equals(getItemAt(i))) {
                return i;
            }
        }
        return -1;
    }

    public void setSelectedIndex(int index) {
        setSelectedItem(index < 0 ? null : getItemAt(index));
    }
}
