package com.melritix.lanet.netflow.filters.display.components.model;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Serializable and immutable resolved version of SsrcFilter.
 * It can be created using newInstance().
 */
@Immutable
public class ResolvedSsrcFilter implements ResolvedValuesFilter<Long>, Serializable
{
    /**
     * Holds a SsrcFilter rebuilt from a values string, so later edits to the filter it was
     * resolved from do not reach this object.
     */
    private final ValuesFilter<Long> settings;

    private ResolvedSsrcFilter(ValuesFilter<Long> settings)
    {
        this.settings = settings;
    }
    /**
     * Creates a new instance of this class that is not attached to the specified Ssrc filter.
     *
     * @param filter Ssrc filter to resolve
     * @return a new instance of ResolvedSsrcFilter
     */
    public static ResolvedSsrcFilter newInstance(SsrcFilter filter)
    {
        // A null filter is rejected before anything is copied.
        ValidationUtils.checkNull(filter);
        // Copy filter
        ValuesFilter<Long> copy = SsrcFilter.newInstance(filter);
        // Return a resolved filter containing a copy of the original filter
        return new ResolvedSsrcFilter(copy);
    }

    /**
     * Same as newInstance(SsrcFilter), but where raw values are specified in a String.
     *
     * @param valuesString Values string to resolve
     * @return a new instance of ResolvedSsrcFilter
     */
    public static ResolvedSsrcFilter newInstance(String valuesString)
    {
        ValidationUtils.checkNull(valuesString);
        // Copy filter
        ValuesFilter<Long> copy = SsrcFilter.newInstance(valuesString);
        // Return a resolved filter containing a copy of the original filter
        return new ResolvedSsrcFilter(copy);
    }

    @Override
    public List<Long> getValuesList()
    {
        return settings.getValuesList();
    }

    @Override
    public String getValuesString()
    {
        // String is immutable
        return settings.getValuesString();
    }

    @Override
    public boolean equals(Object obj)
    {
        // Comparing classes rather than using instanceof means a subclass instance is never equal
        // to this one, which keeps equals symmetric.
        if (obj == null || !getClass().equals(obj.getClass()))
        {
            return false;
        }
        ResolvedSsrcFilter other = (ResolvedSsrcFilter) obj;
        // Equality compares the values lists element by element and in order; the values strings
        // are not compared.
        return this.getValuesList().equals(other.getValuesList());
    }

    @Override
    public int hashCode()
    {
        int hash = 5;
        hash = 29 * hash + (this.settings != null ? this.settings.hashCode() : 0);
        return hash;
    }
}
