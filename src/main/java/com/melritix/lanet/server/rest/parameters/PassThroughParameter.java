/*
 * The identity conversions make the input and output values the same object. The display value is
 * therefore simply toString of the validated input, or null when there is none. Subclasses in this
 * package override isValid to narrow or widen it.
 */
package com.melritix.lanet.server.rest.parameters;

/**
 * Parameter implementation which does no transformation; only null values are invalid.
 */
public class PassThroughParameter<T> extends QueryParameter<T, T> {

	public PassThroughParameter(final T inputParameter, final T defaultParameter) {
		super(inputParameter, defaultParameter);
	}

	@Override
	protected T convertToInputType(final T value) {
		return value;
	}

	@Override
	protected T convertToOutputType(final T value) {
		return value;
	}

	@Override
	protected boolean isValid(final T value) {
		return value != null;
	}

	@Override
	public String getDisplayValue() {
		final T validatedInputParameter = getValidatedInputParameter();
		return validatedInputParameter != null ? validatedInputParameter.toString() : null;
	}
}
