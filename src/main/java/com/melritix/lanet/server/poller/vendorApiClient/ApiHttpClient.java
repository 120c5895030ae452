/*
 * Sends REST calls through a shared HttpClient to a base URL supplied by a subclass, attaching the
 * subclass's auth header on each attempt. The get, put, post and delete methods all funnel into
 * executeRequest, which builds the URL and sends the request once. If the subclass judges that
 * response unauthenticated, it renews credentials, closes the response and sends one more time.
 * The caller owns and must close whichever Response comes back.
 */
package com.melritix.lanet.server.poller.vendorApiClient;

import com.melritix.lanet.server.core.proxy.InternetProxyConfiguration;
import com.melritix.lanet.server.rest.HttpClient;

import java.io.IOException;
import java.util.LinkedHashMap;

import okhttp3.MediaType;
import okhttp3.Response;

public abstract class ApiHttpClient {

    /**
     * Built once per instance with the proxy settings and reused for every request.
     */
    protected final HttpClient httpClient;

    public ApiHttpClient(InternetProxyConfiguration proxyConfiguration) throws Exception {
        this.httpClient = new HttpClient(proxyConfiguration);
    }

    public Response get(String path) throws NotAuthenticatedException, IOException {
        return executeRequest(path, HttpClient.RequestType.GET, null);
    }

    public Response put(String path, String body) throws NotAuthenticatedException, IOException {
        return executeRequest(path, HttpClient.RequestType.PUT, body);
    }

    public Response post(String path, String body) throws NotAuthenticatedException, IOException {
        return executeRequest(path, HttpClient.RequestType.POST, body);
    }

    public Response delete(String path) throws NotAuthenticatedException, IOException {
        return executeRequest(path, HttpClient.RequestType.DELETE, null);
    }

    public Response executeRequest(String path, HttpClient.RequestType requestType, String body) throws NotAuthenticatedException, IOException {
        return executeRequest(path, HttpClient.MEDIA_TYPE_JSON, requestType, body);
    }

    /**
     * Retries at most once: the second response is returned as is, even if it is still
     * unauthenticated.
     */
    public Response executeRequest(String path, MediaType mediaType, HttpClient.RequestType requestType, String body) throws NotAuthenticatedException, IOException {
        String url = createRequestUrl(path);
        Response response = createAndExecuteAuthenticatedRequest(url, mediaType, requestType, body);

        if (!isConnectionAuthenticated(response)) {
            // Renewal comes before the resend so that getAuthHeader, which is read again for each
            // attempt, can supply fresh credentials; closing the first response releases it before
            // the second request is sent.
            renewAuthentication();
            response.close();

            response = createAndExecuteAuthenticatedRequest(url, mediaType, requestType, body);
        }
        return response;
    }

    /**
     * For example, with base B the paths "devices" and "/devices" both give B/devices; a null path
     * throws on startsWith.
     */
    protected String createRequestUrl(String path) {
        String baseUrl = getBaseRequestUrl();

        // Check for a relative path that doesn't begin with a slash
        if (!path.startsWith("/")) {
            path = "/" + path;
        }

        return baseUrl + path;
    }

    public abstract String getBaseRequestUrl();

    public abstract boolean isConnectionAuthenticated(Response response);

    public abstract LinkedHashMap<String, String> getAuthHeader();

    public abstract void renewAuthentication() throws NotAuthenticatedException;

    private Response createAndExecuteAuthenticatedRequest(String url, MediaType mediaType, HttpClient.RequestType requestType, String body) throws IOException {
        LinkedHashMap<String, String> authHeader = getAuthHeader();
        Response response = this.httpClient.executeRequest(url, mediaType, body, authHeader, requestType);
        return response;
    }

    /**
     * Because this is a non-static inner class, each instance is tied to an enclosing
     * ApiHttpClient and needs one to be created.
     */
    public class NotAuthenticatedException extends Exception {

        public NotAuthenticatedException() {
            super();
        }

        public NotAuthenticatedException(String msg) {
            super(msg);
        }
    }
}
