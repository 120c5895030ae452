/*
 * Checked exception that carries only a message, with no cause or extra state.
 */
package com.melritix.lanet.server.core.userid;

@SuppressWarnings("serial")
class WmicEndOfOutputException extends Exception {

    WmicEndOfOutputException(String message) {
        super(message);
    }
}
