package com.melritix.lanet.commons.core.deviceconfig.ex;

/**
 * Thrown when a CLI conversion is incompatible.
 */
public class IncompatibleCliConversionException extends RuntimeException {
    /**
     * This is unchecked, so methods throwing it need not declare it.
     */
    public IncompatibleCliConversionException(String s) {
        super(s);
    }
}
