/*
 * Holds how one recordset field is shown: its name, display name, optional overriding type, units
 * and an optional value converter. Instances are made only through the nested Builder, obtained
 * from builder(fieldName) or its public constructor, whose setters fill its fields before build
 * passes it to the private constructor. CursorFieldValueExtractor applies the converter, when one
 * is set, in preference to any data-type converter. equals and hashCode cover all five fields,
 * with the converter compared as a Function object.
 */
package com.melritix.lanet.server.rest.reports.parsers;

import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;
import java.util.function.Function;

import net.jcip.annotations.Immutable;

/**
 * Schema definition for a field of a {@link com.melritix.commons.recordset.RecordsetCursor RecordsetCursor}. Describes the
 * field's display name, its overriding type and units, and how to convert its values.
 */
@Immutable
public final class RecordsetFieldDisplaySchema<T> {
    private final String fieldName;
    private final String displayName;
    private final String overridingType;
    private final String units;
    /**
     * Null when no converter setter was called, in which case CursorFieldValueExtractor falls back
     * to a converter chosen by the field's data type.
     */
    private final Function<T, ?> converter;

    private RecordsetFieldDisplaySchema(final Builder<T> builder) {
        ValidationUtils.checkNull(builder);

        this.fieldName = builder.fieldName;
        this.displayName = builder.displayName;
        this.overridingType = builder.overridingType;
        this.units = builder.units;
        this.converter = builder.converter;
    }

    public static <T> Builder<T> builder(final String fieldName) {
        ValidationUtils.checkNull(fieldName);

        return new Builder<>(fieldName);
    }

    public String getFieldName() {
        return this.fieldName;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getOverridingType() {
        return this.overridingType;
    }

    public String getUnits() {
        return this.units;
    }

    public Function<T, ?> getConverter() {
        return this.converter;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Uses a getClass comparison; since T is erased, schemas that differ only in their type
        // parameter compare equal when their fields match.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final RecordsetFieldDisplaySchema<?> that = (RecordsetFieldDisplaySchema<?>) o;
        // Lambdas do not override equals, so two schemas built with separate but equivalent
        // converter lambdas are not equal.
        return Objects.equals(this.fieldName, that.fieldName) &&
               Objects.equals(this.displayName, that.displayName) &&
               Objects.equals(this.overridingType, that.overridingType) &&
               Objects.equals(this.units, that.units) &&
               Objects.equals(this.converter, that.converter);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.fieldName, this.displayName, this.overridingType, this.units, this.converter);
    }

    @Override
    public String toString() {
        return "RecordsetFieldDisplaySchema{" + "fieldName='" + this.fieldName + '\'' +
               ", displayName='" + this.displayName + '\'' +
               ", overridingType='" + this.overridingType + '\'' +
               ", units='" + this.units + '\'' +
               ", converter=" + this.converter + '}';
    }

    public static final class Builder<U> {
        private final String fieldName;
        private String displayName;
        private String overridingType;
        private String units;
        private Function<U, ?> converter;

        /**
         * Creates a new instance for the argument field name.
         *
         * @param fieldName The field name this object refers to.
         */
        public Builder(final String fieldName) {
            ValidationUtils.checkNull(fieldName);

            // Units default to an empty string and units rejects null, so getUnits never returns
            // null, while overridingType stays null until type is called.
            this.units = "";
            this.converter = null;

            this.fieldName = fieldName;
            // Default display name, replaced if one is specified via displayName().
            this.displayName = RestReportRecordsetParserUtils.createDefaultFieldDisplayName(fieldName);
        }

        /**
         * Builds the record set field display schema.
         *
         * @return The built schema.
         */
        public RecordsetFieldDisplaySchema<U> build() {
            // May be called repeatedly; each call takes the builder's current values into a new
            // schema, so later setter calls do not change schemas already built.
            return new RecordsetFieldDisplaySchema<>(this);
        }

        public Builder<U> units(final String units) {
            ValidationUtils.checkNull(units);

            this.units = units;
            return this;
        }

        public Builder<U> displayName(final String displayName) {
            ValidationUtils.checkNull(displayName);

            this.displayName = displayName;
            return this;
        }

        /**
         * Null is rejected, so once set the overriding type cannot be cleared back to null on this
         * builder.
         */
        public Builder<U> type(final String type) {
            ValidationUtils.checkNull(type);

            this.overridingType = type;
            return this;
        }

        /**
         * Both converter setters write the same field, so the last one called wins; the String or
         * Number result type only constrains the function at compile time.
         */
        public Builder<U> stringConverter(final Function<U, String> converter) {
            ValidationUtils.checkNull(converter);

            this.converter = converter;
            return this;
        }

        public Builder<U> numberConverter(final Function<U, Number> converter) {
            ValidationUtils.checkNull(converter);

            this.converter = converter;
            return this;
        }
    }
}
