/*
 * Marks an unresolved index name as its own RecordsetException subtype, which callers can catch
 * alone or through the shared superclass; each constructor hands its arguments unchanged to the
 * matching superclass constructor.
 */
package com.melritix.commons.recordset.ex;

/**
 * Thrown when an index name does not resolve to an index.
 */
public class IndexNotFoundException extends RecordsetException {

        /**
         * Only the implicit superclass no-argument constructor runs, so no message or cause is set
         * here.
         */
        public IndexNotFoundException() {
        }

        public IndexNotFoundException(String message) {
                super(message);
        }

        public IndexNotFoundException(Throwable cause) {
                super(cause);
        }

        public IndexNotFoundException(String message, Throwable cause) {
                super(message, cause);
        }

        public IndexNotFoundException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
                super(message, cause, enableSuppression, writableStackTrace);
        }

}
