package com.melritix.commons.recordset.ex;

/**
 * Thrown when attempting to write to a non-writable field, such as derived or
 * by-reference field.
 */
public class FieldNotWritableException extends RecordsetException {

        /**
         * Unchecked like its RecordsetException base. Each constructor forwards to the superclass
         * constructor with the same parameters, adding nothing.
         */
        public FieldNotWritableException() {
        }

        public FieldNotWritableException(String message) {
                super(message);
        }

        public FieldNotWritableException(Throwable cause) {
                super(cause);
        }

        public FieldNotWritableException(String message, Throwable cause) {
                super(message, cause);
        }

        public FieldNotWritableException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
                super(message, cause, enableSuppression, writableStackTrace);
        }

}
