/*
 * Holds one application-route sample like the first record, but identifies each endpoint by device
 * serial and WAN interface name in addition to its system address and color. The static converter
 * reads a record from InfluxRecord. When isV2Record says the record carries serials and interface
 * names, it reads them directly. Otherwise it resolves them from SdwanDevicesManager using the
 * system address and color, and returns null with no log as soon as any lookup yields null. The
 * rest of the conversion matches the first record: it splits the comma-separated class lists,
 * builds per-class status maps through extractMetricStatusField, and converts milliseconds to
 * nanoseconds. Any exception is logged through a throttled logger and the method returns null.
 */
package com.melritix.lanet.server.viptela.influx;

import com.melritix.commons.debug.DebugUtils;
import com.melritix.commons.influx.InfluxException;
import com.melritix.commons.influx.InfluxRecord;
import com.melritix.commons.log.Log4jMsgLoggers;
import com.melritix.commons.log.MsgLogger;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.domain.FlowStatus;
import com.melritix.lanet.server.viptela.SdwanDevicesManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.melritix.commons.util.ValidationUtils.checkEmptyString;
import static com.melritix.commons.util.ValidationUtils.checkNull;
import static com.melritix.lanet.server.viptela.ViptelaBfdRollupService.createAndConsumeFieldName;
import static com.melritix.lanet.server.viptela.ViptelaBfdRollupService.isV2Record;

/**
 * Influx record representing the stats (jitter, loss, latency) for an application route
 */
@Immutable
public class ViptelaAppRouteStats2 implements TimedRecord {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Shared by every failed conversion in this class and throttled with a 60_000L interval, so
     * repeated failures produce fewer log lines than there are failures.
     */
    private static final MsgLogger INFLUX_RECORD_CONVERT_ERROR = Log4jMsgLoggers.createThrottled(
            LOGGER, Level.ERROR, "failed to convert influx record to raw record: %1$s", 60_000L);

    /**
     * When built by the converter, this is derived from the record's milliseconds, so it is a
     * multiple of 1_000_000.
     */
    private final long entryTimeNanos;

    /**
     * Either read from the record or looked up by system address, depending on the branch the
     * converter takes. The constructor passes it through checkNull.
     */
    private final DeviceSerial localDeviceSerial;

    /**
     * Either read from the record or looked up by system address and color. The constructor passes
     * it through checkEmptyString.
     */
    private final String localInterfaceName;

    private final DeviceSerial remoteDeviceSerial;

    private final String remoteInterfaceName;

    private final String localSystemIp;

    private final String remoteSystemIp;

    private final String localColor;

    private final String remoteColor;

    private final String state;

    /**
     * Boxed metric values that the constructor passes through checkNull.
     */
    private final Long jitter;

    private final Long loss;

    private final Long latency;

    /**
     * Class indexes kept as the strings split from the record. They are not checked, and the
     * reference passed in is stored.
     */
    private final Set<String> inPolicyClassIndexes;

    private final Set<String> outOfPolicyClassIndexes;

    /**
     * Keyed by class index. Indexes whose status field could not be read are absent, so not every
     * available class has an entry.
     */
    private final Map<String, FlowStatus> classIndexToJitterStatusMap;

    private final Map<String, FlowStatus> classIndexToLossStatusMap;

    private final Map<String, FlowStatus> classIndexToLatencyStatusMap;

    /**
     * Record constructor.
     *
     * @param entryTimeNanos Entry time in nanos
     * @param localDeviceSerial Local device serial
     * @param localInterfaceName Local WAN interface name
     * @param remoteDeviceSerial Remote device serial
     * @param remoteInterfaceName Remote WAN interface name
     * @param localSystemIp Local System IP
     * @param remoteSystemIp Remote System IP
     * @param localColor Local WAN color
     * @param remoteColor Remote WAN color
     * @param state BFD state
     * @param jitter Jitter
     * @param loss Loss
     * @param latency Latency
     * @param inPolicyClassIndexes AppRoute Classes are in policies
     * @param outOfPolicyClassIndexes AppRoute Classes are out policies
     * @param classIndexToJitterStatusMap Map on appRouteClass indexes and appRouteClass stats Jitter.
     * @param classIndexToLossStatusMap Map on appRouteClass indexes and appRouteClass stats Loss.
     * @param classIndexToLatencyStatusMap Map on appRouteClass indexes and appRouteClass stats Latency.
     */
    public ViptelaAppRouteStats2(final long entryTimeNanos,
                                 final DeviceSerial localDeviceSerial,
                                 final String localInterfaceName,
                                 final DeviceSerial remoteDeviceSerial,
                                 final String remoteInterfaceName,
                                 final String localSystemIp,
                                 final String remoteSystemIp,
                                 final String localColor,
                                 final String remoteColor,
                                 final String state,
                                 final Long jitter,
                                 final Long loss,
                                 final Long latency,
                                 final Set<String> inPolicyClassIndexes,
                                 final Set<String> outOfPolicyClassIndexes,
                                 final Map<String, FlowStatus> classIndexToJitterStatusMap,
                                 final Map<String, FlowStatus> classIndexToLossStatusMap,
                                 final Map<String, FlowStatus> classIndexToLatencyStatusMap ) {

        // The serial and string checks run before any assignment; the collections are not
        // validated.
        checkNull(localDeviceSerial);
        checkEmptyString(localInterfaceName);
        checkNull(remoteDeviceSerial);
        checkEmptyString(remoteInterfaceName);
        checkEmptyString(localSystemIp);
        checkEmptyString(remoteSystemIp);
        checkEmptyString(localColor);
        checkEmptyString(remoteColor);
        checkEmptyString(state);
        checkNull(jitter);
        checkNull(loss);
        checkNull(latency);

        this.entryTimeNanos = entryTimeNanos;
        this.localDeviceSerial = localDeviceSerial;
        this.localInterfaceName = localInterfaceName;
        this.remoteDeviceSerial = remoteDeviceSerial;
        this.remoteInterfaceName = remoteInterfaceName;
        this.localSystemIp = localSystemIp;
        this.remoteSystemIp = remoteSystemIp;
        this.localColor = localColor;
        this.remoteColor = remoteColor;
        this.state = state;
        this.jitter = jitter;
        this.loss = loss;
        this.latency = latency;
        // Collections are stored by reference with no copy, so this record shares them with the
        // code that built them.
        this.inPolicyClassIndexes = inPolicyClassIndexes;
        this.outOfPolicyClassIndexes = outOfPolicyClassIndexes;
        this.classIndexToJitterStatusMap = classIndexToJitterStatusMap;
        this.classIndexToLossStatusMap = classIndexToLossStatusMap;
        this.classIndexToLatencyStatusMap = classIndexToLatencyStatusMap;
    }

    public String getLocalSystemIp() {
        return localSystemIp;
    }

    public String getRemoteSystemIp() {
        return remoteSystemIp;
    }

    public String getLocalColor() {
        return localColor;
    }

    public String getRemoteColor() {
        return remoteColor;
    }

    public String getState() {
        return state;
    }

    public long getEntryTimeNanos() {
        return entryTimeNanos;
    }

    /**
     * Device serials are returned as stored; in the non-V2 path they are the objects
     * SdwanDevicesManager returned.
     */
    public DeviceSerial getLocalDeviceSerial() {
        return localDeviceSerial;
    }

    public String getLocalInterfaceName() {
        return localInterfaceName;
    }

    public DeviceSerial getRemoteDeviceSerial() {
        return remoteDeviceSerial;
    }

    public String getRemoteInterfaceName() {
        return remoteInterfaceName;
    }

    public Long getJitter() {
        return jitter;
    }

    public Long getLoss() {
        return loss;
    }

    public Long getLatency() {
        return latency;
    }

    /**
     * Returns the stored collection itself, not a copy.
     */
    public Set<String> getInPolicyClassIndexes() {
        return inPolicyClassIndexes;
    }

    public Set<String> getOutOfPolicyClassIndexes() {
        return outOfPolicyClassIndexes;
    }

    public Map<String, FlowStatus> getClassIndexToJitterStatusMap() {
        return classIndexToJitterStatusMap;
    }

    public Map<String, FlowStatus> getClassIndexToLossStatusMap() {
        return classIndexToLossStatusMap;
    }

    public Map<String, FlowStatus> getClassIndexToLatencyStatusMap() {
        return classIndexToLatencyStatusMap;
    }

    /**
     * Convert rollup influx record to raw influx record
     *
     * @param influxRecord Rollup influx record
     *
     * @return Raw influx record
     */
    public static ViptelaAppRouteStats2 convertFromInfluxRecordToViptelaAppRouteStats( final InfluxRecord influxRecord,
                                                                                       final SdwanDevicesManager sdwanDevicesManager ) {

        // preconditions
        checkNull(influxRecord);
        // Both arguments are checked outside the try, so a null here goes to checkNull rather than
        // the log-and-null path. The manager is required even for V2 records that never use it.
        checkNull(sdwanDevicesManager);

        try {
            // System addresses and colors are read first because the non-V2 branch uses them as
            // lookup keys.
            final String localSystemIp = influxRecord.getString("localSystemIp");
            final String remoteSystemIp = influxRecord.getString("remoteSystemIp");
            final String localColor = influxRecord.getString("localColor");
            final String remoteColor = influxRecord.getString("remoteColor");

            final DeviceSerial localDeviceSerial;
            final String localInterfaceName;
            final DeviceSerial remoteDeviceSerial;
            final String remoteInterfaceName;

            // A V2 record supplies serials and interface names itself, so the manager is not
            // consulted.
            if(isV2Record(influxRecord)) {
                final String localDeviceSerialString = influxRecord.getString("localDeviceSerial");
                // The serial string goes straight to DeviceSerial. Any exception from the read or
                // the constructor ends in the catch and a null result.
                localDeviceSerial = new DeviceSerial(localDeviceSerialString);
                localInterfaceName = influxRecord.getString("localInterfaceName");

                final String remoteDeviceSerialString = influxRecord.getString("remoteDeviceSerial");
                remoteDeviceSerial = new DeviceSerial(remoteDeviceSerialString);
                remoteInterfaceName = influxRecord.getString("remoteInterfaceName");
            } else {
                // Lookups run in a fixed order: local serial, remote serial, local interface,
                // remote interface. The first null stops the conversion, so later lookups and all
                // remaining field reads are skipped.
                localDeviceSerial = sdwanDevicesManager.getDeviceSerial(localSystemIp);
                if(localDeviceSerial == null) {
                    // Returns null without logging, unlike the exception path. An unknown device
                    // is not reported as a conversion error.
                    return null;
                }

                remoteDeviceSerial = sdwanDevicesManager.getDeviceSerial(remoteSystemIp);
                if(remoteDeviceSerial == null) {
                    return null;
                }

                // The interface is chosen by the pair of system address and color, so one device
                // with two colors can resolve to two interface names.
                localInterfaceName = sdwanDevicesManager.getWanInterfaceName(localSystemIp, localColor);
                if(localInterfaceName == null) {
                    return null;
                }

                remoteInterfaceName = sdwanDevicesManager.getWanInterfaceName(remoteSystemIp, remoteColor);
                if(remoteInterfaceName == null) {
                    return null;
                }
            }

            // Read only after the endpoint identity is settled, so a record that fails a lookup
            // never has its metric fields parsed.
            final String state = influxRecord.getString("state");
            final String availableIndexes = influxRecord.getString("availableSlaClasses");
            final String inPolicyClassIndexes = influxRecord.getString("inPolicySlaClasses");
            final String outPolicyClassIndexes = influxRecord.getString("outOfPolicySlaClasses");
            final Long latency = influxRecord.getLong("latency");
            final Long lossPercentage = influxRecord.getLong("loss");
            final Long jitter = influxRecord.getLong("jitter");

            // split(",") on "1,3" gives ["1","3"], and an empty string gives one empty element. A
            // null value makes split throw, which is caught below and gives null.
            final List<String> availableClassIndexList = Arrays.asList(availableIndexes.split(","));
            // The set drops repeats, so "4,4,7" becomes {"4","7"}.
            final Set<String> inPolicyClassIndexList = new HashSet<>(Arrays.asList(inPolicyClassIndexes.split(",")));
            final Set<String> outPolicyClassIndexList = new HashSet<>(Arrays.asList(outPolicyClassIndexes.split(",")));

            // Each metric has its own map built from the same available list. The new HashMap
            // separates the stored map from the helper's local one.
            final Map<String, FlowStatus> classIndexToJitterStatusMap = new HashMap<>(extractMetricStatusField(
                    "jitterStatus", availableClassIndexList, influxRecord ));
            final Map<String, FlowStatus> classIndexToLossStatusMap = new HashMap<>(extractMetricStatusField(
                    "lossStatus", availableClassIndexList, influxRecord ));
            final Map<String, FlowStatus> classIndexToLatencyStatusMap = new HashMap<>(extractMetricStatusField(
                    "latencyStatus", availableClassIndexList, influxRecord ));
            // For example, 2500 ms becomes 2_500_000_000 ns. An overflow makes toNanos throw
            // ArithmeticException, which is caught below.
            final long entryTimInNanos = Duration.ofMillis(influxRecord.getTimeMillis()).toNanos();

            // The constructor runs inside the try, so an exception from its checks is also logged
            // and turned into null.
            return new ViptelaAppRouteStats2(entryTimInNanos, localDeviceSerial, localInterfaceName, remoteDeviceSerial, remoteInterfaceName,
                    localSystemIp, remoteSystemIp, localColor, remoteColor, state, jitter, lossPercentage, latency,
                    inPolicyClassIndexList, outPolicyClassIndexList, classIndexToJitterStatusMap, classIndexToLossStatusMap,
                    classIndexToLatencyStatusMap);
        } catch (Exception e) {
            // Logs the stack trace as text and swallows the exception, so the caller sees only
            // null.
            INFLUX_RECORD_CONVERT_ERROR.log(DebugUtils.getStackTraceString(e));
            return null;
        }
    }

    /**
     * Extract AppRoute statistics status field based on Class indexes
     *
     * @param metricStatusFieldName Metric status field name
     * @param availableClassIndexList List of available AppRoute Class indexes
     * @param influxRecord Influx record
     *
     * @return Map on AppRoute Class index and statistic status
     */
    private static Map<String, FlowStatus> extractMetricStatusField( final String metricStatusFieldName,
                                                                    final List<String> availableClassIndexList,
                                                                    final InfluxRecord influxRecord ) {

        // Filled by the callback below, and fresh on each call so the three metric maps never mix.
        final Map<String, FlowStatus> classIndexToMetricStatusMap = new HashMap<>();

        // For each class index, createAndConsumeFieldName is given the metric prefix and the index
        // and calls back with the field name to read. A repeated index overwrites the same key.
        availableClassIndexList.stream().forEach(classIndex -> createAndConsumeFieldName( metricStatusFieldName, classIndex, fieldName -> {
            try {
                // An InfluxException from this read or the mapping drops only this index. Any
                // other exception reaches the converter's catch and fails the whole record.
                String statusStoredValue = influxRecord.getString(fieldName);
                FlowStatus metricStatus = FlowStatus.getEnumForStoredValue( statusStoredValue );
                classIndexToMetricStatusMap.put( classIndex, metricStatus );
            } catch( InfluxException ignore ) {
                // do nothing
            }
        }));

        return classIndexToMetricStatusMap;
    }

    @Override
    public long getTimeStampInNanos() {

        // Returns the same value as getEntryTimeNanos.
        return entryTimeNanos;
    }

    /**
     * Builds a copy with only the timestamp changed. The constructor's checks run again, and
     * serials, sets and maps are shared with this instance, not copied.
     */
    @Override
    public TimedRecord withTimeStampInNanos(final long timeStampNanos) {

        return new ViptelaAppRouteStats2(timeStampNanos, localDeviceSerial, localInterfaceName, remoteDeviceSerial, remoteInterfaceName,
                localSystemIp, remoteSystemIp, localColor, remoteColor, state, jitter, loss, latency, inPolicyClassIndexes,
                outOfPolicyClassIndexes, classIndexToJitterStatusMap, classIndexToLossStatusMap, classIndexToLatencyStatusMap);
    }
}
