/*
 * Signals an unusable property-node store file, as a PropNodeStoreException so existing store
 * error handling catches it.
 */
package com.melritix.lanet.server.config;

import com.melritix.commons.propnode.store.PropNodeStoreException;

public class InvalidPropNodeStoreFileException extends PropNodeStoreException {

    public InvalidPropNodeStoreFileException(final String message) {
        super(message);
    }

    public InvalidPropNodeStoreFileException(final String message, final Throwable t) {
        super(message, t);
    }
}
