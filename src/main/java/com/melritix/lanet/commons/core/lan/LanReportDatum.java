/*
 * A time-stamped sample value, ordered by its timestamp and exposed to binning through getTime.
 */
package com.melritix.lanet.commons.core.lan;

import com.melritix.lanet.commons.core.tech.qos.util.Binnable;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * A time stamped data for {@link LanReportDto}
 */
@Immutable
public class LanReportDatum implements Serializable, Comparable<LanReportDatum>, Binnable {

	private final long date;
	private final float value;
	private final boolean is64bit;

	public LanReportDatum(long date, float value, boolean is64bit) {
		this.date = date;
		// Negative values are clamped to zero, e.g. -3.5f is stored as 0. NaN fails the comparison
		// and is kept as is.
		if (value < 0) {
			this.value = 0;
		}
		else {
			this.value = value;
		}
		this.is64bit = is64bit;
	}

	public long getDate() {
		return date;
	}

	public float getValue() {
		return value;
	}

	public boolean is64bit() {
		return is64bit;
	}

	@Override
	public int compareTo(LanReportDatum o) {
		// Ordering uses the date only, so two samples with equal dates compare as 0 whatever their
		// values.
		return Long.compare(date, o.getDate());
	}

	@Override
	public String toString() {
		return "LanReportDatum=[date=" + date + ", value=" + value + "]";
	}

	@Override
	public long getTime() {
		return date;
	}
}
