package com.melritix.lanet.server.core.security.saml;

/**
 * Thrown when a SAML single sign-on request or response cannot be built, parsed or validated.
 */
public class SamlException extends Exception {
    private static final long serialVersionUID = 1L;

    public SamlException(String message) {
        super(message);
    }

    public SamlException(String message, Throwable cause) {
        super(message, cause);
    }
}
