package com.melritix.lanet.commons.core.device;

import java.util.Comparator;

/**
 * Comparator that compares {@link HistoricalDeviceInfo2} instances by their system names - case insensitively, 
 * and then by timestamp for non-distinct devices.
 * 
 */
public class HistoricalDeviceInfo2SystemNameTimestampComparator implements Comparator<HistoricalDeviceInfo2> {
	
	/**
	 * The name comparator has no fields, so one static instance serves every call.
	 */
	private static final HistoricalDeviceInfo2SystemNameComparator NAME_COMPARATOR = new HistoricalDeviceInfo2SystemNameComparator(); 

	/**
	 * {@inheritDoc}
	 */
  @Override
  public int compare(HistoricalDeviceInfo2 o1, HistoricalDeviceInfo2 o2) {
  	
  	// compare by name
  	int result = NAME_COMPARATOR.compare(o1, o2);
  	
  	// A tie on name, case included, falls back to timestamp, older first. Equal names and
  	// timestamps give 0 even when other fields differ.
  	if(result == 0) {
  		// names are equal
  		long timestamp1 = o1.getTimestamp();
  		long timestamp2 = o2.getTimestamp();
  	
  		// Compared explicitly rather than by subtracting, because timestamp1 - timestamp2 can
  		// overflow and a long does not fit the int result.
  		if(timestamp1 < timestamp2) {
  			result = -1;
  		}
  		else if(timestamp1 > timestamp2) {
  			result = 1;
  		}
  	}
  	
  	return result;
  }
	
}
