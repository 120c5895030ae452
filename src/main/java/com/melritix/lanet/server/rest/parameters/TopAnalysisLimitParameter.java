package com.melritix.lanet.server.rest.parameters;

import com.melritix.commons.collection.CollectionUtils;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Does a simple pass through of inputParameter to outputParameter, while validating that inputParameter is a valid value. Valid
 * values are determined by VALID_TOP_ANALYSIS_LIMITS.
 */
public class TopAnalysisLimitParameter extends PassThroughParameter<Integer> {
    public static final int TOP_ANALYSIS_LIMIT_TWO_HUNDRED = 200;
    /**
     * Only 200 and 5000 are accepted; insertion order is kept for the Swagger list.
     */
    public static final Set<Integer> VALID_TOP_ANALYSIS_LIMITS = CollectionUtils.toOrderedImmutableSet(TOP_ANALYSIS_LIMIT_TWO_HUNDRED, 5000);
    /**
     * Produces "200,5000", in the set's order.
     */
    public static final String SWAGGER_ALL_VALUES = VALID_TOP_ANALYSIS_LIMITS.stream().map(Objects::toString).collect(Collectors.joining(","));

    public TopAnalysisLimitParameter(Integer inputParameter, Integer defaultParameter) {
        super(inputParameter, defaultParameter);
    }

    @Override
    protected boolean isValid(Integer value) {
        // Any other value, such as 100, makes the parameter invalid.
        return VALID_TOP_ANALYSIS_LIMITS.contains(value);
    }
}
