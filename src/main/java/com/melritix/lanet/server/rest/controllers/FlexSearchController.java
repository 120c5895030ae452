/*
 * Serves REST endpoints under /flexSearch that describe the flex search field tree, list the
 * values a field accepts, and check or resolve a flex search string for the calling user. The
 * field and value endpoints build a fresh FlexTaxonomyFactory from the injected services on every
 * request and read the taxonomy without historical entries. The validate and resolve endpoints
 * gather the user's viewable device serials, historicals included, and pass them with the string
 * to the FlexFilterEvaluator. A failed evaluation becomes an invalid response carrying the
 * exception message rather than an error status. Resolving also turns the evaluated entry into
 * device and interface lists.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.vpn.VxxIdManager;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexAttribute;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntity;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntry;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.user.UserDeviceUtils;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.server.core.flexsearch.taxonomy.FlexTaxonomyFactory;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupPropertiesImpl;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.requests.flexsearch.FlexSearchValidationRequest;
import com.melritix.lanet.server.rest.responses.DeviceSerialAndHostResponse;
import com.melritix.lanet.server.rest.responses.InterfaceEntityIdResponse;
import com.melritix.lanet.server.rest.responses.flexsearch.FlexResolvedEntitiesResponse;
import com.melritix.lanet.server.rest.responses.flexsearch.FlexSearchValidationResponse;
import com.melritix.lanet.server.rest.responses.flexsearch.FlexSearchValuesResponse;
import com.melritix.lanet.server.rest.responses.flexsearch.MultipleFlexSearchNodesResponse;
import com.melritix.lanet.server.rest.responses.flexsearch.SingleFlexSearchNodeResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

@Path("/flexSearch")
@Api(value = "/flexSearch", description = "The flex search endpoint to determine valid fields and operands")
public class FlexSearchController extends AuthenticatedController {


    /**
     * Both taxonomy calls pass the negation of this flag, so the fields and values endpoints
     * always query with historicals excluded.
     */
    private final static boolean INCLUDE_HISTORIAL = true;

    private final static boolean ENTITY_ONLY= false;

    @Context
    private UserDefinedEntityProperties userDefinedEntityProperties;
    @Context
    private SdfConfigManager sdfConfigManager;
    @Context
    private HistoricalDeviceInfoService historicalDeviceInfoService;
    @Context
    private GroupService groupService;
    @Context
    private PortAssignmentsManager portAssignmentsManager;
    @Context
    private CustomApplicationResolver customApplicationResolver;
    @Context
    private ApplicationGroupPropertiesImpl applicationGroupProperties;
    @Context
    private RemoteServerServices remoteServerServices;

    @Context
    private VxxIdManager vxxIdManager;
    @Context
    private FlexFilterEvaluator flexFilterEvaluator;

    @Context
    private SitesManager sitesManager;

    /**
     * Used only by jsonException to build the location carried by error responses.
     */
    @Context
    private UriInfo uriInfo;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/fields")
    @ApiOperation(
            value = "Gets a full list of all the flex search fields and their children",
            response = MultipleFlexSearchNodesResponse.class
    )
    public MultipleFlexSearchNodesResponse getAllFields() {
        FlexTaxonomyFactory factory = createFactory();
        // Top-level attributes only; their children are fetched path by path in
        // createNodeResponse.
        List<FlexAttribute<?>> flexTaxonomy = factory.getFlexTaxonomy(!INCLUDE_HISTORIAL);
        // Null top-level entries are dropped; each remaining attribute is expanded recursively
        // starting with no parent path.
        List<SingleFlexSearchNodeResponse> fields = flexTaxonomy.stream()
                .filter(Objects::nonNull)
                .map(flexAttribute -> createNodeResponse(factory, flexAttribute, null))
                .collect(Collectors.toList());
        return new MultipleFlexSearchNodesResponse(fields);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/fields/{field}/values")
    @ApiOperation(
            value = "Gets all the predictable values for a particular field",
            response = FlexSearchValuesResponse.class
    )
    public FlexSearchValuesResponse getValues(
            @ApiParam(value = "The flex search field to get the values for", required = true) @PathParam("field") String fieldName,
            @ApiParam("The flex search value string to filter on") @QueryParam("valueString") String valueString,
            @ApiParam("The number of values to limit") @QueryParam("limit") Long limit) {
        FlexTaxonomyFactory factory = createFactory();

        // A field passes if it is either a single attribute in the non-historical taxonomy or a
        // multi attribute; anything else ends the request with a 400 before any values are
        // computed.
        if (!factory.isValidAttribute(fieldName, !INCLUDE_HISTORIAL) && !factory.isValidMultiAttribute(fieldName)) {
            throw createInvalidFieldException(fieldName);
        }


        final boolean isNewRestProcess = false;
        ArrayList<FlexAttribute<?>> flexTaxonomyValues = factory.getFlexTaxonomyValues(fieldName, true, isNewRestProcess, getUsername());

        // The optional valueString and limit query parameters are applied here to the full value
        // list; either may arrive as null when the client omits it.
        List<FlexAttribute<?>> flexTaxonomy = FlexTaxonomyFactory.getFilteredFlexTaxonomyValues(flexTaxonomyValues, valueString, limit);

        // Each value reaches the client as its toString form.
        List<String> values = flexTaxonomy.stream()
                .map(FlexAttribute::toString)
                .collect(Collectors.toList());

        return new FlexSearchValuesResponse(values);
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/validate")
    @ApiOperation(value = "Gets all the predictable values for a particular field", response = FlexSearchValidationResponse.class)
    public FlexSearchValidationResponse validateSearchString(
            @ApiParam(value = "The flex search string to validate", required = true) FlexSearchValidationRequest flexSearchString) {

        // Gather the data to use for the flex search evaluation (if necessary)
        UserAccountManager userAccountManager = remoteServerServices.getUserAccountManager();
        // The set is scoped to the current user and includes historical devices, so a string
        // naming a historical device can still validate.
        Set<DeviceSerial> viewableDeviceSerials = UserDeviceUtils.getViewableDeviceSerials(userAccountManager, historicalDeviceInfoService, sdfConfigManager, getUsername(), true/*true = include historicals*/);

        // Default success message; replaced by the error message if evaluation fails
        boolean isValid = false;
        // Kept only when evaluation succeeds; on failure it is replaced by the exception text.
        String message = "Flex search string is valid";

        try {
            // The returned entry is discarded; only whether evaluation throws matters here.
            flexFilterEvaluator.evaluateFlexSearchString(flexSearchString.getValue(), viewableDeviceSerials);
            // If we make it here, then the flex filter is valid
            isValid = true;
        } catch (Exception e) {
            // Any exception counts as invalid input and is folded into the response; if the
            // exception carries no message, the response message is null.
            message = e.getMessage();
        }

        return new FlexSearchValidationResponse(flexSearchString.getValue(), isValid, message);
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/resolve")
    @ApiOperation(value = "Gets all the resolved entities for a particular flex search")
    public FlexSearchValidationResponse resolveSearchString(
            @ApiParam(value = "The flex search string to resolve", required = true) FlexSearchValidationRequest flexSearchString) {

        // Always asks for resolved entities, so a successful evaluation also returns the matched
        // devices and interfaces.
        return validateSearch(flexSearchString.getValue(), true);
    }

    /**
     * Same evaluation as validateSearchString, but it keeps the evaluated entry so it can be
     * converted when includeResolvedEntities is true.
     */
    private FlexSearchValidationResponse validateSearch(String flexSearchString, boolean includeResolvedEntities) {
        ValidationUtils.checkNull(flexSearchString);

        // Gather the data to use for the flex search evaluation (if necessary)
        UserAccountManager userAccountManager = remoteServerServices.getUserAccountManager();
        Set<DeviceSerial> viewableDeviceSerials =
                UserDeviceUtils.getViewableDeviceSerials(userAccountManager
                        , historicalDeviceInfoService
                        , sdfConfigManager
                        , getUsername()
                        , true /*true = include historicals*/);

        // Default success message; replaced by the error message if evaluation fails
        boolean isValid = false;
        String message = "Flex search string is valid";
        // Stays null when evaluation throws, which makes the resolved entities part of the
        // response null as well.
        FlexFilterEntry resolvedEntry = null;

        try {
            resolvedEntry = flexFilterEvaluator.evaluateFlexSearchString(flexSearchString, viewableDeviceSerials);
            // If we make it here, then the flex filter is valid
            isValid = true;
        } catch (Exception e) {
            message = e.getMessage();
        }


        // If we're told to include the resolved entities, we make a response (null if nothing resolved),
        // otherwise the response carries no resolved entities
        if (includeResolvedEntities) {
            // An invalid string therefore yields isValid false, the error message and no resolved
            // entities.
            FlexResolvedEntitiesResponse resolvedEntitiesResponse = resolvedEntry != null ? makeResolvedEntitiesResponse(resolvedEntry) : null;
            return new FlexSearchValidationResponse(flexSearchString, isValid, message, resolvedEntitiesResponse);
        }

        return new FlexSearchValidationResponse(flexSearchString, isValid, message);
    }


    /**
     * Finds all the resolved device and interface entities based on the provided flex filter entry
     *
     * @param flexFilterEntry The flexFilterEntry to pull ids from
     * @return A response for all the resolved device ids and related interface ids
     */
    public FlexResolvedEntitiesResponse makeResolvedEntitiesResponse(FlexFilterEntry flexFilterEntry) {
        ValidationUtils.checkNull(flexFilterEntry);
        ImmutableListBuilder<DeviceSerialAndHostResponse> deviceSerialAndHostResponses = new ImmutableListBuilder<>();
        ImmutableListBuilder<InterfaceEntityIdResponse> resolvedInterfaceResponses = new ImmutableListBuilder<>();

        // Each entity becomes at most one output item: a device entry when it has only a serial,
        // an interface entry when it also has an interface name.
        for (FlexFilterEntity entity : flexFilterEntry.getFilterEntities()) {
            // Entities without a device serial cannot be mapped to either list and are skipped.
            if (entity.getDeviceSerial() == null) continue;

            if (entity.getInterfaceName() == null) {
                DeviceSerial serial = entity.getDeviceSerial();
                DeviceInfo deviceInfo = sdfConfigManager.getDeviceInfo(serial);
                // A device that the config manager no longer knows is dropped, because its host
                // name cannot be filled in.
                if (deviceInfo == null) continue;
                deviceSerialAndHostResponses.add(new DeviceSerialAndHostResponse(entity.getDeviceSerial(), deviceInfo.getHostName()));
            } else {
                // Interface entities need no lookup; for example, serial S with interface name
                // eth0 becomes an InterfaceEntityId of S and eth0 even if S is unknown to the
                // config manager.
                resolvedInterfaceResponses.add(new InterfaceEntityIdResponse(new InterfaceEntityId(entity.getDeviceSerial(), entity.getInterfaceName())));
            }
        }

        // Both builders are frozen into immutable lists; when nothing matches, both lists are
        // empty rather than null.
        return new FlexResolvedEntitiesResponse(
                deviceSerialAndHostResponses.freeze(),
                resolvedInterfaceResponses.freeze()
        );
    }


    /**
     * A new factory per call, with the user account manager fetched from remoteServerServices each
     * time, so no taxonomy state survives between requests.
     */
    private FlexTaxonomyFactory createFactory() {
        UserAccountManager userAccountManager = remoteServerServices.getUserAccountManager();
        FlexTaxonomyFactory factory = new FlexTaxonomyFactory(
                historicalDeviceInfoService,
                userDefinedEntityProperties,
                groupService,
                customApplicationResolver,
                sdfConfigManager,
                applicationGroupProperties,
                userAccountManager,
                portAssignmentsManager,
                vxxIdManager,
                sitesManager.getRegionManager()
        );


        return factory;
    }

    private static SingleFlexSearchNodeResponse createNodeResponse(FlexTaxonomyFactory factory, FlexAttribute<?> flexAttribute, String parentPath) {
        ValidationUtils.checkNull(factory);
        ValidationUtils.checkNull(flexAttribute);

        String fieldName = flexAttribute.getName();
        // Paths join names with dots: a top-level attribute named A has path A, and its child B
        // has path A.B, which is then the lookup key for B's own children.
        String currentPath = parentPath == null ? fieldName : parentPath + "." + fieldName;
        // The recursion stops at any attribute whose path has no children, yielding a leaf node
        // with an empty child list.
        ArrayList<FlexAttribute<?>> childFlexTaxonomy = factory.getChildFlexTaxonomy(currentPath);
        List<SingleFlexSearchNodeResponse> childResponses = childFlexTaxonomy.stream()
                .map(innerFlexAttribute -> FlexSearchController.createNodeResponse(factory, innerFlexAttribute, currentPath))
                .collect(Collectors.toList());
        // Each node carries its own name, its full dotted path and its already built subtree.
        return new SingleFlexSearchNodeResponse(fieldName, currentPath, childResponses);
    }

    private JsonRestApiException jsonException(Response.Status status, String message) {
        // The location is the application base URI with this resource's class-level path,
        // /flexSearch, appended, whichever endpoint raised the error.
        URI baseAggregationsUri = uriInfo.getBaseUriBuilder()
                .path(UriBuilder.fromResource(FlexSearchController.class).build().getPath())
                .build();
        // The same text is supplied for both message arguments of the exception.
        return new JsonRestApiException(status, message, message, baseAggregationsUri.toString());
    }


    private JsonRestApiException createInvalidFieldException(String fieldName) {
        // For a field named foo the client sees a 400 whose message reads Provided field 'foo' is
        // not valid.
        return jsonException(Response.Status.BAD_REQUEST, "Provided field '" + fieldName + "' is not valid");
    }


}
