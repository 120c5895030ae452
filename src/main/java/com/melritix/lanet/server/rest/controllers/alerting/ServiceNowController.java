/*
 * Serves REST endpoints under /serviceNow that read, replace, validate and clear the ServiceNow
 * integration configuration and the global courier configuration, and that list incident table
 * fields and their selectable options. The configuration endpoints convert request resources to
 * internal configuration objects with the converter classes, delegate to the injected config
 * manager, and convert the manager's result back for the response. The field endpoints build fresh
 * connectors on every call from the saved ServiceNow configuration and the internet proxy
 * configuration, so a changed configuration is used on the next request. Both option endpoints
 * follow one path: take the caller's fields or fetch them when none are given, query their
 * options, then append a "Not Configured" option per field through addNotConfiguredOptions. Every
 * endpoint except validateConfiguration catches exceptions and rethrows them as REST API errors
 * with status 400 or 500.
 */
package com.melritix.lanet.server.rest.controllers.alerting;

import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.server.core.alerts2.servicenow.ServiceNowFieldOption;
import com.melritix.lanet.server.core.alerts2.servicenow.ServiceNowFieldOptionsConnector;
import com.melritix.lanet.server.core.alerts2.servicenow.ServiceNowFieldResponse;
import com.melritix.lanet.server.core.alerts2.servicenow.ServiceNowIncidentManagerImpl;
import com.melritix.lanet.server.core.alerts2.servicenow.ServiceNowIncidentTableFieldConnector;
import com.melritix.lanet.server.core.alerts2.servicenow.ServiceNowReferenceFieldConnector;
import com.melritix.lanet.server.core.proxy.InternetProxyManager;
import com.melritix.lanet.server.rest.ApiUtils;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.RolesAllowed;
import com.melritix.lanet.server.rest.controllers.AuthenticatedController;
import com.melritix.lanet.server.rest.requests.alerting.ServiceNowConfigRequest;
import com.melritix.lanet.server.rest.requests.alerting.ServiceNowCourierConfigRequest;
import com.melritix.lanet.server.rest.requests.alerting.ServiceNowFieldOptionsRequest;
import com.melritix.lanet.server.rest.responses.CollectionResponseWrapper;
import com.melritix.lanet.server.rest.responses.ServiceNowConfigValidationResponse;
import com.melritix.lanet.server.rest.responses.alerting.NXServiceNowFieldRestResource;
import com.melritix.lanet.server.rest.responses.alerting.ServiceNowConfigResponse;
import com.melritix.lanet.server.rest.responses.alerting.ServiceNowFieldOptionResponse;
import com.melritix.lanet.server.servicenow.ServiceNowApiResourceConverter;
import com.melritix.lanet.server.servicenow.ServiceNowConfigManagerImpl;
import com.melritix.lanet.server.servicenow.ServiceNowConfiguration;
import com.melritix.lanet.server.servicenow.ServiceNowCourierApiResourceConverter;
import com.melritix.lanet.server.servicenow.ServiceNowGlobalCourierConfigResponse;
import com.melritix.lanet.server.servicenow.ServiceNowGlobalCourierConfiguration;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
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
import javax.ws.rs.core.UriInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Writes, validation and field queries carry RolesAllowed(Role.ADMIN); getConfig and
 * getGlobalCourierConfig carry no role restriction here.
 */
@Api("/serviceNow")
@Path("/serviceNow")
public class ServiceNowController extends AuthenticatedController {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Shared collection label, so both option endpoints return their options under the same key.
     */
    private static final String FIELD_OPTIONS_LABEL = "fieldOptions";

    /**
     * Injected per request; used only to put the request path into error responses.
     */
    @Context
    private UriInfo uriInfo;

    /**
     * Holds the saved ServiceNow and courier configurations and is the source of the configuration
     * every connector below is built from.
     */
    @Context
    private ServiceNowConfigManagerImpl serviceNowConfigManager;

    @Context
    private ServiceNowIncidentManagerImpl serviceNowIncidentManager;

    /**
     * Supplies the proxy configuration passed to each connector alongside the ServiceNow
     * configuration.
     */
    @Context
    private InternetProxyManager internetProxyManager;

    @GET
    @Path("/config")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets the ServiceNow configuration", notes = "This will return the ServiceNow configuration",
                  response = ServiceNowConfigResponse.class)
    public ServiceNowConfigResponse getConfig() {
        // Any failure, including one in conversion, is reported as 400 carrying the exception
        // message.
        try {
            return ServiceNowApiResourceConverter.convert(serviceNowConfigManager.getConfiguration());
        } catch (Exception e) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, e.getMessage(), uriInfo);
        }
    }

    @PUT
    @Path("/config")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Update ServiceNow configuration" ,
            notes = "This will replace the exiting configuration if validation is successful",
            response = ServiceNowConfigResponse.class)
    @RolesAllowed(Role.ADMIN)
    public ServiceNowConfigResponse updateConfiguration(
            @ApiParam(value = "New configuration", required = true) ServiceNowConfigRequest config) {
        try {
            // The request is converted first so the manager validates and stores an internal
            // configuration object; the manager's returned configuration, not the request, is
            // echoed back.
            ServiceNowConfiguration serviceNowConfiguration = ServiceNowApiResourceConverter.convert(config);
            ServiceNowConfiguration updatedConfiguration =
                    serviceNowConfigManager.updateConfiguration(serviceNowConfiguration);
            return ServiceNowApiResourceConverter.convert(updatedConfiguration);
        } catch (ServiceNowConfigManagerImpl.ServiceNowConfigInvalidOperationException e) {
            // A configuration the manager rejects is an expected outcome, so it is logged at info
            // level without a stack trace and returned as 400 with its message. This catch must
            // stay before the generic one, or the generic catch would take these exceptions.
            LOGGER.info("Failed updating ServiceNow configuration: {}", e.getMessage());
            throw new JsonRestApiException(Response.Status.BAD_REQUEST, e.getMessage(), e.getMessage(),
                    uriInfo.getAbsolutePath().toString());
        } catch (Exception e) {
            // Anything else is unexpected, so it is logged with its stack trace and reported as
            // 500.
            LOGGER.warn("Failed updating ServiceNow configuration", e);
            throw ApiUtils.createRestApiException(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage(), uriInfo);
        }
    }

    @POST
    @Path("config/validate")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Validate ServiceNow configuration",
            notes = "This will validate the configuration in request, if any, or current saved configuration if no "
                    + "request body, and return a ServiceNowConfigValidationResponse",
            response = ServiceNowConfigValidationResponse.class)
    @RolesAllowed(Role.ADMIN)
    public ServiceNowConfigValidationResponse validateConfiguration(
            @ApiParam("Configuration to validate; may be null then current/saved config will be validated")
            ServiceNowConfigRequest config) {

        // Records whether a body was sent; it is echoed in the response so the caller can tell
        // whether the result describes their request or the saved configuration.
        boolean provided = config != null;
        ServiceNowConfiguration configuration = provided
                ? ServiceNowApiResourceConverter.convert(config)
                : serviceNowConfigManager.getConfiguration(); // may be null

        // shortcut out if not configured; let's keep it cheap
        if (configuration == null) {
            // With nothing to validate, this returns UNCONFIGURED with an empty configuration
            // response and never calls the manager's validity check, which may contact the remote
            // instance.
            return new ServiceNowConfigValidationResponse(
                    ServiceNowConfigValidationResponse.ValidityStatus.UNCONFIGURED.getName(),
                    ServiceNowConfigValidationResponse.ValidityStatus.UNCONFIGURED.getMessage(),
                    new ServiceNowConfigResponse(), false);
        }

        // validate...
        ServiceNowConfigManagerImpl.ConfigurationValidity configurationValidity =
                serviceNowConfigManager.obtainConfigurationValidity(configuration);

        // translate validity (with error messages) for the response
        ServiceNowConfigValidationResponse.ValidityStatus validityStatusResponse;
        // Collapses the manager's detailed validity into the response statuses. For example,
        // INVALID_URL and POTENTIAL_SLEEPY_INSTANCE both become INVALID, so the returned name and
        // message come from the response enum rather than the specific cause.
        switch (configurationValidity) {
            case VALID:
                validityStatusResponse = ServiceNowConfigValidationResponse.ValidityStatus.VALID;
                break;
            case NO_CONFIGURATION_PROVIDED:
                validityStatusResponse = ServiceNowConfigValidationResponse.ValidityStatus.UNCONFIGURED;
                break;
            case UNSUPPORTED_INTEGRATION_TYPE:
            case INVALID_URL:
            case CONNECTION_OR_CREDENTIALS_FAILED:
            case EVENT_PLUGIN_NOT_INSTALLED:
            case POTENTIAL_SLEEPY_INSTANCE:
                validityStatusResponse = ServiceNowConfigValidationResponse.ValidityStatus.INVALID;
                break;
            // Any validity constant not listed above becomes UNKNOWN and ends in the 500 below
            // rather than in a returned response.
            default:
                validityStatusResponse = ServiceNowConfigValidationResponse.ValidityStatus.UNKNOWN;
                break;
        }

        // There is no try block in this method, so exceptions from conversion or from the validity
        // check propagate as thrown instead of being turned into REST errors.
        if (!ServiceNowConfigValidationResponse.ValidityStatus.UNKNOWN.equals(validityStatusResponse)) {
            return new ServiceNowConfigValidationResponse(validityStatusResponse.getName(),
                    validityStatusResponse.getMessage(),
                    ServiceNowApiResourceConverter.convert(configuration), provided);
        }
        throw ApiUtils.createRestApiException(Response.Status.INTERNAL_SERVER_ERROR,
                "Unable to determine validity of the provided config", uriInfo);
    }

    @DELETE
    @Path("/config")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Delete the existing Service Now Credentials from user system",
            notes = "This will return the removed Service Now Credentials, if there are any",
            response = ServiceNowConfigResponse.class)
    @RolesAllowed(Role.ADMIN)
    public ServiceNowConfigResponse deleteConfig() {
        try {
            // clearConfiguration returns the configuration it removed, which is converted and sent
            // back.
            ServiceNowConfiguration serviceNowConfiguration = serviceNowConfigManager.clearConfiguration();
            return ServiceNowApiResourceConverter.convert(serviceNowConfiguration);
        } catch (Exception e) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, e.getMessage(), uriInfo);
        }
    }

    @GET
    @Path("/global/courierConfig")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets the global courier config with the user defined config values",
                  notes = "This will return the global courier config for ServiceNow",
                  response = ServiceNowGlobalCourierConfigResponse.class)
    public ServiceNowGlobalCourierConfigResponse getGlobalCourierConfig() {
        try {
            // Like getConfig, any failure here is reported as 400.
            return ServiceNowCourierApiResourceConverter
                    .convert(serviceNowConfigManager.getGlobalCourierConfiguration());
        } catch (Exception e) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, e.getMessage(), uriInfo);
        }
    }

    @PUT
    @Path("/global/courierConfig")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Updates the global courier config with the user defined config values",
                  notes = "This will replace the existing global courier config if validation is successful",
                  response = ServiceNowGlobalCourierConfigResponse.class)
    @RolesAllowed(Role.ADMIN)
    public ServiceNowGlobalCourierConfigResponse updateGlobalCourierConfig(
            @ApiParam(value = "New global courier configuration", required = true) ServiceNowCourierConfigRequest
                    config) {
        // A missing body is rejected with 400 before conversion, instead of being left to the
        // catch blocks that updateConfiguration relies on.
        if (config == null) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST,
                    "The ServiceNow global courier config request cannot be null", uriInfo);
        }

        try {
            ServiceNowGlobalCourierConfiguration globalCourierConfiguration =
                    ServiceNowCourierApiResourceConverter.convert(config);
            ServiceNowGlobalCourierConfiguration updatedConfiguration =
                    serviceNowConfigManager.updateGlobalCourierConfiguration(globalCourierConfiguration);
            return ServiceNowCourierApiResourceConverter.convert(updatedConfiguration);
        } catch (ServiceNowConfigManagerImpl.ServiceNowConfigInvalidOperationException e) {
            // Same split as updateConfiguration: rejected configurations give 400 with the
            // manager's message, and any other exception gives 500 with a logged stack trace.
            LOGGER.info("Failed updating ServiceNow global courier configuration: {}", e.getMessage());
            throw new JsonRestApiException(Response.Status.BAD_REQUEST, e.getMessage(), e.getMessage(),
                    uriInfo.getAbsolutePath().toString());
        } catch (Exception e) {
            LOGGER.warn("Failed updating ServiceNow global courier configuration", e);
            throw ApiUtils.createRestApiException(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage(), uriInfo);
        }
    }

    @GET
    @Path("fields")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets all of the ServiceNow fields")
    @RolesAllowed(Role.ADMIN)
    public CollectionResponseWrapper<NXServiceNowFieldRestResource> getAllFields(
            @ApiParam(value = "Flag to query the required fields only")
            @QueryParam("queryRequiredOnly")
            @DefaultValue("true")
                    Boolean queryRequiredOnly) {
        try {
            // A new connector is built from the current saved configuration and proxy settings on
            // each call, so no connector state is kept between requests.
            ServiceNowIncidentTableFieldConnector fieldConnector = new ServiceNowIncidentTableFieldConnector(
                    serviceNowConfigManager.getConfiguration(), internetProxyManager.getConfiguration());
            // When the query parameter is absent, DefaultValue makes this true, so only required
            // fields are fetched.
            ImmutableSet<ServiceNowFieldResponse> fields = fieldConnector.getAll(queryRequiredOnly);

            // Results are collected into a set and returned under the label "fields".
            return new CollectionResponseWrapper<>(
                    fields.stream().map(NXServiceNowFieldRestResource::new).collect(Collectors.toSet()), "fields");
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw ApiUtils.createRestApiException(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage(), uriInfo);
        }
    }

    @POST
    @Path("fieldOptions")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets all of the ServiceNow configurable field options")
    @RolesAllowed(Role.ADMIN)
    public CollectionResponseWrapper<ServiceNowFieldOptionResponse> getAllFieldOptions(
            @ApiParam(value = "The set of field names to query, if empty all fields will be queried",
                    required = true) ServiceNowFieldOptionsRequest fieldOptionsRequest) {
        try {
            // This connector is built before the fields are resolved because every path below
            // needs it for the options query.
            ServiceNowFieldOptionsConnector fieldOptionsConnector = new ServiceNowFieldOptionsConnector(
                    serviceNowConfigManager.getConfiguration(), internetProxyManager.getConfiguration());
            // get the fields
            Set<NXServiceNowFieldRestResource> fields =
                    fieldOptionsRequest != null ? fieldOptionsRequest.getFields() : Collections.emptySet();
            // With no body or an empty field set, the fields are fetched from ServiceNow.
            // queryRequiredOnly comes from the request, or is true when there is no body.
            if (fields == null || fields.isEmpty()) {
                // get fields
                ServiceNowIncidentTableFieldConnector fieldConnector = new ServiceNowIncidentTableFieldConnector(
                        serviceNowConfigManager.getConfiguration(), internetProxyManager.getConfiguration());
                ImmutableSet<ServiceNowFieldResponse> fieldResponseSet = fieldConnector
                        .getAll(fieldOptionsRequest != null ? fieldOptionsRequest.getQueryRequiredOnly() : true);
                fields = fieldResponseSet.stream().map(NXServiceNowFieldRestResource::new)
                        .collect(Collectors.toSet());
            }
            // Maps each field name to its dependent (parent) field, skipping null names and null
            // or blank dependents. For example, a field "subcategory" depending on "category"
            // gives the entry subcategory to category. Each option below looks up its parent by
            // its element name, and fields absent from this map get a null parent.
            // Collectors.toMap throws IllegalStateException on a duplicate field name, which the
            // catch reports as 500.
            Map<String, String> fieldToParentMap = fields.stream().filter(field -> field.getFieldName() != null)
                    .filter(field -> field.getDependentField() != null && !field.getDependentField().isBlank())
                    .collect(Collectors.toMap(NXServiceNowFieldRestResource::getFieldName,
                            NXServiceNowFieldRestResource::getDependentField));
            // Note: do not include reference fields since they are queried separately and need to be filtered out
            List<com.melritix.lanet.server.core.alerts2.servicenow.ServiceNowFieldOptionResponse> fieldOptions =
                    fieldOptionsConnector
                    .getAll(fields.stream().filter(Objects::nonNull).filter(field -> !field.getIsReference())
                            .map(NXServiceNowFieldRestResource::getFieldName).collect(Collectors.toSet()));
            // now add parents
            Set<ServiceNowFieldOptionResponse> responseSet =
                    fieldOptions.stream()
                            .map(response -> new ServiceNowFieldOptionResponse(response.getElement(),
                                    response.getValue(), response.getLabel(),
                                    fieldToParentMap.get(response.getElement()), response.getDependentValue()))
                            .collect(Collectors.toSet());

            // Not Configured entries are added only for fields that returned at least one option;
            // a field with no options gets none.
            return new CollectionResponseWrapper<>(
                    addNotConfiguredOptions(responseSet),
                    FIELD_OPTIONS_LABEL);
        } catch (Exception e) {
            // Any failure while fetching fields or options, including from the remote calls, is
            // logged with its stack trace and reported as 500.
            LOGGER.error(e.getMessage(), e);
            throw ApiUtils.createRestApiException(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage(), uriInfo);
        }
    }

    @POST
    @Path("referenceFields/fieldOptions")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets all fo the ServiceNow configurable reference field options")
    @RolesAllowed(Role.ADMIN)
    public CollectionResponseWrapper<ServiceNowFieldOptionResponse> getAllReferenceFieldOptions(
            @ApiParam(value = "The set of field names to query, if empty all fields will be queried",
                    required = false) ServiceNowFieldOptionsRequest fieldOptionsRequest) {
        try {
            // get fields
            Set<NXServiceNowFieldRestResource> fields;
            // The same fallback as in getAllFieldOptions: a null body, null fields or empty fields
            // cause the incident table fields to be fetched, with required-only defaulting to
            // true.
            if (fieldOptionsRequest == null || fieldOptionsRequest.getFields() == null ||
                    fieldOptionsRequest.getFields().isEmpty()) {
                // get fields
                ServiceNowIncidentTableFieldConnector fieldConnector = new ServiceNowIncidentTableFieldConnector(
                        serviceNowConfigManager.getConfiguration(), internetProxyManager.getConfiguration());
                ImmutableSet<ServiceNowFieldResponse> fieldResponses = fieldConnector
                        .getAll(fieldOptionsRequest != null ? fieldOptionsRequest.getQueryRequiredOnly() : true);
                fields = fieldResponses.stream().map(NXServiceNowFieldRestResource::new)
                        .collect(Collectors.toSet());
            } else {
                fields = fieldOptionsRequest.getFields();
            }

            // Keeps only reference fields, mapping each field name to the table its values come
            // from. Collectors.toMap throws IllegalStateException if two fields share a name,
            // which the catch turns into a 500.
            Map<String, String> fieldNameToReferenceTableMap = fields.stream()
                    .filter(NXServiceNowFieldRestResource::getIsReference).collect(Collectors.toMap(
                            NXServiceNowFieldRestResource::getFieldName,
                            NXServiceNowFieldRestResource::getReferenceTableName));

            // With no reference fields, no connector is built and ServiceNow is not queried; an
            // empty set is returned with no Not Configured entries.
            if (!fieldNameToReferenceTableMap.isEmpty()) {
                ServiceNowReferenceFieldConnector connector = new ServiceNowReferenceFieldConnector(
                        serviceNowConfigManager.getConfiguration(), internetProxyManager.getConfiguration());
                // All reference fields are passed in one call as a map from field name to
                // reference table, and the connector returns a single flat list of options.
                List<ServiceNowFieldOption> options = connector.getAll(fieldNameToReferenceTableMap);
                Set<ServiceNowFieldOptionResponse> responseSet =
                        options.stream().map(ServiceNowFieldOptionResponse::new).collect(Collectors.toSet());

                // As with the regular option endpoint, each field that produced options also gets
                // a Not Configured entry.
                return new CollectionResponseWrapper<>(
                        addNotConfiguredOptions(responseSet),
                        FIELD_OPTIONS_LABEL);
            }
            return new CollectionResponseWrapper<>(Collections.emptySet(), FIELD_OPTIONS_LABEL);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw ApiUtils.createRestApiException(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage(), uriInfo);
        }
    }

    /**
     * Return a copy of the set with a 'Not Configured' entry added for each field present in it
     *
     * @param responses The Set of {@link ServiceNowFieldOptionResponse} objects
     * @return The new Set with the added entries
     */
    private static Set<ServiceNowFieldOptionResponse> addNotConfiguredOptions(
            Set<ServiceNowFieldOptionResponse> responses) {
        ValidationUtils.checkNull(responses);
        // The result is built in a new set so the caller's set is left unchanged.
        Set<ServiceNowFieldOptionResponse> resultSet = new HashSet<>(responses);
        // Collecting the field names into a set yields one Not Configured entry per field, however
        // many options it has. For example, options category:a, category:b and priority:1 give the
        // names category and priority, so five entries are returned.
        Set<String> fieldNameSet =
                responses.stream().map(ServiceNowFieldOptionResponse::getFieldName).collect(Collectors.toSet());
        for (String field : fieldNameSet) {
            // The sentinel has the value NOT_CONFIGURED and the label "Not Configured", with no
            // parent field and no dependent value.
            resultSet.add(new ServiceNowFieldOptionResponse(field, "NOT_CONFIGURED", "Not Configured", null, null));
        }
        return resultSet;
    }
}
