/*
 * Marks a unique key clash as its own RecordsetException subtype, so callers can handle it apart
 * from other recordset errors or with them; each constructor forwards its arguments unchanged to
 * the matching superclass constructor.
 */
package com.melritix.commons.recordset.ex;

/**
 * Thrown when a record would duplicate the key of a unique index.
 */
public class DuplicateRecordException extends RecordsetException {

        /**
         * The superclass's no-argument constructor runs implicitly, so this sets no message or
         * cause of its own.
         */
        public DuplicateRecordException() {
        }

        public DuplicateRecordException(String message) {
                super(message);
        }

        public DuplicateRecordException(Throwable cause) {
                super(cause);
        }

        public DuplicateRecordException(String message, Throwable cause) {
                super(message, cause);
        }

        public DuplicateRecordException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
                super(message, cause, enableSuppression, writableStackTrace);
        }

}
