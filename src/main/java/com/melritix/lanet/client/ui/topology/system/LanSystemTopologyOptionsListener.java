package com.melritix.lanet.client.ui.topology.system;

/**
 * Listener notified when topology options change.
 */
public interface LanSystemTopologyOptionsListener {

    /**
     * Called with the event that describes the changed options.
     */
    void optionsChanged(LanTopologyOptionsEvent event);
}
