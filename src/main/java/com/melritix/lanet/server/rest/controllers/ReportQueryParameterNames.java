package com.melritix.lanet.server.rest.controllers;

/**
 * Simple utility class to hold the names of various query parameters for reports. 
 */
public class ReportQueryParameterNames {
	
	/**
	 * Shared constant so every reader of this parameter uses the same spelling.
	 */
	public static final String FLEX_SEARCH = "flexSearch";
	
	/**
	 * Private so the class holds constants only and is never instantiated.
	 */
	private ReportQueryParameterNames() {
		super();
		// empty
	}
}
