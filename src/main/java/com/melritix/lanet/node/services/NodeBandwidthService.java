/*
 * Declares the node's bandwidth service: registering whole-node and LAN bandwidth listeners, a
 * setter for the device set tied to LAN listening, and calls that fire the current bandwidth
 * state, overall or for one device.
 */
package com.melritix.lanet.node.services;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.remote.service.bandwidth.BandwidthListener;
import com.melritix.lanet.remote.service.bandwidth.LanBandwidthListener;

import java.util.Set;

public interface NodeBandwidthService {
    void addBandwidthListener(BandwidthListener listener);

    void removeBandwidthListener(BandwidthListener listener);

    void addLanBandwidthListener(LanBandwidthListener listener);

    void removeLanBandwidthListener(LanBandwidthListener listener);

    void setLanBandwidthListenerDevices(Set<DeviceSerial> devices);

    void fireBandwidthState();

    void fireLanBandwidthState(DeviceSerial device);
}
