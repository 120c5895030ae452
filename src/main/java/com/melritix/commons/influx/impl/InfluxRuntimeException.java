/*
 * Unchecked carrier that lets iterator code throw an InfluxException; getCause returns it typed
 * for rethrowing as the checked exception.
 */
package com.melritix.commons.influx.impl;

import com.melritix.commons.influx.InfluxException;
import com.melritix.commons.util.ValidationUtils;

final class InfluxRuntimeException extends RuntimeException {
	public InfluxRuntimeException(InfluxException cause) {
		super("", cause);

		ValidationUtils.checkNull(cause);
	}

	@Override
	public InfluxException getCause() {
		return (InfluxException) super.getCause();
	}
}
