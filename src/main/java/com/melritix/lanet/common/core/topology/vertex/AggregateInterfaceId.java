/*
 * Extends an interface identifier with an interface type and an ordered, read-only set of member
 * identifiers, so one id can stand for an aggregate of others. The shorter constructors all pass
 * their values to the four-argument one, which copies the given set into its own unmodifiable
 * LinkedHashSet. Equality, ordering and the cached hash all come from InterfaceId, so the type and
 * the member set affect only the getters, isAggregateInterface and toString.
 */
package com.melritix.lanet.common.core.topology.vertex;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.core.topology.vertex.InterfaceType;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * An immutable identifier for the Network interface object.
 */
@Immutable
public class AggregateInterfaceId extends InterfaceId {

    /**
     * Set to InterfaceType.GENERIC by the constructors that take no type argument.
     */
    private final InterfaceType type;
    // Use LinkedHashSet to preserve insertion order
    private final Set<AggregateInterfaceId> aggregateInterfaces;
    /**
     * Computed once from InterfaceId's hashCode after super has run, and returned by hashCode
     * without recomputation.
     */
    private final int hashCode;

    /**
     * Constructs a new Aggregate Interface. This aggregate interface has no aggregated interface.
     * @param deviceSerial the device serial
     * @param interfaceName the interface name
     */
    public AggregateInterfaceId(final DeviceSerial deviceSerial,
            final String interfaceName) {
        this(deviceSerial, interfaceName, InterfaceType.GENERIC, Collections
                .unmodifiableSet(new HashSet<>()));
    }

    /**
     * Constructs a new Aggregate Interface. This aggregate interface has no aggregated interface.
     * @param interfaceId the interface id
     */
    public AggregateInterfaceId(final InterfaceId interfaceId) {
        // Copies only the device serial and interface name. If the argument is itself an
        // AggregateInterfaceId, its type and members are not carried over. A null argument fails
        // with a NullPointerException when getDeviceSerial is called on it.
        this(interfaceId.getDeviceSerial(), interfaceId.getInterfaceName(),
                InterfaceType.GENERIC, Collections
                        .unmodifiableSet(new HashSet<>()));
    }

    public AggregateInterfaceId(final DeviceSerial deviceSerial,
            final String interfaceName, final InterfaceType type) {
        this(deviceSerial, interfaceName, type, Collections
                .unmodifiableSet(new HashSet<>()));
    }

    public AggregateInterfaceId(final DeviceSerial deviceSerial,
            final String interfaceName, final InterfaceType type,
            final Set<AggregateInterfaceId> aggregateInterfaces) {
        super(deviceSerial, interfaceName);

        ValidationUtils.checkNull(type);
        ValidationUtils.checkNull(aggregateInterfaces);

        this.type = type;
        // The copy iterates in whatever order the caller's set iterates in: a LinkedHashSet keeps
        // its insertion order, while a HashSet gives its own order. Later changes to the caller's
        // set do not reach this copy, and add or remove on the set returned by the getter throws
        // UnsupportedOperationException.
        this.aggregateInterfaces = Collections
                .unmodifiableSet(new LinkedHashSet<>(aggregateInterfaces));
        this.hashCode = super.hashCode();

    }

    /**
     * True only when at least one member was supplied; the constructors that take no set argument
     * always yield false.
     */
    public boolean isAggregateInterface() {
        return aggregateInterfaces.size() > 0;
    }

    /**
     * @return the type
     */
    public InterfaceType getType() {
        return type;
    }

    /**
     * @return the set of aggregated interfaces
     */
    public Set<AggregateInterfaceId> getAggregateInterfaces() {
        return aggregateInterfaces;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object obj) {
        // Type and members are not compared, so two ids with the same InterfaceId fields but
        // different member sets are equal.
        return super.equals(obj);
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return hashCode;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder string = new StringBuilder();

        string.append("AggregateInterfaceId[deviceSerial=").append(
                getDeviceSerial().getSerialString()).append(",interfaceName=")
                .append(getInterfaceName()).append(",type=").append(type)
                .append(",Aggregated Interfaces=(");

        Iterator<AggregateInterfaceId> iterator = aggregateInterfaces
                .iterator();

        // Each member is written with its own toString, with commas between members and none after
        // the last. No members give "=()]"; two members give "(m1,m2)]".
        while (iterator.hasNext()) {
            string.append(iterator.next());
            if (iterator.hasNext()) {
                string.append(",");
            }
        }

        string.append(")]");

        return string.toString();
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(InterfaceId o) {
        // Ordering, like equality, ignores the type and the members.
        return super.compareTo(o);
    }

}
