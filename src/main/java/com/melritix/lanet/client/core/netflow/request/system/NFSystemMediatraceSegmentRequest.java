/*
 * Bundles a NetFlowEntryFromMediatrace, an InterfaceInfoMap and a device serial with a source and
 * command type. Only the source and type are checked, and the wrapped NFSystemRequestImpl does
 * that. The other three values are stored as the references passed in, and the getters return
 * those same references.
 */
package com.melritix.lanet.client.core.netflow.request.system;

import com.melritix.lanet.client.core.topology.netflow.model.flow.NetFlowEntryFromMediatrace;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.netflow.command.NFSystemCommands;
import com.melritix.lanet.remote.netflow.request.system.NFSystemRequest;

public class NFSystemMediatraceSegmentRequest implements NFSystemRequest {

    private final NFSystemRequestImpl request;
    private final DeviceSerial serial;
    private final NetFlowEntryFromMediatrace entry;
    private final InterfaceInfoMap interfaceInfoMap;

    public NFSystemMediatraceSegmentRequest(Object source, DeviceSerial serial, NFSystemCommands type, NetFlowEntryFromMediatrace entry, InterfaceInfoMap interfaceInfoMap) {
        // getType and getSource both delegate to this wrapped object, so it is the only place
        // those two values are held.
        this.request = new NFSystemRequestImpl(source, type);
        this.serial = serial;
        this.entry = entry;
        this.interfaceInfoMap = interfaceInfoMap;
    }

    public InterfaceInfoMap getInterfaceInfoMap() {
        return interfaceInfoMap;
    }

    public NetFlowEntryFromMediatrace getNetFlowEntry() {
        return entry;
    }

    @Override public NFSystemCommands getType() {
        return this.request.getType();
    }

    @Override public Object getSource() {
        return this.request.getSource();
    }

    public DeviceSerial getSerial() {
        return serial;
    }
}
