/*
 * Immutable, serializable holder for the one data direction match type that a backend direction
 * filter needs; the constructor validates it with ValidationUtils.checkNull.
 */
package com.melritix.lanet.server.core.tech.netflow.filter;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.filter.NFDataDirectionMatchType;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * Represents Netflow data direction filter resolved for backend.
 */
@Immutable
public class ResolvedNFDataDirectionFilter
        implements Serializable
{
    private final NFDataDirectionMatchType matchType;

    public ResolvedNFDataDirectionFilter(NFDataDirectionMatchType matchType)
    {
        ValidationUtils.checkNull(matchType);
        this.matchType = matchType;
    }

    public NFDataDirectionMatchType getMatchType()
    {
        return matchType;
    }
}
