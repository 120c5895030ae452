/*
 * Logs in to a remote management server and supplies the auth headers for later requests.
 * renewAuthentication first posts the login form and then fetches a client token, which
 * getAuthHeader sends as X-XSRF-TOKEN along with any additional headers from the configuration.
 * isConnectionAuthenticated decides whether a response counts as logged in, and the login step
 * relies on it. The token and configuration are volatile and shared between calls, and setConfig
 * clears the token so none is sent until renewAuthentication runs again.
 */
package com.melritix.lanet.server.viptela;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.proxy.InternetProxyConfiguration;
import com.melritix.lanet.server.poller.vendorApiClient.ApiHttpClient;
import com.melritix.lanet.server.rest.HttpClient;

import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ViptelaHttpClient extends ApiHttpClient {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Used as the login request path, and also in isConnectionAuthenticated to recognise a login
     * response by its URL.
     */
    private static final String LOGIN_PATH = "j_security_check";
    private static final String LOGOUT_PATH = "logout";

    private static final String FORM_USERNAME = "j_username";
    private static final String FORM_PASSWORD = "j_password";
    private static final String SUBMIT = "submit";
    private static final String LOG_IN = "Log In";

    private static final String HTML_TYPE = "text/html";
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String TOKEN_PATH = "/dataservice/client/token";

    private static final String X_XSRF_TOKEN = "X-XSRF-TOKEN";

    /**
     * Null until a token fetch gets a 200 response; setConfig and every new fetch reset it to
     * null, and while it is null getAuthHeader leaves the token header out.
     */
    private volatile String clientToken;

    private volatile ViptelaConfiguration config;

    /**
     * Used only in log messages.
     */
    private final String processName;

    public ViptelaHttpClient(ViptelaConfiguration config,
                             String processName,
                             InternetProxyConfiguration internetProxyConfiguration) throws Exception {
        super(internetProxyConfiguration);
        ValidationUtils.checkNull(config); ValidationUtils.checkEmptyString(processName);
        this.config = config;
        this.clientToken = null;
        this.processName = processName;
    }

    /**
     * Drops the token obtained under the old settings, so the next renewAuthentication logs in
     * with the new configuration.
     */
    public void setConfig(ViptelaConfiguration config) {
        ValidationUtils.checkNull(config);
        this.config = config;
        this.clientToken = null;
    }

    @Override
    public String getBaseRequestUrl() {
        return "https://" + this.config.getHostname();
    }

    @Override
    public boolean isConnectionAuthenticated(Response response) {
        // A response with no headers or no body cannot be judged, so it counts as not
        // authenticated.
        if (response == null ||
                response.headers() == null ||
                response.body() == null) {
            return false;
        }
        // A non-200 status from a URL containing the login path is a failed login, while non-200
        // responses from other URLs pass this check.
        if (response.request() != null &&
                response.request().url() != null &&
                response.request().url().toString().contains(LOGIN_PATH) && response.code() != HttpURLConnection.HTTP_OK) {
            return false;
        }
        // Check response type, valid response is not HTML
        String contentType = response.header(CONTENT_TYPE);
        if (contentType != null && contentType.contains(HTML_TYPE)) {
            return false;
        }
        return true;
    }

    @Override
    public LinkedHashMap<String, String> getAuthHeader() {
        LinkedHashMap<String, String> headers = new LinkedHashMap<>();
        // The token goes in first. An additional header with the same name would replace its value
        // but keep its first position in the LinkedHashMap.
        if (this.clientToken != null) {
            headers.put(X_XSRF_TOKEN, this.clientToken);
        }

        List<AdditionalAuthenticationHeader> addAuthHeaders = this.config.getAdditionalAuthenticationHeaders();
        for (AdditionalAuthenticationHeader addAuthHeader: addAuthHeaders) {
            headers.put(addAuthHeader.getName(), addAuthHeader.getHeaderValue());
        }

        return headers;
    }

    @Override
    public void renewAuthentication() throws NotAuthenticatedException {
        LOGGER.info("Authenticating with vManage at {}: {}", this.config.getHostname(), this.processName);
        // Login must come first. If it throws, the token fetch is skipped and the previous token
        // stays, but a failed token fetch does not throw, so this can return normally with no
        // token.
        acquireNewSessionCookie (this.config);
        acquireNewClientToken();
    }

    private void acquireNewSessionCookie(ViptelaConfiguration viptelaConfiguration) throws NotAuthenticatedException {
        ValidationUtils.checkNull(viptelaConfiguration);
        String requestUrl = createRequestUrl(LOGIN_PATH);
        // This catch also catches the NotAuthenticatedException for a rejected login, so that case
        // is logged at info and again at error before a new exception is thrown.
        try {
            RequestBody formBody = new FormBody.Builder()
                    .add(FORM_USERNAME, viptelaConfiguration.getUsername())
                    .add(FORM_PASSWORD, new String(viptelaConfiguration.getPassword()))
                    .add(SUBMIT, LOG_IN)
                    .build();
            LinkedHashMap<String, String> headers = new LinkedHashMap<>();
            headers.put(CONTENT_TYPE, "application/x-www-form-urlencoded");

            List<AdditionalAuthenticationHeader> addAuthHeaders = viptelaConfiguration.getAdditionalAuthenticationHeaders();
            for (AdditionalAuthenticationHeader addAuthHeader: addAuthHeaders) {
                headers.put(addAuthHeader.getName(), addAuthHeader.getHeaderValue());
            }

            // Only the status, URL and headers are inspected, and try-with-resources closes the
            // response.
            try (Response response = this.httpClient.executeRequest(requestUrl, headers, formBody, HttpClient.RequestType.POST)) {
                if (!this.isConnectionAuthenticated(response)) {
                    LOGGER.info("Invalid username/password when login to Viptela vManage " + requestUrl);
                    throw new NotAuthenticatedException();
                }
            }
        } catch (Exception e) {
            LOGGER.error("Unable to make http request to Viptela vManage.", e);
            throw new NotAuthenticatedException();
        }
    }

    private void acquireNewClientToken() {
        // Cleared first so a failed fetch leaves no token from an earlier session.
        this.clientToken = null;
        String requestUrl = createRequestUrl(TOKEN_PATH);
        RequestBody formBody = new FormBody.Builder().build();
        LinkedHashMap<String, String> headers = new LinkedHashMap<>();
        headers.put(CONTENT_TYPE, "application/x-www-form-urlencoded");
        try (Response response = this.httpClient.executeRequest(requestUrl, headers, formBody, HttpClient.RequestType.GET)) {
            // The whole body becomes the token. A 404 leaves it null without logging, other codes
            // are logged, and exceptions are logged but not rethrown.
            if (response.code() == HttpURLConnection.HTTP_OK && response.body() != null) {
                this.clientToken = response.body().string();
            } else if (response.code() != HttpURLConnection.HTTP_NOT_FOUND) {
                LOGGER.info("Failed to retrieve client token " + requestUrl);
            }
        } catch (Exception e) {
            LOGGER.error("Unable to make http request to vManage to retrieve client token.", e);
        }
    }

    /**
     * Failures are only logged, so logout never throws.
     */
    public void logout() {
        String requestUrl = createRequestUrl(LOGOUT_PATH);
        LinkedHashMap<String, String> headers = new LinkedHashMap<>();
        try {
            Response response = this.httpClient.executeRequest(requestUrl, null, headers, HttpClient.RequestType.GET);
            response.close();
            LOGGER.info("Logout vManage at {}: {}", this.config.getHostname(), this.processName);
        } catch (Exception e) {
            LOGGER.error("Unable to logout vManage at {}: {}", this.config.getHostname(), this.processName, e);
        }
    }

    /**
     * Fetches the device list ten times, printing each body and its headers, then logs out.
     */
    public static void main(String[] args) throws Exception {
        ViptelaHttpClient client = new ViptelaHttpClient(new ViptelaConfiguration("10.1.2.151", "admin", "admin".toCharArray()), "Viptela HTTP Client main", null);
        for (int i=0; i<10; i++) {
            System.out.println("get #" + i);
            Response response = client.get("/dataservice/device");
            String readEntity = response.body().string();
            System.out.println(readEntity);
            System.out.println(response.headers());
        }

        client.logout();
    }

}
