/*
 * Holds the fixed status-bar texts for flow views and turns raw poller output into those texts.
 * The constants carry no state and are read directly; NFDeviceStatusMessageUtils appends several
 * of them, adding its own punctuation where a constant has none. translatePollerStatusMessage
 * matches known substrings of a poller message in a fixed order and returns the first matching
 * constant, or the input itself when nothing matches.
 */
package com.melritix.lanet.client.core.netflow.status;

public class NFStatusMessageStrings {
    // Common strings for device status text.
    public static final String NETFLOW_PROCESSING_MSG = "Processing flow data...";
    public static final String NETFLOW_CLICK_REFRESH_MSG = "Click Refresh to view flow information.";
    public static final String NETFLOW_NO_NETFLOW_POLLING_DEVICES = "No devices have flow polling enabled.";
    public static final String NETFLOW_NO_DEVICES = "There are no devices from which to get flow data.";
    public static final String NETFLOW_ALL_DEVICES_HIDDEN = "No devices were checked for data since they are hidden " +
            "in collapsed groups.";
    public static final String NETFLOW_UNABLE_TO_COLLECT_DATA =
            "Currently unable to receive valid flow data due to polling errors.";
    /**
     * Short form for tight spaces; the constant below adds advice to wait for more polling cycles.
     */
    public static final String NETFLOW_NOT_ENOUGH_DATA_COLLECTED_SHORT = "Not enough flow data collected.";
    public static final String NETFLOW_NO_DATA_COLLECTED_SHORT = "No flow data collected.";
    public static final String NETFLOW_NOT_ENOUGH_DATA_COLLECTED =
            "Not enough flow data collected. Please try again after a few more polling cycles have completed.";
    public static final String NETFLOW_NOT_ENOUGH_DATA_COLLECTED_INTERFACE_DEVICE =
            "Unable to filter flow data since not enough data has been collected for a device specified for " +
                    "interface filtering.";
    public static final String NETFLOW_NO_DATA_COLLECTED_INTERFACE_DEVICE =
            "Unable to filter flow data since no data has been collected for a device specified for " +
                    "interface filtering.";
    public static final String NETFLOW_NO_FLOWS_MATCH_FILTER = "No flows match flow display filter criteria.";
    public static final String NETFLOW_INTERFACE_FILTER_DEVICE_DOWN =
            "Unable to filter flow data due to polling being turned off on the device specified for interface " +
                    "filtering. Turn on polling for the device and try again.";
    public static final String NETFLOW_INTERFACE_FILTER_DEVICE_INTERFACE_MISSING =
            "Unable to filter flow data due to a non-existant device or interface specified for interface " +
                    "filtering. Check your filter settings and try again.";
    public static final String NETFLOW_INTERFACE_FILTER_DEVICE_INTERFACE_MISSING_SHORT = "Interface filter interface " +
            "cannot be found. Check the display filter settings or select a different filter.";
    public static final String NETFLOW_INTERFACE_FILTER_DEVICE_MISSING = "Interface filter device " +
            "cannot be found. Check the display filter settings or select a different filter.";
    public static final String NETFLOW_INTERFACE_FILTER_DEVICE_POLLING_ERROR = "Unable to filter flow data due to a " +
            "polling error on the device specified for interface filtering.";
    public static final String NETFLOW_INTERFACE_FILTER_QUERY_ERROR = "Unable to filter flow data due to a problem " +
            "that occurred when querying for data.";
    public static final String NETFLOW_UNEXPECTED_ERROR = "An unexpected error occurred. Check the log for " +
            "more details.";
    public static final String NETFLOW_INTERFACE_FILTER_DEVICE_MISMATCH = "Interface filter device mismatch. Check " +
            "the display filter settings or select a different filter.";
    public static final String WAITING_FOR_DATA_MIB = "Checking for NetFlow MIB data...";
    /**
     * getDeviceStateStatusMessage returns this when polling is effectively enabled but no data
     * query has been made yet, whatever the polling type.
     */
    public static final String WAITING_FOR_DATA_COLLECTOR = "Checking for collector data...";
    public static final String NETFLOW_MIB_POLLING_DISABLED = "NetFlow MIB polling is disabled.";
    /**
     * Same text as the literal getDeviceStateStatusMessage returns for a supported device whose
     * polling type is not NONE.
     */
    public static final String NETFLOW_COLLECTOR_POLLING_DISABLED = "Collector polling is disabled.";

    // Not instantiable.
    private NFStatusMessageStrings() {
    }

    /**
     * Built once when the class initializes, so its value is as fixed as the plain literals;
     * getDeviceStateStatusMessage shows it when the device's polling type is NONE.
     */
    public static final String NETFLOW_POLLING_DISABLED_CAN_ENABLE =
            new StringBuilder("The NetFlow polling mechanism has not been set. ")
                    .append("Go to \"Edit Device Settings\" to set the NetFlow polling type.").
                    toString();
    /**
     * Same text as the literal getDeviceStateStatusMessage returns when the device fails the
     * support check.
     */
    public static final String NETFLOW_POLLING_NOT_SUPPORTED = "NetFlow is not supported on this device.";
    /**
     * Has no closing period, so a caller must add its own punctuation and spacing.
     */
    public static final String DISPLAY_PAUSED = "The display is paused";


    /**
     * Constants from here down have no closing period; callers such as
     * getDataAndPollerErrorStatusMessage append ".  " or " for previous polling period." after
     * them.
     */
    public static final String NETFLOW_V9_TEMPLATE_NOT_RECEIVED = "v9 template not yet received";
    public static final String NETFLOW_POLLING_RECEIVED_INVALID_DATA = "Error: Data received was invalid";
    /**
     * Output of translatePollerStatusMessage for any message containing the request-timed-out
     * text.
     */
    public static final String NETFLOW_POLLING_TIMEOUT = "Error: No response from MIB within timeout period";
    public static final String NETFLOW_POLLING_EXPORT_INCORRECT = "NetFlow export command on device may be incorrect";
    public static final String NETFLOW_POLLING_DEVICE_CONNECTION_PROBLEM = "Error: Possible device connection problem";
    public static final String NETFLOW_VIEW_REFRESH_INTERVAL_TIMEOUT =
            "Warning: Data could not be processed within the polling interval";
    /**
     * getDataAndPollerErrorStatusMessage shows this for MIB sources when isTopTalkersMissing
     * returns TRUE.
     */
    public static final String NETFLOW_MIB_TOP_TALKERS_MISSING = "Top talkers command might be missing on device";
    public static final String NETFLOW_EXPORT_MISMATCH = "NetFlow export command might be misconfigured on device";
    /**
     * Shown instead of the top talkers text when isTopTalkersMissing returns null.
     */
    public static final String DEVICE_CONFIG_NOT_LOADED = "Device configuration cannot be validated";

    /**
     * Each fragment is paired with display text; translatePollerStatusMessage does not check
     * either fragment.
     */
    public static final String COULD_NOT_CONNECT_TO_BROKER_FRAGMENT = "Could not connect to broker";
    public static final String COULD_NOT_CONNECT_TO_BROKER_MSG = "Unable to connect to the server.";
    public static final String UNAUTHENTICATED_EXCEPTION_FRAGMENT = "UnauthenticatedException";
    public static final String UNAUTHENTICATED_EXCEPTION_MSG = "No longer logged in.";

    /**
     * Translate messages from polling to status bar format.  If a message doesn't match a poller output, it is
     * returned unchanged.
     *
     * @param pollerStatusMessage poller message
     * @return translated message
     */
    public static String translatePollerStatusMessage(final String pollerStatusMessage) {
        // Rejects null outright; the callers in NFDeviceStatusMessageUtils only call this after
        // checking that pollingError is non-null.
        if (pollerStatusMessage == null) {
            throw new IllegalArgumentException("pollerStatusMessage cannot be null");
        }
        String result;
        // Checks run in order and the first match wins, so a message holding both the timeout text
        // and "No route to host" becomes the timeout message. Matching uses contains, so it is
        // case-sensitive.
        if (pollerStatusMessage.contains("Error: Request Timed Out to ")) {
            result = NFStatusMessageStrings.NETFLOW_POLLING_TIMEOUT;
        } else if (pollerStatusMessage.contains("NetFlow Update.")
                || pollerStatusMessage.contains("NetFlow Timestamp Mismatch") ||
                pollerStatusMessage.contains("NetFlowTable changed during polling.") ||
                pollerStatusMessage.contains("Empty NetFlowMap")) {
            // Any one of these four fragments is enough to report invalid data.
            result = NFStatusMessageStrings.NETFLOW_POLLING_RECEIVED_INVALID_DATA;
        } else if (pollerStatusMessage.contains("No route to host")) {
            result = NFStatusMessageStrings.NETFLOW_POLLING_DEVICE_CONNECTION_PROBLEM;
        } else {
            // Unmatched text passes through unchanged, so a poller message such as a template
            // notice reaches the status bar word for word.
            result = pollerStatusMessage;
        }
        return result;
    }
}
