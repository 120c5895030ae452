/*
 * Converts port range text to a list of UnsignedShortRange values and back through
 * NFDisplayFilterParsers, joining ranges with " OR ". L4ProtocolPortsEntry uses one instance for
 * source ports and another for destination ports. Equality and hashing rest on the raw values
 * string alone.
 */
package com.melritix.lanet.netflow.filters.display.components.model;

import com.melritix.commons.lang.UnsignedShortRange;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.netflow.formats.NFDisplayFilterParsers;

import java.io.Serializable;
import java.util.List;

/**
 * Display filter for matching of protocol type based on L4 port
 */
public class L4PortsFilter extends AbstractValuesFilter<UnsignedShortRange> implements Serializable {

    /**
     * Used by L4ProtocolPortsEntry for its default source and destination filters, leaving the
     * values string at the superclass default.
     */
    private L4PortsFilter() {
        super();
    }

    private L4PortsFilter(String valuesString) {
        super(valuesString);
    }

    public static L4PortsFilter newInstance() {
        return new L4PortsFilter();
    }

    public static L4PortsFilter newInstance(String valuesString) {
        return new L4PortsFilter(valuesString);
    }

    /**
     * Builds a separate instance from the other filter's values string; a null argument fails
     * checkNull first.
     */
    public static L4PortsFilter newInstance(L4PortsFilter l4portsFilter) {
        ValidationUtils.checkNull(l4portsFilter);
        return new L4PortsFilter(l4portsFilter.getValuesString());
    }

    @Override
    public List<UnsignedShortRange> parseStringToValuesList(String valuesString) {
        // The unsigned-short range parser fits port numbers; a null result is what marks the
        // failure flag below.
        List<UnsignedShortRange> result = NFDisplayFilterParsers.parseUnsignedShortRangeStringToList(valuesString);
        // update whether or not the last parse failed (result will be null if an error occurred)
        valuesParsingFailed = (result == null);
        return result;
    }

    @Override
    public String parseValuesListToString(List<UnsignedShortRange> valuesList) {
        return NFDisplayFilterParsers.parseValuesListToString(valuesList, " OR ");
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !getClass().equals(obj.getClass())) {
            return false;
        }
        L4PortsFilter other = (L4PortsFilter) obj;
        // Compares the port text as written, so "80 OR 443" and "443 OR 80" are not equal.
        return getValuesString().equals(other.getValuesString());
    }

    @Override
    public int hashCode() {
        // 7 plus the values string's hash, matching the single value equals compares.
        int hash = 7;
        hash = hash + getValuesString().hashCode();
        return hash;
    }
}
