/*
 * Holds a user-entered list of IPv6 addresses or ranges as one text string and converts between
 * that string and a list of IpAddressRange values. Both directions go through
 * NFDisplayFilterParsers. Instances come only from the static factories, and equality and hashing
 * rest only on the raw values string.
 */
package com.melritix.lanet.netflow.filters.display.components.model;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.netflow.formats.NFDisplayFilterParsers;

import java.io.Serializable;
import java.util.List;

public class Ipv6AddressFilter extends AbstractValuesFilter<IpAddressRange> implements Serializable {
    /**
     * Leaves the values string at the superclass default; Ipv6AddressSourceDestinationFilter uses
     * this path for each of its two sub-filters.
     */
    private Ipv6AddressFilter() {
    }

    private Ipv6AddressFilter(String valuesString) {
        super(valuesString);
    }

    public static Ipv6AddressFilter newInstance() {
        return new Ipv6AddressFilter();
    }

    public static Ipv6AddressFilter newInstance(String valuesString) {
        return new Ipv6AddressFilter(valuesString);
    }

    /**
     * Copies through the values string into a new instance, so the copy does not share the
     * original object; a null argument fails checkNull before getValuesString is reached.
     */
    public static Ipv6AddressFilter newInstance(Ipv6AddressFilter ipv6AddressFilter) {
        ValidationUtils.checkNull(ipv6AddressFilter);
        return new Ipv6AddressFilter(ipv6AddressFilter.getValuesString());
    }

    @Override
    public List<IpAddressRange> parseStringToValuesList(String valuesString) {
        List<IpAddressRange> result = NFDisplayFilterParsers.parseIpv6AddressRangeStringToList(valuesString);
        // update whether or not the last parse failed (result will be null if an error occurred)
        valuesParsingFailed = (result == null);
        return result;
    }

    @Override
    public String parseValuesListToString(List<IpAddressRange> valuesList) {
        return NFDisplayFilterParsers.parseIpv6ValuesListToString(valuesList, " OR ", Ipv6Address.FormatStyle.COMPRESS_ZEROS);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !getClass().equals(obj.getClass())) {
            return false;
        }
        Ipv6AddressFilter other = (Ipv6AddressFilter) obj;

        // Compares the text as entered, so two filters listing the same addresses in a different
        // order are not equal.
        return getValuesString().equals(other.getValuesString());
    }

    @Override
    public int hashCode() {
        // Hash follows equals by using only the values string: 5 plus its hash code, wrapping on
        // int overflow.
        int hash = 5;
        hash = hash + getValuesString().hashCode();
        return hash;
    }
}
