package com.melritix.commons.math;

import net.jcip.annotations.NotThreadSafe;

/**
 * Obtains the exponentially weighted moving mean and variance (and in turn standard deviation) of a streaming
 * sequence of numbers. Each operation (adding a value, getting the mean, getting the variance) is an O(1) operation.
 */
@NotThreadSafe
public class StreamingStatistics {

	/**
	 * Starts at 0, so after a single value the variance and standard deviation are 0.
	 */
	private double expMovingVariance = 0;
	private double expMovingAverage = Double.NaN;
	private final double alpha;
	private final double oneMinusAlpha;
	private final int windowSize;

	/**
	 * Constructor
	 * @param windowSize the window bucket size to compute
	 */
	public StreamingStatistics(final int windowSize) {
		// A window of 1 would make alpha 1 and oneMinusAlpha 0, keeping only the last value and
		// pinning variance at 0. Example: windowSize 9 gives alpha 0.2.
		if (windowSize <= 1) {
			throw new IllegalArgumentException("Window size must be greater than 1");
		}
		this.windowSize = windowSize;
		// smoothing factor of an exponential moving average over windowSize periods
		alpha = 2.0 / (windowSize + 1.0);
		oneMinusAlpha = 1.0 - alpha;
	}

	/**
	 * Adds a value into the statistics calculator, updating the moving mean and variance
	 * of values seen so far.
	 * @param value the new value
	 */
	public void add(final double value) {
		// The first value only seeds the mean; variance stays 0.
		if (Double.isNaN(this.expMovingAverage)) {
			this.expMovingAverage = value;
		} else {
			// Both updates use the delta from the mean before it moves. Example: alpha 0.2, mean
			// 10, variance 0, value 20 gives mean 12 and variance 0.8 * (0 + 2 * 10) = 16.
			final double deltaMean = value - this.expMovingAverage;
			final double alphaTimesDeltaMean = alpha * deltaMean;
			this.expMovingAverage += alphaTimesDeltaMean;
			this.expMovingVariance = oneMinusAlpha * (this.expMovingVariance + alphaTimesDeltaMean * deltaMean);
		}
	}

	/**
	 * Gets the exponentially weighted mean over roughly the last {@code #windowSize} values seen in the stream.
	 * This is always an O(1) operation.
	 * @return the mean of the values in the stream
	 */
	public double getExpMovingAverage() {
		return this.expMovingAverage;
	}

	/**
	 * Gets the exponentially weighted variance over roughly the last {@code #windowSize} values seen in the stream.
	 * This is always an O(1) operation.
	 * @return the variance of the values in the stream
	 */
	public double getExpMovingVariance() {
		return this.expMovingVariance;
	}

	/**
	 * Gets the exponentially weighted standard deviation over roughly the last {@code #windowSize} values seen
	 * in the stream. This is always an O(1) operation.
	 * @return the standard deviation of the values in the stream
	 */
	public double getExpMovingStandardDeviation() {
		return Math.sqrt(this.expMovingVariance);
	}

	/**
	 * Kept for reporting; updates use only alpha.
	 */
	public int getWindowSize() {
		return windowSize;
	}
}
