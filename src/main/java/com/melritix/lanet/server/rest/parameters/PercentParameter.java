/*
 * Integer percentage parameter restricted to 0 through 100 inclusive and displayed with a percent
 * sign, so 25 shows as "25%".
 */
package com.melritix.lanet.server.rest.parameters;

import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class PercentParameter extends PassThroughParameter<Integer> {

	/**
	 * Lists 21 values stepping by 5, from 0 to 100. Validation still accepts any integer in that
	 * range, such as 37.
	 */
	public static final String SWAGGER_ALL_VALUES =
			IntStream.iterate(0, i -> i + 5)
					.limit(21)
					.boxed()
					.map(Object::toString)
					.collect(Collectors.joining(","));


    public PercentParameter(final Integer inputParameter, final Integer defaultParameter) {
        super(inputParameter, defaultParameter);
    }

    @Override
	public String getDisplayValue() {
		final Integer validatedInputParameter = getValidatedInputParameter();
		return validatedInputParameter != null ? validatedInputParameter + "%" : null;
	}

	@Override
	protected boolean isValid(Integer value) {
		return value != null && value >= 0 && value <= 100;
	}

}
