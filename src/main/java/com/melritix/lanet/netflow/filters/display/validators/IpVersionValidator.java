/*
 * Filters flow records by IP version, judged only from which source addresses the record carries.
 */
package com.melritix.lanet.netflow.filters.display.validators;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.netflow.filters.display.NFValueObject;
import com.melritix.lanet.netflow.filters.display.components.model.IpVersionMatchType;

public class IpVersionValidator  implements Validator<NFValueObject> {
     
    private final IpVersionMatchType ipVersionMatchType;
    private final boolean matchNoData;
  
    public IpVersionValidator(IpVersionMatchType ipVersionMatchType, boolean matchNoData) {
        ValidationUtils.checkNull(ipVersionMatchType);
        this.ipVersionMatchType = ipVersionMatchType;
        this.matchNoData = matchNoData;
    }
   
    @Override
    public boolean validate(NFValueObject t) {
        ValidationUtils.checkNull(t);
        // IPv4_AND_IPv6 accepts every record, even one with no address at all, because this test
        // runs before the null check.
        if (ipVersionMatchType.equals(IpVersionMatchType.IPv4_AND_IPv6)) {
            return true;
        }

        IpAddress ipv4Address = t.getSrcIpv4Address();
        IpAddress ipv6Address = t.getSrcIpv6Address();
        // With both source addresses missing there is nothing to judge, so the no-data flag
        // decides.
        if (ipv4Address == null && ipv6Address == null) {
            // No IP address available
            return matchNoData;
        }
        else if (ipVersionMatchType.equals(IpVersionMatchType.IPv4)) {
            // For IPv4, a record with only an IPv6 source fails, while a record with both sources
            // passes.
            return ipv4Address != null;
        }
        else if (ipVersionMatchType.equals(IpVersionMatchType.IPv6)) {
            return ipv6Address != null;
        }

        // Reached only for a match type other than the three tested above, and such a record
        // passes.
        return true;
    }
}
