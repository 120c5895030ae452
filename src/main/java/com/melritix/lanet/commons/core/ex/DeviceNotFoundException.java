package com.melritix.lanet.commons.core.ex;

/**
 * Thrown when a device, usually named by its serial, is not known.
 */
public class DeviceNotFoundException extends Exception {

    public DeviceNotFoundException(String msg) {
        super(msg);
    }
}
