package com.melritix.lanet.server.core.security.saml;

/**
 * This exception is thrown when a requested SAMLSettings object is invalid.
 */
public class InvalidSamlSettingsException extends Exception {

    /**
     * Constructor with error message.
     * @param errorMessage the associated error message.
     */
    public InvalidSamlSettingsException(String errorMessage) {
        // The message goes to Exception, so getMessage returns it to callers.
        super(errorMessage);
    }
}
