package com.melritix.commons.influx;

/**
 * Checked exception for failed InfluxDB operations and for record values that cannot be
 * converted to the requested type.
 */
public class InfluxException extends Exception {

	public InfluxException() {
	}

	public InfluxException(String message) {
		super(message);
	}

	public InfluxException(String message, Throwable cause) {
		super(message, cause);
	}
}
