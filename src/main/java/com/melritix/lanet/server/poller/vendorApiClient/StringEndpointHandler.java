package com.melritix.lanet.server.poller.vendorApiClient;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.HttpClient;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A class that queries an endpoint and receives the results as a single String
 */
public class StringEndpointHandler {
  private static final Logger LOGGER = LogManager.getLogger();

  private final HttpClient.RequestType requestType;
  private final ApiHttpClient client;
  private final String path;
  /**
   * This media type is passed on every request made by this handler.
   */
  private final MediaType mediaType;

  /**
   * Create a new {@link StringEndpointHandler}
   * 
   * @param client
   *          Http Client for making a request
   * @param path
   *          Base path for a request
   * @param requestType
   *          Type of request to perform
   * @param mediaType
   *          Media type of returned elements from the endpoint
   */
  public StringEndpointHandler(ApiHttpClient client, String path, HttpClient.RequestType requestType, MediaType mediaType) {
    ValidationUtils.checkNull(path);
    ValidationUtils.checkNull(client);
    ValidationUtils.checkNull(requestType);
    ValidationUtils.checkNull(mediaType);

    this.requestType = requestType;
    this.client = client;
    this.path = path;
    this.mediaType = mediaType;
  }

  /**
   * Process and make a request of this handler's request type to the given path
   *
   * @param path
   *          Path to query
   * @param body
   *          Body to send with the request
   * @return The response body as a String, or null if the request failed
   */
  public String processRequest(String path, String body) {
    // Try-with-resources closes the response on every exit, including the early return of the
    // body.
    try (Response response = client.executeRequest(path, mediaType, requestType, body)) {
      // Only status 200 returns the body. Any other code is logged and ends in null.
      if (response.code() == 200) {
        String readEntity = ApiHttpUtils.parseResponse(response);

        return readEntity;
      } else {
        LOGGER.info("Unable to execute request: " + toString());
      }
    } catch (ConnectException | SocketTimeoutException ce) {
      LOGGER.error("Unable to connect to {}; Reason: {}", path, ce.getMessage());
    } catch (IOException | ApiHttpClient.NotAuthenticatedException e) {
      LOGGER.error("Unable to parse request for processor: " + toString(), e);
      return null;
    }

    return null;
  }
  
  /**
   * Process a request with the provided query parameter map
   * 
   * @param queryParams
   *          Query parameters to use in the URI; will NOT be url encoded
   * @param body
   *          Body to send to the target
   * @return String of the result returned from the query.
   */
  public String processRequest(Map<String, String> queryParams, String body) {
    String newPath = createPopulatedPath(queryParams);

    return processRequest(newPath, body);
  }

  /**
   * Convert the query parameter map into a query parameter section of the URL.
   * Does NOT url encode anything.
   * 
   * @param queryParams
   *          Query parameters to include in url
   * @return Converted path string including query parameters
   */
  private String createPopulatedPath(Map<String, String> queryParams) {
    // Keys and values are appended exactly as given. For example, {a=1, b=2} gives path +
    // "?a=1&b=2". Values containing '&', '=' or spaces must already be encoded by the caller.
    ValidationUtils.checkNull(queryParams);

    StringBuilder builder = new StringBuilder();
    for (Map.Entry<String, String> entry : queryParams.entrySet()) {
      builder.append(builder.length() == 0 ? "?" : "&");
      builder.append(entry.getKey());
      builder.append("=");
      builder.append(entry.getValue());
    }

    // An empty map leaves the path unchanged.
    String newPath = path + builder.toString();
    return newPath;
  }

  @Override
  public String toString() {
    return "GenericResponseHandler [requestType=" + requestType + "]";
  }
}
