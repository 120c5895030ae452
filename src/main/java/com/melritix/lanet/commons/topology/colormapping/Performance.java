package com.melritix.lanet.commons.topology.colormapping;

import java.io.Serializable;

/**
 * Encapsulates performance information.
 */
public class Performance implements Serializable {
	/**
	 * Unlike NFColorMappingMatchValues, these fields can be changed through the setters.
	 */
	private long pktLoss;
	private double jitter;
	private long delay;

	/**
	 * Constructor.
	 * 
	 * @param pktLoss
	 * @param jitter
	 * @param delay
	 */
	public Performance(long pktLoss, double jitter, long delay) {
		// No range checks, so negative values are kept. Jitter is a double, while loss and delay
		// are longs.
		this.pktLoss = pktLoss;
		this.jitter = jitter;
		this.delay = delay;
	}

	/**
	 * @return the pktLoss
	 */
	public long getPktLoss() {
		return pktLoss;
	}
	
	/**
	 * @param pktLoss the pktLoss to set
	 */
	public void setPktLoss(long pktLoss) {
		this.pktLoss = pktLoss;
	}

	/**
	 * @return the jitter
	 */
	public double getJitter() {
		return jitter;
	}
	
	/**
	 * @param jitter the jitter to set
	 */
	public void setJitter(double jitter) {
		this.jitter = jitter;
	}
	
	/**
	 * @return the delay
	 */
	public long getDelay() {
		return delay;
	}
	
	/**
	 * @param delay the delay to set
	 */
	public void setDelay(long delay) {
		this.delay = delay;
	}
	
}
