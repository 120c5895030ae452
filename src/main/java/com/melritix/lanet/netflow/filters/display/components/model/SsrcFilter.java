package com.melritix.lanet.netflow.filters.display.components.model;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.netflow.formats.NFDisplayFilterParsers;

import java.io.Serializable;
import java.util.List;

import net.jcip.annotations.NotThreadSafe;

/**
 * Specifies a list of one or more RTP sources, each identified by their SSRC, for which flows
 * should be kept.
 */
@NotThreadSafe
public class SsrcFilter extends AbstractValuesFilter<Long> implements Serializable
{
    private SsrcFilter()
    {
        super();
    }

    private SsrcFilter(String valuesString)
    {
        super(valuesString);
    }

    /**
     * Creates a new instance of this class with no SSRC values.
     * @return a new instance of this class
     */
    public static SsrcFilter newInstance()
    {
        return new SsrcFilter();
    }

    /**
     * Creates a new instance of this class with the specified SSRC values string.
     * @param valuesString SSRCs as a string
     * @return a new instance of this class
     */
    public static SsrcFilter newInstance(String valuesString)
    {
        return new SsrcFilter(valuesString);
    }

    /**
     * Creates a new instance of this class whose SSRC values are set to a copy of the values of the
     * specified object.
     * @param ssrcFilter SsrcFilter to create a copy from
     * @return a new instance of SsrcFilter
     */
    public static SsrcFilter newInstance(SsrcFilter ssrcFilter)
    {
        ValidationUtils.checkNull(ssrcFilter);
        // The copy is built from the source's values string, so the new instance parses that
        // string itself.
        return new SsrcFilter(ssrcFilter.getValuesString());
    }

    @Override
    public List<Long> parseStringToValuesList(String valuesString)
    {
        // A null result means the string did not parse. The failure flag is updated on every call,
        // so a later successful parse clears it.
        List<Long> result = NFDisplayFilterParsers.parseUnsignedLongValuesStringToList(valuesString);
        valuesParsingFailed = result == null;
        return result;
    }

    @Override
    public String parseValuesListToString(List<Long> valuesList)
    {
        return NFDisplayFilterParsers.parseValuesListToString(valuesList, " OR ");
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null || !getClass().equals(obj.getClass()))
        {
            return false;
        }
        SsrcFilter other = (SsrcFilter) obj;
        // Equality and hashCode both use the values string, which keeps them consistent with each
        // other.
        return this.getValuesString().equals(other.getValuesString());
    }

    @Override
    public int hashCode()
    {
        int hash = 7;
        hash += this.getValuesString().hashCode();
        return hash;
    }
}
