/*
 * Flow top-talkers match whose type is fixed to DIRECTION and which carries one non-null direction
 * string. Equality and hashing use the type and that string.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class DirectionMatch extends FlowTopTalkersMatch {

    private final String direction;

    public DirectionMatch(String direction) {
        super(Type.DIRECTION);

        // Rejecting null here lets equals and hashCode call direction.equals and
        // direction.hashCode without a guard.
        if (direction == null) {
            throw new IllegalArgumentException("direction is null");
        }

        this.direction = direction;
    }

    public String getDirection() {
        return direction;
    }

    @Override
    public String toString() {
        return "DirectionMatch[Type=" + getType() + ",direction=" + direction + "]";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof DirectionMatch)) {
            return false;
        }

        final DirectionMatch other = (DirectionMatch) obj;
        return getType().equals(other.getType()) &&
                direction.equals(other.direction);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getType()) ^ direction.hashCode();
    }
}
