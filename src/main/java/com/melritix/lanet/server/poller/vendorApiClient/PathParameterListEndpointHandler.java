package com.melritix.lanet.server.poller.vendorApiClient;

import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.HttpClient;

import java.util.List;

/**
 * Fills a path template's tokens with per-call values, then delegates the request to a
 * ListEndpointHandler.
 */
public class PathParameterListEndpointHandler<T> {

  private final String path;
  private final List<String> tokens;

  private final ListEndpointHandler<T> handler;

  /**
   * Create a new {@link PathParameterListEndpointHandler}
   * 
   * @param client
   *          The client to make a request with
   * @param path
   *          The path to query, including tokens to be replaced
   * @param tokens
   *          The tokens to be replaced
   * @param requestType
   *          The type of request to perform
   * @param responseKey
   *          The response key to extract a list of results from in the JSON response
   * @param clazz
   *          The class of T
   */
  public PathParameterListEndpointHandler(ApiHttpClient client, String path, List<String> tokens, HttpClient.RequestType requestType,
      String responseKey, Class<T> clazz) {
    ValidationUtils.checkNull(path);
    ValidationUtils.checkEmptyCollection(tokens);
    ValidationUtils.checkNull(requestType);
    ValidationUtils.checkNull(clazz);
    ValidationUtils.checkEmptyString(responseKey);

    this.path = path;
    // Token order is fixed here. The i-th path parameter always replaces the i-th token.
    this.tokens = new ImmutableListBuilder<>(tokens).freeze();

    this.handler = new ListEndpointHandler<T>(client, path, requestType, responseKey, clazz);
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

    // A count mismatch throws rather than leaving tokens unreplaced in the path.
    if (pathParameters.size() != tokens.size()) {
      throw new IllegalArgumentException("Provided mapping of " + pathParameters.size() + " doesn't match expected path size of "
          + tokens.size());
    }

    String newPath = path;
    for (int i = 0; i < tokens.size(); i++) {
      String token = tokens.get(i);
      String replacementString = pathParameters.get(i);

      // This is a literal replace of every occurrence, in token order. For example,
      // "/sites/{site}/devices" with ["{site}"] and ["42"] gives "/sites/42/devices". A value
      // containing a later token gets replaced too.
      newPath = newPath.replace(token, replacementString);
    }

    return newPath;
  }

  /**
   * Process a request to the endpoint, replacing the tokens in the path with the given String values
   * 
   * @param pathParameters
   *          Token values to replace in the path for the queried endpoint
   * @return List of resulting elements from this endpoint, deserialized from JSON
   */
  public List<T> processRequest(List<String> pathParameters) {
    String newPath = createPopulatedPath(pathParameters);

    // List requests are always sent without a body.
    return handler.processRequest(newPath, null);
  }
}
