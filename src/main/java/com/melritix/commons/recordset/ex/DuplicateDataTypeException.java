/*
 * Unchecked RecordsetException subtype with no state of its own. Callers may supply a message, a
 * cause, both, or neither, and every constructor hands these unchanged to the superclass.
 */
package com.melritix.commons.recordset.ex;

/**
 * Thrown when trying to register a duplicate data type.
 */
public class DuplicateDataTypeException extends RecordsetException {

        public DuplicateDataTypeException() {
        }

        public DuplicateDataTypeException(String message) {
                super(message);
        }

        public DuplicateDataTypeException(Throwable cause) {
                super(cause);
        }

        public DuplicateDataTypeException(String message, Throwable cause) {
                super(message, cause);
        }

        /**
         * Passing false for writableStackTrace skips stack trace capture.
         */
        public DuplicateDataTypeException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
                super(message, cause, enableSuppression, writableStackTrace);
        }

}
