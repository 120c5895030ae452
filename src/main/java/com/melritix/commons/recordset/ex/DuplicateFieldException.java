/*
 * Marks a field name clash as its own RecordsetException subtype, so callers can catch it alone or
 * with the other recordset errors; each constructor passes its arguments straight to the
 * superclass constructor with matching parameters.
 */
package com.melritix.commons.recordset.ex;

/**
 * Thrown when a field is defined under a name that is already in use.
 */
public class DuplicateFieldException extends RecordsetException {

        /**
         * Relies on the implicit call to the superclass's no-argument constructor; no message or
         * cause is set here.
         */
        public DuplicateFieldException() {
        }

        public DuplicateFieldException(String message) {
                super(message);
        }

        public DuplicateFieldException(Throwable cause) {
                super(cause);
        }

        public DuplicateFieldException(String message, Throwable cause) {
                super(message, cause);
        }

        public DuplicateFieldException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
                super(message, cause, enableSuppression, writableStackTrace);
        }

}
