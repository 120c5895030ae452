/*
 * Unchecked exception signalling that a requested aggregation function is not registered. It adds
 * no state, and each constructor only forwards its arguments to RecordsetException, so catching
 * RecordsetException also catches it.
 */
package com.melritix.commons.recordset.ex;

public class AggFunctionNotFoundException extends RecordsetException {

        /**
         * Leaves both the message and the cause null.
         */
        public AggFunctionNotFoundException() {
        }

        public AggFunctionNotFoundException(String message) {
                super(message);
        }

        public AggFunctionNotFoundException(Throwable cause) {
                super(cause);
        }

        public AggFunctionNotFoundException(String message, Throwable cause) {
                super(message, cause);
        }

        public AggFunctionNotFoundException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
                super(message, cause, enableSuppression, writableStackTrace);
        }

}
