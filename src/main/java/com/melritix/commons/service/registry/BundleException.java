package com.melritix.commons.service.registry;

/**
 * Thrown when a bundle cannot be installed, started, stopped or uninstalled.
 */
public class BundleException extends Exception {

    public BundleException(String message) {
        super(message);
    }

    public BundleException(String message, Throwable cause) {
        super(message, cause);
    }

}
