/*
 * Serves the REST endpoints under /sso for SAML single sign-on: reading and saving the SAML
 * settings, reporting whether SSO is enabled, producing the encoded authentication request,
 * exchanging a SAML response for an authorization code, and handling logout requests from the
 * identity provider. Every endpoint first asks ssoService for the stored settings, so the
 * authentication and logout paths only work after settings have been saved through the POST
 * endpoint; until then they answer NO_CONTENT. The save path validates the request, converts it to
 * SamlSettings, stores it and converts the stored result back with the two private mappers. All
 * failures are turned into user-message exceptions through ApiUtils, with uriInfo passed along on
 * each one.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.session.SessionId;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.server.core.security.saml.InvalidSamlSettingsException;
import com.melritix.lanet.server.core.security.saml.SamlException;
import com.melritix.lanet.server.core.security.saml.SamlSettings;
import com.melritix.lanet.server.core.security.saml.SamlSettingsNotFoundException;
import com.melritix.lanet.server.core.security.saml.SamlUrlType;
import com.melritix.lanet.server.core.security.saml.SamlUtils;
import com.melritix.lanet.server.core.security.saml.SsoService;
import com.melritix.lanet.server.core.security.saml.SsoType;
import com.melritix.lanet.server.core.userid.UserIdManager;
import com.melritix.lanet.server.rest.ApiUtils;
import com.melritix.lanet.server.rest.AuthenticationRequired;
import com.melritix.lanet.server.rest.CapabilitiesAllowed;
import com.melritix.lanet.server.rest.requests.SamlCodeRequest;
import com.melritix.lanet.server.rest.requests.SamlLogoutRequest;
import com.melritix.lanet.server.rest.requests.SamlSettingsRequest;
import com.melritix.lanet.server.rest.requests.sso.SsoSettingsRequest;
import com.melritix.lanet.server.rest.responses.SamlLogoutResponse;
import com.melritix.lanet.server.rest.responses.SamlRequestParametersResponse;
import com.melritix.lanet.server.rest.responses.StringResponse;
import com.melritix.lanet.server.websecurity.oauth.OltuOAuth2DataProvider;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.oltu.oauth2.common.exception.OAuthSystemException;

@Api("/sso")
@Path("/sso")
public class SsoController {

    @Context
    private UriInfo uriInfo;
    @Context
    private FileLocations fileLocations;
    @Context
    private SsoService ssoService;
    @Context
    private OltuOAuth2DataProvider oltuOAuth2DataProvider;
    @Context
    private UserIdManager userIdManager;

    /**
     * Holds the string form of each SsoType constant. importSamlSettings checks against it so that
     * an unknown type gets a BAD_REQUEST before any validation or conversion runs.
     */
    private final static Set<String> SSO_TYPES = CollectionUtils.toImmutableSet(Stream.of(SsoType.values())
            .map(Enum::toString)
            .collect(Collectors.toSet())
    );

    @GET
    @Path("saml")
    @Produces(MediaType.APPLICATION_JSON)
    @AuthenticationRequired
    @ApiOperation(value = "Gets SAML Settings", notes = "This will return current SAML Settings", response = SamlSettingsRequest.class)
    public SamlSettingsRequest getSamlSettings(@ApiParam(value = "The bearer token for this request. Format should be 'Bearer <TOKEN>' where <TOKEN> is replaced with an actual token generated from the client or the OAuth handshake.", defaultValue = "Bearer 123XYZ", required = true) @HeaderParam(HttpHeaders.AUTHORIZATION) String authorization) {
        // The authorization header parameter is never read in the body. Missing settings map to
        // NO_CONTENT, and any other failure maps to INTERNAL_SERVER_ERROR, including a failure in
        // the conversion.
        try {
            final SamlSettings samlSettings = ssoService.getSamlSettings();
            return convertToSamlSettingsRequest(samlSettings);
        } catch (SamlSettingsNotFoundException e) {
            throw ApiUtils.createUserMessageException(Response.Status.NO_CONTENT, "SAML settings not found.", uriInfo);
        } catch (Exception e) {
            throw ApiUtils.createUserMessageException(Response.Status.INTERNAL_SERVER_ERROR, "Failed to get SAML settings", uriInfo);
        }
    }

    @POST
    @Path("saml")
    @AuthenticationRequired
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Add and update the SAML Settings for Single Sign On")
    @CapabilitiesAllowed(Capability.SYSTEM_MANAGEMENT)
    public SamlSettingsRequest importSamlSettings(@ApiParam(value = "The bearer token for this request. Format should be 'Bearer <TOKEN>' where <TOKEN> is replaced with an actual token generated from the client or the OAuth handshake.", defaultValue = "Bearer 123XYZ", required = true) @HeaderParam(HttpHeaders.AUTHORIZATION) String authorization, @ApiParam(value = "The SAML Settings", required = true) SamlSettingsRequest request) {
        // A missing body is rejected before the SSO type lookup dereferences it.
        if (request == null) {
            throw ApiUtils.createUserMessageException(Response.Status.BAD_REQUEST, "Request is null", uriInfo);
        }

        final String ssoType = request.getSsoSettingsRequest().getSsoType();
        if (!SSO_TYPES.contains(ssoType)) {
            throw ApiUtils.createUserMessageException(Response.Status.BAD_REQUEST, "Invalid SSO type: " + ssoType, uriInfo);
        }

        // The certificate is checked first, then the four URLs in a fixed order, and the first
        // check that throws stops the save. An InvalidSamlSettingsException sends its own message
        // back as BAD_REQUEST. Any other SamlException gets a generic BAD_REQUEST, and anything
        // else becomes INTERNAL_SERVER_ERROR.
        try {
            final SsoSettingsRequest ssoSettingsRequest = request.getSsoSettingsRequest();
            SamlUtils.validateIdpCertificate(ssoSettingsRequest.getBase64EncodedIdentityProviderCertificate());
            SamlUtils.validateUrl(ssoSettingsRequest.getServiceProviderConsumerUrl(), SamlUrlType.SERVICE_PROVIDER_CONSUMER_URL);
            SamlUtils.validateUrl(ssoSettingsRequest.getServiceProviderLogoutUrl(), SamlUrlType.SERVICE_PROVIDER_LOGOUT_URL);
            SamlUtils.validateUrl(ssoSettingsRequest.getIdentityProviderSsoUrl(), SamlUrlType.IDENTITY_PROVIDER_SSO_URL);
            SamlUtils.validateUrl(ssoSettingsRequest.getIdentityProviderTrustUrl(), SamlUrlType.IDENTITY_PROVIDER_TRUST_URL);

            // The settings returned by the service are converted back, so the response shows what
            // was stored rather than echoing the request.
            final SamlSettings samlSettings = ssoService.saveSamlSettings(convertToSamlSettings(request));

            return convertToSamlSettingsRequest(samlSettings);
        } catch (InvalidSamlSettingsException e) {
            throw ApiUtils.createUserMessageException(Response.Status.BAD_REQUEST, e.getMessage(), uriInfo);
        } catch (SamlException e) {
            throw ApiUtils.createUserMessageException(Response.Status.BAD_REQUEST, "Failed to configure single sign on using provided SAML settings.", uriInfo);
        } catch (Exception e) {
            throw ApiUtils.createUserMessageException(Response.Status.INTERNAL_SERVER_ERROR, "Failed to process provided SAML settings", uriInfo);
        }

    }

    @GET
    @Path("saml/enabled")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets whether SAML is enabled or not", notes = "This will return SAML Request", response = Boolean.class)
    public Boolean getEnabled() {
        try {
            final SamlSettings samlSettings = ssoService.getSamlSettings();
            return samlSettings.isEnabled();
        } catch (SamlSettingsNotFoundException e) {
            throw ApiUtils.createUserMessageException(Response.Status.NO_CONTENT, "SAML settings not found.", uriInfo);
        } catch (Exception e) {
            throw ApiUtils.createUserMessageException(Response.Status.INTERNAL_SERVER_ERROR, "Failed to read SAML state.", uriInfo);
        }
    }

    @GET
    @Path("saml/authentication/request")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets SAML Request", notes = "This will return SAML Request", response = SamlRequestParametersResponse.class)
    public SamlRequestParametersResponse getSamlRequest() {
        try {
            final SamlSettings samlSettings = ssoService.getSamlSettings();
            if (samlSettings.isEnabled()) {
                return ssoService.generateEncodedSamlRequest();
            }
        } catch (SamlSettingsNotFoundException e) {
            throw ApiUtils.createUserMessageException(Response.Status.NO_CONTENT, "SAML settings not found.", uriInfo);
        } catch (SamlException e) {
            // A SamlException raised while generating the request is reported with its own
            // message. Other exceptions get a more general one, and both use
            // INTERNAL_SERVER_ERROR.
            throw ApiUtils.createUserMessageException(Response.Status.INTERNAL_SERVER_ERROR, "Failed to proceed with authentication using single sign on.", uriInfo);
        } catch (Exception e) {
            throw ApiUtils.createUserMessageException(Response.Status.INTERNAL_SERVER_ERROR, "Failed to generate authentication request using single sign on.", uriInfo);
        }
        throw ApiUtils.createUserMessageException(Response.Status.SERVICE_UNAVAILABLE, "Single Sign On is disabled", uriInfo);
    }

    @POST
    @Path("/saml/authentication/code")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Create the authorization-code as per the provided SAML Response", notes = "This will return the authorization_code", response = StringResponse.class)
    public StringResponse getCodeGrant(@ApiParam(value = "The SAML Encoded Response", required = true) SamlCodeRequest request) {
        if (request != null && !StringUtils.isNullOrEmptyString(request.getSamlResponse())) {
            try {
                final SamlSettings samlSettings = ssoService.getSamlSettings();
                // SamlUtils.getCodeGrant takes the fixed first argument, the raw SAML response,
                // the OAuth data provider, the user id manager, the current settings and the
                // service, and returns the code grant string. This method does not check the
                // enabled flag before the exchange.
                final String codeGrant = SamlUtils.getCodeGrant("liveaction", request.getSamlResponse(), oltuOAuth2DataProvider, userIdManager, samlSettings, ssoService);
                return new StringResponse(codeGrant);
            } catch (SamlException e) {
                throw ApiUtils.createUserMessageException(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage(), uriInfo);
            } catch (SamlSettingsNotFoundException e) {
                throw ApiUtils.createUserMessageException(Response.Status.NO_CONTENT, "SAML settings not found.", uriInfo);
            } catch (NoSuchUserException e) {
                throw ApiUtils.createUserMessageException(Response.Status.BAD_REQUEST, "Authenticated user doesn't exist in LiveNX.", uriInfo);
            } catch (OAuthSystemException ex) {
                throw ApiUtils.createUserMessageException(Response.Status.BAD_REQUEST, "Unable to find full client information", uriInfo);
            }
        }

        throw ApiUtils.createUserMessageException(Response.Status.BAD_REQUEST, "SAML Response must not be null or empty", uriInfo);
    }

    @POST
    @Path("/saml/authentication/logout")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Validate the SAML Logout Request received from Identity Provider and logout the provided sessions", notes = "The List of Session Information which are successfully logged out", response = SamlLogoutResponse.class)
    public SamlLogoutResponse logout(@ApiParam(value = "The SAML Encoded Logout Response", required = true) SamlLogoutRequest request) {
        if (request != null && !StringUtils.isNullOrEmptyString(request.getSamlRequest())) {
            try {
                // The settings are read before any session is touched, so missing settings give
                // NO_CONTENT without logging anyone out.
                final SamlSettings samlSettings = ssoService.getSamlSettings();

                // The map from SAML session ids to session ids comes from the OAuth data provider.
                // ssoService.logout receives the map together with the encoded request.
                final Map<String, SessionId> samlSessionIdToShiroSessionId = oltuOAuth2DataProvider.getSamlSessionIdToShiroSessionId();
                ssoService.logout(request.getSamlRequest(), samlSessionIdToShiroSessionId);
                // The encoded logout response is built from the same request only after the logout
                // call returns. If the logout throws, no response is built.
                final String encodedLogoutResponse = SamlUtils.buildEncodedLogoutResponse(request.getSamlRequest(), samlSettings);

                // The identity provider SSO URL is returned next to the encoded response as the
                // place to send it.
                return new SamlLogoutResponse(encodedLogoutResponse, samlSettings.getIdentityProviderSsoUrl());
            } catch (SamlException e) {
                throw ApiUtils.createUserMessageException(Response.Status.INTERNAL_SERVER_ERROR, "Failed to process logout request from ADFS.", uriInfo);
            } catch (SamlSettingsNotFoundException e) {
                throw ApiUtils.createUserMessageException(Response.Status.NO_CONTENT, "SAML settings not found.", uriInfo);
            } catch (Exception e) {
                throw ApiUtils.createUserMessageException(Response.Status.INTERNAL_SERVER_ERROR, "Failed to logout due to unexpected error.", uriInfo);
            }
        }

        throw ApiUtils.createUserMessageException(Response.Status.BAD_REQUEST, "SAML Logout Request must not be null or empty", uriInfo);
    }

    /**
     * Copies the nested SSO settings and the top-level enabled flag into a new SamlSettings.
     * SsoType.valueOf matches by constant name and throws IllegalArgumentException for any other
     * string. Within importSamlSettings, that exception would be caught as a general failure and
     * answered with INTERNAL_SERVER_ERROR.
     */
    private SamlSettings convertToSamlSettings(final SamlSettingsRequest request) {
        ValidationUtils.checkNull(request);
        final SsoSettingsRequest ssoSettingsRequest = request.getSsoSettingsRequest();
        return new SamlSettings(ssoSettingsRequest.getServiceProviderEntityId(), ssoSettingsRequest.getServiceProviderConsumerUrl(), ssoSettingsRequest.getServiceProviderLogoutUrl(),
                ssoSettingsRequest.getIdentityProviderSsoUrl(), ssoSettingsRequest.getIdentityProviderTrustUrl(), ssoSettingsRequest.getBase64EncodedIdentityProviderCertificate(),
                request.isEnabled(), SsoType.valueOf(ssoSettingsRequest.getSsoType()));
    }

    /**
     * The reverse of convertToSamlSettings, used for every settings response. The type is written
     * with name(), which is the form SsoType.valueOf reads back, so a returned settings object can
     * be posted again unchanged. The certificate goes out in its encoded form.
     */
    private SamlSettingsRequest convertToSamlSettingsRequest(final SamlSettings samlSettings) {
        ValidationUtils.checkNull(samlSettings);
        return new SamlSettingsRequest(new SsoSettingsRequest(samlSettings.getServiceProviderEntityId(), samlSettings.getServiceProviderConsumerUrl(), samlSettings.getServiceProviderLogoutUrl(),
                samlSettings.getIdentityProviderSsoUrl(), samlSettings.getIdentityProviderTrustUrl(), samlSettings.getEncodedIdentityProviderCertificate(), samlSettings.getSsoType().name()),
                samlSettings.isEnabled());
    }

}
