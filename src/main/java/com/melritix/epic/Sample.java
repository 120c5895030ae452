/*
 * Value object tying a band path to a time and a non-null value; node path and band are read
 * through the band path. Equality and hashing both use all three fields, and both methods are
 * final.
 */
package com.melritix.epic;

import com.melritix.epic.impl.common.BandPath;

import java.util.Objects;

public final class Sample<N, B, V> {

	private final BandPath<N, B> bandPath;

	private final long time;

	private final V value;

	/**
	 * A null band path or value is rejected; time may be any long, negative included.
	 */
	public Sample(final BandPath<N, B> bandPath, final long time, final V value) {
		if (bandPath == null) throw new IllegalArgumentException("bandPath is null");
		if (value == null) throw new IllegalArgumentException("value is null");
		this.bandPath = bandPath;
		this.time = time;
		this.value = value;
	}

	public BandPath<N, B> getBandPath() {
		return bandPath;
	}

	public Path<N> getNodePath() {
		return bandPath.getNodePath();
	}

	public B getBand() {
		return bandPath.getBand();
	}

	public long getTime() {
		return time;
	}

	public V getValue() {
		return value;
	}

	@Override
	public String toString() {
		return "Sample[bandPath=" + bandPath + ",time=" + time + ",value=" + value + "]";
	}

	@Override
	public final boolean equals(final Object o) {
		if (this == o) return true;
		if (!(o instanceof Sample<?, ?, ?>)) return false;
		final Sample<?, ?, ?> s = (Sample<?, ?, ?>) o;
		return time == s.time
				&& Objects.equals(bandPath, s.bandPath) && Objects.equals(value, s.value);
	}

	@Override
	public final int hashCode() {
		// Time is folded by XORing its high and low 32 bits, so 2^32 + 5 becomes 1 ^ 5 = 4, and
		// the result is XORed with the band path and value hashes.
		return Objects.hashCode(bandPath)
				^ ((int) time ^ ((int) (time >>> 32)))
				^ Objects.hashCode(value);
	}
}
