/*
 * Derives an IPv4 address, mask and virtual flag for each interface index from three groups of
 * discovery entities. The public parse first gathers the virtual IPs, then reads the IP table into
 * a fallback address and mask per ifIndex. It then reads the IP stack entities through the private
 * parse, which follows each entity's interface relationship to find its index. Stack results take
 * precedence, and IP table entries only fill indexes the stack left empty. In both sources, a
 * virtual address never replaces one already stored for the same index.
 */
package com.melritix.lanet.server.core.discoverymanager.netferret;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.logikos.discovery.factory.AtiEntityOrder;
import com.logikos.discovery.factory.AtiRelationshipOrder;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InterfaceIpAddressParser {
    private static final int INVALID_IF_INDEX = -1;

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Each argument goes through ValidationUtils.checkNull first. A new map is built on each call,
     * and the parser holds no fields besides its constants.
     */
    public Map<Integer, ImmutableInterfaceIpAddressProperties> parse(Collection<AtiEntityOrder> ipStackEntities, Collection<AtiEntityOrder> virtualIpStackEntities, Hashtable<String, AtiEntityOrder> ipTableEntityTable) {
        ValidationUtils.checkNull(ipStackEntities);
        ValidationUtils.checkNull(virtualIpStackEntities);
        ValidationUtils.checkNull(ipTableEntityTable);

        // These are collected first because both later passes look addresses up here to decide
        // precedence and to set the virtual flag. Entities without a readable address are ignored.
        Set<Ipv4Address> virtualIps = new HashSet<>();
        for (AtiEntityOrder virtualIpStackEntity : virtualIpStackEntities) {
            Ipv4Address virtualIp = NetFerretParsingUtils.extractIpv4AddressOrNull(virtualIpStackEntity, "address");
            if (virtualIp != null) {
                virtualIps.add(virtualIp);
            }
        }

        Map<Integer, Pair<Ipv4Address, Ipv4Address>> ifIpMap = new HashMap<>();
        for (Entry<String, AtiEntityOrder> entry : ipTableEntityTable.entrySet()) {
            Ipv4Address address = NetFerretParsingUtils.extractIpv4AddressOrNull(entry.getValue(), "ifAddress");
            int ifIndex = NetFerretParsingUtils.extractIntOrDefault(entry.getValue(), "ifIndex", INVALID_IF_INDEX);
            Ipv4Address subnetMask = NetFerretParsingUtils.extractIpv4AddressOrNull(entry.getValue(), "netMask");

            // Rows missing an address, a mask or an index are dropped. Hashtable iteration has no
            // fixed order, so when two non-virtual rows share an index, which one survives is not
            // determined. Rows (3, virtual A) and (3, B) give B in either order, because B
            // replaces A and A cannot replace B.
            if (address != null && ifIndex != INVALID_IF_INDEX && subnetMask != null) {
                if (ifIpMap.containsKey(ifIndex) && virtualIps.contains(address)) {
                    continue;
                }
                ifIpMap.put(ifIndex, ImmutablePair.makePair(address, subnetMask));
            }
        }

        Map<Integer, ImmutableInterfaceIpAddressProperties> ipStackInterfaceMap = new HashMap<>();
        for (AtiEntityOrder ipStackEntity : ipStackEntities) {
            ImmutableInterfaceIpAddressProperties properties = parse(ipStackEntity, virtualIps);
            // The same rule applies to stack results: a virtual entry is stored only while its
            // index is still free.
            if (properties != null && !(ipStackInterfaceMap.containsKey(properties.getIfIndex()) && properties.isVirtual())) {
                ipStackInterfaceMap.put(properties.getIfIndex(), properties);
            }
        }

        // The virtual flag is recomputed here from the address, since the table pair carries only
        // the address and the mask.
        for (Entry<Integer, Pair<Ipv4Address, Ipv4Address>> entry : ifIpMap.entrySet()) {
            int ifIndex = entry.getKey();
            if (!ipStackInterfaceMap.containsKey(ifIndex)) {
                Ipv4Address interfaceIP = entry.getValue().getFirst();
                Ipv4Address subnetMask = entry.getValue().getSecond();
                ipStackInterfaceMap.put(ifIndex, new ImmutableInterfaceIpAddressProperties(ifIndex, interfaceIP, subnetMask, virtualIps.contains(interfaceIP)));
            }
        }

        return ipStackInterfaceMap;
    }

    /**
     * Returns null when the entity has no relationships, when its first interface relationship is
     * absent or marked missing, when the parent cannot be resolved, or when no address is
     * readable. A warning is logged in all but the unresolved-parent case. Only the address is
     * required, and the mask may be null.
     */
    private ImmutableInterfaceIpAddressProperties parse(AtiEntityOrder ipStackEntity, Set<Ipv4Address> virtualIps) {
        ValidationUtils.checkNull(ipStackEntity);
        ValidationUtils.checkNull(virtualIps);

        Hashtable<String, Vector<AtiRelationshipOrder>> relationships = ipStackEntity.relationships();
        if (relationships == null || relationships.isEmpty()) {
            LOGGER.warn("Relationship in the IPStack entity is null");
            return null;
        }
        Vector<AtiRelationshipOrder> interfaceRelationship = relationships.get("interface");
        if (interfaceRelationship == null || interfaceRelationship.isEmpty() || interfaceRelationship.firstElement().isMissing()) {
            LOGGER.warn("Interface relationship object in IPStack could not be found/parsed");
            return null;
        }
        AtiEntityOrder ipStackParent = NetFerretParsingUtils.extractParentRelationShipOrNull(interfaceRelationship.firstElement());
        if (ipStackParent == null) {
            return null;
        }
        // The index comes from the parent interface entity's snmpIndex, with -1 passed as the
        // default.
        int interfaceIndex = NetFerretParsingUtils.extractIntOrDefault(ipStackParent, "snmpIndex", INVALID_IF_INDEX);

        // IP stack Entity
        Ipv4Address interfaceIP = NetFerretParsingUtils.extractIpv4AddressOrNull(ipStackEntity, "address");
        Ipv4Address subnetMask = NetFerretParsingUtils.extractIpv4AddressOrNull(ipStackEntity, "mask");

        if (interfaceIP != null) {
            return new ImmutableInterfaceIpAddressProperties(interfaceIndex, interfaceIP, subnetMask, virtualIps.contains(interfaceIP));
        }

        LOGGER.warn("Unable to parse out the interface IP address");
        return null;
    }
}
