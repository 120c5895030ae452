package com.melritix.lanet.server.poller.vendorApiClient;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.HttpClient;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Queries an endpoint that returns a list of results that needs to be paginated.
 * 
 * 
 * @param <T>
 *          The type of the element in the list to return
 * @param <P>
 *          The type that represents the pagination details
 */
public class PagedListEndpointHandler<T, P> {
  private static final Logger LOGGER = LogManager.getLogger();

  private final String name;
  private final String path;
  private final HttpClient.RequestType requestType;
  private final Class<T> clazz;
  private final ApiHttpClient client;
  private final String responseKey;
  private final String pageKey;
  private final Class<P> pageClazz;

  /**
   * Return a {@link PagedListEndpointHandler}
   * 
   * @param client
   *          The Http Client to make a request with
   * @param name
   *          The name of the request
   * @param path
   *          The path to query
   * @param requestType
   *          The type of request to perform (GET, POST, etc.)
   * @param responseKey
   *          The response key to extract results from in the JSON response
   * @param clazz
   *          The type of the element in the list to return
   * @param pageKey
   *          The page key to extract the pagination from in the JSON response
   * @param pageClazz
   *          The type that represents the pagination details
   */
  public PagedListEndpointHandler(ApiHttpClient client, String name, String path, HttpClient.RequestType requestType, String responseKey,
      Class<T> clazz, String pageKey, Class<P> pageClazz) {
    // The two JSON keys go through checkEmptyString; every other argument only has to be non-null.
    ValidationUtils.checkNull(name);
    ValidationUtils.checkNull(path);
    ValidationUtils.checkNull(requestType);
    ValidationUtils.checkNull(clazz);
    ValidationUtils.checkNull(client);
    ValidationUtils.checkEmptyString(responseKey);
    ValidationUtils.checkEmptyString(pageKey);
    ValidationUtils.checkNull(pageClazz);

    this.name = name;
    this.path = path;
    this.requestType = requestType;
    this.clazz = clazz;
    this.client = client;
    this.responseKey = responseKey;
    this.pageKey = pageKey;
    this.pageClazz = pageClazz;
  }

  /**
   * Process a request with the provided query parameter map
   * 
   * @param queryParams
   *          Query parameters to use in the URI; will be url encoded
   * @param body
   *          Body to send to the target
   * @return List of elements returned from the request and the page information
   */
  public Pair<List<T>, P> processRequest(Map<String, String> queryParams, String body) {
    String newPath = createPopulatedPath(queryParams);

    return processRequest(newPath, body);
  }

  /**
   * Convert the query parameter map into a query parameter section of the URL.
   * Url encodes everything.
   * 
   * @param queryParams
   *          Query parameters to include in url
   * @return Converted path string including query parameters
   */
  private String createPopulatedPath(Map<String, String> queryParams) {
    ValidationUtils.checkNull(queryParams);

    StringBuilder builder = new StringBuilder();
    for (Map.Entry<String, String> entry : queryParams.entrySet()) {
      // The first parameter gets "?" and each later one "&". For example, {a=1, b=2} gives path +
      // "?a=1&b=2", in the map's iteration order.
      builder.append(builder.length() == 0 ? "?" : "&");
      builder.append(StringUtils.urlEncode(entry.getKey()));
      builder.append("=");
      builder.append(StringUtils.urlEncode(entry.getValue()));
    }

    // An empty map leaves the path unchanged, with no trailing "?".
    String newPath = path + builder.toString();
    return newPath;
  }

  /**
   * Process the request for the provided path string, using the optional request body.
   * 
   * @param path
   *          Path to query
   * @param body
   *          Body to sent to the target
   * @return List of resulting elements returned from the endpoint and the page information
   */
  private Pair<List<T>, P> processRequest(String path, String body) {
    // These defaults mean the caller always gets a non-null list. Page info stays null unless a
    // 200 response with a body was parsed.
    List<T> data = new ArrayList<>();
    P pageInfo = null;

    Response response = null;
    try {
      response = client.executeRequest(path, requestType, body);

      // Any status other than exactly 200, including other 2xx codes, is treated as a failure. It
      // yields an empty list and null page info.
      if (response != null && response.code() == 200) {
        String readEntity = ApiHttpUtils.parseResponse(response);

        if (readEntity != null) {
          // The results and the pagination details are both read from the same body, under
          // different keys.
          List<T> partialData = ApiHttpUtils.parseJsonStringToList(readEntity, responseKey, clazz);
          if (partialData != null) {
            data = partialData;
          }

          pageInfo = ApiHttpUtils.parseJsonString(readEntity, pageKey, pageClazz);
        }
      } else {
        LOGGER.info("Unable to execute request: " + toString());
      }
    } catch (ConnectException | SocketTimeoutException ce) {
      LOGGER.error("Unable to connect to {}; Reason: {}", path, ce.getMessage());
    } catch (IOException | ApiHttpClient.NotAuthenticatedException e) {
      LOGGER.error("Unable to parse request for processor: " + toString(), e);
    } finally {
      // This closes the response on every path, including parse failures and non-200 codes.
      if (response != null) {
        response.close();
      }
    }

    // The pair is never null. Its list is never null, though it may be empty.
    return new ImmutablePair<>(data, pageInfo);
  }

  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return "PagedListEndpointHandler [name=" + name + ", path=" + path + ", requestType=" + requestType + ", clazz=" + clazz + "]";
  }
}
