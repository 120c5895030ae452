/*
 * Carries a device serial and a set of flow UUIDs, along with a source and command type. Those
 * last two are kept in an NFSystemRequestImpl, and getType and getSource delegate to it.
 */
package com.melritix.lanet.client.core.netflow.request.system;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.command.NFSystemCommands;
import com.melritix.lanet.remote.netflow.request.system.NFSystemRequest;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class NFSystemGrabEntryRequest implements NFSystemRequest {

    private final NFSystemRequestImpl request;
    private final DeviceSerial serial;
    private Set<UUID> flowIds;

    public NFSystemGrabEntryRequest(Object source, DeviceSerial serial, NFSystemCommands type, Set<UUID> flowIds) {
        this.request = new NFSystemRequestImpl(source, type);
        this.serial = serial;
        // Copying into a LinkedHashSet keeps the caller's iteration order, and later changes to
        // the caller's set do not show through. The unmodifiable wrapper makes the set from
        // getFlowIds read-only. A null flowIds fails in the LinkedHashSet constructor.
        this.flowIds = Collections.unmodifiableSet(new LinkedHashSet<UUID>(flowIds));
    }

    public Set<UUID> getFlowIds() {
        return flowIds;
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
