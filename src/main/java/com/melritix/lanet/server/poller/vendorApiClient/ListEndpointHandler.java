/*
 * Fetches a JSON list from one endpoint through an ApiHttpClient and maps it to objects of a fixed
 * class, optionally appending query parameters to the stored path. All public processRequest
 * overloads end in processRequest(path, body), which treats only HTTP 200 as success. Connection,
 * timeout, IO and authentication failures are logged and turned into an empty list.
 */
package com.melritix.lanet.server.poller.vendorApiClient;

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

public class ListEndpointHandler<T> {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final String CONNECTION_FAILED_MSG = "Unable to make request to: {}; Reason: {}";

    private final String path;
    private final HttpClient.RequestType requestType;
    private final Class<T> clazz;
    private final ApiHttpClient client;
    private final String responseKey;

    public ListEndpointHandler(ApiHttpClient client, String path, HttpClient.RequestType requestType, String responseKey, Class<T> clazz) {
        ValidationUtils.checkNull(path);
        ValidationUtils.checkNull(requestType);
        ValidationUtils.checkNull(clazz);
        ValidationUtils.checkNull(client);
        ValidationUtils.checkEmptyString(responseKey);

        this.path = path;
        this.requestType = requestType;
        this.clazz = clazz;
        this.client = client;
        this.responseKey = responseKey;
    }

    public List<T> processRequest() {
        return processRequest(null);
    }

    public List<T> processRequest(String body) {
        return processRequest(this.path, body);
    }

    public List<T> processRequest(Map<String, String> queryParams, String body) {
        String newPath = createPopulatedPath(queryParams);
        return processRequest(newPath, body);
    }

    /**
     * For example, path "devices" with entries offset=0 and limit=50 gives
     * "devices?offset=0&limit=50", in the map's iteration order; an empty map leaves the path
     * unchanged and a null map fails the null check.
     */
    private String createPopulatedPath(Map<String, String> queryParams) {
        ValidationUtils.checkNull(queryParams);

        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : queryParams.entrySet()) {
            // The builder is empty only before the first entry, so that entry gets the question
            // mark and later ones an ampersand.
            builder.append(builder.length() == 0 ? "?" : "&");

            builder.append(entry.getKey());
            builder.append("=");
            builder.append(entry.getValue());
        }

        return path + builder.toString();
    }

    @SuppressWarnings("resource")
    public List<T> processRequest(String path, String body) {
        try (Response response = this.client.executeRequest(path, requestType, body)) {
            // Make sure the request was a success
            if (response.code() == 200) {
                // May be null if the 200 body is empty, lacks responseKey or fails to map, so
                // callers must handle null as well as an empty list.
                List<T> entityList = ApiHttpUtils.parseResponseList(response, this.responseKey, clazz);
                return entityList;
            } else {
                LOGGER.info("Unable to execute request: " + toString());
            }
        } catch (SocketTimeoutException ste) {
            LOGGER.error(CONNECTION_FAILED_MSG, path, ste.getMessage());
            return new ArrayList<>();
        } catch (ConnectException e) {
            String exceptionMessage;
            // Logs the cause's message when there is a cause, otherwise the exception's own
            // message.
            if (e.getCause() != null) {
                exceptionMessage = e.getCause().getMessage();
            } else {
                exceptionMessage = e.getMessage();
            }
            LOGGER.error(CONNECTION_FAILED_MSG, path, exceptionMessage);
            return new ArrayList<>();
        } catch (IOException | ApiHttpClient.NotAuthenticatedException e) {
            LOGGER.error("Unable to parse request for processor: " + toString(), e);
            return new ArrayList<>();
        }

        return new ArrayList<>();
    }

    @Override
    public String toString() {
        // Used in the log lines above; it leaves out responseKey.
        return "ListResponseProcessor [path=" + path + ", requestType=" + requestType + ", clazz=" + clazz + "]";
    }
}
