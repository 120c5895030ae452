/*
 * Random-detect threshold entry whose type is always RandomDetect.Type.PRECEDENCE, adding an
 * optional IP precedence to the min and max thresholds and mark probability denominator held by
 * RandomDetectThreshold. The setters override the base ones with this subclass as return type,
 * carry the precedence into every new instance, and return this when the value is unchanged.
 * equals and hashCode combine the type, the precedence and the three threshold values.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.lanet.commons.domain.qos.IpPrecedence;

import java.util.Objects;

/**
 * Precedence threshold entry of type PRECEDENCE.
 *
 */
public final class PrecedenceRandomDetectThreshold extends RandomDetectThreshold {

    /**
     * Nullable; the constructor accepts null, and isPrecedence reports whether it is set.
     */
    private final IpPrecedence precedence;

    public PrecedenceRandomDetectThreshold(IpPrecedence precedence, int minThreshold, int maxThreshold, Integer markProbDenom) {
        super(RandomDetect.Type.PRECEDENCE, minThreshold, maxThreshold, markProbDenom);
        this.precedence = precedence;
    }

    /**
     * Throws IllegalStateException when no precedence is set, so callers check isPrecedence first.
     */
    public IpPrecedence getPrecedence() throws IllegalStateException {
        if (precedence == null) {
            throw new IllegalStateException("precedence is not set");
        }
        return precedence;
    }

    public PrecedenceRandomDetectThreshold setPrecedence(IpPrecedence precedence) {
        if (Objects.equals(this.precedence, precedence)) {
            return this;
        } else {
            // The other three values are read from the superclass fields, so the copy keeps them.
            return new PrecedenceRandomDetectThreshold(precedence, minThreshold, maxThreshold, markProbDenom);
        }
    }

    public boolean isPrecedence() {
        return precedence != null;
    }

    @Override
    public PrecedenceRandomDetectThreshold setMinThreshold(int minThreshold) {
        if (this.minThreshold == minThreshold) {
            return this;
        } else {
            return new PrecedenceRandomDetectThreshold(precedence, minThreshold, maxThreshold, markProbDenom);
        }
    }

    @Override
    public PrecedenceRandomDetectThreshold setMaxThreshold(int maxThreshold) {
        if (this.maxThreshold == maxThreshold) {
            return this;
        } else {
            return new PrecedenceRandomDetectThreshold(precedence, minThreshold, maxThreshold, markProbDenom);
        }
    }

    @Override
    public PrecedenceRandomDetectThreshold setMarkProbDenom(Integer markProbDenom) {
        if (Objects.equals(this.markProbDenom, markProbDenom)) {
            return this;
        } else {
            return new PrecedenceRandomDetectThreshold(precedence, minThreshold, maxThreshold, markProbDenom);
        }
    }

    @Override
    public String toString() {
        // Reads the precedence field rather than getPrecedence, so printing an entry without a
        // precedence shows null instead of throwing.
        return "PrecedenceRandomDetectThreshold[type=" + getType() + ",precedence="
                + precedence + ",minThreshold=" + getMinThreshold()
                + ",maxThreshold=" + getMaxThreshold() + ",markProbDenom="
                + getMarkProbDenom() + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof PrecedenceRandomDetectThreshold)) {
            return false;
        } else {
            PrecedenceRandomDetectThreshold i = (PrecedenceRandomDetectThreshold) o;
            // Reading the field directly here too lets two entries without a precedence be
            // compared without an exception.
            return Objects.equals(getType(), i.getType())
                    && (precedence == i.precedence)
                    && (getMinThreshold() == i.getMinThreshold())
                    && (getMaxThreshold() == i.getMaxThreshold())
                    && Objects.equals(getMarkProbDenom(), i.getMarkProbDenom());
        }
    }

    @Override
    public int hashCode() {
        // A null precedence or denominator contributes 0 through Objects.hashCode.
        return Objects.hashCode(getType())
                ^ Objects.hashCode(precedence)
                ^ Objects.hashCode(getMinThreshold())
                ^ Objects.hashCode(getMaxThreshold())
                ^ Objects.hashCode(getMarkProbDenom());
    }
}
