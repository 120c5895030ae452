/*
 * Wraps an IPv4 or IPv6 address held as raw bytes, choosing the address type from the byte count
 * and caching the result. An optional FlexFlowOptionsMapper can translate the formatted address
 * into a name, and toString prefers that name over the formatted address. A country can be
 * attached and read back, but it plays no part in the value, mapping or ordering.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.google.common.base.Strings;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.country.LiveActionCountry;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsMapper;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;

public class FFIpAddress extends AbstractFlexFlowFieldValue<IpAddress, Integer> implements FlexFlowFieldMappedValue<String, IpAddress, Integer>, Comparable<FFIpAddress> {

    /**
     * Filled lazily by getObjectValue, and left null when the byte count is neither 4 nor 16.
     */
    protected IpAddress ipAddress;

    private LiveActionCountry country;

    private FlexFlowOptionsMapper flexFlowOptionsMapper;

    public FFIpAddress(byte[] value) {
        super(value);
    }

    public FFIpAddress(int value) {
        this(FFDataHelper.intToByteArray(value));
    }

    @Override
    public FFIpAddress newInstance(byte[] value) {
        return new FFIpAddress(value);
    }

    @Override
    public void setFlexFlowOptionsMapper(FlexFlowOptionsMapper flexFlowOptionsMapper) {
        this.flexFlowOptionsMapper = flexFlowOptionsMapper;
    }

    /**
     * Returns an empty string when there is no mapper or the bytes do not form an address.
     * Otherwise it returns whatever the mapper gives for the formatted address, which may itself
     * be null or empty.
     */
    @Override
    public String getMappedObjectValue() {
        IpAddress ipAddress = getObjectValue();
        if (ipAddress != null && flexFlowOptionsMapper != null) {
            return flexFlowOptionsMapper.getMappedString(ipAddress.format());
        }
        return "";
    }

    public LiveActionCountry getCountry() {
        return country;
    }

    public void setCountry(LiveActionCountry country) {
        this.country = country;
    }

    @Override
    public IpAddress getObjectValue() {
        if (ipAddress == null) {
            // Four bytes build an Ipv4Address and sixteen build an Ipv6Address. Any other length
            // leaves the cache null, so the check runs again on each call.
            if (getByteValue().length == 4) {
                ipAddress = new Ipv4Address(getByteValue());
            } else if (getByteValue().length == 16) {
                ipAddress = new Ipv6Address(getByteValue());
            }
        }
        return ipAddress;
    }

    @Override
    public Integer getRawValue() {
        // The raw value reads the same bytes as an int through FFDataHelper, independent of the
        // address type.
        return FFDataHelper.byteArrayToInt(getByteValue());
    }

    @Override
    public int compareTo(FFIpAddress o) {
        // Value to compare is ip address
        IpAddress thisIp = getObjectValue();
        IpAddress otherIp = o.getObjectValue();
        return thisIp.compareTo(otherIp);
    }

    @Override
    public String toString() {
        // Example: if the mapper turns the formatted address into "core-router", toString returns
        // that name. If the mapping is null or empty, the formatted address is used instead, and
        // an unparseable byte length yields "".
        String mappedObjectValue = getMappedObjectValue();
        if (!Strings.isNullOrEmpty(mappedObjectValue)) {
            return mappedObjectValue;
        } else {
            return getObjectValue() == null ? "" : getObjectValue().format();
        }
    }
}
