/*
 * Adapts a FlexSearchTextField to the ComboBoxEditor interface and wraps it in a
 * DefaultOverlayable that overlays a greyed example expression while the field is empty. Item,
 * selection and action-listener calls go straight to the text field, so the combo's value is the
 * typed string. Overlay visibility is driven by focus and document listeners and by setEnabled.
 */
package com.melritix.lanet.client.ui.flexsearch;

import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.ComboBoxEditor;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class FlexSearchComboBoxEditor implements ComboBoxEditor {

    /**
     * Written in StyledLabelBuilder markup; the entity-only variant drops the flow clause.
     */
    private static final String EXAMPLE_OVERLAY_TEXT = "{Example\\: (site = Honolulu | site = Chicago) & wan & flow.app = webex-meeting:f:gray}";
    private static final String ENTITY_ONLY_EXAMPLE_OVERLAY_TEXT = "{Example\\: (site = Honolulu | site = Chicago) & wan:f:gray}";
    private FlexSearchTextField flexSearchTextField;
    private DefaultOverlayable overlayTextField;
    /**
     * Read by the focus listener so that a disabled editor does not bring back the example when
     * focus leaves.
     */
    private boolean enabled = true;

    public FlexSearchComboBoxEditor(FlexSearchTextField flexSearchTextField) {
        this.flexSearchTextField = flexSearchTextField;
        setupOverlayForFlexSearchField();
    }

    private void setupOverlayForFlexSearchField() {
        overlayTextField = new DefaultOverlayable(this.flexSearchTextField);
        flexSearchTextField.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                // The example is hidden while the user can type into the field.
                overlayTextField.setOverlayVisible(false);
            }

            @Override
            public void focusLost(FocusEvent e) {
                // On leaving the field, the example returns only if the editor is enabled and
                // nothing was typed.
                overlayTextField.setOverlayVisible(enabled && FlexSearchComboBoxEditor.this.flexSearchTextField.getDocument().getLength() == 0);
            }
        });
        flexSearchTextField.getDocument().addDocumentListener(new DocumentListener() {

            @Override
            public void changedUpdate(DocumentEvent e) {
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                // Hides the example as soon as any text is inserted, including text set through
                // setItem.
                if (FlexSearchComboBoxEditor.this.flexSearchTextField.getDocument().getLength() > 0) {
                    overlayTextField.setOverlayVisible(false);
                }
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                // Shows the example once the document becomes empty, even while the field still
                // has focus.
                if (FlexSearchComboBoxEditor.this.flexSearchTextField.getDocument().getLength() == 0) {
                    overlayTextField.setOverlayVisible(true);
                }
            }
        });

        String example = getOverlayExampleText();
        // Anchored to the west edge, where typed text begins.
        overlayTextField.addOverlayComponent(StyledLabelBuilder.createStyledLabel(example), SwingConstants.WEST);
    }

    @Override
    public Component getEditorComponent() {
        // The combo box lays out the overlay wrapper, not the bare text field.
        return overlayTextField;
    }

    /**
     * FlexSearchBar also uses this string to size the combo box.
     */
    public String getOverlayExampleText() {
        if (this.flexSearchTextField.isEntityOnly()) {
            return ENTITY_ONLY_EXAMPLE_OVERLAY_TEXT;
        }
        return EXAMPLE_OVERLAY_TEXT;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Enabling shows the example and disabling hides it, without checking the text length.
        overlayTextField.setOverlayVisible(enabled);
    }

    @Override
    public void setItem(Object anObject) {
        // A null item clears the field instead of showing the text "null".
        flexSearchTextField.setText(anObject == null ? "" : anObject.toString());
    }

    @Override
    public Object getItem() {
        return flexSearchTextField.getText();
    }

    @Override
    public void selectAll() {
        flexSearchTextField.selectAll();
    }

    @Override
    public void addActionListener(ActionListener l) {
        // Listeners the combo box installs are attached to the text field, so its action events
        // reach the combo.
        flexSearchTextField.addActionListener(l);
    }

    @Override
    public void removeActionListener(ActionListener l) {
        flexSearchTextField.removeActionListener(l);
    }

}
