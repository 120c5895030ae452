/*
 * Answers interface lookups from a DeviceToInterfaceInfoMap: it fetches the device's
 * InterfaceInfoMap by serial, then reads by index, or first resolves a name to an index. Both
 * methods return null when the device or the interface is unknown.
 */
package com.melritix.lanet.commons.core.interfaces;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.domain.device.InterfaceInfo;

public final class InterfaceInfoMapLookup implements InterfaceInfoLookup {

    private final DeviceToInterfaceInfoMap cache;

    public InterfaceInfoMapLookup(DeviceToInterfaceInfoMap cache) {
        ValidationUtils.checkNull(cache);
        this.cache = cache;
    }

    @Override
    public InterfaceInfo lookup(DeviceSerial serial, int ifIndex) {
        ValidationUtils.checkNull(serial);

        final InterfaceInfoMap interfaceInfoMap = cache.getFromDeviceSerial(serial);
        if (interfaceInfoMap == null) {
            return null;
        }

        // Value which can be null
        final InterfaceInfo interfaceInfo = interfaceInfoMap.get(ifIndex);
        return interfaceInfo;
    }

    @Override
    public InterfaceInfo lookup(DeviceSerial serial, String interfaceName) {
        ValidationUtils.checkNull(serial);
        ValidationUtils.checkNull(interfaceName);

        final InterfaceInfoMap interfaceInfoMap = cache.getFromDeviceSerial(serial);
        if (interfaceInfoMap == null) {
            return null;
        }

        // Resolution tries full interface names first and abbreviations second, e.g. if one
        // interface is named eth1 and another has the abbreviation eth1, the fully named one is
        // returned.
        final Integer index = interfaceInfoMap.getIndexFromInterfaceName(interfaceName);
        if (index == null) {
            return null;
        }

        // Value which can be null
        final InterfaceInfo interfaceInfo = interfaceInfoMap.get(index);
        return interfaceInfo;
    }

}
