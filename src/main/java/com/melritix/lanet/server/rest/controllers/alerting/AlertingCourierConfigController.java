/*
 * Serves REST endpoints that list, read, update, create and delete alert couriers, all backed by
 * ServerAlertingRegistrationManager. Requests are turned into courier options by type. Email and
 * ServiceNow options are built wholly from the request, while SNMP trap updates rebuild each
 * recipient from the request combined with the stored options. Reads, updates and deletes by id
 * first load the stored courier through getAlertCourierForIdOrThrow, so an unknown id gives 404
 * before any change. The three changing endpoints declare the MANAGE_ALERTS capability.
 */
package com.melritix.lanet.server.rest.controllers.alerting;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionInfo;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettings;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.server.core.alerts2.ServerAlertingRegistrationManager;
import com.melritix.lanet.server.core.alerts2.couriers.AlertCourierConfig;
import com.melritix.lanet.server.core.alerts2.couriers.AlertCourierConfigOptions;
import com.melritix.lanet.server.core.alerts2.couriers.AlertCourierScope;
import com.melritix.lanet.server.core.alerts2.couriers.AlertCourierType;
import com.melritix.lanet.server.core.alerts2.couriers.ServiceNowCourierConfigOptions;
import com.melritix.lanet.server.core.alerts2.couriers.email.EmailCourierOptions;
import com.melritix.lanet.server.core.alerts2.couriers.trap.SnmpTrapCourierOptions;
import com.melritix.lanet.server.rest.ApiUtils;
import com.melritix.lanet.server.rest.CapabilitiesAllowed;
import com.melritix.lanet.server.rest.controllers.AuthenticatedController;
import com.melritix.lanet.server.rest.requests.alerting.AlertCourierConfigRequest;
import com.melritix.lanet.server.rest.requests.alerting.AlertCourierRequest;
import com.melritix.lanet.server.rest.requests.alerting.EmailCourierConfigRequest;
import com.melritix.lanet.server.rest.requests.alerting.ServiceNowCourierConfigRequest;
import com.melritix.lanet.server.rest.requests.alerting.ServiceNowFieldOptionRequest;
import com.melritix.lanet.server.rest.requests.alerting.SnmpTrapCourierConfigRequest;
import com.melritix.lanet.server.rest.requests.alerting.SnmpTrapCourierOptionsRequestConverter;
import com.melritix.lanet.server.rest.requests.snmp.SnmpConnectionInfoRequest;
import com.melritix.lanet.server.rest.responses.CollectionResponseWrapper;
import com.melritix.lanet.server.rest.responses.alerting.AlertCourierResponse;
import com.melritix.lanet.server.servicenow.ServiceNowCourierApiResourceConverter;
import com.melritix.lanet.server.servicenow.ServiceNowGlobalFieldOption;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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

@Api("Alerting Couriers")
@Path("/alerting/couriers")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class AlertingCourierConfigController extends AuthenticatedController {
    /**
     * Shared by the id lookup and the delete path so both 404 cases carry the same message.
     */
    private static final String COURIER_NOT_FOUND_MSG = "No courier found with the provided ID";

    @Context
    private ServerAlertingRegistrationManager serverAlertingRegistrationManager;
    @Context
    private UriInfo uriInfo;

    @GET
    @ApiOperation("list all the couriers")
    public CollectionResponseWrapper<AlertCourierResponse> getAllCouriers() {
        // Every stored courier is converted the same way as a single read, and the list is wrapped
        // under the name "couriers".
        List<AlertCourierResponse> courierResponseList = serverAlertingRegistrationManager.getAlertCouriers().stream()
                .map(AlertCourierResponse::buildFromCourierConfig)
                .collect(Collectors.toList());

        return new CollectionResponseWrapper<>(courierResponseList, "couriers");
    }

    @GET
    @Path("/{id}")
    @ApiOperation("get a specific courier")
    public AlertCourierResponse getCourier(@PathParam("id") UUID id) {
        AlertCourierConfig alertCourierConfig = getAlertCourierForIdOrThrow(id);
        return AlertCourierResponse.buildFromCourierConfig(alertCourierConfig);
    }


    @PUT
    @Path("/{id}")
    @ApiOperation("update an existing courier")
    @CapabilitiesAllowed({Capability.MANAGE_ALERTS})
    public AlertCourierResponse updateCourier(@PathParam("id") UUID id,
                                              @ApiParam(value = "update courier info", required = true) AlertCourierRequest alertCourierRequest) {
        AlertCourierConfig oldCourierConfig = getAlertCourierForIdOrThrow(id);

        // The type is fixed once a courier exists; this check also ties the kind of the stored
        // options below to the kind of the request config.
        if(!oldCourierConfig.getType().equals(alertCourierRequest.getType())) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Unsupported update. Cannot change type.", uriInfo);
        }

        AlertCourierConfigOptions newCourierOptions;
        // Email and ServiceNow options are replaced wholly from the request, and SNMP trap
        // recipients are rebuilt. Any other type keeps its stored options, so for it only the
        // enabled flag changes.
        if(alertCourierRequest.getType().equals(AlertCourierType.PAGER_DUTY_EMAIL)) {
            newCourierOptions = extractAlertCourierConfigOptionsOrThrowException(alertCourierRequest);
        } else if(alertCourierRequest.getType().equals(AlertCourierType.SNMP_TRAP)) {
            // Both casts rely on the type check above: an SNMP_TRAP request must carry an
            // SnmpTrapCourierConfigRequest and the stored courier must hold
            // SnmpTrapCourierOptions, otherwise a ClassCastException is thrown.
            SnmpTrapCourierConfigRequest trapCourierConfigRequest = (SnmpTrapCourierConfigRequest) alertCourierRequest.getConfig();
            SnmpTrapCourierOptions oldCourierOptions = (SnmpTrapCourierOptions) oldCourierConfig.getCourierOptions();
            List<SnmpConnectionInfo> trapRecipients = new ArrayList<>();
            for(SnmpConnectionInfoRequest snmpRequest : trapCourierConfigRequest.getRecipients()) {
                Ipv4Address address = snmpRequest.getAddress();
                // The converter receives the stored options along with each recipient request, and
                // the resulting settings are then bound to that recipient's address.
                SnmpConnectionSettings updatedConnectionSettings = SnmpTrapCourierOptionsRequestConverter.convertSnmpConnectionRequest(oldCourierOptions, snmpRequest);
                SnmpConnectionInfo connectionInfo = updatedConnectionSettings.getConnectionInfo(address);
                trapRecipients.add(connectionInfo);
            }

            // The new recipient list replaces the old one entirely, in request order; an empty
            // request list leaves the courier with no recipients.
            newCourierOptions = new SnmpTrapCourierOptions(trapRecipients);
        } else if (alertCourierRequest.getType().equals(AlertCourierType.SERVICE_NOW)) {
            newCourierOptions = extractAlertCourierConfigOptionsOrThrowException(alertCourierRequest);
        } else {
            newCourierOptions = oldCourierConfig.getCourierOptions();
        }

        // The id and type come from the stored courier, and the enabled flag comes from the
        // request.
        AlertCourierConfig newAlertCourierConfig = new AlertCourierConfig(id, oldCourierConfig.getType(), newCourierOptions, alertCourierRequest.isEnabled());
        AlertCourierConfig updateResult = serverAlertingRegistrationManager.updateAlertCourier(newAlertCourierConfig);

        // The response is built from what the manager returns, not from the config assembled here.
        return AlertCourierResponse.buildFromCourierConfig(updateResult);
    }

    @POST
    @ApiOperation("Creates a new scoped courier")
    @CapabilitiesAllowed({Capability.MANAGE_ALERTS})
    public AlertCourierResponse createScopedCourier(@ApiParam(value = "Creates a new scoped courier", required = true) AlertCourierRequest alertCourierRequest) {
        ValidationUtils.checkNull(alertCourierRequest);

        try {
            AlertCourierConfigOptions alertCourierConfigOptions = extractAlertCourierConfigOptionsOrThrowException(alertCourierRequest);
            // The id is issued by the manager; the type, options and enabled flag come from the
            // request.
            AlertCourierConfig alertCourierConfig = new AlertCourierConfig(serverAlertingRegistrationManager.createNewCourierID(),
                    alertCourierRequest.getType(), alertCourierConfigOptions, alertCourierRequest.isEnabled());
            serverAlertingRegistrationManager.addAlertCourier(alertCourierConfig);
            return AlertCourierResponse.buildFromCourierConfig(alertCourierConfig);
        } catch(UnsupportedOperationException uoe) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Courier type not supported.", uriInfo);
        }
    }

    @DELETE
    @Path("/{id}")
    @ApiOperation("Deletes an existing scoped courier")
    @CapabilitiesAllowed({Capability.MANAGE_ALERTS})
    public AlertCourierResponse deleteScopedCourier(@PathParam("id") UUID id) {
        AlertCourierConfig oldCourierConfig = getAlertCourierForIdOrThrow(id);

        // Scope is a property of the courier type, and global couriers are refused with 400 before
        // anything is removed.
        AlertCourierScope alertCourierScope = oldCourierConfig.getType().getScope();
        if (AlertCourierScope.GLOBAL.equals(alertCourierScope)) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "The courier with the provided id is a global courier. Global couriers cannot be deleted.", uriInfo);
        }

        AlertCourierConfig alertCourierConfig = serverAlertingRegistrationManager.removeAlertCourier(id);
        // A null from removal is still reported as 404, even though the lookup above found the
        // courier.
        if (alertCourierConfig != null) {
            return AlertCourierResponse.buildFromCourierConfig(alertCourierConfig);
        } else {
            throw ApiUtils.createRestApiException(Response.Status.NOT_FOUND, COURIER_NOT_FOUND_MSG, uriInfo);
        }
    }

    /**
     * Loads a courier by id or raises 404; every endpoint that takes an id goes through it first.
     */
    private AlertCourierConfig getAlertCourierForIdOrThrow(UUID id) {
        AlertCourierConfig alertCourierConfig = serverAlertingRegistrationManager.getAlertCourier(id);
        if (alertCourierConfig == null) {
            throw ApiUtils.createRestApiException(Response.Status.NOT_FOUND, COURIER_NOT_FOUND_MSG, uriInfo);
        }
        return alertCourierConfig;
    }

    /**
     * Builds options from the request config by type and throws UnsupportedOperationException for
     * every other type, which createScopedCourier maps to 400. The casts assume the config subtype
     * matches the declared type.
     */
    private AlertCourierConfigOptions extractAlertCourierConfigOptionsOrThrowException(AlertCourierRequest courierRequest) {
        ValidationUtils.checkNull(courierRequest);
        AlertCourierConfigRequest config = courierRequest.getConfig();
        AlertCourierType type = courierRequest.getType();
        if(AlertCourierType.PAGER_DUTY_EMAIL.equals(type)) {
            return new EmailCourierOptions(((EmailCourierConfigRequest)config).getRecipients());
        } else if(AlertCourierType.SERVICE_NOW.equals(type)) {
            ServiceNowCourierConfigRequest serviceNowCourierConfigRequest = (ServiceNowCourierConfigRequest) courierRequest.getConfig();
            // Keyed by field name: if two requests name the same field, the later one wins, and an
            // empty list gives an empty map.
            Map<String, ServiceNowGlobalFieldOption> serviceNowFieldOptionMap = new HashMap<>();
            List<ServiceNowFieldOptionRequest> fieldOptionsRequest = serviceNowCourierConfigRequest.getFieldOptions();
            for(ServiceNowFieldOptionRequest optionRequest : fieldOptionsRequest) {
                serviceNowFieldOptionMap.put(optionRequest.getField(), ServiceNowCourierApiResourceConverter.convert(optionRequest));
            }

            return new ServiceNowCourierConfigOptions(serviceNowFieldOptionMap);
        } else {
            throw new UnsupportedOperationException("Operation not supported for couriers with type: " + type.name());
        }
    }
}
