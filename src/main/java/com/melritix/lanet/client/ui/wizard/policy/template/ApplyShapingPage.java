/*
 * Lets the user turn on average bandwidth shaping for the template being built, writing it
 * straight into the shared model. Every change to the checkbox, rate field or unit combo, and each
 * 3199 page event, runs update. update converts the rate to bits per second, stores a Shaping or
 * null in the model, shows an error line based on the model's verdict, and re-fires the button
 * events. Unlike in the base class, updateModel is empty because the model is already current.
 */
package com.melritix.lanet.client.ui.wizard.policy.template;

import com.jidesoft.dialog.PageEvent;
import com.jidesoft.dialog.PageListener;
import com.jidesoft.swing.MultilineLabel;
import com.jidesoft.wizard.StepsPane;
import com.melritix.commons.ui.Renderers;
import com.melritix.lanet.client.ui.util.SdfHelpUtil;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Shaping;
import com.melritix.lanet.commons.ui.Formatters;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class ApplyShapingPage extends AbstractTemplateWizardPage
{
    private static final Logger LOGGER = LogManager.getLogger();
    private static final String DESCRIPTION = "Use bandwidth shaping to control the total amount of traffic flowing through the interfaces this policy is applied to.\n\nThis is useful at any point in your network where a high-capacity link meets a low-capacity link (for example, LAN to WAN).";

    private JCheckBox shapingCheck;
    private JFormattedTextField rateField;
    private JComboBox rateUnitCombo;
    private MultilineLabel errorLabel;

    public ApplyShapingPage(String title, final TemplateWizardModel model, StepsPane stepsPane)
    {
        super(title, DESCRIPTION, model, stepsPane);

        // Uses widgets built in createWizardContent, so that method must have run before a 3199
        // event reaches this listener.
        addPageListener(new PageListener()
        {
            public void pageEventFired(PageEvent pageEvent)
            {
                if(pageEvent.getID() == 3199)
                {
                    final boolean shapingSupported = model.isShapingSupported();
                    shapingCheck.setEnabled(shapingSupported);

                    // If the box was selected, clearing it fires the item listener, which disables
                    // the rate inputs and runs update.
                    if(!shapingSupported)
                        shapingCheck.setSelected(false);

                    // Set again here because setSelected(false) fires no item event when the box
                    // is already clear, and support may have changed since the page was last
                    // shown.
                    rateField.setEnabled(shapingCheck.isSelected());
                    rateUnitCombo.setEnabled(shapingCheck.isSelected());

                    update();
                }
            }
        });
    }

    @Override
    public JComponent createWizardContent()
    {
        // Three columns (checkbox, stretching rate field, unit combo) and two rows, with push
        // placing the error label at the bottom.
        final JPanel panel = new JPanel(new MigLayout("insets 0 n n n, fill", "[grow 0][grow 1][grow 0]", "[]push[]"));
        shapingCheck = new JCheckBox("Shaping bandwidth: ");
        rateField = new JFormattedTextField(Formatters.getLongFormatter());
        rateUnitCombo = new JComboBox<>(Shaping.RateUnit.values());
        rateUnitCombo.setRenderer(Renderers.getLabeledListCellRenderer());
        errorLabel = new MultilineLabel();
        errorLabel.setRows(2);
        errorLabel.setForeground(Color.RED);

        shapingCheck.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                final boolean selected = e.getStateChange() == ItemEvent.SELECTED;
                rateField.setEnabled(selected);
                rateUnitCombo.setEnabled(selected);
                update();
            }
        });

        // Fires only when the formatted field commits a new value, not on each keystroke.
        rateField.addPropertyChangeListener("value", new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent e)
            {
                update();
            }
        });

        rateUnitCombo.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                update();
            }
        });

        panel.add(shapingCheck, "");
        panel.add(rateField, "growx");
        panel.add(rateUnitCombo, "wrap");
        panel.add(errorLabel, "growx, span");

        return panel;
    }

    private void update()
    {
        // Stays null, so the model gets null, when the box is unchecked, the field holds no value
        // or no unit is selected.
        Shaping shaping = null;
        Long rate;

        if(shapingCheck.isSelected() && (rate = (Long) rateField.getValue()) != null)
        {
            Shaping.RateUnit rateUnit = (Shaping.RateUnit) rateUnitCombo.getSelectedItem();

            if(rateUnit != null)
            {
                // Scales to bits per second with decimal factors: 5 MBPS becomes 5 * 1000 * 1000 =
                // 5,000,000 BPS. Units not listed here, such as BPS, keep their rate and unit.
                // Long multiplication wraps rather than throwing on very large rates.
                switch(rateUnit)
                {
                    case KBPS:
                        rate = rate * 1000L;
                        rateUnit = Shaping.RateUnit.BPS;

                        break;

                    case MBPS:
                        rate = rate * 1000L * 1000L;
                        rateUnit = Shaping.RateUnit.BPS;

                        break;

                    case GBPS:
                        rate = rate * 1000L * 1000L * 1000L;
                        rateUnit = Shaping.RateUnit.BPS;

                        break;
                }

                shaping = new Shaping(Shaping.Type.AVERAGE, rate, rateUnit, null, null, null, null, null);
            }
        }

        model.setShaping(shaping);

        // The unsupported message takes precedence, and the invalid-settings message only shows
        // while the box is checked.
        if(!model.isShapingSupported())
            errorLabel.setText("Shaping cannot be used with this interface and/or template.");

        else if(shapingCheck.isSelected() && !model.isSelectedTemplateWithShapingSuccessful())
            errorLabel.setText("Invalid shaping settings.");

        else
            errorLabel.setText(null);

        updateNextAndFinishButton();
    }

    @Override
    protected void updateNextAndFinishButton()
    {
        // In this page, we want to enable next and finish if shaping is not selected, or selected with valid settings
        final boolean last = isLastPage();
        final String continueButton = last ? "FINISH" : "NEXT";
        final String unusedButton = last ? "NEXT" : "FINISH";

        fireButtonEvent(3302, unusedButton);
        fireButtonEvent(3307, continueButton);

        // The continue button gets 3302 only while shaping is checked and the model rejects the
        // template with it; otherwise it gets 3301, as in the base class.
        if(shapingCheck.isSelected() && !model.isSelectedTemplateWithShapingSuccessful())
            fireButtonEvent(3302, continueButton);
        else
            fireButtonEvent(3301, continueButton);
    }

    @Override
    public void updateModel()
    {
    }

    @Override
    public void showHelp()
    {
        SdfHelpUtil.getInstance().showHelp("TemplateWizard.ApplyShapingPage");
    }
}
