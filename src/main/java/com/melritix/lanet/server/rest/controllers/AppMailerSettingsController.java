/*
 * Provides REST endpoints under /appMailer that read, replace and clear the email configuration
 * held by the injected AppMailerService, and that send a test message through it. Every endpoint
 * requires the CONFIGURE_EMAIL capability. Reads wrap a possibly null config in a response
 * wrapper. Writes map the request to an AppMailerConfig, pass it to the service and echo it back.
 * Clearing passes null to the same setter. The test-mail endpoint checks the target address and
 * that a config exists before it sends, and it turns mail failures into 500 errors.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.email.Address;
import com.melritix.lanet.commons.email.AppMailerConfig;
import com.melritix.lanet.commons.email.AppMailerService;
import com.melritix.lanet.commons.email.MailException;
import com.melritix.lanet.server.rest.ApiUtils;
import com.melritix.lanet.server.rest.CapabilitiesAllowed;
import com.melritix.lanet.server.rest.requests.emailer.AppMailerConfigRequest;
import com.melritix.lanet.server.rest.requests.emailer.TestEmailRequest;
import com.melritix.lanet.server.rest.responses.emailer.AppMailerConfigResponse;
import com.melritix.lanet.server.rest.responses.emailer.AppMailerConfigResponseWrapper;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.mail.AuthenticationFailedException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Path("/appMailer")
@Api(value = "Emailer Settings", description = "Configure smtp and other email settings for the LiveNX Server")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class AppMailerSettingsController extends AuthenticatedController {

    @Context
    private AppMailerService appMailerService;

    @Context
    private UriInfo uriInfo;

    @GET
    @Path("/settings")
    @ApiOperation("Get the current email configuration including the smtp settings and sender address")
    @CapabilitiesAllowed(Capability.CONFIGURE_EMAIL)
    public AppMailerConfigResponseWrapper getAppMailerConfig() {
        // The service can return null here. The wrapper then carries a null response instead of
        // the request failing.
        AppMailerConfig appMailerConfig = appMailerService.getAppMailerConfig();
        AppMailerConfigResponse appMailerConfigResponse = null;
        if (appMailerConfig != null) {
            appMailerConfigResponse = AppMailerConfigResponse.buildFromAppMailerConfig(appMailerConfig);
        }

        return new AppMailerConfigResponseWrapper(appMailerConfigResponse);
    }

    @PUT
    @Path("/settings")
    @ApiOperation("Set the email configuration including the smtp settings and sender address")
    @CapabilitiesAllowed(Capability.CONFIGURE_EMAIL)
    public AppMailerConfigResponseWrapper setAppMailerConfig(
        @ApiParam(value = "The email configuration", required = true) AppMailerConfigRequest appMailerConfigRequest) {
        // The response is built from this mapped object rather than read back from the service, so
        // it reflects exactly what the request held.
        AppMailerConfig newAppMailerConfig = appMailerConfigRequest.mapToAppMailerConfig();
        appMailerService.setAppMailerConfig(newAppMailerConfig);
        return new AppMailerConfigResponseWrapper(AppMailerConfigResponse.buildFromAppMailerConfig(newAppMailerConfig));
    }

    @DELETE
    @Path("/settings")
    @ApiOperation("Clear the email configuration")
    @CapabilitiesAllowed(Capability.CONFIGURE_EMAIL)
    public Response clearAppMailerConfig() {
        // Clearing reuses the setter with null instead of a separate removal call. The reply is a
        // plain 200 with no body.
        appMailerService.setAppMailerConfig(null);
        return Response.ok().build();
    }

    @POST
    @Path("/sendTestMessage")
    @ApiOperation("Send a test email with the current settings")
    @CapabilitiesAllowed(Capability.CONFIGURE_EMAIL)
    public Response sendTestEmail(
    @ApiParam(value = "The address to send the test message to", required = true) TestEmailRequest testEmailRequest) {
        // A null or zero-length address is rejected with 400 before the config is looked at.
        // isEmpty does not trim, so a string of spaces gets past this check.
        if (testEmailRequest.getAddress() == null || testEmailRequest.getAddress().isEmpty()) {
            throw  ApiUtils.createRestApiException(Response.Status.BAD_REQUEST,
                                                   "Please enter a valid email address.",
                                                   uriInfo);
        }

        // A test message is only attempted when a config is present. Otherwise the caller gets 400
        // rather than a send failure.
        if (appMailerService.getAppMailerConfig() == null) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST,
                                                  "App mailer must be configured before test email can be sent",
                                                  uriInfo);
        }

        Address sendTestEmailToAddress = new Address(testEmailRequest.getAddress());
        // Credential failures get their own message. Any other MailException maps to a generic
        // "failed to send" message. Both are reported as 500, and the exception text is not passed
        // on.
        try {
            appMailerService.sendTestMail(sendTestEmailToAddress);
        } catch (AuthenticationFailedException e) {
            throw ApiUtils.createRestApiException(Response.Status.INTERNAL_SERVER_ERROR,
                    "Smtp credentials were invalid",
                    uriInfo);
        } catch (MailException e) {
            throw ApiUtils.createRestApiException(Response.Status.INTERNAL_SERVER_ERROR,
                                                  "Email failed to send",
                                                  uriInfo);
        }

        return Response.ok().build();
    }
}
