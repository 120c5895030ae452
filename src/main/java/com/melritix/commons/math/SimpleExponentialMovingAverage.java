package com.melritix.commons.math;

import net.jcip.annotations.NotThreadSafe;

/**
 * Maintains a exponentially-weighted versus simple average over a stream of data fed into {@link #addValue(double)}.
 * tldr; More recent things are weighted more heavily and older things are weighted less heavily.
 * When a new value is added, it adds a {@code decayRatio} amount of the current value using the decay ratio
 * specified in the constructor.
 */
@NotThreadSafe
public final class SimpleExponentialMovingAverage implements ExponentialMovingAverage {

	private final double decayRatio;
	/**
	 * NaN means no value has been added yet; currentAverage returns NaN until then.
	 */
	private double lastAverage = Double.NaN;

	/**
	 * Constructor
	 * @param decayRatio the decay ratio; A value of 1 will make it so that the only most recent value will
	 *                   matter.  A value of 0 will make it so that the average never changes after the first value.
	 */
	public SimpleExponentialMovingAverage(double decayRatio) {
		if (decayRatio < 0 || decayRatio > 1) {
			throw new IllegalArgumentException(
				"decayRatio must be between 0 and 1; was: " + decayRatio);
		}
		this.decayRatio = decayRatio;
	}

	/**
	 * @return the current exponentially-weighted moving average
	 */
	@Override public double currentAverage() { return lastAverage; }

	/**
	 * Adds a new value to the exponentially-weighted average.
	 * If the last value is {@code Double.NaN}, sets it to {@code value} and returns it.
	 * Else return {@code lastAverage + decayRatio * (value - lastAverage)}.
	 * @param value the new value; must be non-NaN
	 * @return the new last average
	 */
	@Override
	public double addValue(final double value) {
		// Example with decayRatio 0.5: adding 4, then 8, then 2 gives 4, 6, 4. A NaN value makes
		// the average NaN, and the next value then starts the average over.
		lastAverage =
			(Double.isNaN(lastAverage)) ? value : lastAverage + decayRatio * (value - lastAverage);
		return lastAverage;
	}
}
