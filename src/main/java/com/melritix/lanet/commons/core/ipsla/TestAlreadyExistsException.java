/*
 * Checked exception carrying the name of a test that already exists, with an optional message.
 */
package com.melritix.lanet.commons.core.ipsla;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;

public class TestAlreadyExistsException extends Exception implements Serializable {

    private final String testName;

    public TestAlreadyExistsException(String testName) {
        // Delegates to the two-argument constructor, so the name is checked in one place.
        this(testName, "");
    }

    public TestAlreadyExistsException(String testName, String message) {
        // super must be called first, so the name check runs only after the Exception itself has
        // been built.
        super(message);

        ValidationUtils.checkEmptyString(testName);
        this.testName = testName;

    }

    public String getTestName() {
        return testName;
    }

}
