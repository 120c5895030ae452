/*
 * Sends one request through an ApiHttpClient and maps the JSON value found under responseKey to a
 * single object of a fixed class. The path comes with each call, so one instance can serve several
 * endpoints that share method, key and class. Any non-200 status, or any connection, IO or
 * authentication failure, is logged and gives null.
 */
package com.melritix.lanet.server.poller.vendorApiClient;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.HttpClient;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

import okhttp3.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ObjectEndpointHandler<T> {

    private static final Logger LOGGER = LogManager.getLogger();

    private final HttpClient.RequestType requestType;
    private final Class<T> clazz;
    private final ApiHttpClient client;
    private final String responseKey;

    public ObjectEndpointHandler(ApiHttpClient client, HttpClient.RequestType requestType, String responseKey, Class<T> clazz) {
        ValidationUtils.checkNull(client);
        ValidationUtils.checkNull(requestType);
        ValidationUtils.checkNull(clazz);
        ValidationUtils.checkEmptyString(responseKey);

        this.requestType = requestType;
        this.clazz = clazz;
        this.client = client;
        this.responseKey = responseKey;
    }

    @SuppressWarnings("resource")
    public T processRequest(String path, String body) {
        try (Response response = this.client.executeRequest(path, requestType, body)) {
            // Make sure the request was a success
            if (response.code() == 200) {
                // Also null when the body is empty, lacks responseKey or cannot be mapped; the
                // response is closed by parseResponse and again by try-with-resources.
                return ApiHttpUtils.parseResponse(response, this.responseKey, clazz);
            } else {
                LOGGER.info("Unable to execute request: " + toString());
            }
        } catch (ConnectException | SocketTimeoutException ce) {
            LOGGER.error("Unable to connect to {}; Reason: {}", path, ce.getMessage());
        } catch (IOException | ApiHttpClient.NotAuthenticatedException e) {
            LOGGER.error("Unable to parse request for processor: " + toString(), e);

        }

        return null;
    }

    @Override
    public String toString() {
        return "GenericResponseHandler [requestType=" + requestType + ", clazz=" + clazz + "]";
    }
}
