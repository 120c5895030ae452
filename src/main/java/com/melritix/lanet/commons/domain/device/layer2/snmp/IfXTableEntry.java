/*
 * Holds extended interface data for one index: name, alias, connector-present flag and an optional
 * high-speed value. The five-argument constructor sets that speed as a nullable Long, and the
 * four-argument one leaves it null. equals and hashCode include it, so entries that differ only in
 * speed are distinct.
 */
package com.melritix.lanet.commons.domain.device.layer2.snmp;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class IfXTableEntry implements IfIndexKeyed {

    private final int ifIndex;
    private final String name;
    private final String alias;
    private final boolean isConnectorPresent;
    /**
     * Null means no speed was given; the getter returns it unchanged, so unboxing without a check
     * can throw NullPointerException.
     */
    private final Long ifHighSpeed;


    public IfXTableEntry(int ifIndex, String name, String alias, boolean isConnectorPresent) {
        // Passes null for the speed so that all field assignment happens in one constructor.
        this(ifIndex, name, alias, isConnectorPresent, null);
    }

    public IfXTableEntry(int ifIndex, String name, String alias, boolean isConnectorPresent, Long ifHighSpeed) {
        this.ifIndex = ifIndex;
        this.name = name;
        this.alias = alias;
        this.isConnectorPresent = isConnectorPresent;
        this.ifHighSpeed = ifHighSpeed;
    }

    @Override
    public int getIfIndex() {
        return ifIndex;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public boolean isConnectorPresent() {
        return isConnectorPresent;
    }

    public Long getIfHighSpeed() {
        return ifHighSpeed;
    }

    @Override
    public String toString() {
        return "IfXTableEntry [ifIndex=" + ifIndex +
                ", name=" + name +
                ", alias=" + alias +
                ", isConnectorPresent=" + isConnectorPresent +
                "]";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }
        final IfXTableEntry other = (IfXTableEntry) obj;
        // Objects.equals makes two absent speeds equal, while an absent and a present speed
        // differ.
        return (this.getIfIndex() == other.getIfIndex()) &&
                (Objects.equals(this.getName(), other.getName())) &&
                (Objects.equals(this.getAlias(), other.getAlias())) &&
                (this.isConnectorPresent() == other.isConnectorPresent()) &&
                Objects.equals(this.getIfHighSpeed(), other.getIfHighSpeed());
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 23 * hash + ifIndex;
        hash = 23 * hash + Objects.hashCode(name);
        hash = 23 * hash + Objects.hashCode(alias);
        hash = 23 * hash + (isConnectorPresent ? 1 : 0);
        // Objects.hashCode maps a null speed to 0.
        hash = 23 * hash + Objects.hashCode(ifHighSpeed);
        return hash;
    }
}
