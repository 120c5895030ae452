/*
 * Holds a match statement of Type.UNKNOWN as its raw text plus the match flag; the constructor
 * refuses null text with IllegalArgumentException.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import java.util.Objects;

public final class UnknownMatch extends MatchStatement {
    private final String unknownMatchString;

    public UnknownMatch(boolean match, String unknownMatchString) {
        super(Type.UNKNOWN, match);

        if (unknownMatchString == null) {
            throw new IllegalArgumentException("matchStatement is null");
        }
        this.unknownMatchString = unknownMatchString;
    }

    public String getUnknownMatchString() {
        return unknownMatchString;
    }

    @Override
    public String toString() {
        return "UnknownMatch[type=" + getType() + ",unknownMatchString=" + unknownMatchString + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UnknownMatch)) return false;
        UnknownMatch other = (UnknownMatch) o;
        // Calling equals on the text cannot throw NullPointerException, because the constructor
        // refuses null; the type is left out here but included in hashCode.
        return unknownMatchString.equals(other.unknownMatchString) && (isMatch() == other.isMatch());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getType()) ^ (isMatch() ? 1 : 0) ^ Objects.hashCode(unknownMatchString);
    }

}
