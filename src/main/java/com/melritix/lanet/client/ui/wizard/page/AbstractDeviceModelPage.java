/*
 * Base for wizard pages that edit a shared DiscoveryModel, keeping Swing components and the model
 * in step and driving the wizard buttons. callUpdateForm fills the page from the model with
 * updatingForm set, so ModelUpdater listeners fired by those programmatic changes refresh the
 * buttons but do not write back into the model. Subclasses override updateForm, updateModel and
 * validateModelEarly, and validateModelEarly decides whether Next or Finish is enabled. Helpers
 * add focus-driven help text, red labels for empty required fields, and routing or enabling of
 * other wizard pages looked up by title.
 */
package com.melritix.lanet.client.ui.wizard.page;

import com.jidesoft.dialog.AbstractDialogPage;
import com.jidesoft.dialog.ButtonEvent;
import com.jidesoft.wizard.AbstractWizardPage;
import com.jidesoft.wizard.WizardDialogPane;
import com.melritix.commons.ui.Renderers;
import com.melritix.commons.ui.UiResources;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.discovery.model.DiscoveryModel;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractDeviceModelPage extends AbstractWizardPage {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Standard Telnet, SSH and SNMP ports and the inclusive port number range, offered to
     * subclasses.
     */
    public static final int DEFAULT_TELNET_PORT = 23;
    public static final int DEFAULT_SSH_PORT = 22;
    public static final int DEFAULT_SNMP_PORT = 161;
    public static final int MIN_PORT_NUMBER = 1;
    public static final int MAX_PORT_NUMBER = 65535;

    /**
     * Normal label colour from the UI resources, with black as the fallback; used whenever a
     * required field is not in error.
     */
    private static final Color LABEL_FOREGROUND = UiResources.getColor("Label.foreground", Color.BLACK);
    private static final Color ERROR_LABEL_FOREGROUND = Color.RED;

    protected static final int INDENT_GAP = 10;
    protected static final int VERTICAL_GROUP_GAP = 20;

    protected final DiscoveryModel discoveryModel;

    /**
     * One shared renderer instance for all enum combos on a page.
     */
    protected final ListCellRenderer enumListCellRenderer = Renderers.getLabeledListCellRenderer();
    /**
     * True only while updateForm runs inside callUpdateForm.
     */
    private boolean updatingForm;
    /**
     * Set by subclasses; initialFocus does nothing while it is null.
     */
    private Component initialFocusComponent;

    public AbstractDeviceModelPage(String name, String description, DiscoveryModel discoveryModel) {
        super(name, description);
        ValidationUtils.checkNull(discoveryModel);

        this.discoveryModel = discoveryModel;
    }

    void initialFocus() {
        if (initialFocusComponent != null) {
            initialFocusComponent.requestFocus();
        }
    }

    void callUpdateForm() {
        // The flag stops ModelUpdater from copying the values being loaded back into the model;
        // the buttons are refreshed once afterwards because the loaded values may change validity.
        updatingForm = true;
        updateForm();
        updatingForm = false;
        updateNextAndFinishButton();
    }

    void setInitialFocusComponent(Component component) {
        this.initialFocusComponent = component;
    }

    /**
     * Fills the page components from the model.
     * Note that the values in the model might have been modified by another page.
     */
    protected void updateForm() {
    }

    /**
     * Puts the values of the page components into the model.
     * Not called while the form is being updated from the model.
     */
    protected void updateModel() {
    }

    /**
     * Tells whether the model is valid enough to enable the next or finish button.
     */
    protected boolean validateModelEarly() {
        return true;
    }

    protected final boolean isUpdatingForm() {
        return updatingForm;
    }

    @Override
    public void setupWizardButtons() {
        // For example, with three steps and index 2 the page is last, so FINISH is shown; Back is
        // disabled only on index 0.
        boolean first = getSelectedStepIndex() == 0;
        boolean last = getSelectedStepIndex() == getSteps().size() - 1;
        String continueButton = last ? "FINISH" : "NEXT";

        fireButtonEvent(first ? ButtonEvent.DISABLE_BUTTON : ButtonEvent.ENABLE_BUTTON, "BACK"); // disableBackButtonWhenNoPreviousPage
        fireButtonEvent(ButtonEvent.ENABLE_BUTTON, "CANCEL");
        fireButtonEvent(ButtonEvent.SHOW_BUTTON, continueButton);
    }

    protected void updateNextAndFinishButton() {
        boolean last = getSelectedStepIndex() == getSteps().size() - 1;
        String continueButton = last ? "FINISH" : "NEXT";
        String unusedButton = last ? "NEXT" : "FINISH";

        // The button not used on this step is always disabled, e.g. NEXT on the last page, so only
        // one continue action can fire.
        fireButtonEvent(ButtonEvent.DISABLE_BUTTON, unusedButton);
        if (validateModelEarly()) {
            fireButtonEvent(ButtonEvent.ENABLE_BUTTON, continueButton);
            fireButtonEvent(ButtonEvent.SHOW_BUTTON, continueButton);
        } else {
            fireButtonEvent(ButtonEvent.DISABLE_BUTTON, continueButton);
        }
    }

    public abstract void showHelp();


    /**
     * A single listener type for action, document and property events, so any edited component can
     * be wired to push its value into the model and recheck the buttons.
     */
    protected class ModelUpdater implements ActionListener, DocumentListener, PropertyChangeListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            update();
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
            update();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            update();
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            update();
        }

        @Override
        public void propertyChange(PropertyChangeEvent e) {
            update();
        }

        private void update() {
            // Model writes are skipped while the form is being filled, but the buttons are still
            // refreshed.
            if (!updatingForm) {
                updateModel();
            }
            updateNextAndFinishButton();
        }
    }


    /**
     * Shows a registered message while its component has focus and clears it when focus is lost.
     */
    protected class ContextHelpUpdater {

        private Map<Component, String> messages = new HashMap<Component, String>();

        public void register(Component component, String message) {
            // Registering the same component again replaces its message, but each call adds
            // another focus listener.
            messages.put(component, message);
            component.addFocusListener(new FocusListener() {
                @Override
                public void focusGained(FocusEvent e) {
                    setHelpText(messages.get(e.getSource()));
                }

                @Override
                public void focusLost(FocusEvent e) {
                    setHelpText(null);
                }
            });
        }
    }

    @Override
    public int getLeftPaneItems() {
        return 4;
    }

    /**
     * Turns the label red while the field is enabled and empty; e.g. a disabled empty field keeps
     * the normal colour.
     */
    protected static void highlightRequiredField(final JTextField textField, final JLabel label) {
        Document document = textField.getDocument();
        boolean empty = document == null || document.getLength() == 0;
        boolean enabled = textField.isEnabled();
        // Sets the initial colour now, because the listeners below react only to later changes.
        label.setForeground(enabled && empty ? ERROR_LABEL_FOREGROUND : LABEL_FOREGROUND);

        class Updater implements DocumentListener, PropertyChangeListener {

            @Override
            public void insertUpdate(DocumentEvent e) {
                update();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                update();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                update();
            }

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                update();
            }

            public void update() {
                Document document = textField.getDocument();
                boolean empty = document == null || document.getLength() == 0;
                boolean enabled = textField.isEnabled();
                label.setForeground(enabled && empty ? ERROR_LABEL_FOREGROUND : LABEL_FOREGROUND);
            }
        }

        Updater updater = new Updater();
        textField.addPropertyChangeListener("enabled", updater);
        // Only the document present at this call is listened to; the enabled property is tracked
        // separately.
        textField.getDocument().addDocumentListener(updater);
    }

    /**
     * Makes the page with this title the next page; does nothing without an owner, for a null
     * title, or when no page has that title.
     */
    void updateNextPageButton(String targetPageTitle) {
        WizardDialogPane ownerWizardDialogPane = super.getOwner();
        if (ownerWizardDialogPane == null || targetPageTitle == null) {
            return;
        }

        AbstractDialogPage nextPage = ownerWizardDialogPane.getPageByTitle(targetPageTitle);
        if (nextPage != null) {
            ownerWizardDialogPane.setNextPage(nextPage);
        }
    }

    /**
     * Enables or disables the page with this title, with the same no-op cases as
     * updateNextPageButton.
     */
    void setPageEnable(String targetPageTitle, boolean isEnabled) {
        WizardDialogPane ownerWizardDialogPane = super.getOwner();
        if (ownerWizardDialogPane == null || targetPageTitle == null) {
            return;
        }

        AbstractDialogPage nextPage = ownerWizardDialogPane.getPageByTitle(targetPageTitle);
        if (nextPage != null) {
            nextPage.setPageEnabled(isEnabled);
        }
    }
}
