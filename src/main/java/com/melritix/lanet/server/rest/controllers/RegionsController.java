/*
 * Serves GET /regions, returning regions from the sites manager, optionally narrowed by a search
 * hint, a result limit and a list of region UUIDs. The limit and ids are validated first. Regions
 * then come either all at once, sorted by long name and truncated, or from the region manager's
 * hint search. The id filter is applied last, and each remaining region is converted to a
 * RegionPojo.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.site.regions.ImmutableLinkedRegion;
import com.melritix.lanet.server.rest.ApiUtils;
import com.melritix.lanet.server.rest.requests.sites.RegionPojo;
import com.melritix.lanet.server.rest.responses.MultipleRegionsResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Api(value = "/regions", description = "The different Regions defined in LiveNX associated with Sites")
@Path("/regions")
public class RegionsController extends AuthenticatedController {
    @Context private UriInfo uriInfo;
    @Context private SitesManager sitesManager;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets all the regions", notes = "This will return all the regions", response = MultipleRegionsResponse.class)
    public MultipleRegionsResponse getAllRegions(
            @ApiParam(value = "A hint towards obtaining a smaller amount of sorted regions", required = false) @QueryParam("hint") String hint,
            @ApiParam(value = "The limiting amount of results to return", required = false) @QueryParam("limit") Integer limit,
            @ApiParam(value = "One or more id to limit the regions to match", required = false) @QueryParam("id") List<String> ids) {

        // A null limit means no limit. Zero or a negative value is rejected with 400 before any
        // lookup.
        if (limit != null && limit <= 0) {
            throw ApiUtils.createUserMessageException(Response.Status.BAD_REQUEST, "Invalid limit provided. Please use a positive value", uriInfo);
        }

        Predicate<ImmutableLinkedRegion> idsFilter;
        if (ids == null || ids.isEmpty()) {
            idsFilter = region -> true;
        } else {
            // Every id must parse as a UUID, and a single malformed id rejects the whole request.
            // Duplicate ids collapse in the set.
            Set<UUID> specificIds = new HashSet<>();
            for (String id : ids) {
                try {
                    UUID regionId = UUID.fromString(id);
                    specificIds.add(regionId);
                } catch (IllegalArgumentException e) {
                    throw ApiUtils.createUserMessageException(Response.Status.BAD_REQUEST, "Region id provided with incorrect format", uriInfo);
                }
            }
            idsFilter = region -> specificIds.contains(region.getRegion().getId());
        }

        List<ImmutableLinkedRegion> foundRegions;
        if (hint == null || hint.trim().isEmpty()) {
            foundRegions = sitesManager.getRegionManager().getAllRegions();
            // Regions are sorted case-insensitively by long name and then truncated. For example,
            // limit 5 with 12 regions keeps the first 5 alphabetically. Without a limit, the
            // list's own size is used, so nothing is dropped.
            foundRegions = foundRegions
                    .stream()
                    .sorted(Comparator.comparing(region -> region.getRegion().getLongName(), String.CASE_INSENSITIVE_ORDER))
                    .limit(limit == null ? foundRegions.size() : limit)
                    .collect(Collectors.toList());

        } else {
            // A non-blank hint hands both the matching and the limit, which may be null, to the
            // region manager's findRegions.
            foundRegions = sitesManager.getRegionManager().findRegions(hint, limit);
        }

        // The id filter runs after truncation. With both limit and ids set, the result can hold
        // fewer regions than the limit, or none, if the matching regions fall outside the first
        // limit entries.
        List<RegionPojo> regionPojos = foundRegions
                .stream()
                .filter(idsFilter)
                .map(RegionPojo::new)
                .collect(Collectors.toList());

        return new MultipleRegionsResponse(regionPojos);
    }
}
