package com.melritix.lanet.commons.remote.service;

import com.melritix.lanet.commons.core.lan.StpDeviceVlanChanges;

/**
 * Change listener that will be notified when the status of one port changed.
 */
public interface StpChangeListener {
    /**
     * Receives one StpDeviceVlanChanges per notification; see NodeLanStpService.addChangeListener.
     */
    void changeFired(StpDeviceVlanChanges event);
}
