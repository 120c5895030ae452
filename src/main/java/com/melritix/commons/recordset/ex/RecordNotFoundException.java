/*
 * Marks a failed record lookup as its own RecordsetException subtype, so callers can catch it
 * alone or with its siblings; each constructor forwards its arguments unchanged to the superclass
 * constructor of the same shape.
 */
package com.melritix.commons.recordset.ex;

/**
 * Thrown when no record matches the requested key or position.
 */
public class RecordNotFoundException extends RecordsetException {

        /**
         * Runs the superclass's no-argument constructor implicitly, so no message or cause is set
         * here.
         */
        public RecordNotFoundException() {
        }

        public RecordNotFoundException(String message) {
                super(message);
        }

        public RecordNotFoundException(Throwable cause) {
                super(cause);
        }

        public RecordNotFoundException(String message, Throwable cause) {
                super(message, cause);
        }

        public RecordNotFoundException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
                super(message, cause, enableSuppression, writableStackTrace);
        }

}
