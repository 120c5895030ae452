/*
 * Flow top talkers match on an IP protocol number, built either from a transport name or from a
 * number checked to fit 0–255. Equality and hashing use the type and the number.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class ProtocolIpFttMatch extends FlowTopTalkersMatch {

    private final int protocol;

    public ProtocolIpFttMatch(String udpOrTcp) {
        super(Type.IP_FTT_PROTOCOL);
        // Case-sensitive: only "udp" maps to 17, the IP protocol number of UDP, while any other
        // string, "UDP" included, becomes 6 for TCP, and null throws NullPointerException.
        if (udpOrTcp.equals("udp")) {
            protocol = 17;
        } else { //default is tcp
            protocol = 6;
        }
    }

    public ProtocolIpFttMatch(int protocol) {
        super(Type.IP_FTT_PROTOCOL);
        // 0–255 is the range of the one-byte IP protocol field.
        if (protocol >= 0 && protocol <= 255) {
            this.protocol = protocol;
        } else {
            throw new IllegalArgumentException("minByteNum is not in range");
        }
    }

    public int getProtocol() {
        return protocol;
    }

    @Override
    public String toString() {
        return "ProtocolIpFttMatch[Type=" + getType() + ",protocol=" + protocol + "]";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ProtocolIpFttMatch)) return false;
        ProtocolIpFttMatch other = (ProtocolIpFttMatch) obj;
        return getType().equals(other.getType()) && protocol == other.protocol;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getType()) ^ Objects.hashCode(protocol);
    }
}
