/*
 * Wraps a MAC address held as bytes. It lazily builds and caches both a MacAddress object and a
 * long raw value, so each conversion runs at most once per instance. Ordering delegates to the
 * comparison of the MacAddress objects.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;
import com.melritix.lanet.commons.domain.lan.MacAddress;

public class FFMacAddress extends AbstractFlexFlowFieldValue<MacAddress, Long> implements FlexFlowFieldValue<MacAddress, Long>, Comparable<FFMacAddress> {

    /**
     * A boxed Long, so that null marks the raw value as not yet computed.
     */
    private Long macAddressLongValue;

    private MacAddress macAddress;

    public FFMacAddress(byte[] value) {
        super(value);
    }

    @Override
    public FFMacAddress newInstance(byte[] value) {
        return new FFMacAddress(value);
    }

    @Override
    public MacAddress getObjectValue() {
        // Built on first request and reused on later calls and in compareTo.
        if (macAddress == null) {
            macAddress = new MacAddress(getByteValue());
        }
        return macAddress;
    }

    @Override
    public Long getRawValue() {
        if (macAddressLongValue == null) {
            macAddressLongValue = FFDataHelper.byteArrayToLong(getByteValue());
        }
        return macAddressLongValue;
    }

    @Override
    public int compareTo(FFMacAddress o) {
        // Value to compare is mac address
        MacAddress thisMac = getObjectValue();
        MacAddress otherMac = o.getObjectValue();
        return thisMac.compareTo(otherMac);
    }
}
