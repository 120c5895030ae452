/*
 * Unchecked RecordsetException subtype carrying no extra state. The constructors only relay the
 * message, the cause and the Throwable suppression and stack-trace flags to the superclass, so it
 * is distinguished from its parent purely by type.
 */
package com.melritix.commons.recordset.ex;

/**
 * Thrown when attempting to use an invalidated {@code RecordsetCursor}.
 */
public class InvalidCursorException extends RecordsetException {

        public InvalidCursorException() {
        }

        public InvalidCursorException(String message) {
                super(message);
        }

        public InvalidCursorException(Throwable cause) {
                super(cause);
        }

        public InvalidCursorException(String message, Throwable cause) {
                super(message, cause);
        }

        public InvalidCursorException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
                super(message, cause, enableSuppression, writableStackTrace);
        }

}
