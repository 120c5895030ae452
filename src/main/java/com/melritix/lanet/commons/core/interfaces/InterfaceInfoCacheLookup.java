/*
 * Adapts an InterfaceInfoCache to the InterfaceInfoLookup interface by forwarding both lookups
 * unchanged, so callers that need only lookups see nothing else of the cache.
 */
package com.melritix.lanet.commons.core.interfaces;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.domain.device.InterfaceInfo;

public final class InterfaceInfoCacheLookup implements InterfaceInfoLookup {

    private final InterfaceInfoCache cache;

    public InterfaceInfoCacheLookup(InterfaceInfoCache cache) {
        ValidationUtils.checkNull(cache);
        this.cache = cache;
    }

    /**
     * @see com.melritix.lanet.commons.core.interfaces.InterfaceInfoLookup#lookup(com.melritix.lanet.common.domain.device.DeviceSerial, int)
     */
    @Override
    public InterfaceInfo lookup(DeviceSerial serial, int ifIndex) {
        // Any argument checks, closed-state errors or null results come from the cache's own
        // lookup; nothing is added here.
        return cache.lookup(serial, ifIndex);
    }

    /**
     * @see com.melritix.lanet.commons.core.interfaces.InterfaceInfoLookup#lookup(com.melritix.lanet.common.domain.device.DeviceSerial, java.lang.String)
     */
    @Override
    public InterfaceInfo lookup(DeviceSerial serial, String interfaceName) {
        return cache.lookup(serial, interfaceName);
    }

}
