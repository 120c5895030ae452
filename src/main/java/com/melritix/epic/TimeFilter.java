/*
 * Predicate on a time span, supplied through query parameters and segment queries.
 */
package com.melritix.epic;

public interface TimeFilter {

	boolean accept(
			long startTime, long endTime);
}
