/*
 * Wraps an InterfaceConfiguration and forwards nearly every interface query to it. It also carries
 * three pieces of data of its own: the LACP mappings, a map of selectable interface nodes keyed by
 * string, and the raw interface connection map. The constructor is the only place this state is
 * set. It turns each supplied InterfaceNode into its toImmutable() form and replaces null or empty
 * maps with the shared empty map, so the two map getters never return null. The raw connection map
 * is answered from this object's own field, unlike the other interface methods.
 */
package com.melritix.lanet.commons.core.lan;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.domain.device.InterfaceInfoV3;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.domain.device.layer2.model.RawInterfaceInfoConnection;
import com.melritix.lanet.commons.domain.device.layer2.model.Vlan;
import com.melritix.lanet.commons.monitormodel.ImmutableInterfaceNode;
import com.melritix.lanet.commons.monitormodel.InterfaceNode;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

@Immutable
public final class ServerInterfaceConfiguration implements InterfaceConfiguration, Serializable {

    /**
     * Stored as given with no null check, so this field and its getter may be null.
     */
    private final LacpMappings lacpMappings;
    /**
     * Required: the constructor rejects null through ValidationUtils before anything is stored,
     * and every delegating method below depends on it.
     */
    private final InterfaceConfiguration interfaceConfiguration;
    /**
     * Values are the results of calling toImmutable() on each node passed in; keys are kept as
     * given.
     */
    private final Map<String, ImmutableInterfaceNode> selectableInterfaceNodeMap;
    private final Map<Integer, RawInterfaceInfoConnection> rawInterfaceInfoConnectionMap;

    public ServerInterfaceConfiguration(LacpMappings lacpMappings,
            InterfaceConfiguration interfaceConfiguration,
            Map<String, InterfaceNode> selectableInterfaceNodeMap,
            Map<Integer, RawInterfaceInfoConnection> rawInterfaceInfoConnectionMap) {
        ValidationUtils.checkNull(interfaceConfiguration);
        this.lacpMappings = lacpMappings;
        this.interfaceConfiguration = interfaceConfiguration;
        // A null or empty input yields Collections.emptyMap(); otherwise the stream rebuilds the
        // map entry by entry. Keys come from a map and so cannot collide, but a null node value
        // fails at toImmutable() with a NullPointerException.
        this.selectableInterfaceNodeMap = selectableInterfaceNodeMap == null || selectableInterfaceNodeMap.isEmpty() ? Collections.emptyMap() :
                selectableInterfaceNodeMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toImmutable()));
        // Same null-or-empty rule as the node map; non-empty input goes through
        // CollectionUtils.toImmutableMap.
        this.rawInterfaceInfoConnectionMap = rawInterfaceInfoConnectionMap == null || rawInterfaceInfoConnectionMap.isEmpty() ? Collections.emptyMap() :
                CollectionUtils.toImmutableMap(rawInterfaceInfoConnectionMap);
    }

    public LacpMappings getLacpMappings() {
        return lacpMappings;
    }

    public InterfaceConfiguration getInterfaceConfiguration() {
        return interfaceConfiguration;
    }

    /**
     * A primitive int argument binds to this overload. A boxed Integer binds to the non-override
     * hasSubnet further down, because Java prefers a match that needs no unboxing.
     */
    @Override
    public boolean hasSubnet(final int ifIndex) {
        return interfaceConfiguration.hasSubnet(ifIndex);
    }

    @Override
    public Integer getInterfaceIndex(String interfaceName) {
        return interfaceConfiguration.getInterfaceIndex(interfaceName);
    }

    @Override
    public String getInterfaceName(int interfaceIndex) {
        return interfaceConfiguration.getInterfaceName(interfaceIndex);
    }

    @Override
    public InterfaceInfoV3 getLayer3Interface(int interfaceIndex) {
        return interfaceConfiguration.getLayer3Interface(interfaceIndex);
    }

    @Override
    public boolean containsLayer3Interface(final int interfaceIndex) {
        return interfaceConfiguration.containsLayer3Interface(interfaceIndex);
    }

    @Override
    public InterfaceInfoV3 getLayer2Interface(final int interfaceIndex) {
        return interfaceConfiguration.getLayer2Interface(interfaceIndex);
    }

    @Override
    public boolean containsLayer2Interface(final int interfaceIndex) {
        return interfaceConfiguration.containsLayer2Interface(interfaceIndex);
    }

    @Override
    public Set<Integer> getAssociatedVlanIndexes(final int interfaceIndex) {
        return interfaceConfiguration.getAssociatedVlanIndexes(interfaceIndex);
    }

    @Override
    public Vlan getVlan(final int vlanIndex) {
        return interfaceConfiguration.getVlan(vlanIndex);
    }

    @Override
    public List<Vlan> getVlanFromIfIndex(final int interfaceIndex) {
        return interfaceConfiguration.getVlanFromIfIndex(interfaceIndex);
    }

    @Override
    public Vlan getVlanFromName(String name) {
        return interfaceConfiguration.getVlanFromName(name);
    }

    @Override
    public List<Vlan> getVlanAll() {
        return interfaceConfiguration.getVlanAll();
    }

    @Override
    public Set<Integer> getAllVlanIndexes() {
        return interfaceConfiguration.getAllVlanIndexes();
    }

    @Override
    public Set<Integer> getAllSelectableVlanIndexes() {
        return interfaceConfiguration.getAllSelectableVlanIndexes();
    }

    @Override
    public boolean hasSvi(final int vlanIndex) {
        return interfaceConfiguration.hasSvi(vlanIndex);
    }

    @Override
    public Set<Integer> getAccessPortIndexes() {
        return interfaceConfiguration.getAccessPortIndexes();
    }

    /**
     * Unlike the neighbouring overrides, this does not consult the wrapped configuration. It
     * returns the map captured in the constructor, which is empty rather than null when none was
     * given.
     */
    @Override
    public Map<Integer, RawInterfaceInfoConnection> getRawInterfaceInfoConnectionMap() {
        return rawInterfaceInfoConnectionMap;
    }

    @Override
    public Set<InterfaceInfoV3> getSelectableInterfaceSet() {
        return interfaceConfiguration.getSelectableInterfaceSet();
    }

    @Override
    public Map<Integer, InterfaceInfoV3> getAllInterfaceInfoMap() {
        return interfaceConfiguration.getAllInterfaceInfoMap();
    }

    @Override
    public Map<Integer, InterfaceInfoV3> getLayer3InterfaceMap() {
        return interfaceConfiguration.getLayer3InterfaceMap();
    }

    @Override
    public Map<Integer, InterfaceInfoV3> getLayer2InterfaceMap() {
        return interfaceConfiguration.getLayer2InterfaceMap();
    }

    @Override
    public Set<InterfaceInfoV3> getMembershipForL3IfIndex(final int interfaceIndex) {
        return interfaceConfiguration.getMembershipForL3IfIndex(interfaceIndex);
    }

    @Override
    public Set<InterfaceInfoV3> getL3AssociationForL2IfIndex(final int interfaceIndex) {
        return interfaceConfiguration.getL3AssociationForL2IfIndex(interfaceIndex);
    }

    @Override
    public boolean isTrunking(Integer ifIndex) {
        return interfaceConfiguration.isTrunking(ifIndex);
    }

    @Override
    public boolean isSubinterface(Integer ifIndex) {
        return interfaceConfiguration.isSubinterface(ifIndex);
    }

    @Override
    public InterfaceInfoV3 getInterfaceInfo(int interfaceIndex) {
        return interfaceConfiguration.getInterfaceInfo(interfaceIndex);
    }

    @Override
    public InterfaceInfoV3 getInterfaceFromSelectableSet(Integer ifIndex) {
        return interfaceConfiguration.getInterfaceFromSelectableSet(ifIndex);
    }

    @Override
    public InterfaceInfoMap getInterfaceInfoMap() {
        return interfaceConfiguration.getInterfaceInfoMap();
    }

    /**
     * Never null; see the constructor's empty-map rule.
     */
    public Map<String, ImmutableInterfaceNode> getSelectableInterfaceNodeMap() {
        return selectableInterfaceNodeMap;
    }

    @Override
    public boolean isSubinterfaceParent(Integer ethernetPortIndex) {
        return interfaceConfiguration.isSubinterfaceParent(ethernetPortIndex);
    }

    /**
     * Not an override. Java picks it over the int version whenever the caller passes an Integer,
     * and it forwards to the wrapped configuration in the same way.
     */
    public boolean hasSubnet(Integer ifIndex) {
        return interfaceConfiguration.hasSubnet(ifIndex);
    }

    @Override
    public boolean isSelectableInterface(final int ifIndex) {
        return interfaceConfiguration.isSelectableInterface(ifIndex);
    }
}
