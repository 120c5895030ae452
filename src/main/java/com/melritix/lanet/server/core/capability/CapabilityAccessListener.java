/*
 * Callback with no arguments, run when access to a capability a listener registered for changes.
 */
package com.melritix.lanet.server.core.capability;

public interface CapabilityAccessListener {

    void capabilityAccessChanged();
}
