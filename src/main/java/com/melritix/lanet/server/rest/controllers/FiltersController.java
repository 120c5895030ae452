package com.melritix.lanet.server.rest.controllers;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.vpn.VxxIdManager;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.filter.BasicFilter;
import com.melritix.lanet.commons.core.filter.ComposedFilter;
import com.melritix.lanet.commons.core.filter.FilterElement;
import com.melritix.lanet.commons.core.filter.FilterManager;
import com.melritix.lanet.commons.core.filter.FilterOperator;
import com.melritix.lanet.commons.core.filter.SavedFilter;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexAttribute;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.server.core.flexsearch.taxonomy.FlexTaxonomyFactory;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupPropertiesImpl;
import com.melritix.lanet.server.rest.FlexSearchUtils;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.requests.FilterElementRequest;
import com.melritix.lanet.server.rest.requests.FlexSearchRequest;
import com.melritix.lanet.server.rest.requests.SavedFilterRequest;
import com.melritix.lanet.server.rest.responses.filter.FilterValueResponse;
import com.melritix.lanet.server.rest.responses.filter.FilterValuesResponse;
import com.melritix.lanet.server.rest.responses.filter.FlexSearchStringResponse;
import com.melritix.lanet.server.rest.responses.filter.MultipleBasicFiltersResponse;
import com.melritix.lanet.server.rest.responses.filter.MultipleSavedFiltersResponse;
import com.melritix.lanet.server.rest.responses.filter.SingleBasicFilterResponse;
import com.melritix.lanet.server.rest.responses.filter.SingleFilterElementResponse;
import com.melritix.lanet.server.rest.responses.filter.SingleSavedFilterResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.DELETE;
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

/**
 * The endpoint for all filter calls
 *
 */
@Path("/filters")
@Api(value = "/filters", description = "The endpoint to manager all filters")
public class FiltersController extends AuthenticatedController {

	private static final Logger LOGGER = LogManager.getLogger();
	private static final boolean INCLUDE_HISTORIAL = true;
	private static final boolean ENTITY_ONLY = false;
	@Context private UserDefinedEntityProperties userDefinedEntityProperties;
	@Context private SdfConfigManager sdfConfigManager;
	@Context private HistoricalDeviceInfoService historicalDeviceInfoService;
	@Context private GroupService groupService;
	@Context private PortAssignmentsManager portAssignmentsManager;
	@Context private CustomApplicationResolver customApplicationResolver;
	@Context private ApplicationGroupPropertiesImpl applicationGroupProperties;
	@Context private RemoteServerServices remoteServerServices;
	@Context private VxxIdManager vxxIdManager;
	@Context private UriInfo uriInfo;

	@Context private FilterManager filterManager;

	/**
	 * Gets a full list of all the default filters provided for by LiveNX. See {@link BasicFilter} for more info.
	 *
	 * @return the set of all supported filters provided by LiveNX
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/basicFilters")
	@ApiOperation(value = "Gets a full list of all the default filters provided by LiveNX", response = MultipleBasicFiltersResponse.class)
	public MultipleBasicFiltersResponse getAllBasicFilters() {
		Collection<BasicFilter> basicFilters = filterManager.getAllBasicFilters();
		return convertToResponse(basicFilters);
	}

	/**
	 * Gets all of the saved filters visible to the requesting user. See {@link SavedFilter} for more info.
	 *
	 * @return the set of all saved filters visible to the requesting user.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/savedFilters")
	@ApiOperation(value = "Gets all of the saved filters visible to the requesting user", response = MultipleSavedFiltersResponse.class)
	public MultipleSavedFiltersResponse getAllSavedFilters() {
		// Only saved filters visible to the current user are returned.
		Collection<SavedFilter> savedFilters = filterManager.getAllSavedFilters(getUsername());
		return convertSavedFiltersToResponse(savedFilters);
	}

	/**
	 * Create a new saved filter. See {@link SavedFilter} for more info
	 *
	 * @param newFilterRequest new filter creation information
	 * @return the new saved filter for success or an error code for a failure
	 */
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/savedFilters")
	@ApiOperation(value = "Create a new saved filter", response = SingleSavedFilterResponse.class)
	public SingleSavedFilterResponse createSavedFilter(
		@ApiParam(value = "Information to be about the new filter", required = true) SavedFilterRequest newFilterRequest) {
		// Any failure here is logged and returned as a 400 with the exception's message. This
		// covers bad input as well as a rejection by the filter manager.
		try {
			SavedFilter newFilter = SavedFilter.getBuilder().name(newFilterRequest.getName()).describe(newFilterRequest.getDescription()).createdByUser(getUsername()).setFlexSearch(convert(newFilterRequest.getComposedFilter())).makePublic(newFilterRequest.isPublic()).build();
			newFilter = filterManager.addNewSavedFilter(newFilter);
			return convertToResponse(newFilter);
		} catch (Exception e) {
			LOGGER.warn("Error creating a new filter", e);
			throw jsonException(Response.Status.BAD_REQUEST, e.getMessage());
		}
	}

	/**
	 * Update an existing saved filter. See {@link SavedFilter} for more info
	 *
	 * @param newFilterRequest information for the updating a filter
	 * @param filterKeyToUpdate the key of the filter to update
	 * @return the new saved filter for success or an error code for a failure
	 */
	@PUT
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/savedFilters/{key}")
	@ApiOperation(value = "Update an existing saved filter", response = SingleSavedFilterResponse.class)
	public SingleSavedFilterResponse updateSavedFilter(
		@ApiParam(value = "Information to be updated for the filter", required = true) SavedFilterRequest newFilterRequest,
		@PathParam("key") String filterKeyToUpdate) {
		try {
			ComposedFilter composedFilter = convert(newFilterRequest.getComposedFilter());
			// The key from the path identifies the filter to update. The creator is always set to
			// the current user, whatever the stored filter had.
			SavedFilter filterToUpdate = SavedFilter.getBuilder(filterKeyToUpdate).name(newFilterRequest.getName()).createdByUser(getUsername()).describe(newFilterRequest.getDescription()).setFlexSearch(composedFilter).makePublic(newFilterRequest.isPublic()).build();
			SavedFilter updatedFilter = filterManager.updateExistingSavedFilter(filterToUpdate);
			return convertToResponse(updatedFilter);
		}
		catch (Exception e) {
			LOGGER.warn("Error updating filter", e);
			throw jsonException(Response.Status.BAD_REQUEST, e.getMessage());
		}
	}

	/**
	 * Delete an existing saved filter. See {@link SavedFilter} for more info
	 *
	 * @param filterKeyToRemove the key of the filter to remove
	 * @return the removed saved filter for success or an error code for a failure
	 */
	@DELETE
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/savedFilters/{key}")
	@ApiOperation(value = "Delete an existing saved filter", response = SingleSavedFilterResponse.class)
	public SingleSavedFilterResponse deleteSavedFilter(
		@PathParam("key") String filterKeyToRemove) {
		try {
			// The username is passed along with the key. The response carries the filter that was
			// removed.
			SavedFilter updatedFilter = filterManager.removeSavedFilter(filterKeyToRemove, getUsername());
			return convertToResponse(updatedFilter);
		} catch (Exception e) {
			LOGGER.warn("Error deleting filter", e);
			throw jsonException(Response.Status.BAD_REQUEST, e.getMessage());
		}
	}

	/**
	 * Converts a given composed filter to flex search string
	 * @param flexSearchRequest the composed filter to convert
	 * @return the flex search string for the given flex search request
	 */
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/convertToFlexSearchString")
	@ApiOperation(value = "Converts a given composed filter to flex search string", response = FlexSearchStringResponse.class)
	public FlexSearchStringResponse resolveFilterToFlexSearch(
		@ApiParam(value = "Composed filter", required = true) FlexSearchRequest flexSearchRequest) {
		try {
			// Any conversion or resolution failure becomes a 400 rather than a server error.
			ComposedFilter flexSearch = FlexSearchUtils.fromRequest(flexSearchRequest);
			// The filter manager is passed in so that resolution can look up filters it knows
			// about.
			String flexSearchString = flexSearch.getResolvedFlexSearchString(filterManager);
			return new FlexSearchStringResponse(flexSearchString);
		} catch (Exception e) {
			LOGGER.warn("Error converting filter to flex search string", e);
			throw jsonException(Response.Status.BAD_REQUEST, e.getMessage());
		}
	}

	/**
	 * Gets all the predictable values for a particular identifier, or all saved filters if requesting saved filter.
	 *
	 * @param identifier the identifier to get the values for
	 * @param valueString the string to filter on
	 * @param limit the maximum results wanted
	 * @return the matching values
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/identifiers/{identifier}/values")
	@ApiOperation(value = "Gets all the predictable values for a particular identifier", response = FilterValuesResponse.class)
	public FilterValuesResponse getValues(
		@ApiParam(value = "The filter identifier to get the values for", required = true) @PathParam("identifier") String identifier,
		@ApiParam("The filter value string to filter on") @QueryParam("valueString") String valueString,
		@ApiParam("The number of values to limit") @QueryParam("limit") Long limit) {
		ValidationUtils.checkNull(identifier);

		// Saved filters are checked first, so an identifier that is both a saved filter and a
		// taxonomy attribute is always answered from saved filters.
		if (FilterManager.isSavedFilter(identifier)) {
			// Saved filter requests are answered from the saved filters visible to the user.
			List<SavedFilter> matchingFilters = getFilteredSavedFilterValues(filterManager.getAllSavedFilters(getUsername()), valueString, limit);
			// Saved filters are keyed by the filter key but shown by name, unlike taxonomy values,
			// which use one string for both.
			List<FilterValueResponse> values = matchingFilters.stream()
				.map(filter -> new FilterValueResponse(filter.getKey(), filter.getName()))
				.collect(Collectors.toList());

			return new FilterValuesResponse(values);
		}
		else {
			// If the identifier is not a saved filter, the request is handled by the taxonomy factory.
			FlexTaxonomyFactory factory = createFactory();

			if (factory.isValidAttribute(identifier, ENTITY_ONLY) || factory.isValidMultiAttribute(identifier)) {
				// Historical values are included. Each result is returned as its toString() for
				// both the key and the display value.
				ArrayList<FlexAttribute<?>> flexTaxonomyValues = factory.getFlexTaxonomyValues(identifier, INCLUDE_HISTORIAL, false, getUsername());
				List<FlexAttribute<?>> flexTaxonomy = FlexTaxonomyFactory.getFilteredFlexTaxonomyValues(flexTaxonomyValues, valueString, limit);

				List<FilterValueResponse> values = flexTaxonomy.stream()
					.map(flexAttribute -> new FilterValueResponse(flexAttribute.toString(), flexAttribute.toString()))
					.collect(Collectors.toList());

				return new FilterValuesResponse(values);
			}
		}
		// This is reached only when the identifier is neither a saved filter nor a valid attribute
		// or multi-attribute. Every other path returns earlier.
		throw jsonException(Response.Status.BAD_REQUEST, "Provided identifier " + identifier + " is not valid");
	}

	private static List<SavedFilter> getFilteredSavedFilterValues(Collection<SavedFilter> savedFilters, String valueString, Long limit) {
		ValidationUtils.checkNull(savedFilters);

		Stream<SavedFilter> stream = savedFilters.stream();

		if (!StringUtils.isNullOrEmptyString(valueString)) {
			// check if current filter's name starts with provided string (case insensitive).
			stream = stream.filter(savedFilter -> savedFilter.getName().toLowerCase().startsWith(valueString.toLowerCase()));
		}

		// Sort by name.
		Comparator<SavedFilter> filterComparator = Comparator.comparing(SavedFilter::getName, String::compareTo);
		stream = stream.sorted(filterComparator);

		if (limit != null) {
			// The limit is applied after sorting, so the result is the first `limit` matches by
			// name. A limit of 0 gives an empty list, and a negative limit makes Stream.limit throw
			// IllegalArgumentException.
			stream = stream.limit(limit);
		}

		return stream.collect(Collectors.toList());
	}

	/**
	 * A new factory is built on every values request. The user account manager is fetched from the
	 * remote services each time instead of being injected.
	 */
	private FlexTaxonomyFactory createFactory() {
		UserAccountManager userAccountManager = remoteServerServices.getUserAccountManager();
		FlexTaxonomyFactory factory = new FlexTaxonomyFactory(
			this.historicalDeviceInfoService, this.userDefinedEntityProperties, this.groupService, this.customApplicationResolver, this.sdfConfigManager, this.applicationGroupProperties, userAccountManager, this.portAssignmentsManager, this.vxxIdManager
		);

		return factory;
	}

	// ***************************************************************************
	// Helper methods to convert POJO into json response objects and back again
	// ***************************************************************************
	private static ComposedFilter convert(List<FilterElementRequest> filterList) {
		// An empty or missing element list is rejected here. In create and update this happens
		// inside the try block, so the client gets a 400 with the validation message.
		ValidationUtils.checkEmptyCollection(filterList);
		ComposedFilter.Builder builder = ComposedFilter.getBuilder();
		// Elements are added in request order.
		filterList.forEach((fe) -> {
			FilterElement filterElement = convert(fe);
			builder.addFilterElement(filterElement);
		});
		return builder.build();
	}

	private static FilterElement convert(FilterElementRequest filterRequest) {
		ValidationUtils.checkNull(filterRequest);
		// Values are copied into an immutable set, so duplicate values in a request collapse to
		// one.
		return new FilterElement(filterRequest.getIdentifier(), 
			FilterOperator.fromOperatorString(filterRequest.getOperator()), 
			CollectionUtils.toImmutableSet(filterRequest.getValues()));
	}

	private static MultipleSavedFiltersResponse convertSavedFiltersToResponse(Collection<SavedFilter> savedFilters) {
		ValidationUtils.checkNull(savedFilters);
		// The method reference resolves to the SavedFilter overload of convertToResponse because
		// of the stream's element type.
		List<SingleSavedFilterResponse> savedFilterResponseList = savedFilters.stream().map(FiltersController::convertToResponse).collect(Collectors.toList());
		return new MultipleSavedFiltersResponse(savedFilterResponseList);
	}

	private static SingleSavedFilterResponse convertToResponse(SavedFilter savedFilter) {
		ValidationUtils.checkNull(savedFilter);
		// Elements come from the map's values, so their order in the response follows that map's
		// iteration order. The raw List cast lets the mapped stream be passed as the constructor's
		// list argument.
		return new SingleSavedFilterResponse(savedFilter.getKey(), savedFilter.getName(), savedFilter.getDescription(), savedFilter.getCreatedByUser(), savedFilter.isPublic(), (List)savedFilter.getComposedFilter().getElements().values().stream().map(FiltersController::convertToResponse).collect(Collectors.toList()));
	}

	private static SingleFilterElementResponse convertToResponse(FilterElement filterElement) {
		ValidationUtils.checkNull(filterElement);
		return new SingleFilterElementResponse(filterElement.getName(), filterElement.getOperator().getOperatorString(), filterElement.getValues());
	}

	private static MultipleBasicFiltersResponse convertToResponse(Collection<BasicFilter> basicFilters) {
		ValidationUtils.checkNull(basicFilters);
		// This resolves to the BasicFilter overload. The overloads are chosen by static argument
		// type.
		List<SingleBasicFilterResponse> baseFilterResponseList = basicFilters.stream().map(FiltersController::convertToResponse).collect(Collectors.toList());
		return new MultipleBasicFiltersResponse(baseFilterResponseList);
	}

	private static SingleBasicFilterResponse convertToResponse(BasicFilter basicFilter) {
		ValidationUtils.checkNull(basicFilter);
		// Operators are sent as their operator strings, the same form that
		// FilterOperator.fromOperatorString reads back in requests.
		return new SingleBasicFilterResponse(basicFilter.getKey(), basicFilter.getType().name(), basicFilter.getAlias(), basicFilter.getDescription(), (List)basicFilter.getSupportedOperators().stream().map(FilterOperator::getOperatorString).collect(Collectors.toList()));
	}

	/**
	 * The exception is returned, not thrown, so every caller must write "throw
	 * jsonException(...)". The URI points at this controller's /filters path under the request's
	 * base URI. The message fills both message fields.
	 */
	private JsonRestApiException jsonException(Response.Status status, String message) {
		URI baseAggregationsUri = uriInfo.getBaseUriBuilder().path(
			UriBuilder.fromResource(FiltersController.class).build(new Object[0]).getPath()).build(new Object[0]);
		return new JsonRestApiException(status, message, message, baseAggregationsUri.toString());
	}
}
