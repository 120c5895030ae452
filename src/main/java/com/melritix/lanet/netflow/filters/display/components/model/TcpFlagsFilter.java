package com.melritix.lanet.netflow.filters.display.components.model;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.TcpFlags;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;

/**
 * Mutable representation of a TCP flags filter.
 * 
 * A TCP flags filter allows a user to specify flows that use a specific set of
 * TCP flags, by specifying whether each flag is present or absent.
 */
public class TcpFlagsFilter implements Serializable
{
    /**
     * Defaults to AND when the filter is created with no arguments.
     */
    private BooleanMatchType matchType = BooleanMatchType.AND;
    /**
     * Every constructor puts an entry for every TcpFlags constant, and setFlag stores only
     * non-null values. isFlagSet and getTcpFlagsValue unbox these entries.
     */
    private final Map<TcpFlags, Boolean> enumFlagsMap;

    // Constructor -- create instance with no flags set
    private TcpFlagsFilter()
    {
        enumFlagsMap = new EnumMap<TcpFlags, Boolean>(TcpFlags.class);
        for (TcpFlags flag : TcpFlags.values())
        {
            enumFlagsMap.put(flag, Boolean.FALSE);
        }
    }

    // Constructor -- create instance based on the specified TCP flags value and match type
    private TcpFlagsFilter(BooleanMatchType matchType, short tcpFlagsValue)
    {
        ValidationUtils.checkNull(matchType);
        this.matchType = matchType;

        // Store flags presence information in enumFlagsMap
        enumFlagsMap = new EnumMap<TcpFlags, Boolean>(TcpFlags.class);
        for (TcpFlags flag : TcpFlags.values())
        {
            // A flag counts as set when its bit overlaps the raw value. For example, a flag value
            // of 0x02 and a raw value of 0x12 give 0x02 & 0x12 = 0x02, which is > 0, so true.
            Boolean value = ((((flag.getShortValue()) & tcpFlagsValue) > 0));
            enumFlagsMap.put(flag, value);
        }
    }

    /**
     * Creates a new instance of TcpFlagsFilter.
     * 
     * @return a new instance of this class
     */
    public static TcpFlagsFilter newInstance()
    {
        return new TcpFlagsFilter();
    }

    /**
     * Creates a new instance of TcpFlagsFilter with the specified values.
     *
     * @param matchType matching type to use
     * @param tcpFlagsValue TCP flags value to match
     * @return a new instance of this class
     */
    public static TcpFlagsFilter newInstance(BooleanMatchType matchType, short tcpFlagsValue)
    {
        return new TcpFlagsFilter(matchType, tcpFlagsValue);
    }

    /**
     * Creates a new instance of TcpFlagsFilter with the same settings as the specified filter.
     * @param tcpFlagsFilter Filter to copy
     * @return a new instance of this class
     */
    public static TcpFlagsFilter newInstance(TcpFlagsFilter tcpFlagsFilter)
    {
        ValidationUtils.checkNull(tcpFlagsFilter);
        // Copied through the raw short, so the copy has its own map with the same flags and the
        // same match type.
        return new TcpFlagsFilter(tcpFlagsFilter.getMatchType(), tcpFlagsFilter.getTcpFlagsValue());
    }

    /**
     * Gets the matching type associated with this filter.
     * @return the matching type for this filter
     */
    public BooleanMatchType getMatchType()
    {
        return matchType;
    }

    /**
     * Sets the matching type to use.
     * @param matchType matching type to use
     */
    public void setMatchType(BooleanMatchType matchType)
    {
        ValidationUtils.checkNull(matchType);
        this.matchType = matchType;
    }

    /**
     * Indicates whether the specified TCP flag is set.
     * 
     * @param tcpFlag flag to check
     * @return true if this flag is set, false otherwise
     */
    public boolean isFlagSet(TcpFlags tcpFlag)
    {
        // A null flag has no entry, and unboxing the null result throws NullPointerException.
        return enumFlagsMap.get(tcpFlag);
    }

    /**
     * Sets whether the given flag is enabled.
     * 
     * @param tcpFlag flag to enable/disable
     * @param enable set to true if the flag should be enabled
     */
    public void setFlag(TcpFlags tcpFlag, boolean enable)
    {
        ValidationUtils.checkNull(tcpFlag);
        enumFlagsMap.put(tcpFlag, enable);
    }


    /**
     * Returns the TCP flag filter as a raw value, indicating if specific TCP flags are enabled.
     *
     * @return the flags set in this filter's TCP flags value
     */
    public short getTcpFlagsValue()
    {
        // ORs together the bits of every set flag, and returns 0 when none is set. For example,
        // set flags with values 0x02 and 0x10 give 0x12.
        Short value = (short) 0;
        for (TcpFlags flag : TcpFlags.values())
        {
            Boolean flagValue = enumFlagsMap.get(flag);
            enumFlagsMap.put(flag, flagValue);
            if (flagValue)
            {
                value = (short) (value.shortValue() | flag.getShortValue());
            }
        }
        return value;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null || !getClass().equals(obj.getClass()))
        {
            return false;
        }
        TcpFlagsFilter other = (TcpFlagsFilter) obj;
        // Compared through the raw value, so two filters whose flags are set alike are equal
        // however those flags were set.
        return matchType.equals(other.getMatchType())
            && (getTcpFlagsValue() == other.getTcpFlagsValue());
    }

    @Override
    public int hashCode()
    {
        int hash = 3;
        hash = 83 * hash + (this.matchType != null ? this.matchType.hashCode() : 0);
        hash = 83 * hash + (this.enumFlagsMap != null ? this.enumFlagsMap.hashCode() : 0);
        return hash;
    }
}
