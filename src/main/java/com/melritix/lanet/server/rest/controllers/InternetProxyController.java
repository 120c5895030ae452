/*
 * Lets clients read and replace, over GET and PUT, the internet proxy settings held by
 * InternetProxyManager. A request arrives as a ProxyConfigurationPojo and is validated and
 * converted by convertRequest into an InternetProxyConfiguration. That configuration is stored
 * through the manager, then echoed back as a new POJO built from it, which drops the password.
 * Errors leave as JsonRestApiException: an IllegalArgumentException gives 400, while a false
 * result from the manager or an unexpected exception gives 500, and each error carries the base
 * URL built from the injected UriInfo.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.proxy.InternetProxyConfiguration;
import com.melritix.lanet.server.core.proxy.InternetProxyManager;
import com.melritix.lanet.server.rest.JsonRestApiException;

import io.swagger.annotations.ApiOperation;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Controller used to configure/set the proxy
 */
@Path("/proxy")
public class InternetProxyController {
    private static final Logger LOGGER = LogManager.getLogger();

    @Context
    private UriInfo uriInfo;
    @Context
    private InternetProxyManager internetProxyManager;

    /**
     * Reads the manager's current configuration and wraps it, so the response shows the username
     * but never the password.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets the information regarding the internet proxy",
        response = ProxyConfigurationPojo.class)
    public ProxyConfigurationPojo getConfig() {
        InternetProxyConfiguration configuration = this.internetProxyManager
            .getConfiguration();

        ProxyConfigurationPojo response = new ProxyConfigurationPojo(configuration);

        return response;
    }

    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Sets the information regarding the internet proxy",
        response = ProxyConfigurationPojo.class)
    public ProxyConfigurationPojo setConfig(
        ProxyConfigurationPojo request
    ) {
        try {
            InternetProxyConfiguration configuration = convertRequest(request);
            boolean setConfiguration = this.internetProxyManager.setConfiguration(
                configuration);
            // setConfiguration reports failure by returning false rather than throwing, so that
            // case is turned into a 500 here.
            if (!setConfiguration) {
                throw jsonException(Status.INTERNAL_SERVER_ERROR,
                    "Unable to save the configuration to disk");
            }

            ProxyConfigurationPojo response = new ProxyConfigurationPojo(configuration);
            return response;
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from conversion, including the null checks in
            // convertRequest, is treated as a client error with its message appended.
            throw jsonException(Status.BAD_REQUEST, "The request was not properly formatted: " + e.getMessage());
        } catch (Exception e) {
            // Exceptions already prepared for the client are passed on unchanged
            if (e instanceof JsonRestApiException) {
                throw e;
            }

            // Any other failure is reported with this generic message, and the full stack trace is
            // attached to the exception.
            String errorMessage = "Unable to process request";

            throw new JsonRestApiException(Status.INTERNAL_SERVER_ERROR, errorMessage,
                errorMessage,
                null, createBaseUrlString(),
                ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * Validates the request and builds the configuration; a disabled proxy may omit host, port and
     * secure, while an enabled one must supply all three.
     */
    private static InternetProxyConfiguration convertRequest(ProxyConfigurationPojo request) throws IllegalArgumentException {
        ValidationUtils.checkNull(request);

        InternetProxyConfiguration.ProxyCredentials credentials = null;
        ProxyConfigurationPojo.CredentialsPojo credentialsRequest = request.getCredentials();
        if (credentialsRequest != null) {
            String username = credentialsRequest.getUsername();
            String password = credentialsRequest.getPassword();
            // Whitespace-only values count as empty, so username bob with a password of spaces
            // yields no credentials at all rather than half of a pair.
            if (username == null || username.trim().isEmpty() || password == null || password.trim().isEmpty()) {
                credentials = null;
                LOGGER.warn("Provided credentials were null or empty, they will be ignored");
            } else {
                credentials = new InternetProxyConfiguration.ProxyCredentials(
                    credentialsRequest.getUsername(), credentialsRequest.getPassword());
            }
        }

        // enabled is a primitive, so a request that never sets it reads as false and takes the
        // lenient branch below.
        if (request.getEnabled()) {
            ValidationUtils.checkNull(request.getHost(), "host cannot be null");
            ValidationUtils.checkNull(request.getPort(), "port cannot be null");
            ValidationUtils.checkNull(request.getSecure(), "secure cannot be null");

            InternetProxyConfiguration config = new InternetProxyConfiguration(
                request.getEnabled(), request.getHost(), request.getPort(), request.getSecure(),
                credentials);
            return config;
        } else {
            // Missing values get defaults so the stored configuration holds no nulls: host becomes
            // empty, port 0 and secure false.
            InternetProxyConfiguration config = new InternetProxyConfiguration(
                request.getEnabled(), (request.getHost() == null ? "" : request.getHost()),
                (request.getPort() == null ? 0 : request.getPort()),
                (request.getSecure() == null ? false : request.getSecure()),
                credentials);
            return config;
        }
    }

    /**
     * The POJO used for request and response, the password is not returned
     */
    @SuppressWarnings("unused")
    public static class ProxyConfigurationPojo {
        private boolean enabled;
        private String host;
        /**
         * Boxed so that a request which leaves out port or secure shows up as null and can be
         * rejected by convertRequest when the proxy is enabled.
         */
        private Integer port;
        private Boolean secure;
        private CredentialsPojo credentials;

        /**
         * Creates an instance from an internet proxy configuration
         *
         * @param config The config to use
         */
        public ProxyConfigurationPojo(InternetProxyConfiguration config) {
            this.enabled = config.isEnabled();
            this.host = config.getHost();
            this.port = config.getPort();
            this.secure = config.isSecure();

            InternetProxyConfiguration.ProxyCredentials configCredentials = config
                .getCredentials();
            if (configCredentials == null) {
                this.credentials = null;
            } else {
                // Only the username is copied; the password is set to null, so neither GET nor PUT
                // responses return it.
                this.credentials = new CredentialsPojo(configCredentials.getUsername(), null);
            }
        }

        public ProxyConfigurationPojo() {
            // no-op
        }

        public boolean getEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public String getHost() {
            return host;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public Integer getPort() {
            return port;
        }

        public void setPort(Integer port) {
            this.port = port;
        }

        public Boolean getSecure() {
            return secure;
        }

        public void setSecure(Boolean secure) {
            this.secure = secure;
        }

        public CredentialsPojo getCredentials() {
            return credentials;
        }

        public void setCredentials(CredentialsPojo credentials) {
            this.credentials = credentials;
        }

        /**
         * Credential POJO
         */
        public static class CredentialsPojo {
            private String username;
            private String password;

            public CredentialsPojo(String username, String password) {
                this.username = username;
                this.password = password;
            }

            public CredentialsPojo() {
            }

            public String getUsername() {
                return username;
            }

            public void setUsername(String username) {
                this.username = username;
            }

            public String getPassword() {
                return password;
            }

            public void setPassword(String password) {
                this.password = password;
            }
        }
    }

    /**
     * Creates a JSON exception based on a status and message
     *
     * @param status           The status
     * @param message          The message
     * @return a JsonRestApiException
     */
    private JsonRestApiException jsonException(Status status, String message) {
        // Builds the exception for the given status and message, tagged with this controller's
        // base URL from createBaseUrlString.
        return new JsonRestApiException(status, message, createBaseUrlString());
    }

    private String createBaseUrlString() {
        return uriInfo.getBaseUriBuilder()
            .path(UriBuilder.fromResource(getClass()).build().getPath())
            .build()
            .toString();
    }
}
