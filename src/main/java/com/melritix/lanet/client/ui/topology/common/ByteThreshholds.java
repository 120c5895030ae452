/*
 * Maps a rate to one of a fixed, ascending list of thresholds, each carrying a color and a width.
 * The list is built once when the class is loaded and then frozen. getThreshhold walks it from the
 * smallest limit upward and returns the first threshold whose limit is not below the value.
 */
package com.melritix.lanet.client.ui.topology.common;

import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;

import java.awt.Color;

import net.jcip.annotations.Immutable;

/**
 * Defines the byte rate thresholds.
 */
@Immutable
public final class ByteThreshholds {

	/**
	 * Must stay sorted by ascending limit, because getThreshhold returns the first match rather
	 * than the closest one.
	 */
	private static final ImmutableList<ByteThreshhold> THRESHOLDS;

	static {

		ImmutableListBuilder<ByteThreshhold> thresholds = new ImmutableListBuilder<ByteThreshhold>();

		thresholds.add(new ByteThreshhold(1000, new Color(170, 224, 247), 1.0f));
		thresholds.add(new ByteThreshhold(100000, new Color(118, 193, 226), 1.5f));
		thresholds.add(new ByteThreshhold(500000, new Color(118, 193, 226), 2.0f));
		thresholds.add(new ByteThreshhold(1000000, new Color(87, 171, 206), 2.5f));
		thresholds.add(new ByteThreshhold(10000000, new Color(87, 171, 206), 3.0f));
		thresholds.add(new ByteThreshhold(50000000, new Color(63, 148, 184), 3.5f));
		thresholds.add(new ByteThreshhold(100000000, new Color(63, 148, 184), 4.0f));
		thresholds.add(new ByteThreshhold(250000000, new Color(31, 118, 155), 4.5f));
		thresholds.add(new ByteThreshhold(500000000, new Color(31, 118, 155), 5.0f));
		thresholds.add(new ByteThreshhold(1000000001, new Color(0, 80, 115), 5.5f));

		// Neighbouring entries share a color and differ only in width.
		THRESHOLDS = thresholds.freeze();
	}

	/**
	 * Given the rate, get the threshold.
	 * 
	 * @param value the rate
	 * @return the associated threshold
	 */
	public static ByteThreshhold getThreshhold(float value) {

		// Worked example: for 150000 the 1000 and 100000 entries fail and the 500000 entry
		// matches, giving width 2.0. Zero or negative values match the first entry.
		for (ByteThreshhold threshhold : THRESHOLDS) {
			if (value <= threshhold.getThreshhold()) {
				return threshhold;
			}
		}

		// Values above every limit fall through to the last entry. NaN also ends up here, since
		// every comparison with it is false.
		return THRESHOLDS.get(THRESHOLDS.size() - 1);
	}
}
