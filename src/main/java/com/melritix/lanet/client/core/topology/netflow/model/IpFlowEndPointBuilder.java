/*
 * Builder interface for IP flow end points that adds a blacklist flag and a way to register IP
 * address ranges, each keyed by a UUID.
 */
package com.melritix.lanet.client.core.topology.netflow.model;

import com.melritix.lanet.commons.core.topology.netflow.FlowEndPointBuilder;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;

import java.util.UUID;

public interface IpFlowEndPointBuilder<T> extends FlowEndPointBuilder<T> {
    public boolean isBlacklisted();

    public void setBlacklisted(final boolean blacklisted);

    public void addIpRange(final UUID ipRangeId, final IpAddressRange ipRange);
}
