/*
 * Unchecked RecordsetException subtype without fields of its own. All five constructors delegate
 * directly to the superclass, so it differs from its parent only in type, letting callers catch
 * this case separately.
 */
package com.melritix.commons.recordset.ex;

/**
 * Thrown when trying to drop a field that is still in use.
 */
public class FieldInUseException extends RecordsetException {

        public FieldInUseException() {
        }

        public FieldInUseException(String message) {
                super(message);
        }

        public FieldInUseException(Throwable cause) {
                super(cause);
        }

        public FieldInUseException(String message, Throwable cause) {
                super(message, cause);
        }

        public FieldInUseException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
                super(message, cause, enableSuppression, writableStackTrace);
        }

}
