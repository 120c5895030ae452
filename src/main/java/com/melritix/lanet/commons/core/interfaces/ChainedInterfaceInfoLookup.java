/*
 * Answers an interface lookup by asking an ordered list of InterfaceInfoLookup delegates in turn
 * and returning the first non-null InterfaceInfo, or null when none of them knows the interface.
 * Earlier delegates take precedence, and the lookups by ifIndex and by name walk the same order.
 */
package com.melritix.lanet.commons.core.interfaces;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.domain.device.InterfaceInfo;

import java.util.Arrays;
import java.util.List;

public final class ChainedInterfaceInfoLookup implements InterfaceInfoLookup {

    private final List<InterfaceInfoLookup> lookups;

    /**
     * Varargs form: the array is wrapped as a list and handled by the list constructor.
     */
    public ChainedInterfaceInfoLookup(InterfaceInfoLookup... lookups) {
        this(Arrays.asList(lookups));
    }

    public ChainedInterfaceInfoLookup(List<InterfaceInfoLookup> lookups) {
        ValidationUtils.checkNull(lookups);
        this.lookups = CollectionUtils.toImmutableList(lookups);
    }

    @Override
    public InterfaceInfo lookup(DeviceSerial serial, int ifIndex) {
        // An empty delegate list skips the loop and returns null.
        ValidationUtils.checkNull(serial);
        for (InterfaceInfoLookup lookup : lookups) {
            InterfaceInfo interfaceInfo = lookup.lookup(serial, ifIndex);
            if (interfaceInfo != null)
                return interfaceInfo;
        }
        return null;
    }

    @Override
    public InterfaceInfo lookup(DeviceSerial serial, String interfaceName) {
        ValidationUtils.checkNull(serial);
        for (InterfaceInfoLookup lookup : lookups) {
            InterfaceInfo interfaceInfo = lookup.lookup(serial, interfaceName);
            if (interfaceInfo != null)
                return interfaceInfo;
        }
        return null;
    }
}
