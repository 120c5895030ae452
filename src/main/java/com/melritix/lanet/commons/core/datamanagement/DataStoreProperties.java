/*
 * Serializable value holding a location string and two space figures, total and closed. All three
 * are final, set once in the constructor, and not validated.
 */
package com.melritix.lanet.commons.core.datamanagement;

import java.io.Serializable;

public class DataStoreProperties implements Serializable {

	private final String location;
  private final long totalSpace;
  private final long closedSpace;
  
  public DataStoreProperties(String location, long totalSpace, long closedSpace) {
  	this.location = location;
  	this.totalSpace = totalSpace;
  	this.closedSpace = closedSpace;
  }

  public String getLocation() {
  	return location;
  }
  
  public long getTotalSpace() {
  	return totalSpace;
  }

  public long getClosedSpace() {
  	return closedSpace;
  }
   
}
