/*
 * Declares how a discovery engine is driven: set a request subnet, register or deregister progress
 * listeners, start, stop, pause and resume a run, and expose a set of strings used when generating
 * device serials.
 */
package com.melritix.lanet.server.core.discoverymanager;

import com.melritix.lanet.commons.core.discovery.DeviceDiscoveryProcessListener;

import java.util.Set;

public interface DeviceDiscoveryEngine {

    void setRequestSubnet(String requestSubnet);

    void registerDeviceDiscoveryListener(DeviceDiscoveryProcessListener listener);

    void deregisterDeviceDiscoveryListener(DeviceDiscoveryProcessListener listener);

    void startDeviceDiscovery();

    Set<String> getSysObjIdSetToGenerateDeviceSerial();

    /**
     * Stop the discovery process.
     */
    void stopDeviceDiscovery();

    /**
     * pause the discovery process.
     */
    void pauseDeviceDiscovery();

    /**
     * resume the discovery process.
     */
    void resumeDeviceDiscovery();

}
