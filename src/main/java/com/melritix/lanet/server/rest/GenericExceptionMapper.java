package com.melritix.lanet.server.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.service.activator.HttpRestApiBundleActivator;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.shiro.authz.UnauthorizedException;

/**
 * This is the generic exception mapper. It is called when an exception is thrown in an API call. It
 * takes a java exception and returns a custom JSON object with information about the error.
 */
@Provider
public class GenericExceptionMapper implements ExceptionMapper<Exception> {

    private static final Logger LOGGER = LogManager.getLogger();

    @Context
    private UriInfo uriInfo;

    @Context
    private HttpServletRequest request;

    /**
     * This is the main function that takes a Java exception and turns it into a custom JSON
     * object. It can take any type of exception.
     * @param exception any type of java exception
     * @return a custom JSON object with information the error
     */
    @Override
    public Response toResponse(Exception exception) {
        Response response = null;

        // Handle UnauthorizedException
        if (exception instanceof UnauthorizedException) {
            UnauthorizedException unauthenticatedException = (UnauthorizedException) exception;
            // Authentication, authorization and web errors are logged at info without a stack
            // trace. JSON errors are logged at warn, also without one.
            LOGGER.info(buildLogMessage(unauthenticatedException));
            final JsonRestApiException wrappedException = new JsonRestApiException(Response.Status.UNAUTHORIZED, String.format("%s : Unable to authenticate user", unauthenticatedException.getLocalizedMessage()),
                    "You do not have proper authentication for this resource", HttpRestApiBundleActivator.getSwaggerPath());
            response = wrappedException.getResponse();
        }
        // Handle ForbiddenException
        else if (exception instanceof ForbiddenException) {
            ForbiddenException forbiddenEx = (ForbiddenException) exception;
            LOGGER.info(buildLogMessage(forbiddenEx));
            final JsonRestApiException wrappedException = new JsonRestApiException(Response.Status.FORBIDDEN, String.format("%s : You do not have authorization for this resource", forbiddenEx.getLocalizedMessage()),
                    "You do not have authorization for this resource", HttpRestApiBundleActivator.getSwaggerPath());
            response = wrappedException.getResponse();
        }
        // Handle WebApplicationException
        else if (exception instanceof WebApplicationException) {
            WebApplicationException webEx = (WebApplicationException) exception;
            LOGGER.info(buildLogMessage(webEx));
            final Response exceptionResponse = webEx.getResponse();
            // The status comes from the wrapped response. Response.Status.fromStatusCode returns
            // null for codes the enum does not list.
            final JsonRestApiException wrappedException = new JsonRestApiException(Response.Status.fromStatusCode(exceptionResponse.getStatusInfo().getStatusCode()), webEx.getMessage(),
                    exceptionResponse.getStatusInfo().getReasonPhrase(), HttpRestApiBundleActivator.getSwaggerPath());
            response = wrappedException.getResponse();
        }
        // Handle JsonProcessingException
        else if (exception instanceof JsonProcessingException) {
            JsonProcessingException jsonEx = (JsonProcessingException) exception;
            LOGGER.warn(buildLogMessage(jsonEx));
            // getOriginalMessage omits the input location text that Jackson appends in getMessage.
            final JsonRestApiException wrappedException = new JsonRestApiException(Response.Status.BAD_REQUEST,
                    String.format("There was a problem in parsing the JSON request: %s", jsonEx.getOriginalMessage()),
                    "There was a problem in parsing the JSON request", HttpRestApiBundleActivator.getSwaggerPath());
            response = wrappedException.getResponse();
        }
        // Handle any other java exceptions
        else {
            // Only the catch-all branch passes the exception to the logger, so only unexpected
            // errors log a stack trace.
            LOGGER.warn(buildLogMessage(exception), exception);
            final JsonRestApiException wrappedException = generateGenericApiException(exception);
            response = wrappedException.getResponse();
        }
        return response;
    }

    /**
     * Generates an API exception for the given Java exception.
     * @param exception Java exception to be mapped to a API exception
     * @return the corresponding API exception
     */
    public static JsonRestApiException generateGenericApiException(Exception exception) {
        // This builds a 500 error for any exception. Unlike the other branches, the full stack
        // trace text goes into the API exception.
        ValidationUtils.checkNull(exception);
        String errorMessage = String.format("An unexpected exception has been thrown. Please contact Acme Networks for help on solving the following exception: %s - %s",
                exception.getClass().getSimpleName(), exception.getLocalizedMessage());
        String userMessage = "We're sorry, an error occurred. Please contact Acme Networks to resolve this issue.";
        String stackTrace = ExceptionUtils.getStackTrace(exception);
        final JsonRestApiException wrappedException = new JsonRestApiException(Response.Status.INTERNAL_SERVER_ERROR, errorMessage, userMessage, null, HttpRestApiBundleActivator.getSwaggerPath(), stackTrace);
        return wrappedException;

    }

    /**
     * Build the message to be logged when any exception is thrown
     * @param e exception
     * @return string of message
     */
    private String buildLogMessage(Exception e) {
        // This uses the injected request and uriInfo, so it only works inside a request. %n
        // inserts the platform line separator before the message, for example "...from an API call
        // to GET <uri>" followed by "Exception Message: ...".
        String statement = String.format("An exception of type %s was thrown from an API call to %s %s%nException Message: %s",
                e.getClass().getName(), request.getMethod(), uriInfo.getRequestUri(), e.getMessage());
        return statement;
    }

}
