/*
 * Defines a ConfigureException subtype for CLI configuration failures, whose four constructors
 * pass message and cause straight to the parent without adding state.
 */
package com.melritix.lanet.commons.core.deviceconfig.ex;

/**
 * An error occurred during device configuration.
 */
public class CliConfigureException extends ConfigureException {
    public CliConfigureException() {
    }

    public CliConfigureException(String s) {
        super(s);
    }

    public CliConfigureException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public CliConfigureException(Throwable throwable) {
        super(throwable);
    }
}
