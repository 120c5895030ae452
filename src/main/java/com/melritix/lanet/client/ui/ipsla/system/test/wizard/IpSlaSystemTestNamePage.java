/*
 * Builds a wizard step holding a single name text field above a red error label, checks the
 * trimmed name against the wizard model and the existing test names, and copies a valid name into
 * the model. The components exist only once createWizardContent has run, and areSettingsValid
 * treats their absence as invalid. Edits in the field re-run the check so the label stays current.
 * Changes in the field's valid state rebuild the wizard buttons from the same check. Page events
 * load the model's name into the field or write the field back to the model.
 */
package com.melritix.lanet.client.ui.ipsla.system.test.wizard;

import com.jidesoft.dialog.PageEvent;
import com.jidesoft.dialog.PageListener;
import com.jidesoft.wizard.AbstractWizardPage;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.ipsla.system.test.IpSlaSystemTestParsers;
import com.melritix.lanet.client.ui.ipsla.system.test.ValidStateChangeListener;
import com.melritix.lanet.client.ui.ipsla.system.test.ValidatingTextField;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestClientManager;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestResources;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Wizard page for test name step.
 */
public class IpSlaSystemTestNamePage extends AbstractWizardPage implements ValidStateChangeListener {

    /**
     * The single placeholder takes the trimmed name when a name is taken, and a run of W
     * characters when the panel is being sized.
     */
    private static final String ERROR_MESSAGE = "\"%s\" already exists";

    /**
     * Assigned in getTestNamingPanel, so it stays null until createWizardContent runs;
     * areSettingsValid checks for that.
     */
    private ValidatingTextField<String> nameTextField;
    private JLabel errorLabel;

    private final IpSlaSystemTestWizardModel model;
    private final ClientServices services;

    /**
     * Name page constructor.
     *
     * @param title page title
     * @param description page description
     * @param model wizard model
     * @param services client services
     */
    public IpSlaSystemTestNamePage(String title, String description, final IpSlaSystemTestWizardModel model, final ClientServices services) {
        super(title, description);

        ValidationUtils.checkNull(model);
        ValidationUtils.checkNull(services);
        this.model = model;
        this.services = services;

        // Event id 3199 loads the model's name into the field and id 3200 writes the field back to
        // the model; every other id is ignored.
        addPageListener(new PageListener() {
            @Override
            public void pageEventFired(PageEvent pe) {
                switch (pe.getID()) {
                    case 3199:
                        initSettings();
                        break;
                    case 3200:
                        updateModel();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public JComponent createWizardContent() {
        return getTestNamingPanel();
    }

    private JPanel getTestNamingPanel() {
        // create the name textfield
        nameTextField = new ValidatingTextField<>(".{0," + IpSlaSystemTestResources.MAX_NAME_LENGTH + "}",
                IpSlaSystemTestParsers.NON_EMPTY_STRING_PARSER, ValidatingTextField.FeedbackType.BOX_OUTLINE);

        // The field's pattern matches zero to MAX_NAME_LENGTH characters. The column count sizes
        // the field to that length, and setting the minimum size to the preferred size stops
        // GridBagLayout from shrinking it when space is short.
        nameTextField.setColumns(IpSlaSystemTestResources.MAX_NAME_LENGTH);
        nameTextField.setMinimumSize(nameTextField.getPreferredSize());
        // This listener only rebuilds the wizard buttons, while the document listener below
        // refreshes the error label on every insert, removal or attribute change. Both paths go
        // through areSettingsValid.
        nameTextField.addValidStateChangeListener(this);
        nameTextField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                areSettingsValid();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                areSettingsValid();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                areSettingsValid();
            }
        });

        // create the error label
        errorLabel = new JLabel();
        errorLabel.setForeground(Color.red);
        errorLabel.setText("");

        JPanel mainPanel = new JPanel(new GridBagLayout());

        GridBagConstraints nameTextFieldConstraints = new GridBagConstraints(0,
                0,
                1,
                1,
                0.0,
                0.0,
                GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE,
                new Insets(4, 0, 0, 0),
                0,
                0);
        mainPanel.add(nameTextField, nameTextFieldConstraints);

        GridBagConstraints errorLabelConstraints = new GridBagConstraints(0,
                1,
                1,
                1,
                1.0,
                1.0,
                GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL,
                new Insets(4, 0, 0, 0),
                0,
                0);
        mainPanel.add(errorLabel, errorLabelConstraints);

        // make the panel calculate its size
        StringBuilder dummyName = new StringBuilder();
        // The label briefly holds the message for a name of MAX_NAME_LENGTH W characters, a wide
        // glyph, so the panel's minimum size leaves room for the longest error. The text is
        // cleared again before the panel is returned.
        for (int i = 0; i < IpSlaSystemTestResources.MAX_NAME_LENGTH; i++) {
            dummyName.append("W");
        }
        errorLabel.setText(String.format(ERROR_MESSAGE, dummyName.toString()));
        mainPanel.validate();
        mainPanel.setMinimumSize(mainPanel.getPreferredSize());
        mainPanel.invalidate();
        errorLabel.setText("");

        return mainPanel;
    }

    private void initSettings() {
        // The minimum size is re-pinned after the text changes, and the whole name is selected so
        // the first keystroke replaces it.
        nameTextField.setText(model.getName());
        nameTextField.setMinimumSize(nameTextField.getPreferredSize());
        nameTextField.setSelectionStart(0);
        nameTextField.setSelectionEnd(model.getName().length());

        // Lays the page out again after the field's minimum size changes, then refreshes the error
        // label for the loaded name.
        this.validate();

        areSettingsValid();
    }

    private boolean areSettingsValid() {
        // Document events or button setup can arrive before the components exist; in that case the
        // page is invalid and nothing is shown.
        if ((nameTextField == null) || (errorLabel == null)) {
            return false;
        }

        IpSlaSystemTestClientManager manager = services.getIpSlaSystemTestManager();
        String testName = nameTextField.getText().trim();

        if (!"".equals(testName)) { // test name not empty, validate it
            // The model's own name is accepted even when hasName reports it. For example, with
            // model name "core" and input " core ", the trimmed "core" matches and passes, while
            // "edge" fails if the manager already has it.
            if (model.getName().equals(testName) || !manager.hasName(testName)) { // name not taken, valid input

                errorLabel.setText("");
                return true;
            } else { // name already taken, show the error message
                errorLabel.setText(String.format(ERROR_MESSAGE, testName));
            }
        } else { // no feedback if displaying the page for the 1st time
            // An empty or whitespace-only name is invalid but shows no message.
            errorLabel.setText("");
        }
        return false;
    }

    private void updateModel() {

        // When the name is invalid the model keeps its previous name.
        if (!areSettingsValid()) {
            return; // if settings are not valid, do not update model
        }

        String testName = nameTextField.getText().trim();
        model.setName(testName);
    }

    @Override
    public void setupWizardButtons() {
        // For example, with three steps and index 2, last is true: NEXT gets 3302, and FINISH gets
        // 3301 only when the name check passes.
        boolean first = getSelectedStepIndex() == 0;
        boolean last = getSelectedStepIndex() == (getSteps().size() - 1);

        boolean settingsValid = areSettingsValid();

        // The 'back' button is enabled unless we are on the first page
        fireButtonEvent(!first ? 3301 : 3302,
                "BACK");

        // The 'next' button is valid only if we are not on the last page and no error is displayed
        fireButtonEvent(!last && settingsValid ? 3301 : 3302,
                "NEXT");

        // The 'finish' button is valid only if we are on the last page and no error is displayed
        fireButtonEvent(last && settingsValid ? 3301 : 3302,
                "FINISH");

        // Runs on every rebuild, so the name field takes focus whenever the buttons are refreshed.
        setDefaultFocusComponent(nameTextField);
    }

    @Override
    public void stateChanged(boolean isValid) {
        // The isValid flag is ignored; setupWizardButtons recomputes validity itself, including
        // the duplicate-name check.
        setupWizardButtons();
    }
}
