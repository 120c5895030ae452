/*
 * Marks a rejected field value as its own RecordsetException subtype, so callers can catch it
 * alone or through the common superclass; each constructor passes its arguments unchanged to the
 * superclass constructor of the same shape.
 */
package com.melritix.commons.recordset.ex;

/**
 * Thrown when a value does not fit the type or constraints of its field.
 */
public class InvalidFieldValueException extends RecordsetException {

        /**
         * Runs the superclass's no-argument constructor implicitly, so no message or cause is set
         * here.
         */
        public InvalidFieldValueException() {
        }

        public InvalidFieldValueException(String message) {
                super(message);
        }

        public InvalidFieldValueException(Throwable cause) {
                super(cause);
        }

        public InvalidFieldValueException(String message, Throwable cause) {
                super(message, cause);
        }

        public InvalidFieldValueException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
                super(message, cause, enableSuppression, writableStackTrace);
        }

}
