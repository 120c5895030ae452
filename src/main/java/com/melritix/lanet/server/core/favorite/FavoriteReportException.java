/*
 * Signals a failed favorite lookup, write or removal as a checked exception carrying one of three
 * ErrorType values. The text comes from the enum constant through the getMessage override, not
 * from the Exception constructor, so callers branch on getErrorType and every instance of a type
 * reports the same message.
 */
package com.melritix.lanet.server.core.favorite;

import com.melritix.commons.util.ValidationUtils;

public class FavoriteReportException extends Exception {
    public enum ErrorType {
        NOT_VIEWABLE_TO_USER("Favorite report not viewable to current user"),
        FAVORITE_REPORT_DOES_NOT_EXIST("Favorite report does not exist"),
        FAVORITE_REPORT_ALREADY_EXISTS("Favorite report already exists");

        private final String errorMsg;

        ErrorType(final String errorMsg){
            ValidationUtils.checkEmptyString(errorMsg);
            this.errorMsg = errorMsg;
        }

        public String getErrorMsg() {
            return errorMsg;
        }
    }

    private final ErrorType errorType;

    public FavoriteReportException(final ErrorType errorType){
        ValidationUtils.checkNull(errorType);
        this.errorType = errorType;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    @Override
    public String getMessage() {
        return errorType.getErrorMsg();
    }
}
