/*
 * Keeps one playback window for a device's historical flow data and rebuilds its contents on
 * demand. Both setupHistoricalNetflowPanel overloads validate their input, fetch the shared
 * instance and pass it to setupPanel. setupPanel stores the services and controllers, then either
 * focuses a window that is already visible or rebuilds the playback panel and status bar and
 * subscribes a status-bar proxy to the device's playback controller. Closing runs two listeners:
 * the frame hides itself, notifies the historical controller, saves view settings and reopens any
 * parent dialog, while an adapter closes the panel, clears the status bar, saves settings and
 * disposes the window. The instance outlives dispose, so a later setup call rebuilds it.
 */
package com.melritix.lanet.client.ui.netflow.frame;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFControllerMediator;
import com.melritix.lanet.client.core.netflow.controller.NFControllerType;
import com.melritix.lanet.client.core.netflow.controller.NFPlaybackController;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.bar.NFPlaybackStatusBar;
import com.melritix.lanet.client.ui.netflow.NFViewSettingsManager;
import com.melritix.lanet.client.ui.netflow.device.FlexFlowPlaybackPanel;
import com.melritix.lanet.client.ui.netflow.device.HistoricalNetflowType;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.util.pubsub.Controllers;
import com.melritix.lanet.commons.util.pubsub.ObjectWrapper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Date;

/**
 * Extends HistoricalFrame, which supplies the view id, the controllers field, PREFERRED_SIZE,
 * closeFrame and openParentDialog.
 */
@SuppressWarnings("serial")
public class FlexFlowPlaybackFrame extends HistoricalFrame implements WindowListener {

    /**
     * The variable <b>theInstance</b> is the single instance of this class (for singleton pattern)
     */
    private static FlexFlowPlaybackFrame theInstance;

    /**
     * The panel holding the netflow data
     */
    private FlexFlowPlaybackPanel playbackPlanel;

    /**
     * The status bar panel that appears at the bottom of this frame
     */
    private NFPlaybackStatusBar playbackStatusBar;

    /**
     * Replaced on each rebuild; the closing adapter reads this field when it runs, so it clears
     * the status bar of the latest build.
     */
    private NFPlaybackPanelStatusBarProxy statusBarProxy;

    /**
     * Created once and kept across rebuilds, so the adapter is registered only once on this reused
     * instance.
     */
    private WindowAdapter windowAdapter = null;

    /**
     * Set on every setupPanel call, even when the window is already visible; both closing paths
     * use it to save view settings and skip that step when it is null.
     */
    private ClientServices clientServices;

    /**
     * The width matches PREFERRED_SIZE (980x625), so only the height can shrink below its
     * preferred value.
     */
    private static final Dimension MIN_SIZE = new Dimension(980, 480);

    // **************************************************************
    // Constructors

    private FlexFlowPlaybackFrame() {
        super(NFViewId.getInstance(NFViewId.Type.HISTORICAL_PLAYBACK));
        addWindowListener(this);
    }

    /**
     * The method <b>getInstance</b> returns the instance of this class for singleton implementation.
     *
     * @return the instance of this frame
     */
    public static synchronized FlexFlowPlaybackFrame getInstance() {
        if (FlexFlowPlaybackFrame.theInstance == null) {
            FlexFlowPlaybackFrame.theInstance = new FlexFlowPlaybackFrame();
        }
        return FlexFlowPlaybackFrame.theInstance;
    }

    @Override
    public HistoricalNetflowType getHistoricalNetflowType() {
        return HistoricalNetflowType.PLAYBACK;
    }

    @Override
    public void setupPanel(DeviceSerial deviceSerial, String deviceInfoSystemName, String deviceInfoIpAddress,
                           final Date initialDate, ClientServices clientServices, ObjectWrapper<Controllers> controllers) {
        // Only these four arguments are checked here; the static overloads also reject a null
        // controllers wrapper before calling in.
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkEmptyString(deviceInfoSystemName);
        ValidationUtils.checkEmptyString(deviceInfoIpAddress);
        ValidationUtils.checkNull(clientServices);

        this.clientServices = clientServices;
        this.controllers = controllers;
        // A visible window keeps its current panel and device and is only focused, although the
        // services and controllers stored above are still replaced.
        if (isVisible()) {
            requestFocus();
            return;
        }

        // Past this point the window is not visible (never shown, or disposed), so its contents
        // are rebuilt from scratch.
        getContentPane().removeAll();
        setLayout(new BorderLayout());
        setIconImage(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/historical_base_48x48.png").getImage());
        setTitle(HistoricalNetflowType.PLAYBACK.getDisplayName() + " of " + deviceInfoSystemName);
        setMinimumSize(MIN_SIZE);
        setPreferredSize(PREFERRED_SIZE);

        playbackPlanel = new FlexFlowPlaybackPanel(this, deviceSerial, deviceInfoSystemName, deviceInfoIpAddress, initialDate, clientServices, controllers);
        getContentPane().add(playbackPlanel);
        pack();

        // Hook up window adapter to clean up on window close
        if (windowAdapter == null) {
            // The adapter reads playbackPlanel, statusBarProxy and clientServices from fields at
            // close time, so it acts on whatever the latest rebuild stored.
            windowAdapter = new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent we) {
                    FlexFlowPlaybackFrame.this.playbackPlanel.close();
                    statusBarProxy.clearStatusBar();
                    if (FlexFlowPlaybackFrame.this.clientServices != null) {
                        NFViewSettingsManager viewSettingsManager = FlexFlowPlaybackFrame.this.clientServices.getNFViewSettingsManager();
                        viewSettingsManager.persistSettings();
                    }
                    // After dispose, isVisible returns false, so the next setupPanel call on this
                    // same instance takes the rebuild path.
                    dispose();
                }
            };
            addWindowListener(windowAdapter);
        }

        // Set up the GUI's status bar
        playbackStatusBar = new NFPlaybackStatusBar();
        // Placed at the bottom edge, below the playback panel, which was added without a
        // constraint and so fills the centre.
        getContentPane().add(playbackStatusBar, BorderLayout.PAGE_END);

        // Add listener to receive messages with the status bar
        statusBarProxy = new NFPlaybackPanelStatusBarProxy(playbackStatusBar);
        // The playback controller is looked up by type and device serial; subscribing the proxy
        // lets that controller's events set the status bar text.
        NFControllerMediator netflowMediator = (NFControllerMediator) controllers.get(Controllers.NETFLOW_MEDIATOR);
        NFPlaybackController netflowPlaybackController = (NFPlaybackController) netflowMediator.getController(NFControllerType.HISTORICAL_PLAYBACK, deviceSerial);
        netflowPlaybackController.addSubscriber(statusBarProxy);
    }

    public static FlexFlowPlaybackFrame setupHistoricalNetflowPanel(DeviceSerial deviceSerial,
                                                                    String deviceInfoSystemName,
                                                                    String deviceInfoIpAddress,
                                                                    ClientServices clientServices,
                                                                    ObjectWrapper<Controllers> controllers) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkEmptyString(deviceInfoSystemName);
        ValidationUtils.checkEmptyString(deviceInfoIpAddress);
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(controllers);

        FlexFlowPlaybackFrame newFrame = getInstance();
        // Playback starts at the time service's current date.
        newFrame.setupPanel(deviceSerial, deviceInfoSystemName, deviceInfoIpAddress, clientServices.getTimeService().getCurrentDate(), clientServices, controllers);
        return newFrame;
    }

    public static FlexFlowPlaybackFrame setupHistoricalNetflowPanel(DeviceSerial deviceSerial,
                                                                    String deviceInfoSystemName,
                                                                    String deviceInfoIpAddress,
                                                                    Date initialDate,
                                                                    ClientServices clientServices,
                                                                    ObjectWrapper<Controllers> controllers) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkEmptyString(deviceInfoSystemName);
        ValidationUtils.checkEmptyString(deviceInfoIpAddress);
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(controllers);

        FlexFlowPlaybackFrame newFrame = getInstance();
        // Playback starts at the caller's date, which is not null-checked here or in setupPanel.
        newFrame.setupPanel(deviceSerial, deviceInfoSystemName, deviceInfoIpAddress, initialDate, clientServices, controllers);
        return newFrame;
    }

    @Override
    public void windowClosing(WindowEvent windowEvent) {
        // closeFrame hides the window and tells the historical controller it is no longer showing;
        // the parent dialog, if one was set, is reopened last.
        closeFrame();
        if (clientServices != null) {
            NFViewSettingsManager viewSettingsManager = clientServices.getNFViewSettingsManager();
            viewSettingsManager.persistSettings();
        }
        openParentDialog();
    }

    /**
     * The remaining WindowListener callbacks do nothing; closing work is done in windowClosing and
     * in the adapter from setupPanel.
     */
    @Override
    public void windowDeactivated(WindowEvent windowEvent) {
        // nothing
    }

    @Override
    public void windowDeiconified(WindowEvent windowEvent) {
        // nothing
    }

    @Override
    public void windowIconified(WindowEvent windowEvent) {
        // nothing
    }

    @Override
    public void windowOpened(WindowEvent windowEvent) {
        // nothing
    }

    @Override
    public void windowClosed(WindowEvent windowEvent) {
        // nothing
    }

    @Override
    public void windowActivated(WindowEvent windowEvent) {
        // nothing
    }

}
