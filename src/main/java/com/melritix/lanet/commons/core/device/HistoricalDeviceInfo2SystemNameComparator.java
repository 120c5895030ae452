package com.melritix.lanet.commons.core.device;

import java.util.Comparator;

/**
 * Comparator that compares {@link HistoricalDeviceInfo2} instances by their system names - case insensitively.
 * 
 */
public class HistoricalDeviceInfo2SystemNameComparator implements Comparator<HistoricalDeviceInfo2> {

	/**
	 * {@inheritDoc}
	 */
  @Override
  public int compare(HistoricalDeviceInfo2 o1, HistoricalDeviceInfo2 o2) {
  	// compare ignoring case first
  	int result = o1.getDeviceSystemName().toLowerCase().compareTo(o2.getDeviceSystemName().toLowerCase());
  	
  	// Names that are equal ignoring case are then ordered case-sensitively, so only identical
  	// names give 0. For example, "Router" sorts before "router".
  	if(result == 0) {
  		// compare it as is
    	result = o1.getDeviceSystemName().compareTo(o2.getDeviceSystemName());
    }
  	
  	return result;
  }
	
}
