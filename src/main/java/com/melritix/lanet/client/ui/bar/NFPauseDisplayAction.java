/*
 * Drives a toggle button that pauses and resumes live netflow updates for one device; the button's
 * selected flag means paused. A click flips the flag and records the new paused state
 * synchronously through the device controller. It then either refreshes the device view once and
 * starts the flow timer, or stops the flow timer. initComponentState copies the controller's
 * current paused status onto the button. disable clears both the button and the stored paused
 * state.
 */
package com.melritix.lanet.client.ui.bar;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFDeviceController;
import com.melritix.lanet.client.core.netflow.event.NFDeviceStateBean;
import com.melritix.lanet.client.core.netflow.request.device.NFDeviceStateUpdateRequest;
import com.melritix.lanet.client.core.netflow.status.NFStatusStateUtils;
import com.melritix.lanet.client.ui.netflow.NFViewSettingsManager;
import com.melritix.lanet.client.ui.netflow.util.NFViewUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.remote.netflow.request.DeviceInfoRequestParameters;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.remote.netflow.request.NFRequest;
import com.melritix.lanet.remote.netflow.request.NFTimerRequest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

/**
 * Pauses and restarts updating of the various netflow panels
 */
public class NFPauseDisplayAction extends NFAction<JButton> implements ActionListener {

    private final NFViewSettingsManager nfViewSettingsManager;
    private final NFDeviceController controller;
    private final TimeService timeService;

    public NFPauseDisplayAction(TimeService timeService, JButton button, NFViewSettingsManager nfViewSettingsManager, NFDeviceController controller,
            DeviceSerial deviceSerial, String deviceInfoSystemName, String deviceInfoIpAddress) {
        super(button, deviceSerial, deviceInfoSystemName, deviceInfoIpAddress);
        ValidationUtils.checkNull(timeService);
        ValidationUtils.checkNull(nfViewSettingsManager);
        ValidationUtils.checkNull(controller);

        this.timeService = timeService;
        this.nfViewSettingsManager = nfViewSettingsManager;
        this.controller = controller;
        button.addActionListener(this);
    }

    @Override
    public void initComponentState() {
        // Keeps the button in line with the controller, for example when the bar is built while
        // refreshing is already paused.
        if (NFStatusStateUtils.isRefreshingPaused(controller)) {
            getComponent().setSelected(true);
        } else {
            getComponent().setSelected(false);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        JButton button = getComponent();

        // Selected means currently paused, so a click on a selected button resumes and a click on
        // an unselected one pauses.
        if (button.isSelected()) {
            button.setSelected(false);
            // The paused state is recorded synchronously before the start or stop request is
            // issued.
            setPausedState(false);
            startNetflowQuery();

        } else {
            button.setSelected(true);
            setPausedState(true);
            stopNetflowQuery();
        }
    }

    public void startNetflowQuery() {

        // perform a one-time query so that the data is immediately populated
        NFViewUtils.refreshDeviceView(this.getClass().getName(), NFViewId.getInstance(NFViewId.Type.DEVICE), nfViewSettingsManager, controller,
                timeService.getCurrentTimeMillis(), 0L, "", false);

        // start the flow timer after refreshing the data
        NFTimerRequest timerRequest = new NFTimerRequest(this, NFCommands.START_FLOW_TIMER,
                new DeviceInfoRequestParameters(controller.getDeviceSerial(), getDeviceSystemName()));
        // Issued asynchronously after the one-time refresh, so the click handler does not wait for
        // the timer to start.
        controller.executeAsync(timerRequest);

    }

    public void stopNetflowQuery() {
        // Unlike the start request, stopping sends no device parameters.
        NFRequest request = new NFRequest(this, NFCommands.STOP_FLOW_TIMER);
        controller.executeAsync(request);
    }

    @Override
    public void update() {
        // Inverts the selected flag without touching the stored paused state.
        if (getComponent().isSelected()) {
            getComponent().setSelected(false);
        } else {
            getComponent().setSelected(true);
        }
    }

    @Override
    public void disable() {
        // Only the component work is guarded by the null check; the paused state is reset to false
        // in every case.
        if (getComponent() != null) {
            super.disable();
            getComponent().setSelected(false);
        }

        setPausedState(false);
    }

    @Override
    public void cleanUp() {
        super.cleanUp();
    }

    private void setPausedState(boolean isPaused) {
        // Builds a state bean for this device that carries the paused flag. The bean is run
        // synchronously, so callers continue only after the controller has executed the update.
        NFDeviceStateBean stateBean = new NFDeviceStateBean(getDeviceSerial(), isPaused, null);
        NFDeviceStateUpdateRequest request = new NFDeviceStateUpdateRequest(this.getClass().getName(), stateBean);
        controller.executeSync(request);
    }
}
