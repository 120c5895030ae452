/*
 * Unchecked exception that carries only a message and is visible only inside this package.
 */
package com.melritix.lanet.server.core.tech.flow.data.sflow;

class NotImplementedException extends RuntimeException {

    public NotImplementedException(String message) {
        super(message);
    }
}
