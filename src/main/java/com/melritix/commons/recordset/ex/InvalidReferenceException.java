/*
 * Marks an invalid reference in a field definition as its own RecordsetException subtype,
 * catchable alone or through the superclass; each constructor forwards its arguments unchanged to
 * the matching superclass constructor.
 */
package com.melritix.commons.recordset.ex;

/**
 * Thrown when a field definition refers to something that is not valid.
 */
public class InvalidReferenceException extends RecordsetException {

        /**
         * Runs the superclass's no-argument constructor implicitly, so no message or cause is set
         * here.
         */
        public InvalidReferenceException() {
        }

        public InvalidReferenceException(String message) {
                super(message);
        }

        public InvalidReferenceException(Throwable cause) {
                super(cause);
        }

        public InvalidReferenceException(String message, Throwable cause) {
                super(message, cause);
        }

        public InvalidReferenceException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
                super(message, cause, enableSuppression, writableStackTrace);
        }

}
