/*
 * An immutable value pairing a long duration with a relational match type, built only through
 * newInstance. equals and hashCode both use the two fields, so equal filters behave alike as map
 * keys or set members.
 */
package com.melritix.lanet.server.core.tech.netflow.filter;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.filter.display.RelationalMatchType;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * Represents switched time duration filter resolved for backend.
 */
@Immutable
public class ResolvedNFSwitchedTimeDurationFilter
        implements Serializable
{
    private final long duration;
    private final RelationalMatchType matchType;

    private ResolvedNFSwitchedTimeDurationFilter(long duration, RelationalMatchType matchType)
    {
        ValidationUtils.checkNull(matchType);
        ValidationUtils.checkType(RelationalMatchType.class, matchType);

        this.duration = duration;
        this.matchType = matchType;
    }

    public static ResolvedNFSwitchedTimeDurationFilter newInstance(long duration, RelationalMatchType matchType)
    {
        return new ResolvedNFSwitchedTimeDurationFilter(duration, matchType);
    }

    public long getDuration()
    {
        return duration;
    }

    public RelationalMatchType getMatchType()
    {
        return matchType;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Compares exact runtime classes, so a subclass instance never equals an instance of this
        // class.
        if (obj == null || !getClass().equals(obj.getClass())) {
            return false;
        }

        final ResolvedNFSwitchedTimeDurationFilter other = (ResolvedNFSwitchedTimeDurationFilter) obj;

        // The match type is compared by reference, not with equals.
        return ((this.duration == other.getDuration())
                && (this.matchType == other.getMatchType()));
    }

    @Override
    public int hashCode()
    {
        int hash = 7;
        // XORs the long with its upper 32 bits before the int cast, so both halves of the duration
        // affect the hash.
        hash = 79 * hash + (int) (this.duration ^ (this.duration >>> 32));
        hash = 79 * hash + (this.matchType != null ? this.matchType.hashCode() : 0);
        return hash;
    }
}
