/*
 * Unchecked exception thrown by the validators here to reject an alert identifier configuration,
 * with a message giving the reason.
 */
package com.melritix.lanet.server.core.alerts2.validators;

public class AlertIdentifierConfigValidatorException extends RuntimeException {
    public AlertIdentifierConfigValidatorException(String message) {
        super(message);
    }
}
