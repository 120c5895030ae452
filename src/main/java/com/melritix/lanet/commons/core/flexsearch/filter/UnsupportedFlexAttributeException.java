/*
 * Checked exception for an unsupported flex attribute; its four constructors pass any message and
 * cause straight to Exception.
 */
package com.melritix.lanet.commons.core.flexsearch.filter;

public class UnsupportedFlexAttributeException extends Exception {

    public UnsupportedFlexAttributeException() {
    }

    public UnsupportedFlexAttributeException(String message, Throwable cause) {
        super(message, cause);
    }

    public UnsupportedFlexAttributeException(String message) {
        super(message);
    }

    public UnsupportedFlexAttributeException(Throwable cause) {
        super(cause);
    }
}
