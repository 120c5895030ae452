/*
 * Marks an out-of-bounds cursor move as its own RecordsetException subtype, so callers can catch
 * it alone or together with the other recordset errors; each constructor forwards its arguments
 * unchanged to the superclass constructor with the same parameters.
 */
package com.melritix.commons.recordset.ex;

/**
 * Thrown when a cursor position would fall outside the bounds of the Recordset.
 */
public class InvalidCursorPositionException extends RecordsetException {

        /**
         * Runs the superclass's no-argument constructor implicitly, so no message or cause is set
         * here.
         */
        public InvalidCursorPositionException() {
        }

        public InvalidCursorPositionException(String message) {
                super(message);
        }

        public InvalidCursorPositionException(Throwable cause) {
                super(cause);
        }

        public InvalidCursorPositionException(String message, Throwable cause) {
                super(message, cause);
        }

        public InvalidCursorPositionException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
                super(message, cause, enableSuppression, writableStackTrace);
        }

}
