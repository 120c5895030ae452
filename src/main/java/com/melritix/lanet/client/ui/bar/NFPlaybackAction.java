/*
 * Opens the netflow playback window for one device. If a playback window or its launcher is
 * already showing, it brings that to the front instead of opening another. On a click from its own
 * button it fetches the historical controller from the shared controllers wrapper. It checks the
 * frame first, then the launcher, and creates a new playback frame only when neither is showing.
 */
package com.melritix.lanet.client.ui.bar;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFHistoricalController;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.frame.FlexFlowPlaybackFrame;
import com.melritix.lanet.client.ui.util.SDFGUIHelper;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.util.pubsub.Controllers;
import com.melritix.lanet.commons.util.pubsub.ObjectWrapper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

/**
 * Shows the netflow playback window, or focuses the playback window or launcher if one is already showing
 */
public class NFPlaybackAction extends NFAction<JButton> implements ActionListener {

    private final ClientServices services;
    private final ObjectWrapper<Controllers> controllers;

    public NFPlaybackAction(ObjectWrapper<Controllers> controllers, JButton btn, DeviceSerial deviceSerial, String deviceInfoSystemName,
            String deviceInfoIpAddress, ClientServices services) {
        super(btn, deviceSerial, deviceInfoSystemName, deviceInfoIpAddress);

        ValidationUtils.checkNull(controllers);
        ValidationUtils.checkNull(services);

        this.controllers = controllers;
        this.services = services;

        btn.addActionListener(this);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Ignores events that did not come from the wrapped button.
        if (event.getSource() != getComponent()) {
            return;
        }
        showPlaybackWindow();
    }

    private void showPlaybackWindow() {
        // The entry stored under NETFLOW_HISTORICAL must be an NFHistoricalController, or the cast
        // throws a ClassCastException.
        NFHistoricalController controller = (NFHistoricalController) controllers.get(Controllers.NETFLOW_HISTORICAL);

        // The frame is checked before the launcher, so when both are showing only the frame gets
        // focus.
        if (controller.isHistoricalFrameShowing()) {
            controller.getHistorialWindow().requestFocus();
        } else if (controller.isHistoricalLauncherShowing()) {
            controller.getHistoricalLauncher().requestFocus();
        } else {
            // A new frame is built for this device's serial, system name and address. It is then
            // left without a parent dialog, centered and shown.
            final FlexFlowPlaybackFrame historicalNetflowFrame = FlexFlowPlaybackFrame.setupHistoricalNetflowPanel(getDeviceSerial(), getDeviceSystemName(),
                    getDeviceInfoIpAddress(), services, controllers);
            historicalNetflowFrame.setParentDialog(null);

            SDFGUIHelper.centerWindowOnParent(historicalNetflowFrame);
            historicalNetflowFrame.showFrame();
        }
    }

    @Override
    public void cleanUp() {
        super.cleanUp();
    }

}
