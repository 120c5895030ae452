/*
 * Read-only endpoints under /infoElements that list every known info element or describe one by
 * id. The id used in URLs is the lowercase hex form of the element's numeric value. Each resource
 * combines name and semantics from the SnmpInfoElements map with label and units from a static
 * template configuration. Fallback values fill in when either source lacks the element. The public
 * static helpers build resources, hrefs and id conversions outside a request as well.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfigurationManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementSemantics;
import com.melritix.lanet.commons.core.tech.flow.flexfields.IpfixInfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.resources.InfoElementResource;
import com.melritix.lanet.server.rest.responses.InfoElementResponse;
import com.melritix.lanet.server.rest.responses.InfoElementsResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

@Path("/infoElements")
@Api(value = "/infoElements", description = "The info elements which are used for describing the network data")
public class InfoElementsController extends AuthenticatedController {

    /**
     * Created once when the class loads and shared by all requests;
     * createResourceFromInfoElementId reads label and units from the "ALL" configuration held
     * here.
     */
    private final static FlexFlowTemplateConfigurationManager manager = new FlexFlowTemplateConfigurationManager();
    private static final FlexFlowTemplateConfiguration flexFlowTemplateConfiguration = manager.getFlexFlowTemplateConfiguration("ALL");

    @Context
    private UriInfo uriInfo;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets all of the info elements",
            notes = "These are the different info elements stored within LiveNX",
            authorizations = @Authorization("Bearer"),
            response = InfoElementsResponse.class,
            responseContainer = "List")
    public InfoElementsResponse getInfoElementsResourceResponse() {
        // Covers every key of the SnmpInfoElements map, in that key set's iteration order.
        return getInfoElementsResourceResponse(SnmpInfoElements.getInfoElementMap().keySet(), flexFlowTemplateConfiguration, uriInfo);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{id}")
    @ApiOperation(value = "Gets information about an info element",
            notes = "The information is typically useful in identifying data",
            authorizations = @Authorization("Bearer"),
            response = InfoElementResponse.class)
    @ApiResponses(value = {
            @ApiResponse(code = 404, message = "Invalid ID supplied")
    })
    public InfoElementResponse getInfoElement(@ApiParam(value = "ID of info element to look up information on", required = true) @PathParam("id") String id) {
        // An id that matches no known element ends in a 404 whose extra field links to the
        // collection path.
        InfoElementResource resource = generateInfoElementResource(id);
        if (resource != null) {
            return new InfoElementResponse(resource);
        }

        URI infoElementsPath = uriInfo.getBaseUriBuilder().path(UriBuilder.fromResource(InfoElementsController.class).build().getPath()).build();
        throw new JsonRestApiException(
                Response.Status.NOT_FOUND,
                String.format("The info element with id %s was not found. Please look up the available info elements in the parent resource.", id),
                infoElementsPath.toString());
    }

    /**
     * Returns null when the string matches no element in the SnmpInfoElements map.
     */
    public static InfoElementResource generateInfoElementResource(String id) {
        InfoElementId infoElementId = getInfoElementIdFromResourceId(id);
        if (infoElementId != null) {
            return generateInfoElementResource(infoElementId);
        }
        return null;
    }

    public static InfoElementResource generateInfoElementResource(InfoElementId infoElementId) {
        if (infoElementId != null) {
            InfoElementResource infoElementResource = createResourceFromInfoElementId(infoElementId);
            return infoElementResource;
        }
        return null;
    }

    /**
     * Same as the resource builder but also sets the href, so a null id gives null without
     * building a link.
     */
    public static InfoElementResource generateInfoElementResourceWithHref(InfoElementId infoElementId, UriInfo uriInfo) {
        InfoElementResource infoElementResource = generateInfoElementResource(infoElementId);
        if (infoElementResource != null) {
            infoElementResource.setHref(getHrefForInfoElementId(infoElementId, uriInfo));
            return infoElementResource;
        }
        return null;
    }

    /**
     * Every given id yields an entry with an href, even one missing from the map or the
     * configuration, because createResourceFromInfoElementId falls back to placeholder values.
     */
    public static InfoElementsResponse getInfoElementsResourceResponse(Collection<InfoElementId> infoElementIds, FlexFlowTemplateConfiguration flexFlowTemplateConfiguration, UriInfo uriInfo) {
        List<InfoElementResponse> infoElementResponseCollection = new ArrayList<>();

        for (InfoElementId infoElementId : infoElementIds) {
            InfoElementResource infoElementResource = createResourceFromInfoElementId(infoElementId);
            InfoElementResponse response = new InfoElementResponse(infoElementResource);
            response.setHref(getHrefForInfoElementId(infoElementId, uriInfo));
            infoElementResponseCollection.add(response);
        }

        InfoElementsResponse infoElementsCollectionResponse = new InfoElementsResponse(infoElementResponseCollection);

        return infoElementsCollectionResponse;
    }

    public static String getHrefForInfoElementId(InfoElementId infoElementId, UriInfo uriInfo) {
        String id = getResourceIdFromInfoElementId(infoElementId);
        return getHrefForResourceId(id, uriInfo);
    }

    /**
     * The path is the base URI, then the class's "/infoElements" path, then the id, so id "1a"
     * gives base/infoElements/1a. String.valueOf turns a null id into the segment "null".
     */
    public static String getHrefForResourceId(String id, UriInfo uriInfo) {
        URI infoElementsPath = uriInfo.getBaseUriBuilder()
                .path(UriBuilder.fromResource(InfoElementsController.class).build().getPath())
                .path(String.valueOf(id))
                .build();
        return infoElementsPath.toString();
    }

    public static String getResourceIdFromInfoElementId(InfoElementId infoElementId) {
        // Lowercase hex without leading zeros: value 26 gives "1a" and 255 gives "ff".
        return Long.toHexString(infoElementId.getValue());
    }

    /**
     * Scans every known id and compares hex strings exactly, so "1A" does not find the element
     * whose id is "1a". Ids absent from the SnmpInfoElements map are never found.
     */
    public static InfoElementId getInfoElementIdFromResourceId(String id) {
        ValidationUtils.checkEmptyString(id);
        Set<InfoElementId> infoElementIds = SnmpInfoElements.getInfoElementMap().keySet();
        for (InfoElementId infoElementId : infoElementIds) {
            if (getResourceIdFromInfoElementId(infoElementId).equals(id)) {
                return infoElementId;
            }
        }
        return null;
    }

    private static InfoElementResource createResourceFromInfoElementId(InfoElementId infoElementId) {
        InfoElement<?> infoElement = SnmpInfoElements.getInfoElementMap().get(infoElementId);

        FlexFlowTemplateField flexFlowTemplateField = flexFlowTemplateConfiguration.getFlexFlowTemplateField(infoElementId);

        // Without a configured field, the manager's undefined field for this id is used, so label
        // and units still come from a field object.
        if (flexFlowTemplateField == null) {
            flexFlowTemplateField = FlexFlowTemplateConfigurationManager.getUndefinedTemplateField(infoElementId);
        }

        String label = flexFlowTemplateField.getViewName();
        String units = flexFlowTemplateField.getUnits();

        String infoElementName;
        String infoElementSemanticType;
        // An id unknown to the map gets the name "undefinedId(...)" built from its value string
        // and the default semantics.
        if (infoElement == null) {
            infoElementName = "undefinedId(" + FlexFlowTemplateConfigurationManager.getInfoElementIdValueString(infoElementId) + ")";
            infoElementSemanticType = InfoElementSemantics.DEFAULT.getDisplayName();
        }
        else {
            infoElementName = infoElement.getName();
            infoElementSemanticType = infoElement.getSemantics().getDisplayName();
        }

        return new InfoElementResource(
                infoElementId,
                getResourceIdFromInfoElementId(infoElementId),
                getEnterpriseNumberFromInfoElementId(infoElementId),
                getFieldIdFromInfoElementId(infoElementId),
                infoElementName,
                infoElementId.getInfoElementType().toString().toLowerCase(),
                infoElementSemanticType,
                label,
                units);
    }

    /**
     * Only IPFIX ids have a field id; any other id type gives null.
     */
    private static String getFieldIdFromInfoElementId(InfoElementId infoElementId) {
        if (infoElementId instanceof IpfixInfoElementId) {
            return Integer.toString(((IpfixInfoElementId) infoElementId).getFieldId());
        }
        return null;
    }

    /**
     * Null unless the id is IPFIX and enterprise-specific.
     */
    private static String getEnterpriseNumberFromInfoElementId(InfoElementId infoElementId) {
        if (infoElementId instanceof IpfixInfoElementId && ((IpfixInfoElementId) infoElementId).isEnterpriseSpecific()) {
            return Integer.toString(((IpfixInfoElementId) infoElementId).getEnterpriseNumber());
        }
        return null;
    }
}
