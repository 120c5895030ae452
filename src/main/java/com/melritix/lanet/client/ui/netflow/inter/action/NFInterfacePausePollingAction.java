/*
 * Handles the pause toggle for one interface's NetFlow polling, where the button's selected state
 * means paused. initComponentState copies that state from the controller's per-interface state
 * bean. actionPerformed flips it, stops or restarts the interface timers, and writes the new flag
 * back to the bean through a synchronous update-state request. The enable-polling action reads the
 * same bean to decide whether to start requests, so it sees the flag written here.
 */
package com.melritix.lanet.client.ui.netflow.inter.action;

import com.melritix.lanet.client.core.netflow.controller.NFInterfaceController;
import com.melritix.lanet.client.core.netflow.event.NFInterfaceStateBean;
import com.melritix.lanet.client.core.netflow.request.inter.NFInterfaceUpdateStateRequest;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.bar.NFAction;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.remote.netflow.request.NFBatchRequest;
import com.melritix.lanet.remote.netflow.request.NFRequest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;

public class NFInterfacePausePollingAction extends NFAction<JButton> implements ActionListener {
    private final NFInterfaceController controller;
    private final NFInterfaceQueryHandler queryHandler;
    private final String interfaceName;

    /**
     * Registers itself as listener of the given button; initComponentState() matches the
     * button to the current stored pause state of the interface, and any time the
     * "Pause Polling" button is toggled actionPerformed() is invoked.
     */
    public NFInterfacePausePollingAction(JButton pausePollingComponent,
                                         ClientServices services,
                                         NFInterfaceController controller,
                                         String interfaceName) {
        super(pausePollingComponent, controller.getDeviceSerial());

        this.controller = controller;
        this.interfaceName = interfaceName;

        // Registers as the button's listener, so clicks reach actionPerformed without further
        // wiring.
        pausePollingComponent.addActionListener(this);

        DeviceSerial serial = this.controller.getDeviceSerial();
        // The handler's source is this class's name, and its requests target this device serial
        // and interface.
        this.queryHandler = new NFInterfaceQueryHandler(services.getTimeService(), this.getClass().getName(), serial, this.interfaceName);
    }

    @Override
    public void initComponentState() {
        if (isPollingPaused()) {
            // set the button state to pause/PAUSED
            getComponent().setSelected(true);
        }
        else {
            // initialize the button state to unPause/UNPAUSED
            getComponent().setSelected(false);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // user hit the toggle button, just negate the current state and let the view update
        JButton button = getComponent();

        // from PAUSED start requesting data again
        if (button.isSelected()) {
            button.setSelected(false);

            // When unpausing, the flag is cleared before the batches start. Their ids are not
            // kept, so nothing in this class can cancel them later.
            firePollingPausedRequest(false);
            startRequestingData();
        }
        // from UNPAUSED stop all timer tasks dead in their tracks
        else {
            button.setSelected(true);

            // When pausing, timers are stopped synchronously before the paused flag is stored.
            stopInterfaceTimers();
            firePollingPausedRequest(true);
        }
    }

    private void startRequestingData() {
        List<NFRequest> inputRequests = new ArrayList<NFRequest>();
        inputRequests.add(queryHandler.createInitialInputRequest());
        inputRequests.add(queryHandler.createInputRequest());

        NFRequest inputBatchRequest = new NFBatchRequest(this, NFCommands.BATCH, inputRequests);
        controller.executeAsync(inputBatchRequest);

        List<NFRequest> outputRequests = new ArrayList<NFRequest>();
        outputRequests.add(queryHandler.createInitialOutputRequest());
        outputRequests.add(queryHandler.createOutputRequest());

        NFRequest outputBatchRequest = new NFBatchRequest(this, NFCommands.BATCH, outputRequests);
        controller.executeAsync(outputBatchRequest);
    }

    private void firePollingPausedRequest(boolean isPaused) {
        NFInterfaceStateBean bean = this.controller.getInterfaceState(interfaceName);
        // The bean is changed in place and then sent in an update-state request. The request is
        // synchronous, so the state is stored when this method returns.
        bean.setPollingPaused(isPaused);

        NFRequest request = new NFInterfaceUpdateStateRequest(this.getClass().getName(),
                NFCommands.INTERFACE_UPDATE_STATE,
                this.interfaceName,
                bean);
        this.controller.executeSync(request);
    }

    private boolean isPollingPaused() {
        NFInterfaceStateBean bean = this.controller.getInterfaceState(interfaceName);
        return bean.isPollingPaused();
    }

    private void stopInterfaceTimers() {
        controller.executeSync(queryHandler.createStopRequest());
    }

    @Override
    public void update() {
        // Only flips the selection; no requests are sent and the stored pause flag is unchanged.
        if (getComponent().isSelected()) {
            getComponent().setSelected(false);
        }
        else {
            getComponent().setSelected(true);
        }
    }

    @Override
    public void disable() {
        if (getComponent() != null) {
            super.disable();
            getComponent().setSelected(false);
        }

        // Runs even when there is no component, so disabling always leaves the stored state
        // unpaused.
        firePollingPausedRequest(false);
    }

    @Override
    public void cleanUp() {
        super.cleanUp();
    }
}
