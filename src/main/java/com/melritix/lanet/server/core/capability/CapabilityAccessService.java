/*
 * Contract for taking and releasing capabilities for the current session and for registering
 * per-capability listeners; requestAccess returns the set actually granted, as a Set like the one
 * releaseAccess takes.
 */
package com.melritix.lanet.server.core.capability;

import com.melritix.lanet.commons.core.user.Capability;

import java.util.List;
import java.util.Set;

public interface CapabilityAccessService {

    Set<Capability> requestAccess(List<Capability> requiredAccess);

    Set<Capability> requestAccess(Capability... requiredAccess);

    void releaseAccess(Set<Capability> access);

    void addCapabilityAccessListener(Capability capability, CapabilityAccessListener listener);

    void removeCapabilityAccessListener(Capability capability, CapabilityAccessListener listener);

    void close();
}
