/*
 * Holds an IPv6 flow label values filter, built either from an existing Ipv6FlowLabelFilter or by
 * parsing a values string. Its values list and text are returned exactly as the inner filter gives
 * them.
 */
package com.melritix.lanet.netflow.filters.display.components.model;

import com.melritix.commons.lang.IntegerRange;
import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public class ResolvedIpv6FlowLabelFilter implements ResolvedValuesFilter<IntegerRange>, Serializable {

    /**
     * Inner filter that every getter reads; it is always created by
     * Ipv6FlowLabelFilter.newInstance in a factory.
     */
    private final ValuesFilter<IntegerRange> settings;

    private ResolvedIpv6FlowLabelFilter(ValuesFilter<IntegerRange> ipv6FlowLabelFilter) {
        this.settings = ipv6FlowLabelFilter;
    }

    public static ResolvedIpv6FlowLabelFilter newInstance(Ipv6FlowLabelFilter ipv6FlowLabelFilter) {
        ValidationUtils.checkNull(ipv6FlowLabelFilter);
        // A new filter is built from the argument instead of keeping the argument as the inner
        // filter.
        Ipv6FlowLabelFilter copy = Ipv6FlowLabelFilter.newInstance(ipv6FlowLabelFilter);
        return new ResolvedIpv6FlowLabelFilter(copy);
    }

    public static ResolvedIpv6FlowLabelFilter newInstance(String valuesString) {
        ValidationUtils.checkNull(valuesString);
        // The string is parsed into a new flow label filter; null is rejected just above, before
        // parsing.
        ValuesFilter<IntegerRange> copy = Ipv6FlowLabelFilter.newInstance(valuesString);
        return new ResolvedIpv6FlowLabelFilter(copy);
    }

    @Override
    public List<IntegerRange> getValuesList() {
        return settings.getValuesList();
    }

    @Override
    public String getValuesString() {
        return settings.getValuesString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !getClass().equals(obj.getClass())) {
            return false;
        }
        final ResolvedIpv6FlowLabelFilter other = (ResolvedIpv6FlowLabelFilter) obj;
        // Two instances are equal when their value lists are equal element by element and in
        // order.
        return this.getValuesList().equals(other.getValuesList());
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // The hash depends only on the inner filter's hashCode.
        hash = 67 * hash + (this.settings != null ? this.settings.hashCode() : 0);
        return hash;
    }

}
