/*
 * Holds one STP port record whose values are supplied directly, not derived from a link between
 * two bridge ports. Each getter returns a stored field, except getConnectedTo, which is always
 * null because no peer port is kept. Instances are built once and never change.
 */
package com.melritix.lanet.commons.core.lan;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.device.DeviceId;
import com.melritix.lanet.commons.domain.device.DeviceInterfaceId;
import com.melritix.lanet.commons.domain.lan.BridgeId;
import com.melritix.lanet.commons.domain.lan.BridgePortId;

import net.jcip.annotations.Immutable;

@Immutable
public class StpPortAmbiguous extends StpPort {

    private final long timestamp;

    private final short vlanIndex;

    private final StpPortType portType;

    private final StpPortState portState;

    private final Pair<BridgeId, DeviceId> rootBridge;

    private final Pair<BridgePortId, DeviceInterfaceId> portId;

    /**
     * The four object arguments go through ValidationUtils.checkNull before any field is set. The
     * primitive timestamp and VLAN index accept any value.
     */
    public StpPortAmbiguous(long timestamp, short vlanIndex, StpPortType portType, StpPortState portState, Pair<BridgeId, DeviceId> rootBridge, Pair<BridgePortId, DeviceInterfaceId> portId) {
        ValidationUtils.checkNull(portType);
        ValidationUtils.checkNull(portState);
        ValidationUtils.checkNull(rootBridge);
        ValidationUtils.checkNull(portId);

        this.timestamp = timestamp;
        this.vlanIndex = vlanIndex;
        this.portType = portType;
        this.portState = portState;
        this.rootBridge = rootBridge;
        this.portId = portId;
    }

    @Override
    public long getTimestamp() {
        return this.timestamp;
    }

    @Override
    public short getVlanIndex() {
        return this.vlanIndex;
    }

    @Override
    public StpPortType getPortType() {
        return this.portType;
    }

    @Override
    public StpPortState getPortState() {
        return this.portState;
    }

    @Override
    public Pair<BridgeId, DeviceId> getRootBridge() {
        return this.rootBridge;
    }

    @Override
    public Pair<BridgePortId, DeviceInterfaceId> getPortId() {
        return this.portId;
    }

    /**
     * No neighbouring port is recorded for an ambiguous port, so callers reading this must expect
     * null.
     */
    @Override
    public Pair<BridgePortId, DeviceInterfaceId> getConnectedTo() {
        return null;
    }

    @Override
    public String toString() {
        // Wraps the base class text with this class name, so output shows which StpPort variant
        // produced it.
        return "StpPortAmbiguous[" + super.toString() + "]";
    }
}
