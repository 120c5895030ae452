package com.melritix.lanet.netflow.filters.display.components.model;

import com.melritix.commons.lang.ShortRange;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.netflow.formats.NFDisplayFilterParsers;

import java.io.Serializable;
import java.util.List;

/**
 * Specifies a list of one or more VLAN IDs or VLAN ID ranges to filter on.
 */
public class VlanFilter extends AbstractValuesFilter<ShortRange> implements Serializable
{
    private VlanFilter()
    {
        super();
    }

    private VlanFilter(String valuesString)
    {
        super(valuesString);
    }

    /**
     * Creates a new instance of this class with no VLAN IDs.
     * @return a new instance of this class
     */
    public static VlanFilter newInstance()
    {
        return new VlanFilter();
    }

    /**
     * Creates a new instance of this class with the specified VLAN IDs.
     * @param vlanIdsString VLAN IDs to use
     * @return a new instance of this class
     */
    public static VlanFilter newInstance(String vlanIdsString)
    {
        return new VlanFilter(vlanIdsString);
    }

    /**
     * Returns a new instance of VlanFilter with the same settings as the input filter.
     *
     * @param vlanFilter filter to copy
     * @return a new instance of VlanFilter with the same settings as the input filter
     */
    public static VlanFilter newInstance(VlanFilter vlanFilter)
    {
        ValidationUtils.checkNull(vlanFilter);
        // The copy is built from the source's values string, so the new instance parses that
        // string itself.
        return new VlanFilter(vlanFilter.getValuesString());
    }

    /**
     * Parses the specified String into a list of VLAN ID ranges, and records whether the parse failed.
     *
     * @param valueString String to parse
     * @return a list of VLAN ID ranges, or null if parsing failed
     */
    @Override
    public List<ShortRange> parseStringToValuesList(String valueString)
    {
        List<ShortRange> result = NFDisplayFilterParsers.parseVlanIdRangeStringToList(valueString);
        // Set on every parse, even though this method leaves the filter's values unchanged. A
        // valid string parsed after an invalid one clears the flag.
        valuesParsingFailed = (result == null);
        return result;
    }

    @Override
    public String parseValuesListToString(List<ShortRange> valuesList)
    {
        // Uses the same " OR " separator as SsrcFilter.
        return NFDisplayFilterParsers.parseValuesListToString(valuesList, " OR ");
    }

    @Override
    public boolean equals(Object obj)
    {
        if ((obj == null) || !getClass().equals(obj.getClass()))
        {
            return false;
        }
        VlanFilter other = (VlanFilter) obj;
        // Equality and hashCode both use the values string, which keeps them consistent with each
        // other.
        return getValuesString().equals(other.getValuesString());
    }

    @Override
    public int hashCode()
    {
        int hash = 7;
        hash += getValuesString().hashCode();
        return hash;
    }
}
