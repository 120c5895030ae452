/*
 * Reads SNMP tables from a network device through a shared SnmpTarget and turns their rows into
 * typed domain entries. Most table methods first set retries and a timeout on the target, check
 * with Snmp4jPollerUtils.isPopulated that the leading column has data, then fetch a driving column
 * as a list and the other columns as maps keyed by the last OID sub-identifier, joining them row
 * by row with per-column defaults. The IP address path is more involved: it gathers VRF context
 * names, polls ipAddrTable in the default context and in each VRF context, falls back to
 * ipAddressTable when nothing is found, then drops virtual addresses and keeps one address per
 * ifIndex. The QoS statistics methods read a single counter column together with system uptime and
 * decode the row index parts from the right end of each OID. Every fetch goes through
 * getTableBulk, which stores the column OID on the target before reading, so calls on one target
 * have to run one after another.
 */
package com.melritix.lanet.server.core.snmp.queries;

import com.google.common.primitives.Ints;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.debug.DebugUtils;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.ex.SnmpException;
import com.melritix.commons.ex.SnmpTimeoutException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.domain.SnmpValues;
import com.melritix.lanet.commons.domain.device.InterfaceType;
import com.melritix.lanet.commons.domain.device.layer2.snmp.CdpCacheTableEntry;
import com.melritix.lanet.commons.domain.device.layer2.snmp.CportQosCosDscpTableEntry;
import com.melritix.lanet.commons.domain.device.layer2.snmp.CportQosQueueEnqueueStatsEntry;
import com.melritix.lanet.commons.domain.device.layer2.snmp.CsqCosToDscpTableEntry;
import com.melritix.lanet.commons.domain.device.layer2.snmp.CsqDscpMappingTableEntry;
import com.melritix.lanet.commons.domain.device.layer2.snmp.CsqIfConfigTableEntry;
import com.melritix.lanet.commons.domain.device.layer2.snmp.CsqIfCosToQueueTableEntry;
import com.melritix.lanet.commons.domain.device.layer2.snmp.CsqIfStatsTableEntryWithTime;
import com.melritix.lanet.commons.domain.device.layer2.snmp.CsqIpPrecToDscpTableEntry;
import com.melritix.lanet.commons.domain.device.layer2.snmp.Dot3AdAggPortTableEntry;
import com.melritix.lanet.commons.domain.device.layer2.snmp.IfIndexKeyed;
import com.melritix.lanet.commons.domain.device.layer2.snmp.IfTableEntry;
import com.melritix.lanet.commons.domain.device.layer2.snmp.IfXTableEntry;
import com.melritix.lanet.commons.domain.device.layer2.snmp.IpAddrTableEntry;
import com.melritix.lanet.commons.domain.device.layer2.snmp.PagpEtherChannelTableEntry;
import com.melritix.lanet.commons.domain.device.layer2.snmp.PagpProtocolConfigTableEntry;
import com.melritix.lanet.commons.domain.device.layer2.snmp.VlanInterfaceInfo;
import com.melritix.lanet.commons.domain.device.layer2.snmp.VlanMembershipTableEntry;
import com.melritix.lanet.commons.domain.device.layer2.snmp.VlanTrunkPortTableEntry;
import com.melritix.lanet.commons.domain.device.layer2.snmp.VoiceVlanTableEntry;
import com.melritix.lanet.commons.domain.ip.Ipv4SubnetAddress;
import com.melritix.lanet.commons.domain.lan.MacAddress;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.commons.mib.CiscoNbarProtocolDiscoveryMib;
import com.melritix.lanet.commons.mib.CiscoPagpMib;
import com.melritix.lanet.commons.mib.CiscoPortQosMib;
import com.melritix.lanet.commons.mib.CiscoSwitchQosMib;
import com.melritix.lanet.commons.mib.CiscoVtpMib;
import com.melritix.lanet.commons.mib.IpMib;
import com.melritix.lanet.commons.mib.ViptelaMib;
import com.melritix.lanet.server.core.snmp.SnmpTarget;
import com.melritix.lanet.server.core.snmp.SnmpVarBind;
import com.melritix.lanet.server.poller.domain.PollStats;
import com.melritix.lanet.server.poller.domain.StatObject;
import com.melritix.lanet.server.poller.poller.Snmp4jPollerUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;

/**
 * Instances carry no per-instance state; the only fields are static constants, so behaviour
 * depends entirely on the SnmpTarget passed to each call.
 */
public class DeviceTableSnmpQueries {

    /**
     * Shared by all methods to report poll failures and values that do not parse; a parse failure
     * is logged and usually drops only the affected row.
     */
    private static final Logger POLLING_LOGGER = SDFLoggerUtil.getPollingLogger();

    /**
     * Compared with SnmpException.getErrorCode so that authorization failures are logged with a
     * short message rather than a full stack trace; 16 is the SNMP error-status value for
     * authorizationError.
     */
    private static final int SNMP_AUTHORIZATION_EXCEPTION_CODE = 16;

    /**
     * thingsToQuery sets how many columns beyond ifDescr are fetched: above 1 adds ifType, above 2
     * ifSpeed, above 3 ifAdminStatus, above 4 ifOperStatus and above 5 ifOutOctets. For example, a
     * value of 3 fetches ifDescr, ifType and ifSpeed only, so every entry reports admin and oper
     * status as false and 0 out-octets. The empty maps created for skipped columns make the
     * lookups below fall back to their defaults.
     */
    public List<IfTableEntry> getIfTablePerfTest(SnmpTarget target, int thingsToQuery) throws SnmpException {
        List<IfTableEntry> ifTable = new ArrayList<>();

        // These settings are written onto the caller's target and stay in place after the method
        // returns, so they also affect any later queries made with the same target.
        target.setRetries(1);
        target.setTimeoutSeconds(10);

        // ifDescr drives the row loop. An interface that has no ifDescr value is never reported,
        // even if the other columns list it.
        List<SnmpVarBind> ifDescr = getTableBulk(target, SnmpValues.ifDescr.getOid());

        Map<Integer, SnmpVarBind> ifType = new HashMap<>();
        if (thingsToQuery > 1) {
            ifType.putAll(createIndexMap(getTableBulk(target, SnmpValues.ifType.getOid())));
        }

        Map<Integer, SnmpVarBind> ifSpeed = new HashMap<>();
        if (thingsToQuery > 2) {
            ifSpeed.putAll(createIndexMap(getTableBulk(target, SnmpValues.ifSpeed.getOid())));
        }

        Map<Integer, SnmpVarBind> ifAdminStatus = new HashMap<>();
        if (thingsToQuery > 3) {
            ifAdminStatus.putAll(createIndexMap(getTableBulk(target, SnmpValues.ifAdminStatus.getOid())));
        }

        Map<Integer, SnmpVarBind> ifOperStatus = new HashMap<>();
        if (thingsToQuery > 4) {
            ifOperStatus.putAll(createIndexMap(getTableBulk(target, SnmpValues.ifOperStatus.getOid())));
        }

        Map<Integer, SnmpVarBind> ifOutOctets = new HashMap<>();
        if (thingsToQuery > 5) {
            ifOutOctets.putAll(createIndexMap(getTableBulk(target, SnmpValues.ifOutOctets.getOid())));
        }

        // Rows are joined by ifIndex through the index maps, not by list position, so a column
        // with missing or extra rows does not shift the values of other interfaces.
        for (int i = 0; i < ifDescr.size(); ++i) {
            try {
                // The ifIndex is the last sub-identifier of the ifDescr OID and is used as the
                // join key for every other column.
                int ifIndex = ifDescr.get(i).getOid().last();
                String description = ifDescr.get(i).getVariableString();

                // Defaults for missing cells: the UNKNOWN type index, speed 0 and out-octets 0.
                // getBooleanFromIndexMap returns false for a missing cell, and only the exact
                // value "1" counts as true.
                int type = getIntegerFromIndexMap(ifType, ifIndex, InterfaceType.UNKNOWN.getIndex());
                long speed = getLongFromIndexMap(ifSpeed, ifIndex, 0L);
                boolean isAdminStatus = getBooleanFromIndexMap(ifAdminStatus, ifIndex, "1");
                boolean isOperStatus = getBooleanFromIndexMap(ifOperStatus, ifIndex, "1");
                long outOctets = getLongFromIndexMap(ifOutOctets, ifIndex, 0L);

                ifTable.add(new IfTableEntry(ifIndex, description, type, speed, isAdminStatus, isOperStatus, outOctets));
            } catch (NumberFormatException e) {
                POLLING_LOGGER.error("error parsing value in ifTable", e);
            }
        }

        return ifTable;
    }

    /**
     * Same join as getIfTablePerfTest, but it always fetches all six columns and allows 20 seconds
     * per request. An SnmpException on any column propagates, so none of the rows is returned in
     * that case.
     */
    public List<IfTableEntry> getIfTable(SnmpTarget target) throws SnmpException {
        List<IfTableEntry> ifTable = new ArrayList<>();

        target.setRetries(1);
        target.setTimeoutSeconds(20);

        // ifDescr is the driving column, so interfaces that are absent from it are left out.
        List<SnmpVarBind> ifDescr = getTableBulk(target, SnmpValues.ifDescr.getOid());
        Map<Integer, SnmpVarBind> ifType = createIndexMap(getTableBulk(target, SnmpValues.ifType.getOid()));
        Map<Integer, SnmpVarBind> ifSpeed = createIndexMap(getTableBulk(target, SnmpValues.ifSpeed.getOid()));
        Map<Integer, SnmpVarBind> ifAdminStatus = createIndexMap(getTableBulk(target, SnmpValues.ifAdminStatus.getOid()));
        Map<Integer, SnmpVarBind> ifOperStatus = createIndexMap(getTableBulk(target, SnmpValues.ifOperStatus.getOid()));
        Map<Integer, SnmpVarBind> ifOutOctets = createIndexMap(getTableBulk(target, SnmpValues.ifOutOctets.getOid()));

        for (int i = 0; i < ifDescr.size(); ++i) {
            try {
                int ifIndex = ifDescr.get(i).getOid().last();
                String description = ifDescr.get(i).getVariableString();

                int type = getIntegerFromIndexMap(ifType, ifIndex, InterfaceType.UNKNOWN.getIndex());
                long speed = getLongFromIndexMap(ifSpeed, ifIndex, 0L);
                boolean isAdminStatus = getBooleanFromIndexMap(ifAdminStatus, ifIndex, "1");
                boolean isOperStatus = getBooleanFromIndexMap(ifOperStatus, ifIndex, "1");
                long outOctets = getLongFromIndexMap(ifOutOctets, ifIndex, 0L);

                ifTable.add(new IfTableEntry(ifIndex, description, type, speed, isAdminStatus, isOperStatus, outOctets));
            } catch (NumberFormatException e) {
                POLLING_LOGGER.error("error parsing value in ifTable", e);
            }
        }

        return ifTable;
    }

    /**
     * ifName drives the rows. ifAlias and ifConnectorPresent are required: an SnmpException on
     * either one ends the call. ifHighSpeed is optional, and its failure only leaves the
     * high-speed value null.
     */
    public List<IfXTableEntry> getIfXTable(SnmpTarget target) throws SnmpException {
        List<IfXTableEntry> ifXTable = new ArrayList<>();

        target.setRetries(1);
        target.setTimeoutSeconds(20);

        List<SnmpVarBind> ifNameTable = getTableBulk(target, SnmpValues.ifName.getOid());
        Map<Integer, SnmpVarBind> ifAlias = createIndexMap(getTableBulk(target, SnmpValues.ifAlias.getOid()));
        Map<Integer, SnmpVarBind> ifConnectorPresentTable = createIndexMap(getTableBulk(target, SnmpValues.ifConnectorPresent.getOid()));
        // null marks ifHighSpeed as unavailable; it stays null only when the fetch below throws.
        Map<Integer, SnmpVarBind> ifHighSpeedTable = null;
        try {
            // Catching the exception here means devices without this column still return their
            // names, aliases and connector flags.
            ifHighSpeedTable = createIndexMap(getTableBulk(target, SnmpValues.ifHighSpeed.getOid()));
        } catch (SnmpException e) {
            //Any SNMPException should be caught so it doesn't prevent the processing of the other table entries. 
            POLLING_LOGGER.info(String.format("Snmp target at ip address %s did not have ifHighSpeed table",
                    target.getDestinationAddress().getDisplayName()));
        }

        for (int i = 0; i < ifNameTable.size(); ++i) {
            try {
                int ifIndex = ifNameTable.get(i).getOid().last();
                String name = ifNameTable.get(i).getVariableString();

                // A missing alias becomes an empty string, and a missing connector cell becomes
                // false.
                String alias = getStringFromIndexMap(ifAlias, ifIndex, "");
                boolean isConnectorPresent = getBooleanFromIndexMap(ifConnectorPresentTable, ifIndex, "1");
                // The value is null when the column failed, when this interface has no cell, or
                // when the cell does not parse as a long; that last case is logged by
                // getNullableLongFromIndexMap instead of dropping the row.
                Long ifHighSpeed = ifHighSpeedTable != null ? getNullableLongFromIndexMap(ifHighSpeedTable, ifIndex) : null;

                ifXTable.add(new IfXTableEntry(ifIndex, name, alias, isConnectorPresent, ifHighSpeed));
            } catch (NumberFormatException e) {
                POLLING_LOGGER.error("error parsing value in ifTable", e);
            }
        }

        return ifXTable;
    }

    /**
     * Joins vInterfaceIfindex and vInterfaceIpAddress on the full index suffix, because these rows
     * are identified by more than the last sub-identifier. Each address value is expected in
     * "address/bits" form and becomes an entry with a netmask built from the bit count.
     */
    public List<IpAddrTableEntry> getViptelaIpAddrTable(SnmpTarget target) throws SnmpException {
        List<IpAddrTableEntry> ipAddrTable = new ArrayList<>();
        target.setRetries(1);
        target.setTimeoutSeconds(20);

        // createOidMap keys each cell by the OID left after the column prefix is removed, so the
        // two columns line up only when their index suffixes are equal.
        Map<Oid, SnmpVarBind> ipAddressMap = createOidMap(getTableBulk(target, ViptelaMib.vInterfaceIpAddress.getOid()),
                ViptelaMib.vInterfaceIpAddress.getOid());
        Map<Oid, SnmpVarBind> ifIndexMap = createOidMap(getTableBulk(target, ViptelaMib.vInterfaceIfindex.getOid()),
                ViptelaMib.vInterfaceIfindex.getOid());

        // The ifIndex column drives the loop. An index with no matching address cell is skipped
        // without logging.
        for(Map.Entry <Oid, SnmpVarBind> entry : ifIndexMap.entrySet()){
            try {
                final Oid oid = entry.getKey();
                final SnmpVarBind varIfIndex = entry.getValue();
                // The ifIndex is read from the cell value here, not from the OID, because this
                // table's index is not the interface number.
                final int ifIndex =  Integer.parseInt(varIfIndex.getVariableString());

                final SnmpVarBind varAddress = ipAddressMap.get(oid);
                if(varAddress != null){
                    final String addressCidr = varAddress.getVariableString();
                    POLLING_LOGGER.debug("ifIndex {} Address {}", ifIndex, addressCidr);

                    final String[] address = addressCidr.split("/");
                    if(address.length == 2){
                        final IpAddress ipAddress = IpAddress.parse(address[0]);
                        // A bit count that is not a number throws NumberFormatException, and
                        // IpAddress.parse throws ParseException; both are caught below, and the
                        // loop then continues with the next interface.
                        final short maskBits = Short.parseShort(address[1]);

                        // For 24 bits this gives 0xFFFFFF00, the int behind the netmask
                        // 255.255.255.0.
                        final int ipv4Mask = getIpv4MaskValue(maskBits);
                        final IpAddress netMask = new com.melritix.lanet.common.domain.ip.Ipv4Address(ipv4Mask);

                        ipAddrTable.add(new IpAddrTableEntry(ifIndex, ipAddress, netMask));
                    }
                    else{
                        POLLING_LOGGER.error("Interface Address " + addressCidr + " not formated correctly on " + target.getDestinationAddress());
                    }
                }
            }
            catch(NumberFormatException ne){
                POLLING_LOGGER.error("Exception in parsing address on " + target.getDestinationAddress(),  ne);
            }
            catch (ParseException pe) {
                POLLING_LOGGER.error("Exception in parsing address on " + target.getDestinationAddress(),  pe);
            }
        }

        return ipAddrTable;
    }

    // Builds an IPv4 netmask with the given number of leading one bits
    private static int getIpv4MaskValue(short maskBits) {
        // Zero needs its own branch because the shift below would be by -1. Java uses only the low
        // five bits of the shift count, which turns -1 into 31 and would produce all ones instead
        // of an empty mask.
        if (maskBits == 0) {
            return 0;
        }
        // An arithmetic right shift copies the sign bit, so Integer.MIN_VALUE (0x80000000) shifted
        // right by maskBits - 1 has exactly maskBits leading ones. For example, with 24 bits the
        // shift is 23 and the result is 0xFFFFFF00; with 32 bits the shift is 31 and the result is
        // all ones.
        return Integer.MIN_VALUE >> maskBits - 1;
    }

    /**
     * Unlike the other table methods, this one never throws SnmpException. Every poll failure is
     * logged inside the helpers and only shrinks the result, in the worst case to an empty list.
     */
    public List<IpAddrTableEntry> getIpAddressTableEntries(SnmpTarget target) {
        ValidationUtils.checkNull(target);

        target.setRetries(1);
        target.setTimeoutSeconds(20);

        // The VRF names are read once and reused for both the ipAddrTable attempt and the
        // ipAddressTable attempt.
        final List<String> vrfContextNames = getVrfContextNames(target);

        Map<Integer, Map<IpAddress, IpAddress>> interfaceIpAddressMappings = pollForIpAddressMappings(
                target,
                DeviceTableSnmpQueries::pollIpAddrTable,
                "ipAddrTable",
                vrfContextNames
        );
        // The fallback runs only when ipAddrTable produced no mapping at all. That includes a
        // failed poll, because pollForIpAddressMappings returns an empty map on failure.
        if (interfaceIpAddressMappings.isEmpty()) {
            POLLING_LOGGER.info("ipAddrTable not populated for {}. Re-attempting with ipAddressTable.", () -> target.getDestinationAddress().format());
            interfaceIpAddressMappings = pollForIpAddressMappings(
                    target,
                    DeviceTableSnmpQueries::pollIpAddressTable,
                    "ipAddressTable",
                    vrfContextNames
            );
        }

        // The virtual address column is polled only when there is something to filter, which saves
        // a request on devices with no addresses.
        final Set<IpAddress> virtualIpAddresses = !interfaceIpAddressMappings.isEmpty() ? getVirtualIpAddresses(target) : Collections.emptySet();

        final List<IpAddrTableEntry> ipAddrTable = convertIpAddressMappingsToTableEntries(target.getDestinationAddress(), interfaceIpAddressMappings, virtualIpAddresses);

        return ipAddrTable;
    }

    /**
     * For each ifIndex, exactly one entry is emitted: the last address in the interface's map
     * after virtual addresses are removed. The maps built by the pollers are LinkedHashMaps, so
     * "last" means the first-inserted position of the last distinct address key. Putting an
     * existing key again changes its mask but not its position.
     */
    private static List<IpAddrTableEntry> convertIpAddressMappingsToTableEntries(
            IpAddress deviceIp,
            Map<Integer, Map<IpAddress, IpAddress>> ifIndexToIpAddressesMap,
            Set<IpAddress> virtualIpAddresses) {
        ValidationUtils.checkNull(deviceIp);
        ValidationUtils.checkNull(ifIndexToIpAddressesMap);
        ValidationUtils.checkNull(virtualIpAddresses);

        final List<IpAddrTableEntry> ipAddressTableEntries = new ArrayList<>();

        ifIndexToIpAddressesMap.forEach((ifIndex, ipAddressAndSubnetMap) -> {
            // These are the interface's addresses that do not appear in the virtual address set.
            final Set<IpAddress> nonVirtualIps = CollectionUtils.setDifference(ipAddressAndSubnetMap.keySet(), virtualIpAddresses);

            if (!nonVirtualIps.isEmpty()) {
                // Some IPs are not virtual, remove all virtual IP addresses
                virtualIpAddresses.forEach(virtualIpAddress -> ipAddressAndSubnetMap.remove(virtualIpAddress));
            }

            // The iterator is needed only to detect the final element; earlier entries are passed
            // over.
            final Iterator<Map.Entry<IpAddress, IpAddress>> iterator = ipAddressAndSubnetMap.entrySet().iterator();
            while (iterator.hasNext()) {
                final Map.Entry<IpAddress, IpAddress> entry = iterator.next();

                // This branch is true only for the final entry, so a map with no entries produces
                // nothing for that ifIndex.
                if (!iterator.hasNext()) {
                    // Use the last entry in the set
                    final IpAddress ipAddress = entry.getKey();
                    final IpAddress ipMask = entry.getValue();

                    ipAddressTableEntries.add(new IpAddrTableEntry(ifIndex, ipAddress, ipMask));

                    // The warning lists every address still on the interface, with its count, so
                    // that the choice of the last one can be checked in the log.
                    if (ipAddressAndSubnetMap.size() > 1) {
                        POLLING_LOGGER.warn(
                                "More than one IP address is associated with device={}, ifIndex={}: {}. Using last IP: {}",
                                () -> deviceIp.format(),
                                () -> ifIndex,
                                () -> ipAddressAndSubnetMap.entrySet().stream()
                                        .map(ipEntry -> "[ipAddress=" + ipEntry.getKey().format() + ", ipMask=" + ipEntry.getValue().format() + "]")
                                        .collect(Collectors.joining(", ", "(" + ipAddressAndSubnetMap.size() + " items) ", "")),
                                () -> "ipAddress=" + ipAddress.format() + ", ipMask=" + ipMask.format()
                        );
                    }
                }
            }
        });

        return ipAddressTableEntries;
    }

    /**
     * A custom functional interface is used because the two table pollers throw the checked
     * SnmpException, which java.util.function.Function cannot declare.
     */
    @FunctionalInterface
    private interface PollIpAddressesSnmpFunction {
        Map<Integer, Map<IpAddress, IpAddress>> apply(SnmpTarget target) throws SnmpException;
    }

    /**
     * Polls the table once in the default context, then once for each VRF context, and merges the
     * VRF rows into the default result per ifIndex and address. A failure in one VRF is logged and
     * skipped. A failure in the default-context poll ends the method with an empty map before any
     * VRF is tried.
     */
    private static Map<Integer, Map<IpAddress, IpAddress>> pollForIpAddressMappings(
            SnmpTarget target,
            PollIpAddressesSnmpFunction ipAddressesMapFunction,
            String ipAddressTableName,
            List<String> vrfContextNames
    ) {
        ValidationUtils.checkNull(target);
        ValidationUtils.checkNull(ipAddressesMapFunction);
        ValidationUtils.checkNull(ipAddressTableName);
        ValidationUtils.checkNull(vrfContextNames);

        try {
            // The default-context result is the base map that the VRF results are merged into.
            // Both pollers return a new LinkedHashMap, so it can be changed safely.
            Map<Integer, Map<IpAddress, IpAddress>> ifIndexToIpAddressesMap = ipAddressesMapFunction.apply(target);
            for (String vrfContextName : vrfContextNames) {
                // The VRF name is appended to the target's context for this one poll. The finally
                // block resets the context to an empty string, so neither the next VRF nor later
                // queries on the target run inside this VRF.
                target.appendContext(vrfContextName);
                try {
                    final Map<Integer, Map<IpAddress, IpAddress>> functionResult = ipAddressesMapFunction.apply(target);

                    functionResult.forEach((ifIndex, functionIpAddressMap) -> {
                        // An ifIndex seen only in a VRF gets its own ordered map, which keeps the
                        // last-entry choice in convertIpAddressMappingsToTableEntries predictable.
                        Map<IpAddress, IpAddress> ipAddressMap = ifIndexToIpAddressesMap.computeIfAbsent(ifIndex, k -> new LinkedHashMap<>());

                        functionIpAddressMap.forEach((ipAddress, ipMask) -> {
                            // A later VRF replaces the mask recorded for the same address. A
                            // warning is logged only when the old and new masks differ, not when
                            // the same address simply repeats.
                            final IpAddress existingMask = ipAddressMap.put(ipAddress, ipMask);

                            if (existingMask != null && !Objects.equals(existingMask, ipMask)) {
                                POLLING_LOGGER.warn(
                                        "VRF context \"{}\" overwriting mask for IP {} from {} to {} in {} on {}",
                                        () -> vrfContextName,
                                        () -> ipAddress.format(),
                                        () -> existingMask.format(),
                                        () -> ipMask.format(),
                                        () -> ipAddressTableName,
                                        () -> target.getDestinationAddress().format()
                                );
                            }
                        });
                    });
                } catch (SnmpTimeoutException e) {
                    POLLING_LOGGER.error(
                            "Timeout while polling IP addresses from {} for VRF context \"{}\" on {}. {}",
                            () -> ipAddressTableName,
                            () -> vrfContextName,
                            () -> target.getDestinationAddress().format(),
                            () -> DebugUtils.getMessageOrStackTraceString(e)
                    );
                } catch (SnmpException e) {
                    // Authorization failures, which are common for contexts the credentials cannot
                    // read, get a one-line message. Other SNMP errors pass the exception to the
                    // logger so that the stack trace is recorded.
                    if (e.getErrorCode() == SNMP_AUTHORIZATION_EXCEPTION_CODE) {
                        POLLING_LOGGER.error(
                                "Authorization exception while polling IP addresses from {} for VRF context \"{}\" on {}. {}",
                                () -> ipAddressTableName,
                                () -> vrfContextName,
                                () -> target.getDestinationAddress().format(),
                                () -> DebugUtils.getMessageOrStackTraceString(e)
                        );
                    } else {
                        POLLING_LOGGER.error(
                                "Exception while polling IP addresses form {} for VRF context \"{}\" on {}.",
                                ipAddressTableName,
                                vrfContextName,
                                target.getDestinationAddress().format(),
                                e
                        );
                    }
                } finally {
                    // This runs even when the poll throws, so a failed VRF never leaves its
                    // context on the shared target.
                    target.setContext("");
                }
            }

            // This point is reached only when the default-context poll succeeded; VRF failures
            // have already been absorbed inside the loop.
            return ifIndexToIpAddressesMap;
        } catch (final SnmpTimeoutException e) {
            POLLING_LOGGER.error(
                    "Timeout while polling IP addresses from {} on {}. {}",
                    () -> ipAddressTableName,
                    () -> target.getDestinationAddress().format(),
                    () -> DebugUtils.getMessageOrStackTraceString(e)
            );
        } catch (SnmpException e) {
            if (e.getErrorCode() == SNMP_AUTHORIZATION_EXCEPTION_CODE) {
                POLLING_LOGGER.error(
                        "Authorization exception while polling IP addresses from {} on {}. {}",
                        () -> ipAddressTableName,
                        () -> target.getDestinationAddress().format(),
                        () -> DebugUtils.getMessageOrStackTraceString(e)
                );
            } else {
                POLLING_LOGGER.error(
                        "Exception while polling IP addresses from {} on {}.",
                        ipAddressTableName,
                        target.getDestinationAddress().format(),
                        e
                );
            }
        }

        // The failure result is an empty map, which tells getIpAddressTableEntries to try the next
        // table.
        return Collections.emptyMap();
    }

    /**
     * Returns an empty map without fetching anything when ipAdEntIfIndex has no data. The ifIndex
     * and netmask columns are paired by list position, which assumes both walks return rows in the
     * same order, so columns of different sizes are rejected as a whole with a warning.
     */
    private static Map<Integer, Map<IpAddress, IpAddress>> pollIpAddrTable(SnmpTarget target) throws SnmpException {
        ValidationUtils.checkNull(target);

        final Map<Integer, Map<IpAddress, IpAddress>> ifIndexToIpAddressesMap = new LinkedHashMap<>();

        if (!Snmp4jPollerUtils.isPopulated(SnmpValues.ipAdEntIfIndex.getOid(), target)) {
            return ifIndexToIpAddressesMap;
        }

        final List<SnmpVarBind> ipAdEntIfIndexes = getTableBulk(target, SnmpValues.ipAdEntIfIndex.getOid());
        final List<SnmpVarBind> ipAdEntNetMasks = getTableBulk(target, SnmpValues.ipAdEntNetMask.getOid());

        if (ipAdEntIfIndexes.size() == ipAdEntNetMasks.size()) {
            for (int i = 0; i < ipAdEntIfIndexes.size(); ++i) {
                // The ifIndex comes from the cell value, and the address comes from the row's OID
                // index, because this table is indexed by the address itself.
                final Integer ifIndex = tryParseInt(ipAdEntIfIndexes.get(i).getVariableString());
                final String ipAddressString = tryExtractIpAddrStringFromOid(ipAdEntIfIndexes.get(i).getOid());
                final IpAddress ipAddress = tryParseIpAddress(ipAddressString);
                final IpAddress subnet = tryParseIpAddress(ipAdEntNetMasks.get(i).getVariableString());

                // A row is kept only when all three parts parse. Otherwise one warning is built
                // that names each part that failed, for example "<device>: Unable to parse "x" as
                // an ifIndex, parse "y" as a subnet mask."
                if (ifIndex != null && ipAddress != null && subnet != null) {
                    final Map<IpAddress, IpAddress> ipAddressMap = ifIndexToIpAddressesMap.computeIfAbsent(ifIndex, k -> new LinkedHashMap<>());
                    // An address that repeats under the same ifIndex keeps its first position, and
                    // the later mask overwrites the earlier one.
                    ipAddressMap.put(ipAddress, subnet);
                } else {
                    final StringJoiner joiner = new StringJoiner(", ", target.getDestinationAddress().format() + ": Unable to ", ".");

                    if (ifIndex == null) {
                        joiner.add("parse \"" + ipAdEntIfIndexes.get(i).getVariableString() + "\" as an ifIndex");
                    }
                    if (ipAddress == null) {
                        joiner.add("parse \"" + ipAddressString + "\" as an IP address");
                    }
                    if (subnet == null) {
                        joiner.add("parse \"" + ipAdEntNetMasks.get(i).getVariableString() + "\" as a subnet mask");
                    }

                    POLLING_LOGGER.warn(joiner.toString());
                }
            }
        } else {
            POLLING_LOGGER.warn(
                    "Unable to parse ipAddrTable for {} since the columns are not of equal size: ipAdEntIfIndexes={}, ipAdEntNetMasks={}",
                    () -> target.getDestinationAddress().format(),
                    () -> ipAdEntIfIndexes.size(),
                    () -> ipAdEntNetMasks.size()
            );
        }

        return ifIndexToIpAddressesMap;
    }

    /**
     * Removes the ipAdEntIfIndex column prefix, so that only the address index is left, and drops
     * the first character of its formatted text. Any exception from these steps becomes null,
     * which the caller reports as an address that could not be parsed.
     */
    private static String tryExtractIpAddrStringFromOid(Oid oid) {
        ValidationUtils.checkNull(oid);
        try {
            return oid.removeHead(SnmpValues.ipAdEntIfIndex.getOid()).format().substring(1);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the same mapping from ipAddressTable. The ifIndex comes from ipAddressIfIndex, the
     * address from the row's OID index, and the prefix length from the ipAddressPrefix value. The
     * columns are paired by position, so their sizes must match, and only IPv4 masks are produced.
     */
    private static Map<Integer, Map<IpAddress, IpAddress>> pollIpAddressTable(SnmpTarget target) throws SnmpException {
        ValidationUtils.checkNull(target);

        final Map<Integer, Map<IpAddress, IpAddress>> ifIndexToIpAddressesMap = new LinkedHashMap<>();

        if (!Snmp4jPollerUtils.isPopulated(IpMib.ipAddressIfIndex.getOid(), target)) {
            return ifIndexToIpAddressesMap;
        }

        final List<SnmpVarBind> ipAddressIfIndexes = getTableBulk(target, IpMib.ipAddressIfIndex.getOid());
        final List<SnmpVarBind> ipAddressPrefixes = getTableBulk(target, IpMib.ipAddressPrefix.getOid());

        if (ipAddressIfIndexes.size() == ipAddressPrefixes.size()) {
            for (int i = 0; i < ipAddressIfIndexes.size(); ++i) {
                final Integer ifIndex = tryParseInt(ipAddressIfIndexes.get(i).getVariableString());
                final String ipAddressString = tryExtractIpAddressStringFromOid(ipAddressIfIndexes.get(i).getOid());
                final IpAddress ipAddress = tryParseIpAddress(ipAddressString);

                // The prefix length is the part of the ipAddressPrefix value after the last dot.
                String subnetMaskBitsString = ipAddressPrefixes.get(i).getVariableString();
                // Only the text after the last dot is used as the prefix length; for example, a
                // value ending in ".24" gives "24". A value without a dot is parsed as it stands.
                final int subnetMaskBitsPos = subnetMaskBitsString.lastIndexOf(".");
                if (subnetMaskBitsPos >= 0) {
                    subnetMaskBitsString = subnetMaskBitsString.substring(subnetMaskBitsPos + 1);
                }
                final Integer subnetMaskBits = tryParseInt(subnetMaskBitsString);
                // The mask is null when the address or bit count is missing, or when the address
                // is not IPv4-compatible. Any of these drops the row.
                final IpAddress subnet = tryParseIpSubnetAddress(ipAddress, subnetMaskBits);

                if (ifIndex != null && ipAddress != null && subnet != null) {
                    final Map<IpAddress, IpAddress> ipAddressMap = ifIndexToIpAddressesMap.computeIfAbsent(ifIndex, k -> new LinkedHashMap<>());
                    ipAddressMap.put(ipAddress, subnet);
                } else {
                    final StringJoiner joiner = new StringJoiner(", ", target.getDestinationAddress().format() + ": Unable to ", ".");

                    if (ifIndex == null) {
                        joiner.add("parse \"" + ipAddressIfIndexes.get(i).getVariableString() + "\" as an ifIndex");
                    }
                    // A failed extraction is reported instead of a failed parse, so that the
                    // warning shows the raw OID and not "null".
                    if (ipAddressString == null) {
                        joiner.add("extract the IP address string from OID \"" + ipAddressIfIndexes.get(i).getOid().format() + "\"");
                    } else if (ipAddress == null) {
                        joiner.add("parse \"" + ipAddressString + "\" as an IP address");
                    }
                    // The failure of an IPv6 address to yield a mask is not listed here;
                    // tryParseIpSubnetAddress logs it separately.
                    if (subnetMaskBits == null) {
                        joiner.add("parse \"" + subnetMaskBitsString + "\" as a subnet mask bits value");
                    }

                    POLLING_LOGGER.warn(joiner.toString());
                }
            }
        } else {
            POLLING_LOGGER.warn(
                    "Unable to parse ipAddressTable for {} since the columns are not of equal size: ipAddressIfIndexes={}, ipAddressPrefixes={}",
                    () -> target.getDestinationAddress().format(),
                    () -> ipAddressIfIndexes.size(),
                    () -> ipAddressPrefixes.size()
            );
        }

        return ifIndexToIpAddressesMap;
    }

    /**
     * Removes the ipAddressIfIndex column prefix and then two more leading sub-identifiers that
     * come before the address octets in this table's index. It then drops the first character of
     * the formatted text. Any exception becomes null.
     */
    private static String tryExtractIpAddressStringFromOid(Oid oid) {
        ValidationUtils.checkNull(oid);
        try {
            return oid.removeHead(IpMib.ipAddressIfIndex.getOid()).dropN(2).format().substring(1);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Ints.tryParse returns null for text that is not a valid int, so neither bad nor null input
     * throws here.
     */
    private static Integer tryParseInt(String s) {
        if (s != null) {
            return Ints.tryParse(s);
        }
        return null;
    }

    /**
     * A null input gives null without calling the parser, so chained failures, such as an address
     * that could not be extracted, stay null instead of throwing.
     */
    private static IpAddress tryParseIpAddress(String s) {
        if (s != null) {
            return IpAddress.tryParse(s);
        }
        return null;
    }

    /**
     * Builds the netmask from an address and a bit count through Ipv4SubnetAddress. It returns
     * null when either input is null or the address is not IPv4-compatible; the second case also
     * logs a warning.
     */
    private static IpAddress tryParseIpSubnetAddress(IpAddress ipv4Address, Integer subnetMask) {
        if (ipv4Address != null && subnetMask != null) {
            if (ipv4Address.isIpv4Compatible()) {
                return new Ipv4SubnetAddress(ipv4Address.getIpv4Address(), subnetMask).getSubnetMask();
            } else {
                POLLING_LOGGER.warn("Attempted to parse an IPv6 subnet address ({}), but this is not currently supported.", () -> ipv4Address.format());
            }
        }
        return null;
    }

    /**
     * Never throws. The list is empty when cContextMappingVrfName has no data or the poll fails,
     * and cells whose name or index cannot be decoded are left out.
     */
    private static List<String> getVrfContextNames(SnmpTarget target) {
        ValidationUtils.checkNull(target);

        try {
            if (!Snmp4jPollerUtils.isPopulated(SnmpValues.cContextMappingVrfName.getOid(), target)) {
                return Collections.emptyList();
            }

            final List<SnmpVarBind> vrfNameVarBinds = getTableBulk(target, SnmpValues.cContextMappingVrfName.getOid());

            // Each context name is decoded from the cell's OID index by getVrfContextName; nulls
            // from rejected cells are filtered out.
            return vrfNameVarBinds.stream()
                    .map(varBind -> getVrfContextName(varBind, target.getDestinationAddress()))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        } catch (final SnmpTimeoutException e) {
            // A timeout gets a short warning, while other SNMP errors are logged as errors with
            // the exception attached.
            POLLING_LOGGER.warn("Unable to poll VRF context names: {}", () -> DebugUtils.getMessageOrStackTraceString(e));
        } catch (SnmpException e) {
            POLLING_LOGGER.error("Unable to poll VRF context names on {}.", target.getDestinationAddress().format(), e);
        }

        return Collections.emptyList();
    }

    /**
     * Never throws. It returns the parsed set of cHsrpGrpVirtualIpAddr values, or an empty set
     * when the column has no data or the poll fails. Duplicate addresses collapse because the
     * result is a Set.
     */
    private static Set<IpAddress> getVirtualIpAddresses(SnmpTarget target) {
        ValidationUtils.checkNull(target);

        try {
            if (!Snmp4jPollerUtils.isPopulated(SnmpValues.cHsrpGrpVirtualIpAddr.getOid(), target)) {
                return Collections.emptySet();
            }

            final List<SnmpVarBind> virtualIpVarBinds = getTableBulk(target, SnmpValues.cHsrpGrpVirtualIpAddr.getOid());

            return virtualIpVarBinds.stream()
                    .map(varBind -> {
                        try {
                            return IpAddress.parse(varBind.getVariableString());
                        } catch (ParseException e) {
                            POLLING_LOGGER.error("Unable to parse virtual IP {}", () -> varBind.getVariableString());
                        }
                        return null;
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());
        } catch (final SnmpTimeoutException e) {
            POLLING_LOGGER.warn("Unable to poll for the virtual IP addresses: {}", () -> DebugUtils.getMessageOrStackTraceString(e));
        } catch (SnmpException e) {
            POLLING_LOGGER.error("Unable to poll for the virtual IP addresses on {}.", target.getDestinationAddress().format(), e);
        }

        return Collections.emptySet();
    }

    // Decodes the context name from the OID index as ASCII values, skipping the first index element
    private static String getVrfContextName(SnmpVarBind varBind, Ipv4Address destination) {
        ValidationUtils.checkNull(varBind);
        ValidationUtils.checkNull(destination);

        final String vrfName = varBind.getVariableString();
        if (vrfName == null || vrfName.isEmpty()) {
            return null;
        }

        POLLING_LOGGER.debug("Retrieving context name for vrf {}", vrfName);

        if (varBind.getOid().startsWith(SnmpValues.cContextMappingVrfName.getOid())) {
            final Oid vrfOid = varBind.getOid().removeHead(SnmpValues.cContextMappingVrfName.getOid());
            if (vrfOid.size() > 1) {
                final StringBuilder vrfContextName = new StringBuilder();
                for (int i = 1; i < vrfOid.size(); ++i) {
                    final int asciiValue = vrfOid.get(i);
                    // A single value of 128 or more rejects the whole name rather than skipping
                    // that character.
                    if (asciiValue < 128) {
                        vrfContextName.append(Character.toString((char) asciiValue));
                    } else {
                        POLLING_LOGGER.error(
                                "Invalid ASCII value {} contained in {} on {} when parsing context name for VRF {},",
                                () -> asciiValue,
                                () -> vrfOid.format(),
                                () -> destination.format(),
                                () -> vrfName
                        );
                        return null;
                    }
                }
                return vrfContextName.toString();
            }
        }
        return null;
    }

    /**
     * Indexes entries by ifIndex. When two entries share an ifIndex, the later one in the list
     * replaces the earlier one.
     */
    public static <T extends IfIndexKeyed> Map<Integer, T> getIfIndexKeyed(List<T> tableList) {
        final Map<Integer, T> table = new HashMap<>();
        for (T entry : tableList) {
            table.put(entry.getIfIndex(), entry);
        }
        return table;
    }

    /**
     * Unlike getIfIndexKeyed, this keeps every entry and groups them by ifIndex, preserving list
     * order inside each group. For example, entries with ifIndex 3, 5, 3 give {3: [first, third],
     * 5: [second]}.
     */
    public static <T extends IfIndexKeyed> Map<Integer, List<T>> getIfIndexKeyedToMultiple(List<T> tableList) {
        final Map<Integer, List<T>> ifIndexToEntriesMap = new HashMap<>();
        for (T entry : tableList) {
            final int ifIndex = entry.getIfIndex();
            List<T> entriesList = ifIndexToEntriesMap.get(ifIndex);
            if (entriesList == null) {
                entriesList = new ArrayList<>();
                ifIndexToEntriesMap.put(ifIndex, entriesList);
            }
            entriesList.add(entry);
        }
        return ifIndexToEntriesMap;
    }

    /**
     * vtpVlanName drives the rows, and its last sub-identifier is the VLAN index used to join the
     * other columns. A VLAN is kept only when both its type and state are present; a missing
     * ifIndex defaults to 0.
     */
    public List<VlanInterfaceInfo> getVtpVlanTable(SnmpTarget target) throws SnmpException {
        List<VlanInterfaceInfo> vlans = new ArrayList<>();

        target.setRetries(1);
        target.setTimeoutSeconds(20);

        if (!Snmp4jPollerUtils.isPopulated(CiscoVtpMib.vtpVlanName.getOid(), target)) {
            return vlans;
        }

        List<SnmpVarBind> vtpVlanName = getTableBulk(target, CiscoVtpMib.vtpVlanName.getOid());
        Map<Integer, SnmpVarBind> vtpVlanIfIndex = createIndexMap(getTableBulk(target, CiscoVtpMib.vtpVlanIfIndex.getOid()));
        Map<Integer, SnmpVarBind> vtpVlanType = createIndexMap(getTableBulk(target, CiscoVtpMib.vtpVlanType.getOid()));
        Map<Integer, SnmpVarBind> vtpVlanState = createIndexMap(getTableBulk(target, CiscoVtpMib.vtpVlanState.getOid()));

        for (int i = 0; i < vtpVlanName.size(); ++i) {
            try {
                int vlanIndex = vtpVlanName.get(i).getOid().last();
                String name = vtpVlanName.get(i).getVariableString();
                // A cell that exists but does not parse throws NumberFormatException, which drops
                // this VLAN through the catch below.
                int ifIndex = getIntegerFromIndexMap(vtpVlanIfIndex, vlanIndex, 0);
                Integer type = getIntegerFromIndexMap(vtpVlanType, vlanIndex, null);
                Integer state = getIntegerFromIndexMap(vtpVlanState, vlanIndex, null);

                if (type != null && state != null) {
                    vlans.add(new VlanInterfaceInfo(vlanIndex, name, type, state, ifIndex));
                }
            } catch (NumberFormatException e) {
                POLLING_LOGGER.error("error parsing value in vtpVlanTable", e);
            }
        }

        return vlans;
    }

    /**
     * vlanTrunkPortDynamicState drives the rows and is keyed by ifIndex. A state that does not
     * parse drops the port. A missing status defaults to 0, and each of the four enabled-VLAN
     * strings defaults to an empty string, which the entry receives unchanged.
     */
    public List<VlanTrunkPortTableEntry> getVlanTrunkPortTable(SnmpTarget target) throws SnmpException {
        List<VlanTrunkPortTableEntry> trunkPorts = new ArrayList<>();

        target.setRetries(1);
        target.setTimeoutSeconds(20);

        if (!Snmp4jPollerUtils.isPopulated(CiscoVtpMib.vlanTrunkPortDynamicState.getOid(), target)) {
            return trunkPorts;
        }

        List<SnmpVarBind> vlanTrunkPortDynamicState = getTableBulk(target, CiscoVtpMib.vlanTrunkPortDynamicState.getOid());
        Map<Integer, SnmpVarBind> vlanTrunkPortDynamicStatus = createIndexMap(getTableBulk(target, CiscoVtpMib.vlanTrunkPortDynamicStatus.getOid()));
        Map<Integer, SnmpVarBind> vlanTrunkPortVlansEnabled = createIndexMap(getTableBulk(target, CiscoVtpMib.vlanTrunkPortVlansEnabled.getOid()));
        Map<Integer, SnmpVarBind> vlanTrunkPortVlansEnabled2k = createIndexMap(getTableBulk(target, CiscoVtpMib.vlanTrunkPortVlansEnabled2k.getOid()));
        Map<Integer, SnmpVarBind> vlanTrunkPortVlansEnabled3k = createIndexMap(getTableBulk(target, CiscoVtpMib.vlanTrunkPortVlansEnabled3k.getOid()));
        Map<Integer, SnmpVarBind> vlanTrunkPortVlansEnabled4k = createIndexMap(getTableBulk(target, CiscoVtpMib.vlanTrunkPortVlansEnabled4k.getOid()));

        for (int i = 0; i < vlanTrunkPortDynamicState.size(); ++i) {
            try {
                int vlanTrunkPortIfIndex = vlanTrunkPortDynamicState.get(i).getOid().last();
                int state = Integer.parseInt(vlanTrunkPortDynamicState.get(i).getVariableString());
                int status = getIntegerFromIndexMap(vlanTrunkPortDynamicStatus, vlanTrunkPortIfIndex, 0);

                String enabled1 = getStringFromIndexMap(vlanTrunkPortVlansEnabled, vlanTrunkPortIfIndex, "");
                String enabled2 = getStringFromIndexMap(vlanTrunkPortVlansEnabled2k, vlanTrunkPortIfIndex, "");
                String enabled3 = getStringFromIndexMap(vlanTrunkPortVlansEnabled3k, vlanTrunkPortIfIndex, "");
                String enabled4 = getStringFromIndexMap(vlanTrunkPortVlansEnabled4k, vlanTrunkPortIfIndex, "");

                trunkPorts.add(new VlanTrunkPortTableEntry(vlanTrunkPortIfIndex,
                                                           status,
                                                           state,
                                                           enabled1,
                                                           enabled2,
                                                           enabled3,
                                                           enabled4));
            } catch (NumberFormatException e) {
                POLLING_LOGGER.error("error parsing value in vlanTrunkPortTable", e);
            }
        }

        return trunkPorts;
    }

    /**
     * vmVlan drives the rows, with the ifIndex taken from the OID and the VLAN number from the
     * value. Missing type or port status cells default to 1.
     */
    public List<VlanMembershipTableEntry> getVlanPortMembershipTable(SnmpTarget target) throws SnmpException {
        List<VlanMembershipTableEntry> vlanMemberships = new ArrayList<>();

        target.setRetries(1);
        target.setTimeoutSeconds(20);

        if (!Snmp4jPollerUtils.isPopulated(SnmpValues.vmVlan.getOid(), target)) {
            return vlanMemberships;
        }

        List<SnmpVarBind> vmVlan = getTableBulk(target, SnmpValues.vmVlan.getOid());
        Map<Integer, SnmpVarBind> vmPortStatus = createIndexMap(getTableBulk(target, SnmpValues.vmPortStatus.getOid()));
        Map<Integer, SnmpVarBind> vmVlanType = createIndexMap(getTableBulk(target, SnmpValues.vmVlanType.getOid()));

        for (int i = 0; i < vmVlan.size(); ++i) {
            try {
                int ifIndex = vmVlan.get(i).getOid().last();
                int vlanIndex = Integer.parseInt(vmVlan.get(i).getVariableString());
                int type = getIntegerFromIndexMap(vmVlanType, ifIndex, 1);
                int status = getIntegerFromIndexMap(vmPortStatus, ifIndex, 1);
                vlanMemberships.add(new VlanMembershipTableEntry(ifIndex, vlanIndex, type, status));
            } catch (NumberFormatException e) {
                POLLING_LOGGER.error("error parsing value in vlanMembership", e);
            }
        }

        return vlanMemberships;
    }

    /**
     * pagpEthcOperationMode drives the rows. A mode that does not parse drops the row, and a
     * missing group ifIndex defaults to 0.
     */
    public List<PagpEtherChannelTableEntry> getPagpEtherChannelTable(SnmpTarget target) throws SnmpException {
        List<PagpEtherChannelTableEntry> pagpEtherChannelTableEntries = new ArrayList<>();

        target.setRetries(1);
        target.setTimeoutSeconds(20);

        if (!Snmp4jPollerUtils.isPopulated(CiscoPagpMib.pagpEthcOperationMode.getOid(), target)) {
            return pagpEtherChannelTableEntries;
        }

        List<SnmpVarBind> pagpEthcOpertationMode = getTableBulk(target, CiscoPagpMib.pagpEthcOperationMode.getOid());
        Map<Integer, SnmpVarBind> pagpGroupIfIndex = createIndexMap(getTableBulk(target, CiscoPagpMib.pagpGroupIfIndex.getOid()));

        for (int i = 0; i < pagpEthcOpertationMode.size(); ++i) {
            try {
                int ifIndex = pagpEthcOpertationMode.get(i).getOid().last();
                int operationMode = Integer.parseInt(pagpEthcOpertationMode.get(i).getVariableString());
                int groupIfIndex = getIntegerFromIndexMap(pagpGroupIfIndex, ifIndex, 0);
                pagpEtherChannelTableEntries.add(new PagpEtherChannelTableEntry(ifIndex, operationMode, groupIfIndex));
            } catch (NumberFormatException e) {
                POLLING_LOGGER.error("error parsing value in pagpEtherChannelTable", e);
            }
        }

        return pagpEtherChannelTableEntries;
    }

    /**
     * pagpPartnerIfIndex drives the rows. An entry is kept only when both the partner group
     * ifIndex and the partner device name are present; a missing device ID becomes an empty
     * string.
     */
    public List<PagpProtocolConfigTableEntry> getPagpProtocolConfigTable(SnmpTarget target) throws SnmpException {
        List<PagpProtocolConfigTableEntry> pagProtocolConfigTable = new ArrayList<>();

        target.setRetries(1);
        target.setTimeoutSeconds(20);

        if (!Snmp4jPollerUtils.isPopulated(CiscoPagpMib.pagpPartnerIfIndex.getOid(), target)) {
            return pagProtocolConfigTable;
        }

        List<SnmpVarBind> pagpPartnerIfIndex = getTableBulk(target, CiscoPagpMib.pagpPartnerIfIndex.getOid());
        Map<Integer, SnmpVarBind> pagpPartnerGroupIfIndex = createIndexMap(getTableBulk(target, CiscoPagpMib.pagpPartnerGroupIfIndex.getOid()));
        Map<Integer, SnmpVarBind> pagpPartnerDeviceName = createIndexMap(getTableBulk(target, CiscoPagpMib.pagpPartnerDeviceName.getOid()));
        Map<Integer, SnmpVarBind> pagpPartnerDeviceId = createIndexMap(getTableBulk(target, CiscoPagpMib.pagpPartnerDeviceId.getOid()));

        for (int i = 0; i < pagpPartnerIfIndex.size(); ++i) {
            try {
                int ifIndex = pagpPartnerIfIndex.get(i).getOid().last();
                int partnerIfIndex = Integer.parseInt(pagpPartnerIfIndex.get(i).getVariableString());
                Integer partnerGroupIfIndex = getIntegerFromIndexMap(pagpPartnerGroupIfIndex, ifIndex, null);
                String partnerDeviceName = getStringFromIndexMap(pagpPartnerDeviceName, ifIndex, null);
                String partnerDeviceId = getStringFromIndexMap(pagpPartnerDeviceId, ifIndex, "");
                if (partnerGroupIfIndex != null && partnerDeviceName != null) {
                    pagProtocolConfigTable.add(new PagpProtocolConfigTableEntry(ifIndex, partnerIfIndex, partnerGroupIfIndex, partnerDeviceName, partnerDeviceId));
                }
            } catch (NumberFormatException e) {
                POLLING_LOGGER.error("error parsing value in pagpProtocolConfigTable", e);
            }
        }

        return pagProtocolConfigTable;
    }

    /**
     * The two CDP columns are paired by list position, so a difference in their sizes rejects the
     * whole table with an error. Each row OID ends in ifIndex then device index, read from the
     * right.
     */
    public List<CdpCacheTableEntry> getCdpCacheTable(SnmpTarget target) throws SnmpException {
        List<CdpCacheTableEntry> cdpCacheTable = new ArrayList<>();

        target.setRetries(1);
        target.setTimeoutSeconds(20);

        if (!Snmp4jPollerUtils.isPopulated(SnmpValues.cdpCacheDeviceId.getOid(), target)) {
            return cdpCacheTable;
        }

        List<SnmpVarBind> cdpCacheDeviceId = getTableBulk(target, SnmpValues.cdpCacheDeviceId.getOid());
        List<SnmpVarBind> cdpCacheDevicePort = getTableBulk(target, SnmpValues.cdpCacheDevicePort.getOid());
        if (!checkLengthOfLists(cdpCacheDeviceId, cdpCacheDevicePort)) {
            POLLING_LOGGER.error("cdpCacheTable has columns are offset cdpCacheDeviceId:" + cdpCacheDeviceId.size()
                    + ", cdpCacheDevicePort:" + cdpCacheDevicePort.size());
            return cdpCacheTable;
        }

        for (int i = 0; i < cdpCacheDeviceId.size(); ++i) {
            try {
                int deviceIndex = cdpCacheDeviceId.get(i).getOid().last();
                // dropLast removes the device index, so the second-to-last sub-identifier is the
                // local ifIndex.
                int ifIndex = cdpCacheDeviceId.get(i).getOid().dropLast().last();
                String deviceId = cdpCacheDeviceId.get(i).getVariableString();
                String devicePort = cdpCacheDevicePort.get(i).getVariableString();

                cdpCacheTable.add(new CdpCacheTableEntry(ifIndex, deviceIndex, deviceId, devicePort));
            } catch (NumberFormatException e) {
                POLLING_LOGGER.error("error parsing value in cdpCacheTable", e);
            }
        }

        return cdpCacheTable;
    }

    /**
     * dot3adAggPortAggregateOrIndividual drives the rows, keyed by ifIndex. A row is kept only
     * when both the actor and partner system IDs parse to a positive value. A missing ID cell
     * passes an empty string to MacAddress.parse, and a ParseException from it drops the row, just
     * as a failed integer parse does.
     */
    public List<Dot3AdAggPortTableEntry> getDot3AdAggPortTable(SnmpTarget target) throws SnmpException {
        List<Dot3AdAggPortTableEntry> dot3AdAggPortTable = new ArrayList<>();

        target.setRetries(1);
        target.setTimeoutSeconds(20);

        if (!Snmp4jPollerUtils.isPopulated(SnmpValues.dot3adAggPortAggregateOrIndividual.getOid(), target)) {
            return dot3AdAggPortTable;
        }

        List<SnmpVarBind> dot3adAggPortAggregateOrIndividual = getTableBulk(target, SnmpValues.dot3adAggPortAggregateOrIndividual.getOid());
        Map<Integer, SnmpVarBind> dot3adAggPortActorSystemId = createIndexMap(getTableBulk(target, SnmpValues.dot3adAggPortActorSystemID.getOid()));
        Map<Integer, SnmpVarBind> dot3adAggPortAttachedAggID = createIndexMap(getTableBulk(target, SnmpValues.dot3adAggPortAttachedAggID.getOid()));
        Map<Integer, SnmpVarBind> dot3adAggPortActorPortMap = createIndexMap(getTableBulk(target, SnmpValues.dot3adAggPortActorPort.getOid()));
        Map<Integer, SnmpVarBind> dot3adAggPortPartnerOperSystemIdMap = createIndexMap(getTableBulk(target, SnmpValues.dot3adAggPortPartnerOperSystemID.getOid()));
        Map<Integer, SnmpVarBind> dot3adAggPortPartnerOperPortMap = createIndexMap(getTableBulk(target, SnmpValues.dot3adAggPortPartnerOperPort.getOid()));

        for (int i = 0; i < dot3adAggPortAggregateOrIndividual.size(); ++i) {
            try {
                int ifIndex = dot3adAggPortAggregateOrIndividual.get(i).getOid().last();
                int aggregateOrIndividualMode = Integer.parseInt(dot3adAggPortAggregateOrIndividual.get(i).getVariableString());

                MacAddress actorSystemId = MacAddress.parse(getStringFromIndexMap(dot3adAggPortActorSystemId, ifIndex, ""));
                int groupIfIndex = getIntegerFromIndexMap(dot3adAggPortAttachedAggID, ifIndex, 0);
                int actorPort = getIntegerFromIndexMap(dot3adAggPortActorPortMap, ifIndex, 0);

                MacAddress partnerSystemId = MacAddress.parse(getStringFromIndexMap(dot3adAggPortPartnerOperSystemIdMap, ifIndex, ""));
                int partnerPort = getIntegerFromIndexMap(dot3adAggPortPartnerOperPortMap, ifIndex, 0);

                // A zero system ID means no usable aggregation peer, so such ports are left out.
                if (actorSystemId.getValue() > 0 && partnerSystemId.getValue() > 0) {
                    dot3AdAggPortTable.add(new Dot3AdAggPortTableEntry(actorSystemId, ifIndex, aggregateOrIndividualMode, groupIfIndex, actorPort, partnerSystemId,
                            partnerPort));
                }
            } catch (NumberFormatException e) {
                POLLING_LOGGER.error("error parsing value in dot3AdAggPortTable", e);
            } catch (ParseException pe) {
                POLLING_LOGGER.error("error parsing value in dot3AdAggPortTable", pe);
            }
        }

        return dot3AdAggPortTable;
    }

    /**
     * Reads a single column: the ifIndex from the OID and the voice VLAN from the value. A value
     * that does not parse drops only that port.
     */
    public List<VoiceVlanTableEntry> getVmVoiceVlanTable(SnmpTarget target) throws SnmpException {
        List<VoiceVlanTableEntry> vmVoiceVlanTable = new ArrayList<>();

        target.setRetries(1);
        target.setTimeoutSeconds(20);

        if (!Snmp4jPollerUtils.isPopulated(SnmpValues.vmVoiceVlanId.getOid(), target)) {
            return vmVoiceVlanTable;
        }

        List<SnmpVarBind> vmVoiceVlanId = getTableBulk(target, SnmpValues.vmVoiceVlanId.getOid());

        for (int i = 0; i < vmVoiceVlanId.size(); ++i) {
            try {
                int ifIndex = vmVoiceVlanId.get(i).getOid().last();
                int voiceVlan = Integer.parseInt(vmVoiceVlanId.get(i).getVariableString());
                vmVoiceVlanTable.add(new VoiceVlanTableEntry(ifIndex, voiceVlan));
            } catch (NumberFormatException e) {
                POLLING_LOGGER.error("error parsing value in vmVoiceVlanTable", e);
            }
        }

        return vmVoiceVlanTable;
    }

    /**
     * Returns true when every list has the same size, including the case of zero or one list. For
     * example, sizes 4, 4, 3 return false at the third list. The Integer is unboxed for the
     * comparison, so equal sizes compare by value.
     */
    private static boolean checkLengthOfLists(List<?>... lists) {
        Integer listSize = null;

        for (List<?> list : lists) {
            if (listSize == null) {
                listSize = list.size();
            } else if (listSize != list.size()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps each row's last index sub-identifier, as text, to the raw cnpdStatusPdEnable value. The
     * map is empty when the column has no data.
     */
    public Map<String, String> getNbarMap(SnmpTarget target) throws SnmpException {
        ValidationUtils.checkNull(target);

        target.setRetries(1);
        target.setTimeoutSeconds(20);

        if (!Snmp4jPollerUtils.isPopulated(CiscoNbarProtocolDiscoveryMib.cnpdStatusPdEnable.getOid(), target)) {
            return Collections.emptyMap();
        }

        List<SnmpVarBind> nbarStatusTable = getTableBulk(target, CiscoNbarProtocolDiscoveryMib.cnpdStatusPdEnable.getOid());
        Map<String, String> nbarEnableMap = new HashMap<>();
        int ifNbar;
        // The null check on the list ends the loop immediately if getColumn ever returns null.
        for (int i = 0; nbarStatusTable != null && i < nbarStatusTable.size(); ++i) {
            ifNbar = nbarStatusTable.get(i).getOid().last();
            nbarEnableMap.put(String.valueOf(ifNbar), nbarStatusTable.get(i).getVariableString());
        }
        return nbarEnableMap;
    }

    /**
     * Keys each cell by the last sub-identifier of its OID. This suits columns indexed by a single
     * integer; for longer indexes, cells that share a last element overwrite one another, and the
     * last one wins.
     */
    private Map<Integer, SnmpVarBind> createIndexMap(List<SnmpVarBind> table) {
        Map<Integer, SnmpVarBind> map = new HashMap<>();

        for (int i = 0; i < table.size(); ++i) {
            int index = table.get(i).getOid().last();
            map.put(index, table.get(i));
        }

        return map;
    }

    /**
     * Keys each cell by its whole index suffix, the OID with columnOid removed, so tables with
     * multi-part indexes can be joined exactly.
     */
    private Map<Oid, SnmpVarBind> createOidMap(List<SnmpVarBind> table, Oid columnOid) {
        Map<Oid, SnmpVarBind> map = new HashMap<>();

        for (int i = 0; i < table.size(); ++i) {
            Oid indexOid = table.get(i).getOid().removeHead(columnOid);
            map.put(indexOid, table.get(i));
        }

        return map;
    }

    /**
     * A missing cell returns the default, which may be null. A cell that is present but does not
     * parse throws NumberFormatException, which the table methods catch to drop that row.
     */
    private static Integer getIntegerFromIndexMap(Map<Integer, SnmpVarBind> indexMap, int index, Integer defaultValue) throws NumberFormatException {
        SnmpVarBind temp = indexMap.get(index);
        if (temp == null) {
            return defaultValue;
        } else {
            return Integer.parseInt(temp.getVariableString());
        }
    }

    /**
     * Same rule as getIntegerFromIndexMap, but keyed by full index OIDs from createOidMap.
     */
    private static Integer getIntegerFromOidMap(Map<Oid, SnmpVarBind> oidMap, Oid oid, Integer defaultValue) throws NumberFormatException {
        SnmpVarBind temp = oidMap.get(oid);

        if (temp == null) {
            return defaultValue;
        } else {
            return Integer.parseInt(temp.getVariableString());
        }
    }

    /**
     * A missing cell returns the default; a cell that does not parse throws NumberFormatException
     * to the caller.
     */
    private static Long getLongFromIndexMap(Map<Integer, SnmpVarBind> indexMap, int index, Long defaultValue) throws NumberFormatException {
        SnmpVarBind temp = indexMap.get(index);
        if (temp == null) {
            return defaultValue;
        } else {
            return Long.parseLong(temp.getVariableString());
        }
    }

    /**
     * Unlike getLongFromIndexMap, this never throws. Both a missing cell and a cell that does not
     * parse give null, and the parse failure is logged with the cell's OID.
     */
    private static Long getNullableLongFromIndexMap(Map<Integer, SnmpVarBind> indexMap, int index) {
        Long result = null;
        SnmpVarBind snmpVarToGet = indexMap.get(index);
        if (snmpVarToGet != null) {
            try {
                result = Long.parseLong(snmpVarToGet.getVariableString());
            } catch (NumberFormatException e) {
                POLLING_LOGGER.info(String.format("Failed to parse long in mib at %s", snmpVarToGet.getOid().getDisplayName()));
            }
        }
        return result;

    }

    /**
     * A present cell is returned even when its value is empty; only a missing cell gives the
     * default.
     */
    private static String getStringFromIndexMap(Map<Integer, SnmpVarBind> indexMap, int index, String defaultValue) {
        SnmpVarBind temp = indexMap.get(index);
        if (temp == null) {
            return defaultValue;
        } else {
            return temp.getVariableString();
        }
    }

    /**
     * A missing cell is always false, whatever trueValue is. A present cell is true only when its
     * text exactly equals trueValue.
     */
    private static boolean getBooleanFromIndexMap(Map<Integer, SnmpVarBind> indexMap, int index, String trueValue) {
        SnmpVarBind temp = indexMap.get(index);
        if (temp == null) {
            return false;
        } else {
            return trueValue.equals(temp.getVariableString());
        }
    }

    /**
     * The column OID is stored on the target before getColumn reads it. Because that state lives
     * in the shared target, two fetches on one target must not run at the same time.
     */
    static List<SnmpVarBind> getTableBulk(SnmpTarget target, Oid oid) throws SnmpException {
        target.setOid(oid);
        return target.getColumn();
    }

    /**
     * Unlike most table methods, this one makes no populated check first, so an SnmpException on
     * the column reaches the caller. Each ifIndex comes from the OID, and a trust state that does
     * not parse skips that row through continue.
     */
    public List<CsqIfConfigTableEntry> getCsqIfConfigTable(SnmpTarget target) throws SnmpException {
        List<CsqIfConfigTableEntry> csqIfConfigTable = new ArrayList<>();

        target.setRetries(1);
        target.setTimeoutSeconds(10);

        List<SnmpVarBind> csqIfTrustState = getTableBulk(target, CiscoSwitchQosMib.csqIfTrustState.getOid());

        for (int i = 0; i < csqIfTrustState.size(); ++i) {
            int ifIndex = csqIfTrustState.get(i).getOid().last();

            int trustState = 0;
            try {
                trustState = Integer.parseInt(csqIfTrustState.get(i).getVariableString());
            } catch (NumberFormatException e) {
                POLLING_LOGGER.error("error parsing trust state", e);
                continue;
            }

            csqIfConfigTable.add(new CsqIfConfigTableEntry(ifIndex, trustState));
        }

        return csqIfConfigTable;
    }

    /**
     * The CoS value is the row's last index sub-identifier and the DSCP value is the cell; a value
     * that does not parse skips the row.
     */
    public List<CsqCosToDscpTableEntry> getCsqCosToDscpTable(SnmpTarget target) throws SnmpException {
        List<CsqCosToDscpTableEntry> csqCosToDscpTable = new ArrayList<>();

        target.setRetries(1);
        target.setTimeoutSeconds(10);

        List<SnmpVarBind> csqCosToDscpDscp = getTableBulk(target, CiscoSwitchQosMib.csqCosToDscpDscp.getOid());

        for (int i = 0; i < csqCosToDscpDscp.size(); ++i) {
            int cosValue = csqCosToDscpDscp.get(i).getOid().last();

            int dscpValue = 0;
            try {
                dscpValue = Integer.parseInt(csqCosToDscpDscp.get(i).getVariableString());
            } catch (NumberFormatException e) {
                POLLING_LOGGER.error("error parsing drop packets", e);
                continue;
            }

            csqCosToDscpTable.add(new CsqCosToDscpTableEntry(cosValue, dscpValue));
        }

        return csqCosToDscpTable;
    }

    /**
     * The IP precedence value is the last index sub-identifier and the DSCP value is the cell;
     * rows that do not parse are skipped.
     */
    public List<CsqIpPrecToDscpTableEntry> getCsqIpPrecToDscpTable(SnmpTarget target) throws SnmpException {
        List<CsqIpPrecToDscpTableEntry> csqIpPrecToDscpTable = new ArrayList<>();

        target.setRetries(1);
        target.setTimeoutSeconds(10);

        List<SnmpVarBind> csqIpPrecToDscpDscp = getTableBulk(target, CiscoSwitchQosMib.csqIpPrecToDscpDscp.getOid());

        for (int i = 0; i < csqIpPrecToDscpDscp.size(); ++i) {
            int ipPrecedenceValue = csqIpPrecToDscpDscp.get(i).getOid().last();

            int dscpValue = 0;
            try {
                dscpValue = Integer.parseInt(csqIpPrecToDscpDscp.get(i).getVariableString());
            } catch (NumberFormatException e) {
                POLLING_LOGGER.error("error parsing dscp value", e);
                continue;
            }

            csqIpPrecToDscpTable.add(new CsqIpPrecToDscpTableEntry(ipPrecedenceValue, dscpValue));
        }

        return csqIpPrecToDscpTable;
    }

    /**
     * The DSCP value is the last index sub-identifier and the mapped CoS value is the cell; rows
     * that do not parse are skipped.
     */
    public List<CsqDscpMappingTableEntry> getCsqDscpMappingTable(SnmpTarget target) throws SnmpException {
        List<CsqDscpMappingTableEntry> csqDscpMappingTable = new ArrayList<>();

        target.setRetries(1);
        target.setTimeoutSeconds(10);

        List<SnmpVarBind> csqDscpMappingCos = getTableBulk(target, CiscoSwitchQosMib.csqDscpMappingCos.getOid());

        for (int i = 0; i < csqDscpMappingCos.size(); ++i) {
            int dscpValue = csqDscpMappingCos.get(i).getOid().last();

            int cosValue = 0;
            try {
                cosValue = Integer.parseInt(csqDscpMappingCos.get(i).getVariableString());
            } catch (NumberFormatException e) {
                POLLING_LOGGER.error("error parsing cos value", e);
                continue;
            }

            csqDscpMappingTable.add(new CsqDscpMappingTableEntry(dscpValue, cosValue));
        }

        return csqDscpMappingTable;
    }

    /**
     * The queue-number column drives the rows. Each index is decoded from the right as ifIndex,
     * direction, CoS, and the threshold is looked up by the same full index suffix. Rows without a
     * threshold cell are skipped.
     */
    public List<CsqIfCosToQueueTableEntry> getCsqIfCosToQueueTable(SnmpTarget target) throws SnmpException {
        List<CsqIfCosToQueueTableEntry> csqIfCosToQueueTable = new ArrayList<>();

        target.setRetries(1);
        target.setTimeoutSeconds(10);

        List<SnmpVarBind> csqIfCosToQueueQueueNumber = getTableBulk(target, CiscoSwitchQosMib.csqIfCosToQueueQueueNumber.getOid());
        Map<Oid, SnmpVarBind> csqIfCosToQueueThresholdNumber = createOidMap(getTableBulk(target, CiscoSwitchQosMib.csqIfCosToQueueThresholdNumber.getOid()),
                                                                            CiscoSwitchQosMib.csqIfCosToQueueThresholdNumber.getOid());

        for (int i = 0; i < csqIfCosToQueueQueueNumber.size(); ++i) {
            Oid oidIndex = csqIfCosToQueueQueueNumber.get(i).getOid().removeHead(CiscoSwitchQosMib.csqIfCosToQueueQueueNumber.getOid());
            // The unmodified suffix is kept because createOidMap keyed the threshold column by the
            // full suffix, not by its parts.
            Oid oidIndexOriginal = oidIndex;

            // For example, a suffix of 5.1.3 gives CoS 3, direction 1 and ifIndex 5.
            int cosValue = oidIndex.last();
            oidIndex = oidIndex.dropLast();
            int direction = oidIndex.last();
            oidIndex = oidIndex.dropLast();
            int ifIndex = oidIndex.last();

            try {
                int queueNumber = Integer.parseInt(csqIfCosToQueueQueueNumber.get(i).getVariableString());
                Integer thresholdNumber = getIntegerFromOidMap(csqIfCosToQueueThresholdNumber, oidIndexOriginal, null);

                if (thresholdNumber != null) {
                    csqIfCosToQueueTable.add(new CsqIfCosToQueueTableEntry(ifIndex, direction, cosValue, queueNumber, thresholdNumber));
                }
            } catch (NumberFormatException e) {
                POLLING_LOGGER.error("error parsing queue or threshold", e);
            }
        }

        return csqIfCosToQueueTable;
    }

    public List<CsqIfStatsTableEntryWithTime> getCsqIfStatsTableWithTime(SnmpTarget target) throws SnmpException {
        List<CsqIfStatsTableEntryWithTime> csqIfStatsTable = new ArrayList<>();

        target.setRetries(1);
        target.setTimeoutSeconds(10);

        PollStats pollStats = Snmp4jPollerUtils.pollTableColumnWithSystemUptime(CiscoSwitchQosMib.csqIfStatsDropPkts.getOid(), target, false);

        for (Map.Entry<Oid, StatObject> pollStatEntry : pollStats.entrySet()) {
            Oid indexOid = pollStatEntry.getKey();

            int thresholdNumber = indexOid.last();
            indexOid = indexOid.dropLast();
            int queueNumber = indexOid.last();
            indexOid = indexOid.dropLast();
            int direction = indexOid.last();
            indexOid = indexOid.dropLast();
            int ifIndex = indexOid.last();

            // The counter value is cast to Long, and a null value means the row is skipped.
            Long dropPackets = (Long)pollStatEntry.getValue().getValue();

            if (dropPackets != null) {
                CsqIfStatsTableEntryWithTime entry = new CsqIfStatsTableEntryWithTime(ifIndex,
                                                                                      thresholdNumber,
                                                                                      queueNumber,
                                                                                      direction,
                                                                                      dropPackets,
                                                                                      pollStatEntry.getValue().getUptime());
                csqIfStatsTable.add(entry);
            }
        }

        return csqIfStatsTable;
    }

    /**
     * Reads the enqueued-packet counter with uptime, decoding each index from the right as
     * ifIndex, queue, threshold; for example, 4.2.1 gives ifIndex 4, queue 2, threshold 1. Rows
     * with a null count are skipped.
     */
    public List<CportQosQueueEnqueueStatsEntry> getCportQosQueueStatsTable(SnmpTarget target) throws SnmpException{
        List<CportQosQueueEnqueueStatsEntry> qosLayer2 = new ArrayList<>();

        target.setRetries(1);
        target.setTimeoutSeconds(10);

        PollStats pollStats = Snmp4jPollerUtils.pollTableColumnWithSystemUptime(CiscoPortQosMib.cportQosQueueEnqueuePkts.getOid(), target, false);

        for (Map.Entry<Oid, StatObject> pollStatEntry : pollStats.entrySet()) {
            Oid indexOid = pollStatEntry.getKey();

            int thresholdNumber = indexOid.last();
            indexOid = indexOid.dropLast();
            int queueNumber = indexOid.last();
            indexOid = indexOid.dropLast();
            int ifIndex = indexOid.last();

            Long packetCount = (Long)pollStatEntry.getValue().getValue();

            if (packetCount != null) {
                CportQosQueueEnqueueStatsEntry entry = new CportQosQueueEnqueueStatsEntry(ifIndex,
                                                                                          thresholdNumber,
                                                                                          queueNumber,
                                                                                          packetCount,
                                                                                          pollStatEntry.getValue().getUptime());
                qosLayer2.add(entry);
            }
		}

		return qosLayer2;
	}

    /**
     * Reads the egress CoS packet counter with uptime; the index ends in ifIndex then CoS, read
     * from the right. Rows with a null count are skipped.
     */
    public List<CportQosCosDscpTableEntry> getCportQosQueueStatsEgressCosTable(SnmpTarget target) throws SnmpException{
        List<CportQosCosDscpTableEntry> qosLayer2 = new ArrayList<>();

        target.setRetries(1);
        target.setTimeoutSeconds(10);

        PollStats pollStats = Snmp4jPollerUtils.pollTableColumnWithSystemUptime(CiscoPortQosMib.cportQosCosEgressPkts.getOid(), target, false);

        for (Map.Entry<Oid, StatObject> pollStatEntry : pollStats.entrySet()) {
            Oid indexOid = pollStatEntry.getKey();

            int cosValue = indexOid.last();
            indexOid = indexOid.dropLast();
            int ifIndex = indexOid.last();

            Long packetCount = (Long)pollStatEntry.getValue().getValue();

            if (packetCount != null) {
                CportQosCosDscpTableEntry entry = new CportQosCosDscpTableEntry(ifIndex,
                                                                                cosValue,
                                                                                packetCount,
                                                                                pollStatEntry.getValue().getUptime());
                qosLayer2.add(entry);
            }
		}

		return qosLayer2;
	}

    /**
     * Same decoding as the egress CoS method, but it reads the ingress CoS counter column.
     */
    public List<CportQosCosDscpTableEntry> getCportQosQueueStatsIngressCosTable(SnmpTarget target) throws SnmpException{
        List<CportQosCosDscpTableEntry> qosLayer2 = new ArrayList<>();

        target.setRetries(1);
        target.setTimeoutSeconds(10);

        PollStats pollStats = Snmp4jPollerUtils.pollTableColumnWithSystemUptime(CiscoPortQosMib.cportQosCosIngressPkts.getOid(), target, false);

        for (Map.Entry<Oid, StatObject> pollStatEntry : pollStats.entrySet()) {
            Oid indexOid = pollStatEntry.getKey();

            int cosValue = indexOid.last();
            indexOid = indexOid.dropLast();
            int ifIndex = indexOid.last();

            Long packetCount = (Long)pollStatEntry.getValue().getValue();

            if (packetCount != null) {
                CportQosCosDscpTableEntry entry = new CportQosCosDscpTableEntry(ifIndex,
                                                                                cosValue,
                                                                                packetCount,
                                                                                pollStatEntry.getValue().getUptime());
                qosLayer2.add(entry);
            }
        }

		return qosLayer2;
	}

    /**
     * Reads the egress DSCP packet counter with uptime; the last index sub-identifier is the DSCP
     * value and the one before it is the ifIndex. The entry type is the same as for CoS, with the
     * DSCP value in the CoS/DSCP slot.
     */
    public List<CportQosCosDscpTableEntry> getCportQosQueueStatsEgressDscpTable(SnmpTarget target) throws SnmpException{
        List<CportQosCosDscpTableEntry> qosLayer2 = new ArrayList<>();

        target.setRetries(1);
        target.setTimeoutSeconds(10);

        PollStats pollStats = Snmp4jPollerUtils.pollTableColumnWithSystemUptime(CiscoPortQosMib.cportQosDscpEgressPkts.getOid(), target, false);

        for (Map.Entry<Oid, StatObject> pollStatEntry : pollStats.entrySet()) {
            Oid indexOid = pollStatEntry.getKey();

            int dscpValue = indexOid.last();
            indexOid = indexOid.dropLast();
            int ifIndex = indexOid.last();

            Long packetCount = (Long)pollStatEntry.getValue().getValue();

            if (packetCount != null) {
                CportQosCosDscpTableEntry entry = new CportQosCosDscpTableEntry(ifIndex,
                                                                                dscpValue,
                                                                                packetCount,
                                                                                pollStatEntry.getValue().getUptime());
                qosLayer2.add(entry);
            }
		}

		return qosLayer2;
	}


    /**
     * Same decoding as the egress DSCP method, but it reads the ingress DSCP counter column.
     */
    public List<CportQosCosDscpTableEntry> getCportQosQueueStatsIngressDscpTable(SnmpTarget target) throws SnmpException{
        List<CportQosCosDscpTableEntry> qosLayer2 = new ArrayList<>();

        target.setRetries(1);
        target.setTimeoutSeconds(10);

        PollStats pollStats = Snmp4jPollerUtils.pollTableColumnWithSystemUptime(CiscoPortQosMib.cportQosDscpIngressPkts.getOid(), target, false);

        for (Map.Entry<Oid, StatObject> pollStatEntry : pollStats.entrySet()) {
            Oid indexOid = pollStatEntry.getKey();

            int dscpValue = indexOid.last();
            indexOid = indexOid.dropLast();
            int ifIndex = indexOid.last();

            Long packetCount = (Long)pollStatEntry.getValue().getValue();

            if (packetCount != null) {
                CportQosCosDscpTableEntry entry = new CportQosCosDscpTableEntry(ifIndex,
                                                                                dscpValue,
                                                                                packetCount,
                                                                                pollStatEntry.getValue().getUptime());
                qosLayer2.add(entry);
            }
        }

		return qosLayer2;
	}

    /**
     * Reads the queue drop counter with the same ifIndex, queue, threshold index layout as the
     * enqueue method, and it produces the same entry type, so callers tell drops from enqueues by
     * which method they called.
     */
    public List<CportQosQueueEnqueueStatsEntry> getCportQosQueueStatsDroppedTable(SnmpTarget target) throws SnmpException{
        List<CportQosQueueEnqueueStatsEntry> qosLayer2 = new ArrayList<>();

        target.setRetries(1);
        target.setTimeoutSeconds(10);

        PollStats pollStats = Snmp4jPollerUtils.pollTableColumnWithSystemUptime(CiscoPortQosMib.cportQosQueueDropPkts.getOid(), target, false);

        for (Map.Entry<Oid, StatObject> pollStatEntry : pollStats.entrySet()) {
            Oid indexOid = pollStatEntry.getKey();

            int thresholdNumber = indexOid.last();
            indexOid = indexOid.dropLast();
            int queueNumber = indexOid.last();
            indexOid = indexOid.dropLast();
            int ifIndex = indexOid.last();

            Long packetCount = (Long)pollStatEntry.getValue().getValue();

            if (packetCount != null) {
                CportQosQueueEnqueueStatsEntry entry = new CportQosQueueEnqueueStatsEntry(ifIndex,
                                                                                          thresholdNumber,
                                                                                          queueNumber,
                                                                                          packetCount,
                                                                                          pollStatEntry.getValue().getUptime());
                qosLayer2.add(entry);
            }
		}

		return qosLayer2;
	}
}
