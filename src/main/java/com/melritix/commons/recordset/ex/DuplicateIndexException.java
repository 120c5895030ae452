/*
 * Unchecked exception for index registration conflicts, because it extends RecordsetException,
 * which extends RuntimeException. The constructors add nothing beyond delegating to the matching
 * superclass constructor.
 */
package com.melritix.commons.recordset.ex;

/**
 * Thrown when trying to add a duplicate index to a Recordset.
 */
public class DuplicateIndexException extends RecordsetException {

        /**
         * Creates an instance with a null message and a null cause.
         */
        public DuplicateIndexException() {
        }

        public DuplicateIndexException(String message) {
                super(message);
        }

        public DuplicateIndexException(Throwable cause) {
                super(cause);
        }

        public DuplicateIndexException(String message, Throwable cause) {
                super(message, cause);
        }

        public DuplicateIndexException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
                super(message, cause, enableSuppression, writableStackTrace);
        }

}
