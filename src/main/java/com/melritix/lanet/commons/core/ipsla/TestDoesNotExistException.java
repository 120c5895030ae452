/*
 * Checked exception for a test that could not be found. It carries the test's name, which is
 * passed to ValidationUtils.checkEmptyString before it is stored.
 */
package com.melritix.lanet.commons.core.ipsla;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;

public class TestDoesNotExistException extends Exception implements Serializable {
    private final String testName;

    public TestDoesNotExistException(final String testName) {
        // The one-argument form leaves the exception message null, so the test name is the only
        // detail it carries.
        this(testName, null);
    }

    public TestDoesNotExistException(final String testName, final String message) {
        super(message);
        ValidationUtils.checkEmptyString(testName);
        this.testName = testName;
    }

    public String getTestName() {
        return testName;
    }
}
