package com.melritix.lanet.commons.core.service;

/**
 * Thrown by a service reference whose service is not, or no longer, available.
 */
public class ServiceUnavailableException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ServiceUnavailableException() {
        super();
    }

    public ServiceUnavailableException(final String msg) {
        super(msg);
    }

    public ServiceUnavailableException(final String msg, final Throwable t) {
        super(msg, t);
    }

    public ServiceUnavailableException(final Throwable t) {
        super(t);
    }
}
