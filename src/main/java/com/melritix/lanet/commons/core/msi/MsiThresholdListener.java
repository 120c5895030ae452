package com.melritix.lanet.commons.core.msi;

/**
 * Each event carries the complete current threshold list of one performance monitor.
 */
public interface MsiThresholdListener {

	/**
	 * Called when the thresholds change.
	 * @param event the event with the current thresholds
	 */
	public void thresholdsChanged(MsiThresholdEvent event);

}
