/*
 * Checked exception, a PropNodeStoreException subtype, thrown with a message and an optional cause
 * when a machine key is unknown.
 */
package com.melritix.lanet.server.config;

import com.melritix.commons.propnode.store.PropNodeStoreException;

public class UnknownMachineKeyException extends PropNodeStoreException {
    public UnknownMachineKeyException(String message) {
        super(message);
    }

    public UnknownMachineKeyException(String message, Throwable cause) {
        super(message, cause);
    }
}
