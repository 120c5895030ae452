/*
 * Defines a custom NBAR protocol by name, TCP flag, port direction, an optional start/end port
 * range and a list of port numbers. Both constructors check name and direction, and they require
 * the range bounds to be both set or both null; the shorter one starts with an empty port list.
 * Every change returns an instance built by the six-argument constructor, so the same checks run
 * again, while setTcp and setRange return this when nothing differs. The nested Direction enum
 * supplies display labels for the three direction choices.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.Labeled;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Immutable entity that represents an custom protocol definition for NBAR.
 */
@Immutable
public final class IpNbarCustom implements Serializable {

    private final String name;

    private final boolean tcp;

    private final Direction direction;

    /**
     * Optional start of the port range; it is null exactly when endRange is null, as both
     * constructors enforce.
     */
    private final Integer startRange;

    private final Integer endRange;

    private final ImmutableList<Integer> portNumbers;

    public IpNbarCustom(String name, boolean tcp, Direction direction, Integer startRange, Integer endRange, List<Integer> portNumbers) {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        if (direction == null) {
            throw new IllegalArgumentException("direction is null");
        }
        if (portNumbers == null) {
            throw new IllegalArgumentException("portNumbers is null");
        }
        // Rejects a half-open range: (10, null) or (null, 20) throws, while (null, null) means no
        // range and (10, 20) is kept.
        if ((startRange != null && endRange == null) || (startRange == null && endRange != null)) {
            throw new IllegalArgumentException("startRange and endRange must be both non-null or both null");
        }
        this.name = name;
        this.tcp = tcp;
        this.direction = direction;
        this.startRange = startRange;
        this.endRange = endRange;
        this.portNumbers = CollectionUtils.toImmutableList(portNumbers);
    }

    public IpNbarCustom(String name, boolean tcp, Direction direction, Integer startRange, Integer endRange) {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        if (direction == null) {
            throw new IllegalArgumentException("direction is null");
        }
        if ((startRange != null && endRange == null) || (startRange == null && endRange != null)) {
            throw new IllegalArgumentException("startRange and endRange must be both non-null or both null");
        }
        this.name = name;
        this.tcp = tcp;
        this.direction = direction;
        this.startRange = startRange;
        this.endRange = endRange;
        this.portNumbers = CollectionUtils.emptyImmutableList();
    }

    public String getName() {
        return name;
    }

    public boolean isTcp() {
        return tcp;
    }

    public Direction getDirection() {
        return direction;
    }

    public Integer getStartRange() {
        return startRange;
    }

    public Integer getEndRange() {
        return endRange;
    }

    public List<Integer> getPortNumbers() {
        return portNumbers;
    }

    /**
     * Each call builds and returns a new instance whose list comes from
     * CollectionUtils.immutableAdd; a null number throws before that.
     */
    public IpNbarCustom addPortNumber(Integer portNumber) {
        if (portNumber == null) {
            throw new IllegalArgumentException("portNumber is null");
        }
        List<Integer> portNumbers = CollectionUtils.immutableAdd(this.portNumbers, portNumber);
        return new IpNbarCustom(name, tcp, direction, startRange, endRange, portNumbers);
    }

    public IpNbarCustom setTcp(boolean tcp) {
        if (this.tcp == tcp) {
            return this;
        }
        // Carries the current port list and range into the new instance, changing only the TCP
        // flag.
        return new IpNbarCustom(name, tcp, direction, startRange, endRange, portNumbers);
    }

    /**
     * Set the port range.  Either both parameters must be non-null, or both must be null.
     * @param startRange the starting port number
     * @param endRange the ending port number
     * @return a new IpNbarCustom, or this instance if the parameters are identical
     */
    public IpNbarCustom setRange(Integer startRange, Integer endRange) {
        // Returns this only when both bounds equal the current ones. Otherwise the new pair passes
        // through the constructor, so setRange(5, null) throws IllegalArgumentException.
        if (Objects.equals(this.startRange, startRange) && Objects.equals(this.endRange, endRange)) {
            return this;
        }
        return new IpNbarCustom(name, tcp, direction, startRange, endRange, portNumbers);
    }

    @Override
    public String toString() {
        return "IpNbarCustom[name=" + name + ",tcp=" + tcp + ",direction=" + direction + ",startRange=" + startRange + ",endRange=" + endRange
            + ",portNumbers=" + portNumbers + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IpNbarCustom)) {
            return false;
        }
        IpNbarCustom inc = (IpNbarCustom) o;
        // name is compared without a null guard because both constructors reject a null name;
        // every other field must match as well.
        return name.equals(inc.name)
            && tcp == inc.tcp
            && Objects.equals(direction, inc.direction)
            && Objects.equals(startRange, inc.startRange)
            && Objects.equals(endRange, inc.endRange)
            && Objects.equals(portNumbers, inc.portNumbers);
    }

    @Override
    public int hashCode() {
        // XORs the object hashes and then flips the lowest bit when tcp is true, so two instances
        // that differ only in tcp get different hashes.
        return (Objects.hashCode(name) ^ Objects.hashCode(direction) ^ Objects.hashCode(startRange) ^ Objects.hashCode(endRange) ^ Objects
            .hashCode(portNumbers)) ^ (tcp ? 1 : 0);
    }

    /**
     * Enumeration that represents a port number set direction.
     */
    public enum Direction implements Labeled {

        SOURCE("Source"),
        DESTINATION("Destination"),
        SOURCE_AND_DESTINATION("Source and destination");

        /**
         * Label returned by getDisplayName, set per constant; for example, SOURCE_AND_DESTINATION
         * shows as "Source and destination".
         */
        private final String displayName;

        private Direction(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }
    }
}
