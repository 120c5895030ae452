package com.melritix.lanet.commons.core.security.authc;

/**
 * Thrown when a login is refused because the account is locked, e.g. after too many failed
 * attempts.
 */
public class LockedAccountException extends Exception {

    public LockedAccountException(String message) {
        super(message);
    }
}
