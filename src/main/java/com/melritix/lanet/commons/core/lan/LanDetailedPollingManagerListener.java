package com.melritix.lanet.commons.core.lan;

/**
 * Bound to a node by startPolling; receives that node's polling events.
 */
public interface LanDetailedPollingManagerListener {

    /**
     * Notifies the listener with the given QoS queue threshold data for the given node.
     */
    void firePollingData(LanDetailedPollingEvent lanDetailedPollingEvent);
}
