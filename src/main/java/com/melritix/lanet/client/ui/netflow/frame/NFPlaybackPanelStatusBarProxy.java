package com.melritix.lanet.client.ui.netflow.frame;

import com.melritix.lanet.client.core.netflow.event.NFEmptyEvent;
import com.melritix.lanet.client.core.netflow.event.NFEvent;
import com.melritix.lanet.client.ui.bar.NFPlaybackStatusBar;
import com.melritix.lanet.client.ui.netflow.event.NFStatusBarEvent;
import com.melritix.lanet.client.ui.netflow.event.NFViewEvents;
import com.melritix.lanet.commons.core.netflow.NetFlowSource;
import com.melritix.lanet.commons.core.netflow.util.NFFormats;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;
import com.melritix.lanet.commons.util.pubsub.view.ViewEvent;
import com.melritix.lanet.commons.util.pubsub.view.ViewSubscriber;

import javax.swing.SwingUtilities;

/**
 * The class <b>NFPlaybackPanelStatusBarProxy</b> is responsible of updating the statusBar
 * in the bottom of the panel playback window depending on the
 * netflow event that is fired by the Playback Controller.
 *
 */
public class NFPlaybackPanelStatusBarProxy implements ModelSubscriber, ViewSubscriber {

    /**
     * The <b>netflowPlaybackStatusBar</b> references the NFPlaybackStatusBar
     */
    private final NFPlaybackStatusBar netflowPlaybackStatusBar;

    /**
     * Retrieve the statusBar instance that will be updated based
     * on the netflow event
     *
     * @param netflowPlaybackStatusBar the netflow status bar reference
     */
    public NFPlaybackPanelStatusBarProxy(NFPlaybackStatusBar netflowPlaybackStatusBar) {
        this.netflowPlaybackStatusBar = netflowPlaybackStatusBar;
    }

    /**
     * The method <b>clearStatusBar</b> clear the status from the status bar
     */
    public void clearStatusBar() {
        // Always queued, even on the event thread. The clear therefore lands after status updates
        // that were already queued.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                final NFPlaybackStatusBar bar = netflowPlaybackStatusBar;
                bar.setStatusTextField("");
            }
        });
    }

    /**
     * Update the status based on the <code>ModelEvent</code>
     *
     * @param events the event object that needs processing
     */
    @Override
    public void update(ModelEvent events) {
        // Any other model event leaves the status bar unchanged.
        if (events instanceof NFEvent) {
            processNetflowModelEvent((NFEvent) events);
        } else if (events instanceof NFEmptyEvent) {
            processNetflowEmptyEvent((NFEmptyEvent) events);
        }
    }

    /**
     * Process the netflow empty model <code>NetflowEvent</code>
     *
     * @param events event that needs processing
     */
    private void processNetflowEmptyEvent(final NFEmptyEvent events) {
        // Build netflow status message
        final String finalStatusMessage = events.getMessage();

        // Update the status bar
        if (SwingUtilities.isEventDispatchThread()) {
            NFPlaybackStatusBar bar = netflowPlaybackStatusBar;
            bar.setStatusTextField(finalStatusMessage);
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    NFPlaybackStatusBar bar = netflowPlaybackStatusBar;
                    bar.setStatusTextField(finalStatusMessage);
                }
            });
        }
    }

    /**
     * Process the netflow model <code>NetflowEvent</code>
     *
     * @param netfloweEvent event that needs processing
     */
    private void processNetflowModelEvent(final NFEvent netfloweEvent) {
        int numberOfFlows = (netfloweEvent.getTaskReturn() != null) ? netfloweEvent.getTaskReturn().getNetFlowEntries().size() : 0;

        //
        // Build netflow status message
        //
        String statusMessage = "";

        String strTotalFlows = "";
        // The total is appended only when it differs from the number of flows displayed. If the
        // total count failed, a "not available" note is shown instead.
        if ((netfloweEvent.getTaskReturn() != null) && (numberOfFlows != netfloweEvent.getTaskReturn().getTotalDataAvailable())) {
            if (netfloweEvent.getTaskReturn().hasTotalCountSucceeded()) {
                strTotalFlows = " (" + NFFormats.formatIntegerCommas(netfloweEvent.getTaskReturn().getTotalDataAvailable()) + " total)";
            } else {
                strTotalFlows = " (total not available)";
            }
        }

        // Checks run in priority order. First: no poll counts and a zero start or end time.
        // Second: MIB source without poll counts. Otherwise the full summary is built.
        if ((netfloweEvent.getTaskReturn() != null) && !netfloweEvent.getTaskReturn().hasPollCountData() && (netfloweEvent.getTaskReturn().getStartTime() == 0 || netfloweEvent.getTaskReturn().getEndTime() == 0)) {
            statusMessage = "No data available.";
        } else if ((netfloweEvent.getTaskReturn() != null) && (NetFlowSource.MIB == netfloweEvent.getTaskReturn().getNetFlowSource()) && !netfloweEvent.getTaskReturn().hasPollCountData()) {
            statusMessage = "No data received for " + NFResources.getFormattedDateTimeRange(netfloweEvent.getTaskReturn().getStartTime(), netfloweEvent.getTaskReturn().getEndTime());
        } else if (netfloweEvent.getTaskReturn() != null) {

            // An unknown or null source leaves the type empty, giving "Showing  data for ...".
            String netflowTypeMessage = "";
            if (netfloweEvent.getTaskReturn().getNetFlowSource() != null) {
                if (NetFlowSource.MIB == netfloweEvent.getTaskReturn().getNetFlowSource()) {
                    netflowTypeMessage = "MIB";
                } else if (NetFlowSource.COLLECTOR == netfloweEvent.getTaskReturn().getNetFlowSource()) {
                    netflowTypeMessage = "collector";
                }
            }
            // Example: "Showing collector data for <range>:  500 flows displayed (<formatted
            // 12345> total)."
            statusMessage = "Showing " + netflowTypeMessage + " data for " + NFResources.getFormattedDateTimeRange(netfloweEvent.getTaskReturn().getStartTime(), netfloweEvent.getTaskReturn().getEndTime()) + ":  " + NFFormats.formatIntegerCommas(numberOfFlows) + " flows displayed" + strTotalFlows + ".";
        }

        final String finalStatusMessage = statusMessage;

        // Update the status bar
        if (SwingUtilities.isEventDispatchThread()) {
            NFPlaybackStatusBar bar = netflowPlaybackStatusBar;
            bar.setStatusTextField(finalStatusMessage);
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    NFPlaybackStatusBar bar = netflowPlaybackStatusBar;
                    bar.setStatusTextField(finalStatusMessage);
                }
            });
        }
    }

    /**
     * Update the Netflow from a ViewEvent
     *
     * @param events the events from which to update the netflow
     */
    @Override
    public void update(ViewEvent events) {
        if (events instanceof NFStatusBarEvent) {
            processNetflowStatusBarEvent((NFStatusBarEvent) events);
        }
    }

    /**
     * Process a playback status bar message event
     *
     * @param events the events to process
     */
    private void processNetflowStatusBarEvent(NFStatusBarEvent events) {
        // Only PLAYBACK_STATUS_BAR_MESSAGE events change the text; other status bar event types
        // are ignored.
        if (events.getType() == NFViewEvents.PLAYBACK_STATUS_BAR_MESSAGE) {
            // Update the status bar
            final String statusMessage = events.getMessage();

            if (SwingUtilities.isEventDispatchThread()) {
                NFPlaybackStatusBar bar = netflowPlaybackStatusBar;
                bar.setStatusTextField(statusMessage);
            } else {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        NFPlaybackStatusBar bar = netflowPlaybackStatusBar;
                        bar.setStatusTextField(statusMessage);
                    }
                });
            }
        }
    }
}
