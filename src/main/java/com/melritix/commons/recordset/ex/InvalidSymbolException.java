/*
 * Marks a rejected name as its own RecordsetException subtype, catchable alone or through the
 * superclass; each constructor hands its arguments unchanged to the superclass constructor with
 * the same parameters.
 */
package com.melritix.commons.recordset.ex;

/**
 * Thrown when a name is not a valid symbol.
 */
public class InvalidSymbolException extends RecordsetException {

        /**
         * The implicit superclass no-argument constructor runs, so no message or cause is set
         * here.
         */
        public InvalidSymbolException() {
        }

        public InvalidSymbolException(String message) {
                super(message);
        }

        public InvalidSymbolException(Throwable cause) {
                super(cause);
        }

        public InvalidSymbolException(String message, Throwable cause) {
                super(message, cause);
        }

        public InvalidSymbolException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
                super(message, cause, enableSuppression, writableStackTrace);
        }

}
