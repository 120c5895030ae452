/*
 * Wraps a FlowDescriptor holding a Medianet flow's source and destination addresses, protocol,
 * layer-4 ports and RTP SSRC, and gives typed access to them. One constructor builds the
 * descriptor from these parts and chooses IPv4 or IPv6 keys by each address's version. The other
 * constructor accepts an existing descriptor only if FlowDescriptorUtils.isMedianetFlowDescriptor
 * accepts it. Getters read values back from the descriptor's attributes, and equals and hashCode
 * delegate to it.
 */
package com.melritix.lanet.client.core.netflow.command.system;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.netflow.FlowDescriptorUtils;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.topology.netflow.FlowDescriptor;
import com.melritix.lanet.commons.domain.ip.IpProtocol;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;

@Immutable
public class MedianetFlowDescriptor {

    private final FlowDescriptor flowDescriptor;

    private static final Set<InfoElementId> IPV4_MEDIANET_ATTRIBUTES = new HashSet<>(Arrays.asList(SnmpInfoElements.IPV4_SRC_ADDR.getId(), SnmpInfoElements.IPV4_DST_ADDR.getId(), SnmpInfoElements.PROTOCOL.getId(), SnmpInfoElements.L4_SRC_PORT.getId(), SnmpInfoElements.L4_DST_PORT.getId(), SnmpInfoElements.RTP_SSRC.getId()));
    private static final Set<InfoElementId> IPV6_MEDIANET_ATTRIBUTES = new HashSet<>(Arrays.asList(SnmpInfoElements.IPV6_SRC_ADDR.getId(), SnmpInfoElements.IPV6_DST_ADDR.getId(), SnmpInfoElements.PROTOCOL.getId(), SnmpInfoElements.L4_SRC_PORT.getId(), SnmpInfoElements.L4_DST_PORT.getId(), SnmpInfoElements.RTP_SSRC.getId()));

    /**
     * The addresses and protocol must be non-null. Ports and SSRC may be null, and they are still
     * put into the map with null values.
     */
    public MedianetFlowDescriptor(IpAddress sourceIp, IpAddress destIp, IpProtocol protocol, Integer sourcePort, Integer destPort, Long ssrc) {
        ValidationUtils.checkNull(sourceIp);
        ValidationUtils.checkNull(destIp);
        ValidationUtils.checkNull(protocol);

        Map<InfoElementId, Object> attributesMap = new HashMap<>();

        // Each address picks its key from its own version, so the versions can differ. For
        // example, an IPv4 source with an IPv6 destination stores IPV4_SRC_ADDR and IPV6_DST_ADDR.
        if (sourceIp.getVersion() == IpAddress.IpAddressVersion.IPV4) {
            attributesMap.put(SnmpInfoElements.IPV4_SRC_ADDR.getId(), sourceIp);
        } else {
            attributesMap.put(SnmpInfoElements.IPV6_SRC_ADDR.getId(), sourceIp);
        }
        if (destIp.getVersion() == IpAddress.IpAddressVersion.IPV4) {
            attributesMap.put(SnmpInfoElements.IPV4_DST_ADDR.getId(), destIp);
        } else {
            attributesMap.put(SnmpInfoElements.IPV6_DST_ADDR.getId(), destIp);
        }

        // The protocol is stored as its numeric value, and getProtocol turns it back into an
        // IpProtocol through IpProtocol.valueOf.
        attributesMap.put(SnmpInfoElements.PROTOCOL.getId(), protocol.getValue());
        attributesMap.put(SnmpInfoElements.L4_SRC_PORT.getId(), sourcePort);
        attributesMap.put(SnmpInfoElements.L4_DST_PORT.getId(), destPort);
        attributesMap.put(SnmpInfoElements.RTP_SSRC.getId(), ssrc);

        this.flowDescriptor = new FlowDescriptor(attributesMap);
    }

    public MedianetFlowDescriptor(FlowDescriptor flowDescriptor) {
        ValidationUtils.checkNull(flowDescriptor);

        // Throws IllegalArgumentException when the descriptor is not recognised as Medianet.
        if (!FlowDescriptorUtils.isMedianetFlowDescriptor(flowDescriptor)) {
            throw new IllegalArgumentException("flowId is not a Medianet flow descriptor");
        }

        this.flowDescriptor = flowDescriptor;
    }

    public FlowDescriptor getFlowDescriptor() {
        return this.flowDescriptor;
    }

    public IpAddress getSourceIp() {
        // Falls back to the IPv6 key whenever the IPv4 key is absent, so one of the two address
        // keys must be present for a non-null result.
        if (this.flowDescriptor.hasAttribute(SnmpInfoElements.IPV4_SRC_ADDR.getId())) {
            return (IpAddress) this.flowDescriptor.getValue(SnmpInfoElements.IPV4_SRC_ADDR.getId());
        } else {
            return (IpAddress) this.flowDescriptor.getValue(SnmpInfoElements.IPV6_SRC_ADDR.getId());
        }
    }

    public IpAddress getDestIp() {
        // Same lookup rule as getSourceIp, using the destination keys.
        if (this.flowDescriptor.hasAttribute(SnmpInfoElements.IPV4_DST_ADDR.getId())) {
            return (IpAddress) this.flowDescriptor.getValue(SnmpInfoElements.IPV4_DST_ADDR.getId());
        } else {
            return (IpAddress) this.flowDescriptor.getValue(SnmpInfoElements.IPV6_DST_ADDR.getId());
        }
    }

    public IpProtocol getProtocol() {
        // Unboxing to int requires the protocol attribute to hold a non-null Integer, or a
        // NullPointerException is thrown.
        int protocolNumber = (Integer) this.flowDescriptor.getValue(SnmpInfoElements.PROTOCOL.getId());

        return IpProtocol.valueOf(protocolNumber);
    }

    /**
     * These has* checks use hasValue, while the address getters test for the key with
     * hasAttribute.
     */
    public boolean hasSourcePort() {
        return this.flowDescriptor.hasValue(SnmpInfoElements.L4_SRC_PORT.getId());
    }

    public Integer getSourcePort() {
        return (Integer) this.flowDescriptor.getValue(SnmpInfoElements.L4_SRC_PORT.getId());
    }

    public boolean hasDestPort() {
        return this.flowDescriptor.hasValue(SnmpInfoElements.L4_DST_PORT.getId());
    }

    public Integer getDestPort() {
        return (Integer) this.flowDescriptor.getValue(SnmpInfoElements.L4_DST_PORT.getId());
    }

    public boolean hasSsrc() {
        return this.flowDescriptor.hasValue(SnmpInfoElements.RTP_SSRC.getId());
    }

    public Long getSsrc() {
        return (Long) this.flowDescriptor.getValue(SnmpInfoElements.RTP_SSRC.getId());
    }

    /**
     * Compares this Medianet flow descriptor with another.
     *
     * @param obj the object to compare with
     * @return true if the objects are equal, false otherwise
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }

        MedianetFlowDescriptor other = (MedianetFlowDescriptor)obj;
        // Two wrappers are equal exactly when their wrapped descriptors are equal.
        return this.flowDescriptor.equals(other.flowDescriptor);
    }

    @Override
    public int hashCode() {
        return this.flowDescriptor.hashCode();
    }

    @Override
    public String toString() {
        // Both addresses are formatted with COMPRESS_ZEROS. Every value is read through the
        // getters, so this fails the same way they do if the protocol is missing.
        return getClass().getSimpleName() + "[" +
               "sourceIp=" + getSourceIp().format(Ipv6Address.FormatStyle.COMPRESS_ZEROS) + ", " + "destIp=" + getDestIp().format(Ipv6Address.FormatStyle.COMPRESS_ZEROS) + ", " + "protocol=" + getProtocol() + ", " + "sourcePort=" + getSourcePort() + ", " + "destPort=" + getDestPort() + ", " + "ssrc=" + getSsrc() + "]";
    }

}
