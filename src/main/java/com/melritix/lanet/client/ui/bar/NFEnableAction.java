/*
 * Keeps a button's selected flag in step with NetFlow polling for one device and lets the user
 * flip it. initComponentState reads the effective state from the config manager. actionPerformed
 * asks the client actions for the opposite state and updates the button only on OK.
 * deviceConfigEvent queues Swing tasks when this device's polling settings change. Related actions
 * are enabled or disabled whenever the flag changes.
 */
package com.melritix.lanet.client.ui.bar;

import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.client.core.netflow.status.NFStatusStateUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.actions.ClientActions;
import com.melritix.lanet.client.ui.status.StatusMessageSource;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.domain.NetflowPollingType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

public class NFEnableAction extends NFAction<JButton> implements ActionListener {

    private final NFController controller;
    private final ClientServices services;
    private final SdfConfigManager configManager;

    public NFEnableAction(JButton button, NFController controller, DeviceSerial serial, ClientServices services) {
        super(button, serial);

        this.services = services;
        this.configManager = services.getSdfConfigManager();
        this.controller = controller;
        button.addActionListener(this);
    }

    @Override
    public void initComponentState() {
        // When polling is off, related actions are disabled too. The button itself is greyed out
        // only when the polling type is NONE, so a device that has a type but has polling switched
        // off can still be turned on.
        if (NFStatusStateUtils.isNetflowPollingEffectivelyEnabled(controller.getDeviceSerial(), configManager)) {
            getComponent().setSelected(true);
        } else {
            getComponent().setSelected(false);
            disableRelatedActions();
            if (NFStatusStateUtils.getNetflowPollingType(controller.getDeviceSerial(), configManager) == NetflowPollingType.NONE) {
                getComponent().setEnabled(false);
            }
        }
    }

    /**
     * Only COLLECTOR lets the button be enabled after a settings change; for example, a change to
     * NONE gives false and the button is disabled.
     */
    private boolean hasValidPollType(NetflowPollingType pollType) {
        return (NetflowPollingType.COLLECTOR == pollType);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        JButton button = getComponent();
        // The selected flag holds the current polling state, so the request asks for the opposite
        // of it.
        ClientActions.SetPollingReturnResults result = services.getNFClientActions().setPollingEnabled(StatusMessageSource.NETFLOW_DEVICE_VIEW, controller, !button.isSelected());

        // On any result other than OK, the button and the related actions are left as they were.
        if (result == ClientActions.SetPollingReturnResults.OK) {
            if (button.isSelected()) {
                getComponent().setSelected(false);
                disableRelatedActions();
            } else {
                getComponent().setSelected(true);
                enableRelatedActions();
            }
        }
    }

    @Override
    public void deviceConfigEvent(DeviceConfigEvent event) {
        // Only settings changes for this controller's device that actually alter the polling state
        // are handled; every other event is ignored.
        if (event.getType() == DeviceConfigEvent.Type.DEVICE_SETTINGS_CHANGED && controller.getDeviceSerial().equals(event.getSerial()) && NFStatusStateUtils.isNetflowPollingStateChanged(event)) {
            // Swing updates are queued with invokeLater so they run on the event dispatch thread.
            // The two tasks run in posting order: selection first, then enabled state.
            SwingUtilities.invokeLater(new EnablePollingTask(NFStatusStateUtils.isNetflowPollingEnabled(event.getDeviceSettings())));

            NetflowPollingType newType = event.getDeviceSettings().getNetflowPollingType();

            SwingUtilities.invokeLater(new EnableComponentTask(hasValidPollType(newType)));
        }
    }

    private void enableNetflowPolling() {
        if (getComponent() != null) {
            getComponent().setSelected(true);
            enableRelatedActions();
        }
    }

    private void enableComponent() {
        if (getComponent() != null) {
            getComponent().setEnabled(true);
        }
    }

    private void disableNetflowPolling() {
        if (getComponent() != null) {
            getComponent().setSelected(false);
            disableRelatedActions();
        }
    }

    private void disableComponent() {
        if (getComponent() != null) {
            getComponent().setEnabled(false);
        }
    }

    /**
     * Captures the polling state at event time and applies it later on the event dispatch thread.
     */
    private class EnablePollingTask implements Runnable {
        private final boolean isEnabled;

        public EnablePollingTask(boolean isEnabled) {
            this.isEnabled = isEnabled;
        }

        @Override
        public void run() {
            if (isEnabled) {
                enableNetflowPolling();
            } else {
                disableNetflowPolling();
            }
        }

    }

    /**
     * Captures whether the new polling type allows the button to be used, and applies that later
     * on the event dispatch thread.
     */
    private class EnableComponentTask implements Runnable {
        private final boolean isEnabled;

        public EnableComponentTask(boolean isEnabled) {
            this.isEnabled = isEnabled;
        }

        @Override
        public void run() {
            if (isEnabled) {
                enableComponent();
            } else {
                disableComponent();
            }
        }
    }

    @Override
    public void cleanUp() {
        super.cleanUp();
    }
}
