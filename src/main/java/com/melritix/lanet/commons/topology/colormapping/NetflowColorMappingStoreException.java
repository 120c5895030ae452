/*
 * Checked exception with an optional message or wrapped cause. Because it is checked, callers must
 * catch or declare it.
 */
package com.melritix.lanet.commons.topology.colormapping;

public class NetflowColorMappingStoreException extends Exception {
	/**
	 * Constructor.
	 */
	public NetflowColorMappingStoreException() {
	}

	/**
	 * Constructor.
	 * 
	 * @param msg
	 */
	public NetflowColorMappingStoreException(String msg) {
		super(msg);
	}
	
	/**
	 * Constructor.
	 * @param t
	 */
	public NetflowColorMappingStoreException(Throwable t) {
		super(t);
	}
}
