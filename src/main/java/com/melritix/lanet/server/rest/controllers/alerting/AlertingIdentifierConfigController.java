/*
 * Serves REST reads and updates of alert identifier configs held by the registration manager, and
 * hides every TEST_ALERT config from callers. The list reads filter configs by data source and by
 * type, then turn each config into a response with createRestResponse. The bulk PUT accepts
 * requests for one type only. Requests whose id matches a stored config are treated as updates,
 * and all others become creations with fresh ids. Every request is validated, the
 * default-identifier rules and rank ordering are checked, and stored configs of that type missing
 * from the request are deleted; nothing is written until all checks pass.
 */
package com.melritix.lanet.server.rest.controllers.alerting;

import com.melritix.commons.validator.Validator;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.email.AppMailerService;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.server.core.alerts2.AlertDefinitionManager;
import com.melritix.lanet.server.core.alerts2.AlertIdentifierConfig;
import com.melritix.lanet.server.core.alerts2.AlertIdentifierConfigUtils;
import com.melritix.lanet.server.core.alerts2.ServerAlertingRegistrationManager;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.validators.AlertIdentifierConfigValidatorException;
import com.melritix.lanet.server.core.alerts2.validators.AlertIdentifierConfigValidatorManager;
import com.melritix.lanet.server.core.alerts2.validators.AlertIdentifierConfigValidatorManagerImpl;
import com.melritix.lanet.server.rest.ApiUtils;
import com.melritix.lanet.server.rest.CapabilitiesAllowed;
import com.melritix.lanet.server.rest.controllers.AuthenticatedController;
import com.melritix.lanet.server.rest.requests.alerting.AlertIdentifierRequest;
import com.melritix.lanet.server.rest.requests.alerting.AlertIdentifierRequests;
import com.melritix.lanet.server.rest.responses.CollectionResponseWrapper;
import com.melritix.lanet.server.rest.responses.alerting.AlertIdentifierResponse;
import com.melritix.lanet.server.rest.responses.alerting.AlertTypeResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Api(value = "Alerting Identifiers", description = "View and configure the identifiers for LiveNX alerts")
@Path("/alerting/identifiers")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class AlertingIdentifierConfigController extends AuthenticatedController {

    @Context
    AlertDefinitionManager alertDefinitionManager;

    @Context
    ServerAlertingRegistrationManager serverAlertingRegistrationManager;

    @Context
    UriInfo uriInfo;

    @Context
    AppMailerService appMailerService;

    /**
     * Query parameter names shared by the annotations below.
     */
    public static final String SOURCE = "source";
    public static final String TYPE = "type";
    /**
     * Shared by every rejection that would change or create a default identifier.
     */
    private static final String ERROR_MESSAGE = "Can't update the alert filter config of a default identifier";
    private static final Logger LOGGER = LogManager.getLogger();

    @GET
    @ApiOperation(value = "Get all the identifiers")
    public CollectionResponseWrapper<AlertIdentifierResponse> getAllIdentifiers(
            @ApiParam(value = "Source param for getting alert identifiers.", required = false) @QueryParam(SOURCE) String source,
            @ApiParam(value = "Type param to show only instances of a given type, sorted by rank") @QueryParam(TYPE) AlertIdentifierType type
    ) {
        // Responses keep the manager's order unless a type is given. In that case they are sorted
        // by ascending rank, with the default rank moved to the end.
        List<AlertIdentifierResponse> alertIdentifierResponses = getAllConfigsForSourceAndType(source, type).stream()
                .map(serverAlertingRegistrationManager::createRestResponse)
                .collect(Collectors.toList());
        if (type != null) {
            // For example, ranks 2, DEFAULT and 1 come out as 1, 2, DEFAULT, because
            // getAdjustedRank maps the default rank to Integer.MAX_VALUE.
            alertIdentifierResponses.sort((AlertIdentifierResponse response1, AlertIdentifierResponse response2) -> {
                Integer rank1 = getAdjustedRank(response1.getRank());
                Integer rank2 = getAdjustedRank(response2.getRank());
                return rank1.compareTo(rank2);
            });
        }
        return new CollectionResponseWrapper<>(alertIdentifierResponses, "identifiers");
    }

    /**
     * A null type matches all types, and a null or empty source matches all sources. TEST_ALERT
     * configs are dropped in every case, so no caller of this method sees them.
     */
    private List<AlertIdentifierConfig> getAllConfigsForSourceAndType(String source, AlertIdentifierType type) {
        return serverAlertingRegistrationManager.getAlertIdentifierConfigs().stream()
                .filter(config -> matchDataSource(config, source) && config.getAlertIdentifierType() != AlertIdentifierType.TEST_ALERT)
                .filter(config -> type == null || config.getAlertIdentifierType() == type)
                .collect(Collectors.toList());
    }

    /**
     * Makes the default instance sort after every ranked one, whatever numeric value
     * DEFAULT_ALERT_CONFIG_RANK has.
     */
    private static Integer getAdjustedRank(Integer rank) {
        if (rank.intValue() == AlertIdentifierConfigUtils.DEFAULT_ALERT_CONFIG_RANK) {
            return Integer.MAX_VALUE;
        }
        return rank;
    }

    private boolean isDefaultIdentifier(AlertIdentifierConfig config) {
        return config.isDefaultInstance();
    }

    private boolean matchDataSource(AlertIdentifierConfig config, String source) {
        if (source == null || source.isEmpty()) {
            return true;
        }
        // The source is compared with the enum constant's name exactly, so the match is
        // case-sensitive and an unknown name matches nothing.
        return alertDefinitionManager.getAlertCategory(config.getAlertIdentifierType()).getSource().name().equals(source);
    }

    @GET
    @Path("types")
    @ApiOperation(value = "Get a list of each unique type of alert")
    public CollectionResponseWrapper<AlertTypeResponse> getTypes() {
        // Produces one entry per identifier type, in HashMap order, without filtering out
        // TEST_ALERT.
        List<AlertTypeResponse> alertTypeResponses = serverAlertingRegistrationManager.getAlertIdentifierConfigs().stream()
                .map(config -> new AlertTypeResponse(config.getAlertIdentifierType(), null, config.isEnabled()))
                .collect(Collectors.groupingBy(AlertTypeResponse::getType, Collectors.reducing(null, (atr1, atr2) -> {
                    if (atr1 == null) {
                        return atr2;
                    }
                    if (atr2 == null) {
                        return atr1;
                    }
                    return atr1.isEnabled() ? atr1 : atr2;
                }))).values().stream()
                .map(alertTypeResponse -> alertTypeResponse.withCategory(alertDefinitionManager.getAlertCategory(alertTypeResponse.getType())))
                .collect(Collectors.toList());
        return new CollectionResponseWrapper<>(alertTypeResponses, "types");
    }

    @GET
    @ApiOperation(value = "Get a particular identifier")
    @Path("/{id}")
    public AlertIdentifierResponse getAlertIdentifier(@PathParam("id") UUID id) {
        // Unknown ids and TEST_ALERT ids both give 404.
        AlertIdentifierConfig identifierConfig = getAlertIdentifierConfigOrThrow(id);
        return serverAlertingRegistrationManager.createRestResponse(identifierConfig);
    }

    @PUT
    @ApiOperation(value = "Update multiple identifiers")
    @CapabilitiesAllowed(value = Capability.MANAGE_ALERTS)
    public CollectionResponseWrapper<AlertIdentifierResponse> updateMultiple(@ApiParam(value = "The set of updates or creations to make the identifiers") AlertIdentifierRequests alertIdentifierRequests) {
        // Requests are grouped by type. Exactly one key is required, so an empty identifiers list
        // is rejected as well as a mix of types.
        Map<AlertIdentifierType, List<AlertIdentifierRequest>> alertIdentifierTypeListMap = alertIdentifierRequests.getIdentifiers().stream().collect(Collectors.groupingBy(AlertIdentifierRequest::getType));
        if (alertIdentifierTypeListMap.keySet().size() != 1) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Must only update one type per request", uriInfo);
        }
        // The HashSet collapses requests that are equal under AlertIdentifierRequest.equals. Every
        // element shares one type, so the type can be read from any of them.
        Set<AlertIdentifierRequest> requestSet = new HashSet<>(alertIdentifierTypeListMap.values().stream().findFirst().get());
        AlertIdentifierType requestType = requestSet.iterator().next().getType();

        List<AlertIdentifierConfig> newIdentifiers = new ArrayList<>();
        List<AlertIdentifierConfig> updatedIdentifiers = new ArrayList<>();
        // Holds all stored configs of the type from every source. It is the basis for the
        // deletions below, and a TEST_ALERT request ends up empty here and is rejected.
        List<AlertIdentifierConfig> currentIdentifiers = getAllConfigsForSourceAndType(null, requestType);
        if (currentIdentifiers.isEmpty()) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "No identifiers exist for the provided type", uriInfo);
        }

        // Each new config inherits the display filter of the first stored config of the type,
        // because requests carry no filter of their own.
        ResolvedNFDisplayFilter nfDisplayFilter = currentIdentifiers.get(0).getFilter();

        for (AlertIdentifierRequest request : requestSet) {
            // A request whose id is not stored becomes a creation, and its supplied id is replaced
            // with a random UUID in createNewValidConfigFromRequest.
            AlertIdentifierConfig oldIdentifierConfig = serverAlertingRegistrationManager.getAlertIdentifierConfig(request.getId());
            if (oldIdentifierConfig != null) {
                updatedIdentifiers.add(validateUpdate(request, request.getId()));
            } else {
                newIdentifiers.add(createNewValidConfigFromRequest(request, nfDisplayFilter));
            }
        }

        // New configs may never be default instances, since the stored default can only be
        // updated.
        if (newIdentifiers.stream().anyMatch(this::isDefaultIdentifier)) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, ERROR_MESSAGE, uriInfo);
        }

        // Exactly one default must be among the updates. With none, it would fall into the
        // deletion set below; with two, the request is invalid.
        if (updatedIdentifiers.stream().filter(this::isDefaultIdentifier).count() != 1) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Must include the default identifier in the request", uriInfo);
        }

        // Merges creations and updates into the full desired set for the type; duplicates collapse
        // by AlertIdentifierConfig.equals.
        Set<AlertIdentifierConfig> existingIdentifiers = new HashSet<>();
        existingIdentifiers.addAll(newIdentifiers);
        existingIdentifiers.addAll(updatedIdentifiers);
        Map<Boolean, List<AlertIdentifierConfig>> configMap = existingIdentifiers.stream().collect(Collectors.partitioningBy(this::isDefaultIdentifier));
        List<AlertIdentifierConfig> defaultIdentifiers = configMap.get(true);

        List<AlertIdentifierConfig> otherIdentifiers = configMap.get(false);
        otherIdentifiers = otherIdentifiers.stream().sorted(Comparator.comparing(AlertIdentifierConfig::getRank)).collect(Collectors.toList());

        // Non-default ranks must be exactly 1..n once sorted. For example, ranks 1, 2, 4 fail at
        // i=3, and ranks 1, 1, 2 fail at i=2.
        for (int i = 1; i <= otherIdentifiers.size(); i++) {
            if (otherIdentifiers.get(i - 1).getRank() != i) {
                throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Invalid rank configuration, missing ranks or gaps exist.", uriInfo);
            }
        }

        // Stored configs of this type whose id is absent from the desired set are removed.
        // Matching is by id only, so the other fields do not matter.
        Set<AlertIdentifierConfig> identifiersToDelete = currentIdentifiers.stream()
                .filter(config -> existingIdentifiers.stream().noneMatch(existingConfig -> existingConfig.getAlertIdentifierId().equals(config.getAlertIdentifierId())))
                .collect(Collectors.toSet());

        // Backstop; after the count check above this should not match, but it stops the default
        // being deleted.
        if (identifiersToDelete.stream().anyMatch(this::isDefaultIdentifier)) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Can't delete a default identifier, you may have a problem with your alert identifiers config", uriInfo);
        }

        // All validation is finished at this point, so a rejected request leaves storage
        // untouched.
        List<AlertIdentifierResponse> responses = new ArrayList<>();

        // Responses list updated configs first and then created ones. Deleted configs are not
        // reported.
        for (AlertIdentifierConfig alertIdentifierConfig : updatedIdentifiers) {
            AlertIdentifierConfig updatedResult = serverAlertingRegistrationManager.updateAlertIdentifier(alertIdentifierConfig);
            responses.add(serverAlertingRegistrationManager.createRestResponse(updatedResult));
        }
        // Removals run before additions. New configs have fresh random ids, so they never collide
        // with removed ones.
        for (AlertIdentifierConfig alertIdentifierConfig : identifiersToDelete) {
            serverAlertingRegistrationManager.removeAlertIdentifier(alertIdentifierConfig.getAlertIdentifierId());
        }
        for (AlertIdentifierConfig alertIdentifierConfig : newIdentifiers) {
            serverAlertingRegistrationManager.addAlertIdentifier(alertIdentifierConfig);
            responses.add(serverAlertingRegistrationManager.createRestResponse(alertIdentifierConfig));
        }

        return new CollectionResponseWrapper<>(responses, "identifiers");
    }

    /**
     * Overwrites the request's id in place, so the caller's request object is changed as well.
     */
    private AlertIdentifierConfig createNewValidConfigFromRequest(AlertIdentifierRequest alertIdentifierRequest, ResolvedNFDisplayFilter nfDisplayFilter) {
        alertIdentifierRequest.setId(UUID.randomUUID());
        AlertIdentifierConfig newIdentifierConfig = validateRequest(alertIdentifierRequest);

        newIdentifierConfig = newIdentifierConfig.withDisplayFilter(nfDisplayFilter);

        return newIdentifierConfig;
    }

    /**
     * createConfigFromRequest signals bad input with IllegalArgumentException, which becomes a 400
     * carrying its message. A validator chosen by the config's type then checks the result. A
     * false result gives a generic 400, and a validator exception gives a 400 with its message
     * appended.
     */
    private AlertIdentifierConfig validateRequest(AlertIdentifierRequest alertIdentifierRequest) {
        AlertIdentifierConfig newIdentifierConfig;
        try {
            newIdentifierConfig = serverAlertingRegistrationManager.createConfigFromRequest(alertIdentifierRequest);
        } catch (IllegalArgumentException e) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, e.getMessage(), uriInfo);
        }

        // A new validator manager is built on each call from the injected definition manager.
        AlertIdentifierConfigValidatorManager alertIdentifierConfigValidatorManager = new AlertIdentifierConfigValidatorManagerImpl(alertDefinitionManager);
        Validator<AlertIdentifierConfig> validator = alertIdentifierConfigValidatorManager.getValidatorForAlertIdentifierType(newIdentifierConfig.getAlertIdentifierType());

        try {
            if (!validator.validate(newIdentifierConfig)) {
                throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "The supplied config is not valid.", uriInfo);
            }
        } catch (AlertIdentifierConfigValidatorException e) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "The supplied config is not valid, " + e.getMessage(), uriInfo);
        }
        return newIdentifierConfig;
    }

    /**
     * Rebuilds the config for an existing id from the request and enforces that the type cannot
     * change. The default instance's rank, instance name and filter config must also stay
     * unchanged.
     */
    private AlertIdentifierConfig validateUpdate(AlertIdentifierRequest alertIdentifierRequest, UUID id) {
        AlertIdentifierConfig oldIdentifierConfig = getAlertIdentifierConfigOrThrow(id);

        if (!oldIdentifierConfig.getAlertIdentifierType().equals(alertIdentifierRequest.getType())) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Unsupported update. Cannot change identifier type", uriInfo);
        }

        // The path id replaces whatever id the body carried.
        alertIdentifierRequest.setId(id);

        AlertIdentifierConfig newIdentifierConfig = validateRequest(alertIdentifierRequest);

        // Checks both old and new configs, so a request cannot avoid these rules by clearing the
        // default flag.
        if (isDefaultIdentifier(newIdentifierConfig) || isDefaultIdentifier(oldIdentifierConfig)) {
            if (!newIdentifierConfig.getRank().equals(oldIdentifierConfig.getRank())) {
                throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, ERROR_MESSAGE, uriInfo);
            }
            if (!Objects.equals(newIdentifierConfig.getInstanceName(), oldIdentifierConfig.getInstanceName())) {
                throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, ERROR_MESSAGE, uriInfo);
            }
            if (!Objects.equals(newIdentifierConfig.getAlertIdentifierFilterConfig(), oldIdentifierConfig.getAlertIdentifierFilterConfig())) {
                throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, ERROR_MESSAGE, uriInfo);
            }
            // A false useDefaultSharingConfig is only logged, not rejected.
            if (!newIdentifierConfig.getUseDefaultSharingConfig()) {
                LOGGER.warn("useDefaultSharingConfig should always be true for the default identifier");
            }
        }

        // The stored display filter always carries over, so no request can change it.
        newIdentifierConfig = newIdentifierConfig.withDisplayFilter(oldIdentifierConfig.getFilter());

        return newIdentifierConfig;
    }

    @PUT
    @ApiOperation(value = "Update an identifier")
    @Path("/{id}")
    @CapabilitiesAllowed(value = Capability.MANAGE_ALERTS)
    public AlertIdentifierResponse updateAlertIdentifier(@PathParam("id") UUID id,
            @ApiParam(value = "the updated config properties", required = true) AlertIdentifierRequest alertIdentifierRequest
    ) {
        // Unlike the bulk PUT, this only updates. There is no rank-contiguity check, and no config
        // is created or deleted.
        AlertIdentifierConfig newIdentifierConfig = validateUpdate(alertIdentifierRequest, id);

        AlertIdentifierConfig updateResult = serverAlertingRegistrationManager.updateAlertIdentifier(newIdentifierConfig);
        return serverAlertingRegistrationManager.createRestResponse(updateResult);
    }

    private AlertIdentifierConfig getAlertIdentifierConfigOrThrow(UUID id) {
        AlertIdentifierConfig identifierConfig = serverAlertingRegistrationManager.getAlertIdentifierConfig(id);
        // TEST_ALERT configs are treated as absent, so callers cannot read or update them.
        if (identifierConfig == null || (identifierConfig.getAlertIdentifierType() == AlertIdentifierType.TEST_ALERT)) {
            throw ApiUtils.createRestApiException(Response.Status.NOT_FOUND, "No identifier exists for the provided id", uriInfo);
        }
        return identifierConfig;
    }

}
