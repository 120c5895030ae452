/*
 * Checked exception whose three constructors pass a message, a cause, or both straight to
 * Exception, so callers must catch or declare it.
 */
package com.melritix.lanet.commons.core.service;

public class MissingRequiredSettingsException extends Exception {

    public MissingRequiredSettingsException(String message) {
        super(message);
    }

    public MissingRequiredSettingsException(Throwable cause) {
        super(cause);
    }

    public MissingRequiredSettingsException(String message, Throwable cause) {
        super(message, cause);
    }

}
