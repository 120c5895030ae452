/*
 * Holds a flow top-talkers match that is kept only as its raw text, under the UNKNOWN type. The
 * constructor rejects null, equals compares the text alone, and hashCode mixes the text with the
 * type.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import java.util.Objects;

/**
 * The class is final, so no subclass can change how equals and hashCode behave.
 */
public final class UnknownFlowTopTalkersMatch extends FlowTopTalkersMatch {

    private final String unknownMatchString;

    public UnknownFlowTopTalkersMatch(final String unknownMatchString) {
        super(Type.UNKNOWN);
        // Rejecting null here means getUnknownMatchString never returns null, which lets equals
        // call equals on it directly.
        if (unknownMatchString == null) {
            throw new IllegalArgumentException("matchStatement is null");
        }
        this.unknownMatchString = unknownMatchString;
    }

    public String getUnknownMatchString() {
        return this.unknownMatchString;
    }

    @Override
    public String toString() {
        return "UnknownFlowTopTalkersMatch[type=" + this.getType() + ",unknownMatchString=" + this.unknownMatchString + "]";
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UnknownFlowTopTalkersMatch)) {
            return false;
        }
        UnknownFlowTopTalkersMatch other = (UnknownFlowTopTalkersMatch)o;
        // Compares only the text, case-sensitively; the constructor's null rule and the instanceof
        // test above keep both sides non-null.
        return this.getUnknownMatchString().equals(other.getUnknownMatchString());
    }

    @Override
    public int hashCode() {
        // XOR of the type's hash and the text's hash; the constructor always passes Type.UNKNOWN
        // to the superclass, so instances with equal text hash alike.
        return Objects.hashCode(this.getType())
                ^ Objects.hashCode(this.unknownMatchString);
    }
}
