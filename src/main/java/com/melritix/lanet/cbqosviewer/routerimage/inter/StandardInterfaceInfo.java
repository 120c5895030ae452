/*
 * Holds descriptive attributes of one interface, each wrapped in MibViewerValue and starting as
 * NOT_RETRIEVED. The fields are package-private and have only getters, so only code in the same
 * package can assign them.
 */
package com.melritix.lanet.cbqosviewer.routerimage.inter;

import com.melritix.lanet.cbqosviewer.routerimage.MibViewerValue;
import com.melritix.lanet.cbqosviewer.routerimage.RouterInfoObject;
import com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes.TruthValueType;
import com.melritix.lanet.commons.domain.device.InterfaceType;

public class StandardInterfaceInfo implements RouterInfoObject {
    /**
     * Until a field is assigned, its getter returns the NOT_RETRIEVED marker rather than null.
     */
    MibViewerValue<String> name = MibViewerValue.NOT_RETRIEVED;
    MibViewerValue<String> description = MibViewerValue.NOT_RETRIEVED;

    MibViewerValue<InterfaceType> ifType = MibViewerValue.NOT_RETRIEVED;
    MibViewerValue<Long> mtu = MibViewerValue.NOT_RETRIEVED;
    MibViewerValue<Long> speed = MibViewerValue.NOT_RETRIEVED;
    MibViewerValue<String> physicalAddress = MibViewerValue.NOT_RETRIEVED;
    MibViewerValue<TruthValueType> ifConnectorPresent = MibViewerValue.NOT_RETRIEVED;


    /**
     * Getters return the wrapper itself, not its contents, so callers see the retrieval state as
     * well as any value.
     */
    public MibViewerValue<String> getName() {
        return this.name;
    }


    public MibViewerValue<String> getDescription() {
        return this.description;
    }


    public MibViewerValue<InterfaceType> getIfType() {
        return this.ifType;
    }


    public MibViewerValue<Long> getMtu() {
        return this.mtu;
    }


    public MibViewerValue<String> getPhysicalAddress() {
        return this.physicalAddress;
    }


    public MibViewerValue<Long> getSpeed() {
        return this.speed;
    }


    public MibViewerValue<TruthValueType> getIfConnectorPresent() {
        return this.ifConnectorPresent;
    }
}
