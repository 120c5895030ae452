/*
 * Holds the descriptive values read for one switch interface, each as a MibViewerValue starting at
 * NOT_RETRIEVED. The fields are package-private so SwitchInterfaceConfigObject, in the same
 * package, assigns them directly, while code outside the package reads them through the getters.
 */
package com.melritix.lanet.cbqosviewer.routerimage.inter;

import com.melritix.lanet.cbqosviewer.routerimage.MibViewerValue;
import com.melritix.lanet.cbqosviewer.routerimage.RouterInfoObject;
import com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes.EthernetDuplex;
import com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes.SwitchportTrust;
import com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes.TruthValueType;
import com.melritix.lanet.commons.domain.device.InterfaceType;

public class SwitchInterfaceInfo implements RouterInfoObject {

    /**
     * name carries ifDescr and description carries ifAlias, as filled by
     * SwitchInterfaceConfigObject.
     */
    MibViewerValue<String> name = MibViewerValue.NOT_RETRIEVED;
    MibViewerValue<String> description = MibViewerValue.NOT_RETRIEVED;
    MibViewerValue<InterfaceType> ifType = MibViewerValue.NOT_RETRIEVED;
    MibViewerValue<Long> mtu = MibViewerValue.NOT_RETRIEVED;
    MibViewerValue<Long> speed = MibViewerValue.NOT_RETRIEVED;
    MibViewerValue<String> physicalAddress = MibViewerValue.NOT_RETRIEVED;
    MibViewerValue<TruthValueType> ifConnectorPresent = MibViewerValue.NOT_RETRIEVED;
    MibViewerValue<EthernetDuplex> duplex = MibViewerValue.NOT_RETRIEVED;
    MibViewerValue<SwitchportTrust> trust = MibViewerValue.NOT_RETRIEVED;
    /**
     * Parsed from entPhysicalContainedIn for the interface's entity index, or for index 0 when
     * that index was unknown.
     */
    MibViewerValue<Long> containedInIndex = MibViewerValue.NOT_RETRIEVED;
    /**
     * Not part of the SNMP response; it comes from the router's interface list and may hold the
     * text <Not Applicable>.
     */
    MibViewerValue<String> txQueueType = MibViewerValue.NOT_RETRIEVED;

    public MibViewerValue<String> getName() {
        return name;
    }

    public MibViewerValue<String> getDescription() {
        return description;
    }

    public MibViewerValue<InterfaceType> getIfType() {
        return ifType;
    }

    public MibViewerValue<Long> getMtu() {
        return mtu;
    }

    public MibViewerValue<String> getPhysicalAddress() {
        return physicalAddress;
    }

    public MibViewerValue<Long> getSpeed() {
        return speed;
    }

    public MibViewerValue<TruthValueType> getIfConnectorPresent() {
        return ifConnectorPresent;
    }

    public MibViewerValue<EthernetDuplex> getDuplex() {
        return duplex;
    }

    public MibViewerValue<SwitchportTrust> getTrust() {
        return trust;
    }

    public MibViewerValue<Long> getContainedInIndex() {
        return containedInIndex;
    }

    public MibViewerValue<String> getTxQueueType() {
        return txQueueType;
    }
}
