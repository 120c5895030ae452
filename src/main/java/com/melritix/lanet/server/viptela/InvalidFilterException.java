package com.melritix.lanet.server.viptela;

/**
 * Thrown when a report filter cannot be resolved to the devices, interfaces, sites, SLA classes or
 * applications it names. The message is shown to the API caller.
 */
public class InvalidFilterException extends Exception {

    public InvalidFilterException(String message) {
        super(message);
    }

    public InvalidFilterException(String message, Throwable cause) {
        super(message, cause);
    }
}
