package com.melritix.commons.math;

/**
 * Maintains a exponentially-weighted versus simple average over a stream of data fed into {@link #addValue(double)}.
 * tldr; More recent things are weighted more heavily and older things are weighted less heavily.
 * When a new value is added, it adds a {@code decayRatio} amount of the current value using the decay ratio
 * of the implementation.
 */
public interface ExponentialMovingAverage {

	/**
	 * @return the current exponentially-weighted moving average
	 */
	public double currentAverage();

	/**
	 * Adds a new value to the exponentially-weighted average.
	 * If the last value is {@code Double.NaN}, sets it to {@code value} and returns it.
	 * Else return {@code lastAverage + decayRatio * (value - lastAverage)}.
	 * @param value the new value; must be non-NaN
	 * @return the new last average
	 */
	double addValue(double value);
}
