/*
 * Unchecked failure type raised, for example, by AggregatingRecordsetAppender when the record
 * structure version has changed since the appender was built. It adds no fields, and its
 * constructors only delegate to RecordsetException.
 */
package com.melritix.commons.recordset.ex;

/**
 * Thrown when attempting to use an invalidated {@code RecordWriter}.
 */
public class InvalidRecordWriterException extends RecordsetException {

        public InvalidRecordWriterException() {
        }

        public InvalidRecordWriterException(String message) {
                super(message);
        }

        public InvalidRecordWriterException(Throwable cause) {
                super(cause);
        }

        public InvalidRecordWriterException(String message, Throwable cause) {
                super(message, cause);
        }

        public InvalidRecordWriterException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
                super(message, cause, enableSuppression, writableStackTrace);
        }

}
