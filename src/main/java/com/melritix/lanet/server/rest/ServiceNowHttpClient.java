/*
 * Sends GET, POST and PUT calls to a ServiceNow REST endpoint with basic authentication and JSON
 * headers, and turns the "result" node of each reply into a list of the element type given at
 * construction. The public verbs check their arguments, serialize any body to a JSON string and
 * hand off to executeRequest. That method runs the call, rejects non-2xx replies and non-JSON
 * content types, then parses the body. A socket, timeout, I/O or content-type failure replaces the
 * HTTP client before it is rethrown as ServiceNowApiException, so the next call starts on a fresh
 * client.
 */
package com.melritix.lanet.server.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.servicenow.ServiceNowApiException;
import com.melritix.lanet.server.core.proxy.InternetProxyConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;

import okhttp3.Headers;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServiceNowHttpClient<T> {

    /**
     * Thrown when the server answers with a status outside 2xx; it keeps the code so callers can
     * tell, say, 401 from 404.
     */
    public static class HttpRequestNotSuccessful extends Exception {

        private final int code;

        public HttpRequestNotSuccessful(int code) {
            super("HTTP Request was not successful. Responded with code: " + code);
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Public so callers can recognise the message attached when a reply carries a non-JSON content
     * type.
     */
    public final static String POTENTIAL_SLEEPING_INSTANCE_MSG = "An illegal content type was detected from a ServiceNow response. The ServiceNow instance may be sleeping...";
    private static final String PARSING_ERROR_MSG = "Unable to parse ServiceNow response";

    private static final Logger LOGGER = LogManager.getLogger();

    private static final String ACCEPT_KEY = "Accept";
    private static final String CONTENT_TYPE_KEY = "Content-Type";
    private static final String AUTHORIZATION_KEY = "Authorization";
    private static final String JSON = "application/json";

    private final InternetProxyConfiguration internetProxyConfiguration;
    /**
     * Not final: resetHttpClient swaps in a new client, built from the same proxy settings, after
     * a failed call.
     */
    private HttpClient httpClient;
    /**
     * Static and unconfigured, so all instances share it whatever their element type; the element
     * type comes from clazz at each treeToValue call.
     */
    protected final static ObjectMapper objectMapper = new ObjectMapper();
    protected final Class<T> clazz;

    public ServiceNowHttpClient(final InternetProxyConfiguration proxyConfiguration, final Class<T> clazz) throws Exception {
        ValidationUtils.checkNull(clazz);
        internetProxyConfiguration = proxyConfiguration;
        this.httpClient = new HttpClient(proxyConfiguration);
        this.clazz = clazz;
    }

    public List<T> get(final String url, final String username, final String password) throws ServiceNowApiException, HttpRequestNotSuccessful {
        ValidationUtils.checkAllNull(url, username, password);
        // GET sends no body, so null is passed for it.
        return executeRequest(url, null, HttpClient.RequestType.GET, username, password);
    }

    public List<T> post(final String url, final String username, final String password, final Object requestBody) throws ServiceNowApiException, HttpRequestNotSuccessful {
        ValidationUtils.checkAllNull(url, username, password, requestBody);
        try {
            // A failure to serialize the body surfaces as IOException and is wrapped as
            // ServiceNowApiException, like transport errors.
            return executeRequest(url, mapToJsonString(requestBody), HttpClient.RequestType.POST, username, password);
        } catch (final IOException ioe) {
            throw new ServiceNowApiException(ioe);
        }
    }

    public List<T> put(final String url, final String username, final String password, final Object requestBody) throws ServiceNowApiException, HttpRequestNotSuccessful {
        ValidationUtils.checkAllNull(url, username, password, requestBody);
        try {
            return executeRequest(url, mapToJsonString(requestBody), HttpClient.RequestType.PUT, username, password);
        } catch (final IOException ioe) {
            throw new ServiceNowApiException(ioe);
        }
    }

    private List<T> executeRequest(final String url, final String body, final HttpClient.RequestType requestType, final String username, final String password) throws ServiceNowApiException, HttpRequestNotSuccessful {
        ValidationUtils.checkAllNull(url, requestType, username, password);
        final LinkedHashMap<String, String> headerMap = constructHeaderMap(username, password);
        // Try-with-resources closes the response, so the body must be read inside this block;
        // parseResponse runs before the block exits.
        try (Response httpResponse = httpClient.executeRequest(url, body, headerMap, requestType)) {
            // OkHttp counts only codes 200 to 299 as successful. Anything else is logged with the
            // request body and raised with its code, and the client is not reset.
            if (!httpResponse.isSuccessful()) {
                LOGGER.warn("Recipient did not acknowledge the response properly, status code: {} | request: {} | response: {}", httpResponse.code(), body, httpResponse.toString());
                throw new HttpRequestNotSuccessful(httpResponse.code());
            }

            final Headers headers = httpResponse.headers();
            if (headers != null) {
                final String responseContentType = headers.get(CONTENT_TYPE_KEY);
                if (responseContentType != null) {
                    // A substring test after lowercasing, so "Application/JSON; charset=utf-8"
                    // passes while "text/html" throws.
                    if (!responseContentType.toLowerCase().contains(JSON)) {
                        throw new IllegalContentTypeException(JSON, responseContentType);
                    }

                    return parseResponse(httpResponse);
                }
            }

            // Reached when there are no headers or no Content-Type; an unparseable body then fails
            // in readTree with an IOException, which the catch below wraps.
            LOGGER.warn("No content type provided, attempting to parse body anyway");
            return parseResponse(httpResponse);
        } catch (final SocketException e) {
            //  Unable to establish connection to host. Host may be asleep.
            resetHttpClient();
            throw new ServiceNowApiException(String.format("Unable to connect to url %s; Reason: %s", url, e.getMessage()));
        } catch (final SocketTimeoutException e) {
            //  Timeout occurred during request. Host may be asleep.
            resetHttpClient();
            throw new ServiceNowApiException(String.format("ServiceNow request timed out: %s", e.getMessage()));
        } catch (final IOException e) {
            //  Generic I/O Issue. Unclear as to cause.
            resetHttpClient();
            // SocketException and SocketTimeoutException are both IOException subclasses, so they
            // are caught before this general branch for their specific messages to apply.
            throw new ServiceNowApiException("I/O issue executing request for ServiceNow.", e);
        } catch (final IllegalContentTypeException e) {
            resetHttpClient();
            throw new ServiceNowApiException(POTENTIAL_SLEEPING_INSTANCE_MSG, e);
        }
    }

    /**
     * If building the replacement fails, that error is thrown in place of the original one and
     * httpClient keeps the old client.
     */
    private void resetHttpClient() throws ServiceNowApiException {
        try {
            httpClient = new HttpClient(internetProxyConfiguration);
        } catch (final Exception e) {
            throw new ServiceNowApiException(e);
        }
    }

    /**
     * Parses the "result" node of the response body into a list of values;
     * a single object result yields a one-element list.
     */
    public List<T> parseResponse(final Response httpResponse) throws IOException, ServiceNowApiException {
        ValidationUtils.checkNull(httpResponse);

        final ResponseBody responseBody = httpResponse.body();
        if (responseBody == null) {
            throw new ServiceNowApiException(PARSING_ERROR_MSG + ", body was null");
        }

        final JsonNode rootNode = objectMapper.readTree(responseBody.byteStream());
        // findValue searches the root and its descendants for a field named result, so a wrapper
        // object above it is tolerated.
        final JsonNode responseNode = rootNode.findValue("result");

        if (responseNode == null) {
            throw new ServiceNowApiException(PARSING_ERROR_MSG + ", result json node not found");
        }

        final List<T> values = new ArrayList<>();
        // An empty result array yields an empty list rather than an error. Each element is bound
        // to clazz on its own, so one bad element fails the whole call with an IOException.
        if (responseNode.isArray()) {
            for (final JsonNode jsonNode : responseNode) {
                values.add(objectMapper.treeToValue(jsonNode, clazz));
            }
        } else {
            values.add(objectMapper.treeToValue(responseNode, clazz));
        }
        return values;
    }

    private String mapToJsonString(final Object requestBody) throws IOException {
        ValidationUtils.checkNull(requestBody);

        // Strings pass through untouched, so JSON that is already serialized is not written again
        // as a quoted JSON string.
        if (requestBody instanceof String) {
            return (String) requestBody;
        }

        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        objectMapper.writeValue(outputStream, requestBody);
        // Jackson writes UTF-8 by default, so the bytes are decoded with the same charset.
        return outputStream.toString("UTF-8");
    }

    private static LinkedHashMap<String, String> constructHeaderMap(final String username, final String password) {
        ValidationUtils.checkAllNull(username, password);

        // Insertion order is kept, so the headers are handed over as Authorization, Accept, then
        // Content-Type.
        final LinkedHashMap<String, String> headerMap = new LinkedHashMap<>();
        final String authString = username + ":" + password;
        // Example: "admin" and "secret" give "admin:secret", which encodes to "YWFawR77a3ExstT3".
        // getBytes uses the platform default charset.
        final String authStringEnc = Base64.getEncoder().encodeToString(authString.getBytes());
        headerMap.put(AUTHORIZATION_KEY, "Basic " + authStringEnc);
        // Asking for JSON here matches the content-type check that executeRequest applies to the
        // reply.
        headerMap.put(ACCEPT_KEY, JSON);
        headerMap.put(CONTENT_TYPE_KEY, JSON);
        return headerMap;
    }
}
