package com.melritix.lanet.commons.core.netflow.util;

import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.text.MetricSystemFormat;
import com.melritix.commons.util.Labeled;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.country.LiveActionCountry;
import com.melritix.lanet.commons.core.ip.port.Port;
import com.melritix.lanet.commons.core.ip.port.PortAssignment;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.netflow.TcpFlagsValue;
import com.melritix.lanet.commons.core.netflow.collector.NFDataDirection;
import com.melritix.lanet.commons.domain.TcpFlags;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;
import com.melritix.lanet.commons.text.Formats;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFResources {


    /**
     * Holds only constants, nested types and static helpers; it is never instantiated.
     */
    private NFResources() {
    }

    private static final Logger LOGGER = LogManager.getLogger();

    public static final int MAX_NAME_LENGTH = 30;

    /**
     * Delay, in milliseconds, to auto-refresh the system-wide protocol tables.
     */
    public static final long SYSTEM_VIEW_AUTO_REFRESH_DELAY = 1500;

    //
    // The following are constants relating to the drawing of the end point in the topology view.
    //
    /**
     * Width, in pixels, of the end point as drawn on the topology panel.
     */
    public static final int TOPOLOGY_END_POINT_WIDTH = 120;
    /**
     * Distance, in pixels, from the device at which the end point should be layout on the topology panel.
     */
    public static final int TOPOLOGY_END_POINT_LAYOUT_DISTANCE_FROM_DEVICE = 150;
    /**
     * Width, in pixels, of the end point for the topology panel layout.
     */
    public static final int TOPOLOGY_END_POINT_LAYOUT_WIDTH = 130;
    /**
     * The maximum number of characters to display for the address in the end point.
     */
    public static final int TOPOLOGY_END_POINT_ADDRESS_MAX_CHARS = 15;
    /**
     * The maximum number of characters to display for the name assigned by the user.
     */
    public static final int TOPOLOGY_END_POINT_NAME_MAX_CHARS = 15;

    /**
     * Unknown input/output interface index marker.
     */
    public static final int OTHER_INTERFACE_INDEX = -1;

    /**
     * Unknown input/output direction marker.
     */
    public static final int INVALID_DIRECTION = 0x000000FF;

    /**
     * Unknown input/output direction marker when using a byte.
     */
    public static final byte INVALID_DIRECTION_BYTE = (byte) 0x000000FF;

    /**
     * The byte 0xFF is -1 as a signed Java byte and 255 unsigned, the same value as
     * INVALID_DIRECTION.
     */
    public static final UnsignedByte INVALID_DIRECTION_UNSIGNED_BYTE = new UnsignedByte(INVALID_DIRECTION_BYTE);

    /**
     * Character set used to encode a host name.
     */
    public static final Charset HOST_STRING_CHARSET = StandardCharsets.UTF_8;

    /**
     * Number of seconds in one day.
     */
    public static final long DAY_IN_SECONDS = 86400;

    /**
     * Number of milliseconds in one day.
     */
    public static final long DAY_IN_MILLIS = DAY_IN_SECONDS * 1000;

    /**
     * The conversion factor between units that is used in metric system measurements; should be 1,000.
     */
    public static final int STANDARD_METRIC_UNIT_CONVERSION_FACTOR = 1000;

    /**
     * The metric format for bytes.
     */
    private static final Format metricFormatBytes = Formats.getMetricSystemFormat("B", false, 0);
    /**
     * The metric format for small number of bytes.
     */
    private static final Format metricFormatSmallBytes = Formats.getMetricSystemFormat("B", false, 1);
    /**
     * The metric format for bits per second.
     */
    private static final MetricSystemFormat metricFormatBPS = Formats.getMetricSystemFormat("bps", false, 0);
    /**
     * The metric format for small bits per second.
     */
    private static final Format metricFormatBPSSmall = Formats.getMetricSystemFormat("bps", false, 1);
    /**
     * The metric format for bits per second.
     */
    private static final MetricSystemFormat metricFormatBPSChart = Formats.getMetricSystemFormat("bps", false, 1, 1);


    public static final String REFRESH_BUTTON_NAME = "Refresh";
    public static final String CANCEL_REFRESH_BUTTON_NAME = "Cancel";

    /**
     * The status text shown when the collector status on the device if being checked.
     */
    public static final String COLLECTOR_STATUS_CHECKING = "Checking collector configuration...";

    /**
     * The status text shown when the collector on the device if being enabled.
     */
    public static final String COLLECTOR_STATUS_ENABLING = "Enabling collector on the device...";

    /**
     * The status text shown when the collector on the device if being disabled.
     */
    public static final String COLLECTOR_STATUS_DISABLING = "Disabling collector on the device...";

    /**
     * The status text shown when the collector on the device if is enabled.
     */
    public static final String COLLECTOR_STATUS_ENABLED = "Collector enabled.";

    /**
     * The status text shown when the collector on the device if is disabled.
     */
    public static final String COLLECTOR_STATUS_DISABLED = "Collector disabled.";

    public static final String DEVICE_LOADING = "The device configuration is being loaded...";

    public static final String NETFLOW_TOP_TALKERS_CONFIGURATION_ISSUE_TITLE = "Unable To Configure NetFlow Top Talkers";

    public static final String NETFLOW_EXPORT_CONFIGURATION_ISSUE_TITLE = "Unable To Configure NetFlow Export";

    /**
     * The label used to indicate that a protocol number is unknown.
     */
    public static final String UNKNOWN_PROTOCOL_LABEL = "Unknown";

    /**
     * The placeholder string to use if there is no data to be shown.
     */
    public static final String NO_DATA_PLACEHOLDER = "-";

    /**
     * The placeholder string to use if no data can be obtained.
     */
    public static final String INVALID_DATA_PLACEHOLDER = "N/A";

    /**
     * The em dash character in Unicode.
     */
    public static final char EM_DASH = '\u2014';

    /**
     * The en dash character in Unicode.
     */
    public static final char EN_DASH = '\u2013';

    /**
     * The placeholder character for a TCP flag that is not present.
     */
    public static final char TCP_FLAG_PLACEHOLDER = EN_DASH;

    public static final String SHOW_SYSTEM_NETFLOW_TABLE_BUTTON_NAME = "Table";

    /**
     * Value that indicates that the packet count has not been set.
     */
    public static final long INVALID_PACKET_LONG_VALUE = 0x0FFFFFFFFL;
    /**
     * Value that indicates that the transport packets rate has not been set.
     */
    public static final long INVALID_TRANSPORT_PACKETS_RATE_LONG_VALUE = 0x00000FFFF;

    public static final UnsignedByte INVALID_UNSIGNED_BYTE = new UnsignedByte((byte) 0xFF);

    /**
     * -1L has all 64 bits set, which is the largest unsigned 64-bit value.
     */
    public static final UnsignedLong INVALID_UNSIGNED_LONG = new UnsignedLong(-1L);

    public static final UnsignedByte EGRESS_UNSIGNED_BYTE = new UnsignedByte(NFDataDirection.EGRESS.getFlowDataValue());

    public static final UnsignedByte INGRESS_UNSIGNED_BYTE = new UnsignedByte(NFDataDirection.INGRESS.getFlowDataValue());

    public static final Ipv4Address INVALID_NEXT_HOP_IPV4_ADDRESS = new Ipv4Address("255.255.255.255");

    /**
     * The format used to describe the time from the Switch interface.
     */
    public static final SimpleDateFormat SWITCH_TIME_FORMAT = new SimpleDateFormat("hh:mm:ss.SSS aa");

    public static DateFormat getDateTimeFormat() {
        return Formats.getStandardDateTimeFormat();
    }

    public static DateFormat getShortDateTimeFormat() {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    }

    /**
     * Returns the medium time format of the current locale.
     */
    public static DateFormat getTimeFormat() {
        return DateFormat.getTimeInstance(DateFormat.MEDIUM);
    }

    public static DateFormat getLongTimeFormat() {
        return DateFormat.getTimeInstance(DateFormat.LONG);
    }

    public static DateFormat getShortTimeFormat() {
        return DateFormat.getTimeInstance(DateFormat.SHORT);
    }

    /**
     * Despite the name, any epoch-millisecond value is formatted, not only the current time.
     */
    public static String getFormattedCurrentDateTime(long currentTime) {
        return getFormattedDateTime(currentTime);
    }

    public static String getFormattedCountry(LiveActionCountry country) {
        // Country must not be null; the result is the code and the name joined by a slash.
        return country.getCode() + "/" + country.getName();
    }

    public enum FlowDirectionalType implements Labeled {

        UNIDIRECTIONAL("Unidirectional"),
        BIDIRECTIONAL("Bidirectional");
        private static final Map<String, FlowDirectionalType> enumStringToEnumMap = new HashMap<>();

        private static final Map<String, FlowDirectionalType> displayNameToEnumMap = new HashMap<>();

        static {
            for (FlowDirectionalType endPointType : values()) {
                enumStringToEnumMap.put(endPointType.toString(), endPointType);
                displayNameToEnumMap.put(endPointType.getDisplayName(), endPointType);
            }
        }

        private final String displayName;

        FlowDirectionalType(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }
    }

    public enum NFlowSetType implements Labeled {
        TOP_N("Top"),
        BOTTOM_N("Bottom");
        private static final Map<String, NFlowSetType> enumStringToEnumMap = new HashMap<>();

        static {
            for (NFlowSetType nFlowSet : values()) {
                enumStringToEnumMap.put(nFlowSet.toString(), nFlowSet);
            }
        }

        private final String displayName;

        NFlowSetType(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        public static NFlowSetType getEnumFromString(String enumString) {
            if (enumString == null) {
                throw new IllegalArgumentException("enumString is null");
            }
            if ("".equals(enumString)) {
                throw new IllegalArgumentException("enumString is an empty string");
            }
            // The keys are constant names such as "TOP_N", not display names such as "Top". Null
            // and empty input are rejected, while any other unknown string returns null.
            return enumStringToEnumMap.get(enumString);
        }
    }

    /**
     * The end point type.
     */
    public enum EndPointType implements Labeled {

        IP_ADDRESS("IP Address"),
        PORT("Port"),
        PROTOCOL_APPLICATION("Application");

        private final String displayName;

        private static final Map<String, EndPointType> enumStringToEnumMap = new HashMap<>();

        private static final Map<String, EndPointType> displayNameToEnumMap = new HashMap<>();

        static {
            // Filled in a static block because enum constants are constructed before the static
            // maps are initialised, so the constructor cannot add to them.
            for (EndPointType endPointType : values()) {
                enumStringToEnumMap.put(endPointType.toString(), endPointType);
                displayNameToEnumMap.put(endPointType.getDisplayName(), endPointType);
            }
        }

        EndPointType(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        public static EndPointType getEnumFromString(String enumString) {
            // No argument check here: null or an unknown name returns null because HashMap.get
            // allows a null key.
            return enumStringToEnumMap.get(enumString);
        }

        /**
         * Matches the exact display text, for example "IP Address" to IP_ADDRESS; anything else
         * returns null.
         */
        public static EndPointType getEnumFromDisplayName(String displayName) {
            return displayNameToEnumMap.get(displayName);
        }
    }


    /**
     * A class that contains all of the settings that can be changed in the table columns of the NetFlow tables.
     */
    public static class NetflowTableColumnSettings {

        private int columnIndex;
        private String columnName;
        private int columnWidth;
        /**
         * Null sortRank and null ascending mark an unsorted column; only newSortedInstance sets
         * both.
         */
        private Integer sortRank = null;
        private Boolean ascending = null;

        /**
         * Create a non-sorted column instance.
         */
        private NetflowTableColumnSettings(int columnIndex, String columnName, int columnWidth) {
            // The constructors reject a null or empty name, but setColumnName does not repeat
            // these checks.
            if (columnName == null) {
                throw new IllegalArgumentException("columnName is null");
            }
            if ("".equals(columnName)) {
                throw new IllegalArgumentException("columnName is blank");
            }
            this.columnIndex = columnIndex;
            this.columnName = columnName;
            this.columnWidth = columnWidth;
        }

        /**
         * Create a sorted column instance.
         */
        private NetflowTableColumnSettings(int columnIndex, String columnName, int columnWidth, int sortRank, boolean ascending) {
            if (columnName == null) {
                throw new IllegalArgumentException("columnName is null");
            }
            if ("".equals(columnName)) {
                throw new IllegalArgumentException("columnName is blank");
            }
            this.columnIndex = columnIndex;
            this.columnName = columnName;
            this.columnWidth = columnWidth;
            this.sortRank = sortRank;
            this.ascending = ascending;
        }

        public static NetflowTableColumnSettings newNonSortedInstance(int columnIndex, String columnName, int columnWidth) {
            return new NetflowTableColumnSettings(columnIndex, columnName, columnWidth);
        }

        public static NetflowTableColumnSettings newSortedInstance(int columnIndex, String columnName, int columnWidth, int sortRank, boolean ascending) {
            return new NetflowTableColumnSettings(columnIndex, columnName, columnWidth, sortRank, ascending);
        }

        public Boolean getAscending() {
            return ascending;
        }

        public void setAscending(Boolean ascending) {
            this.ascending = ascending;
        }

        public int getColumnIndex() {
            return columnIndex;
        }

        public void setColumnIndex(int columnIndex) {
            this.columnIndex = columnIndex;
        }

        public String getColumnName() {
            return columnName;
        }

        public void setColumnName(String columnName) {
            this.columnName = columnName;
        }

        public int getColumnWidth() {
            return columnWidth;
        }

        public void setColumnWidth(int columnWidth) {
            this.columnWidth = columnWidth;
        }

        /**
         * Returns the sort rank or null if the column is not sorted.
         */
        public Integer getSortRank() {
            return sortRank;
        }

        public void setSortRank(Integer sortRank) {
            this.sortRank = sortRank;
        }


        @Override
        public boolean equals(Object obj) {
            // Exact class comparison, so an instance is never equal to an instance of a subclass.
            if (obj == null || obj.getClass() != this.getClass()) {
                return false;
            }

            final NetflowTableColumnSettings other = (NetflowTableColumnSettings) obj;
            if (this.columnIndex != other.getColumnIndex() || !this.columnName.equals(other.getColumnName()) || this.columnWidth != other.getColumnWidth()) {
                return false;
            }
            // When both are set, the values are compared. Otherwise the reference comparison below
            // is true only when both are null, so a sorted and an unsorted column never match.
            if (this.sortRank != null && other.getSortRank() != null) {
                if (!this.sortRank.equals(other.getSortRank())) {
                    return false;
                }
            } else if (this.sortRank != other.getSortRank()) {
                return false;
            }
            if (this.ascending != null && other.getAscending() != null) {
                if (!this.ascending.equals(other.getAscending())) {
                    return false;
                }
            } else if (this.ascending != other.getAscending()) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Uses the same five fields as equals, so equal settings give equal hashes.
            int hash = 5;
            hash = 29 * hash + this.columnIndex;
            hash = 29 * hash + (this.columnName != null ? this.columnName.hashCode() : 0);
            hash = 29 * hash + this.columnWidth;
            hash = 29 * hash + (this.sortRank != null ? this.sortRank.hashCode() : 0);
            hash = 29 * hash + (this.ascending != null ? this.ascending.hashCode() : 0);
            return hash;
        }
    }

    /**
     * All of the levels of refresh for a NetFlow view.
     */
    public static enum ViewRefreshLevel {
        /**
         * The values rise from 0 to 3 in declaration order, so they can be compared through
         * getValue.
         */
        NONE(0),
        CACHED(1),
        CACHED_TIMESTAMP(2),
        FULL(3);

        private final int value;

        private ViewRefreshLevel(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * Returns a formatted string for date time for a given date having the default locale.
     */
    public static String getFormattedDateTime(Date timestamp) {
        if (timestamp != null) {
            return getDateTimeFormat().format(timestamp);
        }
        return NO_DATA_PLACEHOLDER;
    }

    /**
     * Returns a formatted string for date time for a given date corresponding to a timestamp (millis) having the default locale.
     */
    public static String getFormattedDateTime(long timestamp) {
        return getDateTimeFormat().format(new Date(timestamp));
    }

    /**
     * Returns a formatted string for date time, specially formatted for the export results.
     */
    public static String getExportFormattedDateTime(long timestamp) {
        // A new instance per call, with a 24-hour, year-first pattern in the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timestamp));
    }

    /**
     * Returns a formatted username for a name.
     */
    public static String getFormattedUsername(String name) {
        if (name != null) {
            return name;
        }
        return NO_DATA_PLACEHOLDER;
    }

    /**
     * Returns a formatted string for time for a given date using the medium time format.
     */
    public static String getFormattedTime(Date timestamp) {
        // Null gives an empty string here, whereas getFormattedDateTime(Date) gives
        // NO_DATA_PLACEHOLDER for null.
        return (timestamp != null) ? getTimeFormat().format(timestamp) : "";
    }

    /**
     * Returns a formatted string for time for a given date using the medium time format.
     */
    public static String getFormattedTime(long timestamp) {
        return getTimeFormat().format(new Date(timestamp));
    }

    /**
     * Returns the formatted timestamp value for the Switch interface.
     */
    public static String getFormattedTimeForSwitchTime(long timestamp) {
        // Uses the shared SWITCH_TIME_FORMAT: 12-hour clock with milliseconds and an AM/PM marker,
        // in the default time zone.
        synchronized (SWITCH_TIME_FORMAT) {
            return SWITCH_TIME_FORMAT.format(new Date(timestamp));
        }
    }

    /**
     * Returns a formatted string for a date and time range.
     */
    public static String getFormattedDateTimeRange(long startTime, long endTime) {
        // Only the start shows a date; the end shows time of day only, so a range that crosses
        // midnight gives no end date.
        return getFormattedDateTime(new Date(startTime)) + " - " + getFormattedTime(new Date(endTime));
    }

    /**
     * Return a formatted string for the given time range using short formats for date time.
     */
    public static String getShortFormattedDateTimeRange(long startTime, long endTime) {
        // DateFormat.format(Object) accepts a Number and treats it as epoch milliseconds, so the
        // long values need no Date wrapper here.
        return getShortDateTimeFormat().format(startTime) + " - " + getShortTimeFormat().format(endTime);
    }

    /**
     * Returns the time corresponding to the beginning of the date corresponding to the time in milliseconds.
     */
    public static long getDateInMillis(long timestamp) {
        // Midnight is taken in the default time zone and locale calendar, so the same timestamp
        // can give a different day start on hosts with different zones.
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(timestamp);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis();
    }

    /**
     * Returns the delay, in milliseconds, to apply to a time to make it "nicer", i.e. on an interval of intervalSeconds within the day.
     */
    public static long getNiceIntervalDelay(long time, int intervalSeconds) {
        // If there is no interval, return 0
        if (intervalSeconds <= 0) {
            // A zero or negative interval means no alignment, so getNiceIntervalTime returns the
            // time unchanged.
            return 0;
        }
        // Check that the requested interval divides within a day
        if (DAY_IN_SECONDS % intervalSeconds > 0) {
            // Boundaries are counted from midnight, so the interval must divide 86400 for them to
            // stay evenly spaced across days. For example 300 passes, while 7 leaves a remainder
            // of 6 and is rejected.
            throw new IllegalArgumentException("intervalSeconds does not divide evenly within a day");
        }
        // Get the delay in milliseconds since midnight
        long millisSinceMidnight = time - NFResources.getDateInMillis(time);
        // Compute the closest interval time
        long secondsLong = intervalSeconds * 1000L;
        // For a positive interval the delay is always between 1 ms and one full interval, never 0.
        // A time exactly on a boundary moves to the next one. Example with 300 s: 10:07:30 is
        // 36,450,000 ms past midnight, the remainder modulo 300,000 is 150,000, so the delay is
        // 150,000 ms (to 10:10:00); at exactly 10:10:00 the delay is 300,000 ms (to 10:15:00).
        long delay = secondsLong - (millisSinceMidnight % secondsLong);
        return delay;
    }

    /**
     * Returns the rounded time for the given time to use for collecting to database if it is to be stored with intervalSeconds between data records.
     * <p/>
     * The following algorithm is used:
     * <ul>
     * <li>Compute the difference between the time and midnight in milliseconds. Let's call this difference differenceMillis.</li>
     * <li>Compute the interval time as become the interval in milliseconds. Let's call this intervalMillis</li>
     * <li>The rounded time is then the remainder of the division of the differenceMillis by the intervalMillis subtracted from intervalMillis and added to the time.</li>
     * </ul>
     */
    public static long getNiceIntervalTime(long time, int intervalSeconds) {
        return time + getNiceIntervalDelay(time, intervalSeconds);
    }

    /**
     * Returns an adjusted query time based on the current polling interval.
     *
     * @param queryTime       the query time
     * @param intervalSeconds the interval seconds
     * @return the adjusted query time
     */
    public static long getAdjustedQueryTime(long queryTime, int intervalSeconds) {

        // Nothing adjusted if query time or interval seconds is invalid
        if (queryTime <= 0 || intervalSeconds <= 0) {
            // Timestamps of zero or less and non-positive intervals pass through untouched, before
            // the day-divisibility check is reached.
            return queryTime;
        }

        // Throws IllegalArgumentException when intervalSeconds does not divide a day; this method
        // does not catch it.
        long delay = getNiceIntervalDelay(queryTime, intervalSeconds);
        // Get out of here if no delay
        if (delay == 0) {
            return queryTime;
        }

        // Compute the times used in the query from the refresh time and the polling interval on the device
        long pollingInterval = intervalSeconds * 1000L;
        // Steps back to the most recent interval boundary at or before queryTime. Example with 300
        // s: 10:07:30 gives a delay of 150,000 ms and returns 10:05:00; a query time already on a
        // boundary gets a delay of one full interval and is returned unchanged.
        return queryTime - (pollingInterval - delay);
    }

    /**
     * Returns a string formatted using the metric system to represent a size in bytes.
     *
     * @param byteCount the byte count to be formatted, as a float
     * @return the formatted string
     */
    public static String formatBytes(float byteCount) {
        // The format instances are shared static objects, and java.text formats keep internal
        // state, so every use is made under a lock on the instance itself.
        synchronized (metricFormatBytes) {
            return metricFormatBytes.format(byteCount);
        }
    }

    public static String formatBPS(float kbps) {
        // The fraction digits are set on the shared instance inside the same lock as the format
        // call, so that another thread's settings cannot apply in between.
        synchronized (metricFormatBPS) {
            metricFormatBPS.setMinimumFractionDigits(2);
            metricFormatBPS.setMaximumFractionDigits(2);
            // The argument is in kilobits per second and is scaled by 1000 to bits per second; for
            // example 1.5 becomes 1500 before formatting.
            return metricFormatBPS.format(kbps * STANDARD_METRIC_UNIT_CONVERSION_FACTOR);
        }
    }

    public static String formatBPSChart(float bps) {
        synchronized (metricFormatBPSChart) {
            metricFormatBPSChart.setMinimumFractionDigits(2);
            metricFormatBPSChart.setMaximumFractionDigits(2);
            // Unlike formatBPS, the value is formatted as given, with no unit scaling.
            return metricFormatBPSChart.format(bps);
        }
    }

    /**
     * Returns the string that represents an application based on the port number. If no application is associated to the port number,
     * the method returns an empty string.
     */
    public static String getPortApplicationString(int protocolIndex, int port, PortAssignmentsManager portAssignmentsManager) {
        // Figure out the port application if any
        StandardIpProtocol stdIpProtocol = StandardIpProtocol.getEnumOrNullForValue(protocolIndex);
        // Only TCP and UDP ports are looked up. Any other protocol number, including one unknown
        // to StandardIpProtocol, yields "" without using portAssignmentsManager.
        if (stdIpProtocol != null && (stdIpProtocol == StandardIpProtocol.TCP || stdIpProtocol == StandardIpProtocol.UDP)) {
            // The manager must be non-null for TCP and UDP; a missing assignment maps to "".
            PortAssignment portAssignment = portAssignmentsManager.getPortAssignment(new Port(port, stdIpProtocol));
            return (portAssignment == null) ? "" : portAssignment.getApplicationString();
        }
        return "";
    }

    /**
     * Returns the port to use for the port application; -1 if no port is detected.
     * <p/>
     * The source or destination port is detected by applying the following rules:
     * <li>If the source and destination ports are identical: the source port application is used if present; otherwise the destination port is used</li>
     * <li>If the source port is in the range of privileged ports (below 1024) and the destination port is not: the source port is used if an application is associated</li>
     * <li>If the destination port is in the range of privileged ports (below 1024) and the source port is not: the destination port is used if an application is associated</li>
     * <li>If the source port has an application that is not the case of the destination port: the source port is used</li>
     * <li>If the destination port has an application that is not the case of the source port: the destination port is used</li>
     * <li>Otherwise: the smaller port is used</li>
     */
    public static int getMainApplicationPort(int srcPort, String srcApplication, int destPort, String destApplication) {
        // In the case the ports are the same, check if there is an application first associated to the source port. If not, use the destination port if one is found
        if (srcPort == destPort) {
            if (!srcApplication.equals("")) {
                return srcPort;
            }
            if (!destApplication.equals("")) {
                return destPort;
            }
            return -1;
        }
        // Now, if the ports are different, we apply the following rules:
        // If the source port is in the range of privileged ports and the destination port is not, the source port is used if it has an application
        if (srcPort < 1024 && destPort >= 1024) {
            if (!srcApplication.equals("")) {
                return srcPort;
            }
        }

        // If the destination port is in the range of privileged ports and the source port is not, the destination port is used if it has an application
        if (srcPort >= 1024 && destPort < 1024) {
            if (!destApplication.equals("")) {
                return destPort;
            }
        }

        // If the source has an application but not the destination port, the source port is used
        if (!srcApplication.equals("") && destApplication.equals("")) {
            return srcPort;
        }

        // If the destination has an application but not the source port, the destination port is used
        if (srcApplication.equals("") && !destApplication.equals("")) {
            return destPort;
        }

        // Otherwise, we use the smallest port
        if (srcPort < destPort) {
            return srcPort;
        } else {
            return destPort;
        }
    }

    public static String getPortApplication(int protocolIndex, int srcPort, int dstPort, PortAssignmentsManager portAssignmentsManager) {
        // Get the application string for the source port if any
        String srcApplication = getPortApplicationString(protocolIndex, srcPort, portAssignmentsManager);
        // Get the application string for the destination port if any
        String dstApplication = getPortApplicationString(protocolIndex, dstPort, portAssignmentsManager);
        // Return the application string based on the main application port
        return getApplicationString(srcPort, srcApplication, dstPort, dstApplication);
    }

    /**
     * Returns the application string represented by the applications srcApplication and destApplication associated with ports srcPort and dstPort respectively.
     * The method returns the application based on the main application port.
     *
     * @param srcPort        the source port number
     * @param srcApplication the application string associated with the source port.
     * @param destPort       the destination port port number
     * @param destApplication the application string associated with the destination application.
     *
     *  @return the string that represents the application associated with either the source port or the destination port.
     */
    public static String getApplicationString(int srcPort, String srcApplication, int destPort, String destApplication) {
        // Get the main application port
        int applicationPort = getMainApplicationPort(srcPort, srcApplication, destPort, destApplication);
        // Return the associated application string if any
        if (applicationPort == srcPort) {
            return srcApplication;
        } else if (applicationPort == destPort) {
            return destApplication;
        }
        // Reached when getMainApplicationPort returns -1 and neither port is -1.
        return "";
    }

    /**
     * Removes all of the excessive spaces in the input string, except one single space between each word.
     *
     * @param string the string to be processed.
     * @return the changed string.
     */
    public static String removeExcessSpaces(String string) {
        // Check the argument
        if (string == null) {
            // The string is split only on the space character. Tabs or newlines between words are
            // kept, and only the ends of each word are trimmed. Example: "  a   b  " becomes "a
            // b", and an all-space input becomes "".
            throw new IllegalArgumentException("string is null");
        }
        // Trim the given string
        string = string.trim();
        // Get the word parts
        String[] parts = string.split(" ");
        // Process each part
        StringBuilder result = new StringBuilder();
        for (String part : parts) {
            // Trim the part
            part = part.trim();
            // If the part is not blank
            if (!part.equals("")) {
                // If result has a length, add one white space
                if (result.length() > 0) {
                    result.append(" ");
                }
                result.append(part);
            }
        }
        // Return the result
        return result.toString();
    }

    /**
     * Returns the string that represents the TCP flags using the TCP flag symbols. If a flag is present, it is added to the string;
     * otherwise, the placeholder character EN DASH is added.
     */
    public static String getTcpFlagsString(short tcpFlagsValue) {
        return getTcpFlagsString(new TcpFlagsValue(tcpFlagsValue));
    }

    /**
     * Returns the string that represents the TCP flags using the TCP flag symbols. If a flag is present, it is added to the string;
     * otherwise, the placeholder character EN DASH is added.
     */
    public static String getTcpFlagsString(TcpFlagsValue tcpFlagsValue) {
        // The output has one character per TcpFlags constant, in declaration order, so every
        // non-null value gives a string of the same length that can be aligned in columns.
        StringBuilder stringBuilder = new StringBuilder();
        if (tcpFlagsValue != null) {
            for (TcpFlags tcpFlag : TcpFlags.values()) {
                if (tcpFlagsValue.isFlagPresent(tcpFlag)) {
                    stringBuilder.append(tcpFlag.getSymbol());
                } else {
                    stringBuilder.append(TCP_FLAG_PLACEHOLDER);
                }
            }
        } else {
            // Null gives a single "-" rather than a row of en dashes.
            stringBuilder.append("-");
        }
        return stringBuilder.toString();
    }

    /**
     * Returns the string that represents the TCP flags using the TCP flag symbols. If a flag is present, it is added to the string;
     * otherwise, the placeholder string is added.
     */
    public static String getTcpFlagsString(short tcpFlagsValue, String placeholder) {
        return getTcpFlagsString(new TcpFlagsValue(tcpFlagsValue), placeholder);
    }

    /**
     * Returns the string that represents the TCP flags using the TCP flag symbols. If a flag is present, it is added to the string;
     * otherwise, the placeholder string is added.
     */
    public static String getTcpFlagsString(TcpFlagsValue tcpFlagsValue, String placeholder) {
        StringBuilder stringBuilder = new StringBuilder();
        if (tcpFlagsValue != null) {
            for (TcpFlags tcpFlag : TcpFlags.values()) {
                if (tcpFlagsValue.isFlagPresent(tcpFlag)) {
                    stringBuilder.append(tcpFlag.getSymbol());
                } else {
                    // Each missing flag adds the whole placeholder, so the output length depends
                    // on the placeholder length. A null placeholder is appended as "null".
                    stringBuilder.append(placeholder);
                }
            }
        } else {
            // Null gives a single "-" regardless of the placeholder.
            stringBuilder.append("-");
        }
        return stringBuilder.toString();
    }

    public static String formatLegendFlows(long totalBytes, int totalFlows) {
        // Zero flows gives an empty legend rather than "0 flows".
        if (totalFlows == 0) {
            return "";
        }
        // The long byte count is widened to float, which has a 24-bit mantissa, so counts above
        // 16,777,216 are rounded before formatting. The word "flow" is pluralised for every count
        // except 1.
        return "       *" + formatBytes(totalBytes) + " / " + Integer.toString(totalFlows) + " flow" + ((totalFlows == 1) ? "" : "s");
    }

}
