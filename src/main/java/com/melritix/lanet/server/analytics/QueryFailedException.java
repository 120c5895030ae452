/*
 * Checked exception built from a message string alone, with no cause.
 */
package com.melritix.lanet.server.analytics;

public class QueryFailedException extends Exception {
    public QueryFailedException(String message) {
        super(message);
    }
}
