package com.melritix.lanet.commons.remote.service;

public interface NodeLanStpService extends LanStpService {

    /**
     * Add a listener that will be notified when a vlan state change occurs (ex: forwarding changed to blocking).
     * <b>Notice:</b> Add a listener to enable the live tracking service used to detect any stp changes.
     */
    void addChangeListener(StpChangeListener listener);

    /**
     * Undoes addChangeListener for the given listener instance.
     */
    void removeChangeListener(StpChangeListener listener);

}
