/*
 * Checked exception carrying a message for failed heap dump operations.
 */
package com.melritix.lanet.server.heapdump;

public class HeapDumpException extends Exception {
    public HeapDumpException(final String message) {
        super(message);
    }
}
