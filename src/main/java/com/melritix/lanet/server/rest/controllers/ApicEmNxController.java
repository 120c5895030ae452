/*
 * Serves REST endpoints under /apicem that read, replace, clear and validate the APIC-EM
 * configuration and list applications and policies through it. Configuration is read through
 * configManager and changed or validated through apicEmManager. ApicEmApiResourceConverter
 * converts between request/response objects and the internal configuration in both directions. The
 * list endpoints wrap each resource from apicEmManager in a response object. They report a missing
 * configuration as 400 and any other failure as 500 with a fixed message. Updating, deleting and
 * validating the configuration require the ADMIN role. All errors are built by createApiException
 * against this controller's base path.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.server.apicem.ApicEmApiResourceConverter;
import com.melritix.lanet.server.apicem.ApicEmConfigManager;
import com.melritix.lanet.server.apicem.ApicEmConfiguration;
import com.melritix.lanet.server.apicem.ApicEmManagerImpl;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.RolesAllowed;
import com.melritix.lanet.server.rest.requests.ApicEmConfigRequest;
import com.melritix.lanet.server.rest.resources.ApplicationResource;
import com.melritix.lanet.server.rest.resources.PolicyResource;
import com.melritix.lanet.server.rest.responses.ApicEmConfigResponse;
import com.melritix.lanet.server.rest.responses.ApicEmConfigValidationResponse;
import com.melritix.lanet.server.rest.responses.ApplicationResponse;
import com.melritix.lanet.server.rest.responses.MultiApplicationsResponse;
import com.melritix.lanet.server.rest.responses.PoliciesResponse;
import com.melritix.lanet.server.rest.responses.PolicyResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Api(
    value = "/apicem",
    description = "The APIC-EM controller used by LiveNX"
)
@Path("/apicem")
public class ApicEmNxController extends AuthenticatedController {
  private static final Logger LOGGER = LogManager.getLogger();

  @Context
  private UriInfo uriInfo;

  @Context
  private ApicEmManagerImpl apicEmManager;

  @Context
  private ApicEmConfigManager configManager;

  /**
   * Query parameter names read by getPolicies.
   */
  public static final String RELEVANCE = "relevance";
  public static final String POLICY_SCOPE = "policyScope";


  @Produces(MediaType.APPLICATION_JSON)
  @GET
  @ApiOperation(
      value = "Gets the APIC-EM configuration",
      notes = "This will return the APIC-EM configuration",
      response = ApicEmConfigResponse.class)
  @Path("/config")
  public ApicEmConfigResponse getConfig()
  {
    try {
      // Any failure, including one in conversion, becomes a 400 carrying the exception's message.
      return ApicEmApiResourceConverter.convert(configManager.getConfiguration());
    } catch (Exception e) {
      throw createApiException(Response.Status.BAD_REQUEST, e.getMessage());
    }
  }

  @PUT
  @RolesAllowed(Role.ADMIN)
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(
      value = "Update APIC-EM configuration",
      notes = "This will replace the exiting configuration if validation is successful",
      response = ApicEmConfigResponse.class)
  @Path("/config")
  public ApicEmConfigResponse udpateConfiguration(@ApiParam(value = "New configuration", required = true) ApicEmConfigRequest config)
  {
    try {
      // The update goes through apicEmManager, but the response is re-read from configManager. The
      // caller therefore sees the configuration that configManager reports after the update, not
      // an echo of the request.
      apicEmManager.updateConfiguration(ApicEmApiResourceConverter.convert(config));
      return ApicEmApiResourceConverter.convert(configManager.getConfiguration());
    } catch (Exception e) {
      throw createApiException(Response.Status.BAD_REQUEST, e.getMessage());
    }
  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(
      value = "Get applications",
      response = MultiApplicationsResponse.class,
      responseContainer = "List")
  @Path("/applications")
  public MultiApplicationsResponse getApplications(
      @ApiParam(value = "Whether to retrieve favorite applications only, optional. Default is false.", required = false)
      @QueryParam("favoritesOnly") @DefaultValue("false") boolean favoriteOnly)
  {
    try {
      List<ApplicationResponse> responses = new ArrayList<>();
      // favoritesOnly defaults to false, which returns the full application list; only an explicit
      // true limits the list to favourites.
      List<ApplicationResource> applications = favoriteOnly ? apicEmManager.getFavoriteApplications() : apicEmManager.getApplications();
      for (ApplicationResource resource : applications){
        ApplicationResponse response = new ApplicationResponse(resource);
        responses.add(response);
      }
      return new MultiApplicationsResponse(responses);
    } catch (ApicEmManagerImpl.ApicEmNotConfiguredException notConfigured){
      // The not-configured case is caught before the general Exception, so it gets 400 rather than
      // 500.
      throw createApiException(Response.Status.BAD_REQUEST, "No APIC-EM configured");
    } catch (Exception e) {
      // The original exception message is not passed on; every other failure gets this same fixed
      // text.
      throw createApiException(Response.Status.INTERNAL_SERVER_ERROR, "Internal error with connecting to APIC-EM");
    }
  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(
          value = "Get applications",
          response = MultiApplicationsResponse.class,
          responseContainer = "List")
  @Path("/applications/custom")
  public MultiApplicationsResponse getCustomApplications()
  {
    try {
      List<ApplicationResponse> responses = new ArrayList<>();
      // Same conversion loop as getApplications, but over the custom applications only.
      List<ApplicationResource> applications = apicEmManager.getCustomApplications();
      for (ApplicationResource resource : applications){
        ApplicationResponse response = new ApplicationResponse(resource);
        responses.add(response);
      }
      return new MultiApplicationsResponse(responses);
    } catch (ApicEmManagerImpl.ApicEmNotConfiguredException notConfigured){
      throw createApiException(Response.Status.BAD_REQUEST, "No APIC-EM configured");
    } catch (Exception e) {
      throw createApiException(Response.Status.INTERNAL_SERVER_ERROR, "Internal error with connecting to APIC-EM");
    }
  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(
          value = "Get applications",
          response = MultiApplicationsResponse.class,
          responseContainer = "List")
  @Path("/applications/custom/{id}")
  public ApplicationResponse getCustomApplication(
          @ApiParam(value = "Id of the custom application to look up information on", required = true)
          @PathParam("id") String id)
  {
    try {
      List<ApplicationResource> applications = apicEmManager.getCustomApplications();
      for (ApplicationResource item : applications)
      {
        // Scans the custom applications linearly and returns the first one whose id equals the
        // path id; the comparison is case-sensitive.
        if (id.equals(item.getId())) {
          ApplicationResponse response = new ApplicationResponse(item);
          return response;
        }
      }
      // With no match the method returns null. JAX-RS sends a null return from a resource method
      // as 204 No Content, not 404.
      return null;
    } catch (ApicEmManagerImpl.ApicEmNotConfiguredException notConfigured){
      throw createApiException(Response.Status.BAD_REQUEST, "No APIC-EM configured");
    } catch (Exception e) {
      throw createApiException(Response.Status.INTERNAL_SERVER_ERROR, "Internal error with connecting to APIC-EM");
    }
  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(
      value = "Get policies",
      response = PoliciesResponse.class,
      responseContainer = "List")
  @Path("/policies")
  public PoliciesResponse getPolicies(
      @ApiParam(value = "policy scope", required = false)
      @QueryParam(POLICY_SCOPE) String policyScope,
      @ApiParam(value = "relevance", required = false)
      @QueryParam(RELEVANCE) String relevance)
  {
    try {
      List<PolicyResponse> responses = new ArrayList<>();
      // Both query parameters are optional and reach getPolicies unchanged, possibly as null.
      List<PolicyResource> policies = apicEmManager.getPolicies(policyScope, relevance);
      for (PolicyResource resource : policies){
        PolicyResponse response = new PolicyResponse(resource);
        responses.add(response);
      }
      // An empty policy list still produces a PoliciesResponse, with no entries.
      return new PoliciesResponse(responses);
    } catch (ApicEmManagerImpl.ApicEmNotConfiguredException notConfigured){
      throw createApiException(Response.Status.BAD_REQUEST, "No APIC-EM configured");
    } catch (Exception e) {
      throw createApiException(Response.Status.INTERNAL_SERVER_ERROR, "Internal error with connecting to APIC-EM");
    }
  }

  @DELETE
  @RolesAllowed(Role.ADMIN)
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(
          value = "Delete the existing APIC-EM credentials from user system",
          notes = "This will return the removed APIC-EM credentials if there are any",
          response = ApicEmConfigResponse.class)
  @Path("/config")
  public ApicEmConfigResponse deleteConfiguration()
  {
    try {
      // The response is built from whatever clearConfiguration returns, and any failure becomes a
      // 400 with the exception's message.
      return ApicEmApiResourceConverter.convert(apicEmManager.clearConfiguration());
    } catch (Exception e) {
      throw createApiException(Response.Status.BAD_REQUEST, e.getMessage());
    }
  }

  @POST
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(
          value = "Validate APIC-EM configuration",
          notes = "This will validate the configuration in request, if any, or current saved configuration if no request body, and return a ApicEmConfigValidationResponse",
          response = ApicEmConfigValidationResponse.class)
  @Path("/config/validate")
  @RolesAllowed(Role.ADMIN)
  public ApicEmConfigValidationResponse validateConfiguration(@ApiParam(value = "Configuration to validate; may be null then current/saved config will be validated") ApicEmConfigRequest config)
  {
    // Records whether a body was sent. Every response echoes this flag so the caller knows whether
    // the request or the saved configuration was checked.
    boolean provided = config != null;
    ApicEmConfiguration configuration = provided ? ApicEmApiResourceConverter.convert(config) : configManager.getConfiguration();
    // With no body and no saved configuration, the endpoint answers UNCONFIGURED without
    // contacting APIC-EM; the null configuration is still passed through the converter for the
    // response.
    if (configuration == null){
      return new ApicEmConfigValidationResponse(ApicEmConfigValidationResponse.ValidityStatus.UNCONFIGURED.getName(),
              ApicEmConfigValidationResponse.ValidityStatus.UNCONFIGURED.getMessage(),
              ApicEmApiResourceConverter.convert(configuration),
              provided);
    }
    try {
      // The outcome depends only on whether this call throws: returning normally means VALID.
      apicEmManager.validateConfiguration(configuration);
      return new ApicEmConfigValidationResponse(ApicEmConfigValidationResponse.ValidityStatus.VALID.getName(),
              ApicEmConfigValidationResponse.ValidityStatus.VALID.getMessage(),
              ApicEmApiResourceConverter.convert(configuration),
              provided);
    } catch (ApicEmConfigManager.ApicEmConfigInvalidOperationException e) {
      // Only the INVALID_CREDENTIALS error type maps to INVALID; every other error type of this
      // exception maps to UNKNOWN.
      if (ApicEmConfigManager.ApicEmConfigInvalidOperationException.ErrorType.INVALID_CREDENTIALS.equals(e.getErrorType())) {
        return new ApicEmConfigValidationResponse(ApicEmConfigValidationResponse.ValidityStatus.INVALID.getName(),
                ApicEmConfigValidationResponse.ValidityStatus.INVALID.getMessage(),
                ApicEmApiResourceConverter.convert(configuration),
                provided);
      } else {
        return new ApicEmConfigValidationResponse(ApicEmConfigValidationResponse.ValidityStatus.UNKNOWN.getName(),
                ApicEmConfigValidationResponse.ValidityStatus.UNKNOWN.getMessage(),
                ApicEmApiResourceConverter.convert(configuration),
                provided);
      }
    } catch (Exception e) {
      // Exceptions other than the config validation exception are not turned into a validity
      // status; they become a 400 with their message.
      throw createApiException(Response.Status.BAD_REQUEST, e.getMessage());
    }
  }

  private JsonRestApiException createApiException(Response.Status status, String message)
  {
    // Appends this class's @Path value ("/apicem") to the request's base URI. The result goes into
    // the error body, so every error from this controller carries the same URI whichever endpoint
    // failed.
    URI baseAggregationsUri = uriInfo.getBaseUriBuilder()
        .path(UriBuilder.fromResource(ApicEmNxController.class).build().getPath())
        .build();
    return new JsonRestApiException(status, message, baseAggregationsUri.toString());
  }
}
