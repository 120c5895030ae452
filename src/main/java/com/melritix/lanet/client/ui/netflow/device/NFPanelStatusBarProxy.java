/*
 * Keeps the NetFlow device view's status bar text up to date for one device. Three sources feed
 * it: netflow model events, grab-data and status-bar view events, and device settings changes.
 * Each handler clears or rebuilds two cached strings and then pushes text through setStatusMessage
 * under the NETFLOW_DEVICE_VIEW source. lastDataString describes the last poll that returned data.
 * lastDataAndPollerErrorString holds the combined data and poller-error text, which
 * getStatusMessage passes to NFDeviceStatusMessageUtils together with the controller's paused
 * state. The constructor looks up the device controller before showing the first message, because
 * getStatusMessage reads it.
 */
package com.melritix.lanet.client.ui.netflow.device;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFControllerType;
import com.melritix.lanet.client.core.netflow.controller.NFDeviceController;
import com.melritix.lanet.client.core.netflow.event.NFDeviceStateUpdateEvent;
import com.melritix.lanet.client.core.netflow.event.NFEmptyEvent;
import com.melritix.lanet.client.core.netflow.event.NFEvent;
import com.melritix.lanet.client.core.netflow.status.NFDeviceStatusMessageUtils;
import com.melritix.lanet.client.core.netflow.status.NFStatusStateUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.event.NFGrabDataViewEvent;
import com.melritix.lanet.client.ui.netflow.event.NFStatusBarEvent;
import com.melritix.lanet.client.ui.netflow.event.NFViewEvents;
import com.melritix.lanet.client.ui.netflow.util.NFViewUtils;
import com.melritix.lanet.client.ui.status.StatusMessageSource;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.AlertStoreSampleBaseConfigEvent;
import com.melritix.lanet.commons.core.configmanager.CustomReportBulkEvent;
import com.melritix.lanet.commons.core.configmanager.CustomReportEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigBulkEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.FlowStoreSampleBaseConfigEvent;
import com.melritix.lanet.commons.core.configmanager.GenericNetworkObjectBulkEvent;
import com.melritix.lanet.commons.core.configmanager.GenericNetworkObjectConfigEvent;
import com.melritix.lanet.commons.core.configmanager.IpslaThresholdEvent;
import com.melritix.lanet.commons.core.configmanager.LongTermFlowStoreConfigEvent;
import com.melritix.lanet.commons.core.configmanager.NodeConfigEvent;
import com.melritix.lanet.commons.core.configmanager.ReportScheduleEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.configmanager.SnmpStoreSampleBaseConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SubnetOverrideInterfaceEvent;
import com.melritix.lanet.commons.core.netflow.NFPollIntervals;
import com.melritix.lanet.commons.core.netflow.NetFlowSource;
import com.melritix.lanet.commons.core.netflow.util.NFUtils;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;
import com.melritix.lanet.commons.util.pubsub.view.ViewEvent;
import com.melritix.lanet.commons.util.pubsub.view.ViewSubscriber;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is responsible for setting/updating the status bar text
 * when different messages are received from the netflow controller
 * and the netflow grab data thread.
 */
public class NFPanelStatusBarProxy implements ModelSubscriber, ViewSubscriber, SdfConfigListener {

    private static final Logger LOGGER = LogManager.getLogger();

    private final DeviceSerial deviceSerial;
    private final ClientServices services;
    private final NFDeviceController controller;

    /**
     * An empty value means no data has been described since the last clear; several handlers test
     * for it to decide whether to word a result as a previous interval. Volatile, so a write made
     * by one event thread is seen by the others.
     */
    private volatile String lastDataString = "";
    /**
     * Empty after clearStatusCache, in which case getStatusMessage gets no data or error text to
     * merge into the message.
     */
    private volatile String lastDataAndPollerErrorString = "";

    public NFPanelStatusBarProxy(
            ClientServices services,
            DeviceSerial deviceSerial,
            ConfigModelCache configModelCache,
            SdfConfigManager configManager) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(configModelCache);

        this.deviceSerial = deviceSerial;
        this.services = services;

        // The cast relies on the mediator returning an NFDeviceController for the DEVICE
        // controller type; the controller is later read only to learn whether refreshing is
        // paused.
        controller = (NFDeviceController) this.services.getNFControllerMediator().getController(NFControllerType.DEVICE, deviceSerial);

        // Setting the status message which already known info
        setStatusMessage(getStatusMessage());
    }

    /**
     * Builds the full message from the device's known info, the current paused state and the
     * cached data/error text, so it reflects whatever the last handler stored.
     */
    private String getStatusMessage() {
        return NFDeviceStatusMessageUtils.getStatusMessage(services,
                deviceSerial,
                NFStatusStateUtils.isRefreshingPaused(controller),
                lastDataAndPollerErrorString);
    }

    /**
     * Resetting both strings makes the next message fall back to the default text and stops the
     * next no-data event from being labelled a previous interval.
     */
    private void clearStatusCache() {
        lastDataString = "";
        lastDataAndPollerErrorString = "";
    }

    /**
     * NFDeviceStateUpdateEvent triggers a refresh only when the paused flag flips, since that is
     * the only part of the device state getStatusMessage reads; any other model event type is
     * ignored.
     */
    @Override
    public void update(ModelEvent event) {
        if (event instanceof NFEvent) {
            processNetflowEvent((NFEvent) event);
        } else if (event instanceof NFEmptyEvent) {
            processNetflowEmptyEvent((NFEmptyEvent) event);
        } else if (event instanceof NFDeviceStateUpdateEvent) {
            NFDeviceStateUpdateEvent updateEvent = (NFDeviceStateUpdateEvent) event;

            if (updateEvent.getPreviousState().isPaused() != updateEvent.getNewState().isPaused()) {
                setStatusMessage(getStatusMessage());
            }
        }
    }

    /**
     * Clears the cached status and shows either the event's message or,
     * if it is empty, the default status message.
     *
     * @param event instance of the NFEmptyEvent class.
     */
    private void processNetflowEmptyEvent(NFEmptyEvent event) {
        clearStatusCache();
        if ("".equals(event.getMessage())) {
            // use default message
            setStatusMessage(getStatusMessage());
        } else {
            // clear the status bar of all prior static messages that we have added
            setStatusMessage(event.getMessage());
        }
    }

    /**
     * The two checks are separate ifs rather than else-if, so an event that is both types would be
     * handled twice.
     */
    @Override
    public void update(ViewEvent event) {
        if (event instanceof NFGrabDataViewEvent) {
            processNetflowGrabDataAvailableEvent((NFGrabDataViewEvent) event);
        }
        if (event instanceof NFStatusBarEvent) {
            processNetflowStatusBarEvent((NFStatusBarEvent) event);
        }
    }

    /**
     * @param netflowEvent instance of the NFEvent class.
     */
    private void processNetflowEvent(NFEvent netflowEvent) {
        // A null task return clears the cache but pushes no new text, so the status bar keeps
        // showing its previous message until another event arrives.
        if (netflowEvent.getTaskReturn() == null) {
            // no status to set
            clearStatusCache();
        } else {
            boolean hasData = netflowEvent.getTaskReturn().hasPollCountData();
            boolean hasFlows = netflowEvent.getTaskReturn().getNetFlowEntries().size() > 0;

            long pollingInterval = NFViewUtils.getPollingInterval(services, deviceSerial);

            boolean isPreviousInterval = netflowEvent.getTaskReturn().hasQueriedPreviousInterval();
            NetFlowSource flowSource = netflowEvent.getTaskReturn().getNetFlowSource();
            String pollingError = netflowEvent.getTaskReturn().getPollingError();
            // The literal "No error" is turned into null so the message builder only ever receives
            // real error text.
            if (pollingError != null && pollingError.equals("No error")) {
                pollingError = null;
            }
            long startTime = netflowEvent.getTaskReturn().getStartTime();
            long endTime = netflowEvent.getTaskReturn().getEndTime();
            boolean isMonitorOnlyDevice = NFViewUtils.isMonitorOnlyDevice(services, deviceSerial);
            // A previous-interval query that found no flows, with no data shown yet, has nothing
            // earlier to call previous. The time range is then recomputed by
            // NFUtils.getStartAndEndTime from endTime plus the polling interval (endTime 1000 with
            // a 60 interval passes 1060), and the result is treated as a current interval.
            if (isPreviousInterval && !hasFlows) {
                if ("".equals(lastDataString)) {
                    Pair<Long, Long> timeRange = NFUtils.getStartAndEndTime(endTime + pollingInterval, pollingInterval, NFPollIntervals.DEVICE_INTERVAL);
                    isPreviousInterval = false;
                    startTime = timeRange.getFirst();
                    endTime = timeRange.getSecond();
                }
            }

            int numberOfFlows = netflowEvent.getTaskReturn().getNetFlowEntries().size();
            long totalAvailableFlows = netflowEvent.getTaskReturn().getTotalDataAvailable();
            boolean hasTotalCountSucceeded = netflowEvent.getTaskReturn().hasTotalCountSucceeded();

            // Without poll count data the cache is cleared, except for MIB sources, where the last
            // data string is kept so later messages can still refer to it.
            if (!hasData) {
                if (flowSource != NetFlowSource.MIB) {
                    clearStatusCache();
                }
            } else {
                // Record the last data flow
                lastDataString = NFDeviceStatusMessageUtils.getDeviceDataString(flowSource,
                        isPreviousInterval,
                        isMonitorOnlyDevice,
                        startTime,
                        endTime,
                        numberOfFlows,
                        totalAvailableFlows,
                        hasTotalCountSucceeded);
            }

            // The combined string is rebuilt on every non-null result, and lastDataString is
            // passed in so that an empty or failed poll can still mention the data shown earlier.
            boolean isPaused = NFStatusStateUtils.isRefreshingPaused(controller);
            lastDataAndPollerErrorString = NFDeviceStatusMessageUtils.getDataAndPollerErrorStatusMessage(services,
                    deviceSerial,
                    hasData,
                    hasFlows,
                    flowSource,
                    isPreviousInterval,
                    startTime,
                    endTime,
                    pollingError,
                    isPaused,
                    lastDataString);
            setStatusMessage(getStatusMessage());
        }
    }

    /**
     * This method processes a status bar event when no data
     * is available. The status bar is updated so the user knows
     * which time range was searched, marking it as a previous
     * interval if data has already been shown.
     *
     * @param event instance of the NFGrabDataViewEvent class.
     */
    private void processNetflowGrabDataAvailableEvent(NFGrabDataViewEvent event) {
        // Only DEVICE_RECEIVED_NO_DATA is acted on. The searched range counts as a previous
        // interval exactly when some data has been described since the last clear, which lets the
        // message tell the user the older data is still on screen.
        if (event.getType() == NFViewEvents.DEVICE_RECEIVED_NO_DATA) {
            boolean hasData = false;
            boolean hasFlows = false;

            boolean isPreviousInterval = !"".equals(lastDataString);

            NetFlowSource flowSource = event.getTaskReturn().getNetFlowSource();
            String pollingError = event.getTaskReturn().getPollingError();
            long startTime = event.getTaskReturn().getStartTime();
            long endTime = event.getTaskReturn().getEndTime();
            boolean isPaused = NFStatusStateUtils.isRefreshingPaused(controller);
            lastDataAndPollerErrorString = NFDeviceStatusMessageUtils.getDataAndPollerErrorStatusMessage(services,
                    deviceSerial,
                    hasData,
                    hasFlows,
                    flowSource,
                    isPreviousInterval,
                    startTime,
                    endTime,
                    pollingError,
                    isPaused,
                    lastDataString);
            setStatusMessage(getStatusMessage());
        }
    }

    /**
     * Appends a full stop when the message lacks one and, if data was shown earlier, a note about
     * it: "Query failed" with lastDataString "X" becomes "Query failed.  Showing previous X". The
     * caches are left unchanged.
     */
    private void processNetflowStatusBarEvent(NFStatusBarEvent event) {
        if (event.getType() == NFViewEvents.STATUS_BAR_MESSAGE) {
            StringBuilder statusMessage = new StringBuilder();
            statusMessage.append(event.getMessage());
            if (!event.getMessage().endsWith(".")) {
                statusMessage.append(".");
            }

            boolean hasPreviousData = !"".equals(lastDataString);
            if (hasPreviousData) {
                statusMessage.append("  Showing previous ").append(lastDataString);
            }

            setStatusMessage(statusMessage.toString());
        }
    }

    /**
     * Apart from the two device settings callbacks, the SdfConfigListener callbacks from here down
     * do nothing for this view.
     */
    @Override
    public void nodeConfigEvent(NodeConfigEvent event) {
        // Nothing to do
    }

    @Override
    public void deviceConfigEvent(DeviceConfigEvent event) {
        // Only settings changes for this proxy's own device are handled; all other device config
        // events are ignored.
        if (DeviceConfigEvent.Type.DEVICE_SETTINGS_CHANGED == event.getType() && event.getSerial().equals(deviceSerial)) {
            updateStatusMessage(event.getDeviceInfo(),
                    event.getOldDeviceSettings(),
                    event.getDeviceSettings());
        }
    }

    @Override
    public void deviceConfigBulkEvent(DeviceConfigBulkEvent event) {
        // For a bulk change, the info and the old and new settings are looked up by this device's
        // serial, so the single-device path is reused.
        if (DeviceConfigBulkEvent.Type.DEVICE_SETTINGS_CHANGED == event.getType()
            && event.getSerials().contains(deviceSerial)) {
            updateStatusMessage(event.getDeviceInfo(deviceSerial),
                    event.getOldDeviceSettings(deviceSerial),
                    event.getDeviceSettings(deviceSerial));
        }
    }

    @Override
    public void genericNetworkObjectConfigEvent(GenericNetworkObjectConfigEvent event) {
        // Nothing to do
    }

    @Override
    public void genericNetworkObjectConfigBulkEvent(GenericNetworkObjectBulkEvent event) {
        // Nothing to do
    }

    @Override
    public void flowStoreSampleBaseConfigEvent(FlowStoreSampleBaseConfigEvent event) {
        // nothing to do
    }

    @Override
    public void longTermFlowStoreConfigEvent(LongTermFlowStoreConfigEvent event) {
        // nothing to do
    }

    @Override
    public void alertStoreSampleBaseConfigEvent(AlertStoreSampleBaseConfigEvent event) {
        // nothing to do
    }

    @Override
    public void snmpStoreSampleBaseConfigEvent(SnmpStoreSampleBaseConfigEvent event) {
        // nothing to do
    }

    @Override
    public void customReportEvent(CustomReportEvent event) {
        // nothing to do
    }

    @Override
    public void customReportBulkEvent(CustomReportBulkEvent event) {
        // nothing to do
    }

    @Override
    public void ipslaThresholdEvent(IpslaThresholdEvent event) {
    }

    @Override
    public void reportScheduleEvent(ReportScheduleEvent event) {
    }

    @Override
    public void subnetOverrideInterfaceEvent(SubnetOverrideInterfaceEvent event) {
    }

    /**
     * The cache is cleared on every settings change. The text is rebuilt only when the poll
     * interval or polling type changed, or when netflow polling went from effectively enabled to
     * disabled or the reverse. Otherwise the old text stays until the next event.
     */
    private void updateStatusMessage(DeviceInfo deviceInfo, DeviceSettings oldSettings, DeviceSettings newSettings) {
        clearStatusCache();
        if (newSettings.getPollInterval() != oldSettings.getPollInterval() ||
                newSettings.getNetflowPollingType() != oldSettings.getNetflowPollingType()) {
            // need to recalculate the status Message
            setStatusMessage(getStatusMessage());
        } else if (NFStatusStateUtils.isNetflowPollingEffectivelyEnabled(deviceInfo, oldSettings) != NFStatusStateUtils.isNetflowPollingEffectivelyEnabled(deviceInfo, newSettings)) {
            // we might have to recalculate the device string
            setStatusMessage(getStatusMessage());
        }
    }

    /**
     * Every handler goes through this one call, so all text from this proxy lands under the same
     * status source and replaces what it showed before.
     */
    private void setStatusMessage(String message) {
        services.getStatusMessageManager().setStatusMessage(StatusMessageSource.NETFLOW_DEVICE_VIEW, message);
    }
}
