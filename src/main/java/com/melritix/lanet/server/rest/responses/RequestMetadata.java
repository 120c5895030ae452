/*
 * Records details of an HTTP request for a response body: the request URL, a copy of its query
 * parameters and, when a response context is given, the method and status. The constructors chain,
 * so the empty map is created first, then filled from the servlet request, and then the HTTP
 * details are added. Setters let Jackson or callers rebuild the object field by field.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.core.Response;

/**
 * Null and empty values are left out of the JSON, so an empty query parameter map or a missing
 * http block is not written.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class RequestMetadata {

  private String href;

  /**
   * Final and never replaced, because the setter clears and refills this same map, so a map
   * obtained earlier from getQueryParameters sees the new entries.
   */
  private final Map<String, List<String>> queryParameters;

  private HttpInfo http;

  public RequestMetadata() {
    this.queryParameters = new HashMap<>();
  }

  public RequestMetadata(HttpServletRequest request) {
    this();

    Map<String, String[]> parameterMap = request.getParameterMap();

    for (Map.Entry<String, String[]> entry : parameterMap.entrySet()) {
      String queryParameterName = entry.getKey();
      String[] queryParameterValues = entry.getValue();
      List<String> parameterValuesList = new ArrayList<>();
      // Each String[] is copied into a new ArrayList, so the stored values are independent of the
      // servlet's parameter map.
      parameterValuesList.addAll(Arrays.asList(queryParameterValues));
      queryParameters.put(queryParameterName, parameterValuesList);
    }

    // getRequestURL gives the URL without the query string, since the parameters are kept
    // separately above.
    href = request.getRequestURL().toString();
  }

  public RequestMetadata(HttpServletRequest request, ContainerResponseContext responseContext) {
    this(request);
    Response.StatusType statusInfo = responseContext.getStatusInfo();
    String method = request.getMethod();
    int statusCode = statusInfo.getStatusCode();
    String reasonPhrase = statusInfo.getReasonPhrase();
    // The status code and reason phrase come from the response context, and the method comes from
    // the request.
    http = new HttpInfo(method, statusCode, reasonPhrase);
  }

  public String getHref() {
    return href;
  }

  public void setHref(String href) {
    this.href = href;
  }

  public Map<String, List<String>> getQueryParameters() {
    return queryParameters;
  }

  public void setQueryParameters(Map<String, List<String>> httpQueryParameters) {
    this.queryParameters.clear();
    for (Map.Entry<String, List<String>> entry : httpQueryParameters.entrySet()) {
      String queryParameterName = entry.getKey();
      List<String> queryParameterValues = entry.getValue();
      List<String> parameterValuesList = new ArrayList<>();
      parameterValuesList.addAll(queryParameterValues);
      queryParameters.put(queryParameterName, parameterValuesList);
    }
  }

  public HttpInfo getHttp() {
    return http;
  }

  public void setHttp(HttpInfo http) {
    this.http = http;
  }

  public static class HttpInfo {

    private String method;

    private int statusCode;

    private String statusReason;

    public HttpInfo() {

    }

    public HttpInfo(String method, int statusCode, String statusReason) {
      this();
      this.method = method;
      this.statusCode = statusCode;
      this.statusReason = statusReason;
    }

    public String getMethod() {
      return method;
    }

    public void setMethod(String method) {
      this.method = method;
    }

    public int getStatusCode() {
      return statusCode;
    }

    public void setStatusCode(int statusCode) {
      this.statusCode = statusCode;
    }

    public String getStatusReason() {
      return statusReason;
    }

    public void setStatusReason(String statusReason) {
      this.statusReason = statusReason;
    }
  }
}
