package com.melritix.commons.math;

import com.google.common.util.concurrent.AtomicDouble;

import net.jcip.annotations.ThreadSafe;

/**
 * Maintains a exponentially-weighted versus simple average over a stream of data fed into {@link #addValue(double)}.
 * tldr; More recent things are weighted more heavily and older things are weighted less heavily.
 * When a new value is added, it adds a {@code decayRatio} amount of the current value using the decay ratio
 * specified in the constructor.
 */
@ThreadSafe
public final class ConcurrentExponentialMovingAverage implements ExponentialMovingAverage {

	private final double decayRatio;
	/**
	 * NaN means no value has been added yet; currentAverage returns NaN until then.
	 */
	private final AtomicDouble lastAverage = new AtomicDouble(Double.NaN);

	/**
	 * Constructor
	 * @param decayRatio the decay ratio; A value of 1 will make it so that the only most recent value will
	 *                   matter.  A value of 0 will make it so that the average never changes after the first value.
	 */
	public ConcurrentExponentialMovingAverage(double decayRatio) {
		if (decayRatio < 0 || decayRatio > 1) {
			throw new IllegalArgumentException(
				"decayRatio must be between 0 and 1; was: " + decayRatio);
		}
		this.decayRatio = decayRatio;
	}

	/**
	 * @return the current exponentially-weighted moving average
	 */
	@Override public double currentAverage() { return lastAverage.get(); }

	/**
	 * Adds a new value to the exponentially-weighted average.
	 * If the last value is {@code Double.NaN}, sets it to {@code value} and returns it.
	 * Else return {@code lastAverage + decayRatio * (value - lastAverage)}.
	 * @param value the new value; must be non-NaN
	 * @return the new last average
	 */
	@Override
	public double addValue(double value) {
		// This is carefully crafted so that our "NaN check"
		// is based on whichever value compareAndSet compares,
		// and so that we only use one value: the old average.
		double last;
		double next;
		// Retries with a freshly read average when another thread changed it in between, so no
		// concurrent update is lost. Guava's AtomicDouble compares raw bits, so the initial NaN
		// matches itself and the first value can be stored.
		do {
			last = lastAverage.get();
			// Example: decayRatio 0.25, last 10, value 18 gives 10 + 0.25 * 8 = 12.
			next = (Double.isNaN(last)) ? value : last + decayRatio * (value - last);
		} while (! lastAverage.compareAndSet(last, next));
		return next;
	}
}
