package com.melritix.lanet.server.core.tech.nodedistro;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;

/**
 * A {@link NodeResult} representing an exception.
 *
 */
public class ExceptionNodeResult implements NodeResult {
	/**
	 * The exception.
	 */
	private final Exception exception;

	/**
	 * Creates a new {@code ExceptionNodeResult}.
	 *
	 * @param exception the exception
	 */
	public ExceptionNodeResult(Exception exception) {
		// Validation runs before the assignment, so a value that checkNull rejects never reaches
		// the field.
		ValidationUtils.checkNull(exception);

		this.exception = exception;
	}

	/**
	 * Gets the exception.
	 *
	 * @return the exception
	 */
	public Exception getException() {
		return exception;
	}
}
