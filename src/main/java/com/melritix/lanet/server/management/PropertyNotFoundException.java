package com.melritix.lanet.server.management;

/**
 * Thrown when a property to update is not one of the known application properties.
 */
public class PropertyNotFoundException extends Exception {
    private static final long serialVersionUID = 1L;

    public PropertyNotFoundException(String message) {
        super(message);
    }
}
