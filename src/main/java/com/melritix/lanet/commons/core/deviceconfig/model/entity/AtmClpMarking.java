/*
 * A marking of type ATMCLP with no other state, so all instances are equal.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import net.jcip.annotations.Immutable;

@Immutable
public final class AtmClpMarking extends Marking {


    public AtmClpMarking() {
        super(Marking.Type.ATMCLP);
    }


    @Override
    public String toString() {
        return "AtmClpMarking";
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o instanceof AtmClpMarking) {
            return true;
        } else {
            return false;
        }
    }


    @Override
    public int hashCode() {
        // A fixed value keeps hashCode consistent with equals, which treats every AtmClpMarking as
        // equal.
        return 61349873;
    }
}
