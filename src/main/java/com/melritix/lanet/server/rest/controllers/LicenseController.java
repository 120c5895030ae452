/*
 * Exposes REST endpoints under /license that report license state for LiveNX and LiveUX, switch
 * the licensing framework, and read or replace the e-mail addresses used for license expiry
 * notifications. The read endpoints build resource objects from the injected license services and
 * wrap them in response objects through the private static helpers, so the combined response
 * reuses the same builders as the per-product endpoints. Both notification endpoints require the
 * MANAGE_LICENSES capability, and failures from the notification service are logged and turned
 * into 500 errors. The services and the URI used in error payloads come from fields injected for
 * each request.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.lanet.commons.core.license.LicenseFrameworkType;
import com.melritix.lanet.commons.core.license.LiveUxLicenseProperties;
import com.melritix.lanet.commons.core.license.jprotection.LicenseOperationException;
import com.melritix.lanet.commons.core.license.jprotection.LicenseOperationUnavailableException;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.server.core.license.LicenseExpirationNotificationSevice;
import com.melritix.lanet.server.core.license.LicenseModeManagementService;
import com.melritix.lanet.server.core.license.ServerLicensePropertiesService;
import com.melritix.lanet.server.rest.ApiUtils;
import com.melritix.lanet.server.rest.AuthenticationRequired;
import com.melritix.lanet.server.rest.CapabilitiesAllowed;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.LicenseResourceUtils;
import com.melritix.lanet.server.rest.requests.LicenseExpiryRequest;
import com.melritix.lanet.server.rest.resources.LicenseResource;
import com.melritix.lanet.server.rest.resources.LiveActionLicenseResource;
import com.melritix.lanet.server.rest.resources.LiveUxLicenseResource;
import com.melritix.lanet.server.rest.responses.LicenseExpiryResponse;
import com.melritix.lanet.server.rest.responses.LicenseResponse;
import com.melritix.lanet.server.rest.responses.LiveActionLicenseResponse;
import com.melritix.lanet.server.rest.responses.LiveUxLicenseResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Authorization;

import java.util.HashSet;
import java.util.Set;
import java.util.StringJoiner;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Path("/license")
@Api(value = "/license", description = "Current license information for LiveNX and LiveUX.")
@AuthenticationRequired
public class LicenseController {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Bearer token header, bound for each request so the Swagger description lists it as a
     * required parameter.
     */
    @ApiParam(value = "The bearer token for this request", required = true)
    @HeaderParam("Authorization")
    String authorization;

    @Context
    ServerLicensePropertiesService serverLicensePropertiesService;

    @Context
    LicenseModeManagementService licenseModeManagementService;

    @Context
    private UriInfo uriInfo;

    @Context
    private LicenseExpirationNotificationSevice licenseExpirationNotificationSevice;

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @ApiOperation(
            value = "Gets the license information for LiveNX and LiveUX",
            response = LicenseResponse.class,
            authorizations = {
                    @Authorization(value = "Bearer")
            }
    )
    public LicenseResponse getLicense() {
        // The LiveNX part of the combined response comes from the properties service's license
        // check result, and the LiveUX part from that same service's LiveUX properties.
        return generateLicenseResponse(generateLicenseResource(serverLicensePropertiesService));
    }

    @Path("liveNx")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @ApiOperation(
            value = "Gets the license information for LiveNX",
            response = LiveActionLicenseResponse.class,
            authorizations = {
                    @Authorization(value = "Bearer")
            }
    )
    public LiveActionLicenseResponse getLiveActionLicense() {
        // Unlike getLicense, the LiveNX data here comes from the mode management service's license
        // check result rather than from the properties service.
        return generateLiveActionLicenseResponse(LicenseResourceUtils.generateLiveActionLicenseResource(licenseModeManagementService.getLicenseCheckResult()));
    }

    @POST
    @Path("notifications/configuration")
    @Produces({MediaType.APPLICATION_JSON})
    @ApiOperation(
            value = "Saves the license notifications configuration",
            notes = "This will save license notifications configuration"
    )
    @CapabilitiesAllowed(Capability.MANAGE_LICENSES)
    public Response saveLicenseNotificationsConfiguration(
            @ApiParam(value = "The license notifications configuration data", required = true) LicenseExpiryRequest request) {
        // A missing body is rejected with 400 before any address is examined or saved.
        if (request == null) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "request is null", this.uriInfo);
        } else {
            Set<String> emailAddresses = request.getEmailAddresses();
            Set<String> validEmailAddresses = new HashSet<String>();
            // A null or empty set leaves validEmailAddresses empty, so the service is handed an
            // empty set and every stored address is cleared.
            if (emailAddresses == null || emailAddresses.isEmpty()) {
                // empty set is passed in, all emails will be removed then
            } else {
                StringJoiner invalidEmailAddresses = new StringJoiner(",");
                int invalidEmailSize = 0;
                // Every address is checked before anything is saved, so one bad entry rejects the
                // whole request and the stored list stays as it was.
                for (String emailAddress : emailAddresses) {
                    try {
                        // The constructor parses the string and validate() applies stricter syntax
                        // checks; either one throws AddressException for an unacceptable address.
                        InternetAddress internetAddress = new InternetAddress(emailAddress);
                        internetAddress.validate();
                        validEmailAddresses.add(emailAddress);
                    } catch (AddressException ae) {
                        invalidEmailAddresses.add(emailAddress);
                        invalidEmailSize++;
                    }
                }
                // The wording follows the count: one bad entry gives "Provided email address
                // <entry> was not valid", while two give "Provided email addresses
                // <first>,<second> were not valid", with entries in set iteration order.
                if (invalidEmailSize > 0) {
                    String exceptionMessage = invalidEmailSize == 1
                            ? String.format("Provided email address %s was not valid", invalidEmailAddresses.toString())
                            : String.format("Provided email addresses %s were not valid", invalidEmailAddresses.toString());
                    throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, exceptionMessage, this.uriInfo);
                }
            }


            try {
                // Replaces the stored notification addresses with the validated set; any exception
                // is logged with its cause and reported to the client as a 500.
                licenseExpirationNotificationSevice.setNotificationEmailAddresses(validEmailAddresses);
            } catch (Exception e) {
                LOGGER.error("Failed to save license notifications configuration ", e);
                throw ApiUtils.createRestApiException(Response.Status.INTERNAL_SERVER_ERROR, "Failed to save license notifications configuration", uriInfo);
            }

            return Response.ok().build();
        }
    }

    @GET
    @Path("notifications/configuration")
    @Produces({MediaType.APPLICATION_JSON})
    @ApiOperation(
            value = "Get the license notifications configuration",
            notes = "This will get license notifications configuration",
            response = LicenseExpiryResponse.class
    )
    @CapabilitiesAllowed(Capability.MANAGE_LICENSES)
    public LicenseExpiryResponse getLicenseNotificationsConfiguration() {
        try {
            // The service's stored set is wrapped as it is, and any failure is logged and reported
            // as a 500.
            Set<String> emailAddresses = licenseExpirationNotificationSevice.getLicenseExpiryConfiguration();
            return new LicenseExpiryResponse(emailAddresses);
        } catch (Exception e) {
            LOGGER.error("Failed to get license notifications configuration ", e);
            throw ApiUtils.createRestApiException(Response.Status.INTERNAL_SERVER_ERROR, "Failed to get license notifications configuration", uriInfo);
        }
    }

    @Path("liveNx/clean")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public LiveActionLicenseCleanResponse isCleanInstallation() {
        // Reports the mode management service's clean-installation flag as a small JSON object.
        boolean isCleanInstallation = this.licenseModeManagementService.isCleanInstallation();
        return new LiveActionLicenseCleanResponse(isCleanInstallation);
    }

    @Path("liveNx/mode")
    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public LicenseModeResponse setLicenseMode(@Context UriInfo uriInfo, LicenseModeResponse licenseMode) {

        try {
            // The request body reuses LicenseModeResponse: true selects the CLOUD framework and
            // false selects LEGACY.
            LicenseFrameworkType licenseFrameworkType = licenseMode.getIsCloudLicensing() ? LicenseFrameworkType.CLOUD : LicenseFrameworkType.LEGACY;
            this.licenseModeManagementService.setLicenseMode(licenseFrameworkType);
            // Echoes the mode that was applied, as a boolean derived from the chosen framework
            // type.
            return new LicenseModeResponse(licenseFrameworkType == LicenseFrameworkType.CLOUD);
        } catch (LicenseOperationUnavailableException e) {
            // Unavailable license operations map to 503, and the error path comes from the UriInfo
            // method parameter rather than the injected field.
            throw new JsonRestApiException(Response.Status.SERVICE_UNAVAILABLE, e.getMessage(), uriInfo.getPath());
        } catch (LicenseOperationException e) {
            // Any other license operation failure maps to 500 with the exception's message.
            throw new JsonRestApiException(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage(), uriInfo.getPath());
        }
    }

    @Path("liveUx")
    @GET
    @Deprecated
    @Produces({MediaType.APPLICATION_JSON})
    @ApiOperation(
            value = "Gets the license information for LiveUX",
            response = LiveUxLicenseResponse.class,
            authorizations = {
                    @Authorization(value = "Bearer")
            }
    )
    public LiveUxLicenseResponse getLiveUxLicense() {
        // LiveUX-only view built from the same helpers that the combined license response uses.
        return generateLiveUxLicenseResponse(generateLiveUxLicenseResource(serverLicensePropertiesService));
    }

    private static LiveActionLicenseResponse generateLiveActionLicenseResponse(LiveActionLicenseResource resource) {
        return new LiveActionLicenseResponse(resource);
    }

    private static LiveUxLicenseResponse generateLiveUxLicenseResponse(LiveUxLicenseResource resource) {
        return new LiveUxLicenseResponse(resource);
    }

    /**
     * Reads the current LiveUX license properties from the given service and converts them through
     * LiveUxLicenseResource.newInstance.
     */
    private static LiveUxLicenseResource generateLiveUxLicenseResource(ServerLicensePropertiesService serverLicensePropertiesService) {
        LiveUxLicenseProperties licenseProperties = serverLicensePropertiesService.getLiveUxLicenseProperties();
        return LiveUxLicenseResource.newInstance(licenseProperties);
    }


    /**
     * Splits a combined resource back into its two parts so each is wrapped by the same
     * per-product response builder used by the single-product endpoints.
     */
    private static LicenseResponse generateLicenseResponse(LicenseResource resource) {
        return new LicenseResponse(generateLiveActionLicenseResponse(resource.getLiveAction()), generateLiveUxLicenseResponse(resource.getLiveUx()));
    }


    /**
     * Gathers both product resources from one properties service instance into a single
     * LicenseResource.
     */
    private static LicenseResource generateLicenseResource(ServerLicensePropertiesService serverLicensePropertiesService) {
        LiveActionLicenseResource liveActionLicenseResource = LicenseResourceUtils.generateLiveActionLicenseResource(serverLicensePropertiesService.getLicenseCheckResult());
        LiveUxLicenseResource liveUxLicenseResource = generateLiveUxLicenseResource(serverLicensePropertiesService);
        return new LicenseResource(liveActionLicenseResource, liveUxLicenseResource);
    }

    // -------------------------------------------------------
    // Response Classes
    // -------------------------------------------------------

    public static class LicenseModeResponse {
        /**
         * Serves both as the JSON body and as the result of the mode endpoint; true means cloud
         * licensing.
         */
        private boolean isCloudLicensing;

        /**
         * No-argument constructor so the JSON body of setLicenseMode can be bound into this class.
         */
        public LicenseModeResponse() {
            // intentionally blank
        }

        public LicenseModeResponse(boolean isCloudLicensing) {
            this.isCloudLicensing = isCloudLicensing;
        }

        public boolean getIsCloudLicensing() {
            return isCloudLicensing;
        }
    }

    /**
     * Immutable result of the clean-installation check.
     */
    public static class LiveActionLicenseCleanResponse {
        private final boolean isCleanInstallation;

        public LiveActionLicenseCleanResponse(boolean isCleanInstallation) {
            this.isCleanInstallation = isCleanInstallation;
        }

        public boolean getIsCleanInstallation() {
            return isCleanInstallation;
        }
    }
}
