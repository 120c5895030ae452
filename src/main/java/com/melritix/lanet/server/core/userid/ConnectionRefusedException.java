/*
 * Checked exception holding only a message; code outside this package cannot construct it.
 */
package com.melritix.lanet.server.core.userid;

public class ConnectionRefusedException extends Exception {

    ConnectionRefusedException(String message) {
        super(message);
    }
}
