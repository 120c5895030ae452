/*
 * Accepts an item whose IPv4 address falls inside any of the filter's address ranges. A null
 * address is decided by matchNoData, and a null item is rejected by checkNull before extraction.
 */
package com.melritix.lanet.netflow.filters.display.validators;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;

import java.util.List;

public abstract class AbstractIpv4AddressValidator<V> implements Validator<V> {
    public abstract List<IpAddressRange> getIpv4RangeFilterValues();

    public abstract Ipv4Address getIpv4Address(V derivedObj);

    public abstract boolean matchNoData();

    @Override
    public boolean validate(V t) {
        ValidationUtils.checkNull(t);

        Ipv4Address ipv4Address = getIpv4Address(t);

        // Ranges are tried in list order and the first one containing the address returns true; an
        // empty list gives false.
        if (ipv4Address != null) {
            for (IpAddressRange ipRange : getIpv4RangeFilterValues()) {
                // The address is passed to the range check as an IpAddress.
                if (ipRange.isValueInRange((IpAddress) ipv4Address)) {
                    return true;
                }
            }

            return false;
        } else {
            return matchNoData();
        }
    }
}
