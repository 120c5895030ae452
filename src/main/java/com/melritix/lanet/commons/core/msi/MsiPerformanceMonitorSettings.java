/*
 * Stores the update interval and auto-update flag for a performance monitor, with equality based
 * on both fields.
 */
package com.melritix.lanet.commons.core.msi;

import java.io.Serializable;

public class MsiPerformanceMonitorSettings implements Serializable {

	private long updateIntervalInMillis;
	private boolean isAutoUpdate;
	
	/**
	 * Defaults are auto-update off and an interval of 999999999 ms.
	 */
	public MsiPerformanceMonitorSettings(){
		this.setAutoUpdate(false);
		this.setUpdateIntervalInMillis(999999999);
	}

	
	public long getUpdateIntervalInMillis() {
		return updateIntervalInMillis;
	}

	public void setUpdateIntervalInMillis(long updateIntervalInMillis) {
		this.updateIntervalInMillis = updateIntervalInMillis;
	}


	public boolean isAutoUpdate() {
		return isAutoUpdate;
	}


	public void setAutoUpdate(boolean isAutoUpdate) {
		this.isAutoUpdate = isAutoUpdate;
	}
	
	@Override
	public int hashCode() {
		return (int) (updateIntervalInMillis + 23);
	}


	@Override
	public boolean equals(Object obj) {
		if (obj instanceof MsiPerformanceMonitorSettings){
			MsiPerformanceMonitorSettings mon = (MsiPerformanceMonitorSettings)obj;
			if (this.updateIntervalInMillis!=mon.getUpdateIntervalInMillis())
				return false;
			if (this.isAutoUpdate != mon.isAutoUpdate)
				return false;
			return true;
		}
			
		return false;
	}
}
