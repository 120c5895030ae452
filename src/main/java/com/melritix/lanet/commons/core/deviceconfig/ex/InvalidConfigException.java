package com.melritix.lanet.commons.core.deviceconfig.ex;

/**
 * Thrown when a config model breaks a validation rule. This is checked and outside the
 * ConfigureException family, so catching ConfigureException will not catch it.
 */
public class InvalidConfigException extends Exception {
    public InvalidConfigException() {
    }

    public InvalidConfigException(String s) {
        super(s);
    }

    public InvalidConfigException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public InvalidConfigException(Throwable throwable) {
        super(throwable);
    }
}
