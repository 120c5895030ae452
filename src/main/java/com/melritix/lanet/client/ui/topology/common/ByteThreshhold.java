package com.melritix.lanet.client.ui.topology.common;

import java.awt.Color;

import net.jcip.annotations.Immutable;

/**
 * The byte rate threshold details.
 */
@Immutable
public final class ByteThreshhold {

	private final long threshhold;
	private final Color color;
	private final float width;

	/**
	 * A new instance.
	 * 
	 * @param threshhold the rate
	 * @param color the color associated with this rate
	 * @param width the width associated with this rate
	 */
	public ByteThreshhold(long threshhold, Color color, float width) {

		// Values are stored without checks, so a null color or any width or threshold is kept as
		// given.
		this.threshhold = threshhold;
		this.color = color;
		this.width = width;
	}

	/**
	 * Get the color associated with this threshold.
	 * 
	 * @return the color
	 */
	public Color getColor() {

		return color;
	}

	/**
	 * Get the threshold.
	 * 
	 * @return the threshold
	 */
	public long getThreshhold() {

		return threshhold;
	}

	/**
	 * Get the thickness associated with this threshold.
	 * 
	 * @return the thickness
	 */
	public float getWidth() {

		return width;
	}
}
