package com.melritix.lanet.commons.core.deviceconfig.ex;

/**
 * Base of the checked exceptions raised while configuring a device.
 */
public class ConfigureException extends Exception {
    public ConfigureException() {
    }

    public ConfigureException(String s) {
        super(s);
    }

    public ConfigureException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public ConfigureException(Throwable throwable) {
        super(throwable);
    }
}
