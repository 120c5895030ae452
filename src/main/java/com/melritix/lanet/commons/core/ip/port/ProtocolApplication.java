/*
 * Immutable value that pairs an IP protocol with an optional port number and a flag choosing which
 * port-validity rule applies. The constructor rejects a null protocol, and rejects a null port
 * whenever isPortValid holds. equals, hashCode and compareTo use the same three fields. Ordering
 * is by protocol value, then by port with null first, then by the flag with false first.
 */
package com.melritix.lanet.commons.core.ip.port;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.ip.IpProtocol;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * e.g.- TCP to 80
 *
 */
@Immutable
public final class ProtocolApplication implements Comparable<ProtocolApplication>, Serializable {

    private final IpProtocol l4Protocol;
    private final Integer port;
    private final boolean netflowPorts;

    
    public ProtocolApplication(IpProtocol l4Protocol, Integer port, boolean netflowPorts) {
        ValidationUtils.checkNull(l4Protocol);
        
        this.l4Protocol = l4Protocol;
        this.port = port;
        this.netflowPorts = netflowPorts;
        
        // With the flag set, isPortValid is false for a null port, so this throws only for TCP,
        // UDP or DCCP without the flag.
        if (isPortValid() && port == null) {
            throw new IllegalArgumentException("port cannot be null for the specified protocol");
        }
    }

    public IpProtocol getL4Protocol() {
        return l4Protocol;
    }
    
    public Integer getPort() {
        return port;
    }

    public boolean isPortValid() {
        
        // With the flag set, the port must be present and pass isValidPort. Without it, the result
        // depends only on the protocol, never on the port value.
        if (netflowPorts) {
            return port != null && isValidPort(l4Protocol.getValue(), port);
        }
        
        if (l4Protocol.getStandardIpProtocol() != null) {
            StandardIpProtocol standardIpProtocol = l4Protocol.getStandardIpProtocol();
            if (standardIpProtocol == StandardIpProtocol.TCP
                || standardIpProtocol == StandardIpProtocol.UDP
                || standardIpProtocol == StandardIpProtocol.DCCP) {
                return true;
            }
        }
        
        return false;
    }
    
    public static boolean isValidPort(int protocol, int port) {
        // && binds tighter than ||: TCP or UDP need a port above zero, ICMP or IPv6-ICMP need any
        // non-zero value, and other protocols give false. Example: ICMP with -3 is true, TCP with
        // 0 is false.
        return (protocol == StandardIpProtocol.TCP.getValue()
            || protocol == StandardIpProtocol.UDP.getValue())
            && port > 0
            || (protocol == StandardIpProtocol.ICMP.getValue()
            || protocol == StandardIpProtocol.IPV6_ICMP.getValue())
            && port != 0;
    }
    
    
    @Override
    public boolean equals(Object obj) {
        
        if(obj == null || !getClass().equals(obj.getClass())) return false;
        
        ProtocolApplication other = (ProtocolApplication) obj;
        return l4Protocol.equals(other.getL4Protocol())
            && Objects.equals(port, other.getPort())
            && netflowPorts == other.netflowPorts;
    }
    

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 11 * hash + (this.l4Protocol != null ? this.l4Protocol.hashCode() : 0);
        hash = 11 * hash + (this.port != null ? this.port.hashCode() : 0);
        hash = 11 * hash + (this.netflowPorts ? 1 : 0);
        return hash;
    }
    

    @Override
    public int compareTo(ProtocolApplication o) {
        if(o == null) return 1;
        final ProtocolApplication other = (ProtocolApplication) o;
        // The protocol value decides first; ports are compared only within the same protocol.
        if(this.l4Protocol.getValue() != other.getL4Protocol().getValue()) {
            if(this.l4Protocol.getValue() > other.getL4Protocol().getValue()) return 1;
            else return -1;
        }
        if(!Objects.equals(port, other.getPort())) {
            // a null port sorts before any set port
            if(port != null) return other.getPort() != null ? port.compareTo(other.getPort()) : 1;
            else return -1;
        }
        
        // An instance without the flag sorts before one with it.
        if (this.netflowPorts != other.netflowPorts) {
            if (this.netflowPorts) return 1;
            else return -1;
        }
        
        return 0;
    }    
    
}
