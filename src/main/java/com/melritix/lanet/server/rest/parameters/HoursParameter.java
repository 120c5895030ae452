/*
 * Passes an hour count through unchanged and accepts it only inside VALID_RANGE, which is built
 * from 1 and 500.
 */
package com.melritix.lanet.server.rest.parameters;

import com.melritix.commons.lang.IntegerRange;

import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class HoursParameter extends PassThroughParameter<Integer> {
    private static final IntegerRange VALID_RANGE = new IntegerRange(1, 500);

    /**
     * Lists every integer from getStart() through getEnd() inclusive, comma-joined, e.g.
     * "1,2,3,...,500" for those bounds.
     */
    public static final String SWAGGER_ALL_VALUES = IntStream.rangeClosed(VALID_RANGE.getStart(), VALID_RANGE.getEnd())
        .boxed()
        .map(Objects::toString)
        .collect(Collectors.joining(","));

    public HoursParameter(Integer hoursInt, Integer defaultHours) {
        super(hoursInt, defaultHours);
    }

    @Override
    protected boolean isValid(Integer hoursInt) {
        return hoursInt != null && VALID_RANGE.contains(hoursInt);
    }
}
