package com.melritix.lanet.server.core.reporting;

public enum ReportExecutionPriority {
	/*
	 * ORDINAL IMPORTANT: DO NOT ADD ENUMS OUT OF ORDINAL ORDER as numeric ordinal values are used for priority ordering operations!
	 */
	P6,
	P5,
	P4,
	P3,
	P2,
	P1,
	;
	
	/**
	 * P3, P2 and P1 compare at or above this and get fast-lane timeouts.
	 */
	public static final ReportExecutionPriority FASTLANE_THRESHOLD = P3;
	public static final ReportExecutionPriority NORMAL_THRESHOLD = P4;
}
