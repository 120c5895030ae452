/*
 * Time filter over a fixed interval that accepts any span overlapping it. The constructor rejects
 * reversed bounds, and equality and hashing use both bounds, so equal ranges are interchangeable.
 */
package com.melritix.lanet.server.core.tech.flow.filter;

import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Immutable
public final class RangeTimeFilter implements TimeFilter {

	@SuppressWarnings("unused")
	private static final Logger LOGGER = LogManager.getLogger();

	private final long startMillis;
	private final long endMillis;

	public RangeTimeFilter(long startMillis, long endMillis) {
		// Equal bounds are allowed; such a range still matches any span that strictly surrounds
		// it.
		if (endMillis < startMillis) {
			throw new IllegalArgumentException(String.format("endMillis < startMillis (%,d < %,d)", endMillis, startMillis));
		}
		this.startMillis = startMillis;
		this.endMillis = endMillis;
	}

	@Override
	public boolean accept(long startMillis, long endMillis) {
		// Overlap test with strict comparisons, so spans that only touch an end are rejected.
		// Example: range 100–200 rejects span 200–300 because 200 > 200 is false, but accepts
		// 150–250 because 100 < 250 and 200 > 150.
		return (this.startMillis < endMillis && this.endMillis > startMillis);
	}

	@Override
	public long getStartMillis() {
		return startMillis;
	}

	@Override
	public long getEndMillis() {
		return endMillis;
	}

	@Override
	public String toString() {
		return "RangeTimeFilter [startMillis=" + startMillis + ", endMillis=" + endMillis + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds each 64-bit long into an int by XORing its high and low halves, the same folding
		// Long.hashCode uses.
		result = prime * result + (int) (endMillis ^ (endMillis >>> 32));
		result = prime * result + (int) (startMillis ^ (startMillis >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RangeTimeFilter other = (RangeTimeFilter) obj;
		if (endMillis != other.endMillis)
			return false;
		if (startMillis != other.startMillis)
			return false;
		return true;
	}

}
