/*
 * Holds a fixed snapshot of a device's interfaces and vlans and answers lookups against it. The
 * full constructor wraps the given maps and sets through CollectionUtils. It also derives the vlan
 * index sets, the selectable layer 2 map and an InterfaceInfoMap. The no-argument constructor
 * gives an instance in which every map and set is empty. Lookups by interface index, name or vlan
 * read the stored maps, while access ports, the selectable interface set and subnet checks are
 * recomputed from those maps on each call. The derived fields come from hasSvi and
 * getAccessPortIndexes, so the constructor must assign every map those methods read before calling
 * them.
 */
package com.melritix.lanet.commons.domain.device.layer2.model;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.lan.LanUtils;
import com.melritix.lanet.commons.domain.device.InterfaceInfoV3;
import com.melritix.lanet.commons.text.CommonRegexPatterns;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Every field is final and assigned once in a constructor, and no method below writes to any of
 * them.
 */
@Immutable
public class InterfaceConfigurationImpl implements InterfaceConfiguration, Serializable {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Maps a layer 3 ifIndex to its layer 2 member interfaces; read by getMembershipForL3IfIndex
     * and by L3HasSubnet when a vlan-bound layer 3 interface is checked for a subnet.
     */
    private final Map<Integer, Set<InterfaceInfoV3>> l3tol2MemberMap;
    /**
     * Maps a layer 2 ifIndex to the layer 3 interfaces it is associated with; read only by
     * getL3AssociationForL2IfIndex.
     */
    private final Map<Integer, Set<InterfaceInfoV3>> l2tol3AssociationMap;
    private final Set<Integer> trunkInterfaceSet;
    private final Set<Integer> subInterfaceSet;
    private final Set<Integer> subInterfaceParentSet;
    /**
     * Maps an ifIndex to vlan indexes; getVlanFromIfIndex resolves these through vlanMap and drops
     * any index that has no Vlan there.
     */
    private final Map<Integer, Set<Integer>> ifIndexToVlanIndexAssociationsMap;
    private final Map<Integer, InterfaceInfoV3> allInterfaceInfoMap;
    /**
     * Full interface names, tried first by getInterfaceIndex before abbrevNameToIfIndexMap.
     */
    private final Map<String, Integer> nameToIfIndexMap;
    private final Map<String, Integer> abbrevNameToIfIndexMap;
    private final Map<Integer, InterfaceInfoV3> l3IfIndexMap;
    private final Map<Integer, InterfaceInfoV3> l2IfIndexMap;
    /**
     * Derived in the constructor: layer 2 interfaces that are trunks, subinterfaces or access
     * ports, keyed by ifIndex.
     */
    private final Map<Integer, InterfaceInfoV3> l2SelectableIfIndexMap;
    private final Map<Integer, Vlan> vlanMap;
    private final Set<Integer> allVlanIndexesSet;
    /**
     * Derived in the constructor: vlan indexes for which hasSvi is false, in vlanMap key order.
     */
    private final Set<Integer> allSelectableVlanIndexesSet;
    private final Map<String, Vlan> vlanNameMap;

    // Convenience object
    private final InterfaceInfoMap interfaceInfoMap;

    /**
     * Empty configuration: every lookup returns null, false or an empty collection, and nothing is
     * derived.
     */
    public InterfaceConfigurationImpl() {
        allInterfaceInfoMap = Collections.emptyMap();
        nameToIfIndexMap = Collections.emptyMap();
        abbrevNameToIfIndexMap = Collections.emptyMap();
        l3IfIndexMap = Collections.emptyMap();
        l2IfIndexMap = Collections.emptyMap();
        vlanMap = Collections.emptyMap();
        allVlanIndexesSet = Collections.emptySet();
        allSelectableVlanIndexesSet = Collections.emptySet();
        vlanNameMap = Collections.emptyMap();
        trunkInterfaceSet = Collections.emptySet();
        subInterfaceSet = Collections.emptySet();
        subInterfaceParentSet = Collections.emptySet();
        l3tol2MemberMap = Collections.emptyMap();
        l2tol3AssociationMap = Collections.emptyMap();
        ifIndexToVlanIndexAssociationsMap = Collections.emptyMap();
        interfaceInfoMap = InterfaceInfoMap.getEmptyInstance();
        l2SelectableIfIndexMap = Collections.emptyMap();
    }

    public InterfaceConfigurationImpl(Map<Integer, InterfaceInfoV3> allInterfaceInfoMap,
                                      Map<String, Integer> nameToIfIndexMap,
                                      Map<String, Integer> abbrevNameToIfIndexMap,
                                      Map<Integer, InterfaceInfoV3> l3IfIndexMap,
                                      Map<Integer, InterfaceInfoV3> l2IfIndexMap,
                                      Map<Integer, Vlan> vlanMap,
                                      Map<String, Vlan> vlanNameMap,
                                      Set<Integer> trunkInterfaceSet,
                                      Set<Integer> subInterfaceSet,
                                      Set<Integer> subInterfaceParentSet,
                                      Map<Integer, Set<InterfaceInfoV3>> l3tol2MemberMap,
                                      Map<Integer, Set<InterfaceInfoV3>> l2tol3AssociationMap,
                                      Map<Integer, Set<Integer>> ifIndexToVlanIndexAssociationsMap) {
        this.allInterfaceInfoMap = CollectionUtils.toImmutableMap(allInterfaceInfoMap);
        this.nameToIfIndexMap = CollectionUtils.toImmutableMap(nameToIfIndexMap);
        this.abbrevNameToIfIndexMap = CollectionUtils.toImmutableMap(abbrevNameToIfIndexMap);
        this.l3IfIndexMap = CollectionUtils.toImmutableMap(l3IfIndexMap);
        this.l2IfIndexMap = CollectionUtils.toImmutableMap(l2IfIndexMap);
        this.vlanMap = CollectionUtils.toImmutableMap(vlanMap);
        // Copied into a LinkedHashSet so the set keeps vlanMap's key iteration order.
        this.allVlanIndexesSet = Collections.unmodifiableSet(new LinkedHashSet<>(this.vlanMap.keySet()));

        // hasSvi reads vlanMap and l3IfIndexMap, both assigned above; calling it before those
        // assignments would make it read null fields.
        Set<Integer> allSelectableVlanIndexes = new LinkedHashSet<>();
        for (Integer vlanIndex : this.vlanMap.keySet()) {
            if (!hasSvi(vlanIndex)) {
                allSelectableVlanIndexes.add(vlanIndex);
            }
        }
        this.allSelectableVlanIndexesSet = Collections.unmodifiableSet(allSelectableVlanIndexes);
        this.vlanNameMap = CollectionUtils.toImmutableMap(vlanNameMap);
        this.trunkInterfaceSet = CollectionUtils.toImmutableSet(trunkInterfaceSet);
        this.subInterfaceSet = CollectionUtils.toImmutableSet(subInterfaceSet);
        this.subInterfaceParentSet = CollectionUtils.toImmutableSet(subInterfaceParentSet);
        this.l3tol2MemberMap = CollectionUtils.toImmutableMap(l3tol2MemberMap);
        this.l2tol3AssociationMap = CollectionUtils.toImmutableMap(l2tol3AssociationMap);
        this.ifIndexToVlanIndexAssociationsMap = CollectionUtils.toImmutableMap(ifIndexToVlanIndexAssociationsMap);
        this.interfaceInfoMap = new InterfaceInfoMap(allInterfaceInfoMap);
        // For example, with layer 2 ports 1, 2 and 3, where port 1 is a trunk, port 2 is a
        // non-trunk member of a vlan and port 3 is neither, the map ends up holding ports 1 and 2.
        // A port that qualifies both ways is simply put twice under the same key.
        Map<Integer, InterfaceInfoV3> selectableMap = new HashMap<>();
        for (Integer ifIndex : l2IfIndexMap.keySet()) {
            if (this.trunkInterfaceSet.contains(ifIndex) || this.subInterfaceSet.contains(ifIndex)) {
                selectableMap.put(ifIndex, l2IfIndexMap.get(ifIndex));
            }
        }
        // getAccessPortIndexes reads vlanMap, trunkInterfaceSet and l2IfIndexMap, so it can only
        // run after all three are assigned above.
        for (Integer ifIndex : this.getAccessPortIndexes()) {
            selectableMap.put(ifIndex, l2IfIndexMap.get(ifIndex));
        }
        this.l2SelectableIfIndexMap = CollectionUtils.toImmutableMap(selectableMap);
    }

    @Override
    public Map<Integer, InterfaceInfoV3> getAllInterfaceInfoMap() {
        return allInterfaceInfoMap;
    }

    @Override
    public InterfaceInfoMap getInterfaceInfoMap() {
        return interfaceInfoMap;
    }

    @Override
    public Set<InterfaceInfoV3> getSelectableInterfaceSet() {
        // Builds a new set on each call: all layer 3 interfaces plus the selectable layer 2 ones,
        // with duplicates collapsed by InterfaceInfoV3 equality.
        HashSet<InterfaceInfoV3> set = new HashSet<>();
        set.addAll(l3IfIndexMap.values());
        set.addAll(l2SelectableIfIndexMap.values());
        return set;
    }

    @Override
    public InterfaceInfoV3 getInterfaceFromSelectableSet(Integer ifIndex) {
        // Membership is tested against the layer 3 and selectable layer 2 maps, but the returned
        // object comes from allInterfaceInfoMap, so an index missing there yields null even if
        // selectable.
        if (l3IfIndexMap.containsKey(ifIndex) || l2SelectableIfIndexMap.containsKey(ifIndex)) {
            return allInterfaceInfoMap.get(ifIndex);
        } else {
            return null;
        }
    }

    @Override
    public Integer getInterfaceIndex(String interfaceName) {
        // Exact full-name lookup first; only a miss falls back to the abbreviated name, and null
        // is returned when neither map has the name.
        Integer ifIndex = nameToIfIndexMap.get(interfaceName);
        if (ifIndex == null) {
            ifIndex = abbrevNameToIfIndexMap.get(interfaceName);
        }
        return ifIndex;
    }

    @Override
    public String getInterfaceName(int interfaceIndex) {
        final InterfaceInfoV3 ifInfo = allInterfaceInfoMap.get(interfaceIndex);
        if (ifInfo != null) {
            return ifInfo.getInterfaceName();
        } else {
            return null;
        }
    }

    @Override
    public InterfaceInfoV3 getInterfaceInfo(int interfaceIndex) {
        return allInterfaceInfoMap.get(interfaceIndex);
    }

    @Override
    public InterfaceInfoV3 getLayer3Interface(int interfaceIndex) {
        return l3IfIndexMap.get(interfaceIndex);
    }

    @Override
    public boolean containsLayer3Interface(int interfaceIndex) {
        return l3IfIndexMap.containsKey(interfaceIndex);
    }

    @Override
    public Map<Integer, InterfaceInfoV3> getLayer3InterfaceMap() {
        return l3IfIndexMap;
    }

    @Override
    public InterfaceInfoV3 getLayer2Interface(int interfaceIndex) {
        return l2IfIndexMap.get(interfaceIndex);
    }

    @Override
    public boolean containsLayer2Interface(int interfaceIndex) {
        return l2IfIndexMap.containsKey(interfaceIndex);
    }

    @Override
    public Map<Integer, InterfaceInfoV3> getLayer2InterfaceMap() {
        return l2IfIndexMap;
    }

    @Override
    public Vlan getVlan(int vlanIndex) {
        return vlanMap.get(vlanIndex);
    }

    @Override
    public List<Vlan> getVlanFromIfIndex(int interfaceIndex) {
        // Returns a new list each call, in the iteration order of the interface's vlan index set.
        final ArrayList<Vlan> vlanList = new ArrayList<>();
        final Set<Integer> vlanIndexSet = ifIndexToVlanIndexAssociationsMap.get(interfaceIndex);
        if (vlanIndexSet != null) {
            for (Integer vlanIndex : vlanIndexSet) {
                final Vlan vlan = vlanMap.get(vlanIndex);
                if (vlan != null) {
                    vlanList.add(vlan);
                }
            }
        }
        return vlanList;
    }

    @Override
    public Set<Integer> getAssociatedVlanIndexes(int interfaceIndex) {
        // Returns the stored set itself when present, otherwise an empty set, never null.
        final Set<Integer> vlanIndexes = ifIndexToVlanIndexAssociationsMap.get(interfaceIndex);
        if (vlanIndexes != null) {
            return vlanIndexes;
        }
        return Collections.emptySet();
    }

    @Override
    public Set<InterfaceInfoV3> getMembershipForL3IfIndex(int interfaceIndex) {
        // An index not in the map gives an empty set, so callers can test isEmpty without a null
        // check.
        if (l3tol2MemberMap.containsKey(interfaceIndex)) {
            return l3tol2MemberMap.get(interfaceIndex);
        }
        return Collections.emptySet();
    }

    @Override
    public Set<InterfaceInfoV3> getL3AssociationForL2IfIndex(int interfaceIndex) {
        if (l2tol3AssociationMap.containsKey(interfaceIndex)) {
            return l2tol3AssociationMap.get(interfaceIndex);
        }

        return Collections.emptySet();
    }

    @Override
    public Vlan getVlanFromName(String vlanName) {
        int vlanIndex;
        // A null name skips both lookups and returns null.
        if (vlanName != null) {
            // The stored name is tried exactly first; the "vlan" prefix parsing below runs only
            // when that misses.
            Vlan vlan = vlanNameMap.get(vlanName);
            if (vlan != null) {
                return vlan;
            }

            // Search for valid vlan names starting with "vlan"
            String lowerCaseName = vlanName.toLowerCase();
            // The prefix test ignores case because the name is lowercased first. For example,
            // "Vlan10" misses vlanNameMap, becomes "vlan10", and the remainder after the prefix is
            // "10".
            if (lowerCaseName.startsWith("vlan")) {
                // Since startsWith passed, indexOf returns 0, so this keeps everything after the
                // first four characters; a bare "vlan" leaves an empty remainder and returns null.
                String vlanIndexString = lowerCaseName.substring(lowerCaseName.indexOf("vlan") + "vlan".length(), lowerCaseName.length());
                if (vlanIndexString.isEmpty()) {
                    return null;
                }
                // The remainder must match FIRST_NUMBER_PATTERN in full; if it does not, the
                // method falls through to return null.
                boolean isNumber = CommonRegexPatterns.FIRST_NUMBER_PATTERN.matcher(vlanIndexString).matches();
                if (isNumber) {
                    try {
                        // Only the text before the first space is parsed, so "10 data" would parse
                        // as 10. A space at position 0 does not count, and the whole remainder is
                        // parsed.
                        int space = vlanIndexString.indexOf(' ');
                        String parseString = "";
                        if (space > 0) {
                            parseString = vlanIndexString.substring(0, space);
                        } else {
                            parseString = vlanIndexString;
                        }
                        vlanIndex = Integer.parseInt(parseString);
                        // A parsed index with no entry in vlanMap also yields null.
                        return vlanMap.get(vlanIndex);
                    } catch (Exception e) {
                        LOGGER.error("invalid vlanIndexString: " + vlanIndexString);
                        return null;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public List<Vlan> getVlanAll() {
        // Copies the values on each call, so callers may change the returned list without touching
        // vlanMap.
        return new ArrayList<>(vlanMap.values());
    }

    @Override
    public Set<Integer> getAllVlanIndexes() {
        return allVlanIndexesSet;
    }

    @Override
    public Set<Integer> getAllSelectableVlanIndexes() {
        return allSelectableVlanIndexesSet;
    }

    /**
     * True only when the vlan has an association that is also a layer 3 interface and whose name
     * equals LanUtils.getStandardVlanName for this vlan index. An unknown vlan index returns
     * false.
     */
    @Override
    public boolean hasSvi(int vlanIndex) {
        Vlan vlan = vlanMap.get(vlanIndex);
        if (vlan != null) {
            for (InterfaceInfoV3 association : vlan.getAssociations()) {
                if (l3IfIndexMap.containsKey(association.getIfIndex())) {
                    if (association.getInterfaceName().equals(LanUtils.getStandardVlanName(vlanIndex))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Non-trunking layer 2 interfaces that are members of a vlan.
     */
    @Override
    public Set<Integer> getAccessPortIndexes() {
        // Recomputed on every call by walking each vlan's membership; a port that belongs to
        // several vlans appears once because the result is a set.
        Set<Integer> accessPortSet = new HashSet<>();
        for (Vlan vlan : vlanMap.values()) {
            for (InterfaceInfoV3 info : vlan.getMembership()) {
                int ifIndex = info.getIfIndex();
                // Requiring containsLayer2Interface drops members that are not in the layer 2 map,
                // such as layer 3 interfaces listed as vlan members.
                if (!this.isTrunking(ifIndex) && this.containsLayer2Interface(ifIndex)) {
                    accessPortSet.add(ifIndex);
                }
            }
        }
        return accessPortSet;
    }

    @Override
    public boolean isTrunking(Integer ifIndex) {
        return trunkInterfaceSet.contains(ifIndex);
    }

    @Override
    public boolean isSubinterface(Integer ifIndex) {
        return subInterfaceSet.contains(ifIndex);
    }

    @Override
    public boolean isSubinterfaceParent(Integer ifIndex) {
        return subInterfaceParentSet.contains(ifIndex);
    }

    @Override
    public boolean isSelectableInterface(int ifIndex) {
        return getInterfaceFromSelectableSet(ifIndex) != null;
    }

    @Override
    public Map<Integer, RawInterfaceInfoConnection> getRawInterfaceInfoConnectionMap() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean hasSubnet(int ifIndex) {
        // An index in both maps is judged only by the layer 3 rules; an index in neither has no
        // subnet.
        if (l3IfIndexMap.containsKey(ifIndex)) {
            return L3HasSubnet(l3IfIndexMap.get(ifIndex));
        } else if (l2IfIndexMap.containsKey(ifIndex)) {
            return L2HasSubnet(l2IfIndexMap.get(ifIndex));
        }
        return false;
    }

    /**
     * Returns false when there is no subnet or the interface is a subinterface parent. Otherwise
     * it returns true unless the interface has associated vlans and no layer 2 members. For
     * example, an interface with a subnet and one vlan association but an empty membership set
     * returns false.
     */
    private boolean L3HasSubnet(InterfaceInfoV3 ifInfo) {
        // Usually an L3 connection will have a subnet associated
        if (ifInfo.getSubnet() == null) {
            return false;
        }

        // Subinterface parents don't report a subnet.
        if (isSubinterfaceParent(ifInfo.getIfIndex())) {
            return false;
        }

        // An interface associated with vlans reports a subnet only if it has layer 2 members
        return !(getVlanFromIfIndex(ifInfo.getIfIndex()).size() > 0) || !getMembershipForL3IfIndex(ifInfo.getIfIndex()).isEmpty();
    }

    private boolean L2HasSubnet(InterfaceInfoV3 ifInfo) {
        // A layer 2 interface has a subnet exactly when its subnet value is non-null, with none of
        // the layer 3 exclusions.
        return !(ifInfo.getSubnet() == null);
    }

    @Override
    public String toString() {
        // Prints every field, derived ones included.
        return getClass().getSimpleName() + "[l3tol2MemberMap=" + l3tol2MemberMap + ", l2tol3AssociationMap=" + l2tol3AssociationMap + ", trunkInterfaceSet=" + trunkInterfaceSet + ", subInterfaceSet=" + subInterfaceSet + ", subInterfaceParentSet=" + subInterfaceParentSet + ", ifIndexToVlanIndexAssociationsMap=" + ifIndexToVlanIndexAssociationsMap + ", allInterfaceInfoMap=" + allInterfaceInfoMap + ", nameToIfIndexMap=" + nameToIfIndexMap + ", abbrevNameToIfIndexMap=" + abbrevNameToIfIndexMap + ", l3IfIndexMap=" + l3IfIndexMap + ", l2IfIndexMap=" + l2IfIndexMap + ", l2SelectableIfIndexMap=" + l2SelectableIfIndexMap + ", vlanMap=" + vlanMap + ", allVlanIndexesSet=" + allVlanIndexesSet + ", allSelectableVlanIndexesSet=" + allSelectableVlanIndexesSet + ", vlanNameMap=" + vlanNameMap + ", interaceInfoMap=" + interfaceInfoMap + "]";
    }

    /**
     * Compares every field, including the derived sets and maps, so two instances built from equal
     * inputs compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof InterfaceConfigurationImpl))
            return false;
        InterfaceConfigurationImpl that = (InterfaceConfigurationImpl) o;
        return Objects.equals(l3tol2MemberMap, that.l3tol2MemberMap) &&
                Objects.equals(l2tol3AssociationMap, that.l2tol3AssociationMap) &&
                Objects.equals(trunkInterfaceSet, that.trunkInterfaceSet) &&
                Objects.equals(subInterfaceSet, that.subInterfaceSet) &&
                Objects.equals(subInterfaceParentSet, that.subInterfaceParentSet) &&
                Objects.equals(ifIndexToVlanIndexAssociationsMap, that.ifIndexToVlanIndexAssociationsMap) &&
                Objects.equals(allInterfaceInfoMap, that.allInterfaceInfoMap) &&
                Objects.equals(nameToIfIndexMap, that.nameToIfIndexMap) &&
                Objects.equals(abbrevNameToIfIndexMap, that.abbrevNameToIfIndexMap) &&
                Objects.equals(l3IfIndexMap, that.l3IfIndexMap) &&
                Objects.equals(l2IfIndexMap, that.l2IfIndexMap) &&
                Objects.equals(l2SelectableIfIndexMap, that.l2SelectableIfIndexMap) &&
                Objects.equals(vlanMap, that.vlanMap) && Objects.equals(allVlanIndexesSet, that.allVlanIndexesSet) && Objects.equals(allSelectableVlanIndexesSet, that.allSelectableVlanIndexesSet) &&
                Objects.equals(vlanNameMap, that.vlanNameMap) &&
                Objects.equals(interfaceInfoMap, that.interfaceInfoMap);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, which keeps equal instances at equal hash
        // codes.
        return Objects.hash(l3tol2MemberMap, l2tol3AssociationMap, trunkInterfaceSet,
                subInterfaceSet, subInterfaceParentSet, ifIndexToVlanIndexAssociationsMap,
                allInterfaceInfoMap, nameToIfIndexMap, abbrevNameToIfIndexMap, l3IfIndexMap,
                l2IfIndexMap, l2SelectableIfIndexMap, vlanMap, allVlanIndexesSet, allSelectableVlanIndexesSet, vlanNameMap, interfaceInfoMap);
    }
}
