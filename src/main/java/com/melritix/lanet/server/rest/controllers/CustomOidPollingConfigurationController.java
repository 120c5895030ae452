/*
 * Exposes REST endpoints under /polling/oid for testing one OID against a device and for listing,
 * reading, creating, updating and deleting custom OID polling configurations. Request data is
 * parsed into domain values and handed to the injected SnmpQueryManager for tests, or to
 * ServerCustomOidPollingConfigurationManager for configurations. Results are wrapped in response
 * objects. Each failure becomes a REST exception built by ApiUtils with uriInfo: 400 for bad input
 * or missing values, 404 for unknown IDs and 500 for unexpected errors. The test endpoint and all
 * writes require the CONFIGURE_CUSTOM_OIDS capability.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.commons.ex.ParseException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.server.poller.poller.custom.CustomOidPollingConfiguration;
import com.melritix.lanet.server.poller.poller.custom.CustomOidPollingConfigurationException;
import com.melritix.lanet.server.poller.poller.custom.OidPollResultImpl;
import com.melritix.lanet.server.poller.poller.custom.ServerCustomOidPollingConfigurationManager;
import com.melritix.lanet.server.poller.poller.custom.SingleOidConfiguration;
import com.melritix.lanet.server.poller.poller.custom.SnmpQueryManager;
import com.melritix.lanet.server.rest.ApiUtils;
import com.melritix.lanet.server.rest.CapabilitiesAllowed;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.requests.poller.OidPropertiesRequest;
import com.melritix.lanet.server.rest.requests.poller.TestOidRequest;
import com.melritix.lanet.server.rest.responses.CollectionResponseWrapper;
import com.melritix.lanet.server.rest.responses.poller.SingleOidConfigurationResponse;
import com.melritix.lanet.server.rest.responses.poller.TestOidPollResultResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * Controller for configuring custom OID polling
 */
@Api(value = "Custom OID Polling Configurations", description = "View and configure the custom OID polling options")
@Path("/polling/oid")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class CustomOidPollingConfigurationController extends AuthenticatedController {
    @Context
    SnmpQueryManager snmpQueryManager;

    /**
     * Injected manager that holds the current configuration. Every configuration read goes through
     * it, and so does every create, update and delete.
     */
    @Context
    ServerCustomOidPollingConfigurationManager manager;

    /**
     * Injected request URI info, passed to every ApiUtils.createRestApiException call in this
     * class.
     */
    @Context
    UriInfo uriInfo;

    /**
     * Runs a one-off GET of the requested OID on the requested device and returns the value
     * without storing anything. The request passes three stages in order, each with its own status
     * code: parsing, polling, then inspecting the result.
     */
    @POST
    @ApiOperation(value = "Performs a test against the provided oid to see if a GET operation is possible")
    @Path("/test")
    @CapabilitiesAllowed(Capability.CONFIGURE_CUSTOM_OIDS)
    public TestOidPollResultResponse testOid(TestOidRequest testOidRequest) {
        Oid oid;
        DeviceSerial deviceSerial;
        OidPollResultImpl pollResult;
        try {
            // The OID string and the device serial are both built inside one try. A malformed
            // value in either becomes a 400 before any poll is attempted.
            oid = Oid.parse(testOidRequest.getOid());
            deviceSerial = new DeviceSerial(testOidRequest.getDeviceSerial());
            pollResult = null;
        } catch (IllegalArgumentException | ParseException e) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Unable to create oid properties: " + e.getMessage(), uriInfo);
        }

        try {
            // Any exception from the poll itself, whatever its cause, is reported as a 500
            // carrying the exception message.
            pollResult = snmpQueryManager.poll(deviceSerial, oid);
        } catch (Exception e) {
            throw ApiUtils.createRestApiException(Response.Status.INTERNAL_SERVER_ERROR, "Unable to test OID: " + e.getMessage(), uriInfo);
        }

        // A null result means the poll returned no answer, which is reported as a 400 rather than
        // a server error.
        if (pollResult == null) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "No result received", uriInfo);
        }
        // A variable binding flagged as an exception means no value came back for this OID. The
        // message echoes the OID in its formatted form.
        if (pollResult.getSnmpVarBind().isException()) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "No value found for OID " + oid.format(), uriInfo);
        }

        return new TestOidPollResultResponse(deviceSerial, pollResult);
    }

    /**
     * Lists all configurations with no capability annotation. The collection is wrapped under the
     * label configurations.
     */
    @GET
    @ApiOperation(value = "Get the configurations")
    @Path("/configurations")
    public CollectionResponseWrapper<SingleOidConfigurationResponse> getConfigurations() {
        // When the manager has no configuration object at all, an empty list is returned instead
        // of an error. This differs from the single-item lookup, which answers 404 in that case.
        List<SingleOidConfigurationResponse> configResponses = manager.getConfiguration() == null ? Collections.<SingleOidConfigurationResponse>emptyList() :
                manager.getConfiguration().getOidConfigurationList().stream()
                        .map(SingleOidConfigurationResponse::new)
                        .collect(Collectors.toList());

        return new CollectionResponseWrapper<>(configResponses, "configurations");
    }

    /**
     * Reads one configuration by path ID. The helper below throws 404 when it is absent, so no
     * null check is needed here.
     */
    @GET
    @ApiOperation(value = "Get a particular configuration")
    @Path("/configurations/{id}")
    public SingleOidConfigurationResponse getConfiguration(@PathParam("id") UUID id) {
        SingleOidConfiguration singleOidConfiguration = getSingleOidConfiguration(id);
        return new SingleOidConfigurationResponse(singleOidConfiguration);
    }

    /**
     * Creates a configuration from the properties and association extracted from the request body
     * and returns the stored result.
     */
    @POST
    @Path("/configurations")
    @ApiOperation(value = "Create a configuration")
    @CapabilitiesAllowed(Capability.CONFIGURE_CUSTOM_OIDS)
    public SingleOidConfigurationResponse createConfiguration(@ApiParam(value = "the config properties", required = true) OidPropertiesRequest request) {
        try {
            // Extraction runs inside the try. A ParseException from the request body therefore
            // maps to 400, the same as a CustomOidPollingConfigurationException from the manager.
            // Any other exception becomes 500.
            SingleOidConfiguration singleOidConfiguration = manager.createConfiguration(request.extractProperties(),
                    request.extractAssociation());
            return new SingleOidConfigurationResponse(singleOidConfiguration);
        } catch (ParseException | CustomOidPollingConfigurationException e) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Unable to create configuration: " + e.getMessage(), uriInfo);
        } catch (Exception e) {
            throw ApiUtils.createRestApiException(Response.Status.INTERNAL_SERVER_ERROR, "Unable to create configuration: " + e.getMessage(), uriInfo);
        }
    }

    /**
     * Uses the same mapping as creation: parse and configuration errors give 400 and anything else
     * gives 500. An unknown ID is not checked here; the outcome of the manager call decides the
     * response.
     */
    @PUT
    @ApiOperation(value = "Update a configuration")
    @Path("/configurations/{id}")
    @CapabilitiesAllowed(Capability.CONFIGURE_CUSTOM_OIDS)
    public SingleOidConfigurationResponse updateConfiguration(@PathParam("id") UUID id,
                                                              @ApiParam(value = "the updated config properties", required = true) OidPropertiesRequest request) {
        try {
            SingleOidConfiguration singleOidConfiguration = manager.updateConfiguration(id, request.extractProperties(),
                    request.extractAssociation());
            return new SingleOidConfigurationResponse(singleOidConfiguration);
        } catch (ParseException | CustomOidPollingConfigurationException e) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Unable to update configuration: " + e.getMessage(), uriInfo);
        } catch (Exception e) {
            throw ApiUtils.createRestApiException(Response.Status.INTERNAL_SERVER_ERROR, "Unable to update configuration: " + e.getMessage(), uriInfo);
        }
    }

    @DELETE
    @ApiOperation(value = "Delete a configuration")
    @Path("/configurations/{id}")
    @CapabilitiesAllowed(Capability.CONFIGURE_CUSTOM_OIDS)
    public SingleOidConfigurationResponse deleteConfiguration(@PathParam("id") UUID id) {
        // The manager returns the removed configuration, or null when no entry had this ID, which
        // becomes a 404.
        SingleOidConfiguration singleOidConfiguration = manager.deleteConfiguration(id);
        if (singleOidConfiguration == null) {
            throw ApiUtils.createRestApiException(Response.Status.NOT_FOUND, "No configuration found with ID " + id.toString(), uriInfo);
        }
        return new SingleOidConfigurationResponse(singleOidConfiguration);
    }

    /**
     * Gets the SingleOidConfiguration that has the specified ID
     *
     * @param id the ID
     * @return The SingleOidConfiguration with the specified ID
     * @throws JsonRestApiException if we are unable to find the desired config
     */
    private SingleOidConfiguration getSingleOidConfiguration(UUID id) throws JsonRestApiException {
        ValidationUtils.checkNull(id);
        // Two separate 404 messages distinguish a missing configuration object from a
        // configuration that lacks this ID.
        CustomOidPollingConfiguration configuration = manager.getConfiguration();
        if (configuration == null) {
            throw ApiUtils.createRestApiException(Response.Status.NOT_FOUND, "No configurations present", uriInfo);
        }
        // A linear scan of the configuration list. If several entries shared an ID, only the first
        // in list order would be returned.
        SingleOidConfiguration singleOidConfiguration = configuration.getOidConfigurationList().stream()
                .filter(config -> config.getId().equals(id))
                .findFirst()
                .orElse(null);
        if (singleOidConfiguration == null) {
            throw ApiUtils.createRestApiException(Response.Status.NOT_FOUND, "No configuration found with ID " + id.toString(), uriInfo);
        }
        return singleOidConfiguration;
    }
}
