/*
 * Presents one end of an StpConnection as an StpPort view. The isSource flag picks which endpoint
 * is this port and which is its peer. Timestamp, VLAN index, state and root bridge are read
 * through from the shared connection on each call, so two instances over the same connection give
 * the two sides of one link.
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
public class StpPortConnection extends StpPort {

    private final boolean isSource;

    private final StpConnection stpConnection;

    public StpPortConnection(boolean isSource, StpConnection stpConnection) {
        ValidationUtils.checkNull(stpConnection);
        this.isSource = isSource;
        this.stpConnection = stpConnection;
    }

    @Override
    public long getTimestamp() {
        return this.stpConnection.getTimestamp();
    }

    @Override
    public short getVlanIndex() {
        return this.stpConnection.getVlanIndex();
    }

    /**
     * A root-port source makes the source side ROOT and the other side DESIGNATED; otherwise both
     * sides report BLOCKED. For example, isSource false with a root-port source gives DESIGNATED.
     */
    @Override
    public StpPortType getPortType() {
        if (this.stpConnection.isSourceRootPort()) {
            if (this.isSource) {
                return StpPortType.ROOT;
            } else {
                return StpPortType.DESIGNATED;
            }
        } else {
            return StpPortType.BLOCKED;
        }
    }

    @Override
    public StpPortState getPortState() {
        return this.stpConnection.getSourceState();
    }

    @Override
    public Pair<BridgeId, DeviceId> getRootBridge() {
        return this.stpConnection.getRootBridge();
    }

    @Override
    public Pair<BridgePortId, DeviceInterfaceId> getPortId() {
        if (this.isSource) {
            return this.stpConnection.getSource();
        } else {
            return this.stpConnection.getDestination();
        }
    }

    /**
     * Mirror of getPortId: returns the endpoint not returned there.
     */
    @Override
    public Pair<BridgePortId, DeviceInterfaceId> getConnectedTo() {
        if (this.isSource) {
            return this.stpConnection.getDestination();
        } else {
            return this.stpConnection.getSource();
        }
    }

    @Override
    public String toString() {
        return "StpPortConnection[" + super.toString() + "]";
    }
}
