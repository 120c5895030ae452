/*
 * Turns a SavedReportsInvalidOperationException into the message returned for a saved group
 * request. A duplicate name or an invalid end time gets a message rebuilt from the request's own
 * values, and any other error keeps the exception's message. Each case is logged.
 */
package com.melritix.lanet.server.core.schedulereports;

import com.melritix.commons.util.ValidationUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SavedReportControllerUtils {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The %s is filled with the request's group name.
     */
    private static final String DUPLICATE_GROUP_MESSAGE = "A group already exists with name '%s'";
    /**
     * The %s is filled with the request's endBy value as stored.
     */
    private static final String END_BY_INVALID_MESSAGE = "Unable to set the end time on the schedule config to %s, endBy time is before the current time.";

    /**
     * Example: GROUP_NAME_ALREADY_BEEN_USED with request name "Weekly" returns "A group already
     * exists with name 'Weekly'". The rewritten message is logged at error level, while other
     * error types are logged as warnings.
     */
    public static String getSavedReportsInvalidOperationExceptionMessage(SavedReportsManager.SavedReportsInvalidOperationException savedReportsInvalidOperationException, SavedGroupRequest savedGroupRequest) {
        ValidationUtils.checkNull(savedReportsInvalidOperationException);
        ValidationUtils.checkNull(savedGroupRequest);
        String errorMessage = savedReportsInvalidOperationException.getMessage();
        if (savedReportsInvalidOperationException.getErrorType().equals(SavedReportsManager.SavedReportsInvalidOperationException.ErrorType.GROUP_NAME_ALREADY_BEEN_USED)) {
            String duplicateErrorMessage = String.format(DUPLICATE_GROUP_MESSAGE, savedGroupRequest.getName());
            LOGGER.error(duplicateErrorMessage);
            errorMessage = duplicateErrorMessage;
        }
        else if (savedReportsInvalidOperationException.getErrorType().equals(SavedReportsManager.SavedReportsInvalidOperationException.ErrorType.END_BY_INVALID)) {
            // Requires the request to carry a schedule config with a non-null endBy; otherwise
            // toString throws NullPointerException. The converter reads endBy as epoch
            // milliseconds, so the message shows the raw number, for example "to 1000".
            String endByErrorMessage = String.format(END_BY_INVALID_MESSAGE, savedGroupRequest.getScheduleConfig().getEndBy().toString());
            LOGGER.error(endByErrorMessage, savedReportsInvalidOperationException);
            errorMessage = endByErrorMessage;
        }
        else {
            LOGGER.warn("Unsupported error", savedReportsInvalidOperationException);
        }
        return errorMessage;
    }
}
