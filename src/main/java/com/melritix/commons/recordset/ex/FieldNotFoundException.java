/*
 * Marks an unresolved field name as its own RecordsetException subtype, which callers can catch
 * alone or through the common superclass; each constructor forwards its arguments unchanged to the
 * superclass constructor of the same shape.
 */
package com.melritix.commons.recordset.ex;

/**
 * Thrown when a field name does not resolve to a field.
 */
public class FieldNotFoundException extends RecordsetException {

        /**
         * Only the implicit superclass no-argument constructor runs, so no message or cause is set
         * here.
         */
        public FieldNotFoundException() {
        }

        public FieldNotFoundException(String message) {
                super(message);
        }

        public FieldNotFoundException(Throwable cause) {
                super(cause);
        }

        public FieldNotFoundException(String message, Throwable cause) {
                super(message, cause);
        }

        public FieldNotFoundException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
                super(message, cause, enableSuppression, writableStackTrace);
        }

}
