/*
 * Lets the user choose a test type and shows the description of the chosen type below the combo.
 * The combo lists the display name of every test type except NOT_SPECIFIED, and a card panel holds
 * one description per type keyed by its enum name, which the combo listener switches between. Page
 * event 3199 selects the model's type in the combo, and event 3200 writes the selection back,
 * clearing the model's enabled test types set when the type changes. When the model reports edit
 * mode, the combo is disabled.
 */
package com.melritix.lanet.client.ui.ipsla.system.test.wizard;

import com.jidesoft.dialog.PageEvent;
import com.jidesoft.dialog.PageListener;
import com.jidesoft.wizard.AbstractWizardPage;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestType;

import java.awt.CardLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class IpSlaSystemTestTypeSelectionPage extends AbstractWizardPage {
    private final JComboBox testTypeComboBox = new JComboBox();

    private final String description;
    private final IpSlaSystemTestWizardModel model;

    public IpSlaSystemTestTypeSelectionPage(final String title, final String description,
            final IpSlaSystemTestWizardModel model) {
        super(title, description);

        ValidationUtils.checkNull(model);

        this.description = description;
        this.model = model;

        addPageListener(new PageListener() {

            public void pageEventFired(final PageEvent pe) {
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

    /**
     * The combo and the description cards are built from the same enum values with the same
     * NOT_SPECIFIED filter, so every combo entry has a card named after its type.
     */
    public JComponent createWizardContent() {
        final JLabel instructionLabel = new JLabel();
        instructionLabel.setFont(instructionLabel.getFont().deriveFont(Font.BOLD));
        instructionLabel.setText(description);

        final DefaultComboBoxModel testTypeComboModel = new DefaultComboBoxModel();
        for (final IpSlaSystemTestType type : IpSlaSystemTestType.values()) {
            if (type != IpSlaSystemTestType.NOT_SPECIFIED) {
                testTypeComboModel.addElement(type.getDisplayName());
            }
        }
        testTypeComboBox.setModel(testTypeComboModel);
        testTypeComboBox.setMinimumSize(testTypeComboBox.getPreferredSize());

        final CardLayout descriptionLayout = new CardLayout();
        final JPanel descriptionPanel = new JPanel(descriptionLayout);

        for (final IpSlaSystemTestType type : IpSlaSystemTestType.values()) {
            if (type == IpSlaSystemTestType.NOT_SPECIFIED) {
                continue;
            }

            final JTextArea descriptionTextArea = new JTextArea();
            descriptionTextArea.setOpaque(false);
            descriptionTextArea.setWrapStyleWord(true);
            descriptionTextArea.setLineWrap(true);
            descriptionTextArea.setText(type.getDescription());
            descriptionTextArea.setFocusable(false);
            // Cards are named by enum constant name, not display name, so the listener converts
            // the display name back before showing a card.
            descriptionPanel.add(descriptionTextArea, type.name());
        }

        testTypeComboBox.addItemListener(new ItemListener() {

            public void itemStateChanged(final ItemEvent e) {
                // Reacting only to SELECTED shows the new card once per change.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    final IpSlaSystemTestType type =
                            IpSlaSystemTestType.getEnumFromDisplayName((String) e.getItem());

                    descriptionLayout.show(descriptionPanel, type.name());
                }
            }
        });

        final JPanel mainPanel = new JPanel(new GridBagLayout());

        GridBagConstraints comboConstraints = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);
        mainPanel.add(testTypeComboBox, comboConstraints);

        // The description row carries all the weight, so extra space goes below the combo while
        // the text stays anchored at the top left.
        GridBagConstraints descriptionConstraints = new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(8, 0, 0, 0), 0, 0);
        mainPanel.add(descriptionPanel, descriptionConstraints);

        return mainPanel;
    }

    /**
     * Selects the model's type, or the first listed type when the model holds none. The model is
     * already attached to the combo, so this selection fires an item event and the listener shows
     * the matching description card. It relies on createWizardContent having filled the combo
     * first.
     */
    private void initSettings() {
        final IpSlaSystemTestType selectedType = model.getType();
        final DefaultComboBoxModel testTypeComboModel = (DefaultComboBoxModel)testTypeComboBox.getModel();
        testTypeComboModel.setSelectedItem(
                (selectedType != null && selectedType != IpSlaSystemTestType.NOT_SPECIFIED)
                ? selectedType.getDisplayName() : testTypeComboModel.getElementAt(0));
    }

    /**
     * Accepts the selection only when it is a String that maps to a real test type.
     */
    private boolean areSettingsValid() {
        if (testTypeComboBox.getSelectedItem() != null && testTypeComboBox.getSelectedItem() instanceof String) {
            final IpSlaSystemTestType testType =
                    IpSlaSystemTestType.getEnumFromDisplayName((String) testTypeComboBox.getSelectedItem());

            return (testType != null && testType != IpSlaSystemTestType.NOT_SPECIFIED);
        }

        return false;
    }

    private void updateModel() {
        if (areSettingsValid()) {
            final String testTypeString = (String) testTypeComboBox.getSelectedItem();
            final IpSlaSystemTestType testType = IpSlaSystemTestType.getEnumFromDisplayName(testTypeString);

            // The comparison runs before setType, so it sees the old type. Switching from REALTIME
            // to APPLICATIONS empties the enabled test types set, while reselecting the same type
            // keeps it.
            if (model.getType() != testType) {
                model.getEnabledTestTypesSet().clear();
            }

            model.setType(testType);
        }
    }

    /**
     * BACK depends only on the step position, while NEXT and FINISH also need a valid type. When
     * the model reports edit mode, the combo is disabled so the type cannot be changed on this
     * page.
     */
    public void setupWizardButtons() {
        final boolean first = getSelectedStepIndex() == 0;
        final boolean last = getSelectedStepIndex() == getSteps().size() - 1;
        final boolean settingsValid = areSettingsValid();

        fireButtonEvent(!first ? 3301 : 3302, "BACK");
        fireButtonEvent((!last && settingsValid) ? 3301 : 3302,
                "NEXT");
        fireButtonEvent((last && settingsValid)  ? 3301 : 3302,
                "FINISH");

        setDefaultFocusComponent(testTypeComboBox);

        testTypeComboBox.setEnabled(!model.isEdit());
    }
}
