/*
 * Immutable value holding a multilink fragment delay, which may be null, and an interleave flag.
 * Each setter returns this when the value is unchanged and a new instance otherwise, and equals
 * and hashCode use both fields.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * POJO class that represents a ppp multilink policy.
 *
 */
@Immutable
public final class PppMultilink implements Serializable {

    /**
     * Nullable; the constructor does not check it, and a null delay counts as 0 in hashCode.
     */
    private final Integer fragmentDelay;
    /**
     * false means the command is disabled, otherwise is enabled.
     */
    private final boolean interleave;

    public PppMultilink(Integer fragmentDelay, boolean interleave) {
        this.fragmentDelay = fragmentDelay;
        this.interleave = interleave;
    }

    public Integer getFragmentDelay() {
        return fragmentDelay;
    }

    public PppMultilink setFragmentDelay(Integer fragmentDelay) {
        if (Objects.equals(this.fragmentDelay, fragmentDelay)) {
            return this;
        } else {
            return new PppMultilink(fragmentDelay, interleave);
        }
    }

    public boolean isInterleave() {
        return interleave;
    }

    public PppMultilink setInterleave(boolean interleave) {
        if (this.interleave == interleave) {
            return this;
        } else {
            return new PppMultilink(fragmentDelay, interleave);
        }
    }

    @Override
    public String toString() {
        return "PppMultilink[fragmentDelay=" + fragmentDelay + ",interleave=" + interleave + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof PppMultilink)) {
            return false;
        } else {
            PppMultilink pm = (PppMultilink) o;
            return Objects.equals(fragmentDelay, pm.fragmentDelay) && (interleave == pm.interleave);
        }
    }

    @Override
    public int hashCode() {
        // XOR of the delay's hash with 1 or 0 for the flag; e.g. delay 10 with interleave on gives
        // 10 ^ 1 = 11.
        return Objects.hashCode(fragmentDelay) ^ (interleave ? 1 : 0);
    }
}
