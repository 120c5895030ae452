/*
 * Holds IPv6 flow label values as text and converts between that text and a list of IntegerRange
 * values through NFDisplayFilterParsers. Instances are built only through the static factories,
 * with equality and hashing on the raw values string.
 */
package com.melritix.lanet.netflow.filters.display.components.model;

import com.melritix.commons.lang.IntegerRange;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.netflow.formats.NFDisplayFilterParsers;

import java.io.Serializable;
import java.util.List;

public class Ipv6FlowLabelFilter extends AbstractValuesFilter<IntegerRange> implements Serializable {
    private Ipv6FlowLabelFilter() {
    }

    private Ipv6FlowLabelFilter(String valuesString) {
        super(valuesString);
    }

    public static Ipv6FlowLabelFilter newInstance() {
        return new Ipv6FlowLabelFilter();
    }

    public static Ipv6FlowLabelFilter newInstance(String valuesString) {
        return new Ipv6FlowLabelFilter(valuesString);
    }

    /**
     * Copies through the values string into a new instance; a null argument fails checkNull.
     */
    public static Ipv6FlowLabelFilter newInstance(Ipv6FlowLabelFilter ipv6FlowLabelFilter) {
        ValidationUtils.checkNull(ipv6FlowLabelFilter);
        return new Ipv6FlowLabelFilter(ipv6FlowLabelFilter.getValuesString());
    }

    @Override
    public List<IntegerRange> parseStringToValuesList(String valuesString) {
        // Parsing uses the flow-label specific parser, while formatting back uses the generic
        // range formatter also used by L4PortsFilter.
        List<IntegerRange> result = NFDisplayFilterParsers.parseIpv6FlowLabelStringToList(valuesString);
        // update whether or not the last parse failed (result will be null if an error occurred)
        valuesParsingFailed = (result == null);
        return result;
    }

    @Override
    public String parseValuesListToString(List<IntegerRange> valuesList) {
        return NFDisplayFilterParsers.parseValuesListToString(valuesList, " OR ");
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !getClass().equals(obj.getClass())) {
            return false;
        }
        Ipv6FlowLabelFilter other = (Ipv6FlowLabelFilter) obj;
        // Text comparison, so the same labels written in another order or spacing make the filters
        // unequal.
        return getValuesString().equals(other.getValuesString());
    }

    @Override
    public int hashCode() {
        // 7 plus the values string's hash, the single input equals also uses, so equal filters
        // always share a hash.
        int hash = 7;
        hash = hash + getValuesString().hashCode();
        return hash;
    }
}
