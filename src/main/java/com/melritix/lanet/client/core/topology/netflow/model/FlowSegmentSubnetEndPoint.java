/*
 * Segment end point for an IPv4 subnet, using the subnet as the vertex and its formatted text as
 * the label; all behaviour comes from FlowSegmentEndPointImpl.
 */
package com.melritix.lanet.client.core.topology.netflow.model;

import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegmentEndPointImpl;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

@Immutable
public class FlowSegmentSubnetEndPoint extends FlowSegmentEndPointImpl<Ipv4Subnet> implements Serializable {

    public FlowSegmentSubnetEndPoint(final Ipv4Subnet subnet) {
        super(subnet, subnet.format());
    }

}
