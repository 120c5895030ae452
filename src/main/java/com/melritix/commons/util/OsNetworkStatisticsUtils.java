/*
 * Samples per-port UDP counters on Linux by running shell commands and turning their text output
 * into values stamped with epoch nanoseconds. Each command is prefixed with a date call, so the
 * first output line is the timestamp and the rest is the table; parseTimestampAndCmdOutputOrNull
 * splits the two and hands the table to parseUdpProcOutput or parseIPTablesOutput. The aggregate
 * getters read the IPv4 and IPv6 tables separately and merge whichever ones parsed.
 * AdvancedMonitor keeps the latest sample plus a stack of earlier ones and turns them into deltas
 * and rates through a per-type delta function, which UdpDropMonitor and IpTablesReceiveMonitor
 * supply.
 */
package com.melritix.commons.util;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.process.ProcessAccessUtils;

import java.io.IOException;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.ArrayDeque;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OsNetworkStatisticsUtils {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The iptables flags list (-L) the INPUT chain verbosely (-v) so the counter columns appear,
     * with numeric addresses and ports (-n) and exact rather than abbreviated counts (-x), which
     * parseIPTablesOutput needs for Long.parseLong.
     */
    private static final String IPTABLES_CMD = "sudo iptables -xnvL INPUT";
    private static final String IP6TABLES_CMD = "sudo ip6tables -xnvL INPUT";
    private static final String UDP_PROC_CMD = "cat /proc/net/udp";
    private static final String UDP6_PROC_CMD = "cat /proc/net/udp6";
    /**
     * Prints epoch seconds followed by the nanosecond field, giving one integer of epoch
     * nanoseconds that parseTimestampAndCmdOutputOrNull reads as a long.
     */
    private static final String DATE_CMD = "date +%s%N";

    /**
     * Only triggers a warning when the IPv4 and IPv6 reads are too far apart; the samples are
     * still merged.
     */
    private static final Duration WARNING_TIME = Duration.ofSeconds(1);

    protected OsNetworkStatisticsUtils() { }

    private static String runCmdWithTimestamp(String cmd) throws IOException {
        ValidationUtils.checkNull(cmd);
        // Running through sh -c lets && chain the two commands, so the table command runs only if
        // date succeeded and the captured text starts with the timestamp line.
        return ProcessAccessUtils.execAndCapture(new String[] {"sh", "-c", DATE_CMD + " && " + cmd});
    }

    /**
     *
     * @return null if access issue
     */
    public static ImmutablePair<Long, UdpProcInfo> getAggregateUdpProcInfoOrNull(int port) {
        // Both sources are /proc files, so any non-Linux OS returns null before running anything.
        if (!OsUtils.isLinuxOs()) {
            return null;
        }

        // The two reads are independent: if one fails its result is null and the other can still
        // supply a sample.
        String udpProcResult = runCmdWithTimestampReturnNullOnError(UDP_PROC_CMD,
                "Error accessing proc tables, are you on an old version of linux?");

        String udp6ProcResult = runCmdWithTimestampReturnNullOnError(UDP6_PROC_CMD,
                "Error accessing proc tables, are you on an old version of linux?");

        // Null is returned here only when both reads failed; one working table is enough to
        // continue.
        if (udpProcResult == null && udp6ProcResult == null) {
            LOGGER.warn("Unable to get any udp proc table info.");
            return null;
        }

        /*
        example hex id
        $ printf '%04X\n' 37037
        90AD
        $ printf '%04X\n' 80
        0050
        */
        String portInBase16 = String.format("%04X", port);
        // Local addresses are printed as hex IP, colon, hex port, so the leading colon anchors the
        // match to the port field and the digits cannot match inside the IP part.
        String lineMustMatch = ":" + portInBase16;

        // A table with no socket on this port makes the parser return null, which becomes a null
        // pair here.
        ImmutablePair<Long, UdpProcInfo> udpProcTimeStampAndResult = parseTimestampAndCmdOutputOrNull(udpProcResult,
                (cmdOutput) -> parseUdpProcOutput(cmdOutput, lineMustMatch));

        ImmutablePair<Long, UdpProcInfo> udp6ProcTimeStampAndResult = parseTimestampAndCmdOutputOrNull(udp6ProcResult,
                (cmdOutput) -> parseUdpProcOutput(cmdOutput, lineMustMatch));

        if (udpProcTimeStampAndResult != null && udp6ProcTimeStampAndResult != null) {
            long timeStamp1 = udpProcTimeStampAndResult.getFirst();
            UdpProcInfo info1 = udpProcTimeStampAndResult.getSecond();

            long timeStamp2 = udp6ProcTimeStampAndResult.getFirst();
            UdpProcInfo info2 = udp6ProcTimeStampAndResult.getSecond();

            // Both timestamps are epoch nanoseconds, so this is how far apart the two reads ran;
            // e.g. 1_000_000_500 and 1_000_000_000 give 500 ns, far below WARNING_TIME.
            Duration timeDifference = Duration.ofNanos(Math.abs(timeStamp2 - timeStamp1));
            if (timeDifference.compareTo(WARNING_TIME) > 0) {
                LOGGER.warn("Warning, counts were taken {} apart, data may be less accurate.", timeDifference);
            }

            // The merged sample is stamped with the rounded midpoint; e.g. 100 and 105 give 102.5,
            // which rounds to 103.
            long avgTimeStamp = Math.round((timeStamp1 + timeStamp2) / 2.0);
            // Queues and drops are summed, while inode and pointer are joined with '-' so
            // getUdpProcDeltaDrops accepts two merged samples only when both halves match in the
            // same order.
            UdpProcInfo combinedInfo = new UdpProcInfo(
                    info1.receiveQueue + info2.receiveQueue,
                    info1.inode + "-" + info2.inode,
                    info1.pointer + "-" + info2.pointer,
                    info1.dropCount + info2.dropCount
            );
            return new ImmutablePair<>(avgTimeStamp, combinedInfo);
        } else if (udpProcTimeStampAndResult != null) {
            // With only one family parsed, its sample is returned as is; its single inode string
            // never equals a joined 'a-b' string, so deltas against a merged sample are rejected.
            return udpProcTimeStampAndResult;
        } else if (udp6ProcTimeStampAndResult != null) {
            return udp6ProcTimeStampAndResult;
        } else {
            // no socket bound, bound to a different port, or the udp output could not be parsed
            LOGGER.warn("Unable to successfully parse proc data.  Maybe the socket is not yet bound." +
                    "\n/proc/net/udp '{}'" +
                    "\n/proc/net/udp6 '{}'" +
                    "\n", udpProcResult, udp6ProcResult);
        }

        return null;
    }

    /**
     *
     * @return null if access issue
     */
    public static ImmutablePair<Long, IPTablesInfo> getAggregateIptablesInfoOrNull(int port) {
        // iptables sampling is limited to Linux, so other systems get null without running any
        // command.
        if (!OsUtils.isLinuxOs()) {
            return null;
        }

        String ipResult = runCmdWithTimestampReturnNullOnError(IPTABLES_CMD,
                "Error with listing iptables, maybe you don't have permission or iptables is not installed?");

        String ip6Result = runCmdWithTimestampReturnNullOnError(IP6TABLES_CMD,
                "Error with listing iptables, maybe you don't have permission or iptables is not installed?");

        // Null only when both listings failed; one family's rules are enough to continue.
        if (ipResult == null && ip6Result == null) {
            LOGGER.warn("Unable to get any iptables info.");
            return null;
        }

        String portString = Integer.toString(port);
        // The trailing space makes the port match as a whole token. The first rule line containing
        // this text supplies the counters.
        String lineMustMatch = "udp dpt:" + portString + " ";

        // Both listings are searched for the same rule text and stamped with their own date line.
        ImmutablePair<Long, IPTablesInfo> ipTimeStampAndResult = parseTimestampAndCmdOutputOrNull(ipResult,
                (cmdOutput) -> parseIPTablesOutput(cmdOutput, lineMustMatch));

        ImmutablePair<Long, IPTablesInfo> ip6TimeStampAndResult = parseTimestampAndCmdOutputOrNull(ip6Result,
                (cmdOutput) -> parseIPTablesOutput(cmdOutput, lineMustMatch));

        if (ipTimeStampAndResult != null && ip6TimeStampAndResult != null) {
            long timeStamp1 = ipTimeStampAndResult.getFirst();
            IPTablesInfo info1 = ipTimeStampAndResult.getSecond();

            long timeStamp2 = ip6TimeStampAndResult.getFirst();
            IPTablesInfo info2 = ip6TimeStampAndResult.getSecond();

            // The gap between the two listings is only checked against WARNING_TIME and logged;
            // the counters are still merged.
            Duration timeDifference = Duration.ofNanos(Math.abs(timeStamp2 - timeStamp1));
            if (timeDifference.compareTo(WARNING_TIME) > 0) {
                LOGGER.warn("Warning, counts were taken {} apart, data may be less accurate.", timeDifference);
            }

            // Same rounded midpoint as the UDP merge, e.g. 100 and 105 give 103.
            long avgTimeStamp = Math.round((timeStamp1 + timeStamp2) / 2.0);
            // The 'ip+ip6' tag makes getIpTablesDeltaReceive refuse to diff a merged sample
            // against a single-family one, so switching between them drops that interval instead
            // of producing a jump.
            IPTablesInfo combinedInfo = new IPTablesInfo(
                    info1.packets + info2.packets,
                    info1.bytes + info2.bytes,
                    "ip+ip6");

            return new ImmutablePair<>(avgTimeStamp, combinedInfo);
        // returning partial results
        } else if (ipTimeStampAndResult != null) {
            // An IPv4-only result keeps the empty tag from the two-argument constructor used in
            // parseIPTablesOutput.
            return ipTimeStampAndResult;
        } else if (ip6TimeStampAndResult != null) {
            // An IPv6-only result is re-tagged 'ip6' so it is never diffed against an IPv4-only
            // sample, whose tag is empty.
            IPTablesInfo info6 = ip6TimeStampAndResult.getSecond();
            return new ImmutablePair<>(ip6TimeStampAndResult.getFirst(),
                    new IPTablesInfo(info6.packets, info6.bytes, "ip6"));
        } else {
            // likely no rule has been added for this port
            LOGGER.warn("Unable to successfully parse iptables data. " +
                    "Maybe a rule for port {} has not been added." +
                    "\niptables: '{}'" +
                    "\nip6tables: '{}'" +
                    "\n", portString, ipResult, ip6Result);
        }

        return null;
    }

    /**
     *
     * @param timeStampAndResult
     * @param parser   must be non-null and will not be called if timeStampAndResult is null
     * @return null if input is null, parser had an error, or output was invalid.
     */
    private static <T> ImmutablePair<Long,T> parseTimestampAndCmdOutputOrNull(String timeStampAndResult,
                                                                        Parser<String, T> parser) {
        // The parser is checked before the null-input shortcut, so the precondition is enforced
        // whatever the input.
        ValidationUtils.checkNull(parser);

        if (timeStampAndResult == null) {
            return null; // don't try parsing system output which isn't there.
        }

        // Limit 2 splits only at the first newline, leaving the date line and the whole table with
        // its own newlines intact; output without a newline, such as a bare timestamp, gives one
        // element and is rejected.
        String[] dateAndResultSplit = timeStampAndResult.split("\n", 2);

        if (dateAndResultSplit.length != 2) {
            LOGGER.warn("Problem running the command, unknown result: '{}'", timeStampAndResult);
            return null;
        }

        Long nanos = null;
        try {
            // The first line must be a bare integer; any other text on it, including surrounding
            // whitespace, makes parseLong throw and the method return null.
            nanos = Long.parseLong(dateAndResultSplit[0]);
        } catch (NumberFormatException e) {
            LOGGER.warn("Unable to extract the date: {}", e.getMessage());
            return null;
        }

        T result;
        try {
           // Any parser exception, e.g. NumberFormatException from a malformed counter or an index
           // error from a short column, is logged and becomes null instead of propagating.
           result = parser.parse(dateAndResultSplit[1]);
        } catch (Exception e) {
            LOGGER.error("Exception while parsing command, input '{}'", dateAndResultSplit[1]);
            return null;
        }

        // A parser returning null for no match also yields null, so callers cannot tell a missing
        // rule or socket from a parse failure.
        if (result != null && nanos != null) {
            return new ImmutablePair<>(nanos, result);
        } else {
            return null;
        }
    }

    /**
     * Turns every failure into null for the aggregate getters: IOException is logged as an error,
     * and any RuntimeException is logged with the caller's message.
     */
    private static String runCmdWithTimestampReturnNullOnError(String cmd, String runtimeErrorMessage) {
        if (cmd == null) {
            return null;
        }

        String result = null;
        try {
            result = runCmdWithTimestamp(cmd);
        } catch (IOException e) {
            LOGGER.error("There was an error while attempting to execute the command: " + e.getMessage(), e);
            return null;
        } catch (RuntimeException e) {
            LOGGER.warn(runtimeErrorMessage, e);
            return null;
        }

        return result;
    }



    /**
     * Columns in /proc/net/udp: 4 is tx_queue:rx_queue in hex, 9 is inode, 11 is ref pointer, 12
     * is drops in decimal. Only the first line whose local address (column 1) ends with
     * lineMustMatchThis is read.
     */
    public static UdpProcInfo parseUdpProcOutput(String udpProcOutput, String lineMustMatchThis) {
        ValidationUtils.checkAllNull(udpProcOutput, lineMustMatchThis);

        // The first line is the column header, so fewer than two lines means no sockets are
        // listed.
        String[] lines = udpProcOutput.split("\n");
        if (lines.length < 2) {
            LOGGER.error("Proc table empty");
            return null;
        }

        // Starts at 1 to skip the header line.
        for (int i = 1; i < lines.length; i++) {
            // Trimming matters because entries are right-aligned with leading spaces; without it
            // the first element would be empty and every column index would shift by one, leaving
            // parts[0] as the slot number and parts[1] as local_address.
            String[] parts = lines[i].trim().split("\\s+");  // splits by whitespace
            if (parts.length > 1 && parts[1].endsWith(lineMustMatchThis)) {
                // A matching line too short to hold the drops column stops the search with null;
                // later lines are not checked.
                if (parts.length < 13) {
                    return null;
                } else {
                    // the rx_queue is the hex value after the colon in the tx_queue:rx_queue column
                    String receiveQueueString = parts[4].split(":")[1];
                    // E.g. a column of 00000000:00000A00 gives rx_queue 0xA00, which is 2560.
                    long receiveQueue = Long.parseLong(receiveQueueString, 16);

                    // Only the first line with the port suffix is returned; any later socket on
                    // the same port is ignored.
                    return new UdpProcInfo(
                            receiveQueue,
                            parts[9],
                            parts[11],
                            Integer.parseInt(parts[12])
                    );
                }
            }
        }
        return null;
    }

    /*
        Skips the two header lines and reads the packet and byte counters of the first rule
        matching lineMustMatchThis. Returns null if no such rule is found.
     */
    public static IPTablesInfo parseIPTablesOutput(String ipTablesOutput, String lineMustMatchThis) {
        String[] lines = ipTablesOutput.split("\n");

        // In the -v listing the first two lines are the chain header and the column header, so at
        // least three lines are needed for one rule.
        if (lines.length < 3) {
            LOGGER.error("Error parsing iptables, it seems no rules have been added.");
            return null;
        }

        // Starts at 2 to skip both header lines.
        for (int i = 2; i < lines.length; i++) {
            // The appended space lets a port at the very end of a line match the trailing space in
            // lineMustMatchThis; that space also keeps 'dpt:80 ' from matching 'dpt:8080'.
            if ((lines[i] + " ").contains(lineMustMatchThis)) {
                // The first two columns are the exact packet and byte counts, e.g. '  1234  567890
                // ACCEPT udp ...' gives 1234 packets and 567890 bytes.
                String[] parts = lines[i].trim().split("\\s+");
                if (parts.length < 3) {
                    return null;
                } else {
                    return new IPTablesInfo(
                            Long.parseLong(parts[0]),
                            Long.parseLong(parts[1])
                    );
                }
            }
        }

        LOGGER.error("Unable to find matching rule in iptables");
        return null;
    }

    @Immutable
    public static class UdpProcInfo {
        private final long receiveQueue;
        /**
         * inode and pointer are strings because merged samples join two values with '-'; they are
         * used only to tell whether two samples come from the same sockets.
         */
        private final String inode;
        private final String pointer;
        private final int dropCount;

        public UdpProcInfo(long receiveQueue, String inode, String pointer, int dropCount) {
            // inode and pointer are the identity fields and are required; the queue and drop count
            // may take any value.
            ValidationUtils.checkAllNull(inode, pointer);
            this.receiveQueue = receiveQueue;
            this.inode = inode;
            this.pointer = pointer;
            this.dropCount = dropCount;
        }

        public long getReceiveQueue() {
            return receiveQueue;
        }

        public String getInode() {
            return inode;
        }

        public String getPointer() {
            return pointer;
        }

        public int getDropCount() {
            return dropCount;
        }

        @Override
        public String toString() {
            return String.format("ReceiveQueue: %s\ninode: %s\nPointer: %s\nDropCount: %d\n",
                    receiveQueue, inode, pointer, dropCount);
        }
    }

    /**
     *
     * @param first
     * @param second
     * @return null if either input was null, the inode or pointer did not match, or, a negative delta was found
     */
    public static Long getUdpProcDeltaDrops(UdpProcInfo first, UdpProcInfo second) {
        // Monitors pass null for a missing sample, and that pair is skipped by returning null.
        if (first == null || second == null) {
            return null;

        } else {
            long deltaCount;

            int firstCount = first.getDropCount();
            int secondCount = second.getDropCount();

            // The difference is taken in int arithmetic, e.g. 10 drops then 14 gives 4.
            int sub = secondCount - firstCount;

            // make sure it didn't bind to a different socket
            if (Objects.equals(first.getInode(), second.getInode()) &&
                    Objects.equals(first.getPointer(), second.getPointer())) {

                // A decrease on the same socket is treated as bad data and discarded, never
                // returned as a negative count.
                if (sub < 0) {
                    LOGGER.warn("Count went down between two samples. Throwing away data");
                    return null;

                } else if (secondCount < firstCount) {
                    LOGGER.info("An overflow must have occurred. {} {}", first, second);
                }

                // this will handle overflow as well
                deltaCount = sub;

            } else {
                // A differing inode or pointer means the two samples describe different sockets,
                // so their counts cannot be subtracted.
                LOGGER.warn("We are testing two different bound sockets, ignoring this drop rate sample");
                return null;
            }

            return deltaCount;
        }
    }

    /**
     * Binds AdvancedMonitor to one port, with merged /proc samples and drop differences as deltas;
     * NANOS matches the epoch-nanosecond timestamps, and the first sample is taken on
     * construction.
     */
    public static class UdpDropMonitor extends AdvancedMonitor<UdpProcInfo> {

        public UdpDropMonitor(int port) {
              super(ChronoUnit.NANOS,
                      () -> OsNetworkStatisticsUtils.getAggregateUdpProcInfoOrNull(port),
                      OsNetworkStatisticsUtils::getUdpProcDeltaDrops);
        }

        public void requestLatestDropInformation() {
            // Moves the previous sample into history and takes a new one; call it before reading
            // the latest delta or rate.
            getCurrentInfo();
        }

        public Long getLatestDropDeltaCount() {
            return getLatestDelta();
        }

        public Double getLatestDropRate() {
            return getLatestRate();
        }

        /**
         * Sums drop deltas across every stored sample up to the current one and empties the
         * history.
         */
        public Pair<Duration,Long> getTotalDropsAndClearHistoricalData() {
            return getAggregateDeltaAndClear();
        }

        public long getHistoricalDataCount() {
            return getPastInfoSize();
        }
    }

    @Immutable
    public static class IPTablesInfo {
        private final long packets;
        private final long bytes;
        /**
         * Tag naming the source tables: empty for IPv4 only, 'ip6' or 'ip+ip6'; it is compared in
         * getIpTablesDeltaReceive but not printed by toString.
         */
        private final String tables;

        /**
         * Public callers always get the empty tag; other tags can only be set from within
         * OsNetworkStatisticsUtils through the private constructor.
         */
        public IPTablesInfo(long packets, long bytes) {
            this(packets, bytes, "");
        }

        private IPTablesInfo(long packets, long bytes, String tables) {
            this.packets = packets;
            this.bytes = bytes;
            this.tables = tables;
        }

        public long getPackets() {
            return packets;
        }

        public long getBytes() {
            return bytes;
        }

        @Override
        public String toString() {
            return String.format("Packets: %d\nBytes: %d\n", packets, bytes);
        }
    }

    /**
     * Packet difference between two samples from the same tables, e.g. 1000 then 1250 packets
     * gives 250; bytes are ignored.
     */
    public static Long getIpTablesDeltaReceive(IPTablesInfo first, IPTablesInfo second) {
        if (first == null || second == null) {
            return null;

        } else {
            if (!Objects.equals(first.tables, second.tables)) {
                LOGGER.warn("Samples were read from different tables, ignoring data. {} {}",
                        first, second);
                return null;
            }

            long deltaCount = second.getPackets() - first.getPackets();

            // A drop in the counter, for example after a reset, would give a negative rate, so the
            // pair is discarded.
            if (deltaCount < 0) {
                LOGGER.warn("An overflow or a reset must have occurred, ignoring data. {} {}",
                        first, second);
                return null;
            }

            return deltaCount;
        }
    }

    public static class IpTablesReceiveMonitor extends AdvancedMonitor<IPTablesInfo> {

        public IpTablesReceiveMonitor(int port) {
            // Same timestamp unit as the UDP monitor; each sample is the iptables packet count for
            // the port's rule.
            super(ChronoUnit.NANOS,
                    () -> OsNetworkStatisticsUtils.getAggregateIptablesInfoOrNull(port),
                    OsNetworkStatisticsUtils::getIpTablesDeltaReceive
            );

        }

        public void requestLatestReceiveInformation() {
            getCurrentInfo();
        }

        public Long getLatestReceiveDeltaCount() {
            return getLatestDelta();
        }

        public Double getLatestReceiveRate() {
            return getLatestRate();
        }

        public Pair<Duration,Long> getTotalReceiveAndClearHistoricalData() {
            // Sums packet deltas across every stored sample up to the current one and empties the
            // history.
            return getAggregateDeltaAndClear();
        }
    }

    protected static class AdvancedMonitor<T> {
        /**
         * Unit of the supplier's timestamps; it converts timestamp differences into Durations and
         * seconds.
         */
        private final ChronoUnit timeStampUnit;
        /**
         * Called as (older, newer); a null return marks a pair that has no valid delta.
         */
        private final BiFunction<T, T, Long> getDeltaValueOrNull;
        private final Supplier<Pair<Long, T>> getCurrentInfoOrNull;

        /**
         * Newest sample, or null if the last supplier call failed.
         */
        private Pair<Long, T> currentInfo;
        /**
         * Most recent past sample at the head (push, peek, peekFirst) and oldest at the tail;
         * Optional.empty stands for a failed sample because ArrayDeque rejects null elements.
         */
        private ArrayDeque<Optional<Pair<Long, T>>> pastInfos = new ArrayDeque<>();


        /**
         *
         * @param timeStampUnit
         * @param getCurrentInfoOrNull
         * @param getDeltaValueOrNull   must handle null input and can return null on overflow error
         */
        public AdvancedMonitor(ChronoUnit timeStampUnit,
                               Supplier<Pair<Long, T>> getCurrentInfoOrNull,
                               BiFunction<T, T, Long> getDeltaValueOrNull) {
            ValidationUtils.checkAllNull(timeStampUnit, getCurrentInfoOrNull, getDeltaValueOrNull);
            this.timeStampUnit = timeStampUnit;
            this.getCurrentInfoOrNull = getCurrentInfoOrNull;
            this.getDeltaValueOrNull = getDeltaValueOrNull;

            // The first sample is taken here, so one getCurrentInfo call is enough to have a pair
            // for a delta.
            this.currentInfo = getCurrentInfoOrNull.get();
        }

        public long getPastInfoSize() {
            return pastInfos.size();
        }

        public AdvancedMonitor<T> getCurrentInfo() {
            // The old current sample is wrapped because it may be null; the history grows by one
            // per call until getAggregateDeltaAndClear empties it.
            pastInfos.push(Optional.ofNullable(currentInfo));
            currentInfo = getCurrentInfoOrNull.get();

            return this;
        }

        /**
         *
         * @return null if a time or value functions could not validly produce a value, would end up being
         *          a divide by zero, or, if the first sample's time is greater than the second's.
         */
        private Pair<Long, Long> getDeltaTimeAndDeltaValue() {
            // Only the head of the history is compared with the current sample; older entries are
            // ignored here.
            if (pastInfos.isEmpty()) {
                return null;
            }

            Pair<Long, T> latestPastInfo = pastInfos.peek().orElse(null);

            if (latestPastInfo == null || currentInfo == null) {
                return null;
            }

            Long latestPastTimestamp = latestPastInfo.getFirst();
            T latestPastValue = latestPastInfo.getSecond();

            Long currentTimestamp = currentInfo.getFirst();
            T currentValue = currentInfo.getSecond();

            if (latestPastTimestamp == null || currentTimestamp == null ||
                    latestPastValue == null || currentValue == null) {
                return null;
            }

            // E.g. a past sample at 1_000 ns and a current one at 2_000_001_000 ns give a
            // deltaTime of 2_000_000_000.
            long deltaTime = currentTimestamp - latestPastTimestamp;

            if (deltaTime < 0) {
                LOGGER.warn("Invalid times for the samples, the first sample is after the second. First: {} Second: {}",
                        currentValue, latestPastValue);
                return null;
            } else if (deltaTime == 0) {
                LOGGER.warn("No difference in time between the two samples. No accurate delta could be obtained.");
                return null;
            }

            // Older value first, newer second, matching the (first, second) order of both delta
            // functions.
            Long deltaValue = getDeltaValueOrNull.apply(latestPastValue, currentValue);
            if (deltaValue == null) { //the user can choose to do something when the value can't be properly calculated
                LOGGER.warn("Unable to get a valid delta between the two samples");
                return null;
            }

            return new ImmutablePair<>(deltaTime, deltaValue);
        }

        // as time approaches zero the rate can get artificially high, any error in information becomes
        // amplified simply because this is the nature of deltas over small time samplings
        public Double getLatestRate() {
            Pair<Long, Long> deltaTimeAndDeltaValue = getDeltaTimeAndDeltaValue();

            if (deltaTimeAndDeltaValue == null) {
                return null;
            }

            Long deltaTime = deltaTimeAndDeltaValue.getFirst();
            Long deltaValue = deltaTimeAndDeltaValue.getSecond();

            // Going through Duration lets any ChronoUnit work; e.g. 2_000_000_000 NANOS is 2.0 s,
            // so a delta of 50 gives a rate of 25.0 per second.
            double deltaTimeInSeconds = Duration.of(deltaTime, timeStampUnit).toNanos() / 1_000_000_000D;

            return deltaValue/deltaTimeInSeconds;
        }

        /**
         * Same validation as the rate, but returns only the value difference without the time.
         */
        public Long getLatestDelta() {
            Pair<Long, Long> deltaTimeAndDeltaValue = getDeltaTimeAndDeltaValue();

            if (deltaTimeAndDeltaValue == null) {
                return null;
            }

            Long deltaValue = deltaTimeAndDeltaValue.getSecond();
            return deltaValue;
        }

        /**
         * Elapsed time between the head of the history and the current sample, in timeStampUnit.
         */
        public Duration getLatestPeriod() {
            Pair<Long, Long> deltaTimeAndDeltaValue = getDeltaTimeAndDeltaValue();

            if (deltaTimeAndDeltaValue == null) {
                return null;
            }

            Long deltaTime = deltaTimeAndDeltaValue.getFirst();
            return Duration.of(deltaTime, timeStampUnit);
        }

        /**
         *
         * @return null if anything was not properly parsed or precondition is violated
         */
        public Pair<Duration, Long> getAggregateDeltaAndClear() {

            // With no past sample there is nothing to pair, and the history is left as it is.
            if (pastInfos.isEmpty()) {
                return null;
            }

            // The current sample is pushed too, so the walk covers everything up to now;
            // currentInfo stays set and is pushed again as the base at the next getCurrentInfo
            // call.
            pastInfos.push(Optional.ofNullable(currentInfo));

            // current and each subsequent sample must be validated and then the fetch count can be calculated

            // do not use get on Optional unless you know that the value is not null
            do {
                // The outer loop drops entries from the head until one has a timestamp; if none
                // does, the history ends empty and null is returned.
                Optional<Pair<Long, T>> currentInfoOptional = pastInfos.peekFirst();

                if (currentInfoOptional.isPresent() &&
                        currentInfoOptional.get().getFirst() != null) {

                    do {
                        // The inner loop drops entries from the tail until one has a timestamp, so
                        // the span runs between the newest and oldest timestamped samples.
                        Optional<Pair<Long, T>> earliestInfoOptional = pastInfos.peekLast();

                        if (earliestInfoOptional.isPresent() &&
                                earliestInfoOptional.get().getFirst() != null) {

                            if (pastInfos.size() == 1) {
                                // there's only one bucket, nothing to divide by, this call's purpose was
                                // just to do nothing.
                                pastInfos.clear();
                                return null;

                            } else {
                                // in the event the times were out of order and backwards, then
                                // throw it all away
                                long deltaTime = pastInfos.peekFirst().get().getFirst() -
                                        pastInfos.peekLast().get().getFirst();
                                if (deltaTime < 0) {
                                    LOGGER.warn("Sample times are out of order");
                                    pastInfos.clear();
                                    return null;
                                }

                                Long deltaValue = 0L;

                                // Adjacent pairs are walked from newest to oldest, e.g. counts 5,
                                // 9, 12 (oldest first) give 12-9=3 and 9-5=4 for a total of 7;
                                // popping every entry is what clears the history.
                                T newer = pastInfos.pop().map(Pair::getSecond).orElse(null);
                                boolean hadValidDelta = false;
                                while (!pastInfos.isEmpty()) {
                                    // X and Y may be null positions if there was no info and we don't care
                                    // about handling that case here. Let it be.
                                    T older = pastInfos.pop().map(Pair::getSecond).orElse(null);

                                    Long tmpDeltaValue = getDeltaValueOrNull.apply(older, newer);
                                    // A pair with a missing or rejected value contributes nothing,
                                    // so one gap loses only its interval instead of failing the
                                    // whole sum.
                                    if (tmpDeltaValue != null) {
                                        hadValidDelta = true;
                                        deltaValue = deltaValue + tmpDeltaValue;
                                    }
                                    newer = older;
                                }

                                // currently this could be 0 instead of null or some other boolean if
                                // it makes more sense to do that
                                if (!hadValidDelta) {
                                    return null;
                                }

                                // The duration is measured between the outer timestamped samples,
                                // whichever inner pairs contributed to the sum.
                                Duration deltaTimeDuration = Duration.of(deltaTime, timeStampUnit);
                                return new ImmutablePair<>(deltaTimeDuration, deltaValue);

                            }

                        } else { //  earliestInfoOptional is empty or found a null inside
                            // An oldest entry with no value or timestamp cannot start the span, so
                            // it is discarded.
                            pastInfos.removeLast();
                        }

                    } while (!pastInfos.isEmpty());

                    return null;

                } else { // won't bother asking for past data if the most recent time slot had null
                    // A newest entry with no value or timestamp cannot end the span, so it is
                    // discarded and the next one is tried.
                    pastInfos.removeFirst();
                }

            } while (!pastInfos.isEmpty());

            return null;
        }

    }



}
