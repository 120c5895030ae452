/*
 * Marks a data type lookup failure as its own RecordsetException subtype, so callers can catch it
 * alone or together with its siblings; each constructor hands its arguments unchanged to the
 * superclass constructor of the same shape.
 */
package com.melritix.commons.recordset.ex;

/**
 * Thrown when a data type name is not registered with the provider.
 */
public class DataTypeNotFoundException extends RecordsetException {

        /**
         * Calls the superclass's no-argument constructor implicitly, so no message or cause is set
         * here.
         */
        public DataTypeNotFoundException() {
        }

        public DataTypeNotFoundException(String message) {
                super(message);
        }

        public DataTypeNotFoundException(Throwable cause) {
                super(cause);
        }

        public DataTypeNotFoundException(String message, Throwable cause) {
                super(message, cause);
        }

        public DataTypeNotFoundException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
                super(message, cause, enableSuppression, writableStackTrace);
        }

}
