/*
 * Describes an API error as a status, messages, a link, an optional stack trace and any nested
 * errors of the same type. The two shorter constructors forward to the six-argument one with null
 * in the slots they omit. JSON output drops null fields, except userMessage, which is always
 * written, and additionalErrors, which is dropped when empty; the properties listed in
 * JsonPropertyOrder come first in that order.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.Response;

@JsonPropertyOrder({ "meta", "statusCode", "message", "userMessage", "href", "stackTrace" })
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ApiErrorResponse extends MetadataWrappedResponse {
  private final Response.Status responseStatus;
  private final String message;

  @JsonInclude(JsonInclude.Include.ALWAYS)
  private final String userMessage;
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  private final List<ApiErrorResponse> additionalErrors;
  private final String href;
  private final String stackTrace;

  public ApiErrorResponse(final Response.Status responseStatus, final String message, final String href) {
    this(responseStatus, message, null, null, href, null);
  }

  public ApiErrorResponse(final Response.Status responseStatus, final String message, final List<ApiErrorResponse> nestedErrors, final String href, final String stackTrace) {
    this(responseStatus, message, null, nestedErrors, href, stackTrace);
  }

  public ApiErrorResponse(final Response.Status responseStatus, final String message, final String userMessage, final List<ApiErrorResponse> nestedErrors, final String href,
                          final String stackTrace) {
    this.responseStatus = responseStatus;
    this.message = message;
    this.userMessage = userMessage;
    this.href = href;
    this.stackTrace = stackTrace;

    // A new ArrayList is made even without nested errors, so the list is never null, and the
    // getter returns this list itself.
    additionalErrors = new ArrayList<>();
    if (nestedErrors != null) {
      additionalErrors.addAll(nestedErrors);
    }
  }

  public int getStatusCode() {
    // The status is written as its number, e.g. NOT_FOUND as 404; a null responseStatus makes this
    // throw NullPointerException.
    return responseStatus.getStatusCode();
  }

  public String getMessage() {
    return message;
  }

  public String getUserMessage() {
    return userMessage;
  }

  public List<ApiErrorResponse> getAdditionalErrors() {
    return additionalErrors;
  }

  public String getHref() {
    return href;
  }

  public String getStackTrace() {
    return stackTrace;
  }

}
