/*
 * Holds an immutable description of one custom OID poll: display name, OID, units, processing
 * type, and a nested conversion built from a type and an integer factor. The four-argument
 * constructor delegates to the six-argument one, so every instance carries a ConversionProperties
 * object. Equality and hashing cover all five fields, conversion included, so two instances match
 * only when they poll the same OID the same way and present it identically.
 */
package com.melritix.lanet.server.poller.poller.custom;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.snmp.Oid;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * What to poll for a custom OID and how to present it: its name, the OID, the units of the
 * reported value, the processing of consecutive samples and the unit conversion applied after it.
 */
@Immutable
public class OidProperties implements Serializable {

    /**
     * How the processed value is scaled by the conversion factor.
     */
    public enum ConversionType {
        MULTIPLY,
        DIVIDE
    }

    /**
     * The conversion applied to processed values, for example MULTIPLY by 8 to turn bytes into
     * bits.
     */
    @Immutable
    public static class ConversionProperties implements Serializable {
        private final ConversionType type;
        private final int value;

        /**
         * The type goes through ValidationUtils.checkNull, but the factor is stored as given: any
         * int is accepted, including zero and negative values.
         */
        public ConversionProperties(ConversionType type, int value) {
            ValidationUtils.checkNull(type);
            this.type = type;
            this.value = value;
        }

        public ConversionType getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Comparing getClass() rather than using instanceof means a subclass instance never
            // equals a base instance, even with the same type and factor.
            if (o == null || getClass() != o.getClass()) return false;
            ConversionProperties that = (ConversionProperties) o;
            return value == that.value && type == that.type;
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, value);
        }

        @Override
        public String toString() {
            return "ConversionProperties{type=" + type + ", value=" + value + '}';
        }
    }

    private final String name;
    private final Oid value;
    private final String units;
    private final OidResultProcessingType processingType;
    private final ConversionProperties conversionProperties;

    /**
     * Without a conversion, values are reported unchanged (MULTIPLY by 1).
     */
    public OidProperties(String name, Oid value, String units, OidResultProcessingType processingType) {
        // Delegating keeps the null checks and the ConversionProperties construction in one
        // constructor.
        this(name, value, units, processingType, ConversionType.MULTIPLY, 1);
    }

    public OidProperties(String name, Oid value, String units, OidResultProcessingType processingType,
                         ConversionType conversionType, int conversionFactor) {
        // conversionType is not checked here; it reaches ValidationUtils.checkNull only inside the
        // ConversionProperties constructor, after these four checks.
        ValidationUtils.checkNull(name);
        ValidationUtils.checkNull(value);
        ValidationUtils.checkNull(units);
        ValidationUtils.checkNull(processingType);
        this.name = name;
        this.value = value;
        this.units = units;
        this.processingType = processingType;
        // Each instance builds its own ConversionProperties, and equals compares it by value, so
        // two separately built instances with MULTIPLY 8 still match.
        this.conversionProperties = new ConversionProperties(conversionType, conversionFactor);
    }

    public String getName() {
        return name;
    }

    public Oid getValue() {
        return value;
    }

    public String getUnits() {
        return units;
    }

    public OidResultProcessingType getProcessingType() {
        return processingType;
    }

    public ConversionProperties getConversionProperties() {
        return conversionProperties;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OidProperties that = (OidProperties) o;
        return Objects.equals(name, that.name) &&
                Objects.equals(value, that.value) &&
                Objects.equals(units, that.units) &&
                processingType == that.processingType &&
                Objects.equals(conversionProperties, that.conversionProperties);
    }

    @Override
    public int hashCode() {
        // The hash uses the same five fields as equals, so equal instances always hash alike and
        // can serve as map or set keys.
        return Objects.hash(name, value, units, processingType, conversionProperties);
    }
}
