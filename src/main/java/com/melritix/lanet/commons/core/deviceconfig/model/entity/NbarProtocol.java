/*
 * Immutable description of a classified protocol: a name, a Type, optional TCP and UDP port
 * entries, and lists of remapped TCP and UDP ports. Each setter returns this when the value is
 * unchanged and otherwise a new instance with one field replaced. The four RangeSet fields are
 * caches, built lazily while holding the lock on this. The "used" sets take the remapped ports
 * when any exist and fall back to the "original" sets built from the entries. equals and hashCode
 * cover only the six constructor values, never the caches.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.IntRangeSet;
import com.melritix.commons.collection.RangeSet;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class NbarProtocol implements Serializable {
    /**
     * One unmodifiable empty set, shared by every instance whose settings give no ports, so the
     * empty case allocates nothing.
     */
    private static final RangeSet<Integer> EMPTY_RANGE_SET = CollectionUtils.asUnmodifiableRangeSet((RangeSet) new IntRangeSet());
    private final String name;
    private final Type type;
    private final NbarProtocolEntry tcpSettings;
    private final NbarProtocolEntry udpSettings;
    private final ImmutableList<Integer> remappedTcpPorts;
    private final ImmutableList<Integer> remappedUdpPorts;
    /**
     * These four fields are not final because they are derived on first request. Null means not
     * yet computed. They are read and written only inside synchronized(this) blocks, and a
     * setter's new instance starts with all four null.
     */
    private RangeSet<Integer> originalTcpPorts;
    private RangeSet<Integer> originalUdpPorts;
    private RangeSet<Integer> usedTcpPorts;
    private RangeSet<Integer> usedUdpPorts;

    /**
     * name, type and both remapped lists are required, and a null among them throws
     * IllegalArgumentException. tcpSettings and udpSettings may be null, meaning that transport
     * has no entry. The lists are stored through CollectionUtils.toImmutableList, which types them
     * as ImmutableList.
     */
    public NbarProtocol(String name, Type type, NbarProtocolEntry tcpSettings, NbarProtocolEntry udpSettings, List<Integer> remappedTcpPorts, List<Integer> remappedUdpPorts) {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        } else if (type == null) {
            throw new IllegalArgumentException("type is null");
        } else if (remappedTcpPorts == null) {
            throw new IllegalArgumentException("remappedTcpPorts is null");
        } else if (remappedUdpPorts == null) {
            throw new IllegalArgumentException("remappedUdpPorts is null");
        } else {
            this.type = type;
            this.name = name;
            this.tcpSettings = tcpSettings;
            this.udpSettings = udpSettings;
            this.remappedTcpPorts = CollectionUtils.toImmutableList(remappedTcpPorts);
            this.remappedUdpPorts = CollectionUtils.toImmutableList(remappedUdpPorts);
        }
    }

    public String getName() {
        return this.name;
    }

    /**
     * Compares with Objects.equals and returns this on a match. Otherwise it builds a new
     * instance, so setName(null) on a named protocol reaches the constructor and throws
     * IllegalArgumentException.
     */
    public NbarProtocol setName(String name) {
        return Objects.equals(this.name, name)?this:new NbarProtocol(name, this.type, this.tcpSettings, this.udpSettings, this.remappedTcpPorts, this.remappedUdpPorts);
    }

    public Type getType() {
        return this.type;
    }

    public NbarProtocol setType(Type type) {
        return Objects.equals(this.type, type)?this:new NbarProtocol(this.name, type, this.tcpSettings, this.udpSettings, this.remappedTcpPorts, this.remappedUdpPorts);
    }

    public boolean isBuiltIn() {
        return this.type.isBuiltIn();
    }

    public boolean isPredefined() {
        return this.type.isPredefined();
    }

    /**
     * A predefined type counts as defined even with no settings. Any other type needs at least one
     * entry or one remapped port. For example, USER_DEFINED with both entries null and both lists
     * empty gives false, and adding remapped TCP port 8080 makes it true.
     */
    public boolean isDefined() {
        return this.isPredefined() || this.tcpSettings != null || this.udpSettings != null || !this.remappedTcpPorts.isEmpty() || !this.remappedUdpPorts.isEmpty();
    }

    public NbarProtocolEntry getTcpSettings() {
        return this.tcpSettings;
    }

    public NbarProtocol setTcpSettings(NbarProtocolEntry tcpSettings) {
        return Objects.equals(this.tcpSettings, tcpSettings)?this:new NbarProtocol(this.name, this.type, tcpSettings, this.udpSettings, this.remappedTcpPorts, this.remappedUdpPorts);
    }

    public NbarProtocolEntry getUdpSettings() {
        return this.udpSettings;
    }

    public NbarProtocol setUdpSettings(NbarProtocolEntry udpSettings) {
        return Objects.equals(this.udpSettings, udpSettings)?this:new NbarProtocol(this.name, this.type, this.tcpSettings, udpSettings, this.remappedTcpPorts, this.remappedUdpPorts);
    }

    public List<Integer> getRemappedTcpPorts() {
        return this.remappedTcpPorts;
    }

    /**
     * The stored ImmutableList is compared to the argument with Objects.equals, so an equal list
     * keeps this. A null argument never equals the non-null field, so it goes to the constructor
     * and throws IllegalArgumentException.
     */
    public NbarProtocol setRemappedTcpPorts(List<Integer> remappedTcpPorts) {
        return Objects.equals(this.remappedTcpPorts, remappedTcpPorts)?this:new NbarProtocol(this.name, this.type, this.tcpSettings, this.udpSettings, remappedTcpPorts, this.remappedUdpPorts);
    }

    public List<Integer> getRemappedUdpPorts() {
        return this.remappedUdpPorts;
    }

    public NbarProtocol setRemappedUdpPorts(List<Integer> remappedUdpPorts) {
        return Objects.equals(this.remappedUdpPorts, remappedUdpPorts)?this:new NbarProtocol(this.name, this.type, this.tcpSettings, this.udpSettings, this.remappedTcpPorts, remappedUdpPorts);
    }

    /**
     * Builds the set once, from the entry's single ports plus its range from getFrom to getTo. For
     * example, ports [80, 443] with range 8000 to 8010 give one set holding 80, 443 and that span.
     * The result is wrapped unmodifiable before it is cached, so callers cannot change the shared
     * cache.
     */
    public RangeSet<Integer> getOriginalTcpPorts() {
        synchronized(this) {
            if (this.originalTcpPorts == null) {
                // An entry that exists but has no ports and no range takes the shared empty set,
                // the same as a null entry.
                if (this.tcpSettings != null && (!this.tcpSettings.getPorts().isEmpty() || this.tcpSettings.getPortRange() != null)) {
                    this.originalTcpPorts = (RangeSet) new IntRangeSet();
                    this.originalTcpPorts.addAll(this.tcpSettings.getPorts());
                    PortRange portRange = this.tcpSettings.getPortRange();
                    if (portRange != null) {
                        this.originalTcpPorts.addRange(Integer.valueOf(portRange.getFrom()), Integer.valueOf(portRange.getTo()));
                    }

                    // The field is reassigned to the unmodifiable view, so the mutable IntRangeSet
                    // is reachable only during this block.
                    this.originalTcpPorts = CollectionUtils.asUnmodifiableRangeSet(this.originalTcpPorts);
                } else {
                    this.originalTcpPorts = EMPTY_RANGE_SET;
                }
            }

            return this.originalTcpPorts;
        }
    }

    /**
     * UDP counterpart of getOriginalTcpPorts, built from udpSettings under the same lock.
     */
    public RangeSet<Integer> getOriginalUdpPorts() {
        synchronized(this) {
            if (this.originalUdpPorts == null) {
                if (this.udpSettings != null && (!this.udpSettings.getPorts().isEmpty() || this.udpSettings.getPortRange() != null)) {
                    this.originalUdpPorts = (RangeSet) new IntRangeSet();
                    this.originalUdpPorts.addAll(this.udpSettings.getPorts());
                    PortRange portRange = this.udpSettings.getPortRange();
                    if (portRange != null) {
                        this.originalUdpPorts.addRange(Integer.valueOf(portRange.getFrom()), Integer.valueOf(portRange.getTo()));
                    }

                    this.originalUdpPorts = CollectionUtils.asUnmodifiableRangeSet(this.originalUdpPorts);
                } else {
                    this.originalUdpPorts = EMPTY_RANGE_SET;
                }
            }

            return this.originalUdpPorts;
        }
    }

    /**
     * Non-empty remapped ports replace the original ports entirely. Remapped [8080] over an entry
     * with port 80 gives {8080}, not {80, 8080}. With no remapped ports it delegates to
     * getOriginalTcpPorts, which locks this again; Java monitors are reentrant, so the nested lock
     * does not block.
     */
    public RangeSet<Integer> getUsedTcpPorts() {
        synchronized(this) {
            if (this.usedTcpPorts == null) {
                if (!this.remappedTcpPorts.isEmpty()) {
                    this.usedTcpPorts = (RangeSet) new IntRangeSet();
                    this.usedTcpPorts.addAll(this.remappedTcpPorts);
                    this.usedTcpPorts = CollectionUtils.asUnmodifiableRangeSet(this.usedTcpPorts);
                } else {
                    this.usedTcpPorts = this.getOriginalTcpPorts();
                }
            }

            return this.usedTcpPorts;
        }
    }

    /**
     * UDP counterpart of getUsedTcpPorts, preferring remappedUdpPorts and otherwise sharing the
     * cached original UDP set.
     */
    public RangeSet<Integer> getUsedUdpPorts() {
        synchronized(this) {
            if (this.usedUdpPorts == null) {
                if (!this.remappedUdpPorts.isEmpty()) {
                    this.usedUdpPorts = (RangeSet) new IntRangeSet();
                    this.usedUdpPorts.addAll(this.remappedUdpPorts);
                    this.usedUdpPorts = CollectionUtils.asUnmodifiableRangeSet(this.usedUdpPorts);
                } else {
                    this.usedUdpPorts = this.getOriginalUdpPorts();
                }
            }

            return this.usedUdpPorts;
        }
    }

    public String toString() {
        return "NbarProtocol[name=" + this.name + ",type=" + this.type + ",tcpSettings=" + this.tcpSettings + ",udpSettings=" + this.udpSettings + ",remappedTcpPorts=" + this.remappedTcpPorts + ",remappedUdpPorts=" + this.remappedUdpPorts + "]";
    }

    /**
     * Compares the six constructor values only. The lazy caches are derived from them and are
     * excluded.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof NbarProtocol)) {
            return false;
        } else {
            NbarProtocol np = (NbarProtocol)o;
            return Objects.equals(this.name, np.name) && Objects.equals(this.type, np.type) && Objects.equals(this.tcpSettings, np.tcpSettings) && Objects.equals(this.udpSettings, np.udpSettings) && Objects.equals(this.remappedTcpPorts, np.remappedTcpPorts) && Objects.equals(this.remappedUdpPorts, np.remappedUdpPorts);
        }
    }

    /**
     * XOR of the hashes of the same six fields that equals compares, so equal objects give equal
     * hashes.
     */
    public int hashCode() {
        return Objects.hashCode(this.name) ^ Objects.hashCode(this.type) ^ Objects.hashCode(this.tcpSettings) ^ Objects.hashCode(this.udpSettings) ^ Objects.hashCode(this.remappedTcpPorts) ^ Objects.hashCode(this.remappedUdpPorts);
    }

    /**
     * Two flags per constant: BUILT_IN_PREDEFINED sets both, BUILT_IN_CUSTOM only builtIn, and
     * USER_DEFINED neither. No constant is predefined without also being built in.
     */
    public static enum Type {
        BUILT_IN_PREDEFINED(true, true),
        BUILT_IN_CUSTOM(true, false),
        USER_DEFINED(false, false);

        private final boolean builtIn;
        private final boolean predefined;

        private Type(boolean builtIn, boolean predefined) {
            this.builtIn = builtIn;
            this.predefined = predefined;
        }

        public boolean isBuiltIn() {
            return this.builtIn;
        }

        public boolean isPredefined() {
            return this.predefined;
        }
    }
}
