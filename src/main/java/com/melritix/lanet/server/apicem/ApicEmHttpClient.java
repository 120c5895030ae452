/*
 * Authenticates to the controller by POSTing Basic credentials to its token endpoint and keeps the
 * returned token. It overrides the ApiHttpClient hooks: the base URL built from the configured
 * hostname over https, an authentication check on response codes, the X-Auth-Token header, and
 * token renewal. The config and the token can be replaced at runtime, and are held in volatile
 * fields so other threads see the latest values. The main method is a manual connectivity check.
 */
package com.melritix.lanet.server.apicem;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.apicem.apicemmodels.DnacNetworkDevice;
import com.melritix.lanet.server.core.proxy.InternetProxyConfiguration;
import com.melritix.lanet.server.poller.vendorApiClient.ApiHttpClient;
import com.melritix.lanet.server.poller.vendorApiClient.ApiHttpUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *  HTTP Client for ApicEmController, which takes care of processing requests.
 */
public class ApicEmHttpClient extends ApiHttpClient {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Used only to read the JSON body of the token response.
     */
    private final ObjectMapper objectMapper;

    /**
     * Token from the last successful renewal; it is null until renewAuthentication first succeeds.
     */
    private volatile String serviceTicket;
    private volatile ApicEmConfiguration config;

    public ApicEmHttpClient(ApicEmConfiguration config, InternetProxyConfiguration internetProxyConfiguration) throws Exception {
        super(internetProxyConfiguration);
        ValidationUtils.checkNull(config);
        this.objectMapper = new ObjectMapper();
        this.config = config;
    }

    /**
     * The new hostname and credentials take effect at the next URL build or renewal; the current
     * token is kept until then.
     */
    public void setConfiguration(ApicEmConfiguration config) {
        ValidationUtils.checkNull(config);
        this.config = config;
    }

    @Override
    public String getBaseRequestUrl() {
        return generateRootUrl();
    }

    @Override
    public boolean isConnectionAuthenticated(Response response) {
        ValidationUtils.checkNull(response);
        // Only 401 counts as unauthenticated; codes such as 403 or 500 return true.
        switch (response.code()) {
            case 401:
                return false;
            default:
                return true;
        }
    }

    @Override
    public LinkedHashMap<String, String> getAuthHeader() {
        LinkedHashMap<String, String> headers = new LinkedHashMap<>();
        // Before the first renewal the header value is null.
        headers.put("X-Auth-Token", serviceTicket);
        return headers;
    }

    @Override
    public void renewAuthentication() throws NotAuthenticatedException {
        // If acquisition throws, the assignment never runs and the previous token stays in place.
        serviceTicket = acquireDnaCServiceTicket(config);
    }

    private String generateRootUrl() {
        // Only the hostname comes from config; no port or path is added.
        return "https://" + config.getHostname();
    }

    private String acquireDnaCServiceTicket(ApicEmConfiguration config) throws NotAuthenticatedException {
        LinkedHashMap<String, String> authenticationHeaders = new LinkedHashMap<>();
        // The credentials are joined as user:password and Base64-encoded below; e.g. user "u" with
        // password "p" gives "u:p", which encodes to "dTpw".
        String authenticationString = config.getUsername() + ":" + new String(config.getPassword());
        String encodedAuthenticationString;
        try {
            encodedAuthenticationString = Base64.getEncoder().encodeToString(authenticationString.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            LOGGER.error("Unable to encode the authentication request", e);
            throw new NotAuthenticatedException("Unable to encode the authentication request");
        }
        authenticationHeaders.put("Authorization", "Basic " + encodedAuthenticationString);

        String requestUrl = generateRootUrl() + "/dna/system/api/v1/auth/token";
        RequestBody emptyFormBody = new FormBody.Builder().build();
        // Try-with-resources closes the response; the POST carries an empty form body because the
        // credentials travel in the Authorization header.
        try (Response tokenResponse = httpClient.executeRequest(requestUrl, authenticationHeaders, emptyFormBody, com.melritix.lanet.server.rest.HttpClient.RequestType.POST)) {
            if (tokenResponse == null) {
                String msg = "No response received from the client";
                LOGGER.error(msg);
                throw new NotAuthenticatedException(msg);
            } else if (tokenResponse.code() == 200) { // "OK"
                return parseDnaCTokenFromResponse(tokenResponse);
            } else {
                String msg = "Unable to get the token from DNA-C: Status: " + tokenResponse.code();
                LOGGER.info(msg);
                throw new NotAuthenticatedException(msg);
            }
        } catch (Exception e) {
            String msg = "Unable to acquire DNA-C token";
            LOGGER.error(msg, e);
            throw new NotAuthenticatedException(msg);
        }
    }

    /**
     * findValue returns the first field named "Token" anywhere in the tree; if none exists the
     * null result causes a NullPointerException, which the caller turns into
     * NotAuthenticatedException.
     */
    private String parseDnaCTokenFromResponse(Response response) throws IllegalArgumentException {
        ValidationUtils.checkNull(response);
        String responseString = null;
        try {
            if (response.body() != null) {
                responseString = response.body().string();
            }
            JsonNode readTree = objectMapper.readTree(responseString);
            JsonNode serviceTicket = readTree.findValue("Token");
            return serviceTicket.asText();
        } catch (IOException e) {
            LOGGER.error("Unable to parse token from DNA-C response", e);
            throw new IllegalArgumentException("Unable to parse token from DNA-C response", e);
        }
    }

    /**
     * Just a sample main program to test connectivity to the DNA Center
     * @param args command line arguments- not used
     */
    public static void main(String[] args) {
        // Each block creates a client for one host with no proxy, prints the raw body of one GET
        // and then parses the "response" array of a second GET; separate try blocks let the second
        // host run even if the first fails.
        try {
            ApicEmHttpClient client = new ApicEmHttpClient(new ApicEmConfiguration("203.0.113.10", "admin", "<password>".toCharArray()), null);
            Response response = client.get("network-device");
            String readEntity = response.body().string();
            System.out.println(readEntity);
            Response response2 = client.get("/network-device");
            List<DnacNetworkDevice> dnacNetworkDevice = ApiHttpUtils.parseResponseList(response2, "response", DnacNetworkDevice.class);
            System.out.println(dnacNetworkDevice);
        } catch (Exception e) {
            LOGGER.error("Connectivity test to DNA Center failed", e);
        }
        try {
            ApicEmHttpClient client = new ApicEmHttpClient(new ApicEmConfiguration("203.0.113.11", "admin", "<password>".toCharArray()), null);
            Response response = client.get("network-device");
            String readEntity = response.body().string();
            System.out.println(readEntity);
            Response response2 = client.get("/network-device");
            List<DnacNetworkDevice> dnacNetworkDevice = ApiHttpUtils.parseResponseList(response2, "response", DnacNetworkDevice.class);
            System.out.println(dnacNetworkDevice);
        } catch (Exception e) {
            LOGGER.error("Connectivity test to DNA Center failed", e);
        }
    }
}
