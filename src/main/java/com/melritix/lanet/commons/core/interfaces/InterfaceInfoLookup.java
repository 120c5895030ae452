package com.melritix.lanet.commons.core.interfaces;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.domain.device.InterfaceInfo;

/**
 * Lookup by device serial plus either ifIndex or interface name; the implementations shown return
 * null when nothing matches.
 */
public interface InterfaceInfoLookup {
    
    /**
     * Lookup the interface info
     * 
     * @param serial DeviceSerial perform the call
     * @param ifIndex the interface index
     * 
     * @return {@link InterfaceInfo}
     */
    InterfaceInfo lookup(DeviceSerial serial, int ifIndex);

    /**
     * Lookup the interface info
     * 
     * @param serial DeviceSerial perform the call
     * @param interfaceName the interfaceName
     * 
     * @return {@link InterfaceInfo}
     */
    InterfaceInfo lookup(DeviceSerial serial, String interfaceName);
    
}
