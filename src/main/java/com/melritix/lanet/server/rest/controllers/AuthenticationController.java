/*
 * Serves one authenticated GET that returns an access token for the LiveUX server. It first reads
 * the current license check result from LicenseModeManagementService and refuses anything other
 * than the cloud license framework. It then fetches the token from CloudLicenseFramework and
 * copies its fields into a LiveUxTokenResponse. Every failure becomes a JsonRestApiException
 * carrying the request path.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.lanet.commons.core.license.LicenseCheckResult;
import com.melritix.lanet.commons.core.license.LicenseFrameworkType;
import com.melritix.lanet.commons.core.license.jprotection.JProtectionStateProperty;
import com.melritix.lanet.server.core.license.CloudLicenseFramework;
import com.melritix.lanet.server.core.license.LicenseModeManagementService;
import com.melritix.lanet.server.core.license.SlmRestApiException;
import com.melritix.lanet.server.rest.AuthenticationRequired;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.liveux.LiveUxTokenResponse;
import com.melritix.lanet.server.rest.responses.SlmAccessToken;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Path("/authentication")
@Api(value = "/authentication", description = "The authentication API.")
@AuthenticationRequired
public class AuthenticationController {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Declares the bearer header for the API docs with the shared description, since this class
     * does not extend AuthenticatedController and gets none of its fields.
     */
    @ApiParam(value = AuthenticatedController.AUTHORIZATION_DESCRIPTION, defaultValue = "Bearer 123XYZ", required = true)
    @HeaderParam(HttpHeaders.AUTHORIZATION)
    private String authorization;

    @Context
    CloudLicenseFramework cloudLicenseFramework;

    @Context
    LicenseModeManagementService licenseModeManagementService;

    @GET
    @Path("liveUx/token")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Obtains the access token needed to make API calls to the LiveUX headquarters server.",
            response = LiveUxTokenResponse.class)
    @ApiResponses(value = {
             // The 200 response code is automatically added
            @ApiResponse(code = 404, message = "Not found. Most likely a DNS problem where the license server host name cannot be resolved."),
            @ApiResponse(code = 409, message = "The license is not in a valid state, the license does not support LiveUX agents, " +
                                        "or the traditional license is being used so it is not possible to acquire the access token."),
            @ApiResponse(code = 500, message = "Server error due to unexpected exception."),
            @ApiResponse(code = 503, message = "Service unavailable, most likely due to a connectivity issue or the license server being down")
    })
    public LiveUxTokenResponse getLiveUxAccessToken(@Context UriInfo uriInfo) {

        try {
            // The license mode must be checked before asking for a token, because a non-cloud
            // license has to end in 409 and not in a license-server call.
            LicenseCheckResult<JProtectionStateProperty> licenseCheckResult = licenseModeManagementService.getLicenseCheckResult();
            // The traditional framework is signalled with IllegalStateException so that the catch
            // below turns it into a 409 CONFLICT.
            if (licenseCheckResult.getLicenseMiscProperties().getLicenseFrameworkType() != LicenseFrameworkType.CLOUD) {
                throw new IllegalStateException("LiveUX is not supported with the traditional license.");
            }
            // Field order in the constructor call below must match LiveUxTokenResponse's
            // parameters, because adjacent values such as type and scope could be swapped without
            // a compile error.
            SlmAccessToken accessTokenInfo = cloudLicenseFramework.getLiveUxAccessToken();
            return new LiveUxTokenResponse(accessTokenInfo.getAccessToken(), accessTokenInfo.getTokenType(), accessTokenInfo.getExpiresInSeconds(),
                    accessTokenInfo.getScope(), accessTokenInfo.getAgentDeviceRatio(), accessTokenInfo.getOrgId());

        } catch (SlmRestApiException e) {
            // License-server failures keep the HTTP status carried by SlmRestApiException, for
            // example 503 when the server is unreachable; any other exception falls to the last
            // catch and becomes 500.
            throw new JsonRestApiException(e.getStatus(), e.getMessage(), uriInfo.getPath());
        } catch (IllegalStateException e) {
            // e.g. the traditional license framework is being used
            throw new JsonRestApiException(Response.Status.CONFLICT, e.getMessage(), uriInfo.getPath());
        } catch (Exception e) {
            // any other unexpected exception
            throw new JsonRestApiException(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage(), uriInfo.getPath());
        }

    }

}
