package com.melritix.lanet.client.ui.netflow.frame;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFHistoricalController;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.device.HistoricalNetflowType;
import com.melritix.lanet.client.ui.netflow.event.NFHistoricalReportViewStateEvent;
import com.melritix.lanet.client.ui.netflow.event.NFViewEvents;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.util.pubsub.Controllers;
import com.melritix.lanet.commons.util.pubsub.ObjectWrapper;
import com.melritix.lanet.commons.util.pubsub.view.ViewEvent;

import java.awt.Dimension;
import java.awt.event.WindowListener;
import java.util.Date;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * <code>HistoricalFrame</code> extends JFrame and declares the methods
 * each class that wants to use a playback (historical) panel will need to
 * implement. In practice, this frame is extended by {@link com.melritix.lanet.client.ui.netflow.frame.FlexFlowPlaybackFrame}.
 *
 * It contains the logic to reopen a parent-dialog when closing a window, the size of the frames
 * and manipulates a default {@link NFViewId} for the implementing class.
 *
 */
@SuppressWarnings("serial")
public abstract class HistoricalFrame extends JFrame implements WindowListener {

    /**
     * Shared preferred size for subclasses; FlexFlowPlaybackFrame applies it in setupPanel.
     */
    protected static final Dimension PREFERRED_SIZE = new Dimension(980, 625);

    private JDialog dialog = null;

    /**
     * Set by subclasses during setup. While null, showFrame and closeFrame send no events.
     */
    protected ObjectWrapper<Controllers> controllers;

    private final NFViewId viewId;

    public abstract HistoricalNetflowType getHistoricalNetflowType();

    public HistoricalFrame(final NFViewId viewId) {
        ValidationUtils.checkNull(viewId);
        this.viewId = viewId;
    }

    /**
     * Set up the panel that implements this class with the required elements (device configuration, data...)
     */
    public abstract void setupPanel(DeviceSerial deviceSerial,
                                    String deviceInfoSystemName,
                                    String deviceInfoIpAddress,
                                    Date initialDate,
                                    ClientServices clientServices,
                                    ObjectWrapper<Controllers> controllers);

    /**
     * Set the parent dialog that must be provided to get back to a consistent state when the current frame closes. (see windowClosing method)
     */
    public void setParentDialog(JDialog dialog) {
        this.dialog = dialog;
    }

    public JDialog getParentDialog() {
        return dialog;
    }

    public boolean hasParentDialog() {
        if (dialog == null)
            return false;
        else
            return true;
    }

    /**
     * Open the parent-dialog (set using setParentDialog)
     */
    public void openParentDialog() {
        // With no parent dialog set, nothing is reopened.
        if (hasParentDialog())
            dialog.setVisible(true);
    }

    /**
     * Set the window to be visible and send a message to listeners.
     */
    public void showFrame() {
        // The frame is made visible before listeners are told it is open.
        this.setVisible(true);
        fireWindowEvent(true);
    }

    /**
     * Close the window and send a message to the listeners
     */
    public void closeFrame() {
        this.setVisible(false);
        fireWindowEvent(false);
    }

    /**
     * Requires the NETFLOW_HISTORICAL entry to be an NFHistoricalController. Subscribers get the
     * state event first, then the controller records this frame as showing or clears it.
     */
    private void fireWindowEvent(boolean isWindowOpen) {
        if (controllers != null) {
            ViewEvent event = new NFHistoricalReportViewStateEvent(this, NFViewEvents.HISTORICAL_REPORT_WINDOW_STATE, viewId, isWindowOpen);
            NFHistoricalController controller = (NFHistoricalController) controllers.get(Controllers.NETFLOW_HISTORICAL);
            controller.updateViewSubscribers(event);

            if (isWindowOpen) {
                controller.setHistoricalWindowShowing(this);
            } else {
                controller.clearHistoricalWindow();
            }
        }
    }

    public NFViewId getViewId() {
        return viewId;
    }

}
