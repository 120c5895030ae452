/*
 * Unchecked failure type for a reader that can no longer be used. It holds no state, and its
 * constructors forward every argument to RecordsetException, so generic recordset error handlers
 * catch it too.
 */
package com.melritix.commons.recordset.ex;

/**
 * Thrown when attempting to use an invalidated {@code RecordReader}.
 */
public class InvalidRecordReaderException extends RecordsetException {

        public InvalidRecordReaderException() {
        }

        public InvalidRecordReaderException(String message) {
                super(message);
        }

        public InvalidRecordReaderException(Throwable cause) {
                super(cause);
        }

        public InvalidRecordReaderException(String message, Throwable cause) {
                super(message, cause);
        }

        public InvalidRecordReaderException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
                super(message, cause, enableSuppression, writableStackTrace);
        }

}
