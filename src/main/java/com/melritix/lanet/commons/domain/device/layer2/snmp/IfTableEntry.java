/*
 * Captures one interface row: index, description, numeric type, speed, admin and operational up
 * flags and output octet count. The raw type number is kept and turned into InterfaceType only on
 * request. equals and hashCode use every field, so two snapshots of one interface are equal only
 * when nothing changed, including the counter.
 */
package com.melritix.lanet.commons.domain.device.layer2.snmp;

import com.melritix.lanet.commons.domain.device.InterfaceType;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class IfTableEntry implements IfIndexKeyed, Serializable {

    private final int ifIndex;
    private final String description;
    private final int type;
    private final long speed;
    private final boolean isAdminStatus;
    private final boolean isOperStatus;
    private final long outputOctet;

    public IfTableEntry(int ifIndex, String description,
                        int type, long speed,
                        boolean isAdminStatus, boolean isOperStatus, long outputOctet) {
        this.ifIndex = ifIndex;
        this.description = description;
        this.type = type;
        this.speed = speed;
        this.isAdminStatus = isAdminStatus;
        this.isOperStatus = isOperStatus;
        this.outputOctet = outputOctet;
    }

    @Override
    public int getIfIndex() {
        return ifIndex;
    }

    public String getDescription() {
        return description;
    }

    public int getType() {
        return type;
    }

    public InterfaceType getInterfaceType() {
        // Unknown type numbers make getEnumForIndex throw IllegalArgumentException, which is
        // caught and turned into null, so callers must handle a null type rather than an
        // exception.
        try {
            return InterfaceType.getEnumForIndex(type);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public long getSpeed() {
        return speed;
    }

    public boolean isAdminStatus() {
        return this.isAdminStatus;
    }

    public boolean isOperStatus() {
        return this.isOperStatus;
    }

    public long getOutputOctet() {
        return outputOctet;
    }

    @Override
    public String toString() {
        return "IfTableEntry [ifIndex=" + ifIndex +
                ", description=" + description +
                ", type=" + type +
                ", speed=" + speed +
                ", isAdminStatus=" + isAdminStatus +
                ", isOperStatus=" + isOperStatus +
                ", outputOctet=" + outputOctet +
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
        final IfTableEntry other = (IfTableEntry) obj;
        // Output octets are part of equality, so the same interface read twice with traffic in
        // between gives unequal entries.
        return (this.getIfIndex() == other.getIfIndex())
                && (Objects.equals(this.getDescription(), other.getDescription()))
                && (this.getType() == other.getType())
                && (this.getSpeed() == other.getSpeed())
                && (this.isAdminStatus() == other.isAdminStatus())
                && (this.isOperStatus() == other.isOperStatus())
                && (this.getOutputOctet() == other.getOutputOctet());
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 97 * hash + ifIndex;
        hash = 97 * hash + Objects.hashCode(description);
        hash = 97 * hash + type;
        // Folds the 64-bit speed into 32 bits by xoring its high and low halves: 10,000,000,000 is
        // 0x2540BE400, with high half 0x2 and low half 0x540BE400, giving 0x540BE402.
        hash = 97 * hash + (int) (speed ^ (speed >>> 32));
        // Booleans add 1 or 0, so otherwise identical up and down interfaces hash differently.
        hash = 97 * hash + (isAdminStatus ? 1 : 0);
        hash = 97 * hash + (isOperStatus ? 1 : 0);
        hash = 97 * hash + (int)(outputOctet ^ (outputOctet >>> 32));
        return hash;
    }
}
