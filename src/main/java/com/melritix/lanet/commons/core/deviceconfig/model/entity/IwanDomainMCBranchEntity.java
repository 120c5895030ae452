/*
 * Holds the branch master controller settings of a domain: source interface, collector address and
 * port, an optional password and the hub location, all fixed at construction. toPrettyString turns
 * them into an indented block that the domain entity appends after its hub and border router
 * blocks, while equals and hashCode compare all five values.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.lanet.common.domain.ip.Ipv4Address;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class IwanDomainMCBranchEntity implements Serializable {
    private final String sourceInterface;
    private final Ipv4Address collectorIp;
    private final Integer collectorPort;
    private final Ipv4Address hubLocation;
    private final String password;

    /**
     * Password comes before hubLocation in the parameter list although it follows it in the field
     * list, so callers must pass the password fourth and the hub location fifth.
     */
    public IwanDomainMCBranchEntity(String sourceInterface, Ipv4Address collectorIp, Integer collectorPort, String password, Ipv4Address hubLocation) {
        this.sourceInterface = sourceInterface;
        this.collectorIp = collectorIp;
        this.collectorPort = collectorPort;
        this.password = password;
        this.hubLocation = hubLocation;
    }

    public String getSourceInterface() {
        return sourceInterface;
    }

    public Ipv4Address getCollectorIp() {
        return collectorIp;
    }

    public Integer getCollectorPort() {
        return collectorPort;
    }

    public String getPassword() {
        return password;
    }

    public String toPrettyString() {
        final String tab = "  ";
        final StringBuilder sb = new StringBuilder();
        sb.append("master branch").append("\n");
        sb.append(tab).append("source-interface ").append(sourceInterface).append("\n");
        sb.append(tab).append("hub ").append(hubLocation).append("\n");
        sb.append(tab).append("collector ").append(collectorIp).append(" port ").append(collectorPort).append("\n");
        if (password !=null) {
            sb.append(tab).append("password ").append(password).append("\n");
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return "IwanDomainMCBranchEntity[" +
                "sourceInterface="+sourceInterface+
                ", collectorIp="+collectorIp+
                ", collectorPort="+collectorPort+
                ", password="+password+
                ", hubLocation="+hubLocation+
                "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof IwanDomainMCBranchEntity))
            return false;

        final IwanDomainMCBranchEntity fe = (IwanDomainMCBranchEntity) o;
        return Objects.equals(sourceInterface, fe.sourceInterface) &&
            Objects.equals(collectorIp, fe.collectorIp) &&
            Objects.equals(collectorPort, fe.collectorPort) &&
            Objects.equals(password, fe.password) &&
            Objects.equals(hubLocation, fe.hubLocation);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(sourceInterface) ^ Objects.hashCode(collectorIp) ^ Objects.hashCode(collectorPort)
                ^ Objects.hashCode(password) ^ Objects.hashCode(hubLocation);
    }
    
    public Ipv4Address getHubLocation() {
		return hubLocation;
	}
}
