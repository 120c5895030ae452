/*
 * Holds MAC address ranges as a text string and converts it to and from a list of MacAddressRange
 * values through NFDisplayFilterParsers. Instances come from the static factories, and equality
 * and hashing use only the raw values string.
 */
package com.melritix.lanet.netflow.filters.display.components.model;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.lan.MacAddress;
import com.melritix.lanet.commons.domain.lan.MacAddressRange;
import com.melritix.lanet.netflow.formats.NFDisplayFilterParsers;

import java.io.Serializable;
import java.util.List;

public class MacAddressFilter extends AbstractValuesFilter<MacAddressRange> implements Serializable {
    private MacAddressFilter() {
    }

    private MacAddressFilter(String valuesString) {
        super(valuesString);
    }

    public static MacAddressFilter newInstance() {
        return new MacAddressFilter();
    }

    public static MacAddressFilter newInstance(String valuesString) {
        return new MacAddressFilter(valuesString);
    }

    /**
     * Copies through the values string into a new instance; a null argument fails checkNull before
     * getValuesString is reached.
     */
    public static MacAddressFilter newInstance(MacAddressFilter macAddressFilter) {
        ValidationUtils.checkNull(macAddressFilter);
        return new MacAddressFilter(macAddressFilter.getValuesString());
    }

    @Override
    public List<MacAddressRange> parseStringToValuesList(String valuesString) {
        List<MacAddressRange> result = NFDisplayFilterParsers.parseMacAddressRangeStringToList(valuesString);
        // update whether or not the last parse failed (result will be null if an error occurred)
        valuesParsingFailed = (result == null);
        return result;
    }

    @Override
    public String parseValuesListToString(List<MacAddressRange> valuesList) {
        // Ranges are joined with " OR " and each address is written in the DOT format, whatever
        // form it was entered in.
        return NFDisplayFilterParsers.parseMacAddressValuesListToString(valuesList, " OR ", MacAddress.Format.DOT);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !getClass().equals(obj.getClass())) {
            return false;
        }
        MacAddressFilter other = (MacAddressFilter) obj;
        // Compares the text as entered, so the same ranges in another order or spacing make the
        // filters unequal.
        return getValuesString().equals(other.getValuesString());
    }

    @Override
    public int hashCode() {
        // 7 plus the values string's hash, the same single input equals compares, so equal filters
        // share a hash.
        int hash = 7;
        hash = hash + getValuesString().hashCode();
        return hash;
    }
}
