/*
 * Root of the recordset exception hierarchy. Because it extends RuntimeException, it and its
 * subclasses need no throws clauses, and a single catch of this type handles each subclass in the
 * hierarchy.
 */
package com.melritix.commons.recordset.ex;

/**
 * Base exception for errors in a Recordset implementation.
 */
public class RecordsetException extends RuntimeException {

        public RecordsetException() {
        }

        public RecordsetException(String message) {
                super(message);
        }

        public RecordsetException(Throwable cause) {
                super(cause);
        }

        public RecordsetException(String message, Throwable cause) {
                super(message, cause);
        }

        public RecordsetException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
                super(message, cause, enableSuppression, writableStackTrace);
        }

}
