/*
 * Carries a performance monitor id, a list of thresholds and a timestamp, all set once in the
 * constructor and exposed only through getters.
 */
package com.melritix.lanet.commons.core.msi;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.List;

/**
 * Event carrying the current thresholds of a performance monitor.
 */
public class MsiThresholdEvent implements Serializable
{
	private List<MsiThreshold> currentThresholds;
	private long timestamp;
	private BigInteger perfMonId;

	public MsiThresholdEvent(List<MsiThreshold> currentThresholds, BigInteger perfMonId, long timestamp)
	{
		// The list reference is stored as given, so later changes to that list show through
		// getCurrentThresholds.
		this.currentThresholds = currentThresholds;
		this.timestamp = timestamp;
		this.perfMonId = perfMonId;
	}

	public List<MsiThreshold> getCurrentThresholds()
	{
		return currentThresholds;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public BigInteger getPerfMonId()
	{
		return perfMonId;
	}
}
