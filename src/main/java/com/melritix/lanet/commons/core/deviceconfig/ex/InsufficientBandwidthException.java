package com.melritix.lanet.commons.core.deviceconfig.ex;

/**
 * Thrown when a device has insufficient bandwidth to accept a configuration update.
 */
public class InsufficientBandwidthException extends CliConfigureException {
    /**
     * This subclasses CliConfigureException, so any handler for that type also catches this one.
     */
    public InsufficientBandwidthException() {
    }

    public InsufficientBandwidthException(String s) {
        super(s);
    }

    public InsufficientBandwidthException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public InsufficientBandwidthException(Throwable throwable) {
        super(throwable);
    }
}
