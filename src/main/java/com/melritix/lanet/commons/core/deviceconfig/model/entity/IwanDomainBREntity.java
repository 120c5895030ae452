/*
 * Holds the border-router settings of an IWAN domain: source interface, collector address and
 * port, password, master location, and a set of interface-to-path pairs. Fields are final.
 * addInterfaceToPath and removeInterfaceToPath return the same instance when the set would not
 * change, and otherwise a copy with the edited set. toPrettyString renders the values as an
 * indented border block followed by one interface line per pair. equals and hashCode cover all six
 * fields.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.lanet.common.domain.ip.Ipv4Address;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Border router settings of an iwan domain, e.g.:
 * <pre>
 * border
 *   source-interface Loopback0
 *   master <location>
 *   collector 203.0.113.10 port 8080
 *   password <password>
 * interface Vlan20 lan
 * </pre>
 */
@Immutable
public class IwanDomainBREntity implements Serializable {

    private final String sourceInterface;
    private final Ipv4Address collectorIp;
    private final Integer collectorPort;
    private final String masterLocation;

    /**
     * Each pair is (interface name, path); as a set it holds a given pair at most once.
     */
    private final ImmutableSet<ImmutablePair<String,String>> interfacePathPairs;
    private final String password;

    public IwanDomainBREntity(String sourceInterface,
                              Ipv4Address collectorIp,
                              Integer collectorPort,
                              String password,
                              String masterLocation,
                              Set<ImmutablePair<String,String>> interfacePathPairs) {
        // No field is checked for null; only a null pair set is replaced.
        this.sourceInterface = sourceInterface;
        this.collectorIp = collectorIp;
        this.collectorPort = collectorPort;
        this.password = password;
        this.masterLocation = masterLocation;
        // A null argument is swapped for an empty list before conversion, so no pairs are stored
        // for it.
        this.interfacePathPairs = CollectionUtils.toImmutableSet(interfacePathPairs != null ? interfacePathPairs : new ArrayList<ImmutablePair<String, String>>());
    }


    public IwanDomainBREntity removeInterfaceToPath(String interfaceName, String path) {
        ImmutablePair<String, String> interfacePathKey = ImmutablePair.makePair(interfaceName, path);
        if (!interfacePathPairs.contains(interfacePathKey)) {
            // not present
            return this;
        }

        // The stored set is immutable, so removal edits a HashSet copy; for example, removing
        // ("Vlan20", "lan") from a set holding only that pair gives an entity with no interface
        // lines.
        Set<ImmutablePair<String, String>> mutable = new HashSet<>(this.interfacePathPairs);
        mutable.remove(interfacePathKey);
        return new IwanDomainBREntity(
                this.sourceInterface,
                this.collectorIp,
                this.collectorPort,
                this.password,
                this.masterLocation,
                mutable);
    }

    public IwanDomainBREntity addInterfaceToPath(String interfaceName, String path) {
        ImmutablePair<String, String> interfacePathKey = ImmutablePair.makePair(interfaceName, path);

        if (interfacePathPairs.contains(interfacePathKey)) {
            // already present
            return this;
        }

        // The edited copy goes through the constructor, which makes a new immutable set; all other
        // fields carry over unchanged.
        Set<ImmutablePair<String, String>> mutable = new HashSet<>(this.interfacePathPairs);
        mutable.add(interfacePathKey);
        return new IwanDomainBREntity(
            this.sourceInterface,
            this.collectorIp,
            this.collectorPort,
            this.password,
            this.masterLocation,
            mutable);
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

    public String getMasterLocation() {
        return masterLocation;
    }

    public ImmutableSet<ImmutablePair<String, String>> getInterfacePathPairs() {
        return interfacePathPairs;
    }

    public String toPrettyString() {
        final String tab = "  ";
        StringBuilder sb = new StringBuilder();
        sb.append("border").append("\n");
        sb.append(tab).append("source-interface ").append(sourceInterface).append("\n");
        sb.append(tab).append("master ").append(masterLocation).append("\n");
        sb.append(tab).append("collector ").append(collectorIp).append(" port ").append(collectorPort).append("\n");
        // The password line is left out when password is null, while other null fields print as
        // the text "null".
        if (password != null) {
            sb.append(tab).append("password ").append(password).append("\n");
        }

        for (ImmutablePair<String, String> k : interfacePathPairs) {
            // Interface lines are not indented and follow the set's iteration order; the pair
            // ("Vlan20", "lan") prints as "interface Vlan20 lan".
            sb.append("interface ").append(k.getFirst()).append(" ").append(k.getSecond()).append("\n");
        }

        return sb.toString();
    }

    @Override
    public String toString() {
        return "IwanDomainBREntity[" +
                 "sourceInterface=" + sourceInterface +
                ", collectorIp=" + collectorIp +
                ", collectorPort=" + collectorPort +
                ", password=" + password +
                ", masterLocation=" + masterLocation +
                ", interfacePathPairs=" + interfacePathPairs +
                ']';
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof IwanDomainBREntity)) {
            return false;
        }
        final IwanDomainBREntity other = (IwanDomainBREntity) o;
        // Uses instanceof rather than a class check, so an instance of a subclass can equal this
        // one.
        return Objects.equals(sourceInterface, other.sourceInterface) &&
               Objects.equals(collectorIp, other.collectorIp) &&
               Objects.equals(collectorPort, other.collectorPort) &&
               Objects.equals(password, other.password) &&
               Objects.equals(masterLocation, other.masterLocation) &&
               Objects.equals(interfacePathPairs, other.interfacePathPairs);
    }

    @Override
    public int hashCode() {
        // XOR of the six field hashes, with null fields counting as 0, over the same fields equals
        // compares.
        return Objects.hashCode(sourceInterface)^
               Objects.hashCode(collectorIp)^
               Objects.hashCode(collectorPort)^
               Objects.hashCode(password)^
               Objects.hashCode(masterLocation)^
               Objects.hashCode(interfacePathPairs);
    }
}
