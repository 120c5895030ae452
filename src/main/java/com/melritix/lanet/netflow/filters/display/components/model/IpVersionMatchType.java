/*
 * Defines which IP versions a flow filter matches: IPv4 only, IPv6 only, or both. Each constant
 * carries the label that getDisplayName returns.
 */
package com.melritix.lanet.netflow.filters.display.components.model;

import com.melritix.commons.util.Labeled;

import java.io.Serializable;

public enum IpVersionMatchType implements Labeled, Serializable
{

    IPv4("IPv4 Only"), IPv6("IPv6 Only"), IPv4_AND_IPv6("Both IPv4 & IPv6");

    private final String displayName;

    @Override
    public String getDisplayName()
    {
        return displayName;
    }

    private IpVersionMatchType(final String displayName)
    {

        this.displayName = displayName;
    }
}
