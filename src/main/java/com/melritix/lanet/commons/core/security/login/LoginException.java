package com.melritix.lanet.commons.core.security.login;

/**
 * Thrown when a login fails. The cause, when there is one, tells why, e.g. a
 * GenericLoginException with a message for the user, or the authentication failure whose own
 * cause is a locked account or a required password change.
 */
public class LoginException extends Exception {

    public LoginException(String message) {
        super(message);
    }

    public LoginException(String message, Throwable cause) {
        super(message, cause);
    }

    public LoginException(Throwable cause) {
        super(cause);
    }
}
