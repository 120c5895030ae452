/*
 * An immutable pair of a match or collect kind and a field name, used as an element of a flow
 * record's field set. Equality and hashing use both parts, so the same name under MATCH and under
 * COLLECT gives two distinct values. setType and setField return new instances instead of changing
 * this one.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.util.Labeled;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * FnF record field item
 */
@Immutable
public class FnfRecordField implements Serializable {

    /**
     * getCli gives the keyword toPrettyString prints before the field name.
     */
    public static enum Type implements Labeled {

        MATCH("Match", "match"),
        COLLECT("Collect", "collect");

        private final String displayName;

        private final String cli;

        private Type(String displayName, String cli) {
            this.displayName = displayName;
            this.cli = cli;
        }

        @Override
        public String getDisplayName() {
            return this.displayName;
        }

        public String getCli() {
            return cli;
        }
    }

    private final Type type;

    private final String field;

    /**
     * Neither argument is checked; a null type makes isMatchField and isCollectField both false.
     */
    public FnfRecordField(FnfRecordField.Type type, String field) {
        this.type = type;
        this.field = field;
    }

    public static FnfRecordField make(FnfRecordField.Type type, String field) {
        return new FnfRecordField(type, field);
    }

    public boolean isMatchField() {
        return FnfRecordField.Type.MATCH == getType();
    }

    public boolean isCollectField() {
        return FnfRecordField.Type.COLLECT == getType();
    }

    /**
     * Returns a copy with the new kind; the field name is carried over.
     */
    public FnfRecordField setType(FnfRecordField.Type type) {
        return new FnfRecordField(type, this.field);
    }

    public String getField() {
        return this.field;
    }

    public FnfRecordField setField(String field) {
        return new FnfRecordField(this.type, field);
    }

    /**
     * Private, so callers test the kind through isMatchField and isCollectField.
     */
    private FnfRecordField.Type getType() {
        return this.type;
    }

    /**
     * For example, MATCH with "ipv4 source" gives "match ipv4 source"; trim drops the trailing
     * space when the field is empty.
     */
    public String toPrettyString() {
        StringBuilder sb = new StringBuilder();

        sb.append(this.type.getCli()).append(' ').append(this.field);

        return sb.toString().trim();
    }

    @Override
    public String toString() {
        return "FnfRecordField[type=" + this.type
                + ", field=" + this.field + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FnfRecordField)) {
            return false;
        }
        FnfRecordField fe = (FnfRecordField) o;
        return Objects.equals(this.type, fe.type)
                && Objects.equals(this.field, fe.field);
    }

    @Override
    public int hashCode() {
        // Combines the same two parts that equals compares.
        return Objects.hashCode(this.type) ^ Objects.hashCode(this.field);
    }
}
