/*
 * Binds one fixed path to an ObjectEndpointHandler, so callers fetch a single parsed object with a
 * bare processRequest() that sends no body; any failure surfaces as null from the wrapped handler
 * rather than as an exception.
 */
package com.melritix.lanet.server.poller.vendorApiClient;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.HttpClient;

public class EndpointHandler<T> {

    private final String path;
    private final ObjectEndpointHandler<T> handler;

    public EndpointHandler(ApiHttpClient client, String path, HttpClient.RequestType requestType, String responseKey, Class<T> clazz) {
        ValidationUtils.checkNull(client);
        ValidationUtils.checkNull(path);
        ValidationUtils.checkNull(requestType);
        ValidationUtils.checkNull(clazz);
        ValidationUtils.checkEmptyString(responseKey);

        this.path = path;
        this.handler = new ObjectEndpointHandler<T>(client, requestType, responseKey, clazz);

    }

    public T processRequest() {
        return processRequest(null);
    }

    /**
     * Only reached with a null body.
     */
    private T processRequest(String body) {
        return handler.processRequest(path, body);
    }
}
