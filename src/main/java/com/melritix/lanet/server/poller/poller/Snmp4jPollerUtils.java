package com.melritix.lanet.server.poller.poller;

import com.melritix.commons.ex.SnmpException;
import com.melritix.commons.log.BatchingItemLogger;
import com.melritix.commons.log.KeyedBatchingItemLoggers;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.domain.SnmpValues;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.commons.poller.domain.SnmpPollErrorCode;
import com.melritix.lanet.commons.poller.util.DataUtil;
import com.melritix.lanet.server.core.snmp.SnmpTarget;
import com.melritix.lanet.server.core.snmp.SnmpVar;
import com.melritix.lanet.server.core.snmp.SnmpVarBind;
import com.melritix.lanet.server.core.snmp.SnmpVarLong;
import com.melritix.lanet.server.core.snmp.SnmpVarString;
import com.melritix.lanet.server.poller.domain.PollStats;
import com.melritix.lanet.server.poller.domain.StatObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.apache.parquet.it.unimi.dsi.fastutil.longs.LongArrayList;
import org.apache.parquet.it.unimi.dsi.fastutil.longs.LongList;
import org.snmp4j.smi.OID;

/**
 * The Snmp4j poller utilities.
 **/
public class Snmp4jPollerUtils {

    private static final Logger POLLING_LOGGER = SDFLoggerUtil.getPollingLogger();
    /**
     * Loggers are keyed by the formatted target address, so items from one device are batched
     * together: 100 ms at DEBUG here and 500 ms at WARN below.
     */
    private static final KeyedBatchingItemLoggers OIDS_NOT_SUPPORTED_BATCHING_LOGGERS = new KeyedBatchingItemLoggers(
            new BatchingItemLogger.BatchingItemLoggerConfigBuilder(POLLING_LOGGER, Level.DEBUG, "%s-OIDs Not in MIB: {}", Duration.ofMillis(100).toMillis()).build());
    private static final KeyedBatchingItemLoggers UNSUPPORTED_VAR_TYPES_BATCHING_LOGGERS = new KeyedBatchingItemLoggers(
            new BatchingItemLogger.BatchingItemLoggerConfigBuilder(POLLING_LOGGER, Level.WARN, "Polled Unsupported SNMP Var Types on %s: {}", Duration.ofMillis(500).toMillis()).build());

    private static boolean isOidIncreasing(final Oid rootOID, final Oid prevOid, final Oid currentOid, final IpAddress targetAddress) {
        ValidationUtils.checkNull(rootOID);
        ValidationUtils.checkNull(currentOid);
        ValidationUtils.checkNull(targetAddress);
        // This counts only the sub-ids below the root. With a 10-sub-id root and an 11-sub-id
        // current OID it is 1, so only the instance part is compared.
        final int numSubIds = currentOid.size() - rootOID.size();
        // Only OIDs of equal length are compared. The first varbind (null prevOid) and any length
        // change count as increasing, so a walk stops only on a repeated or decreasing OID of the
        // same length.
        if (prevOid != null && prevOid.size() == currentOid.size() && !isOidIncreasing(prevOid, currentOid, numSubIds)) {
            // Same OID.. Is it going to increase?
            POLLING_LOGGER.warn("Possible infinite loop detected on {} {} - {} : {}", targetAddress, numSubIds, currentOid, prevOid);
            return false;
        }
        return true;
    }

    /**
     * This compares the trailing numSubIds sub-ids from the most significant down. Identical OIDs
     * return false, so an agent that repeats an OID cannot loop the walk forever.
     */
    private static boolean isOidIncreasing(Oid prev, Oid current, int numSubIds) {
        ValidationUtils.checkNull(prev);
        ValidationUtils.checkNull(current);
        int size = prev.size();
        for (int i = numSubIds; i > 0; i--) {
            int prevOid = prev.get(size - i);
            int currentOid = current.get(size - i);
            if (greaterThanUnsigned(currentOid, prevOid)) {
                return true;
            } else if (lessThanUnsigned(currentOid, prevOid)) {
                return false;
            }
        }

        // OIDs are identical.
        return false;
    }

    /**
     * Sub-ids are unsigned 32-bit values held in an int. Masking into a long makes -1 compare as
     * 4294967295, which is greater than 1.
     */
    private static boolean lessThanUnsigned(final int n1, final int n2) {
        return (n1 & 0xffffffffL) < (n2 & 0xffffffffL);
    }

    private static boolean greaterThanUnsigned(final int n1, final int n2) {
        return (n1 & 0xffffffffL) > (n2 & 0xffffffffL);
    }


    /**
     * Utility to obtain a Long argument from a SNMPVarBind.
     *
     * @param oidName    the oid name
     * @param snmpVarBind the snmp var bind being polled
     * @return the long value or null if not found.
     */
    public static Long extractLongFromSnmpVarBind(String oidName, SnmpVarBind snmpVarBind) {
        // oidName is used only in the log message, yet it must be non-null. A missing binding or
        // variable returns null after a warning.
        ValidationUtils.checkNull(oidName);
        if (snmpVarBind != null) {
            SnmpVar var = snmpVarBind.getVariable();
            if (var != null) {
                return var.toLong();
            }
        }
        POLLING_LOGGER.warn("Router Stats Polling Failed: Missing value for OID {}.", oidName);
        return null;
    }

    /**
     * Utility to obtain a Long argument from a string SNMPVarBind.
     *
     * @param oidName    the oid name
     * @param snmpVarBind the snmp var bind being polled
     * @return the long value or null if not found.
     */
    public static Long extractLongFromStringSnmpVarBind(String oidName, SnmpVarBind snmpVarBind) {
        // Only SnmpVarString values are parsed. Any other type, or unparsable text, falls through
        // to the warning and null.
        ValidationUtils.checkNull(oidName);
        // While converting a string to a long is not desired, it is better than losing all data from an SNMP device.
        if (snmpVarBind != null) {
            SnmpVar var = snmpVarBind.getVariable();
            if (var != null && var instanceof SnmpVarString) {
                String s = var.toString();
                try {
                    // Parsing as a double accepts decimals and exponents, and the cast truncates:
                    // "12.7" gives 12 and "1e3" gives 1000. Out-of-range values saturate at
                    // Long.MIN_VALUE or Long.MAX_VALUE, and "NaN" gives 0.
                    return (long) Double.parseDouble(s);
                } catch (NumberFormatException e) {
                    POLLING_LOGGER.warn("Unable to parse \"{}\" as a number", s);
                }
            }
        }
        POLLING_LOGGER.warn("Router Stats Polling Failed: Missing value for OID {}.", oidName);
        return null;
    }

    /**
     * Utility to obtain a string value from an SNMPVarBind.
     *
     * @param oidName    the oid
     * @param snmpVarBind the snmp var bind being polled
     * @return  the string value or null if not found.
     */
    public static String extractStringFromSnmpVarBind(String oidName, SnmpVarBind snmpVarBind) {
        ValidationUtils.checkNull(oidName);
        if (snmpVarBind != null) {
            SnmpVar var = snmpVarBind.getVariable();
            if (var != null) {
                return var.toString();
            }
        }
        POLLING_LOGGER.warn("Router Stats Polling Failed: Missing value for OID {}.", oidName);
        return null;
    }

    /**
     * Polls a table column (or any oid branch), using the system uptime to convert all the values to
     * milliseconds.
     *
     * @param tableColumnOid    the table Oid
     * @param target              the SNMPTarget.
     * @param includePollingList whether a polling list should be generated.
     * @return the poll stat map.
     */
    public static PollStats pollTableColumnWithSystemUptime(Oid tableColumnOid, SnmpTarget target, final boolean includePollingList) {
        if (tableColumnOid == null) {
            throw new IllegalArgumentException("oidTable is null");
        }
        if (target == null) {
            throw new IllegalArgumentException("target is null");
        }
        final PollStats statMap = new PollStats();
        LongArrayList list = includePollingList ? new LongArrayList() : null;

        Long upTime = null;
        // With one non-repeater and 50 repetitions, each GETBULK returns sysUpTime plus up to 50
        // rows of the column.
        final int NON_REPEATERS_SIZE = 1;
        target.setNonRepeaters(NON_REPEATERS_SIZE);
        target.setMaxRepetitions(50);

        final Oid rootOID = tableColumnOid;
        Oid oid = rootOID;
        Oid prevOid = null;

        try {
            // sysUpTime must be first, because with one non-repeater it becomes index 0 of every
            // response list and the column starts at index NON_REPEATERS_SIZE.
            target.setOids(Arrays.asList(Snmp4jPollerObjectIds.SYS_UP_TIME_OID, oid));
            List<List<SnmpVarBind>> varBindLists = target.getColumnsWithNonRepeaters();


            for (List<SnmpVarBind> bulkStats : varBindLists) {
                if (bulkStats.get(0).getOid().startsWith(Snmp4jPollerObjectIds.SYS_UP_TIME_OID)) {
                    // sysUpTime is in hundredths of a second, so multiplying by 10 gives
                    // milliseconds; 12345 ticks becomes 123450 ms. Every stat in this response is
                    // stamped with that value.
                    upTime = bulkStats.get(0).getVariable().toLong() * 10L;
                    for (int i = NON_REPEATERS_SIZE; i < bulkStats.size(); i++) {
                        SnmpVarBind bind = bulkStats.get(i);
                        oid = bind.getOid();
                        final Oid tempOid = oid;
                        // Leaving the column's prefix ends this response list only. The outer loop
                        // still reads the next list.
                        if (oid.startsWith(tableColumnOid)) {
                            if (bind.isEndOfMibView()) {
                                logUnsupportedOid(target.getDestinationAddress(), oid);
                                break;
                            } else {
                                if (!isOidIncreasing(rootOID, prevOid, tempOid, target.getDestinationAddress())) {
                                    break;
                                }

                                // The last sub-id of each row, such as the ifIndex, is recorded in
                                // the order the rows were walked.
                                if (includePollingList) {
                                    list.add(oid.last());
                                }
                                prevOid = tempOid;
                                final StatObject<?> stat = getStatObjectFromVar(bind, upTime, target.getDestinationAddress());
                                if (stat != null) {
                                    statMap.put(oid, stat);
                                }
                            }
                        } else {
                            break;
                        }
                    }
                } else {
                    // A response without sysUpTime discards everything collected so far and
                    // returns NO_DATA. Without sysUpTime the stats would have no timestamp.
                    statMap.clear();
                    statMap.setError(String.format("Missing sysUpTime. Oid %s not polled.", tableColumnOid.format()), System.currentTimeMillis(), SnmpPollErrorCode.NO_DATA);
                    return statMap;
                }
            }
        } catch (SnmpException se) {
            // An SNMP failure leaves only the error in the map. hasError then also suppresses the
            // polling list.
            statMap.clear();
            statMap.setError(se.getMessage(), System.currentTimeMillis(), SnmpPollErrorCode.GENERAL_ERROR);
        }

        // upTime stays null when no response list arrived, so no polling list is written. An
        // existing POLLING_LIST entry gets this poll's indexes appended and takes the new upTime.
        if (includePollingList && !statMap.hasError() && upTime != null) {
            StatObject<?> pollingList = statMap.get(DataUtil.POLLING_LIST);
            if (pollingList == null) {
                pollingList = new StatObject<>(list, upTime);
            } else {
                LongList oldObjectList = (LongList) pollingList.getValue();
                oldObjectList.addAll(list);
                pollingList = new StatObject<>(oldObjectList, upTime);
            }
            statMap.put(DataUtil.POLLING_LIST, pollingList);
        }

        return statMap;
    }

    /**
     * Polls a list Oids and the system Uptime, using the system uptime to convert all the values to milliseconds.
     *
     * @param oids     the List of oids.
     * @param target the SNMPTarget.
     * @return the poll stat map.
     */
    public static PollStats pollBulkNonRepeaterOids(List<Oid> oids, SnmpTarget target) {
        PollStats statMap = new PollStats();
        if (oids == null) {
            throw new IllegalArgumentException("oids are null");
        }
        if (target == null) {
            throw new IllegalArgumentException("target is null");
        }

        // Each request carries at most 20 OIDs plus sysUpTime, all as non-repeaters.
        // maxRepetitions 0 means no repeated rows come back.
        final int maxNonRepeatersSize = 20;
        target.setMaxRepetitions(0);
        // Non-repeaters return the next OID, so the expected OID is the requested one with its last sub-id incremented.
        final Set<Oid> expectedOids = new HashSet<>();

        for (Oid oid : oids) {
            final int last = oid.last();
            // A non-repeater GETBULK returns the OID after the requested one, so asking for
            // ...10.6 expects ...10.7. Any other returned OID is dropped below, which is why
            // getAdditionalOids asks for ifIndex - 1.
            expectedOids.add(oid.dropLast().append(last + 1));
        }

        // getNextIndex clamps the end of each batch, so 45 OIDs go out as [0,20), [20,40) and
        // [40,45).
        for (int j = 0; j < oids.size(); j = getNextIndex(j, maxNonRepeatersSize, oids.size())) {
            try {
                List<Oid> oidList = new ArrayList<>();
                oidList.add(Snmp4jPollerObjectIds.SYS_UP_TIME_OID);
                oidList.addAll(oids.subList(j, getNextIndex(j, maxNonRepeatersSize, oids.size())));

                target.setNonRepeaters(oidList.size());
                target.setOids(oidList);

                List<SnmpVarBind> bulkStats = target.getBulkVarBinds();

                if (bulkStats.get(0).getOid().startsWith(Snmp4jPollerObjectIds.SYS_UP_TIME_OID)) {
                    Long upTime = bulkStats.get(0).getVariable().toLong() * 10L;
                    for (int i = 1; i < bulkStats.size(); i++) {
                        SnmpVarBind bind = bulkStats.get(i);
                        Oid oid = bind.getOid();
                        if (!bind.isEndOfMibView() && expectedOids.contains(oid)) {
                            final StatObject<?> stat = getStatObjectFromVar(bind, upTime, target.getDestinationAddress());
                            if (stat != null) {
                                statMap.put(oid, stat);
                            }
                        } else if (POLLING_LOGGER.isDebugEnabled() && bind.isEndOfMibView()) {
                            logUnsupportedOid(target.getDestinationAddress(), oid);
                        }
                    }
                } else {
                    statMap.clear();
                    statMap.setError("Poll Error - SYS_UP_TIME_OID", System.currentTimeMillis(), SnmpPollErrorCode.NO_DATA);
                    return statMap;
                }
            } catch (SnmpException se) {
                statMap.clear();
                statMap.setError(se.getMessage(), System.currentTimeMillis(), SnmpPollErrorCode.GENERAL_ERROR);
                break;
            }
        }
        // These are the same values pollTableColumnWithSystemUptime sets. They are reached only
        // when the loop completes; the NO_DATA return above leaves maxRepetitions at 0.
        target.setNonRepeaters(1);
        target.setMaxRepetitions(50);
        return statMap;
    }

    private static void logUnsupportedVarType(IpAddress targetAddress, SnmpVarBind snmpVarBind) {
        ValidationUtils.checkNull(targetAddress);
        ValidationUtils.checkNull(snmpVarBind);
        UNSUPPORTED_VAR_TYPES_BATCHING_LOGGERS.getLogger(targetAddress.format()).addItem(
                snmpVarBind.getOid().format() + "[" + snmpVarBind.getVariable().getClass().getSimpleName() + "]"
        );
    }

    private static void logUnsupportedOid(IpAddress targetAddress, Oid oid) {
        ValidationUtils.checkNull(targetAddress);
        ValidationUtils.checkNull(oid);
        if (POLLING_LOGGER.isDebugEnabled()) {
            OIDS_NOT_SUPPORTED_BATCHING_LOGGERS.getLogger(targetAddress.format()).addItem(new OID(oid.format()).format());
        }
    }

    private static int getNextIndex(int currentIndex, int increment, int max) {
        int newPosition = currentIndex + increment;
        return (newPosition > max) ? max : newPosition;
    }

    /**
     * Gets stat objects from vars. Only string and long vars are supported; null is returned when the var is
     * missing or of an unsupported type.
     *
     * @param snmpVarBind   the snmpVarBind being polled.
     * @param upTime the system uptime.
     * @param targetAddress the address of the polled target.
     * @return the stat object
     */
    public static StatObject<?> getStatObjectFromVar(SnmpVarBind snmpVarBind, long upTime, IpAddress targetAddress) {
        ValidationUtils.checkNull(snmpVarBind);
        ValidationUtils.checkNull(targetAddress);
        StatObject<?> statObject = null;
        SnmpVar var = snmpVarBind.getVariable();
        if (var != null) {
            if (var instanceof SnmpVarString) {
                // Interning makes repeated string values, such as the same name polled on every
                // cycle, share one instance.
                String name = var.toString().intern();
                statObject = new StatObject<>(name, upTime);
            } else if (var instanceof SnmpVarLong) {
                Long statBytes = var.toLong();
                statObject = new StatObject<>(statBytes, upTime);
            } else { // Unsupported but log for future reference.
                logUnsupportedVarType(targetAddress, snmpVarBind);
            }
        }
        return statObject;
    }

    /**
     * Checks whether the branch under the given oid contains any data.
     *
     * @param oid the oid to check
     * @param target the snmptarget
     * @return true if populated.
     * @throws SnmpException
     */
    public static boolean isPopulated(Oid oid, SnmpTarget target) throws SnmpException {
        if (oid == null) {
            throw new IllegalArgumentException("oid is null");
        }
        if (target == null) {
            throw new IllegalArgumentException("target is null");
        }
        target.setOid(oid);
        SnmpVarBind nextVarBind = target.getNextVarBind();
        // The branch is populated only when GETNEXT lands inside it. End of MIB, or a next OID in
        // another branch, means empty.
        return !nextVarBind.isEndOfMibView() && nextVarBind.getOid().startsWith(oid);
    }

    /**
     * Determine missing if index data. Utility method to see if returned data actually corresponds to the requested
     * list of ifIndexes.
     *
     * @param pollMap     the poll map.
     * @param ifIndexList the if index list.
     * @return the set of missing ifIndexes.
     */
    public static Set<Integer> determineMissingIfIndexData(PollStats pollMap, Set<Integer> ifIndexList) {
        if (pollMap != null && ifIndexList != null) {
            // Indexes are removed for every key in pollMap, whatever column it came from. A null
            // map or null set returns an empty set, not the whole input.
            Set<Integer> missingIfIndexes = new LinkedHashSet<>(ifIndexList);
            for (Map.Entry<Oid, StatObject> entry : pollMap.entrySet()) {
                int ifIndex = entry.getKey().getLast(0);
                missingIfIndexes.remove(ifIndex);
            }
            return missingIfIndexes;
        }
        return Collections.emptySet();
    }

    /**
     * Gets the additional oids based on what interfaces are expected to be polled. Basic attempt to expand the polling list to find additional
     * interface statistics within a single request.
     *
     * @param ifIndexList the if index list.
     * @return the additional oids based on if indexes.
     */
    public static List<Oid> getAdditionalOids(Set<Integer> ifIndexList) {
        List<Oid> additionalOids = new ArrayList<>();
        if (ifIndexList != null) {
            for (Integer ifIndex : ifIndexList) {
                // Request the preceding index, since bulk non-repeaters return the next OID.
                int index = ifIndex - 1;
                additionalOids.add(SnmpValues.ifInOctets.getOid().append(index));
                additionalOids.add(SnmpValues.ifOutOctets.getOid().append(index));
                additionalOids.add(SnmpValues.ifInUcastPkts.getOid().append(index));
                additionalOids.add(SnmpValues.ifOutUcastPkts.getOid().append(index));
                additionalOids.add(SnmpValues.ifInNUcastPkts.getOid().append(index));
                additionalOids.add(SnmpValues.ifOutNUcastPkts.getOid().append(index));

            }
        }
        return additionalOids;
    }


    /**
     * Poll non repeater bulk oids. Takes a list of single instance oids and returns the string value for each,
     * or null where the returned oid is outside the requested one.
     *
     * @param target       the target to poll
     * @param oids the oids
     * @return the list
     */
    public static List<String> pollNonRepeaterBulkOidsStringValues(SnmpTarget target, List<Oid> oids) throws SnmpException {
        ValidationUtils.checkNull(target);
        // oids must be non-empty, since all of them are sent as non-repeaters in one request.
        ValidationUtils.checkEmptyCollection(oids);
        // The caller's bulk settings are saved here and restored in finally, even when the request
        // throws.
        int originalNonRepeaters = target.getNonRepeaters();
        int originalMaxRepetitions = target.getMaxRepetitions();
        try {
            target.setOids(oids);
            target.setNonRepeaters(oids.size());
            target.setMaxRepetitions(0);
            List<SnmpVarBind> sysObjectVarBinds = target.getBulkVarBinds();
            List<String> strings = new ArrayList<>();
            for (int i = 0; i < oids.size(); i++) {
                Oid oid = sysObjectVarBinds.get(i).getOid();
                Oid baseOid = oids.get(i);
                // Response i is paired with request i. A value is kept only when the next OID lies
                // under the requested one, for example x.0 after x; otherwise null keeps the list
                // aligned with oids.
                if (oid.startsWith(baseOid)) {
                    SnmpVarBind snmpVarBind = sysObjectVarBinds.get(i);
                    strings.add(snmpVarBind.getVariableString());
                } else {
                    strings.add(null);
                }
            }
            return strings;
        } finally {
            target.setNonRepeaters(originalNonRepeaters);
            target.setMaxRepetitions(originalMaxRepetitions);
        }
    }

    /**
     * Checks if is device up or down using the SysObjectID. Device is up if SysObjectID is returned.
     *
     * @param target the target to check.
     * @return If the SnmpTarget appears to be down it returns the error that occurred. Otherwise, the device is up.
     */
    public static DeviceCheckResult checkDeviceUp(SnmpTarget target) {
        ValidationUtils.checkNull(target);
        // A plain GET on sysObjectID.0 is used, the scalar instance of sysObjectID.
        target.setOid(SnmpValues.sysObjectID.getOid().append(0));
        try {
            SnmpVarBind varBind = target.getVarBind();
            // A null value string counts as down but is not logged. Only the exception path below
            // warns.
            if (varBind.getVariableString() != null) {
                return DeviceCheckResult.getDeviceUpInstance();
            } else {
                // Not expected when the device is SNMP accessible and the SnmpTarget is valid.
                return DeviceCheckResult.newDeviceDownInstance(new SnmpException("Failed to poll sysObjectID"));
            }
        } catch (SnmpException e) {
            POLLING_LOGGER.warn(String.format("Device %s may be down.", target.getDestinationAddress().format()));
            return DeviceCheckResult.newDeviceDownInstance(e);
        }
    }

    @Immutable
    public static final class DeviceCheckResult {
        /**
         * One shared instance serves every "up" result. A device counts as up exactly when no
         * exception is held, so newDeviceDownInstance(null) would report up.
         */
        private static final DeviceCheckResult DEVICE_UP_INSTANCE = new DeviceCheckResult(null);
        private final SnmpException e;

        private DeviceCheckResult(SnmpException e) {
            this.e = e;
        }

        public static DeviceCheckResult getDeviceUpInstance() {
            return DEVICE_UP_INSTANCE;
        }

        public static DeviceCheckResult newDeviceDownInstance(SnmpException e) {
            return new DeviceCheckResult(e);
        }

        public boolean isDeviceUp() {
            return e == null;
        }

        public SnmpException getException() {
            return e;
        }
    }

}
