/*
 * Menu listener that opens the historical NetFlow window for one device. If a historical window or
 * launcher is already open, it brings that to the front instead of opening another. The controller
 * is fetched from the shared controllers wrapper each time the action fires, and only the PLAYBACK
 * type builds a new frame.
 */
package com.melritix.lanet.client.ui.dashboard;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFHistoricalController;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.device.HistoricalNetflowType;
import com.melritix.lanet.client.ui.netflow.frame.FlexFlowPlaybackFrame;
import com.melritix.lanet.client.ui.netflow.frame.HistoricalFrame;
import com.melritix.lanet.client.ui.util.SDFGUIHelper;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.util.pubsub.Controllers;
import com.melritix.lanet.commons.util.pubsub.ObjectWrapper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

public class DashboardHistoricalFrameAction implements ActionListener {

    private final JMenuItem menuItem;
    private final DeviceSerial deviceSerial;
    private final String deviceInfoSystemName;
    private final String deviceInfoIpAddress;
    private final NFViewId viewId;
    private final HistoricalNetflowType historicalNetflowType;
    private final ClientServices services;
    private final ObjectWrapper<Controllers> controllers;


    /**
     * All eight arguments are checked for null before any field is set.
     */
    public DashboardHistoricalFrameAction(JMenuItem menuItem, DeviceSerial deviceSerial, String deviceInfoSystemName, String deviceInfoIpAddress, NFViewId viewId, HistoricalNetflowType historicalNetflowType, ClientServices services, ObjectWrapper<Controllers> controllers) {
        ValidationUtils.checkNull(menuItem);
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(deviceInfoSystemName);
        ValidationUtils.checkNull(deviceInfoIpAddress);
        ValidationUtils.checkNull(viewId);
        ValidationUtils.checkNull(historicalNetflowType);
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(controllers);

        this.menuItem = menuItem;
        this.deviceSerial = deviceSerial;
        this.deviceInfoSystemName = deviceInfoSystemName;
        this.deviceInfoIpAddress = deviceInfoIpAddress;
        this.viewId = viewId;
        this.historicalNetflowType = historicalNetflowType;
        this.services = services;
        this.controllers = controllers;
    }


    @Override
    public void actionPerformed(ActionEvent e) {
        // The controller is fetched on each action so the wrapper's current value is used;
        // whatever is registered under NETFLOW_HISTORICAL must be an NFHistoricalController.
        NFHistoricalController historicalController = (NFHistoricalController) controllers.get(Controllers.NETFLOW_HISTORICAL);
        // An open historical frame is checked first, then an open launcher; a new frame is built
        // only when neither is showing.
        if (historicalController.isHistoricalFrameShowing()) {
            historicalController.getHistorialWindow().requestFocus();
        } else if (historicalController.isHistoricalLauncherShowing()) {
            historicalController.getHistoricalLauncher().requestFocus();
        } else {
            HistoricalFrame frame = null;
            // PLAYBACK is the only case that builds a frame, so historicalNetflowType must be
            // PLAYBACK for the steps below to have one.
            switch (historicalNetflowType) {
                case PLAYBACK:
                    frame = FlexFlowPlaybackFrame.setupHistoricalNetflowPanel(deviceSerial, deviceInfoSystemName, deviceInfoIpAddress, services, controllers);
                    break;
                default:
                    break;
            }
            frame.setParentDialog(null);
            // Centring happens before showFrame, so the window first appears in its centred place.
            SDFGUIHelper.centerWindowOnParent(frame);
            frame.showFrame();
        }
    }
}
