/*
 * Talks HTTPS to two remote services for an analytics node: it fetches text data from a LiveNX
 * server on port 8093 and uploads zip payloads to a configured cloud URI. Each LiveNX fetch first
 * calls getAuthToken to obtain a fresh OAuth client_credentials bearer token, so every
 * getFromLiveNXEndpoint call makes two requests. Uploads use HTTP Basic auth built from the same
 * credentials instead. All requests go through one shared HttpClient, and each Response is closed
 * by try-with-resources after its body is read.
 */
package com.melritix.lanet.analyticsnode.web;

import com.google.gson.Gson;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.server.rest.HttpClient;

import java.io.IOException;
import java.net.URI;
import java.util.Base64;
import java.util.LinkedHashMap;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Fields are final and set once in the constructor, so pointing at a different server, URI or
 * credentials means building a new instance.
 */
public class AnalyticsHttpClient {
    private static final String CONTENT_TYPE_KEY = "Content-Type";
    private static final String AUTHORIZATION_KEY = "Authorization";
    private static final String CLIENT_ID = "client_id";
    private static final String CLIENT_SECRET = "client_secret";
    private static final String GRANT_TYPE = "grant_type";
    private static final String AUTH_URL = "v1/oauth/token";
    private static final Logger LOGGER = LogManager.getLogger();

    private final HttpClient client;
    private final NodeId nodeId;
    private final UsernamePasswordCredentials credentials;
    private final URI uploadURI;
    private final Gson gson;
    private final String serverHostName;

    /**
     * Rejects a null nodeId, credentials or uploadURI and an empty serverHostName before any field
     * is assigned, so the request methods use them without further checks.
     */
    public AnalyticsHttpClient(NodeId nodeId, UsernamePasswordCredentials credentials, URI uploadURI, String serverHostName) throws Exception {
        ValidationUtils.checkNull(nodeId);
        ValidationUtils.checkNull(credentials);
        ValidationUtils.checkNull(uploadURI);
        ValidationUtils.checkEmptyString(serverHostName);

        this.client = new HttpClient();
        this.gson = new Gson();
        this.nodeId = nodeId;
        this.credentials = credentials;
        this.uploadURI = uploadURI;
        this.serverHostName = serverHostName;
    }

    /**
     * Posts a client_credentials grant form and maps the JSON reply onto AuthTokenResponseBody to
     * read the access token. Returns null when there is no body or when the JSON parses to null,
     * as Gson does for an empty body string. Any exception inside the try, including a Gson parse
     * failure, is logged and rethrown as IOException.
     */
    private String getAuthToken() throws IOException {

        LinkedHashMap<String, String> headers = new LinkedHashMap<>();
        headers.put(CONTENT_TYPE_KEY, "application/json");
        RequestBody body = new FormBody.Builder()
                .add(GRANT_TYPE, "client_credentials")
                .add(CLIENT_ID, credentials.getUserName())
                .add(CLIENT_SECRET, credentials.getUserName())
                .build();
        String urlString = String.format("https://%s:8093/%s", serverHostName, AUTH_URL);
        try (Response response = client.executeRequest(urlString, headers, body, HttpClient.RequestType.POST)) {
            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                return null;
            }

            // string() reads the whole body at once, and an OkHttp body can't be read a second
            // time.
            AuthTokenResponseBody authTokenResponseBody = gson.fromJson(responseBody.string(), AuthTokenResponseBody.class);
            if (authTokenResponseBody == null) {
                return null;
            }

            return authTokenResponseBody.getAccessToken();
        } catch (Exception ex) {
            LOGGER.error("Unable to make http request to LiveNX server.", ex);
            throw new IOException("Unable to make http request to LiveNX server.", ex);
        }
    }

    public String getFromLiveNXEndpoint(String url) throws IOException {
        if (StringUtils.isNullOrEmptyString(url)) {
            throw new IllegalArgumentException("url is null");
        }

        String authToken = getAuthToken();
        if (StringUtils.isNullOrEmptyString(authToken)) {
            throw new IOException("Authorization token from LiveNX server is null or empty");
        }

        LinkedHashMap<String, String> headers = new LinkedHashMap<>();
        headers.put(CONTENT_TYPE_KEY, "application/json");
        headers.put(AUTHORIZATION_KEY, "Bearer " + authToken);
        String urlString = String.format("https://%s:8093/%s", serverHostName, url);
        RequestBody body = new FormBody.Builder().build();
        // Unlike getAuthToken, this request has no catch block, so exceptions from executeRequest
        // propagate to the caller unlogged.
        try (Response response = client.executeRequest(
                urlString, headers, body, HttpClient.RequestType.GET)) {
            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                throw new IOException(String.format("Response from liveNX url %s is null", urlString));
            }

            LOGGER.info(String.format("Got data from LiveNX url %s", url));
            return responseBody.string();
        }
    }

    /**
     * Sends content as a multipart form with node_id, data_type and a file part typed
     * application/zip under fileName. The upload counts as successful only if the reply body is
     * exactly the text Done. A null body or any other text, such as "done" or "Done" with a
     * trailing newline, raises IOException.
     */
    public void uploadToCloudEndpoint(String fileName, byte[] content, String dataType) throws IOException {
        if (StringUtils.isNullOrEmptyString(fileName)) {
            throw new IllegalArgumentException("fileName is null or empty");
        }

        if (StringUtils.isNullOrEmptyString(dataType)) {
            throw new IllegalArgumentException("dataType is null or empty");
        }

        if (content == null) {
            throw new IllegalArgumentException("content is null");
        }


        // The Basic auth value is the Base64 of "user:password"; for example, user a and password
        // b encode "a:b" to YTpi.
        String auth = Base64.getEncoder().encodeToString(String.format("%s:%s", credentials.getUserName(), credentials.getPassword()).getBytes());
        LinkedHashMap<String, String> headers = new LinkedHashMap<>();
        headers.put(AUTHORIZATION_KEY, "Basic " + auth);
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("node_id", nodeId.toString());
        builder.addFormDataPart("data_type", dataType);
        builder.addFormDataPart("file", fileName, RequestBody.create(MediaType.parse("application/zip"), content));
        MultipartBody build = builder.build();
        try (Response response = client.executeRequest(uploadURI.toString(), headers, build, HttpClient.RequestType.POST)) {
            ResponseBody responseBody = response.body();
            // The || short-circuits, so string() is called only on a non-null body.
            if (responseBody == null || !responseBody.string().equals("Done")) {
                throw new IOException(String.format("Response from cloud url %s is null or not successful", uploadURI));
            }

            LOGGER.info(String.format("Uploaded file %s to cloud", fileName));
        }
    }
}
