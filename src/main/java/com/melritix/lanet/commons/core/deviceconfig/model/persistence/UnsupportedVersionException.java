/*
 * Signals an unreadable format version. Because it extends IOException, the read path rethrows it
 * unwrapped to callers.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence;

import java.io.IOException;

public class UnsupportedVersionException extends IOException {

    public UnsupportedVersionException() {
    }

    public UnsupportedVersionException(String msg) {
        super(msg);
    }

    public UnsupportedVersionException(String msg, Throwable t) {
        super(msg, t);
    }

    public UnsupportedVersionException(Throwable t) {
        super(t);
    }

}
