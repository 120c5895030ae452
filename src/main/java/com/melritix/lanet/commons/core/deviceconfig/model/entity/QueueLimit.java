/*
 * Models a queue limit as an integer amount paired with a Unit, where each unit carries a display
 * label and read and write command tokens. Instances are not changed after construction: setValue
 * and setUnit build a new QueueLimit, so callers must keep the returned object.
 * getUnitByReadString maps a token read back to its Unit, which can then be passed with a value to
 * the constructor.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.util.Labeled;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class QueueLimit implements Serializable {

    public enum Unit implements Labeled {
        PACKETS("Packets", "packets", "packets"),
        BYTES("Bytes", "bytes", "bytes"),
        KBYTES("Kilobytes", "kbytes", "kbytes"),
        MBYTES("Megabytes", "mbytes", "mbytes"),
        MS("Milliseconds", "ms", "ms"),
        US("Microseconds", "us", "us"),
        PERCENT("Percent", "percent", "percent");

        private final String label;
        private final String readCommand;
        private final String writeCommand;

        Unit(String label, String readCommand, String writeCommand) {
            this.label = label;
            this.readCommand = readCommand;
            this.writeCommand = writeCommand;
        }

        @Override
        public String getDisplayName() {
            return label;
        }

        public String getReadCommand() {
            return readCommand;
        }

        public String getWriteCommand() {
            return writeCommand;
        }

        /**
         * Scans every unit and compares readCommand exactly, including case. For example, "ms"
         * gives MS, but "MS", an unlisted token or null gives null, so callers must check the
         * result before passing it to the constructor, which rejects a null unit.
         */
        public static Unit getUnitByReadString(String string) {
            for (Unit u : Unit.values()) {
                if (u.readCommand.equals(string)) {
                    return u;
                }
            }
            return null;
        }
    }

    private int value;
    private Unit unit;

    public QueueLimit(int value, Unit unit) {
        // Rejecting a null unit here keeps getUnit non-null, which lets equals compare units by
        // identity.
        if(unit == null) throw new IllegalArgumentException("unit is null");
        this.value = value;
        this.unit = unit;
    }

    public int getValue() {
        return value;
    }

    public Unit getUnit() {
        return unit;
    }

    /**
     * Leaves this object as it is and returns a new one; new QueueLimit(10, PACKETS).setValue(20)
     * yields 20 packets while the original still holds 10. setUnit(null) throws from the
     * constructor.
     */
    public QueueLimit setValue(int value) {
        return new QueueLimit(value, unit);
    }

    public QueueLimit setUnit(Unit unit) {
        return new QueueLimit(value, unit);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof QueueLimit)) return false;

        QueueLimit other = (QueueLimit) obj;
        return value == other.value && unit == other.unit;
    }

    @Override
    public int hashCode() {
        // XOR of the value's hash and the unit's hash. Both fields that equals compares take part,
        // so equal limits give equal hashes.
        return Objects.hashCode(value) ^ Objects.hashCode(unit);
    }

    @Override
    public String toString() {
        return "QueueLimit" +
                "[value=" + value +
                ", unit=" + unit +
                "]";
    }

}
