/*
 * A stateless Frame Relay DE marking of type FRDE: every instance equals every other, and hashCode
 * returns one fixed constant to stay consistent with that.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

/**
 * Frame-Relay DE (discard eligible) marking.
 */
public final class FrDeMarking extends Marking {

    public FrDeMarking() {
        super(Marking.Type.FRDE);
    }

    @Override
    public String toString() {
        return "FrDeMarking";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof FrDeMarking) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return 263425324;
    }
}
