package com.melritix.commons.recordset.ex;

/**
 * Thrown when record constraints are violated, like a record with a duplicate
 * key inside a unique index.
 */
public class RecordConstraintException extends RecordsetException {

        /**
         * Unchecked. The aggregating appender also throws this when it is given a structure with
         * no fields.
         */
        public RecordConstraintException() {
        }

        public RecordConstraintException(String message) {
                super(message);
        }

        public RecordConstraintException(Throwable cause) {
                super(cause);
        }

        public RecordConstraintException(String message, Throwable cause) {
                super(message, cause);
        }

        public RecordConstraintException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
                super(message, cause, enableSuppression, writableStackTrace);
        }

}
