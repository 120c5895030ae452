/*
 * Unchecked signal for a repeated aggregation function registration, holding no fields. Each
 * constructor forwards to RecordsetException, and the five-argument form lets a thrower turn off
 * suppressed exceptions and stack trace capture.
 */
package com.melritix.commons.recordset.ex;

/**
 * Thrown when trying to register an already existing aggregation function.
 *
 */
public class DuplicateAggFunctionException extends RecordsetException {

        public DuplicateAggFunctionException() {
        }

        public DuplicateAggFunctionException(String message) {
                super(message);
        }

        public DuplicateAggFunctionException(Throwable cause) {
                super(cause);
        }

        public DuplicateAggFunctionException(String message, Throwable cause) {
                super(message, cause);
        }

        public DuplicateAggFunctionException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
                super(message, cause, enableSuppression, writableStackTrace);
        }

}
