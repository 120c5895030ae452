/*
 * Filters by flow direction: either any direction, or exactly one of INBOUND and OUTBOUND. The
 * private constructor ties the hasDirection flag to whether a direction is present. The two
 * factories build the only valid combinations.
 */
package com.melritix.lanet.commons.analytics;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class DirectionFilter {

    private final boolean hasDirection;
    private final FlowDirection direction;

    private DirectionFilter(boolean hasDirection, FlowDirection direction) {
        // Keeps hasDirection and a non-null direction in step, so getDirection returns null only
        // for the all-directions filter. Calling newFilter(null) fails here with
        // IllegalArgumentException.
        if (hasDirection && direction == null) {
            throw new IllegalArgumentException("No direction provided for a filter requiring a direction");
        }

        if (!hasDirection && direction != null) {
            throw new IllegalArgumentException("Direction provided for a filter which should not have a direction");
        }

        this.hasDirection = hasDirection;
        this.direction = direction;
    }

    public static DirectionFilter newAllDirectionsFilter() {
        return new DirectionFilter(false, null);
    }

    public static DirectionFilter newFilter(FlowDirection direction) {
        return new DirectionFilter(true, direction);
    }

    public boolean hasDirection() {
        return hasDirection;
    }

    public FlowDirection getDirection() {
        return direction;
    }

    public enum FlowDirection {
        INBOUND, OUTBOUND;
    }

    @Override
    public String toString() {
        return "DirectionFilter{" +
                "hasDirection=" + hasDirection +
                ", direction=" + direction +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DirectionFilter that = (DirectionFilter) o;
        // Both fields take part in equality. Because of the constructor's rule, two all-directions
        // filters are always equal.
        return hasDirection == that.hasDirection &&
                direction == that.direction;
    }

    @Override
    public int hashCode() {
        return Objects.hash(hasDirection, direction);
    }
}
