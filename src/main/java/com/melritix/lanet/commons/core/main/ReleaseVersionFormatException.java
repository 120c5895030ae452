package com.melritix.lanet.commons.core.main;

/**
 * Thrown when an invalid format for {@link ReleaseVersion} is attempted.
 */
public class ReleaseVersionFormatException extends Exception {

    /**
     * This is a checked exception, so callers of buildFromVersionString must handle malformed
     * input.
     */
    public ReleaseVersionFormatException(String message) {
        super(message);
    }
}
