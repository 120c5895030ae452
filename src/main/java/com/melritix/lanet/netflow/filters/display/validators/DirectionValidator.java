package com.melritix.lanet.netflow.filters.display.validators;

import com.melritix.lanet.netflow.filters.display.NFValueObject;

/**
 * Validator for direction values within the NFStore filter framework.
 */
public class DirectionValidator extends AbstractIntExactMatchValidator<NFValueObject> {

    private final int directionFilterValue;
    private final boolean matchNoData;

    /**
     * Constructor. Creates a Validator for direction values.
     * @param directionFilterValue The direction.
     * @param matchNoData If {@code true}, then a {@code null} value returned from {@link #getIntValue(NFValueObject)} indicating no data will be considered a match.
     */
    public DirectionValidator(int directionFilterValue, boolean matchNoData) {
        this.directionFilterValue = directionFilterValue;
        this.matchNoData = matchNoData;
    }

    @Override
    public int getIntMatchValue() {
        return this.directionFilterValue;
    }

    @Override
    public Integer getIntValue(NFValueObject valueObject) {
        // If the direction is unknown, then the value should be treated as no data
        Integer direction = valueObject.getDirection();
        // The unknown direction shows up as the unsigned byte 255 or its signed reading, -1. Both
        // are turned into null so they count as no data, not as a direction.
        if (direction != null && (direction.intValue() == 255 || direction.intValue() == -1)) {
            return null;
        }
        return direction;
    }

    @Override
    public boolean matchNoData() {
        return matchNoData;
    }
}
