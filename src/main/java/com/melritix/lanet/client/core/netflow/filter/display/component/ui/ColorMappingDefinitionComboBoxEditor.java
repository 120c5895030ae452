/*
 * Edits a ColorMappingDefinition in place inside a combo box: a text field changes its label, and
 * a button opens a colour chooser to change its colour. setItem binds the editor to a definition
 * and enables the controls. Each edit writes straight to that object and then sends a
 * CONTENTS_CHANGED event for the selected index to the listeners the combo box keeps. Pressing
 * Enter in the text field is forwarded to the action listeners added through addActionListener.
 */
package com.melritix.lanet.client.core.netflow.filter.display.component.ui;

import com.jidesoft.swing.JideButton;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.dialogs.ProtocolColorChooser;
import com.melritix.lanet.client.ui.util.ColorIcon;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ColorMappingDefinition;
import com.melritix.lanet.commons.ui.BoundedPlainDocument;
import com.melritix.lanet.commons.ui.SdfUiUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxEditor;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class ColorMappingDefinitionComboBoxEditor extends JPanel implements ActionListener, ComboBoxEditor {

    /**
     * The definition being edited, or null when setItem received anything else; edits change this
     * object itself rather than a copy.
     */
    private ColorMappingDefinition item;

    private final JTextField colorLabelTextField;
    private final JideButton colorEditingButton;
    private final ColorMappingDefinitionComboBox combo;

    private List<ActionListener> actionListeners = new CopyOnWriteArrayList<>();

    public ColorMappingDefinitionComboBoxEditor(ColorMappingDefinitionComboBox combo) {
        super();
        ValidationUtils.checkNull(combo);
        this.combo = combo;
        // When an item becomes selected while the popup is open, focus moves to the label field so
        // typing edits the label, but only if the field is enabled and editable.
        this.combo.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    if (((ColorMappingDefinitionComboBox) e.getSource()).isPopupVisible()) {
                        if (colorLabelTextField.isEnabled() && colorLabelTextField.isEditable()) {
                            colorLabelTextField.grabFocus();
                        }
                    }
                }
            }
        });

        setBackground(Color.WHITE);
        setBorder(BorderFactory.createEmptyBorder());
        setLayout(new GridBagLayout());

        GridBagConstraints gridBagConstraints;

        colorLabelTextField = new JTextField();
        colorLabelTextField.setColumns(18);
        colorLabelTextField.setDocument(new BoundedPlainDocument(30));
        colorLabelTextField.setMinimumSize(new Dimension(130, 20));
        // All three document events do the same thing: copy the whole text into the item's label
        // and notify. Nothing happens while no item is bound.
        colorLabelTextField.getDocument().addDocumentListener(new DocumentListener() {

            @Override
            public void insertUpdate(DocumentEvent e) {
                if (item != null) {
                    item.setLabel(colorLabelTextField.getText());
                    fireContentsChanged();
                }
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                if (item != null) {
                    item.setLabel(colorLabelTextField.getText());
                    fireContentsChanged();
                }
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                if (item != null) {
                    item.setLabel(colorLabelTextField.getText());
                    fireContentsChanged();
                }
            }
        });
        // Routes Enter in the field to actionPerformed below, and from there to the registered
        // action listeners.
        colorLabelTextField.addActionListener(this);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.insets = new Insets(2, 2, 2, 0);
        add(colorLabelTextField, gridBagConstraints);

        final ColorIcon colorIcon = new ColorIcon(Color.WHITE);
        colorEditingButton = new JideButton(colorIcon);
        colorEditingButton.setIcon(colorIcon);
        colorEditingButton.setContentAreaFilled(true);
        colorEditingButton.setBackgroundOfState(2, Color.WHITE);
        colorEditingButton.setOpaque(false);
        colorEditingButton.setButtonStyle(2);
        colorEditingButton.setMargin(new Insets(2, 2, 2, 2));
        colorEditingButton.setMargin(new Insets(4, 4, 4, 4));
        colorEditingButton.setIconTextGap(0);
        colorEditingButton.setHorizontalAlignment(SwingConstants.CENTER);
        colorEditingButton.setVerticalAlignment(SwingConstants.CENTER);

        // Opens a ProtocolColorChooser seeded with the item's colour. A null result from getColor
        // leaves the icon and the item unchanged, yet the listeners are still notified.
        colorEditingButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                Color iconColor = item.getColor();

                ProtocolColorChooser colorDialog = new ProtocolColorChooser(iconColor, SdfUiUtils.getParentWindow(getParent()));
                colorDialog.showMe();

                Color returnColor = colorDialog.getColor();

                if (returnColor != null) {
                    colorEditingButton.setIcon(new ColorIcon(returnColor));
                    item.setColor(returnColor);
                }

                fireContentsChanged();
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new Insets(0, 6, 0, 0);
        gridBagConstraints.anchor = GridBagConstraints.CENTER;
        add(colorEditingButton, gridBagConstraints);

        // The preferred size is taken after both components are added, so the minimum size covers
        // the text field and the button.
        SdfUiUtils.setupAutoTextSelection(colorLabelTextField);
        setMinimumSize(getPreferredSize());
    }

    @Override
    public Component getEditorComponent() {
        return this;
    }

    /**
     * item is assigned before setText, so the document events raised by setText write the label
     * back to the same definition and notify listeners. In the other branch item is cleared first,
     * so clearing the text changes nothing.
     */
    @Override
    public void setItem(Object anObject) {
        String text;
        Color color;
        if (anObject instanceof ColorMappingDefinition) {
            item = (ColorMappingDefinition) anObject;

            text = item.getLabel();
            color = item.getColor();

            // The label field needs both an editable label and an enabled editor; the colour
            // button only needs the editor to be enabled.
            colorLabelTextField.setEnabled(item.isLabelEditable() && isEnabled());
            colorEditingButton.setEnabled(isEnabled());
        } else {
            item = null;

            text = "";
            color = Color.WHITE;

            colorLabelTextField.setEnabled(false);
            colorEditingButton.setEnabled(false);
        }

        colorLabelTextField.setText(text);

        ColorIcon colorIcon = new ColorIcon(color);
        colorEditingButton.setIcon(colorIcon);

    }

    @Override
    public Object getItem() {
        return item;
    }

    @Override
    public void selectAll() {
        colorLabelTextField.selectAll();
    }

    @Override
    public void addActionListener(ActionListener l) {
        actionListeners.add(l);
    }

    @Override
    public void removeActionListener(ActionListener l) {
        actionListeners.remove(l);
    }

    /**
     * Iterates the copy-on-write list, so a listener can remove itself during the loop.
     */
    private void fireActionListenerEvent(ActionEvent event) {
        for (ActionListener l : actionListeners) {
            l.actionPerformed(event);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        fireActionListenerEvent(e);
    }

    /**
     * With an item bound, the text field also depends on the label being editable; with none it
     * follows the flag alone. The button stays disabled while no item is bound.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        colorLabelTextField.setEnabled(item != null ? item.isLabelEditable() && enabled : enabled);
        colorEditingButton.setEnabled(enabled && item != null);
    }

    /**
     * While an item is bound the argument is not used and the field follows isLabelEditable; the
     * flag applies only when no item is bound.
     */
    public void setTextFieldEnabled(boolean enabled) {
        colorLabelTextField.setEnabled(item != null ? item.isLabelEditable() : enabled);
    }

    public void setButtonEnabled(boolean enabled) {
        colorEditingButton.setEnabled(enabled);
    }

    /**
     * The event's source is this editor, and both ends of its range are the combo's selected
     * index, which is -1 when nothing is selected. The loop runs over the combo's snapshot, so
     * listeners added or removed meanwhile are not visited.
     */
    private void fireContentsChanged() {
        for (ListDataListener listDataListener : combo.getListDataListeners()) {
            listDataListener.contentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, combo.getSelectedIndex(), combo.getSelectedIndex()));
        }
    }

}
