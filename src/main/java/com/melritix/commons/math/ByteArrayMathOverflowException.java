package com.melritix.commons.math;

/**
 * A simple exception class for overflow in class {@link ByteArrayMath}.
 */
public class ByteArrayMathOverflowException extends Exception {
	
	/**
	 * Constructor
	 * @param message the exception message
	 */
	public ByteArrayMathOverflowException(String message) {
		// Checked, so callers of the add methods must catch or declare it.
		super(message);
	}
}
