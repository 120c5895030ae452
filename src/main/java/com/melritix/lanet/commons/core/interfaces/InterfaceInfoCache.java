/*
 * Extends interface lookups with name-to-ifIndex resolution and registration of
 * InterfaceInfoCacheListener instances for cache change notices.
 */
package com.melritix.lanet.commons.core.interfaces;

import com.melritix.lanet.common.domain.device.DeviceSerial;

public interface InterfaceInfoCache extends InterfaceInfoLookup {

   Integer lookupIfIndex(DeviceSerial serial, String interfaceName);

   void addInterfaceInfoCacheListener(InterfaceInfoCacheListener listener);

   void removeInterfaceInfoCacheListener(InterfaceInfoCacheListener listener);

}
