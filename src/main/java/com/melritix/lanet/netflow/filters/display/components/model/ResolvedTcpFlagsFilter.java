package com.melritix.lanet.netflow.filters.display.components.model;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.TcpFlagsValue;
import com.melritix.lanet.commons.domain.TcpFlags;

import java.io.Serializable;
import java.util.EnumMap;

import net.jcip.annotations.Immutable;

/**
 * Serializable and immutable resolved version of TcpFlagsFilter.
 * It can be created using newInstance(...).
 */
@Immutable
public class ResolvedTcpFlagsFilter implements Serializable
{
    /**
     * Holds only the match type and a flags value built from a raw short, so no mutable
     * TcpFlagsFilter is kept after construction.
     */
    private final BooleanMatchType matchType;
    private final TcpFlagsValue tcpFlagSettings;

    // Constructors
    private ResolvedTcpFlagsFilter(TcpFlagsFilter tcpFlagsFilter)
    {
        // Checked first, because the next two lines dereference the filter.
        ValidationUtils.checkNull(tcpFlagsFilter);
        this.matchType = tcpFlagsFilter.getMatchType();
        // Snapshot of the flags at construction time. Later setFlag or setMatchType calls on the
        // source filter do not change this object.
        this.tcpFlagSettings = new TcpFlagsValue(tcpFlagsFilter.getTcpFlagsValue());
    }

    /**
     * The raw value goes to TcpFlagsValue unchanged; no range or bit check is made here.
     */
    private ResolvedTcpFlagsFilter(BooleanMatchType matchType, short tcpFlagsValue)
    {
        ValidationUtils.checkNull(matchType);
        this.matchType = matchType;
        this.tcpFlagSettings = new TcpFlagsValue(tcpFlagsValue);
    }

    private ResolvedTcpFlagsFilter(BooleanMatchType matchType,
                                   EnumMap<TcpFlags, Boolean> tcpFlagsEnumMap)
    {
        // Both arguments must be non-null. How flags missing from the map are treated is left to
        // TcpFlagsValue.
        ValidationUtils.checkNull(matchType);
        ValidationUtils.checkNull(tcpFlagsEnumMap);
        this.matchType = matchType;
        this.tcpFlagSettings = new TcpFlagsValue(tcpFlagsEnumMap);
    }

    /**
     * Creates a new instance of ResolvedTcpFlagsFilter with the same settings as the value filter.
     * @param tcpFlagsFilter TcpFlagsFilter to resolve
     * @return a new instance of this class
     */
    public static ResolvedTcpFlagsFilter newInstance(TcpFlagsFilter tcpFlagsFilter)
    {
        return new ResolvedTcpFlagsFilter(tcpFlagsFilter);
    }

    /**
     * Creates a new instance of ResolvedTcpFlagsFilter from the specified values.
     * @param matchType BooleanMatchType to resolve
     * @param tcpFlagsValue TCP flags filter raw value
     * @return a new instance of this class
     */
    public static ResolvedTcpFlagsFilter newInstance(BooleanMatchType matchType,
                                                     short tcpFlagsValue)
    {
        return new ResolvedTcpFlagsFilter(matchType, tcpFlagsValue);
    }

    /**
     * Creates a new instance of ResolvedTcpFlagsFilter from the specified values.
     * @param matchType BooleanMatchType to resolve
     * @param tcpFlagsEnumMap EnumMap containing TCP flags assigned Boolean values
     * @return a new instance of this class
     */
    public static ResolvedTcpFlagsFilter newInstance(BooleanMatchType matchType,
                                                     EnumMap<TcpFlags, Boolean> tcpFlagsEnumMap)
    {
        return new ResolvedTcpFlagsFilter(matchType, tcpFlagsEnumMap);
    }

    // Public methods

    public BooleanMatchType getMatchType()
    {
        return matchType;
    }

    /**
     * Indicates whether the specified TCP flag is set.
     *
     * @param tcpFlag flag to check
     * @return true if this flag is set, false otherwise
     */
    public boolean isFlagPresent(TcpFlags tcpFlag)
    {
        return tcpFlagSettings.isFlagPresent(tcpFlag);
    }

    /**
     * Gets the TCP flags filter raw value.
     * @return flags filter raw value
     */
    public short getTcpFlagsValue()
    {
        return tcpFlagSettings.getShortValue();
    }

    @Override
    public boolean equals(Object obj)
    {
        if ((obj == null) || !getClass().equals(obj.getClass()))
        {
            return false;
        }
        ResolvedTcpFlagsFilter other = (ResolvedTcpFlagsFilter) obj;
        // Equal when the match type and the raw short value agree. Instances built from a
        // TcpFlagsFilter, a short or an EnumMap can therefore compare equal when they carry the
        // same bits.
        return this.matchType.equals(other.getMatchType())
                && (this.getTcpFlagsValue() == other.getTcpFlagsValue());
    }

    @Override
    public int hashCode()
    {
        int hash = 3;
        hash = 37 * hash + (this.matchType != null ? this.matchType.hashCode() : 0);
        hash = 37 * hash + (this.tcpFlagSettings != null ? this.tcpFlagSettings.hashCode() : 0);
        return hash;
    }
}
