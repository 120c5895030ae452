package com.melritix.lanet.server.poller.vendorApiClient;

import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.HttpClient;

import java.util.List;

/**
 * Fills a path template's tokens with per-call values, then delegates to an ObjectEndpointHandler
 * that returns a single deserialized object.
 */
public class PathParameterObjectEndpointHandler<T> {

  private final String path;
  private final List<String> tokens;

  private final ObjectEndpointHandler<T> handler;

  /**
   * Create a new {@link PathParameterObjectEndpointHandler}
   * 
   * @param client
   *          The http client to make a request with
   * @param path
   *          The path to query, including the tokens to replace
   * @param tokens
   *          The tokens in the path to replace
   * @param requestType
   *          The type of request to perform
   * @param responseKey
   *          The response key to extract the result from in the JSON response
   * @param clazz
   *          The class of T
   */
  public PathParameterObjectEndpointHandler(ApiHttpClient client, String path, List<String> tokens, HttpClient.RequestType requestType,
      String responseKey, Class<T> clazz) {
    ValidationUtils.checkNull(path);
    ValidationUtils.checkEmptyCollection(tokens);
    ValidationUtils.checkNull(requestType);
    ValidationUtils.checkNull(clazz);
    ValidationUtils.checkNull(client);
    ValidationUtils.checkEmptyString(responseKey);

    this.path = path;
    // Token order is fixed here. The i-th path parameter always replaces the i-th token.
    this.tokens = new ImmutableListBuilder<>(tokens).freeze();

    this.handler = new ObjectEndpointHandler<T>(client, requestType, responseKey, clazz);
  }

  /**
   * Generate the populated path for the given replacement values
   * 
   * @param pathParameters
   *          Replacement values for the tokens in the path
   * @return path with tokens replaced
   */
  private String createPopulatedPath(List<String> pathParameters) {
    ValidationUtils.checkNull(pathParameters);

    // A count mismatch throws IllegalArgumentException before any request is made.
    if (pathParameters.size() != tokens.size()) {
      throw new IllegalArgumentException("Provided mapping of " + pathParameters.size() + " doesn't match expected path size of "
          + tokens.size());
    }

    String newPath = path;
    for (int i = 0; i < tokens.size(); i++) {
      String token = tokens.get(i);
      String replacementString = pathParameters.get(i);

      // This is a literal replace of every occurrence, applied token by token. For example,
      // "/devices/{id}/status" with ["{id}"] and ["7"] gives "/devices/7/status". A value
      // containing a later token is replaced as well.
      newPath = newPath.replace(token, replacementString);
    }

    return newPath;
  }

  /**
   * Process a request that does not take a body
   * 
   * @param pathParameters
   *          Token values to replace in the path for the queried endpoint
   * @return The resulting object from this endpoint
   * @see #processRequest(List, String)
   */
  public T processRequest(List<String> pathParameters) {
    // The public entry point never sends a body.
    return processRequest(pathParameters, null);
  }

  /**
   * Process and make a request to the endpoint, replacing the tokens in the path with the given String values
   * 
   * @param pathParameters
   *          Token values to replace in the path for the queried endpoint
   * @param body
   *          Body to send with the request
   * @return The resulting object from this endpoint
   */
  private T processRequest(List<String> pathParameters, String body) {
    // The populated path is built from the template field each call, so the template itself is
    // never modified.
    String path = createPopulatedPath(pathParameters);

    return handler.processRequest(path, body);
  }

}
