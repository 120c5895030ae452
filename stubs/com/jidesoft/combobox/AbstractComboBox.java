// Stand-in for JIDE's com.jidesoft.combobox.AbstractComboBox (commercial JIDE Grids, not served by
// Maven Central): a combo box made of a text editor and an arrow button that opens a popup with the
// PopupPanel a subclass creates. The selected item lives in a ComboBoxModel; changing it updates the
// editor, closes the popup and fires item and action events. Subclasses call initComboBox() once.
package com.jidesoft.combobox;

import com.jidesoft.converter.ObjectConverterManager;

import javax.swing.Action;
import javax.swing.ComboBoxEditor;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicComboBoxEditor;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public abstract class AbstractComboBox extends JPanel implements ItemSelectable {

    private final ComboBoxEditor editor = new BasicComboBoxEditor();
    private final JPopupMenu popup = new JPopupMenu();
    private final ListDataListener modelListener = new ListDataListener() {
        @Override
        public void intervalAdded(ListDataEvent e) {
        }

        @Override
        public void intervalRemoved(ListDataEvent e) {
        }

        @Override
        public void contentsChanged(ListDataEvent e) {
            selectionChanged();
        }
    };
    private ComboBoxModel model = new DefaultComboBoxModel();
    private ListCellRenderer renderer;
    private Object selectedItemReminder;
    private Object prototypeDisplayValue;
    private boolean firingDisabled;
    private boolean hidePopupOnListDataChanged = true;
    private Action action;

    protected AbstractComboBox() {
        super(new BorderLayout());
        model.addListDataListener(modelListener);
    }

    /** Lays the editor and the arrow button out; subclasses call it from their constructors. */
    protected void initComboBox() {
        removeAll();
        JTextField field = getEditorField();
        field.setBorder(null);
        field.addActionListener(e -> commitEditedText());
        field.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (!isEditable() && isEnabled()) {
                    setPopupVisible(!isPopupVisible());
                }
            }
        });
        field.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                commitEditedText();
            }
        });
        JButton button = new BasicArrowButton(BasicArrowButton.SOUTH);
        button.setFocusable(false);
        button.addActionListener(e -> setPopupVisible(!isPopupVisible()));
        add(field, BorderLayout.CENTER);
        add(button, BorderLayout.EAST);
        setBorder(javax.swing.UIManager.getBorder("TextField.border"));
        updateEditor();
    }

    /** The panel shown in the popup; built each time the popup opens. */
    public abstract PopupPanel createPopupComponent();

    private JTextField getEditorField() {
        return (JTextField) editor.getEditorComponent();
    }

    public ComboBoxEditor getEditor() {
        return editor;
    }

    public ComboBoxModel getModel() {
        return model;
    }

    public void setModel(ComboBoxModel model) {
        this.model.removeListDataListener(modelListener);
        this.model = model;
        model.addListDataListener(modelListener);
        selectionChanged();
    }

    public Object getSelectedItem() {
        return model.getSelectedItem();
    }

    public void setSelectedItem(Object item) {
        model.setSelectedItem(item);
        if (model.getSelectedItem() != selectedItemReminder) {
            selectionChanged();
        }
    }

    /** Selects the item, telling the listeners only when fireEvent is set. */
    public void setSelectedItem(Object item, boolean fireEvent) {
        firingDisabled = !fireEvent;
        try {
            setSelectedItem(item);
        } finally {
            firingDisabled = false;
        }
    }

    private void selectionChanged() {
        Object selected = model.getSelectedItem();
        if (selected == selectedItemReminder) {
            return;
        }
        Object old = selectedItemReminder;
        selectedItemReminder = selected;
        updateEditor();
        if (hidePopupOnListDataChanged && isPopupVisible()) {
            popup.setVisible(false);
        }
        if (firingDisabled) {
            return;
        }
        if (old != null) {
            fireItem(old, ItemEvent.DESELECTED);
        }
        if (selected != null) {
            fireItem(selected, ItemEvent.SELECTED);
        }
        ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "comboBoxChanged");
        for (ActionListener listener : listenerList.getListeners(ActionListener.class)) {
            listener.actionPerformed(event);
        }
    }

    private void fireItem(Object item, int state) {
        ItemEvent event = new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, item, state);
        for (ItemListener listener : listenerList.getListeners(ItemListener.class)) {
            listener.itemStateChanged(event);
        }
    }

    /** The text the editor shows for an item: the renderer's label text, else the converted value. */
    protected String convertElementToString(Object item) {
        if (item == null) {
            return "";
        }
        if (renderer != null) {
            Component c = renderer.getListCellRendererComponent(new JList<>(), item, -1, false, false);
            if (c instanceof JLabel) {
                return ((JLabel) c).getText();
            }
        }
        return ObjectConverterManager.toString(item);
    }

    /** The item for text typed in the editor; by default the text itself. */
    protected Object convertStringToElement(String text) {
        return text;
    }

    private void commitEditedText() {
        if (isEditable()) {
            String text = getEditorField().getText();
            if (!text.equals(convertElementToString(getSelectedItem()))) {
                setSelectedItem(text.isEmpty() ? null : convertStringToElement(text));
            }
        }
    }

    protected void updateEditor() {
        getEditorField().setText(convertElementToString(getSelectedItem()));
    }

    protected ListCellRenderer getComboRenderer() {
        return renderer;
    }

    protected void setComboRenderer(ListCellRenderer renderer) {
        this.renderer = renderer;
        updateEditor();
    }

    public boolean isEditable() {
        return getEditorField().isEditable();
    }

    public void setEditable(boolean editable) {
        getEditorField().setEditable(editable);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (Component c : getComponents()) {
            c.setEnabled(enabled);
        }
    }

    /** Makes the combo as wide as this value's text. */
    public void setPrototypeDisplayValue(Object value) {
        prototypeDisplayValue = value;
        revalidate();
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        if (prototypeDisplayValue != null && !isPreferredSizeSet()) {
            JTextField field = getEditorField();
            int text = field.getFontMetrics(field.getFont()).stringWidth(convertElementToString(prototypeDisplayValue));
            size.width = text + getInsets().left + getInsets().right + 24;
        }
        return size;
    }

    public void setHidePopupOnListDataChanged(boolean hide) {
        this.hidePopupOnListDataChanged = hide;
    }

    public boolean isPopupVisible() {
        return popup.isVisible();
    }

    public void setPopupVisible(boolean visible) {
        if (visible && isShowing() && !isPopupVisible()) {
            PopupPanel content = createPopupComponent();
            popup.removeAll();
            popup.setLayout(new BorderLayout());
            popup.add(content, BorderLayout.CENTER);
            popup.pack();
            popup.setPreferredSize(new Dimension(Math.max(getWidth(), popup.getPreferredSize().width), popup.getPreferredSize().height));
            popup.show(this, 0, getHeight());
            Component focus = content.getDefaultFocusComponent();
            if (focus != null) {
                SwingUtilities.invokeLater(focus::requestFocusInWindow);
            }
        } else if (!visible) {
            popup.setVisible(false);
        }
    }

    public void showPopup() {
        setPopupVisible(true);
    }

    public void addPopupMenuListener(PopupMenuListener listener) {
        popup.addPopupMenuListener(listener);
    }

    /** The selected item, as ItemSelectable asks. */
    @Override
    public Object[] getSelectedObjects() {
        Object selected = getSelectedItem();
        return selected == null ? new Object[0] : new Object[]{selected};
    }

    @Override
    public void addItemListener(ItemListener listener) {
        listenerList.add(ItemListener.class, listener);
    }

    @Override
    public void removeItemListener(ItemListener listener) {
        listenerList.remove(ItemListener.class, listener);
    }

    public ItemListener[] getItemListeners() {
        return listenerList.getListeners(ItemListener.class);
    }

    public void addActionListener(ActionListener listener) {
        listenerList.add(ActionListener.class, listener);
    }

    public void removeActionListener(ActionListener listener) {
        listenerList.remove(ActionListener.class, listener);
    }

    /** Like JComboBox: the action hears the selection changes and sets the enabled state and tooltip. */
    public void setAction(Action action) {
        if (this.action != null) {
            removeActionListener(this.action);
        }
        this.action = action;
        if (action != null) {
            addActionListener(action);
            setEnabled(action.isEnabled());
            setToolTipText((String) action.getValue(Action.SHORT_DESCRIPTION));
        }
    }
}
