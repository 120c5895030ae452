/*
 * Keeps the state of the historical report screens: which report and launcher windows are held and
 * which device is selected. Report type and date are read from the model on demand. The "showing"
 * checks only test whether a window reference is held.
 */
package com.melritix.lanet.client.core.netflow.controller;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.command.factory.NFCommandFactory;
import com.melritix.lanet.client.core.netflow.event.NFHistoricalStateBean;
import com.melritix.lanet.client.core.netflow.model.NFHistoricalModel;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.remote.netflow.request.NFRequest;

import java.awt.Window;

public class NFHistoricalController extends NFControllerImpl<NFHistoricalModel> {
    private Window historicalFrame;
    private Window historicalLauncherFrame;
    /**
     * Stays null until setSelectedDeviceSerial is called. No method here resets it, so once it is
     * set, hasSelectedDeviceSerial stays true.
     */
    private DeviceSerial selectedDeviceSerial;

    public NFHistoricalController(
            NFCommandFactory<? extends NFController, NFHistoricalModel, NFRequest> factory, NFHistoricalModel model) {
        super(new DeviceSerial(""), model, factory);
    }

    /**
     * Builds a new bean from the model's current report type and date on each call.
     */
    public NFHistoricalStateBean getHistoricalState() {
        NFHistoricalModel model = getModel();
        return new NFHistoricalStateBean(model.getHistoricalReportType(), model.getReportDate());
    }

    public void setHistoricalWindowShowing(Window historicalFrame) {
        ValidationUtils.checkNull(historicalFrame);
        this.historicalFrame = historicalFrame;
    }

    public Window getHistorialWindow() {
        return historicalFrame;
    }

    /**
     * After this, isHistoricalFrameShowing returns false until a window is set again.
     */
    public void clearHistoricalWindow() {
        historicalFrame = null;
    }

    public boolean isHistoricalFrameShowing() {
        return historicalFrame != null ? true : false;
    }

    public void setHistoricalLauncherShowing(Window historicalLauncherFrame) {
        ValidationUtils.checkNull(historicalLauncherFrame);
        this.historicalLauncherFrame = historicalLauncherFrame;
    }

    public Window getHistoricalLauncher() {
        return historicalLauncherFrame;
    }

    public boolean isHistoricalLauncherShowing() {
        return historicalLauncherFrame != null ? true : false;
    }

    /**
     * After this, isHistoricalLauncherShowing returns false until a launcher is set again.
     */
    public void clearHistoricalLauncher() {
        this.historicalLauncherFrame = null;
    }

    public void setSelectedDeviceSerial(DeviceSerial selectedDeviceSerial) {
        ValidationUtils.checkNull(selectedDeviceSerial);
        this.selectedDeviceSerial = selectedDeviceSerial;
    }

    public DeviceSerial getSelectedDeviceSerial() {
        return selectedDeviceSerial;
    }

    public boolean hasSelectedDeviceSerial() {
        return getSelectedDeviceSerial() != null ? true : false;
    }
}
