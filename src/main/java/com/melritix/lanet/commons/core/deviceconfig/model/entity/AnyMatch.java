/*
 * A match statement created with type ANY and match flag true. Any two AnyMatch instances compare
 * equal.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class AnyMatch extends MatchStatement {


    public AnyMatch() {
        super(Type.ANY, true);
    }


    @Override
    public String toString() {
        return "AnyMatch[type=" + getType() + ",match=" + isMatch() + "]";
    }


    @Override
    public boolean equals(final Object o) {

        if (this == o) {
            return true;
        }

        if (!(o instanceof AnyMatch)) {
            return false;
        }

        // No field comparison is needed, since the type and flag are fixed by the constructor.
        return true;
    }


    @Override
    public int hashCode() {
        // Built from those fixed values, so every instance hashes the same, in line with equals.
        return Objects.hashCode(getType()) ^ (isMatch() ? 1 : 0);
    }
}
