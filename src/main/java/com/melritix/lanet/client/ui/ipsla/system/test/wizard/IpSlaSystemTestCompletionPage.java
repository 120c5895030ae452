/*
 * Provides the last wizard step, which saves the system test settings to the devices and shows the
 * result for each device. Each time the page is displayed, initSettings builds one status label
 * per device and runs the device configuration task behind a progress window. While that task
 * runs, this page listens for per-device results through valueUpdated and sets a green or red icon
 * on the matching label. The map the task returns is the page's single source of truth: while it
 * is null, settings count as not saved, and that state drives the button states, the View Errors
 * button and whether the results are copied into the model's configured tests.
 */
package com.melritix.lanet.client.ui.ipsla.system.test.wizard;

import com.jidesoft.dialog.PageEvent;
import com.jidesoft.dialog.PageListener;
import com.jidesoft.wizard.AbstractWizardPage;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.collection.tuple.Triple;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.ipsla.configure.IpSlaConfigure;
import com.melritix.lanet.client.ui.ipsla.system.test.IpSlaSystemTestDevicesConfigurationTask;
import com.melritix.lanet.client.ui.ipsla.system.test.IpSlaSystemTestUiUtils;
import com.melritix.lanet.client.ui.ipsla.system.test.ValueUpdateListener;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.device.DeviceConfigurationStatus;
import com.melritix.lanet.commons.core.ipsla.IpSlaDeviceConfigurationStatus;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTest;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.SdfUiUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Wizard step for completing the IP SLA system test wizard.
 * 
 */
public class IpSlaSystemTestCompletionPage extends AbstractWizardPage implements ValueUpdateListener<Triple<DeviceSerial, IpSlaConfigure, IpSlaDeviceConfigurationStatus>> {

    private static final Logger LOGGER = LogManager.getLogger();

    private final JScrollPane scrollPane = new JScrollPane();

    private final JPanel deviceStatusPanel = new JPanel();

    private final JButton viewErrorsButton = new JButton("View Errors");

    /**
     * Replaced on every display of the page, and read by valueUpdated to find the label for a
     * reported device. It is volatile because valueUpdated may run off the event dispatch thread.
     */
    private volatile Map<DeviceSerial, JLabel> deviceStatusIconMap;

    /**
     * Holds null until the configuration task returns a result. A null value makes
     * areSettingsValid false, which in turn blocks updateModel and changes the button states.
     */
    private volatile Map<DeviceSerial, Pair<IpSlaConfigure, ? extends DeviceConfigurationStatus>> deviceConfigureStatusMap;

    private final IpSlaSystemTestWizardModel model;

    private final ClientServices services;

    /**
     * Create a wizard step for completing the IP SLA system test wizard.
     * 
     * @param title the step title
     * @param description the step description
     * @param model the wizard model to use
     * @param services the client services
     */
    public IpSlaSystemTestCompletionPage(String title, String description, IpSlaSystemTestWizardModel model, ClientServices services) {
        super(title, description);
        ValidationUtils.checkNull(model);
        ValidationUtils.checkNull(services);
        this.model = model;
        this.services = services;
        // Because the work is tied to the page being shown, returning to this page runs the
        // configuration task again against the current model.
        addPageListener(new PageListener() {

            @Override
            public void pageEventFired(PageEvent pe) {
                switch (pe.getID()) {
                    // Page event fired when the page is displayed
                    case 3199:
                        initSettings();
                        break;
                }
            }

        });
    }

    /**
     * Initialize settings as the page is displayed.
     */
    private void initSettings() {

        // Clear the data
        deviceConfigureStatusMap = null;

        // Turn errors off until they can be displayed
        viewErrorsButton.setEnabled(false);

        // Setup initial icon panel
        List<IpSlaSystemTest> systemTests = new ArrayList<>();
        // In edit mode the original settings are added before the model, so the icon panel is
        // built from both the old and the edited test.
        if (model.isEdit()) {
            systemTests.add(model.getOriginalSettings());
        }
        systemTests.add(model);
        deviceStatusIconMap = IpSlaSystemTestUiUtils.populateDeviceStatusIconPanel(deviceStatusPanel, systemTests, services);
        final IpSlaSystemTestDevicesConfigurationTask cancelable = new IpSlaSystemTestDevicesConfigurationTask(services, model.getOriginalSettings(), model);

        try {

            // Listen for device updates and wait for the task to complete
            cancelable.addDeviceConfiguredListener(this);

            // If this call throws, the assignment never happens and the map stays null from the
            // reset above, so the page is treated as not saved.
            deviceConfigureStatusMap = (Map) UiUtils.runWithProgressWindow(cancelable, UiUtils.getParentWindow(getParent()), "Saving Configuration Changes to the Devices...", false);

            // After a cancel, View Errors stays disabled even if a map came back.
            if (!cancelable.isCanceled()) {

                // Turn error viewing on
                viewErrorsButton.setEnabled(IpSlaSystemTestUiUtils.hasErrors(deviceConfigureStatusMap));

            }

        } catch (Exception e) {
            LOGGER.error("", e);
        } finally {
            // The listener is removed in finally, so events the task sends later never reach this
            // page, whether the run succeeded or failed.
            cancelable.removeDeviceConfiguredListener(this);
        }
        // The buttons are set only after the map is known, and updateModel runs last because it
        // depends on the same map.
        setupWizardButtons();
        updateModel();
    }

    @Override
    public JComponent createWizardContent() {

        // The scroll pane spans both columns of row 0 and takes all the extra space. The button
        // sits alone in column 1 of row 1, right-aligned.
        final JPanel mainPanel = new JPanel(new GridBagLayout());

        deviceStatusPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        scrollPane.setViewportView(deviceStatusPanel);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

        viewErrorsButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {

                // The map is read at click time. The button can only be enabled after a run that
                // was not canceled, so a result exists by then.
                IpSlaSystemTestUiUtils.showModalHtmlTextDialog(SdfUiUtils.getParentWindow(getOwner()), "View Errors", IpSlaSystemTestUiUtils.getErrorsHtmlString(services, deviceConfigureStatusMap, null));

            }

        });

        // Add the scroll pane
        final GridBagConstraints scrollPaneConstraints = new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 8, 0), 0, 0);
        mainPanel.add(scrollPane, scrollPaneConstraints);

        // Add the view errors button
        final GridBagConstraints viewErrorsButtonConstraints = new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);
        mainPanel.add(viewErrorsButton, viewErrorsButtonConstraints);

        return mainPanel;
    }

    /**
     * Update the model with the settings on this page.
     */
    private void updateModel() {
        // This does nothing until the configuration task has returned a map.
        if (areSettingsValid()) {

            // Clear what was there already
            model.getConfiguredTests().clear();

            // Place the rest of the data there
            for (Pair<IpSlaConfigure, ? extends DeviceConfigurationStatus> pair : deviceConfigureStatusMap.values()) {
                // The serial comes from the status object, not from the map key. Entries for
                // devices that containsDevice does not find in the edited model are left out.
                final DeviceSerial deviceSerial = ((IpSlaDeviceConfigurationStatus) pair.getSecond()).getDeviceSerial();
                if (IpSlaSystemTestUiUtils.containsDevice(model, deviceSerial)) {
                    IpSlaDeviceConfigurationStatus deviceConfigStatus = (IpSlaDeviceConfigurationStatus) pair.getSecond();
                    model.getConfiguredTests().put(deviceSerial, deviceConfigStatus);
                }
            }
        }
    }

    /**
     * 
     * @return whether the devices were saved with valid settings; only valid at the end once the
     *         settings have been saved to the devices
     */
    private boolean areSettingsValid() {
        // Only null is checked, so an empty result map still counts as valid.
        return deviceConfigureStatusMap != null;
    }

    /**
     * Sets up the wizard buttons on this page.
     */
    public void setupWizardButtons() {
        // Worked example for this, the last step: with a saved map, BACK and NEXT get 3302 and
        // FINISH gets 3301. With no map, BACK gets 3301 and NEXT and FINISH get 3302. CANCEL
        // always gets 3302.
        boolean first = getSelectedStepIndex() == 0;
        boolean last = getSelectedStepIndex() == getSteps().size() - 1;
        boolean settingsValid;
        settingsValid = areSettingsValid();

        // Back button
        fireButtonEvent(!first && (!last || last && !settingsValid) ? 3301 : 3302, "BACK");

        // Next button
        fireButtonEvent(!last && settingsValid ? 3301 : 3302, "NEXT");

        // Finish button
        fireButtonEvent(last && settingsValid ? 3301 : 3302, "FINISH");

        // Cancel button
        fireButtonEvent(3302, "CANCEL");

    }

    @Override
    public void valueUpdated(Triple<DeviceSerial, IpSlaConfigure, IpSlaDeviceConfigurationStatus> updatedValue) {

        ValidationUtils.checkNull(updatedValue);

        final DeviceSerial deviceSerial = updatedValue.getFirst();
        final IpSlaConfigure ipSlaConfigure = updatedValue.getSecond();
        final IpSlaDeviceConfigurationStatus deviceConfigStatus = updatedValue.getThird();

        // A device with no label in the panel is only logged at debug level; no icon changes.
        final JLabel deviceLabel = deviceStatusIconMap.get(deviceSerial);

        if (deviceLabel != null) {

            // Create the appropriate icon
            final Icon icon;
            // Green requires all three conditions: a non-null configure object, an empty
            // validation error list, and a status without errors. For example, a null configure
            // object alone gives red.
            if ((ipSlaConfigure != null) && (ipSlaConfigure.getValidationErrors().isEmpty()) && !deviceConfigStatus.hasErrors()) {
                icon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_green.png");
            }
            else {
                icon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_red.png");
            }

            Runnable runnable = new Runnable() {

                @Override
                public void run() {

                    // Set the label's icon
                    deviceLabel.setIcon(icon);

                    // Re-validate the device status panel
                    deviceStatusPanel.validate();
                }
            };
            // The icon is set directly when already on the event dispatch thread; otherwise it is
            // queued there with invokeLater, because Swing components must be changed on that
            // thread.
            if (SwingUtilities.isEventDispatchThread()) {
                runnable.run();
            } else {
                SwingUtilities.invokeLater(runnable);
            }

        } else {
            // The supplier lambda means the serial string is built only when debug logging is
            // enabled.
            LOGGER.debug("Icon label for device {} not found", () -> updatedValue.getFirst().getSerialString());
        }
    }

}
