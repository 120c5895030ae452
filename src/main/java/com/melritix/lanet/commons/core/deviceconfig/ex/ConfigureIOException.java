/*
 * Defines a ConfigureException subtype for input/output failures during configuration, whose
 * constructors forward message and cause unchanged and add no state.
 */
package com.melritix.lanet.commons.core.deviceconfig.ex;

/**
 * IO errors occurred during device configuration.
 */
public class ConfigureIOException extends ConfigureException {
    public ConfigureIOException() {
    }

    public ConfigureIOException(String s) {
        super(s);
    }

    public ConfigureIOException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public ConfigureIOException(Throwable throwable) {
        super(throwable);
    }
}
