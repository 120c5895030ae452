/*
 * Unchecked exception type that carries no data of its own. Its five constructors mirror those of
 * RecordsetException and pass every argument straight through, so handlers of RecordsetException
 * or RuntimeException also receive it.
 */
package com.melritix.commons.recordset.ex;

/**
 * Thrown when a field cannot be resolved unambiguously.
 */
public class AmbiguousFieldException extends RecordsetException {

        public AmbiguousFieldException() {
        }

        public AmbiguousFieldException(String message) {
                super(message);
        }

        public AmbiguousFieldException(Throwable cause) {
                super(cause);
        }

        public AmbiguousFieldException(String message, Throwable cause) {
                super(message, cause);
        }

        public AmbiguousFieldException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
                super(message, cause, enableSuppression, writableStackTrace);
        }

}
