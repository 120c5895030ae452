/*
 * Tracks polled packet counters for one QoS queue threshold on one device and turns successive
 * readings into deltas and per-second rates. setDropPackets handles a single drop counter, while
 * setDefaultDrops handles a drop counter and an enqueue counter sampled together. Each setter
 * shifts the current reading to previous, checks whether the device looks restarted, computes a
 * time delta, and then fills or nulls its deltas and rates. Both setters write the shared
 * timeDeltaMillis and isFirstPoll, so isDataValid, isPossibleDeviceReset and getTimeDeltaMillis
 * reflect whichever setter ran last. The object also holds the threshold's CoS-to-DSCP mappings,
 * with display strings derived from them, and a trust state.
 */
package com.melritix.lanet.commons.core.lan;

import com.melritix.commons.log.BatchingItemLogger;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.qos.QosTrustState;
import com.melritix.lanet.commons.domain.device.layer2.snmp.QosQueueThresholdKeyed;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.commons.poller.util.DataUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QosQueueThreshold implements QosQueueThresholdKeyed, Serializable {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final Logger POLLING_LOGGER = SDFLoggerUtil.getPollingLogger();

    // Batched loggers for counter reset warnings
    private transient BatchingItemLogger batchedDropsCounterResetLogger;
    /**
     * Both loggers are transient, so they are absent after deserialization; readObject rebuilds
     * them the same way the constructor does.
     */
    private transient BatchingItemLogger batchedEnqueuedCounterResetLogger;

    /**
     * Identity of this threshold; the four key getters delegate to it, and the reset warnings
     * print its toString.
     */
    private final QosQueueThresholdKey qosQueueThresholdKey;
    private final DeviceSerial deviceSerial;
    /**
     * Keyed by CoS value, so adding a mapping for a CoS value already present replaces the earlier
     * mapping.
     */
    private final Map<Integer, CosToDscpMapping> cosToDscpMappings = new HashMap<>();
    // keep track of first time polling; cleared once a poll yields a time delta
    private boolean isFirstPoll = true;
    /**
     * Set by whichever setter ran last; it is null when that call had no previous timestamp or
     * suspected a restart.
     */
    private Long timeDeltaMillis;

    // Used for CPort counters data
    private Long currentDefaultTimeInMillis;
    /**
     * Latest readings from setDefaultDrops; each call copies them into locals as the previous
     * values before overwriting them.
     */
    private long currentCportQosDroppedPkts;
    private long currentCportQosEnqueuePkts;
    /**
     * Delta fields are null until a call yields a time delta, and may hold -1 from getDelta64,
     * which the getters report as null and isDataValid treats as invalid.
     */
    private Long defaultDeltaDropPackets;
    private Double defaultDropsPacketsPerSecond;
    private Long defaultDeltaEnqueuePackets;
    private Double defaultEnqueuePacketsPerSecond;
    /**
     * These four maps are returned directly by their getters, so callers see and change the same
     * instances.
     */
    private final Map<Integer, Long> cosIngressPackets = new HashMap<>();
    private final Map<Integer, Long> cosEgressPackets = new HashMap<>();
    private final Map<Integer, Long> dscpIngressPackets = new HashMap<>();
    private final Map<Integer, Long> dscpEgressPackets = new HashMap<>();
    private Long currentDropPacketsTime;

    /**
     * Starts at 0, so the first setDropPackets call compares against 0; that call still yields
     * null results because there is no previous timestamp yet.
     */
    private long previousDropPackets;
    private long currentDropPackets;
    private Long deltaDropPackets;
    private Double dropsPacketsPerSecond;
    private QosTrustState trustState;
    /**
     * Empty until the first addCosToDscpMapping call, which rebuilds both strings from all stored
     * mappings.
     */
    private String cosValuesString = "";
    private String dscpValuesString = "";

    /**
     * deviceSerial must be checked and stored before initBatchedLoggers runs, because the logger
     * messages read its serial string.
     */
    public QosQueueThreshold(int ifIndex, int queueNumber, int thresholdNumber, int direction, DeviceSerial deviceSerial) {
        this.qosQueueThresholdKey = new QosQueueThresholdKey(ifIndex, queueNumber, thresholdNumber, direction);
        ValidationUtils.checkNull(deviceSerial);
        this.deviceSerial = deviceSerial;

        // Initialize the loggers
        initBatchedLoggers();
    }

    /**
     * Custom deserialization hook: after the default fields are read, the transient loggers are
     * still null, so they are rebuilt here. deviceSerial has been restored by then, and the logger
     * messages need it.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Since transient loggers aren't deserialized, re-initialize them
        initBatchedLoggers();
    }

    /**
     * Each logger builds the device serial into its message template, with {} standing for the
     * batched items, which are the threshold key plus the previous and current counts.
     */
    private void initBatchedLoggers() {
        this.batchedDropsCounterResetLogger = new BatchingItemLogger(new BatchingItemLogger.BatchingItemLoggerConfigBuilder(POLLING_LOGGER,
                Level.WARN,
                "Detected drops counter reset on device " + deviceSerial.getSerialString() + " with interface indexes: {}",
                Duration.ofSeconds(1).toMillis()).build());

        this.batchedEnqueuedCounterResetLogger = new BatchingItemLogger(new BatchingItemLogger.BatchingItemLoggerConfigBuilder(POLLING_LOGGER,
                Level.WARN,
                "Detected enqueued counter reset on device \"" + deviceSerial.getSerialString() + "\" with interface indexes: {}",
                Duration.ofSeconds(1).toMillis()).build());
    }

    public QosQueueThresholdKey getQosQueueThresholdKey() {
        return qosQueueThresholdKey;
    }

    @Override
    public int getIfIndex() {
        return qosQueueThresholdKey.getIfIndex();
    }

    @Override
    public int getQueueNumber() {
        return qosQueueThresholdKey.getQueueNumber();
    }

    @Override
    public int getThresholdNumber() {
        return qosQueueThresholdKey.getThresholdNumber();
    }

    @Override
    public int getDirection() {
        return qosQueueThresholdKey.getDirection();
    }

    /**
     * Maps direction 1 to Inbound and 2 to Outbound; any other value, for example 0, gives an
     * empty string.
     */
    public String getDirectionString() {
        if (qosQueueThresholdKey.getDirection() == 1) {
            return "Inbound";
        } else if (qosQueueThresholdKey.getDirection() == 2) {
            return "Outbound";
        }
        return "";
    }

    /**
     * Stores the mapping under its CoS value, then rebuilds both display strings from all
     * mappings. CoS values are sorted ascending and joined by spaces, so mappings added for CoS 3
     * and then CoS 1 give "1 3". The DSCP values of every mapping are gathered into one list,
     * sorted, and passed to CosToDscpRangeMapping.getDscpRanges.
     */
    public void addCosToDscpMapping(CosToDscpMapping mapping) {
        cosToDscpMappings.put(mapping.getCosValue(), mapping);

        List<Integer> cosValues = new ArrayList<>(cosToDscpMappings.keySet());
        Collections.sort(cosValues);

        StringJoiner cosValueStringJoiner = new StringJoiner(" ");
        List<Integer> dscpValues = new ArrayList<>();

        for (Integer cosValue : cosValues) {
            cosValueStringJoiner.add(cosValue.toString());

            CosToDscpMapping sortedMapping = cosToDscpMappings.get(cosValue);
            // The list keeps duplicates, so a DSCP value listed under two CoS values appears twice
            // in what getDscpRanges receives.
            dscpValues.addAll(sortedMapping.getDscpValues());
        }

        this.cosValuesString = cosValueStringJoiner.toString();

        Collections.sort(dscpValues);
        this.dscpValuesString = CosToDscpRangeMapping.getDscpRanges(dscpValues);

    }

    public String getCosValueString() {
        return cosValuesString;
    }

    public String getDscpValueString() {
        return dscpValuesString;
    }

    /**
     * Returns the internal map itself; putting into it directly skips the string rebuild in
     * addCosToDscpMapping, so getCosValueString and getDscpValueString are not updated.
     */
    public Map<Integer, CosToDscpMapping> getCosToDscpMappings() {
        return cosToDscpMappings;
    }

    public QosTrustState getTrustState() {
        return trustState;
    }

    /**
     * A null trust state, and any enum constant other than COS, IP_PREC and DSCP, gives an empty
     * string.
     */
    public String getTrustStateString() {
        if (trustState != null) {
            switch (trustState) {
            case COS:
                return "CoS";
            case IP_PREC:
                return "IP Precedence";
            case DSCP:
                return "DSCP";
            default:
                return "";
            }
        }
        return "";
    }

    public void setTrustState(QosTrustState trustState) {
        this.trustState = trustState;
    }

    /**
     * Order matters here: the previous time and count must be captured before the fields are
     * overwritten, because the restart check and the time delta compare previous against current.
     * A suspected restart nulls the time delta, the delta and the rate, for example time 5000 and
     * count 40 followed by time 1000 and count 3.
     */
    public void setDropPackets(long dropPackets, long timeInMilliseconds) {
        Long previousDropPacketsTime = currentDropPacketsTime;
        this.previousDropPackets = currentDropPackets;
        this.currentDropPackets = dropPackets;
        this.currentDropPacketsTime = timeInMilliseconds;

        final boolean isPossibleDeviceRestart = isPossibleDeviceRestart(previousDropPacketsTime, currentDropPacketsTime, previousDropPackets, currentDropPackets);

        this.timeDeltaMillis = calculateTimeDeltaMillis(previousDropPacketsTime, currentDropPacketsTime, isPossibleDeviceRestart);
        if (timeDeltaMillis == null) {
            this.deltaDropPackets = null;
            this.dropsPacketsPerSecond = null;
        }
        else {
            // This is not first polling and current and previous sysUpTimes are valid and did not overflow
            if (isFirstPoll) {
                // Only a call that produces a time delta clears isFirstPoll, and nothing sets it
                // back to true.
                isFirstPoll = false;
            }

            final double timeDeltaSeconds = DataUtil.getSecondsFromMillis(timeDeltaMillis);

            // A falling counter is only logged here; the delta is still taken from getDelta64, and
            // only a -1 result makes the rate null.
            if (currentDropPackets < previousDropPackets) {
                // the counter has either been reset or overflowed so log a warning
                batchedDropsCounterResetLogger.addItem(qosQueueThresholdKey.toString() + " [previousDropped=" + previousDropPackets + ", currentDropped=" + currentDropPackets + "]");
            }
            this.deltaDropPackets = DataUtil.getDelta64(currentDropPackets, previousDropPackets);
            if (deltaDropPackets != -1) {
                // The rate is the delta divided by seconds, so a delta of 300 with
                // timeDeltaSeconds of 30.0 gives 10.0.
                this.dropsPacketsPerSecond = deltaDropPackets / timeDeltaSeconds;
            }
            else {
                this.dropsPacketsPerSecond = null;
            }
        }
    }

    public long getCurrentDropPackets() {
        return currentDropPackets;
    }

    // For CPortQos cisco data
    public long getCurrentDefaultDropPackets() {
        return currentCportQosDroppedPkts;
    }

    // For CPortQos cisco data
    public long getCurrentDefaultEnqueuedPackets() {
        return currentCportQosEnqueuePkts;
    }

    /**
     *
     * @return Null if data is invalid (device reset for example)
     */
    public Long getDeltaDropPackets() {
        // Maps the -1 marker to null; a delta that was never filled, as before the first time
        // delta, also comes back as null.
        return !Objects.equals(deltaDropPackets, Long.valueOf(-1L))
                ? deltaDropPackets
                : null;
    }

    /**
     *
     * @return Null if data is invalid (device reset for example)
     */
    public Long getDefaultDeltaDropPackets() {
        return !Objects.equals(defaultDeltaDropPackets, Long.valueOf(-1L))
                ? defaultDeltaDropPackets
                : null;
    }

    /**
     *
     * @return Null if data is invalid (device reset for example)
     */
    public Long getDefaultDeltaEnqueuePackets() {
        return !Objects.equals(defaultDeltaEnqueuePackets, Long.valueOf(-1L))
                ? defaultDeltaEnqueuePackets
                : null;
    }

    public Double getDropPacketsPerSecond() {
        // return packets if its not the first time polling, otherwise return null
        return dropsPacketsPerSecond;
    }

    // CPortQos: packets per second for defaultDrop
    public Double getDefaultDropPacketRate() {
        return defaultDropsPacketsPerSecond;
    }

    // CPortQos: packets per second for defaultEnqueuePackets
    public Double getDefaultEnqueuePacketRate() {
        return defaultEnqueuePacketsPerSecond;
    }

    /**
     * Follows the same sequence as setDropPackets for two counters sampled together, but keeps the
     * previous values in locals rather than fields. The restart check looks only at the time and
     * the drop counter, so it also decides the enqueue results, and one null time delta nulls all
     * four deltas and rates.
     */
    public void setDefaultDrops(long cportQosQueueEnqueuePkts, long cportQosQueueDropPkts, long timeInMilliseconds) {
        Long previousDefaultTimeInMillis = currentDefaultTimeInMillis;

        long previousCportQosDroppedPkts = currentCportQosDroppedPkts;
        long previousCportQosEnqueuePkts = currentCportQosEnqueuePkts;

        this.currentCportQosEnqueuePkts = cportQosQueueEnqueuePkts;
        this.currentCportQosDroppedPkts = cportQosQueueDropPkts;

        this.currentDefaultTimeInMillis = timeInMilliseconds;

        final boolean isPossibleDeviceRestart = isPossibleDeviceRestart(previousDefaultTimeInMillis, currentDefaultTimeInMillis, previousCportQosDroppedPkts,
                currentCportQosDroppedPkts);

        timeDeltaMillis = calculateTimeDeltaMillis(previousDefaultTimeInMillis, currentDefaultTimeInMillis, isPossibleDeviceRestart);

        if (timeDeltaMillis == null) {
            this.defaultDeltaDropPackets = null;
            this.defaultDropsPacketsPerSecond = null;
            this.defaultDeltaEnqueuePackets = null;
            this.defaultEnqueuePacketsPerSecond = null;
        }
        else {
            // This is not first polling and current and previous sysUpTimes are valid and did not overflow
            if (isFirstPoll) {
                isFirstPoll = false;
            }

            final double timeDeltaSeconds = DataUtil.getSecondsFromMillis(timeDeltaMillis);

            if (currentCportQosDroppedPkts < previousCportQosDroppedPkts) {
                batchedDropsCounterResetLogger.addItem(qosQueueThresholdKey.toString() + " [previousDropped=" + previousCportQosDroppedPkts + ", currentDropped="
                        + currentCportQosDroppedPkts + "]");
            }

            this.defaultDeltaDropPackets = DataUtil.getDelta64(currentCportQosDroppedPkts, previousCportQosDroppedPkts);

            if (defaultDeltaDropPackets != -1) {
                this.defaultDropsPacketsPerSecond = defaultDeltaDropPackets / timeDeltaSeconds;
            }
            else {
                this.defaultDropsPacketsPerSecond = null;
            }

            // The enqueue counter gets its own reset warning and its own -1 check, so its rate can
            // be null while the drop rate is set.
            if (currentCportQosEnqueuePkts < previousCportQosEnqueuePkts) {
                batchedEnqueuedCounterResetLogger
                        .addItem(qosQueueThresholdKey.toString() + " [previousEnqueued=" + previousCportQosEnqueuePkts + ", currentEnqueued=" + currentCportQosEnqueuePkts + "]");
            }
            this.defaultDeltaEnqueuePackets = DataUtil.getDelta64(currentCportQosEnqueuePkts, previousCportQosEnqueuePkts);

            if (defaultDeltaEnqueuePackets != -1) {
                this.defaultEnqueuePacketsPerSecond = defaultDeltaEnqueuePackets / timeDeltaSeconds;
            }
            else {
                this.defaultEnqueuePacketsPerSecond = null;
            }
        }
    }

    /**
     * @return the dscpEgressPackets
     */
    public Map<Integer, Long> getDscpEgressPackets() {
        return dscpEgressPackets;
    }

    /**
     * @return the dscpIngressPackets
     */
    public Map<Integer, Long> getDscpIngressPackets() {
        return dscpIngressPackets;
    }

    /**
     * @return the cosEgressPackets
     */
    public Map<Integer, Long> getCosEgressPackets() {
        return cosEgressPackets;
    }

    /**
     * @return the cosIngressPackets
     */
    public Map<Integer, Long> getCosIngressPackets() {
        return cosIngressPackets;
    }

    public long getCportQosDroppedPkts() {
        return currentCportQosDroppedPkts;
    }

    public long getCportQosEnqueuePkts() {
        return currentCportQosEnqueuePkts;
    }

    /**
     * Unboxes the stored Long, so setDefaultDrops must have run at least once; calling it before
     * then throws a NullPointerException.
     */
    public long getDefaultTimeInMillis() {
        return currentDefaultTimeInMillis;
    }

    // Polled data valid when current polled data is at least second poll, and deltas are positive (no device reset has occurred)
    public boolean isDataValid() {
        // A null delta is not equal to -1, so fields that were never filled still pass. For
        // example, after only setDropPackets calls that produced a time delta, the null default
        // deltas do not make the data invalid.
        return timeDeltaMillis != null
                && !Objects.equals(deltaDropPackets, Long.valueOf(-1L))
                && !Objects.equals(defaultDeltaDropPackets, Long.valueOf(-1L))
                && !Objects.equals(defaultDeltaEnqueuePackets, Long.valueOf(-1L));
    }

    /**
     * This method detects if there is a potential device reset, if calculating timeDeltaMillis.
     *
     * @return true if no time delta could be calculated after the first poll
     */
    public boolean isPossibleDeviceReset() {
        // True when the last setter call produced no time delta although an earlier call did;
        // while isFirstPoll is still true, this stays false.
        return (timeDeltaMillis == null && !isFirstPoll);
    }

    public boolean isFirstPoll() {
        return isFirstPoll;
    }

    public Long getTimeDeltaMillis() {
        return timeDeltaMillis;
    }

    /**
     * A missing previous timestamp or a suspected restart gives null; otherwise the difference
     * comes from DataUtil.getIfTimeDelta32 applied to the current and previous times.
     */
    private static Long calculateTimeDeltaMillis(Long previousTimeInMilliseconds, long timeInMilliseconds, boolean isDeviceRestart) {
        final Long timeDeltaMillis;
        if (previousTimeInMilliseconds == null || isDeviceRestart) {
            timeDeltaMillis = null;
        }
        else {
            timeDeltaMillis = DataUtil.getIfTimeDelta32(timeInMilliseconds, previousTimeInMilliseconds);
        }
        return timeDeltaMillis;
    }

    /**
     * A restart is suspected only when the time went backwards and the counter fell or stayed
     * equal. Time 9000 to 2000 with count 50 to 50 gives true, while time 9000 to 2000 with count
     * 50 to 60 gives false, as does any call with a null previous time.
     */
    private static boolean isPossibleDeviceRestart(final Long previousUpTimeMillis, final long currentUpTimeMillis, final Long previousCounterValue, final long currentCounterValue) {
        boolean isPossibleDeviceRestart;
        if (previousUpTimeMillis == null || previousCounterValue == null) {
            isPossibleDeviceRestart = false;
        }
        else {
            isPossibleDeviceRestart = previousUpTimeMillis > currentUpTimeMillis && previousCounterValue >= currentCounterValue;
        }
        return isPossibleDeviceRestart;
    }

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    @Override
    public String toString() {
        // The value printed as initialDropPackets is the previous drop reading from the last
        // setDropPackets call.
        return "QosQueueThreshold [qosQueueThresholdKey=" + qosQueueThresholdKey + ", cosToDscpMappings=" + cosToDscpMappings + ", initialDropPackets=" + previousDropPackets
                + ", deltaDropPackets=" + deltaDropPackets + ", currentDropPackets=" + currentDropPackets + "]";
    }

}
