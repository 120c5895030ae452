/*
 * Assembles an InterfaceConfiguration for one device from its discovered interface nodes, its
 * VLANs and its layer-2 to layer-3 index mapping. createConfiguration first indexes the nodes by
 * ifIndex, full name and abbreviated name, and the VLANs by index and name. It then walks the
 * L2-to-L3 map to build the layer-2 interface map and the association sets in both directions,
 * adds any extra layer-2 indexes, and lets InterfaceConfigurationUtil choose the layer-3
 * interfaces. All these maps and the caller's sets go positionally into
 * InterfaceConfigurationImpl, and the class keeps no state between calls.
 */
package com.melritix.lanet.server.core.discoverymanager.netferret;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.device.vendor.Vendor;
import com.melritix.lanet.commons.domain.device.InterfaceInfoV3;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfigurationImpl;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfigurationUtil;
import com.melritix.lanet.commons.domain.device.layer2.model.Vlan;
import com.melritix.lanet.commons.domain.device.layer2.snmp.SubInterfaceAssociation;
import com.melritix.lanet.commons.domain.device.layer2.snmp.SubInterfaceMapping;
import com.melritix.lanet.commons.monitormodel.ImmutableInterfaceNode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InterfaceConfigurationCreator {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Entries of l2IndexList equal to this value are skipped rather than looked up.
     */
    private static final int INVALID_L2_INTERFACE_INDEX = -1;

    private InterfaceConfigurationCreator() {}

    /**
     * Every argument goes through ValidationUtils.checkNull before any work is done. This method
     * hands trunkInterfaceSet, subInterfaceSet and subInterfaceParentSet to the result unchanged.
     */
    public static InterfaceConfiguration createConfiguration(
            Vendor vendor,
            List<ImmutableInterfaceNode> interfaceNodes,
            List<Vlan> vlans,
            Set<Integer> subInterfaceSet,
            Set<Integer> subInterfaceParentSet,
            Set<Integer> trunkInterfaceSet,
            Map<Integer, Integer> l2IfIndexToL3IfIndex,
            Set<Integer> l2IndexList) {
        ValidationUtils.checkNull(vendor);
        ValidationUtils.checkNull(interfaceNodes);
        ValidationUtils.checkNull(vlans);
        ValidationUtils.checkNull(subInterfaceSet);
        ValidationUtils.checkNull(subInterfaceParentSet);
        ValidationUtils.checkNull(trunkInterfaceSet);
        ValidationUtils.checkNull(l2IfIndexToL3IfIndex);
        ValidationUtils.checkNull(l2IndexList);

        Map<Integer, ImmutableInterfaceNode> ifIndexToInterfaceNodes = new HashMap<>();
        Map<Integer, InterfaceInfoV3> allIfIndexMap = new HashMap<>();
        Map<String, Integer> nameToIfIndexMap = new HashMap<>();
        Map<String, Integer> abbrevNameToIfIndexMap = new HashMap<>();

        // Null nodes are logged and skipped. A repeated ifIndex, name or abbreviated name keeps
        // the last node seen: two nodes named Gi0/1 with indexes 3 and 7 leave nameToIfIndexMap
        // pointing at 7.
        for (ImmutableInterfaceNode interfaceNode : interfaceNodes) {
            if (interfaceNode != null) {
                ifIndexToInterfaceNodes.put(interfaceNode.getIfIndex(), interfaceNode);
                allIfIndexMap.put(interfaceNode.getIfIndex(), createInterfaceInfoV3(interfaceNode));
                nameToIfIndexMap.put(interfaceNode.getName(), interfaceNode.getIfIndex());
                abbrevNameToIfIndexMap.put(interfaceNode.getAbbreviatedName(), interfaceNode.getIfIndex());
            } else {
                LOGGER.warn("While creating interface configuration, found null interfaceNode.");
            }
        }

        // Process VLANs
        Map<Integer, Vlan> vlanMap = new HashMap<>();
        Map<String, Vlan> vlanNameMap = new HashMap<>();
        // As with the nodes, a VLAN that shares an index or a name with an earlier VLAN replaces
        // it in the matching map.
        vlans.forEach(vlan -> {
            vlanMap.put(vlan.getVlanIndex(), vlan);
            vlanNameMap.put(vlan.getName(), vlan);
        });

        Map<Integer, InterfaceInfoV3> l2IfIndexMap = new HashMap<>();
        Map<Integer, Set<InterfaceInfoV3>> l2tol3AssociationMap = new HashMap<>();
        Map<Integer, Set<InterfaceInfoV3>> l3tol2MemberMap = new HashMap<>();

        // Each side of a pair is recorded only if its node was discovered. For {5 -> 12} with a
        // node for 5 only, l2IfIndexMap gets 5 and l3tol2MemberMap gets 12 -> {info of 5}, but
        // l2tol3AssociationMap stays empty. Because the source is a map, each L2 index has a
        // single L3 partner, so each l2tol3 set holds at most one entry, while an l3tol2 set can
        // gather many L2 members.
        for (Entry<Integer, Integer> entry : l2IfIndexToL3IfIndex.entrySet()) {
            Integer l2IfIndex = entry.getKey();
            Integer l3IfIndex = entry.getValue();
            ImmutableInterfaceNode l2ImmutableInterfaceNode = ifIndexToInterfaceNodes.get(l2IfIndex);
            if (l2ImmutableInterfaceNode != null) {
                // Create the l2Index - l2InterfaceInfo map
                InterfaceInfoV3 l2InterfaceInfoV3 = createInterfaceInfoV3(l2ImmutableInterfaceNode);
                l2IfIndexMap.put(l2IfIndex, createInterfaceInfoV3(l2ImmutableInterfaceNode));
                Set<InterfaceInfoV3> layer2Interfaces = l3tol2MemberMap.get(l3IfIndex);
                if (layer2Interfaces == null) {
                    layer2Interfaces = new HashSet<>();
                    l3tol2MemberMap.put(l3IfIndex, layer2Interfaces);
                }
                layer2Interfaces.add(l2InterfaceInfoV3);
            }
            ImmutableInterfaceNode l3ImmutableInterfaceNode = ifIndexToInterfaceNodes.get(l3IfIndex);
            if (l3ImmutableInterfaceNode != null) {
                Set<InterfaceInfoV3> layer3Interfaces = l2tol3AssociationMap.get(l2IfIndex);
                if (layer3Interfaces == null) {
                    layer3Interfaces = new HashSet<>();
                    l2tol3AssociationMap.put(l2IfIndex, layer3Interfaces);
                }
                layer3Interfaces.add(createInterfaceInfoV3(l3ImmutableInterfaceNode));
            }
        }
        // Add l2IndexList to the l2IfIndexMap
        for (Integer l2IndexValue : l2IndexList) {
            if (l2IndexValue != INVALID_L2_INTERFACE_INDEX) {
                ImmutableInterfaceNode interfaceValue = ifIndexToInterfaceNodes.get(l2IndexValue);
                if (interfaceValue != null) {
                    l2IfIndexMap.put(l2IndexValue, createInterfaceInfoV3(interfaceValue));
                }
            }
        }

        // Process L3 interfaces
        SubInterfaceMapping subInterfaceMapping = new SubInterfaceMapping();
        // Builds one SubInterfaceAssociation per L2 index, carrying its single L3 index. Unlike
        // the loop above, this covers every pair, including pairs whose nodes were not discovered.
        for (Entry<Integer, Integer> entry : l2IfIndexToL3IfIndex.entrySet()) {
            SubInterfaceAssociation subInterfaceAssociation = new SubInterfaceAssociation(entry.getKey());
            subInterfaceAssociation.addLayer3Index(entry.getValue());
            subInterfaceMapping.put(subInterfaceAssociation);
        }

        // findLayer3Interfaces is given every discovered interface, not just those in the L2-to-L3
        // map, and its result becomes the layer-3 map of the configuration.
        Map<Integer, InterfaceInfoV3> filteredL3IfIndexMap = InterfaceConfigurationUtil.findLayer3Interfaces(vendor, allIfIndexMap, subInterfaceParentSet, subInterfaceMapping);

        Map<Integer, InterfaceInfoV3> allInterfaceInfoMap = new HashMap<>(l2IfIndexMap);
        allInterfaceInfoMap.putAll(filteredL3IfIndexMap);

        Map<Integer, Set<Integer>> ifIndexToVlanIndexAssociationsMap = new HashMap<>();

        // The constructor takes these maps by position, so the argument order must stay as it is.
        // allIfIndexMap holds every non-null node, while l2IfIndexMap holds only indexes whose
        // nodes were discovered.
        return new InterfaceConfigurationImpl(
                allIfIndexMap,
                nameToIfIndexMap,
                abbrevNameToIfIndexMap,
                filteredL3IfIndexMap,
                l2IfIndexMap,
                vlanMap,
                vlanNameMap,
                trunkInterfaceSet,
                subInterfaceSet,
                subInterfaceParentSet,
                l3tol2MemberMap,
                l2tol3AssociationMap,
                ifIndexToVlanIndexAssociationsMap
        );
    }

    /**
     * Copies ten fields of the node into a new InterfaceInfoV3. Each call returns a separate
     * object, so one node appears as distinct, separately built instances in the different maps.
     */
    public static InterfaceInfoV3 createInterfaceInfoV3(ImmutableInterfaceNode node) {
        ValidationUtils.checkNull(node);
        return new InterfaceInfoV3(
                node.getIfIndex(),
                node.getName(),
                node.getAbbreviatedName(),
                node.getInterfaceType(),
                node.getIpAddress(),
                node.getSubnetMask(),
                node.isOperational(),
                node.isAdministrative(),
                node.getSpeed(),
                node.getDescription()
        );
    }
}
