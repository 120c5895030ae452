/*
 * Declares a serializable lookup interface over a device's interfaces and VLANs. Most queries take
 * an interface index (ifIndex) or a VLAN index, with separate layer 2 and layer 3 views,
 * selectable subsets, name-to-index conversions and links between layer 2 and layer 3 interfaces.
 */
package com.melritix.lanet.commons.domain.device.layer2.model;

import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.domain.device.InterfaceInfoV3;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Interface for Interface/VLAN configuration utilities
 */
public interface InterfaceConfiguration extends Serializable {

    Set<InterfaceInfoV3> getSelectableInterfaceSet();

    Map<Integer, InterfaceInfoV3> getAllInterfaceInfoMap();

    /**
     * The boxed Integer return type allows null, so check the result before unboxing it into an
     * int ifIndex.
     */
    Integer getInterfaceIndex(String interfaceName);

    String getInterfaceName(int ifIndex);

    InterfaceInfoV3 getLayer3Interface(int ifIndex);

    boolean containsLayer3Interface(int ifIndex);

    Map<Integer, InterfaceInfoV3> getLayer3InterfaceMap();

    InterfaceInfoV3 getLayer2Interface(int ifIndex);

    boolean containsLayer2Interface(int ifIndex);

    Map<Integer, InterfaceInfoV3> getLayer2InterfaceMap();

    Vlan getVlan(int vlanIndex);

    /**
     * Takes an ifIndex rather than a VLAN index and returns a List, so one interface can report
     * several VLANs.
     */
    List<Vlan> getVlanFromIfIndex(int ifIndex);

    Set<Integer> getAssociatedVlanIndexes(int ifIndex);

    Vlan getVlanFromName(String vlanName);

    Set<Integer> getAllVlanIndexes();

    Set<Integer> getAllSelectableVlanIndexes();

    List<Vlan> getVlanAll();

    boolean hasSvi(int vlanIndex);

    Set<Integer> getAccessPortIndexes();

    Map<Integer, RawInterfaceInfoConnection> getRawInterfaceInfoConnectionMap();

    Set<InterfaceInfoV3> getMembershipForL3IfIndex(int ifIndex);

    Set<InterfaceInfoV3> getL3AssociationForL2IfIndex(int ifIndex);

    /**
     * Unlike most int-keyed queries, this takes a boxed Integer, so a caller holding a nullable
     * index compiles without unboxing first.
     */
    boolean isTrunking(Integer ifIndex);

    boolean isSubinterface(Integer ifIndex);

    boolean isSelectableInterface(int ifIndex);

    InterfaceInfoV3 getInterfaceInfo(int ifIndex);

    InterfaceInfoV3 getInterfaceFromSelectableSet(Integer ifIndex);

    InterfaceInfoMap getInterfaceInfoMap();

    boolean hasSubnet(int vlanIndex);

    /**
     * Checks if the interface is the parent of a subinterface.
     *
     * @param ifIndex The interface index.
     * @return {@code true} if the interface is a subinterface parent.
     */
    boolean isSubinterfaceParent(Integer ifIndex);
}
