/*
 * Checked exception carrying only a message string, with no cause attached.
 */
package com.melritix.lanet.server.util;

public class OvaUpdateException extends Exception {
    public OvaUpdateException(String message) {
        super(message);
    }
}
