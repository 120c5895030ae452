package com.melritix.lanet.server.rest.responses.reporting;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.responses.ApiErrorResponse;

/**
 * A report result whose execution failed, carrying the error.
 */
public class ReportExceptionResultResponse extends ReportResultResponse {

    private final ApiErrorResponse error;

    public ReportExceptionResultResponse(ApiErrorResponse error) {
        super(ResultType.FAILED);
        ValidationUtils.checkNull(error);
        this.error = error;
    }

    public ApiErrorResponse getError() {
        return error;
    }
}
