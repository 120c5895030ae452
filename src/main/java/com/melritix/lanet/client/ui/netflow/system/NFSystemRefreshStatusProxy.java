/*
 * Tracks the progress and outcome of a system netflow refresh and turns that state into one status
 * line, which it sends to the status message manager under the netflow system view source. A
 * refresh begins with reset, which stores how many devices are expected, which are hidden and the
 * data time, and clears every counter and filter flag. The add and update methods then record
 * device outcomes, interface filter problems or server progress, and most of them rebuild the text
 * with getStatusMessage and send it. A disabled instance still builds messages but sends none, and
 * text set through setMessage replaces the built message until it is cleared.
 */
package com.melritix.lanet.client.ui.netflow.system;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.NFViewSettingsChangeListener;
import com.melritix.lanet.client.ui.netflow.NFViewSettingsManager;
import com.melritix.lanet.client.ui.status.StatusMessageSource;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.NFViewSettings;
import com.melritix.lanet.commons.core.netflow.util.NFResources;

import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Formatter;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFSystemRefreshStatusProxy implements NFViewSettingsChangeListener {

    private static final Logger LOGGER = LogManager.getLogger();

    private final ClientServices clientServices;

    private final NFViewSettingsManager viewSettingsManager;

    /**
     * Devices left out of the expected count: haveAllDevicesBeenHandled subtracts their number,
     * and polling-off devices in this set are not counted.
     */
    private volatile Collection<DeviceSerial> hiddenDevices;

    /**
     * Refresh time, formatted once in reset and put before the completed and filter messages.
     */
    private volatile String dataTimestampString;

    /**
     * -1 means no refresh has started yet (the "Click Refresh" message and hasStatusData false),
     * and 0 means there are no devices; device counts are compared against this value minus the
     * hidden devices.
     */
    private volatile int totalDevices;

    private volatile int numDevicesProcessed;

    /**
     * Subset of numDevicesProcessed whose devices had flows, shown as the "from N of M devices"
     * figure.
     */
    private volatile int numDevicesProcessedWithData;

    private volatile int numDevicesNoData;

    private volatile int numDevicesPollingErrors;

    /**
     * A set, so repeated reports for one device count once.
     */
    private volatile Collection<DeviceSerial> devicesWithPollingOff;

    /**
     * Summed by addSuccessfulDeviceStatus, but replaced by the caller's total in
     * addNoDataDeviceStatus and addErrorDeviceStatus.
     */
    private volatile int totalFlows;

    /**
     * Server-side progress percent and its digits after the decimal point; the packaging values
     * below take precedence whenever they are above zero.
     */
    private volatile float serverRefreshPercentDone;

    private volatile int serverRefreshPercentDonePrecision;

    private volatile float serverRefreshPackagingPercentDone;

    private volatile int serverRefreshPackagingPercentDonePrecision;

    private volatile boolean missingHdf5File;

    private volatile boolean hasCanceledRefresh;

    private volatile boolean interfaceFilterDeviceDown;

    private volatile boolean interfaceFilterComponentsMissing;

    private volatile boolean interfaceFilterDeviceNoData;

    private volatile boolean interfaceFilterNoMatchingFlows;

    private volatile boolean interfaceFilterDevicePollingError;

    private volatile boolean interfaceFilterQueryError;

    /**
     * Created on first use by getDateFormat.
     */
    private volatile DateFormat dateFormat;

    private volatile boolean isHistorical = false;

    /**
     * When non-null, getStatusMessage returns it unchanged and ignores all other state.
     */
    private volatile String overrideMessage;

    private volatile boolean unexpectedError;

    private volatile boolean disable;

    private NFSystemRefreshStatusProxy(final ClientServices clientServices, final boolean disable) {
        ValidationUtils.checkNull(clientServices);

        this.clientServices = clientServices;
        this.viewSettingsManager = this.clientServices.getNFViewSettingsManager();
        hiddenDevices = new HashSet<>();

        // Must be set before reset runs, because reset sends a message and a disabled instance
        // must send none.
        this.disable = disable;

        reset();
    }

    public static NFSystemRefreshStatusProxy newInstance(final ClientServices clientServices) {
        return new NFSystemRefreshStatusProxy(clientServices, false);
    }

    public static NFSystemRefreshStatusProxy newDisabledInstance(final ClientServices clientServices) {
        return new NFSystemRefreshStatusProxy(clientServices, true);
    }

    public void disable() {
        disable = true;
    }

    /**
     * Starts a new refresh. For example, with 3 devices and none hidden, the message sent at the
     * end is "Processing flow data...", since no device has been handled and none processed.
     */
    public void reset(final int totalDevices,
                      final Set<DeviceSerial> hiddenDevices,
                      final long refreshTimestamp,
                      final boolean isHistorical) {
        // A null set is rejected before any field changes, so a failed call leaves the previous
        // refresh state intact.
        ValidationUtils.checkNull(hiddenDevices);

        LOGGER.debug("*****Reset called with {} total devices", totalDevices);
        this.isHistorical = isHistorical;

        if (totalDevices < 0) {
            this.totalDevices = 0;
        }
        this.totalDevices = totalDevices;
        dataTimestampString = getDateFormat().format(new Date(refreshTimestamp));
        numDevicesProcessed = 0;
        numDevicesProcessedWithData = 0;
        numDevicesNoData = 0;
        numDevicesPollingErrors = 0;
        devicesWithPollingOff = new HashSet<>();
        // Copied so later changes to the caller's set do not alter the counts.
        this.hiddenDevices = new HashSet<>(hiddenDevices);
        totalFlows = 0;
        hasCanceledRefresh = false;
        interfaceFilterDeviceDown = false;
        interfaceFilterComponentsMissing = false;
        interfaceFilterDeviceNoData = false;
        interfaceFilterNoMatchingFlows = false;
        interfaceFilterDevicePollingError = false;
        interfaceFilterQueryError = false;
        unexpectedError = false;
        serverRefreshPercentDone = 0;
        serverRefreshPercentDonePrecision = 0;
        serverRefreshPackagingPercentDone = 0;
        serverRefreshPackagingPercentDonePrecision = 0;

        craftAndDisplayStatusMessage();
    }

    public void reset(final int totalDevices,
                      final long refreshTimestamp,
                      final boolean isHistorical) {
        reset(totalDevices, new HashSet<>(), refreshTimestamp, isHistorical);
    }

    /**
     * Initial state: the current time from the time service and -1 devices, so the message asks
     * the user to click Refresh.
     */
    private void reset() {
        reset(-1, clientServices.getTimeService().getCurrentTimeMillis(), false);
        totalDevices = -1;
        craftAndDisplayStatusMessage();
    }

    /**
     * Synchronized so that concurrent first calls do not create separate formats.
     */
    public synchronized DateFormat getDateFormat() {
        if (dateFormat == null) {
            dateFormat = NFResources.getDateTimeFormat();
        }
        return dateFormat;
    }

    /**
     * Each call counts one device and adds its flows. For example, calls with 5 flows (has flows)
     * and 0 flows (no flows) leave 2 processed, 1 with data and 5 total flows.
     */
    public void addSuccessfulDeviceStatus(final DeviceSerial deviceSerial,
                                        final int numSystemFlowsAdded,
                                        final boolean deviceHasFlows) {
        numDevicesProcessed++;
        totalFlows += numSystemFlowsAdded;
        if (deviceHasFlows) {
            numDevicesProcessedWithData++;
        }
        craftAndDisplayStatusMessage();
    }

    /**
     * Does not touch numDevicesProcessed; these devices count toward completion only through
     * getNumDevicesPollingOffNotHidden.
     */
    public void addPollingOffDeviceStatus(final DeviceSerial deviceSerial) {
        devicesWithPollingOff.add(deviceSerial);
        craftAndDisplayStatusMessage();
    }

    /**
     * The flow count replaces the running total rather than adding to it.
     */
    public void addNoDataDeviceStatus(final DeviceSerial deviceSerial,
                                    final int totalFlows) {
        numDevicesNoData++;
        this.totalFlows = totalFlows;
        craftAndDisplayStatusMessage();
    }

    public void addErrorDeviceStatus(final DeviceSerial deviceSerial,
                                   final String pollerErrorMsg,
                                   final int totalFlows) {
        numDevicesPollingErrors++;
        this.totalFlows = totalFlows;
        craftAndDisplayStatusMessage();
    }

    public void addCancelRefresh() {
        hasCanceledRefresh = true;
        craftAndDisplayStatusMessage();
    }

    public void addInterfaceFilterDeviceDownStatus() {
        interfaceFilterDeviceDown = true;
        craftAndDisplayStatusMessage();
    }

    public void addInterfaceFilterComponentsMissingStatus() {
        interfaceFilterComponentsMissing = true;
        craftAndDisplayStatusMessage();
    }

    public void addInterfaceFilterNoDataStatus() {
        interfaceFilterDeviceNoData = true;
        craftAndDisplayStatusMessage();
    }

    public void addInterfaceFilterNoMatchingFlowsStatus() {
        interfaceFilterNoMatchingFlows = true;
        craftAndDisplayStatusMessage();
    }

    /**
     * Also marks the filter device as having no data; because the polling error branch comes
     * earlier in getStatusMessage, its text is the one shown.
     */
    public void addInterfaceFilterPollingErrorStatus() {
        interfaceFilterDevicePollingError = true;
        interfaceFilterDeviceNoData = true;
        craftAndDisplayStatusMessage();
    }

    /**
     * Also marks no data, so doesInterfaceFilterDeviceHaveData reports false.
     */
    public void addInterfaceFilterQueryError() {
        interfaceFilterQueryError = true;
        interfaceFilterDeviceNoData = true;
        craftAndDisplayStatusMessage();
    }

    /**
     * Only sets the flag without sending anything; the error text appears on the next message that
     * is built.
     */
    public void addUnexpectedError() {
        unexpectedError = true;
    }

    /**
     * Reads the current system view settings on every call, so the merged or unmerged label
     * follows live settings.
     */
    private boolean shouldUseMergedFlows() {
        return this.viewSettingsManager.getViewSettings(NFViewId.getInstance(NFViewId.Type.SYSTEM)).shouldUseMergedFlows();
    }

    public boolean isInterfaceFilterDeviceDown() {
        return interfaceFilterDeviceDown;
    }

    public boolean areInterfaceFilterComponentsMissing() {
        return interfaceFilterComponentsMissing;
    }

    private boolean isInterfaceFilterQueryError() {
        return interfaceFilterQueryError;
    }

    public boolean doesInterfaceFilterDeviceHaveData() {
        return !interfaceFilterDeviceNoData;
    }

    private boolean doesInterfaceFilterHaveMatchingData() {
        return !interfaceFilterNoMatchingFlows;
    }

    public boolean isInterfaceFilterDevicePollingError() {
        return interfaceFilterDevicePollingError;
    }

    /**
     * The disabled check comes first, so a null message is rejected only when the instance is
     * enabled.
     */
    private void fireNetflowStatusMessageEvent(final String statusMessage) {
        if (disable) {
            return;
        }
        if (statusMessage == null) {
            throw new IllegalArgumentException("statusMessage cannot be null");
        }
        clientServices.getStatusMessageManager().setStatusMessage(StatusMessageSource.NETFLOW_SYSTEM_VIEW, statusMessage);
    }

    /**
     * Cases are checked in a fixed priority: override text, no refresh, no devices, unexpected
     * error, interface filter problems, and then normal progress or results.
     */
    public String getStatusMessage() {
        if (overrideMessage != null) {
            return overrideMessage;
        }

        final boolean allDevicesHandled = haveAllDevicesBeenHandled();

        final StringBuilder statusMessage = new StringBuilder();
        if (totalDevices < 0) {
            statusMessage.append("Click Refresh to view flow information.");
        } else if (totalDevices == 0) {
            statusMessage.append("There are no devices from which to get flow data.");
        } else if (unexpectedError) {
            statusMessage.append("An unexpected error occurred. Check the log for more details.");
        } else if (isInterfaceFilterDeviceDown()) {
            statusMessage.append("Refreshed at ").append(dataTimestampString).append(": ");
            statusMessage.append("Unable to filter flow data due to polling being turned off on the device specified for interface filtering. Turn on polling for the device and try again.");
        } else if (areInterfaceFilterComponentsMissing()) {
            statusMessage.append("Refreshed at ").append(dataTimestampString).append(": ");
            statusMessage.append("Unable to filter flow data due to a non-existant device or interface specified for interface filtering. Check your filter settings and try again.");
        } else if (isInterfaceFilterDevicePollingError()) {
            statusMessage.append("Refreshed at ").append(dataTimestampString).append(": ");
            statusMessage.append("Unable to filter flow data due to a polling error on the device specified for interface filtering.");
        } else if (isInterfaceFilterQueryError()) {
            statusMessage.append("Refreshed at ").append(dataTimestampString).append(": ");
            statusMessage.append("Unable to filter flow data due to a polling error on the device specified for interface filtering.");
        } else if (!doesInterfaceFilterDeviceHaveData()) {
            statusMessage.append("Refreshed at ").append(dataTimestampString).append(": ");
            statusMessage.append(isHistorical ? "Unable to filter flow data since no data has been collected" +
                    " for a device specified for interface filtering." : "Unable to filter flow data since not enough data has been collected" +
                    " for a device specified for interface filtering.");
        } else if (!doesInterfaceFilterHaveMatchingData()) {
            statusMessage.append("Refreshed at ").append(dataTimestampString).append(": ");
            statusMessage.append("No flows match flow display filter criteria.");
        } else {
            // The device total comes from the configuration's full device list when it is present,
            // and falls back to totalDevices otherwise; it is used only in the final "of N
            // devices" text.
            final SdfConfigManager configManager = clientServices.getSdfConfigManager();
            int allDeviceCount = totalDevices;
            if (configManager != null) {
                allDeviceCount = configManager.getDeviceSerials().size();
            } else {
                LOGGER.debug("Config manager not present. Unable to get total number of devices.");
            }

            final boolean mergedFlows = shouldUseMergedFlows();
            // Server stage: no device has been processed yet, so the server progress is shown
            // instead.
            if (!allDevicesHandled && numDevicesProcessed == 0 && !hasCanceledRefresh) {
                final Formatter formatter = new Formatter();

                // For example, 42.5 with precision 1 formats with "%.1f" as "Receiving result from
                // server...42.5%".
                if (serverRefreshPackagingPercentDone > 0) {
                    formatter.format("%." + serverRefreshPackagingPercentDonePrecision + "f", serverRefreshPackagingPercentDone);
                    statusMessage.append("Receiving result from server..." + formatter.toString() + "%");
                } else if (serverRefreshPercentDone > 0) {
                    formatter.format("%." + serverRefreshPercentDonePrecision + "f", serverRefreshPercentDone);
                    statusMessage.append("Processing flow data..." + formatter.toString() + "%");
                } else {
                    statusMessage.append("Processing flow data...");
                }
                formatter.close();
            } else if (allDevicesHandled && !hasCanceledRefresh) {
                statusMessage.append("Refreshed at ").append(dataTimestampString).append(": ");
                final int numHiddenDevices = hiddenDevices.size();
                // No flows and no successful device: find out why, from most to least specific.
                if (totalFlows == 0 && numDevicesProcessed == 0) {
                    final int numDevicesPollingOffNotHidden = getNumDevicesPollingOffNotHidden();
                    // For example, with 5 devices, 1 hidden and 4 polling-off devices not hidden,
                    // the text is "No devices have flow polling enabled.  1 hidden device not
                    // checked."
                    if (numDevicesPollingOffNotHidden > 0 &&
                            numDevicesPollingOffNotHidden == (totalDevices - numHiddenDevices)) {
                        statusMessage.append("No devices have flow polling enabled.");
                        if (numHiddenDevices > 0) {
                            statusMessage.append("  ").append(numHiddenDevices).append(" hidden").append(numHiddenDevices == 1 ? " device" : " devices")
                                    .append(" not checked.");
                        }
                    } else if (numDevicesPollingErrors > 0 &&
                            numDevicesPollingErrors == (totalDevices - numHiddenDevices - numDevicesPollingOffNotHidden)) {
                        statusMessage.append("Currently unable to receive valid flow data due to polling errors.");
                        if (numHiddenDevices > 0) {
                            statusMessage.append("  ").append(numHiddenDevices).append(" hidden").append(numHiddenDevices == 1 ? " device" : " devices")
                                    .append(" not checked.");
                        }
                    } else if (numHiddenDevices > 0 && totalDevices == numHiddenDevices) {
                            statusMessage.append("No devices were checked for data since they are hidden in collapsed groups.");
                    } else {
                        statusMessage.append(isHistorical ? "No flow data collected." :
                                "Not enough flow data collected. Please try again after a few more polling cycles have completed.");
                    }
                } else if (totalFlows == 0) {
                    statusMessage.append("No flows match flow display filter criteria.");
                } else {
                    // For example, 12 merged flows from 3 devices out of 10 configured gives "12
                    // flows (merged) displayed.  Showing flow data from 3 of 10 devices."
                    statusMessage.append(totalFlows).append((totalFlows == 1 ? " flow" : " flows")).append(mergedFlows ? " (merged)" : " (unmerged)").append(" displayed.  ")
                            .append("Showing flow data from ").append(numDevicesProcessedWithData).append(" of ")
                            .append(allDeviceCount).append(allDeviceCount == 1 ? " device." : " devices.");
                }
            } else {
                // Some devices are still outstanding, or the refresh was cancelled.
                final int totalDevicesProcessed = numDevicesProcessed + numDevicesPollingErrors + numDevicesNoData + devicesWithPollingOff.size();

                if (hasCanceledRefresh) {
                    statusMessage.append(dataTimestampString).append(" refresh cancelled.");
                } else {

                    // The percentage is used only to log when more devices reported than expected,
                    // for example 6 of 5 giving 120.
                    int pctProcessed = Math.round((float)totalDevicesProcessed / totalDevices * 100f);
                    if (pctProcessed>100) {
                        LOGGER.debug("Unexpected larger number of devices processed: {} instead of {}", totalDevicesProcessed, totalDevices);
                    }

                    statusMessage
                            .append("Drawing flows...  ")
                            .append("Drawing ").append(totalFlows)
                            .append(totalFlows == 1 ? " flow" : " flows").append(mergedFlows ? " (merged)" : " (unmerged)");
                }
            }
        }
        return statusMessage.toString();
    }

    /**
     * Set difference on a copy, so neither stored set changes; for example, polling off on {A, B}
     * with {B} hidden gives 1.
     */
    private int getNumDevicesPollingOffNotHidden() {
        final Collection<DeviceSerial> devicesPollingOffNotHidden = new HashSet<>(devicesWithPollingOff);
        devicesPollingOffNotHidden.removeAll(hiddenDevices);
        return devicesPollingOffNotHidden.size();
    }

    private void craftAndDisplayStatusMessage() {
        fireNetflowStatusMessageEvent(getStatusMessage());
    }

    public void updateSystemRefreshProgress(final float percentDone, final int precision) {
        this.serverRefreshPercentDone = percentDone;
        this.serverRefreshPercentDonePrecision = precision;
        craftAndDisplayStatusMessage();
    }

    public void updateSystemRefreshPackagingProgress(final float percentDone, final int precision) {
        this.serverRefreshPackagingPercentDone = percentDone;
        this.serverRefreshPackagingPercentDonePrecision = precision;
        craftAndDisplayStatusMessage();
    }

    /**
     * A refresh with zero or fewer devices counts as handled. For example, 5 devices, 1 hidden, 2
     * processed, 1 without data and 1 polling-off not hidden give 4 == 4, so the refresh is
     * handled.
     */
    public boolean haveAllDevicesBeenHandled() {
        return totalDevices <= 0 ? true : numDevicesProcessed + numDevicesNoData + numDevicesPollingErrors + getNumDevicesPollingOffNotHidden()
                == (totalDevices - hiddenDevices.size());
    }

    /**
     * False only in the state from the private reset, before any refresh has given a device count.
     */
    public boolean hasStatusData() {
        return totalDevices > -1;
    }

    /**
     * Pins the shown text regardless of later updates. Null clears the pin, and the recomputed
     * message is then sent instead.
     */
    public void setMessage(final String message) {
        this.overrideMessage = message;
        craftAndDisplayStatusMessage();
    }

    @Override
    public void viewSettingsChanged(NFViewSettings oldNFViewSettings, NFViewSettings newNFViewSettings) {
        // Only the merged flag changes the text (the merged or unmerged label), so other setting
        // changes send nothing.
        if (oldNFViewSettings.shouldUseMergedFlows() != newNFViewSettings.shouldUseMergedFlows()) {
            fireNetflowStatusMessageEvent(getStatusMessage());
        }
    }

}
