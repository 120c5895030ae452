package com.melritix.lanet.server.rest.controllers;

import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.rest.AuthenticationRequired;
import com.melritix.lanet.server.rest.RequiresValidLicense;

import io.swagger.annotations.ApiParam;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.SecurityContext;

import org.apache.oltu.oauth2.common.message.types.ParameterStyle;
import org.apache.oltu.oauth2.rs.request.OAuthAccessResourceRequest;

/**
 * This abstract JAX-RS handler simply provides convenience methods for subclasses to get the
 * username and users whom presumably authenticated to invoke these resources. The {@link Context}
 * injected {@link SecurityContext} is required but what ultimately gets injected depends on the
 * REST resource request.
 */
@AuthenticationRequired
@RequiresValidLicense
public abstract class AuthenticatedController {

    /**
     * Shared with AuthenticationController, so both document the Authorization header with the
     * same text.
     */
    public static final String AUTHORIZATION_DESCRIPTION = "The bearer token for this request. Format should be 'Bearer <TOKEN>' where <TOKEN> is replaced with an actual token generated from the client or the OAuth handshake.";

    @ApiParam(value = AUTHORIZATION_DESCRIPTION, defaultValue = "Bearer 123XYZ", required = true)
    @HeaderParam(HttpHeaders.AUTHORIZATION)
    private String authorization;

    @Context
    private SecurityContext securityContext;

    @Context
    private HttpServletRequest request;

    /**
     * Returns null when there is no security context, the request is not secure, or no principal
     * is set.
     */
    String getUsername() {
        return getUsernameOrNull(securityContext);
    }

    /**
     * When getUsername returns null, the user is built with a null name.
     */
    LiveActionUser getUser() {
        return new LiveActionUser(getUsername());
    }

    /**
     * Reads the token only from the Authorization header. Any failure to parse it yields null
     * instead of an exception.
     */
    String getApiToken() {
        try {
            OAuthAccessResourceRequest oauthRequest = new OAuthAccessResourceRequest(request, ParameterStyle.HEADER);
            return oauthRequest.getAccessToken();
        } catch (Exception e) {
            // the token cannot be resolved from the request, so it is left null
            return null;
        }
    }

    /**
     * A name is returned only for a secure request. An insecure request returns null even if a
     * principal is present.
     */
    public static String getUsernameOrNull(SecurityContext sc) {
        if (sc != null && sc.isSecure()) {
            Principal userPrincipal = sc.getUserPrincipal();
            if (userPrincipal != null) {
                return userPrincipal.getName();
            }
        }
        return null;
    }

}
