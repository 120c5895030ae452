/*
 * Checked exception that records which IP SLA system test a reported conflict concerns, with an
 * optional message.
 */
package com.melritix.lanet.server.core.ipsla;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;

public class UpdateConflictException extends Exception implements Serializable {

	private final String testName;

	public UpdateConflictException(String testName) {
		this(testName, "");
	}

	public UpdateConflictException(String testName, String message) {
		super(message);
		// The name is validated after the superclass call.
		ValidationUtils.checkEmptyString(testName);
		this.testName = testName;
	}

	public String getTestName() {
		return testName;
	}
}
