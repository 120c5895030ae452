/*
 * Holds the hub master controller settings of a domain: source interface, collector address and
 * port, an optional password, a load-balance flag and the set of traffic class sequences.
 * toPrettyString writes an indented block of the hub's own settings and then appends each class
 * sequence's rendering, which in turn appends its match statements and their thresholds, so one
 * call renders the whole hub tree. equals and hashCode cover all six values, including the class
 * set.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.lanet.common.domain.ip.Ipv4Address;

import java.io.Serializable;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

@Immutable
public class IwanDomainMCHubEntity implements Serializable {
    private final String sourceInterface;
    private final Ipv4Address collectorIp;
    private final Integer collectorPort;
    private final boolean isLoadBalance;
    private final ImmutableSet<IwanDomainMCHubClassSequence> classesSet;
    private final String password;

    /**
     * The parameters put the password before isLoadBalance and classesSet, which differs from the
     * field order; a null class set becomes an empty set, so toPrettyString and equals never meet
     * null there.
     */
    public IwanDomainMCHubEntity(String sourceInterface, Ipv4Address collectorIp, Integer collectorPort, String password, boolean isLoadBalance, Set<IwanDomainMCHubClassSequence> classesSet) {
        this.sourceInterface = sourceInterface;
        this.collectorIp = collectorIp;
        this.collectorPort = collectorPort;
        this.isLoadBalance = isLoadBalance;
        this.classesSet = classesSet!=null ? CollectionUtils.toImmutableSet(classesSet):CollectionUtils.emptyImmutableSet();
        this.password = password;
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

    public boolean isLoadBalance() {
        return isLoadBalance;
    }

    public String getPassword() {
        return password;
    }

    public Set<IwanDomainMCHubClassSequence> getClassesSet() {
        return classesSet;
    }

    public String toPrettyString() {
        final String tab ="  ";
        final StringBuilder sb = new StringBuilder();
        sb.append("master hub").append("\n");
        sb.append(tab).append("source-interface ").append(sourceInterface).append("\n");
        sb.append(tab).append("collector ").append(collectorIp).append(" port ").append(collectorPort).append("\n");
        // The password line is written only when a password is set and the load-balance line only
        // when the flag is true; the other setting lines always appear and print null for a null
        // value.
        if (password !=null) {
            sb.append(tab).append("password ").append(password).append("\n");
        }
        if (isLoadBalance) {
            sb.append(tab).append("load-balance").append("\n");
        }
        // Class blocks are appended without the two-space indent used for the hub's own lines.
        for (final IwanDomainMCHubClassSequence k : classesSet) {
            sb.append(k.toPrettyString());
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return "IwanDomainMCHubEntity[" +
                "sourceInterface="+sourceInterface+
                ", collectorIp="+collectorIp+
                ", collectorPort="+collectorPort+
                ", isLoadBalance="+isLoadBalance+
                ", password="+password+
                ", classesSet="+classesSet+
                "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof IwanDomainMCHubEntity))
            return false;

        final IwanDomainMCHubEntity fe = (IwanDomainMCHubEntity) o;
        return Objects.equals(sourceInterface, fe.sourceInterface) &&
                Objects.equals(collectorIp, fe.collectorIp) &&
                Objects.equals(collectorPort, fe.collectorPort) &&
                Objects.equals(password, fe.password) &&
                isLoadBalance == fe.isLoadBalance &&
                Objects.equals(classesSet, fe.classesSet);

    }

    @Override
    public int hashCode() {
        // The boolean adds 1 or 0 to the XOR, so two hubs that differ only in the load-balance
        // flag always get hashes that differ in the lowest bit.
        return Objects.hashCode(sourceInterface) ^ Objects.hashCode(collectorIp) ^ Objects.hashCode(collectorPort) ^ Objects.hashCode(password) ^ (isLoadBalance ? 1 : 0) ^ Objects.hashCode(classesSet);
    }
}
