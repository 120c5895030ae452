/*
 * Defines a ConfigureException subtype for failed device authentication; its four constructors
 * forward message and cause unchanged to the parent, so it adds no state of its own.
 */
package com.melritix.lanet.commons.core.deviceconfig.ex;

/**
 * Thrown when device authentication fails.
 */
public class ConfigureAuthenticationException extends ConfigureException {
    public ConfigureAuthenticationException() {
    }

    public ConfigureAuthenticationException(String s) {
        super(s);
    }

    public ConfigureAuthenticationException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public ConfigureAuthenticationException(Throwable throwable) {
        super(throwable);
    }
}
