/*
 * Defines a checked exception that extends Exception directly, outside the ConfigureException
 * family, for a configuration that does not fit a device; its constructors forward message and
 * cause.
 */
package com.melritix.lanet.commons.core.deviceconfig.ex;

/**
 * Thrown when a config is incompatible with a device.
 */
public class IncompatibleConfigException extends Exception {
    public IncompatibleConfigException() {
    }

    public IncompatibleConfigException(String s) {
        super(s);
    }

    public IncompatibleConfigException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public IncompatibleConfigException(Throwable throwable) {
        super(throwable);
    }
}
