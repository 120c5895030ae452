package com.melritix.lanet.commons.topology.colormapping;

import java.awt.Color;
import java.io.Serializable;

/**
 * Encapsulates a performance color mapping.
 */
public class PerformanceColorMapping extends AbstractColorMapping<Number, Performance> implements Serializable {
	/**
	 * Selects which Performance field the threshold is compared with.
	 */
	private PerformanceType performanceType;

	/**
	 * Constructor.
	 * 
	 * @param performanceTyp
	 * @param value
	 * @param color
	 */
	public PerformanceColorMapping(PerformanceType performanceTyp, Number value, Color color) {
		super(ColorMappingType.PERFORMANCE, value, color);
		this.performanceType = performanceTyp;
	}
	
	/**
	 * @return the performanceType
	 */
	public PerformanceType getPerformanceType() {
		return this.performanceType;
	}
	
	/**
	 * Returns a string representation of the threshold value and units.
	 * @return
	 */
	public String getThreholdValueString() {
		// For example, JITTER with 30 gives ">= 30 ms", and PACKET_LOSS with 1 gives ">= 1 "
		// because its unit is empty.
		return ">= " + getValue() + " " + performanceType.getUnit();
	}
	
	/**
	 * @return false if performanceType is null; otherwise true
	 */
	@Override
	public boolean hasValue() {
		// The threshold is not checked here; a null value still reports true, but matches then
		// returns false.
		return performanceType != null;
	}
	
	/**
	 * Returns true if the performance value of this mapping's type is at least the threshold value.
	 */
	@Override
	public boolean matches(Performance performance) {
		Number thresholdValue = getValue();
		// A null threshold never matches.
		if (thresholdValue == null) return false;
		
		// A null performanceType throws NullPointerException here; hasValue reports that case.
		switch (performanceType) {
			case PACKET_LOSS: {
				// The comparison is inclusive, and longValue drops the fraction, so a threshold of
				// 1.9 is compared as 1.
				return performance.getPktLoss() >= thresholdValue.longValue();	
			}
			case JITTER: {
				return performance.getJitter() >= thresholdValue.doubleValue();
			}
			case NETWORK_DELAY: {
				return performance.getDelay() >= thresholdValue.longValue();
			}
			default: break;
		}
		return false;
	}
	
}
