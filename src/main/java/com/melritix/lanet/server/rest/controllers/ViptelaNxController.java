/*
 * Serves REST endpoints under /viptela that read, replace, clear and validate the controller
 * configuration held by ViptelaConfigManager, and list policy definitions from
 * ViptelaPolicyManager. The two private convert overloads turn request bodies into
 * ViptelaConfiguration and configurations back into ViptelaConfigResponse, moving secrets between
 * String and char[]. Replacing, deleting and validating need the ADMIN role; the two GET handlers
 * carry no role annotation here. Errors leave as JsonRestApiException, mostly with 400, and carry
 * a URI built from the base URI plus this resource's path.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.RolesAllowed;
import com.melritix.lanet.server.rest.requests.ViptelaConfigAuthHeader;
import com.melritix.lanet.server.rest.requests.ViptelaConfigRequest;
import com.melritix.lanet.server.rest.resources.SdwanPolicyResource;
import com.melritix.lanet.server.rest.resources.SdwanPolicyType;
import com.melritix.lanet.server.rest.responses.SdwanPoliciesResponse;
import com.melritix.lanet.server.rest.responses.SdwanPolicyResponse;
import com.melritix.lanet.server.rest.responses.ViptelaConfigAuthHeaderResponse;
import com.melritix.lanet.server.rest.responses.ViptelaConfigResponse;
import com.melritix.lanet.server.rest.responses.ViptelaConfigValidationResponse;
import com.melritix.lanet.server.viptela.AdditionalAuthenticationHeader;
import com.melritix.lanet.server.viptela.ViptelaConfigManager;
import com.melritix.lanet.server.viptela.ViptelaConfiguration;
import com.melritix.lanet.server.viptela.ViptelaPolicyDefinition;
import com.melritix.lanet.server.viptela.ViptelaPolicyManager;
import com.melritix.lanet.server.viptela.apiModel.ViptelaApiPolicyModel;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Api(value = "/viptela", description = "The Viptela controller used by LiveNX")
@Path("/viptela")
public class ViptelaNxController extends AuthenticatedController {
  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Query parameter name read by getPolicies. It is public so that code building the query string
   * uses the same name.
   */
  public static final String APP_ROUTE_ONLY = "appRouteOnly";

  /**
   * Read only by createApiException, to build the URI attached to every error this class throws.
   */
  @Context
  private UriInfo uriInfo;
  @Context
  private ViptelaConfigManager viptelaConfigManager;
  @Context
  private ViptelaPolicyManager viptelaPolicyManager;

  /**
   * A null stored configuration yields an empty response, not an error. Any exception from the
   * manager becomes a 400 with its message.
   */
  @GET
  @Path("config")
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value = "Gets the Viptela configuration", notes = "This will return the Viptela configuration", response = ViptelaConfigResponse.class)
  public ViptelaConfigResponse getConfig() {
    try {
      return convert(viptelaConfigManager.getConfiguration());
    } catch (Exception e) {
      throw createApiException(Response.Status.BAD_REQUEST, e.getMessage());
    }
  }

  /**
   * The configuration is re-read after the update, so the response shows what the manager actually
   * stored rather than echoing the request. Failures in conversion or update become 400.
   */
  @PUT
  @Path("config")
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value = "Update Viptela configuration", notes = "This will replace the exiting configuration if validation is successful", response = ViptelaConfigResponse.class)
  @RolesAllowed({Role.ADMIN})
  public ViptelaConfigResponse udpateConfiguration(@ApiParam(value = "New configuration", required = true) ViptelaConfigRequest config) {
    try {
      viptelaConfigManager.updateConfiguration(convert(config));
      return convert(viptelaConfigManager.getConfiguration());
    } catch (Exception e) {
      throw createApiException(Response.Status.BAD_REQUEST, e.getMessage());
    }
  }

  /**
   * Returns the configuration that was removed. If nothing was stored, convert(null) gives an
   * empty response.
   */
  @DELETE
  @Path("config")
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value = "Delete the existing Viptela Credential from user's system", notes = "This will return the removed Viptela Credential if there are any", response = ViptelaConfigResponse.class)
  @RolesAllowed({Role.ADMIN})
  public ViptelaConfigResponse deleteConfiguration() {
    try {
      ViptelaConfiguration viptelaConfiguration = viptelaConfigManager.clearConfiguration();
      return convert(viptelaConfiguration);
    } catch (Exception e) {
      throw createApiException(Response.Status.BAD_REQUEST, e.getMessage());
    }
  }

  /**
   * Yields one of four outcomes. A null configuration gives UNCONFIGURED. A passing check gives
   * VALID. A rejection for invalid credentials gives INVALID, and any other rejection gives
   * UNKNOWN. All four are ordinary responses; only other exceptions become 400 errors.
   */
  @POST
  @Path("config/validate")
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value = "Validate Viptela configuration", notes = "This will validate the configuration in request, if any, or current saved configuration if no request body, and return a ViptelaConfigValidationResponse", response = ViptelaConfigValidationResponse.class)
  @RolesAllowed({Role.ADMIN})
  public ViptelaConfigValidationResponse validateConfiguration(@ApiParam(value = "Configuration to validate; may be null then current/saved config will be validated") ViptelaConfigRequest config) {
    // The flag is echoed in the response so the client knows whether its body or the saved
    // configuration was checked.
    boolean provided = config != null;
    ViptelaConfiguration configuration
            = provided ? convert(config) : viptelaConfigManager.getConfiguration();

    // Reached only when no body was sent and nothing is saved, because converting a request always
    // builds an object. convert(null) then supplies an empty configuration to the response.
    if (configuration == null) {
      return new ViptelaConfigValidationResponse(
              (ViptelaConfigValidationResponse.ValidityStatus.UNCONFIGURED).getName(),
              (ViptelaConfigValidationResponse.ValidityStatus.UNCONFIGURED).getMessage(),
              convert(configuration), provided);
    }
    try {
      // validateConfigs reports failure by throwing, so reaching the next line means the
      // configuration passed.
      viptelaConfigManager.validateConfigs(configuration);
      return new ViptelaConfigValidationResponse((ViptelaConfigValidationResponse.ValidityStatus.VALID).getName(),
              (ViptelaConfigValidationResponse.ValidityStatus.VALID).getMessage(),
              convert(configuration), provided);
    }
    catch (ViptelaConfigManager.ViptelaConfigInvalidOperationException e) {

      // Only the INVALID_CREDENTIALS error type maps to INVALID. Every other error type falls
      // through to UNKNOWN.
      if (ViptelaConfigManager.ViptelaConfigInvalidOperationException.ErrorType.INVALID_CREDENTIALS
              .equals(e.getErrorType())) {
        return new ViptelaConfigValidationResponse((ViptelaConfigValidationResponse.ValidityStatus.INVALID).getName(),
                (ViptelaConfigValidationResponse.ValidityStatus.INVALID).getMessage(),
                convert(configuration), provided);
      }

      return new ViptelaConfigValidationResponse((ViptelaConfigValidationResponse.ValidityStatus.UNKNOWN).getName(),
              (ViptelaConfigValidationResponse.ValidityStatus.UNKNOWN).getMessage(),
              convert(configuration), provided);
    } catch (Exception e) {
      // Anything other than the manager's invalid-operation exception, including conversion
      // failures, becomes a 400.
      throw createApiException(Response.Status.BAD_REQUEST, e.getMessage());
    }
  }

  @GET
  @Path("policies")
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value = "Gets the Cisco SDWAN policies", notes = "This will return the Cisco SDWAN policies", response = SdwanPoliciesResponse.class, responseContainer = "List")
  public SdwanPoliciesResponse getPolicies(@ApiParam(value = "Whether to retrieve app route policies only, optional. Default is false.", required = false) @QueryParam(APP_ROUTE_ONLY) @DefaultValue("false") boolean appRouteOnly) {
    // With appRouteOnly false, the default, the manager is asked for all policy definitions rather
    // than only app-route ones.
    try {
      List<SdwanPolicyResponse> responses = new ArrayList<>();
      List<ViptelaPolicyDefinition> policyDefinitions = viptelaPolicyManager.getPolicyDefinitions(appRouteOnly);
      for (ViptelaPolicyDefinition policyDefinition : policyDefinitions) {
        ViptelaApiPolicyModel policyModel = policyDefinition.getPolicyModel();
        // The policy type arrives from the model as a display-name string and is mapped back to
        // the enum by that name.
        SdwanPolicyType type = SdwanPolicyType.getEnumFromDisplayName(policyModel.getPolicyType());
        String definition = policyDefinition.getDefinition();
        // Each definition is flattened into a resource that holds the model's id, name,
        // description and activation flag plus the definition text.
        SdwanPolicyResponse response = new SdwanPolicyResponse(new SdwanPolicyResource.Builder()
                                           .setId(policyModel.getPolicyId())
                                           .setName(policyModel.getPolicyName())
                                           .setDescription(policyModel.getPolicyDescription())
                                           .setType(type)
                                           .setDefinition(definition)
                                           .setActivated(policyModel.getPolicyActivated())
                                           .build());
        responses.add(response);
      }
      return new SdwanPoliciesResponse(responses);
    } catch (ViptelaConfigManager.ViptelaNotConfiguredException notConfigured) {
      // Reports an unconfigured state with a fixed message instead of the exception text.
      throw createApiException(Response.Status.BAD_REQUEST, "Cisco SDWAN not configured");
    } catch (Exception e) {
      throw createApiException(Response.Status.BAD_REQUEST, e.getMessage());
    }
  }


  private JsonRestApiException createApiException(Response.Status status, String message) {
    // The error URI is the base URI followed by this resource's path.
    URI baseAggregationsUri = uriInfo.getBaseUriBuilder().path(UriBuilder.fromResource(ViptelaNxController.class).build().getPath()).build();
    return new JsonRestApiException(status, message, baseAggregationsUri.toString());
  }

  /**
   * A null configuration maps to the no-argument response. The password is never copied into the
   * response: only hostname, username and headers go out, with each header value copied from
   * char[] into a String.
   */
  private static ViptelaConfigResponse convert(ViptelaConfiguration config) {
    if (config == null) {
      return new ViptelaConfigResponse();
    }

    List<AdditionalAuthenticationHeader> additionalAuthenticationHeaders = config.getAdditionalAuthenticationHeaders();

    return new ViptelaConfigResponse(
            config.getHostname(),
            config.getUsername(),
            additionalAuthenticationHeaders.stream()
                    .map(header -> new ViptelaConfigAuthHeaderResponse(
                            header.getName(), new String(header.getValue()), header.isBase64()))
                    .collect(Collectors.toList())
    );
  }

  /**
   * Builds a configuration from a request body, turning the password and each header value into
   * char[]. The result is always non-null.
   */
  private static ViptelaConfiguration convert(ViptelaConfigRequest request) {
    ValidationUtils.checkNull(request);
    String password = request.getPassword();

    List<ViptelaConfigAuthHeader> authHeadersRequest = request.getHeaders();
    List<AdditionalAuthenticationHeader> authHeaders = new ArrayList<>();
    // A missing header list becomes an empty list, so a configuration built here never holds a
    // null header list.
    if (authHeadersRequest != null) {
      authHeaders.addAll(authHeadersRequest.stream()
          .map(req -> new AdditionalAuthenticationHeader(req.getName(), req.getValue().toCharArray(), req.isBase64()))
          .collect(Collectors.toList()));
    }

    return new ViptelaConfiguration(
            request.getHostname(),
            request.getUsername(),
            password.toCharArray(),
            authHeaders);

  }
}
