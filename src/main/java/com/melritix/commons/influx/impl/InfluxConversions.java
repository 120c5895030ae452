/*
 * Converts loosely typed values from query results into strings, epoch milliseconds, numbers and
 * booleans. Each target type comes in two forms: the primitive form hands null to
 * ValidationUtils.checkNull, and the boxed form returns null for null before doing the same work.
 * Integer and long conversion go through the double conversion and then truncate.
 */
package com.melritix.commons.influx.impl;

import com.melritix.commons.influx.InfluxException;
import com.melritix.commons.util.ValidationUtils;

import java.time.Instant;
import java.time.format.DateTimeParseException;

public final class InfluxConversions {
	private InfluxConversions() {
	}

	// =================================================================================================================
	// String
	public static String toString(Object value) throws InfluxException {
		if (value == null) return null;
		return value.toString();
	}

	// =================================================================================================================
	// Time

	public static long toTimeMillisPrimitive(Object value) throws InfluxException {
		ValidationUtils.checkNull(value);
		try {
			String s = toString(value);
			// A string ending in "Z" is parsed as an ISO-8601 instant. Any other value is parsed
			// as a number and truncated, so "1.5E12" gives 1500000000000 and "1234.9" gives 1234.
			// Only a failed instant parse is caught and wrapped here.
			return s.endsWith("Z") ? Instant.parse(s).toEpochMilli() : (long) Double.parseDouble(s);
		} catch (DateTimeParseException dtpe) {
			throw new InfluxException("cannot be converted to time millis: " + value, dtpe);
		}
	}

	public static Long toTimeMillis(Object value) throws InfluxException {
		if (value == null) return null;
		return toTimeMillisPrimitive(value);
	}

	// =================================================================================================================
	// Number

	public static double toDoublePrimitive(Object value) throws InfluxException {
		ValidationUtils.checkNull(value);
		try {
			if (value instanceof String) {
				return Double.parseDouble((String) value);
			}
			// Only a String or a Double is accepted. Another type, such as an Integer, fails the
			// cast and is rethrown as an InfluxException.
			return (Double) value;
		} catch (ClassCastException cce) {
			throw new InfluxException("cannot be converted to double: " + value, cce);
		}
	}

	public static Double toDouble(Object value) throws InfluxException {
		if (value == null) return null;
		try {
			if (value instanceof String) {
				return Double.parseDouble((String) value);
			}
			return (Double) value;
		} catch (ClassCastException cce) {
			throw new InfluxException("cannot be converted to double: " + value, cce);
		}
	}

	public static int toIntegerPrimitive(Object value) throws InfluxException {
		ValidationUtils.checkNull(value);
		// A double-to-int cast truncates toward zero and clamps out-of-range values, so 3.9 gives
		// 3, -3.9 gives -3, 1e10 gives 2147483647, and NaN gives 0.
		return (int) toDoublePrimitive(value);
	}

	public static Integer toInteger(Object value) throws InfluxException {
		if (value == null) return null;
		return toIntegerPrimitive(value);
	}

	public static long toLongPrimitive(Object value) throws InfluxException {
		ValidationUtils.checkNull(value);
		return (long) toDoublePrimitive(value);
	}

	public static Long toLong(Object value) throws InfluxException {
		if (value == null) return null;
		return toLongPrimitive(value);
	}

	// =================================================================================================================
	// Boolean

	public static boolean toBooleanPrimitive(Object value) throws InfluxException {
		ValidationUtils.checkNull(value);
		try {
			if (value instanceof String) {
				// parseBoolean returns true only for "true", ignoring case, so "yes" or "1" give
				// false rather than an error.
				return Boolean.parseBoolean((String) value);
			}
			return (Boolean) value;
		} catch (ClassCastException cce) {
			throw new InfluxException("cannot be converted to boolean: " + value, cce);
		}
	}

	/**
	 * This repeats the primitive conversion inline, because delegating to it would unbox the
	 * result.
	 */
	public static Boolean toBoolean(Object value) throws InfluxException {
		if (value == null) return null;
		try {
			if (value instanceof String) {
				return Boolean.parseBoolean((String) value);
			}
			return (Boolean) value;
		} catch (ClassCastException cce) {
			throw new InfluxException("cannot be converted to boolean: " + value, cce);
		}
	}
}
