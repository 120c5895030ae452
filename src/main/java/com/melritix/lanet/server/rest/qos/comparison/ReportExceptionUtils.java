/*
 * Builds REST API exceptions that carry a status, the full message, a first-line user message and
 * the Swagger path; the one-argument form uses BAD_REQUEST.
 */
package com.melritix.lanet.server.rest.qos.comparison;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.service.activator.HttpRestApiBundleActivator;
import com.melritix.lanet.server.rest.JsonRestApiException;

import javax.ws.rs.core.Response;

public class ReportExceptionUtils {

    public static JsonRestApiException createUserFacingException(String message) {
        ValidationUtils.checkNull(message);
        return createUserFacingException(Response.Status.BAD_REQUEST, message);
    }

    public static JsonRestApiException createUserFacingException(Response.Status status, String message) {
        ValidationUtils.checkNull(status);
        ValidationUtils.checkNull(message);
        // Keeps only the text before the first newline for the user: "Bad month" followed by a
        // newline and details gives "Bad month". The full message is passed along with it.
        String userMessage = !message.contains("\n") ? message : message.split("\n")[0];
        return new JsonRestApiException(status, message, userMessage, HttpRestApiBundleActivator.getSwaggerPath());
    }
}
