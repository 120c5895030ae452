/*
 * Builds one pipe-separated summary line for each response that is not OK, and writes it to the
 * REST API logger. The segments appear in a fixed order: status, method, URL, user, query
 * parameters, body, then the error messages. The body is re-read from the servlet input stream and
 * reformatted so that the log entry stays on a single line.
 */
package com.melritix.lanet.server.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.server.rest.responses.ApiErrorResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.glassfish.jersey.message.internal.ReaderWriter;

/**
 * Logs one line for each response whose status is not 200 or 401. The line holds method, URL,
 * user, query parameters, the PUT or POST body (not on 403), and any error messages.
 */
public class NonSuccessLoggingResponseFilter implements ContainerResponseFilter {

    /**
     * Injected servlet request; its input stream is read to recover the request body.
     */
    @Context
    HttpServletRequest httpServletRequest;

    /**
     * LOGGER records failures to read the body, while REST_API_LOGGER receives the summary lines.
     */
    private static final Logger LOGGER = LogManager.getLogger();
    private static final Logger REST_API_LOGGER = SDFLoggerUtil.getRestApiLogger();
    /**
     * Indentation is turned off so that re-serialized JSON bodies print on a single line.
     */
    private static final ObjectMapper OBJECT_MAPPER = ObjectMapperProvider.createDefaultObjectMapper().configure(SerializationFeature.INDENT_OUTPUT, false);
    /**
     * The TreeSet is case-insensitive, so "post" and "POST" both match.
     */
    private static final ImmutableSet<String> READ_BODY_METHODS = CollectionUtils.toImmutableSet(
            new TreeSet<String>(String.CASE_INSENSITIVE_ORDER) {{
                add("PUT");
                add("POST");
            }}
    );

    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) throws IOException {
        int statusCode = responseContext.getStatus();

        // Status 200 and 401 are skipped first. When info logging is off, the string is never
        // built and the body is never read.
        if (statusCode != 200 && statusCode != 401 && REST_API_LOGGER.isInfoEnabled()) {
            String method = requestContext.getMethod();
            UriInfo uriInfo = requestContext.getUriInfo();
            SecurityContext securityContext = requestContext.getSecurityContext();

            /* Request URL without query parameters */
            String urlWithoutParameters = uriInfo.getAbsolutePath().toASCIIString();

            StringBuilder logStringBuilder = new StringBuilder();
            logStringBuilder.append("Not-OK: ").append(statusCode)
                    .append(" | ").append(method)
                    .append(" | ").append(urlWithoutParameters);

            // Add user information to the log
            if ((securityContext != null) && securityContext.isSecure() && (securityContext.getUserPrincipal() != null)) {
                Principal userPrincipal = securityContext.getUserPrincipal();
                logStringBuilder.append(" | User: ").append(userPrincipal.getName());
            }

            /* A new line in the final log can make thing difficult to analyze */
            MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();

            if (!queryParameters.isEmpty()) {
                // The "user" parameter is dropped in any letter case. The values of a multi-valued
                // parameter are joined with ", ", pairs are joined with ";", and line feeds are
                // stripped. For example, {a=[1,2], user=[x]} becomes "a=1, 2".
                String queryParametersString = queryParameters.entrySet().stream()
                        // Skip the "user" parameter
                        .filter(entry -> !"user".equalsIgnoreCase(entry.getKey()))
                        .map(entry -> entry.getKey() + "=" + String.join(", ", entry.getValue()))
                        .map(queryParameterPair -> queryParameterPair.replaceAll("\n", ""))
                        .collect(Collectors.joining(";"));
                logStringBuilder.append(" | Query Parameters: { ").append(queryParametersString).append(" }");
            }

            // A 403 response never logs the body, even for PUT or POST.
            if (statusCode != 403 && READ_BODY_METHODS.contains(method)) {
                String body = readEntityStream(httpServletRequest);

                // An empty body, including the empty string returned after a read failure, adds no
                // Body segment.
                if (!body.isEmpty()) {
                    logStringBuilder.append(" | Body: ");

                    // The content type is compared as an exact string, ignoring case. A header
                    // with parameters, such as "application/json; charset=UTF-8", therefore takes
                    // the plain-text branch.
                    if (MediaType.APPLICATION_JSON.equalsIgnoreCase(requestContext.getHeaderString(HttpHeaders.CONTENT_TYPE))) {
                        // Parsing and re-serializing collapses whitespace onto one line. Malformed
                        // JSON is logged as plain text.
                        try {
                            JsonNode jsonBody = OBJECT_MAPPER.readValue(body, JsonNode.class);

                            logStringBuilder.append(jsonBody.toString());
                        } catch (IOException ex) {
                            // Only line feeds are removed here, and leading and trailing
                            // whitespace is trimmed.
                            logStringBuilder.append(body.trim().replace("\n", ""));
                        }
                    } else {
                        logStringBuilder.append(body.trim().replace("\n", ""));
                    }
                }
            }

            /* Any internal/user message is also very helpful when troubleshooting issues. */
            Object responseEntity = responseContext.getEntity();

            // Only ApiErrorResponse entities contribute the internal and user messages; other
            // entities add nothing.
            if (responseEntity instanceof ApiErrorResponse) {
                ApiErrorResponse errorResponse = (ApiErrorResponse) responseEntity;

                logStringBuilder.append(" | Internal Message: ").append(errorResponse.getMessage())
                        .append(" | User Message: ").append(errorResponse.getUserMessage());
            }

            REST_API_LOGGER.info(logStringBuilder.toString());
        }
    }

    private static String readEntityStream(HttpServletRequest httpServletRequest) throws IOException {
        ValidationUtils.checkNull(httpServletRequest);

        ByteArrayOutputStream outStream = new ByteArrayOutputStream();

        // try-with-resources closes the servlet input stream after the copy, on both the success
        // and failure paths.
        try (InputStream inputStream = httpServletRequest.getInputStream()) {
            try {
                ReaderWriter.writeTo(inputStream, outStream);
            } catch (IOException ex) {
                // A read failure is logged and returns "", which the caller treats as having no
                // body.
                LOGGER.error("Unable to read body of request", ex.getMessage());
                return "";
            }
        }

        // The bytes are decoded with the platform default charset.
        return outStream.toString();
    }
}
