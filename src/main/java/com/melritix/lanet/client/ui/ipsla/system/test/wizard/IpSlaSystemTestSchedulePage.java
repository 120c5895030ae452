/*
 * Builds the schedule step of the wizard by wrapping a group schedule form, seeded from the model
 * or from a default, with an info button overlay and a red error area below it. Each change the
 * form reports rebuilds the wizard buttons. That rebuild lists the form's current errors in the
 * text area and enables navigation only when there are none. Page events set focus on the form or
 * copy its schedule into the model. createWizardContent must run before either, because
 * initSettings, areSettingsValid and updateModel all use form.
 */
package com.melritix.lanet.client.ui.ipsla.system.test.wizard;

import com.jidesoft.dialog.PageEvent;
import com.jidesoft.dialog.PageListener;
import com.jidesoft.popup.JidePopup;
import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.JideButton;
import com.jidesoft.wizard.AbstractWizardPage;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.ipsla.configure.group.IpslaGroupScheduleForm;
import com.melritix.lanet.client.ui.ipsla.configure.group.IpslaGroupScheduleFormObserver;
import com.melritix.lanet.client.ui.ipsla.configure.group.IpslaScheduleInfoButtonListener;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaGroupSchedule;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Wizard page for test schedule step.
 */
public class IpSlaSystemTestSchedulePage extends AbstractWizardPage implements IpslaGroupScheduleFormObserver {

    private static final Logger LOGGER = LogManager.getLogger();
    private DefaultOverlayable overlayable;
    private IpslaGroupScheduleForm form;
    /**
     * Created eagerly, unlike form and overlayable, which exist only after createWizardContent.
     */
    private JTextArea errorTextArea = new JTextArea();

    private final IpSlaSystemTestWizardModel model;

    /**
     * Schedule page constructor.
     *
     * @param title title
     * @param description description
     * @param model wizard model
     */
    public IpSlaSystemTestSchedulePage(String title, String description, final IpSlaSystemTestWizardModel model) {
        super(title, description);

        ValidationUtils.checkNull(model);
        this.model = model;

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

    private void initSettings() {
        // Needs form to be built already, or focus is set to null.
        setDefaultFocusComponent(form);
        fireButtonEvent(3306, "NEXT");
    }

    @Override
    public JComponent createWizardContent() {
        // Retrieve the existing IpSlaGroupSchedule
        IpSlaGroupSchedule groupSchedule = model.getGenericSchedule();

        // With no schedule in the model, one is built from fixed values. Each setter's result is
        // reassigned because the setters return the schedule to keep using.
        if (groupSchedule == null) {
            // There is no schedule currently defined, we create a default one
            groupSchedule = new IpSlaGroupSchedule("0", 60, new ArrayList<>());
            groupSchedule = groupSchedule.setFrequency("60");
            groupSchedule = groupSchedule.setLife("3600");
        }

        // We create the schedule Ui
        form = new IpslaGroupScheduleForm(groupSchedule, null, false);
        form.init();

        // The form is wrapped so the info button can float over it. Clicking the button opens the
        // popup that the form builds.
        overlayable = new DefaultOverlayable(form);
        JButton infoButton = new JideButton(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/ipsla_schedule_info.png"));
        JidePopup infoPopup = form.createScheduleInfoPopup();
        infoButton.addActionListener(new IpslaScheduleInfoButtonListener(infoPopup));
        overlayable.addOverlayComponent(infoButton, 2);

        // error message
        errorTextArea.setForeground(Color.red);
        // Non-opaque so the panel's background shows through; wrapping breaks at word boundaries.
        errorTextArea.setOpaque(false);
        errorTextArea.setWrapStyleWord(true);
        errorTextArea.setLineWrap(true);

        JPanel mainPanel = new JPanel(new GridBagLayout());

        GridBagConstraints formConstraints = new GridBagConstraints(0,
                0,
                1,
                1,
                0.0,
                0.0,
                GridBagConstraints.NORTH,
                GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0),
                0,
                0);
        // The form row has zero weight, so any extra height goes to the error area in the row
        // below.
        mainPanel.add(overlayable, formConstraints);

        GridBagConstraints errorConstraints = new GridBagConstraints(0,
                1,
                1,
                1,
                1.0,
                1.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.BOTH,
                new Insets(8, 0, 0, 0),
                0,
                0);
        mainPanel.add(errorTextArea, errorConstraints);

        return mainPanel;
    }

    private void updateModel() {

        if (!areSettingsValid()) {
            return; // if settings are not valid, do not update model
        }

        IpSlaGroupSchedule schedule = form.getGroupSchedule();
        model.setSchedule(schedule);
    }

    private boolean areSettingsValid() {
        // Every error message from the form goes on its own line. For example, two errors A and B
        // become "A\nB", and no leading newline is added because the separator is written only
        // after the first entry.
        if (!form.getFormErrors().isEmpty()) {
            StringBuilder errorMessage = new StringBuilder();
            for (String error : form.getFormErrors().values()) {
                if (errorMessage.length() > 0) {
                    errorMessage.append("\n");
                }
                errorMessage.append(error);
            }
            errorTextArea.setText(errorMessage.toString());
            return false;
        }

        // Clearing here removes messages from an earlier failed check once the form is valid.
        errorTextArea.setText("");
        return true;
    }

    @Override
    public void setupWizardButtons() {
        boolean first = getSelectedStepIndex() == 0;
        boolean last = getSelectedStepIndex() == (getSteps().size() - 1);
        // Computed once so the NEXT and FINISH decisions use the same result, and the error area
        // is refreshed as a side effect.
        boolean areSettingsValid = areSettingsValid();

        // The 'back' button is enabled unless we are on the first page
        fireButtonEvent(!first ? 3301 : 3302,
                "BACK");

        // The 'next' button is valid only if we are not on the last page and no error is displayed
        fireButtonEvent(!last && areSettingsValid ? 3301 : 3302,
                "NEXT");

        // The 'finish' button is valid only if we are on the last page and no error is displayed
        fireButtonEvent(last && areSettingsValid ? 3301 : 3302,
                "FINISH");
    }

    @Override
    public void formChanged() {
        // Called by the form on each change, so the error text and button states follow every
        // edit.
        setupWizardButtons();
    }
}
