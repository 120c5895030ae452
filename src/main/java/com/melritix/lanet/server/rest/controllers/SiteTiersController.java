/*
 * Serves site tier data over REST: it reads tier categories with their sites, lists the available
 * categorizations and selects one of them. Each endpoint asks the injected SitesManager for its
 * TiersManager on every call, so the selected categorization is read fresh per request and a PUT
 * changes what later GETs return. A category's display label comes from a categorization mapper
 * keyed by the category id, while the category list itself is shared by every categorization. The
 * private builders nest: categorization responses hold category responses, which hold site
 * responses sorted by name.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.site.Site;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.site.TierCategorizationDisplayMapper;
import com.melritix.lanet.commons.core.site.TierCategory;
import com.melritix.lanet.commons.core.site.TiersManager;
import com.melritix.lanet.server.core.site.SiteApiResponsesConverter;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.responses.MultipleTierCategorizationResponse;
import com.melritix.lanet.server.rest.responses.MultipleTierCategoryResponse;
import com.melritix.lanet.server.rest.responses.SiteResponse;
import com.melritix.lanet.server.rest.responses.TierCategorizationResponse;
import com.melritix.lanet.server.rest.responses.TierCategoryResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;
import java.net.URI;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;
import javax.xml.bind.JAXBException;

@Api(value = "/tier", description = "The tier categorizations available for sites")
@Path("/tier")
public class SiteTiersController extends AuthenticatedController {
    /**
     * Injected by the JAX-RS runtime; every endpoint reaches the tier data through it.
     */
    @Context
    private SitesManager sitesManager;
    /**
     * Used only to build the URI attached to error responses.
     */
    @Context
    private UriInfo uriInfo;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/categories")
    @ApiOperation(value = "Gets all the categories for the currently selected tier categorization",
            notes = "This will return a list of the different categories and their respective display values",
            response = MultipleTierCategoryResponse.class)
    public MultipleTierCategoryResponse getAllTierCategories() {
        TiersManager tiersManager = sitesManager.getTiersManager();
        List<TierCategory> categories = tiersManager.getCategories();
        // Labels come from whichever categorization is selected at call time, so the same category
        // ids can show different display values after a PUT to /categorizations/{id}.
        TierCategorizationDisplayMapper categorizationMapper = tiersManager.getSelectedCategorization();
        List<TierCategoryResponse> tierResponses = createCategoriesResponses(categories, categorizationMapper);
        return new MultipleTierCategoryResponse(tierResponses);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/categories/{id}")
    @ApiOperation(value = "Gets a specific category",
            notes = "This will return all the Sites ",
            response = TierCategoryResponse.class)
    public TierCategoryResponse getTierCategory(
            @ApiParam(value = "The id of the tier category", required = true) @PathParam("id") String id) {
        TiersManager tiersManager = sitesManager.getTiersManager();
        // The category found for the id is labelled with the selected categorization, the same way
        // each entry of the list endpoint is.
        TierCategory category = tiersManager.getCategory(id);
        TierCategorizationDisplayMapper categorizationMapper = tiersManager.getSelectedCategorization();
        return createCategoryResponse(category, categorizationMapper);
    }

    @GET
    @Path("/categorizations")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets all of the tier categorizations",
            notes = "This will return a List of display value mapper ids",
            response = MultipleTierCategorizationResponse.class)
    public MultipleTierCategorizationResponse getAllCategorizations() {
        TiersManager tiersManager = sitesManager.getTiersManager();
        List<TierCategorizationDisplayMapper> categorizations = tiersManager.getCategorizations();
        // Read once, before the stream, so every entry is compared against the same selected
        // categorization.
        TierCategorizationDisplayMapper selectedCategorization = tiersManager.getSelectedCategorization();
        List<TierCategory> categories = tiersManager.getCategories();
        // Each categorization gets the full category list rendered with its own labels; with 3
        // categorizations and 4 categories the response holds 12 category entries in total.
        List<TierCategorizationResponse> categorizationResponses = categorizations.stream()
                .map(categorization -> createCategorizationResponse(categorization, categories, selectedCategorization))
                .collect(Collectors.toList());
        return new MultipleTierCategorizationResponse(categorizationResponses);
    }

    @PUT
    @Path("/categorizations/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Selects the specified categorization associated with the given id",
            notes = "This will return the selected categorization",
            response = MultipleTierCategoryResponse.class)
    public TierCategorizationResponse updateSelectedCategorization(
            @ApiParam(value = "The id of the categorization to select", required = true) @PathParam("id") String id) {
        TiersManager tiersManager = sitesManager.getTiersManager();
        try {
            // Selection happens first, and its return value serves as both the current and the
            // selected mapper, so the returned entry always has its selected flag set to true.
            TierCategorizationDisplayMapper selectedCategorization = tiersManager.selectCategorization(id);
            List<TierCategory> categories = tiersManager.getCategories();

            TierCategorizationResponse response = createCategorizationResponse(selectedCategorization, categories, selectedCategorization);
            return response;
        } catch (IOException | JAXBException | IllegalArgumentException e) {
            throw throwException(Response.Status.BAD_REQUEST, e.getMessage());
        }
    }

    /**
     * Keeps the order of the input list; only the sites inside each category are sorted.
     */
    private List<TierCategoryResponse> createCategoriesResponses(List<TierCategory> categories, TierCategorizationDisplayMapper categorizationMapper) {
        ValidationUtils.checkNull(categories);
        ValidationUtils.checkNull(categorizationMapper);

        List<TierCategoryResponse> tierCategoryResponses = categories.stream()
                .map(category -> createCategoryResponse(category, categorizationMapper))
                .collect(Collectors.toList());
        return tierCategoryResponses;
    }

    private TierCategoryResponse createCategoryResponse(TierCategory category, TierCategorizationDisplayMapper categorizationMapper) {
        ValidationUtils.checkNull(category);
        ValidationUtils.checkNull(categorizationMapper);

        // Sites are ordered by name ignoring case, so "alpha", "Beta", "charlie" stay in that
        // order, instead of "Beta" coming first as it would in plain String order.
        List<SiteResponse> siteResponses = category.getSites().stream()
                .sorted(Comparator.comparing(Site::getSiteName, String.CASE_INSENSITIVE_ORDER))
                .map(SiteApiResponsesConverter::convertSiteToPartialSiteResponse)
                .collect(Collectors.toList());
        // The category id is both the response id and the key for the display label, so a
        // categorization acts as a map from category ids to labels.
        TierCategoryResponse response = new TierCategoryResponse(
                category.getId(), categorizationMapper.getDisplayValue(category.getId()), siteResponses);
        return response;
    }

    /**
     * Categories are rendered with currentCategorization's labels; selectedCategorization only
     * sets the selected flag by comparing ids. Example: with categorizations A and B and B
     * selected, A's entry carries A's labels and false.
     */
    private TierCategorizationResponse createCategorizationResponse(TierCategorizationDisplayMapper currentCategorization, List<TierCategory> categories, TierCategorizationDisplayMapper selectedCategorization) {
        ValidationUtils.checkNull(currentCategorization);
        ValidationUtils.checkNull(categories);
        ValidationUtils.checkNull(selectedCategorization);

        List<TierCategoryResponse> categoryResponses =
                createCategoriesResponses(categories, currentCategorization);

        return new TierCategorizationResponse(
                currentCategorization.getId(),
                currentCategorization.getName(),
                currentCategorization.getId().equals(selectedCategorization.getId()),
                categoryResponses);
    }

    /**
     * Returns the exception rather than throwing it, so callers write throw throwException(...)
     * and the compiler sees that the calling method cannot fall through.
     */
    private JsonRestApiException throwException(Response.Status status, String message) {
        // The error URI is the application base URI plus this class's @Path, for example
        // base/tier, whichever endpoint failed.
        final URI baseAggregationsUri = uriInfo.getBaseUriBuilder()
                .path(UriBuilder.fromResource(SiteTiersController.class).build().getPath())
                .build();

        return new JsonRestApiException(status, message, baseAggregationsUri.toString());
    }
}
