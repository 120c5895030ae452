/*
 * Checked exception for a change that fails transformation or validation; each constructor passes
 * its arguments to Exception.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change;

public class InvalidChangeException extends Exception {
    public InvalidChangeException() {
    }

    public InvalidChangeException(String msg) {
        super(msg);
    }

    public InvalidChangeException(String msg, Throwable t) {
        super(msg, t);
    }

    public InvalidChangeException(Throwable t) {
        super(t);
    }
}
