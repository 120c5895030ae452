package com.melritix.lanet.netflow.filters.display.components.model;

import com.melritix.commons.lang.ShortRange;
import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable and immutable resolved version of VlanSourceDestinationFilter.
 * It can be created using newInstance(...).
 */
public class ResolvedVlanSourceDestinationFilter implements ResolvedSourceDestinationMatchingFilter<ShortRange>, Serializable
{
    /**
     * A new VlanSourceDestinationFilter built from strings, so changes to the filter this one was
     * resolved from do not reach it. It is held through the resolved interface and only its read
     * methods are used.
     */
    private final ResolvedSourceDestinationMatchingFilter<ShortRange> settings;

    private ResolvedVlanSourceDestinationFilter(SourceDestinationMatchType sourceDestinationMatchType,
                                                String sourceVlanIdString, String destVlanIdString)
    {
        // Every argument must be non-null. An empty string is not rejected here and is handed on
        // to be parsed.
        ValidationUtils.checkNull(sourceDestinationMatchType);
        ValidationUtils.checkNull(sourceVlanIdString);
        ValidationUtils.checkNull(destVlanIdString);
        // Create copy
        settings = VlanSourceDestinationFilter.newInstance(sourceDestinationMatchType, sourceVlanIdString, destVlanIdString);
    }

    /**
     * Creates a new instance of this class with the specified source/destination match type and values strings.
     * @param sourceDestinationMatchType specifies how the source and destination values are logically matched
     * @param sourceVlanIdString VLAN IDs used as the "source" end to match
     * @param destVlanIdString VLAN IDs used as the "destination" end to match
     * @return a new instance of this class
     */
    public static ResolvedVlanSourceDestinationFilter newInstance(
            SourceDestinationMatchType sourceDestinationMatchType,
            String sourceVlanIdString, String destVlanIdString)
    {
        return new ResolvedVlanSourceDestinationFilter(sourceDestinationMatchType,
                sourceVlanIdString, destVlanIdString);
    }

    /**
     * Creates a new instance of this class that is not attached to the specified VLAN source-destination filter.
     *
     * @param vlanSourceDestinationFilter VLAN source-destination filter to resolve
     * @return a new instance of ResolvedVlanSourceDestinationFilter
     */
    public static ResolvedVlanSourceDestinationFilter newInstance(
            VlanSourceDestinationFilter vlanSourceDestinationFilter)
    {
        ValidationUtils.checkNull(vlanSourceDestinationFilter);
        // The copy is made from the match type and the values strings, not from the parsed lists,
        // so the new filter parses those strings again.
        return new ResolvedVlanSourceDestinationFilter(vlanSourceDestinationFilter.getMatchType(),
                vlanSourceDestinationFilter.getSourceValuesString(), vlanSourceDestinationFilter.getDestinationValuesString());
    }

    @Override
    public SourceDestinationMatchType getMatchType()
    {
        return settings.getMatchType();
    }

    @Override
    public List<ShortRange> getSourceValuesList()
    {
        return settings.getSourceValuesList();
    }

    @Override
    public List<ShortRange> getDestinationValuesList()
    {
        return settings.getDestinationValuesList();
    }

    @Override
    public String getSourceValuesString()
    {
        return settings.getSourceValuesString();
    }

    @Override
    public String getDestinationValuesString()
    {
        return settings.getDestinationValuesString();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null || !getClass().equals(obj.getClass()))
        {
            return false;
        }
        ResolvedVlanSourceDestinationFilter other = (ResolvedVlanSourceDestinationFilter) obj;
        // Equal when the match type and both parsed lists match, in order. The values strings are
        // not compared, so differently written strings that parse to equal lists give equal
        // filters.
        return settings.getMatchType().equals(other.getMatchType())
            && settings.getSourceValuesList().equals(other.getSourceValuesList())
            && settings.getDestinationValuesList().equals(other.getDestinationValuesList());
    }

    @Override
    public int hashCode()
    {
        int hash = 7;
        hash = 73 * hash + (this.settings != null ? this.settings.hashCode() : 0);
        return hash;
    }
}
