/*
 * Accepts an item whose IPv6 address lies in any of the filter's ranges. A null address is handed
 * to matchNoData, and the item itself must be non-null.
 */
package com.melritix.lanet.netflow.filters.display.validators;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;

import java.util.List;

public abstract class AbstractIpv6AddressValidator<V> implements Validator<V> {
    public abstract List<IpAddressRange> getIpv6RangeFilterValues();

    public abstract Ipv6Address getIpv6Address(V derivedObj);

    public abstract boolean matchNoData();

    @Override
    public boolean validate(V t) {
        ValidationUtils.checkNull(t);

        Ipv6Address ipv6Address = getIpv6Address(t);

        // Stops at the first range containing the address; if no range contains it, or the list is
        // empty, the result is false.
        if (ipv6Address != null) {
            for (IpAddressRange ipRange : getIpv6RangeFilterValues()) {
                // Unlike the IPv4 version, the address is passed to the range check without a
                // cast.
                if (ipRange.isValueInRange(ipv6Address)) {
                    return true;
                }
            }

            return false;
        } else {
            return matchNoData();
        }
    }
}
