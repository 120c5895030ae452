package com.melritix.lanet.client.core.netflow.status;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.NFPollIntervals;
import com.melritix.lanet.commons.core.netflow.NetFlowSource;
import com.melritix.lanet.commons.core.netflow.util.NFFormats;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.netflow.util.NFUtils;
import com.melritix.lanet.commons.domain.NetflowPollingType;

/**
 * Utilities for status messages indicating when data is loading, when refresh is paused, etc.
 */
public class NFDeviceStatusMessageUtils {

    /**
     * Get the current device status message.
     *
     * @param services                        ClientServices object
     * @param deviceSerial                    device serial
     * @param isRefreshingPaused              true if refresh is paused, false otherwise
     * @param pollerErrorAndDataStatusMessage error or status information from poller, or empty string
     * @return status message
     */
    public static String getStatusMessage(final ClientServices services, final DeviceSerial deviceSerial,
                                          final boolean isRefreshingPaused,
                                          final String pollerErrorAndDataStatusMessage) {

        // All three arguments must be non-null. An empty poller message means nothing to report,
        // and its emptiness also tells the device-state lookup whether a query has already
        // produced output.
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(pollerErrorAndDataStatusMessage);

        // Once the poller has reported anything, hasQueriedForData is true. The waiting-for-data
        // text then gives way to the pause notice or to nothing.
        String deviceStateStatusMessage = getDeviceStateStatusMessage(services, deviceSerial,
                isRefreshingPaused, !pollerErrorAndDataStatusMessage.isEmpty());
        StringBuilder message = new StringBuilder();
        if (!deviceStateStatusMessage.isEmpty()) {
            message.append(deviceStateStatusMessage);
        }
        if (!pollerErrorAndDataStatusMessage.isEmpty()) {
            // The two-space separator is added only when both parts have text, so a message made
            // of one part gets no extra leading blanks from here.
            if (!deviceStateStatusMessage.isEmpty()) {
                message.append("  ");
            }
            message.append(pollerErrorAndDataStatusMessage);
        }
        return message.toString();
    }

    /**
     * Get the current poller status message for a device.  This depends on the device, such as whether netflow
     * is supported for it or whether it is effectively enabled.
     *
     * @param services ClientServices object
     * @param deviceSerial device serial number
     * @param isRefreshingPaused true if refresh is paused, false otherwise
     * @param hasQueriedForData if true, a query for the device's data has been done, else it has not been done yet
     * @return poller status message for this device, or empty string if polling is on and has successfully loaded data
     */
    private static String getDeviceStateStatusMessage(final ClientServices services, final DeviceSerial deviceSerial,
                                                      final boolean isRefreshingPaused, boolean hasQueriedForData) {
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(deviceSerial);
        // The result stays empty only when polling is effectively enabled, a query has run and the
        // display is not paused.
        String message = "";

        // Check if netflow polling is effectively enabled on this device, and if it
        // is, check if data has been loaded.  If it has not been, return a status message
        // indicating this.  Otherwise return the status message for if netflow is not effectively
        // enabled for this device.
        if (!NFStatusStateUtils.isNetflowPollingEffectivelyEnabled(deviceSerial, services.getSdfConfigManager())) {
            // This branch runs only when polling is not effectively enabled. "Supported" needs
            // device netflow support and a polling type other than NONE, so a true result here
            // means the poll flags in the device settings are off.
            if (NFStatusStateUtils.isNetflowPollingSupported(deviceSerial, services.getSdfConfigManager())) {
                NetflowPollingType pollingType =
                        NFStatusStateUtils.getNetflowPollingType(deviceSerial, services.getSdfConfigManager());
                switch (pollingType) {
                    case NONE:
                        message = NFStatusMessageStrings.NETFLOW_POLLING_DISABLED_CAN_ENABLE;
                        break;
                    default:
                        message = "Collector polling is disabled.";
                        break;
                }
            } else {
                // This text is used whenever isNetflowPollingSupported returns false. That covers
                // a device without netflow support, a NONE polling type, and missing device info
                // or settings.
                message = "NetFlow is not supported on this device.";
            }

        } else if (hasQueriedForData) {
            // With polling effective and a query done, the pause notice is the only device-state
            // text that can appear.
            if (isRefreshingPaused) {
                message += "The display is paused.  ";
            }
        } else {
            // The query has not yet been formed for the device.
            NetflowPollingType pollingType =
                    NFStatusStateUtils.getNetflowPollingType(deviceSerial, services.getSdfConfigManager());
            // Every polling type falls through to the collector waiting text.
            switch (pollingType) {
                default:
                    message = NFStatusMessageStrings.WAITING_FOR_DATA_COLLECTOR;
                    break;
            }
        }

        return message;
    }

    /**
     * Get poller data or error information, or empty string if data is loaded with no issues to report.
     * @param services ClientServices object
     * @param deviceSerial device serial number
     * @param hasData true if the device has data that can be displayed, false if there is no data
     * @param hasFlows true if there were any flows, regardless of whether they were displayed or filtered out
     * @param flowSource flow source (collector or MIB)
     * @param isPreviousInterval true if showing the previous interval's data, false if showing current data
     * @param startTime current query start time
     * @param endTime current query end time
     * @param pollingError error from poller, or null if no such error
     * @param isPaused true if viewing is paused, false otherwise
     * @param dataString if hasData is true, this contains information about the current query's data,
     *                   else it is empty string
     * @return status message for data received or error information, or empty string if data is loaded with no
     * issues to report
     */
    public static String getDataAndPollerErrorStatusMessage(final ClientServices services,
                                     final DeviceSerial deviceSerial, boolean hasData,
                                     boolean hasFlows, final NetFlowSource flowSource, final boolean isPreviousInterval,
                                     final long startTime, final long endTime, final String pollingError,
                                     final boolean isPaused, final String dataString) {
        // pollingError may be null, which means there is no poller error. dataString must not be
        // null, but it may be empty when there is no data.
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(dataString);

        // Set message in status bar.
        StringBuilder message = new StringBuilder();
        // No data for the current query.
        if (!hasData) {
            // Only MIB sources get the device-configuration check. A null result means the config
            // could not be read and is reported as not validated. FALSE adds nothing.
            if (NetFlowSource.MIB == flowSource) {
                Boolean topTalkersMissing = NFStatusStateUtils.isTopTalkersMissing(services, deviceSerial);
                if (topTalkersMissing == null) {
                    message.append(NFStatusMessageStrings.DEVICE_CONFIG_NOT_LOADED).append(".  ");
                } else {
                    // The identity comparison works because isTopTalkersMissing returns only the
                    // Boolean.TRUE or Boolean.FALSE constants, or null.
                    if (topTalkersMissing == Boolean.TRUE) {
                        message.append(NFStatusMessageStrings.NETFLOW_MIB_TOP_TALKERS_MISSING).append(".  ");
                    }
                }
            }

            // A collector with no data still gets "Showing" plus the data string, which may be
            // empty.
            if (NetFlowSource.MIB != flowSource) {  // Collector.
                message.append("Showing ");
                message.append(dataString);
            } else {  // MIB.
                if (pollingError != null) {
                    message.append(NFStatusMessageStrings.translatePollerStatusMessage(pollingError));
                } else if (!"".equals(dataString)) {
                    message.append("No new data received");
                } else {
                    message.append("No data received");
                }

                // The time range is appended only when there is no data string, because a
                // non-empty data string already carries its own range. Examples: "No data received
                // for <range>." versus "No new data received.  Showing MIB data for ...".
                if ("".equals(dataString)) {
                    message.append(" for ").append(NFResources.getFormattedDateTimeRange(startTime, endTime));
                }

                message.append(".");
                if (dataString != null && !"".equals(dataString)) {
                    message.append("  Showing ").append(dataString);
                }
            }
        }
        // There was data for the current query.
        else {
            // If showing previous interval and no data, indicate this along with poller information.
            if (isPreviousInterval) {
                // In the previous-interval view a translated poller error takes the place of the
                // generic "Current data not received" text.
                if (pollingError != null) {
                    message.append(NFStatusMessageStrings.translatePollerStatusMessage(pollingError)).append(".  ");
                } else if (isPreviousInterval) {
                    message.append("Current data not received.  ");
                }
            }

            // Show starting message.
            if (isPreviousInterval) {
                message.append("Showing previous ");
            } else {
                message.append("Showing ");
            }

            // Show flow data information.
            message.append(dataString);

            // If there was a polling error, indicate this.
            if (pollingError != null  &&  !isPreviousInterval) {
                message.append("  ").append(NFStatusMessageStrings.translatePollerStatusMessage(pollingError))
                        .append(" for previous polling period.");
            }
        }

        return message.toString();
    }

    /**
     * Get a data string describing the data for a device.
     * @param flowSource flow source (collector or MIB)
     * @param isPreviousInterval true if showing the previous interval's data, false if showing current data
     * @param isMonitorOnlyDevice true if device is monitor-only, false otherwise
     * @param numberOfFlows number of flows displayed to user
     * @param totalAvailableFlows total flows available for current query interval (not taking into account filtering)
     * @param hasTotalCountSucceeded if true, then the top talker call for getting the flow count succeeded, else false
     * @return data string
     */
    public static String getDeviceDataString(final NetFlowSource flowSource, final boolean isPreviousInterval,
            final boolean isMonitorOnlyDevice, long startTime, long endTime, final int numberOfFlows,
            final long totalAvailableFlows, final boolean hasTotalCountSucceeded) {
        StringBuilder dataStringMsg = new StringBuilder();

        // If need to display data for the previous interval, change the time range that's displayed.
        if (isPreviousInterval) {
            // The displayed range is recomputed from a query time just past the original start,
            // with the same length (endTime - startTime). NFUtils.getStartAndEndTime does this
            // against the device polling interval, and the caller's values are then overwritten.
            long newQueryTime = startTime + 1;
            Pair<Long, Long> timeRange = NFUtils.getStartAndEndTime(newQueryTime, endTime - startTime,
                                                                    NFPollIntervals.DEVICE_INTERVAL);
            startTime = timeRange.getFirst();
            endTime = timeRange.getSecond();
        }

        // Flow source and type of device, if it is set to monitor only.
        if (NetFlowSource.MIB == flowSource) {
            // The MIB source takes precedence over the monitor-only label.
            dataStringMsg.append("MIB");
        } else if (isMonitorOnlyDevice) {
            dataStringMsg.append("flow");
        } else {
            dataStringMsg.append("collector");
        }
        dataStringMsg.append(" data for ");

        // Time range of data.
        dataStringMsg.append(NFResources.getFormattedDateTimeRange(startTime, endTime)).append(":  ");

        // Number of flows displayed.
        dataStringMsg.append(NFFormats.formatIntegerCommas(numberOfFlows)).append(" flow");
        // Pluralisation: 0 gives "flows", 1 gives "flow", 2 gives "flows".
        if (numberOfFlows != 1) {
            dataStringMsg.append("s");
        }
        dataStringMsg.append(" displayed");

        // Total flows available, if there's any not displayed due to filtering.
        if (numberOfFlows != totalAvailableFlows) {
            if (hasTotalCountSucceeded) {
                dataStringMsg.append(" (").append(NFFormats.formatIntegerCommas(totalAvailableFlows)).append(" total).");
            } else {
                dataStringMsg.append(" (total not available).");
            }
        } else {
            dataStringMsg.append(".");
        }

        return dataStringMsg.toString();
    }
}
