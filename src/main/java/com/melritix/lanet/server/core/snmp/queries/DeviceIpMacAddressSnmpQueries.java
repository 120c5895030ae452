/*
 * Polls an SNMP agent for interface MAC addresses, IPv4-to-MAC mappings, per-VLAN contexts,
 * bridge-port-to-ifIndex mappings and the bridge forwarding table, and returns them as row objects
 * or maps. getVlanContexts turns entLogicalCommunity values into (VLAN, context) pairs, and
 * getBasePortToIfIndexMap and getDot1dTpFdbTable then query once per pair. Each query sets the
 * shared target's context first and resets it to an empty string in a finally block. Both
 * list-taking methods remove from the caller's list any VLAN whose poll fails with error code 16,
 * so a later call with the same list skips it. A value that will not parse is logged and its entry
 * dropped, so one bad value never aborts a whole table.
 */
package com.melritix.lanet.server.core.snmp.queries;

import static com.melritix.commons.util.ValidationUtils.checkEmptyString;
import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.ex.SnmpException;
import com.melritix.commons.ex.SnmpTimeoutException;
import com.melritix.commons.log.BatchingItemLogger.BatchingItemLoggerConfigBuilder;
import com.melritix.commons.log.KeyedBatchingItemLoggers;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ipsla.UnsignedIntegerRangeTranslator;
import com.melritix.lanet.commons.core.ipsla.UnsignedShortRangeTranslator;
import com.melritix.lanet.commons.core.ipsla.ValueRangeTranslatorUtils;
import com.melritix.lanet.commons.core.lan.MacAddressForwardingEntry.ForwardingEntryStatus;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.core.snmp.Snmp2ConnectionParams;
import com.melritix.lanet.commons.domain.MibMappingType;
import com.melritix.lanet.commons.domain.SnmpValues;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.commons.domain.lan.MacAddress;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.commons.text.CommonRegexPatterns;
import com.melritix.lanet.server.core.snmp.SnmpTarget;
import com.melritix.lanet.server.core.snmp.SnmpV2Target;
import com.melritix.lanet.server.core.snmp.SnmpV3Target;
import com.melritix.lanet.server.core.snmp.SnmpVarBind;
import com.melritix.lanet.server.core.snmp.SnmpVarLong;
import com.melritix.lanet.server.poller.poller.Snmp4jPollerUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public class DeviceIpMacAddressSnmpQueries {

    /**
     * Polling logger shared by every query method and by the batching logger below.
     */
    private static final Logger POLLING_LOGGER = SDFLoggerUtil.getPollingLogger();
    /**
     * Holds one logger per key. getIfTable keys it by the target's formatted address and adds
     * "ifIndex=MAC" items to it, rather than writing a WARN line for each interface that has no
     * name. The one-second window is passed in milliseconds.
     */
    private static final KeyedBatchingItemLoggers MISSING_IF_DESC_BATCHING_LOGGER = new KeyedBatchingItemLoggers(new BatchingItemLoggerConfigBuilder(POLLING_LOGGER, Level.WARN, "Missing interface names for the following interface indexes and MAC addresses on target %s: {}", Duration.ofSeconds(1).toMillis()).build());

    private DeviceIpMacAddressSnmpQueries() {
        // Private constructor for static-only class
    }

    /**
     * Reads the ifPhysAddress column and keys each parsed MAC by ifIndex. It then joins each MAC
     * with the interface name from interfaceConfiguration. Only interfaces that have both a
     * parsable MAC and a known name become rows. Row order follows HashMap iteration, not ifIndex
     * order. SnmpException from the column fetch propagates to the caller.
     */
    public static List<IfTableRow> getIfTable(SnmpTarget target, InterfaceConfiguration interfaceConfiguration) throws SnmpException {
        checkNull(target);
        checkNull(interfaceConfiguration);

        List<IfTableRow> ifTable = new ArrayList<>();
        Map<Integer, MacAddress> physAddressMap = new HashMap<>();

        List<SnmpVarBind> ifPhysAddressColumn = SnmpQueryUtils.getTableColumn(target, SnmpValues.ifPhysAddress.getOid());
        for (SnmpVarBind varBind : ifPhysAddressColumn) {
            // The last sub-identifier of the instance OID is the ifIndex, e.g. ifPhysAddress.7
            // gives 7.
            int ifIndex = varBind.getOid().last();
            String physAddress = varBind.getVariableString();

            // Null and empty values are skipped silently and never reach the map, so those
            // interfaces show up only in the debug list below.
            if (physAddress != null && !physAddress.isEmpty()) {
                try {
                    MacAddress ifPhysAddress = MacAddress.parse(physAddress);
                    physAddressMap.put(ifIndex, ifPhysAddress);
                } catch (ParseException ex) {
                    POLLING_LOGGER.error("Unable to parse ifPhysAddress value for ifIndex " + ifIndex + " on " + target.getDestinationAddress() + ": " + physAddress);
                    continue;
                }
            }
        }

        for (Map.Entry<Integer, MacAddress> entry : physAddressMap.entrySet()) {
            int ifIndex = entry.getKey();
            MacAddress macAddress = entry.getValue();
            // A null name means the configuration has no entry for this index, so the MAC is
            // reported through the batching logger instead of becoming a row.
            String ifDesc = interfaceConfiguration.getInterfaceName(ifIndex);
            if (ifDesc != null) {
                ifTable.add(new IfTableRow(ifIndex, ifDesc, macAddress));
            } else {
                MISSING_IF_DESC_BATCHING_LOGGER.getLogger(target.getDestinationAddress().format()).addItem(ifIndex + "=" + macAddress.format(MacAddress.Format.COLON));
            }
        }

        // The guard keeps the set difference and range formatting from being computed when debug
        // logging is off.
        if (POLLING_LOGGER.isDebugEnabled()) {
            // Finds indexes known to the configuration but absent from physAddressMap, which
            // includes indexes whose value was empty or unparsable. They are widened to Long for
            // the range translator.
            Set<Long> ifIndexesWithNoMac = CollectionUtils.setDifference(interfaceConfiguration.getAllInterfaceInfoMap().keySet(), physAddressMap.keySet()).stream()
                    .map(integer -> (long) integer.intValue())
                    .collect(Collectors.toSet());
            if (!ifIndexesWithNoMac.isEmpty()) {
                // Collapses the index set into a range-list string joined with ", ", so long runs
                // of indexes stay short in the log.
                UnsignedIntegerRangeTranslator translator = new UnsignedIntegerRangeTranslator(ifIndexesWithNoMac);
                String ifIndexesWithNoMacString = ValueRangeTranslatorUtils.getValueRangeListString(translator, ", ");

                // Uses "indexes" when there are several and "index" for one.
                POLLING_LOGGER.debug(() -> "No MAC address for interface index" + (ifIndexesWithNoMac.size() > 1 ? "es " : " ") + ifIndexesWithNoMacString + " on " + target.getDestinationAddress());
            }
        }

        return ifTable;
    }

    /**
     * Builds ARP-style rows from ipNetToMediaPhysAddress and ipNetToMediaType, joined on the
     * instance suffix ifIndex.a.b.c.d. It returns an empty list when the physical-address column
     * is not populated, and then fetches neither column.
     */
    public static List<IpNetToMediaTableRow> getIpNetToMediaTable(SnmpTarget target) throws SnmpException {
        checkNull(target);

        List<IpNetToMediaTableRow> ipNetToMediaTable = new ArrayList<>();

        if (!Snmp4jPollerUtils.isPopulated(SnmpValues.ipNetToMediaPhysAddress.getOid(), target)) {
            return ipNetToMediaTable;
        }

        Map<Oid, MacAddress> physAddressMap = new HashMap<>();
        Map<Oid, MibMappingType> mediaTypeMap = new HashMap<>();

        List<SnmpVarBind> ipNetToMediaPhysAddressColumn = SnmpQueryUtils.getTableColumn(target, SnmpValues.ipNetToMediaPhysAddress.getOid());
        List<SnmpVarBind> ipNetToMediaTypeColumn = SnmpQueryUtils.getTableColumn(target, SnmpValues.ipNetToMediaType.getOid());

        for (SnmpVarBind varBind : ipNetToMediaPhysAddressColumn) {
            String physAddress = varBind.getVariableString();
            // Empty values are skipped without logging.
            if (!physAddress.isEmpty()) {
                try {
                    MacAddress ipNetToMediaPhysAddress = MacAddress.parse(physAddress);
                    // Strips the column OID so both maps share keys. For example,
                    // ipNetToMediaPhysAddress.3.10.0.0.1 leaves 3.10.0.0.1.
                    Oid ifOid = varBind.getOid().removeHead(SnmpValues.ipNetToMediaPhysAddress.getOid());
                    physAddressMap.put(ifOid, ipNetToMediaPhysAddress);
                } catch (ParseException pe) {
                    POLLING_LOGGER.error("Unable to parse ipNetToMediaPhysAddress value on " + target.getDestinationAddress() + ": " + varBind.getVariableString());
                    continue;
                }
            }
        }
        for (SnmpVarBind varBind : ipNetToMediaTypeColumn) {
            Oid ifOid = varBind.getOid().removeHead(SnmpValues.ipNetToMediaType.getOid());
            // An unknown MIB value falls back to OTHER and is logged, so the row is still kept.
            MibMappingType ipNetToMediaType = MibMappingType.getEnumFromMibValue(varBind.getVariableString());
            if (ipNetToMediaType == null) {
                ipNetToMediaType = MibMappingType.OTHER;
                POLLING_LOGGER.error("Unable to parse ipNetToMediaType value: " + varBind.getVariableString() + " on " + target.getDestinationAddress());
            }
            mediaTypeMap.put(ifOid, ipNetToMediaType);
        }
        // Iterates only over keys that have a MAC. A type entry with no matching MAC produces no
        // row, and a MAC with no type gets OTHER.
        for (Oid ifOid : physAddressMap.keySet()) {
            if (ifOid.size() == 5) {
                int ifIndex = ifOid.get(0);
                String address = ifOid.get(1) + "." + ifOid.get(2) + "." + ifOid.get(3) + "." + ifOid.get(4);
                try {
                    IpAddress ipAddress = IpAddress.parse(address);
                    MacAddress physAddress = physAddressMap.get(ifOid);
                    MibMappingType mediaType = mediaTypeMap.get(ifOid);
                    if (mediaType == null) {
                        mediaType = MibMappingType.OTHER;
                    }
                    ipNetToMediaTable.add(new IpNetToMediaTableRow(ifIndex, physAddress, ipAddress, mediaType));
                } catch (ParseException ex) {
                    POLLING_LOGGER.error("Unable to parse ipAddres value: " + ifOid.getDisplayName() + " on " + target.getDestinationAddress());
                }
            }
        }

        return ipNetToMediaTable;
    }

    public static List<Pair<Short, String>> getVlanContexts(SnmpTarget target) throws SnmpException {
        checkNull(target);
        List<Pair<Short, String>> contextList = new ArrayList<>();

        if (!Snmp4jPollerUtils.isPopulated(SnmpValues.entLogicalCommunity.getOid(), target)) {
            return contextList;
        }

        List<SnmpVarBind> varBindList = SnmpQueryUtils.getTableColumn(target, SnmpValues.entLogicalCommunity.getOid());
        for (SnmpVarBind varBind : varBindList) {
            if (varBind.getVariableString() != null) {

                String vlanString = null;
                String contextString = varBind.getVariableString();
                // split drops trailing empty strings, so a value ending in '@' yields one element
                // and is skipped like a value with no '@'.
                String[] temp = contextString.split("@");

                if (temp.length > 1) {
                    vlanString = temp[temp.length - 1].trim();
                    // A non-numeric suffix is logged at debug level and skipped before any context
                    // string is built.
                    boolean isVlanIndex = CommonRegexPatterns.NUMBER_PATTERN.matcher(vlanString).matches();
                    if (!isVlanIndex) {
                        POLLING_LOGGER.debug("{} does not parse to a VLAN index", vlanString);
                        continue;
                    }

                    if (target instanceof SnmpV3Target) {
                        contextString = "vlan-" + vlanString;
                    } else if (target instanceof SnmpV2Target) {
                        Snmp2ConnectionParams snmp2ConnectionParams = (Snmp2ConnectionParams) target.getConnectionInfo().getParams();
                        contextString = snmp2ConnectionParams.getCommunityString() + "@" + vlanString;
                    }
                }
                if (vlanString != null) {
                    try {
                        // The regex check does not bound the size of the number, so a value above
                        // 32767 throws NumberFormatException here and is logged instead of added.
                        Short vlanIndex = Short.valueOf(vlanString);
                        contextList.add(new ImmutablePair<>(vlanIndex, contextString));
                    } catch (NumberFormatException nfe) {
                        POLLING_LOGGER.error("Error parsing vlanIndex " + vlanString + " on " + target.getDestinationAddress(), nfe);
                    }
                }
            }
        }

        return contextList;
    }

    /**
     * Switches the target into one VLAN context and reads dot1dBasePortIfIndex. It maps each base
     * port (the last OID sub-identifier) to the ifIndex value. Only SnmpVarLong values are used,
     * and others are logged. It returns an empty map when the column is not populated.
     */
    public static Map<Long, Long> getBasePortToIfIndexMap(SnmpTarget target, Pair<Short, String> vlanContext) throws SnmpException {
        checkNull(target);
        checkNull(vlanContext);
        Map<Long, Long> basePortToIfIndexMap = new HashMap<>();

        Short vlan = vlanContext.getFirst();
        try {
            target.setContext(vlanContext.getSecond());
            if (!Snmp4jPollerUtils.isPopulated(SnmpValues.dot1dBasePortIfIndex.getOid(), target)) {
                return basePortToIfIndexMap;
            }
            List<SnmpVarBind> dot1dBasePortIfIndexColumn = SnmpQueryUtils.getTableColumn(target, SnmpValues.dot1dBasePortIfIndex.getOid());
            for (SnmpVarBind varBind : dot1dBasePortIfIndexColumn) {
                if (varBind.getVariable() != null && varBind.getVariable() instanceof SnmpVarLong) {
                    long portIndex = varBind.getOid().last();
                    basePortToIfIndexMap.put(portIndex, varBind.getVariable().toLong());
                } else {
                    POLLING_LOGGER.error("Invalid SnmpVarBind in dot1dBasePortIfIndex " + varBind.getVariable() + " on " + target.getDestinationAddress());
                }
            }
        } finally {
            // The reset runs on every path, including the early return and a thrown SnmpException,
            // so the shared target is never left in a VLAN context for later queries.
            target.setContext("");
        }

        return basePortToIfIndexMap;
    }

    /**
     * Merges the per-context maps. When the same base port appears in several contexts, putAll
     * keeps the value from the context polled last. contextList is not null-checked, and it must
     * support removal through its iterator.
     */
    public static Map<Long, Long> getBasePortToIfIndexMap(SnmpTarget target, List<Pair<Short, String>> contextList) throws SnmpException {
        Map<Long, Long> basePortToIfIndexMap = new HashMap<>();

        Set<Integer> authorizationErrorVlans = new HashSet<>();
        ListIterator<Pair<Short, String>> iterator = contextList.listIterator();
        while (iterator.hasNext()) {
            Pair<Short, String> context = iterator.next();
            short vlanIndex = context.getFirst();
            try {
                // SnmpException from a single context is handled below, so one failing VLAN does
                // not stop the rest.
                Map<Long, Long> basePortToIfIndexMapForContext = getBasePortToIfIndexMap(target, context);

                basePortToIfIndexMap.putAll(basePortToIfIndexMapForContext);
            } catch (SnmpException se) {
                if (se.getErrorCode() == 16) {
                    // No permission to poll this VLAN so remove it from the list so we don't try it again.
                    authorizationErrorVlans.add((int) vlanIndex);
                    // This removes the entry from the caller's list. A list that does not support
                    // removal, such as one from List.of, would throw UnsupportedOperationException
                    // here.
                    iterator.remove();
                } else if (se instanceof SnmpTimeoutException) {
                    // Timeouts are logged with only the message. Other SNMP errors below are
                    // logged with their stack trace.
                    POLLING_LOGGER.error("Unable to retrieve base port to interface index data for " + target.getDestinationAddress() + ": " + se.getMessage());
                } else {
                    POLLING_LOGGER.error("Exception when polling VLAN " + vlanIndex + " context on " + target.getDestinationAddress(), se);
                }
            }
        }
        // Denied VLANs are summarised in a single debug line instead of one line per VLAN.
        if (!authorizationErrorVlans.isEmpty()) {
            UnsignedShortRangeTranslator translator = new UnsignedShortRangeTranslator(authorizationErrorVlans);
            String vlansString = ValueRangeTranslatorUtils.getValueRangeListString(translator, ", ");
            POLLING_LOGGER.debug(() -> "SNMP authorization exception when polling VLAN contexts on " + target.getDestinationAddress() + ": " + vlansString);
        }
        return basePortToIfIndexMap;
    }

    /**
     * Collects forwarding entries across all VLAN contexts into one map keyed by MAC. A MAC
     * learned in several VLANs therefore keeps only the row from the context polled last. Status
     * is joined to port by MAC within the same context, and missing or unknown statuses become
     * OTHER.
     */
    public static List<Dot1dTpFdbTableRow> getDot1dTpFdbTable(SnmpTarget target, List<Pair<Short, String>> contextList) throws SnmpException {
        checkNull(target);
        checkNull(contextList);

        Map<MacAddress, Dot1dTpFdbTableRow> tpFdbMap = new HashMap<>();
        Map<MacAddress, ForwardingEntryStatus> tpFdbStatusMap = new HashMap<>();

        Set<Integer> authorizationErrorVlans = new HashSet<>();
        ListIterator<Pair<Short, String>> iterator = contextList.listIterator();
        while (iterator.hasNext()) {
            Pair<Short, String> context = iterator.next();
            Short vlanIndex = context.getFirst();
            try {
                target.setContext(context.getSecond());
                // This continue still passes through the finally below, so the context is reset
                // before the next VLAN.
                if (!Snmp4jPollerUtils.isPopulated(SnmpValues.dot1dTpFdbPort.getOid(), target)) {
                    continue;
                }
                List<SnmpVarBind> dot1dTpFdbPortColumn = SnmpQueryUtils.getTableColumn(target, SnmpValues.dot1dTpFdbPort.getOid());
                List<SnmpVarBind> dot1dTpFdbStatusColumn = SnmpQueryUtils.getTableColumn(target, SnmpValues.dot1dTpFdbStatus.getOid());
                // Cleared for each context so statuses from the previous VLAN cannot attach to
                // this VLAN's ports.
                tpFdbStatusMap.clear();
                for (SnmpVarBind varBind : dot1dTpFdbStatusColumn) {
                    if (varBind.getVariable() != null && varBind.getVariable() instanceof SnmpVarLong) {
                        Oid macOid = varBind.getOid().removeHead(SnmpValues.dot1dTpFdbStatus.getOid());
                        // The six-part instance suffix is the MAC. A suffix of any other length
                        // converts to 0.
                        MacAddress macAddress = new MacAddress(convertMacOidToLong(macOid));
                        ForwardingEntryStatus dot1dTpFdbStatus = ForwardingEntryStatus.getEnumFromMibValue(varBind.getVariableString());
                        if (dot1dTpFdbStatus == null) {
                            POLLING_LOGGER.error("Could not parse forwarding entry status value: " + varBind.getVariableString() + " on " + target.getDestinationAddress());
                            dot1dTpFdbStatus = ForwardingEntryStatus.OTHER;
                        }
                        tpFdbStatusMap.put(macAddress, dot1dTpFdbStatus);
                    }
                }
                for (SnmpVarBind varBind : dot1dTpFdbPortColumn) {
                    if (varBind.getVariable() != null && varBind.getVariable() instanceof SnmpVarLong) {
                        Oid macOid = varBind.getOid().removeHead(SnmpValues.dot1dTpFdbPort.getOid());
                        MacAddress macAddress = new MacAddress(convertMacOidToLong(macOid));
                        // The value is the bridge base port number, not an ifIndex.
                        // getBasePortToIfIndexMap supplies that translation.
                        long portNumber = varBind.getVariable().toLong();

                        ForwardingEntryStatus dot1dTpFdbStatus = tpFdbStatusMap.get(macAddress);
                        if (dot1dTpFdbStatus == null) {
                            dot1dTpFdbStatus = ForwardingEntryStatus.OTHER;
                        }

                        tpFdbMap.put(macAddress, new Dot1dTpFdbTableRow(vlanIndex, macAddress, portNumber, dot1dTpFdbStatus));
                    }
                }
            } catch (SnmpException se) {
                if (se.getErrorCode() == 16) {
                    // No permission to poll this VLAN so remove it from the list so we don't try it again.
                    authorizationErrorVlans.add((int) vlanIndex.shortValue());
                    iterator.remove();
                } else if (se instanceof SnmpTimeoutException) {
                    POLLING_LOGGER.error("Unable to retrieve MAC address forwarding data for " + target.getDestinationAddress() + ": " + se.getMessage());
                } else {
                    POLLING_LOGGER.error("Exception when polling VLAN " + vlanIndex + " context on " + target.getDestinationAddress(), se);
                }
            } finally {
                target.setContext("");
            }
        }
        if (!authorizationErrorVlans.isEmpty()) {
            UnsignedShortRangeTranslator translator = new UnsignedShortRangeTranslator(authorizationErrorVlans);
            String vlansString = ValueRangeTranslatorUtils.getValueRangeListString(translator, ", ");
            POLLING_LOGGER.debug(() -> "SNMP authorization exception when polling VLAN contexts on " + target.getDestinationAddress() + ": " + vlansString);
        }

        // The list is a fresh copy whose order follows HashMap iteration.
        return new ArrayList<>(tpFdbMap.values());
    }

    /**
     * Packs a six-part OID into a long with the first sub-identifier in the highest byte. For
     * example, 0.26.43.60.77.94 gives 0x001A2B3C4D5E. Any other length returns 0.
     */
    private static long convertMacOidToLong(Oid oid) {
        long macAddress = 0L;
        if (oid.size() != 6) {
            // Invalid MAC address Oid
            return 0;
        }
        // i counts down from 5, so oid.get(0) is shifted left 40 bits and oid.get(5) is not
        // shifted.
        for (int i = 5; i >= 0; i--) {
            long sub = oid.get(5 - i);
            macAddress = macAddress | (sub << (i * 8));
        }
        return macAddress;
    }

    /**
     * Returns defaultValue only for a null varbind. A non-numeric string still throws
     * NumberFormatException instead of falling back to the default.
     */
    protected static int getIntFromSnmpVarBind(SnmpVarBind snmpVarBind, int defaultValue) throws NumberFormatException {
        if (snmpVarBind == null) {
            return defaultValue;
        }

        String value = snmpVarBind.getVariableString();

        return Integer.parseInt(value);
    }

    /**
     * One ifTable entry pairing an ifIndex with a configured interface name and a MAC. The
     * constructor rejects an empty name and a null MAC, and does not check ifIndex.
     */
    @Immutable
    public static class IfTableRow {
        private final int ifIndex;
        private final String ifDesc;
        private final MacAddress ifPhysAddress;

        public IfTableRow(int ifIndex, String ifDesc, MacAddress ifPhysAddress) {
            checkEmptyString(ifDesc);
            checkNull(ifPhysAddress);

            this.ifIndex = ifIndex;
            this.ifDesc = ifDesc;
            this.ifPhysAddress = ifPhysAddress;
        }

        public int getIfIndex() {
            return ifIndex;
        }

        public String getIfDesc() {
            return ifDesc;
        }

        public MacAddress getIfPhysAddress() {
            return ifPhysAddress;
        }

        @Override
        public String toString() {
            // The MAC is printed in dash-separated form.
            return "IfTableRow [ifIndex=" + getIfIndex() + ", ifDesc=" + getIfDesc() + ", ifPhysAddress=" + getIfPhysAddress().format(MacAddress.Format.DASH) + "]";
        }
    }

    /**
     * One IPv4-to-MAC entry. The constructor rejects a null MAC, address or media type, and does
     * not check the interface index.
     */
    @Immutable
    public static class IpNetToMediaTableRow {
        private final int ipNetToMediaIfIndex;
        private final MacAddress ipNetToMediaPhysAddress;
        private final IpAddress ipNetToMediaNetAddress;
        private final MibMappingType ipNetToMediaType;

        public IpNetToMediaTableRow(int ipNetToMediaIfIndex, MacAddress ipNetToMediaPhysAddress, IpAddress ipNetToMediaNetAddress, MibMappingType ipNetToMediaType) {
            checkNull(ipNetToMediaPhysAddress);
            checkNull(ipNetToMediaNetAddress);
            checkNull(ipNetToMediaType);

            this.ipNetToMediaIfIndex = ipNetToMediaIfIndex;
            this.ipNetToMediaPhysAddress = ipNetToMediaPhysAddress;
            this.ipNetToMediaNetAddress = ipNetToMediaNetAddress;
            this.ipNetToMediaType = ipNetToMediaType;
        }

        public int getIpNetToMediaIfIndex() {
            return ipNetToMediaIfIndex;
        }

        public IpAddress getIpNetToMediaNetAddress() {
            return ipNetToMediaNetAddress;
        }

        public MacAddress getIpNetToMediaPhysAddress() {
            return ipNetToMediaPhysAddress;
        }

        public MibMappingType getIpNetToMediaType() {
            return ipNetToMediaType;
        }

        @Override
        public String toString() {
            return "IpNetToMediaTableRow [ipNetToMediaIfIndex=" + getIpNetToMediaIfIndex() + ", ipNetToMediaPhysAddress=" + getIpNetToMediaPhysAddress().format(MacAddress.Format.DASH)
                    + ", ipNetToMediaNetAddress=" + getIpNetToMediaNetAddress().format(Ipv6Address.FormatStyle.COMPRESS_ZEROS) + ", ipNetToMediaType=" + getIpNetToMediaType() + "]";
        }
    }

    /**
     * One forwarding entry, recording the VLAN whose context it was read from. The port is a
     * bridge base port, which getBasePortToIfIndexMap maps to an ifIndex. The fields are final,
     * and the constructor rejects a null MAC or status.
     */
    public static class Dot1dTpFdbTableRow {
        private final short vlanIndex;
        private final MacAddress dot1dTpFdbAddress;
        private final long dot1dTpFdbPort;
        private final ForwardingEntryStatus dot1dTpFdbStatus;

        public Dot1dTpFdbTableRow(short vlanIndex, MacAddress dot1dTpFdbAddress, long dot1dTpFdbPort, ForwardingEntryStatus dot1dTpFdbStatus) {
            checkNull(dot1dTpFdbAddress);
            checkNull(dot1dTpFdbStatus);

            this.vlanIndex = vlanIndex;
            this.dot1dTpFdbAddress = dot1dTpFdbAddress;
            this.dot1dTpFdbPort = dot1dTpFdbPort;
            this.dot1dTpFdbStatus = dot1dTpFdbStatus;
        }

        public short getVlanIndex() {
            return vlanIndex;
        }

        public MacAddress getDot1dTpFdbAddress() {
            return dot1dTpFdbAddress;
        }

        public long getDot1dTpFdbPort() {
            return dot1dTpFdbPort;
        }

        public ForwardingEntryStatus getDot1dTpFdbStatus() {
            return dot1dTpFdbStatus;
        }

        @Override
        public String toString() {
            // The status is printed as its MIB value rather than its enum name.
            return "Dot1dTpFdbTableRow [vlanIndex=" + getVlanIndex() + ", dot1dTpFdbAddress=" + getDot1dTpFdbAddress().format(MacAddress.Format.DASH) + ", dot1dTpFdbPort="
                    + getDot1dTpFdbPort() + ", dot1dTpFdbStatus=" + getDot1dTpFdbStatus().getMibValue() + "]";
        }
    }
}
