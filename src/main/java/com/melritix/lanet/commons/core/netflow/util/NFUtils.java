/*
 * Static helpers for flow collection, all stateless apart from constants. They compute polling
 * windows aligned to clock boundaries and cache expiry times per poll interval. They also handle
 * bit-rate and byte-rate conversions, map ports to application names, and build a multi-line log
 * message from collector buffer overflow stats. The three-argument getStartAndEndTime and
 * getStartAndEndTime2 choose between a clock-aligned window and one ending at the query time.
 * getPortAssignmentMap builds the (port, protocol) keyed map that resolvePortAppName later reads.
 * The overflow message scans the node map twice: first for the widest name, then to write
 * right-aligned lines.
 */
package com.melritix.lanet.commons.core.netflow.util;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.util.Log4jUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.epic.Path;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ip.port.Port;
import com.melritix.lanet.commons.core.ip.port.PortAssignment;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.netflow.FlowCollectorBufferOverflowStats;
import com.melritix.lanet.commons.core.netflow.NFPollIntervals;
import com.melritix.lanet.commons.core.netflow.NodeFlowCollectorBufferOverflowStats;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.remote.netflow.request.NFRequeryGrabType;
import com.melritix.lanet.commons.util.TimeServiceUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFUtils {

    public static final Logger LOGGER = LogManager.getLogger();

    /**
     * Every line of the overflow log message starts with this marker, including the first, because
     * it is appended to each line separator.
     */
    public static final String FLOW_COLLECTOR_BUFFER_OVERFLOW_STATS_ID = "***FlowCollectorBufferOverflowStats*** ";

    /**
     * Application name that resolvePortAppName returns when neither port has an assignment.
     */
    public static final String UNDEFINED_APPLICATION = "Undefined";

    /**
     * Shifts the whole window back by one interval, keeping its length; for example (60000,
     * 120000) with interval 60000 gives (0, 60000).
     */
    public static Pair<Long, Long> decrementStartAndEndTime(long startTime, long endTime, long pollInterval) {

        return new ImmutablePair<>(startTime - pollInterval, endTime - pollInterval);
    }

    public static Pair<Long, Long> incrementStartAndEndTime(long startTime, long endTime, long pollInterval) {

        return new ImmutablePair<>(startTime + pollInterval, endTime + pollInterval);
    }

    /**
     * The window ends exactly at currentTime and is not snapped to a clock boundary, unlike the
     * two-argument getStartAndEndTime.
     */
    public static Pair<Long, Long> getCurrentIntervalStartAndEndTime(long currentTime, long pollingRateInMillis) {

        return new ImmutablePair<>(currentTime - pollingRateInMillis, currentTime);
    }

    /**
     * Only four poll intervals get an expiry: 10 s gives 310000 ms, 30 s gives 630000 ms, 1 min
     * gives 1860000 ms and 5 min gives 6300000 ms; any other interval, such as 2 or 15 minutes,
     * returns 0.
     */
    public static long getExpirationTime(long pollInterval) {
        final long TEN_SECONDS = 10 * 1000;
        final long THIRTY_SECONDS = 3 * TEN_SECONDS;
        final long ONE_MINUTE = 6 * TEN_SECONDS;
        final long FIVE_MINUTES = 5 * ONE_MINUTE;

        long expireTime = 0L;

        if (TEN_SECONDS == pollInterval) {
            expireTime = FIVE_MINUTES + TEN_SECONDS;
        } else if (THIRTY_SECONDS == pollInterval) {
            expireTime = FIVE_MINUTES * 2 + THIRTY_SECONDS;
        } else if (ONE_MINUTE == pollInterval) {
            expireTime = FIVE_MINUTES * 6 + ONE_MINUTE;
        } else if (FIVE_MINUTES == pollInterval) {
            expireTime = FIVE_MINUTES * 21;
        }


        return expireTime;
    }

    /**
     * Only INITIAL_GRAB maps to INITIAL_GRAB_DATA and every other value maps to GRAB_DATA; a null
     * argument throws NullPointerException from the switch.
     */
    public static NFCommands getGrabType(NFRequeryGrabType requeryType) {
        switch (requeryType) {
        case INITIAL_GRAB:
            return NFCommands.INITIAL_GRAB_DATA;
        default:
            return NFCommands.GRAB_DATA;
        }
    }

    public static final DeviceSerial TEST_SERIAL = new DeviceSerial("TEST_SERIAL");
    /**
     * Band path rooted at Path.root() and keyed by the exporter id derived from TEST_SERIAL.
     */
    public static final BandPath<String, ExporterId> TEST_BAND_PATH = new BandPath(Path.root(), ExporterId.fromDeviceSerial(TEST_SERIAL));

    /**
     * DEVICE_INTERVAL yields the last clock-aligned bin before queryTime; any other type yields a
     * window of pollingRateInMillis that ends at queryTime.
     */
    public static Pair<Long, Long> getStartAndEndTime(long queryTime, long pollingRateInMillis, NFPollIntervals pollingIntervalType) {
        if (NFPollIntervals.DEVICE_INTERVAL == pollingIntervalType) {
            return getStartAndEndTime(queryTime, pollingRateInMillis);
        }

        return getCurrentIntervalStartAndEndTime(queryTime, pollingRateInMillis);
    }

    /**
     * Differs from getStartAndEndTime only for non-device types, where the window length comes
     * from the interval type's own poll interval and pollingRateInMillis is ignored.
     */
    public static Pair<Long, Long> getStartAndEndTime2(long queryTime, long pollingRateInMillis, NFPollIntervals pollingIntervalType) {
        if (NFPollIntervals.DEVICE_INTERVAL == pollingIntervalType) {
            return getStartAndEndTime(queryTime, pollingRateInMillis);
        }
        return getCurrentIntervalStartAndEndTime(queryTime, pollingIntervalType.getPollInterval());
    }

    /**
     * Returns the most recent fully elapsed bin of the given length, whose end is the bin boundary
     * at or before currentTime. The calendar comes from TimeServiceUtil, so field boundaries
     * follow its time zone. A rate matching no branch returns (0, 0).
     */
    public static Pair<Long, Long> getStartAndEndTime(long currentTime, long pollingRateInMillis) {

        int seconds;
        int tenSecondBin;
        int thirtySecondBin;
        int minutes;
        int thirtyMinuteBin;
        int fifteenMinuteBin;
        int fiveMinuteBin;

        long startTime = 0L;
        long endTime = 0L;

        Calendar calendar = TimeServiceUtil.getCalendar(currentTime);

        // Truncates seconds to a multiple of ten; for example 12:00:37.450 gives end 12:00:30.000
        // and start 12:00:20.000.
        if (pollingRateInMillis == 10 * 1000L) {
            calendar.set(Calendar.MILLISECOND, 0);
            seconds = calendar.get(Calendar.SECOND);
            tenSecondBin = seconds / 10;
            calendar.set(Calendar.SECOND, tenSecondBin * 10);
            endTime = calendar.getTimeInMillis();
            calendar.add(Calendar.SECOND, -10);
            startTime = calendar.getTimeInMillis();

        } else if (pollingRateInMillis == 30 * 1000L) {
            calendar.set(Calendar.MILLISECOND, 0);
            seconds = calendar.get(Calendar.SECOND);
            thirtySecondBin = seconds / 30;
            calendar.set(Calendar.SECOND, thirtySecondBin * 30);
            endTime = calendar.getTimeInMillis();
            calendar.add(Calendar.SECOND, -30);
            startTime = calendar.getTimeInMillis();

        } else if (pollingRateInMillis == 60 * 1000L) {
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.SECOND, 0);
            endTime = calendar.getTimeInMillis();
            calendar.add(Calendar.MINUTE, -1);
            startTime = calendar.getTimeInMillis();

        } else if (pollingRateInMillis == 2 * 60 * 1000L) {
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.SECOND, 0);
            endTime = calendar.getTimeInMillis();
            calendar.add(Calendar.MINUTE, -2);
            startTime = calendar.getTimeInMillis();

        } else if (pollingRateInMillis == 5 * 60 * 1000L) {
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.SECOND, 0);
            minutes = calendar.get(Calendar.MINUTE);
            fiveMinuteBin = minutes / 5;
            calendar.set(Calendar.MINUTE, fiveMinuteBin * 5);
            endTime = calendar.getTimeInMillis();
            calendar.add(Calendar.MINUTE, -5);
            startTime = calendar.getTimeInMillis();

        } else if (pollingRateInMillis == 15 * 60 * 1000L) {
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.SECOND, 0);
            minutes = calendar.get(Calendar.MINUTE);
            fifteenMinuteBin = minutes / 15;
            calendar.set(Calendar.MINUTE, fifteenMinuteBin * 15);
            endTime = calendar.getTimeInMillis();
            calendar.add(Calendar.MINUTE, -15);
            startTime = calendar.getTimeInMillis();

        } else if (pollingRateInMillis == 30 * 60 * 1000L) {
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.SECOND, 0);
            minutes = calendar.get(Calendar.MINUTE);
            thirtyMinuteBin = minutes / 30;
            calendar.set(Calendar.MINUTE, thirtyMinuteBin * 30);
            endTime = calendar.getTimeInMillis();
            calendar.add(Calendar.MINUTE, -30);
            startTime = calendar.getTimeInMillis();

        } else if (pollingRateInMillis == 60 * 60 * 1000L) {
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MINUTE, 0);
            endTime = calendar.getTimeInMillis();
            calendar.add(Calendar.HOUR_OF_DAY, -1);
            startTime = calendar.getTimeInMillis();

        } else if (pollingRateInMillis == 24 * 60 * 60 * 1000L) {
            calendar.set(Calendar.MILLISECOND, 999);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.add(Calendar.DATE, -1);
            endTime = calendar.getTimeInMillis();
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            startTime = calendar.getTimeInMillis();
        }

        return new ImmutablePair<>(startTime, endTime);
    }

    /**
     * Bytes divided by milliseconds, times 8, gives bits per millisecond, which equals kilobits
     * per second; for example 3000 bytes over 60000 ms gives 0.4. A zero span is treated as 1000
     * ms and a negative span returns 0.
     */
    public static float computeBitRate(long totalBytes, long lastSwitched, long firstSwitched) {
        float rate = 0F;
        long elapsedTime = lastSwitched - firstSwitched;
        if (elapsedTime == 0) {
            elapsedTime = 1 * 1000;
        }
        if (elapsedTime > 0) {
            rate = (float) (((totalBytes / (double) elapsedTime)) * 8);
        }

        return rate;
    }

    /**
     * Same units as the three-argument version, but a zero or negative duration returns 0 with no
     * one-second substitution.
     */
    public static float computeBitRate(long totalBytes, long duration) {
        float rate = 0F;
        if (duration > 0) {
            rate = (float) (((totalBytes / (double) duration)) * 8);
        }
        return rate;
    }

    /**
     * Returns bits per second: 3000 bytes over 60000 ms gives 0.4 bits per ms, which is 400.0.
     * Returns null when either input is null or the duration is not positive.
     */
    public static Double computeBitsPerSecond(final Long totalBytes, final Long durationInMillis) {
        if ((totalBytes != null) && (durationInMillis != null) && (durationInMillis > 0)) {
            final double bitsPerMillis = (totalBytes * 8.0) / durationInMillis;
            final double bitsPerSecond = bitsPerMillis * 1000;
            return bitsPerSecond;
        }
        return null;
    }

    /**
     * Logs computeBitRate(3000, 60000), which is 0.4.
     */
    public static void main(String[] args) {
        Log4jUtils.configureConsoleAppender();
        LOGGER.info(computeBitRate(3000L, 60000L));
    }

    /**
     * Multiplies by 8, then divides by 1000; a rate of 1000 gives 8.0.
     */
    public static double convertBytesRateToKbps(long rate) {
        return convertBytesRateToBps(rate) / 1000;
    }

    public static double convertBytesRateToBps(Number rate) {
        ValidationUtils.checkNull(rate);
        return rate.doubleValue() * 8;
    }

    /**
     * Inverse of convertBytesRateToKbps: the rate is divided by 8, then multiplied by 1000, so 8
     * gives 1000.0.
     */
    public static double convertKbpsToBytesRate(long rate) {
        return convertBpsToBytesRate(rate) * 1000;
    }

    public static double convertBpsToBytesRate(Number rate) {
        ValidationUtils.checkNull(rate);
        return rate.doubleValue() / 8;
    }

    /**
     * computeBitRate yields kbps, so both values are scaled to bps before taking the percentage.
     * For example 3000 bytes over 60000 ms is 400 bps, and a 1 kbps capacity gives 40.0. Zero
     * capacity returns 0 instead of dividing.
     */
    public static double computeCapacityUtilization(long totalBytes, long lastSwitched, long firstSwitched, long capacityKbps) {
        double bitRateKbps = computeBitRate(totalBytes, lastSwitched, firstSwitched);
        double bitRateBps = bitRateKbps * 1000;
        long capacityBps = capacityKbps * 1000;
        if (capacityBps == 0) {
            return 0;
        }
        double capacityUtilized = (100 * bitRateBps) / (1.0 * capacityBps);
        return capacityUtilized;
    }

    /**
     * Both values are converted to long before dividing, so the fraction is dropped: sum 7 and
     * count 2 give 3.0. A zero count returns 0.
     */
    public static <T extends Number, K extends Number> double computeNonDecimalAverage(T sum, K count) {
        if (count.longValue() == 0) {
            return 0;
        }
        return sum.longValue() / count.longValue();
    }

    /**
     * Looks up by the (port, protocol) pair built in getPortAssignmentMap and returns null when no
     * assignment exists.
     */
    private static String translatePortToAppName(Integer portNumber, Map<ImmutablePair<Integer, Integer>, PortAssignment> map, Integer protocol) {
        PortAssignment portAssignment = map.get(new ImmutablePair<Integer, Integer>(portNumber, protocol));
        if (portAssignment != null) {
            return portAssignment.getApplicationString();
        }

        return null;
    }

    /**
     * Re-keys the manager's map by (decimal port number, L4 protocol value) so that callers can
     * look up with plain integers from flow records. If anything throws, the error is logged and
     * the entries copied so far are returned, possibly none.
     */
    public static Map<ImmutablePair<Integer, Integer>, PortAssignment> getPortAssignmentMap(PortAssignmentsManager portAssignmentsManager) {

        Map<ImmutablePair<Integer, Integer>, PortAssignment> map = new HashMap<>();

        try {

            Map<Port, PortAssignment> portAssignmentMap = portAssignmentsManager.getPortAssignmentMap();
            for (Port port : portAssignmentMap.keySet()) {
                map.put(new ImmutablePair<Integer, Integer>(port.getDecimal(), port.getL4Protocol().getValue()), portAssignmentMap.get(port));
            }

        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }

        return map;
    }

    /**
     * Tries the destination port first, then the source port. If neither has an assignment, the
     * result is named Undefined and uses the destination port if it is well known, else the source
     * port if it is well known, else the destination port. For example, source 443 and destination
     * 51000, both unassigned, give (443, Undefined). Both ports must be non-null in that case,
     * since isWellKnownPort unboxes them.
     */
    public static ImmutablePair<Integer, String> resolvePortAppName(Integer sourcePort, Integer destPort,
            Map<ImmutablePair<Integer, Integer>, PortAssignment> map, Integer protocol) {
        Integer portNumber = destPort;
        String appName = translatePortToAppName(portNumber, map, protocol);
        if (appName != null) {
            return new ImmutablePair<>(portNumber, appName);
        }

        portNumber = sourcePort;
        appName = translatePortToAppName(portNumber, map, protocol);

        if (appName == null) {
            // handle well-known ports
            if (isWellKnownPort(destPort)) {
                portNumber = destPort;
                appName = UNDEFINED_APPLICATION;
            } else if (isWellKnownPort(sourcePort)) {
                portNumber = sourcePort;
                appName = UNDEFINED_APPLICATION;
            } else {
                portNumber = destPort;
                appName = UNDEFINED_APPLICATION;
            }
        }

        return new ImmutablePair<>(portNumber, appName);
    }

    /**
     * Range is 0 to 1023 inclusive.
     */
    private static boolean isWellKnownPort(int portValue) {
        return ((portValue < 1024) && (portValue >= 0));
    }

    /**
     * Writes a status header, then one line per node with its name right-aligned to the longest
     * name and its total overflow count. A node without NodeInfo is shown by nodeId.toString().
     * The five-minute wording is fixed text and is not derived from the stats.
     */
    public static String getFlowBufferOverflowStatsLogString(NodeManager nodeManager, FlowCollectorBufferOverflowStats flowBufferOverflowStats) {

        String newLine = System.getProperty("line.separator") + FLOW_COLLECTOR_BUFFER_OVERFLOW_STATS_ID;
        StringBuilder message = new StringBuilder(newLine);
        message.append("Flow collector buffer overflowed in the last 5 minutes.");
        message.append(newLine).append("Current Status: ").append(flowBufferOverflowStats.getOverallStatus().getDisplayName());

        // The width must be known before any node line is written, so all names are scanned in a
        // separate first pass.
        final int maxNodeNameLength = getMaxNodeNameLength(nodeManager, flowBufferOverflowStats);

        for (Map.Entry<NodeId, NodeFlowCollectorBufferOverflowStats> entry : flowBufferOverflowStats.getNodeOverflowCountsMap().entrySet()) {
            message.append(newLine);

            final NodeId nodeId = entry.getKey();
            final NodeInfo nodeInfo = nodeManager.getNodeInfo(nodeId);
            message.append("Node: ");
            if (nodeInfo != null) {
                padNodeName(message, nodeInfo.getName(), maxNodeNameLength);
            } else {
                padNodeName(message, nodeId.toString(), maxNodeNameLength);
            }

            final long overflowCounts = entry.getValue().getTotalOverflowCount();
            message.append(", Total Overflows: ").append(overflowCounts);
        }

        return message.toString();
    }

    /**
     * Pads on the left, so names end in the same column; a name at or beyond the maximum length
     * gets no padding because the loop runs zero times.
     */
    private static void padNodeName(final StringBuilder sb, final String nodeName, final int maxNodeNameLength) {
        final int padding = maxNodeNameLength - nodeName.length();
        for (int i = 0; i < padding; i++) {
            sb.append(" ");
        }

        sb.append(nodeName);
    }

    /**
     * Picks the displayed name the same way as getFlowBufferOverflowStatsLogString, so the widths
     * match what is printed; an empty map gives 0.
     */
    private static int getMaxNodeNameLength(NodeManager nodeManager, FlowCollectorBufferOverflowStats flowBufferOverflowStats) {
        int maxLength = 0;

        for (Map.Entry<NodeId, NodeFlowCollectorBufferOverflowStats> entry : flowBufferOverflowStats.getNodeOverflowCountsMap().entrySet()) {
            final NodeId nodeId = entry.getKey();
            final NodeInfo nodeInfo = nodeManager.getNodeInfo(nodeId);
            if (nodeInfo != null) {
                maxLength = Math.max(maxLength, nodeInfo.getName().length());
            } else {
                maxLength = Math.max(maxLength, nodeId.toString().length());
            }
        }

        return maxLength;
    }
    
    /**
     * A null input or the marker value gives null; any other non-negative value comes back as a
     * Long.
     */
    public static Long getLongFromUnsignedInteger(UnsignedInteger unsignedInteger) {
        // 0xFFFFFFFF marks an absent value
        if ((unsignedInteger != null) 
                && (unsignedInteger.longValue() != 4294967295L)
                && (unsignedInteger.longValue() >= 0)) {
            return unsignedInteger.longValue();
        }
        return null;
    }
    
    /**
     * Treats the value as hundredths of a percent: 250 gives 2.5. An absent value, as defined by
     * getLongFromUnsignedInteger, gives null.
     */
    public static Float computePacketLossRatePercent(UnsignedInteger loss) {
    	Long value = getLongFromUnsignedInteger(loss);
    	if (value != null) {
    		return ( value / 100.0f );
    	}
    	
    	return null;
    }
    
    /**
     * A missing technology type on the entry is replaced with UNKNOWN instead of being passed on
     * as null.
     */
    public static FlowTechnologyType getFlowTechnologyTypeOrUnknown(NetFlowEntry netFlowEntry) {
    	ValidationUtils.checkNull(netFlowEntry);
    	FlowTechnologyType flowTechnologyType = netFlowEntry.getFlowTechnologyType();
    	if (flowTechnologyType == null) {
    		flowTechnologyType = FlowTechnologyType.UNKNOWN;
    	}
    	return flowTechnologyType;
    }

    /**
     * Keeps a count consistent with its time sum. A positive sum with a zero count becomes a count
     * of 1, for example (500, 0) gives 1. A zero sum with a positive count becomes 0, for example
     * (0, 4) gives 0. Every other pair, including negative values, returns the count unchanged.
     */
    public static long adjustAvcCount(long timeSum, long count) {
        if (timeSum > 0 && count == 0) {
            return 1L;
        } else if (timeSum == 0 && count > 0) {
            return 0L;
        } else {
            return count;
        }
    }

}
