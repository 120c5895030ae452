/*
 * Serves the /sites REST resource: it lists, looks up, creates, updates and deletes sites, and
 * resolves an IP address to a site name. Site records live in the SitesManager. A device's site
 * membership is a SITE tag on the device entity, and a site's free-text tags are string tags on a
 * SiteEntityId; both are kept in UserDefinedEntityProperties and read back through
 * EntityPropertiesLookups extractors. Business hours are keyed by site name and reached through
 * the BusinessHoursController resource or the ServerBusinessHoursManager. The unspecified site is
 * never stored and is built on demand from the devices the caller may view. Failures are turned
 * into REST exceptions through ApiUtils.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.discovery.AutoSemanticUtils;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.security.authz.AuthorizationException;
import com.melritix.lanet.commons.core.site.Site;
import com.melritix.lanet.commons.core.site.SiteConstants;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.site.SitesManagerImpl;
import com.melritix.lanet.commons.core.tagging.DeviceEntityId;
import com.melritix.lanet.commons.core.tagging.EntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.EntityTagChangeOp;
import com.melritix.lanet.commons.core.tagging.SiteEntityId;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertyChangeOp;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.user.UserDeviceUtils;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.server.core.businesshours.BusinessHoursApiComponentConverter;
import com.melritix.lanet.server.core.businesshours.BusinessHoursManager;
import com.melritix.lanet.server.core.businesshours.BusinessHoursPojo;
import com.melritix.lanet.server.core.businesshours.BusinessHoursResource;
import com.melritix.lanet.server.core.businesshours.MultipleBusinessHoursPojos;
import com.melritix.lanet.server.core.businesshours.ServerBusinessHoursManager;
import com.melritix.lanet.server.core.businesshours.ServerBusinessHoursManagerImpl;
import com.melritix.lanet.server.core.devicediscovery.DeviceDiscoveryManager;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.core.site.SiteApiResponsesConverter;
import com.melritix.lanet.server.core.topology.webui.EntityPropertiesLookups;
import com.melritix.lanet.server.rest.ApiUtils;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.RolesAllowed;
import com.melritix.lanet.server.rest.requests.MultipleSiteIdentifierRequest;
import com.melritix.lanet.server.rest.requests.SiteBulkDeleteRequest;
import com.melritix.lanet.server.rest.requests.SiteIdentifierRequest;
import com.melritix.lanet.server.rest.requests.SiteNameRequest;
import com.melritix.lanet.server.rest.responses.MultipleDeviceEntitiesResponse;
import com.melritix.lanet.server.rest.responses.MultipleSitesResponse;
import com.melritix.lanet.server.rest.responses.SiteBulkAddUpdateResponse;
import com.melritix.lanet.server.rest.responses.SiteBulkDeleteResponse;
import com.melritix.lanet.server.rest.responses.SiteNameResponse;
import com.melritix.lanet.server.rest.responses.SiteResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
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
import javax.ws.rs.core.UriInfo;
import javax.xml.bind.JAXBException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.glassfish.jersey.server.ExtendedResourceContext;

@Api(value = "/sites", description = "The different sites defined in LiveNX")
@Path("/sites")
public class SitesController extends AuthenticatedController {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Query parameter name for repeated site-name filters on GET /sites. It is public so other
     * classes can build matching URLs.
     */
    public static final String SITE_NAME = "siteName";
    public static final String EXCLUDE_UNSPECIFIED_SITE = "excludeUnspecifiedSite";
    public static final String EXCLUDE_UNSPECIFIED_SITE_DEFAULT_VALUE = "false";

    /**
     * Used to get the injected BusinessHoursController instance, so business-hours reads and
     * writes here go through that resource's own methods.
     */
    @Context
    private ExtendedResourceContext rc;

    /**
     * Supplies the UserAccountManager and HistoricalDeviceInfoService that the viewable-device
     * checks need on each request.
     */
    @Context
    private RemoteServerServices remoteServerServices;

    /**
     * Tag store shared by every method here. Device-to-site membership and site string tags are
     * read from it through lookups and changed only by performChanges with lists of change ops.
     */
    @Context
    private UserDefinedEntityProperties userDefinedEntityProperties;

    @Context
    private SdfConfigManager configManager;

    @Context
    private SitesManager siteManager;

    @Context
    private UriInfo uriInfo;

    /**
     * Used directly only for the bulk business-hours create, update and delete calls. Single-site
     * business hours go through BusinessHoursController instead.
     */
    @Context
    private ServerBusinessHoursManager serverBusinessHoursManager;

    @Context
    DeviceDiscoveryManager discoveryManager;

    /**
     * Builds full site responses with devices, business hours and tags. With siteName parameters
     * it returns only those sites, and with none it returns every stored site. The unspecified
     * site, if included, is appended last and only when it has at least one viewable device.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets all the sites", notes = "This will return all the sites and the devices within them", response = MultipleSitesResponse.class)
    public MultipleSitesResponse getAllSites(
            @ApiParam(value = "A list of site names to limit the results to.", required = false) @QueryParam(SITE_NAME) List<String> siteNames,
            @ApiParam(value = "Flag to exclude unspecified site in the returned site list. Unused if a list of site names is provided.", required = false) @QueryParam(EXCLUDE_UNSPECIFIED_SITE) @DefaultValue(EXCLUDE_UNSPECIFIED_SITE_DEFAULT_VALUE) Boolean excludeUnspecifed
    ) {
        UserAccountManager userAccountManager = remoteServerServices.getUserAccountManager();
        HistoricalDeviceInfoService historicalDeviceInfoService = remoteServerServices.getHistoricalDeviceInfoService();

        List<SiteResponse> siteResponses = new ArrayList<>();
        String username = this.getUsername();
        boolean includeUnspecified = false;
        try {
            Collection<Site> sites;
            // An empty siteName list is treated the same as no list, so all sites are returned.
            boolean useOnlySiteNames = siteNames != null && !siteNames.isEmpty();
            if (useOnlySiteNames) {
                sites = new ArrayList<>();

                //let's dedup in case the user gave us a site name twice
                Set<String> uniqueSiteNames = siteNames.stream().collect(Collectors.toSet());

                for (String siteName : uniqueSiteNames) {
                    // The unspecified site is not looked up in the manager. It is only flagged
                    // here and built after the loop from the caller's viewable devices.
                    if (SiteConstants.UNSPECIFIED_SITE.getSiteName().equals(siteName)) {
                        includeUnspecified = true;
                        continue;
                    }

                    try {
                        Site site = siteManager.getSiteByName(siteName);
                        sites.add(site);
                    } catch (NoSuchObjectException e) {
                        LOGGER.info("Unable to find site with name " + siteName);
                    }
                }
            } else {
                sites = siteManager.getSites();
            }

            // The lookups are built once and reused for every site in the loop below, instead of
            // being rebuilt per site.
            Extractor<DeviceSerial, Boolean> deviceToWanLookup = EntityPropertiesLookups.deviceToWan(userDefinedEntityProperties);
            Extractor<DeviceSerial, Set<String>> deviceToTagsLookup = EntityPropertiesLookups.deviceToTags(userDefinedEntityProperties);
            Extractor<String, Set<DeviceSerial>> siteToDevicesLookup = EntityPropertiesLookups.siteToDeviceSerials(userDefinedEntityProperties);

            // Computed once for the user and intersected with each site's devices in
            // getDevicesForSite, so devices the user cannot view never appear.
            Set<DeviceSerial> viewableDeviceSerials =
                    UserDeviceUtils.getViewableDeviceSerials(userAccountManager, historicalDeviceInfoService, configManager, username, true);

            // Keyed by site name. A site without business hours gets null from get(), and the
            // converter receives that null.
            Map<String, BusinessHoursPojo> businessHoursMap = getAllBusinessHours();

            Extractor<String, Set<String>> siteToStringTagsLookup =
                    EntityPropertiesLookups.siteToStringTagsLookup(userDefinedEntityProperties);

            for (Site site : sites) {
                MultipleDeviceEntitiesResponse deviceResponses =
                        getDevicesForSite(site.getSiteName(), deviceToWanLookup, deviceToTagsLookup, siteToDevicesLookup,
                                viewableDeviceSerials);

                Set<String> siteStringTags = siteToStringTagsLookup.extract(site.getSiteName());

                SiteResponse siteResponse = SiteApiResponsesConverter.convertSiteToSiteResponse(site, deviceResponses,
                        businessHoursMap.get(site.getSiteName()), siteStringTags);
                siteResponses.add(siteResponse);
            }

            //if specific site names are not provided
            // We still need to add the unspecified site if the exclude unspecified param is false or not present
            // OR the user explicitly asked for unspecified
            includeUnspecified = includeUnspecified || (!excludeUnspecifed && !useOnlySiteNames);

            if (includeUnspecified) {
                Set<DeviceSerial> unspecifiedDevices =
                        SiteHelperUtils.getViewableDevicesForSite(SiteConstants.UNSPECIFIED_SITE.getSiteName(), username,
                                userAccountManager, historicalDeviceInfoService, userDefinedEntityProperties, configManager);

                // The converter takes a List, so the set is copied into one. Order follows the
                // set's iteration.
                List<DeviceSerial> unspecifiedDevicesList = new ArrayList<>();
                unspecifiedDevicesList.addAll(unspecifiedDevices);

                List<SiteResponse.DeviceEntityResponse> unspecifiedDeviceResponses =
                        SiteApiResponsesConverter.convertDeviceSerialToResponse(unspecifiedDevicesList,
                                configManager, deviceToWanLookup, deviceToTagsLookup);

                // The conversion above runs even for an empty set, but an empty unspecified site
                // is left out of the list. This differs from getSite, which returns it even when
                // empty.
                if (!unspecifiedDevices.isEmpty()) {
                    SiteResponse siteResponse = SiteApiResponsesConverter.convertUnspecifiedSiteToSiteResponse(
                            new MultipleDeviceEntitiesResponse(unspecifiedDeviceResponses));
                    siteResponses.add(siteResponse);
                }
            }
        } catch (Exception e) {
            // Any failure while assembling, including lookup and business-hours errors, becomes a
            // 500 carrying the exception message.
            throw ApiUtils.createRestApiException(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage(), uriInfo);
        }

        return new MultipleSitesResponse(siteResponses);
    }

    /**
     * Returns abridged entries, holding only id and name and sorted by name. Entries are filtered
     * by the identifiers in the body, and every stored site is returned when the body or its list
     * is missing or empty.
     */
    @POST
    @Path("/search")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets an abridged site (site ids and site names) for the given list of identifiers, if identifiers (site ids or site names) are not provided all sites will be resolved for requesting user", response = MultipleSitesResponse.class)
    public MultipleSitesResponse getSiteIds(
            @ApiParam(value = "The site identifiers (site ids or site names) to lookup ids for, if site identifiers are not provided all sites will be resolved for requesting user", required = false)
            MultipleSiteIdentifierRequest multipleSiteIdentifierRequest) {

        List<Site> sites = siteManager.getSites();
        final Predicate<Site> sitePredicate;
        if (multipleSiteIdentifierRequest != null && multipleSiteIdentifierRequest.getSiteIdentifiers() != null && !multipleSiteIdentifierRequest.getSiteIdentifiers().isEmpty()) {
            // The identifiers are copied into a set before the predicate is built. The predicate
            // only tests membership, so repeated identifiers do not change the result.
            Set<SiteIdentifierRequest> siteIdentifierSet = new HashSet<>(multipleSiteIdentifierRequest.getSiteIdentifiers());
            sitePredicate = makeSitePredicate(siteIdentifierSet);
        } else {
            sitePredicate = siteInfo -> true;
        }

        List<SiteResponse> siteResponses = sites.stream()
                .filter(sitePredicate)
                .map(siteInfo -> {
                    SiteResponse siteResponse = new SiteResponse();
                    siteResponse.setId(siteInfo.getId());
                    siteResponse.setSiteName(siteInfo.getSiteName());
                    return siteResponse;
                })
                .sorted(Comparator.comparing(SiteResponse::getSiteName))
                .collect(Collectors.toList());

        return new MultipleSitesResponse(siteResponses);
    }

    /**
     * Sorts each identifier into one of three buckets. An entry with both id and name matches only
     * a site whose name and id are both equal. A name-only entry matches by name, and an id-only
     * entry matches by id. An entry whose id and name are both null or blank is dropped. Example:
     * {id 1, name A}, {name B} and {id 7} match site (A,1), any site named B and site 7, but not
     * site (A,2).
     */
    private static Predicate<Site> makeSitePredicate(Set<SiteIdentifierRequest> siteIdentifierSet) {
        ValidationUtils.checkNull(siteIdentifierSet);
        Set<String> validSiteIds = new HashSet<>();
        Set<String> validSiteNames = new HashSet<>();
        // Each pair is stored as (name, id). The lambda below must build its pair in the same
        // order, or no full-site entry would ever match.
        Set<Pair<String, String>> validFullSites = new HashSet<>();

        for (SiteIdentifierRequest siteIdentifierRequest : siteIdentifierSet) {
            if ((siteIdentifierRequest.getSiteId() != null && !siteIdentifierRequest.getSiteId().trim().isEmpty()) ||
                    (siteIdentifierRequest.getSiteName() != null && !siteIdentifierRequest.getSiteName().trim().isEmpty())) {

                String siteName = siteIdentifierRequest.getSiteName();
                String siteId = siteIdentifierRequest.getSiteId();

                if (siteId != null && siteName != null) {
                    validFullSites.add(new ImmutablePair<>(siteName, siteId));
                } else if (siteName != null) {
                    validSiteNames.add(siteName);
                } else if (siteId != null) {
                    validSiteIds.add(siteId);
                }
            }
        }

        // A site passes if any one bucket matches. A site only has to satisfy one request entry,
        // not all of them.
        return site ->  validSiteIds.contains(site.getId()) ||
                validSiteNames.contains(site.getSiteName()) ||
                validFullSites.contains(new ImmutablePair<>(site.getSiteName(), site.getId()));
    }

    /**
     * Returns one full site response. A path id equal to the unspecified site's name returns the
     * synthesized unspecified site, even when it has no viewable devices. Any other unknown id
     * gives 400, unlike getSiteDevices, which gives 404.
     */
    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets the site with the specified Id", notes = "This will return the site " +
            "info with the provided Id", response = SiteResponse.class)
    public SiteResponse getSite(
            @ApiParam(value = "ID of site that to be fetched", required = true) @PathParam("id") String id) {
        UserAccountManager userAccountManager = remoteServerServices.getUserAccountManager();
        HistoricalDeviceInfoService historicalDeviceInfoService = remoteServerServices.getHistoricalDeviceInfoService();

        String username = this.getUsername();

        Extractor<DeviceSerial, Boolean> deviceToWanLookup = EntityPropertiesLookups.deviceToWan(userDefinedEntityProperties);
        Extractor<DeviceSerial, Set<String>> deviceToTagsLookup = EntityPropertiesLookups.deviceToTags(userDefinedEntityProperties);

        // The id path segment is compared with the unspecified site's name, because that site has
        // no stored record or id.
        if (id.equals(SiteConstants.UNSPECIFIED_SITE.getSiteName())) {
            Set<DeviceSerial> unspecifiedDevices =
                    SiteHelperUtils.getViewableDevicesForSite(SiteConstants.UNSPECIFIED_SITE.getSiteName(), username,
                            userAccountManager, historicalDeviceInfoService, userDefinedEntityProperties, configManager);

            List<DeviceSerial> unspecifiedDevicesList = new ArrayList<>();
            unspecifiedDevicesList.addAll(unspecifiedDevices);

            List<SiteResponse.DeviceEntityResponse> unspecifiedDeviceResponses =
                    SiteApiResponsesConverter.convertDeviceSerialToResponse(unspecifiedDevicesList,
                            configManager, deviceToWanLookup, deviceToTagsLookup);
            return SiteApiResponsesConverter.convertUnspecifiedSiteToSiteResponse(
                    new MultipleDeviceEntitiesResponse(unspecifiedDeviceResponses));
        }

        Site site = siteManager.getSiteById(id);
        if (site == null) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Resouce with ID: " + id + " cannot be found.", uriInfo);
        }
        String siteName = site.getSiteName();
        // Uses the per-user overload, which works out the viewable devices for this site alone
        // instead of for every site.
        MultipleDeviceEntitiesResponse deviceResponses = getDevicesForSite(siteName, username, userAccountManager, historicalDeviceInfoService, deviceToWanLookup, deviceToTagsLookup);

        Extractor<String, Set<String>> siteToStringTagsLookup =
                EntityPropertiesLookups.siteToStringTagsLookup(userDefinedEntityProperties);

        Set<String> siteStringTags = siteToStringTagsLookup.extract(siteName);

        // getBusinessHours reloads all business-hours records and picks this site's by name, so
        // the value may be null.
        return SiteApiResponsesConverter.convertSiteToSiteResponse(site, deviceResponses, getBusinessHours(siteName), siteStringTags);
    }

    /**
     * Resolves an IP address to a site name. A match against a stored site's IP ranges wins first.
     * Otherwise the address is checked against the Internet site, giving "Internet", and anything
     * else gives "Unknown". A null body and a null address both return 400 with the same message.
     */
    @POST
    @Path("siteByIp")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets the site name of the site that the IP address should belong to",
            notes = "If the IP address does not belong to a particular site, "
                    + "a check will be done on whether or not it should be classified as the Internet site. "
                    + "If the IP address is determined to not be a part of the Internet site, then we will return the Unknown site.")
    public SiteNameResponse getSiteByIp(
            @ApiParam(value = "The IP address to lookup the site name for", required = true) SiteNameRequest siteNameRequest) {
        if (siteNameRequest == null) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "ipAddress used for lookup is null", uriInfo);
        }
        IpAddress ipAddress = siteNameRequest.getIpAddress();
        if (ipAddress != null) {
            // The site-range match must run before the Internet check, so an address that lies in
            // a site's range is reported as that site even if it would also count as Internet.
            String siteName = AutoSemanticUtils.getMatchingSiteNameFromIpOrNull(ipAddress, siteManager);
            if (siteName != null) {
                return new SiteNameResponse(siteName);
            }
            if (SiteHelperUtils.isInternetSite(ipAddress)) {
                return new SiteNameResponse("Internet");
            }
            return new SiteNameResponse("Unknown");
        }
        throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "ipAddress used for lookup is null", uriInfo);
    }

    /**
     * Returns only the viewable devices of the site with this id. An unknown id gives 404 through
     * getSiteByIdOrThrow.
     */
    @GET
    @Path("{id}/devices")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets the devices for a site of the specified Id", notes = "This will return a list of " +
            "devices for site with the provided Id", responseContainer = "List")
    public MultipleDeviceEntitiesResponse getSiteDevices(
            @ApiParam(value = "ID of site that to be fetched", required = true) @PathParam("id") String id) {
        UserAccountManager userAccountManager = remoteServerServices.getUserAccountManager();
        HistoricalDeviceInfoService historicalDeviceInfoService = remoteServerServices.getHistoricalDeviceInfoService();

        String username = this.getUsername();

        Site site = getSiteByIdOrThrow(id);
        Extractor<DeviceSerial, Boolean> deviceToWanLookup = EntityPropertiesLookups.deviceToWan(userDefinedEntityProperties);
        Extractor<DeviceSerial, Set<String>> deviceToTagsLookup = EntityPropertiesLookups.deviceToTags(userDefinedEntityProperties);
        return getDevicesForSite(site.getSiteName(), username, userAccountManager, historicalDeviceInfoService, deviceToWanLookup, deviceToTagsLookup);
    }

    /**
     * Shared lookup that maps a missing site to 404. A null id fails the ValidationUtils check
     * before the manager is called.
     */
    private Site getSiteByIdOrThrow(String id) throws JsonRestApiException {
        ValidationUtils.checkNull(id);
        Site site = this.siteManager.getSiteById(id);
        if (site == null) {
            throw ApiUtils.createRestApiException(Response.Status.NOT_FOUND, "No site exists for the provided id: " + id, uriInfo);
        }
        return site;
    }

    /**
     * Core device listing. It reads the site's device serials from the tag lookup, keeps only
     * those in viewableDeviceSerials, and converts them to device responses. A null lookup result
     * means no entry for that name and gives an empty list. Example: site {S1,S2,S3} with viewable
     * {S2,S3,S9} gives S2 and S3.
     */
    private MultipleDeviceEntitiesResponse getDevicesForSite(String siteName,
                                                             Extractor<DeviceSerial, Boolean> deviceToWanLookup,
                                                             Extractor<DeviceSerial, Set<String>> deviceToTagsLookup,
                                                             Extractor<String, Set<DeviceSerial>> siteToDevicesLookup,
                                                             Set<DeviceSerial> viewableDeviceSerials) {
        ValidationUtils.checkNull(siteName);
        ValidationUtils.checkNull(deviceToWanLookup);
        ValidationUtils.checkNull(deviceToTagsLookup);
        ValidationUtils.checkNull(siteToDevicesLookup);
        ValidationUtils.checkNull(viewableDeviceSerials);

        Set<DeviceSerial> deviceSerials = siteToDevicesLookup.extract(siteName);
        if (deviceSerials == null) {
            LOGGER.warn("Site with name: {} does not exist, returning empty list of devices", siteName);
            return new MultipleDeviceEntitiesResponse(CollectionUtils.emptyImmutableList());
        }

        // The lookup's set is copied first, because retainAll changes the set it is called on.
        Set<DeviceSerial> deviceSerialsForSite = new HashSet<>(deviceSerials);

        // if we do not have permissions to view the device, then it will not be apart of the response
        deviceSerialsForSite.retainAll(viewableDeviceSerials);

        // Device order in the response follows HashSet iteration and is not sorted.
        List<DeviceSerial> devices = new ArrayList<>(deviceSerialsForSite);
        List<SiteResponse.DeviceEntityResponse> deviceResponses = SiteApiResponsesConverter.convertDeviceSerialToResponse(devices,
                configManager, deviceToWanLookup, deviceToTagsLookup);
        return new MultipleDeviceEntitiesResponse(deviceResponses);
    }

    /**
     * Per-user variant. It asks SiteHelperUtils for the devices this user may view in the named
     * site, then goes through the core overload with a freshly built site-to-devices lookup. Any
     * failure here becomes a 500.
     */
    private MultipleDeviceEntitiesResponse getDevicesForSite(String siteName, String username,
                                                             UserAccountManager userAccountManager,
                                                             HistoricalDeviceInfoService historicalDeviceInfoService,
                                                             Extractor<DeviceSerial, Boolean> deviceToWanLookup,
                                                             Extractor<DeviceSerial, Set<String>> deviceToTagsLookup) {
        ValidationUtils.checkAllNull(new Object[]{siteName, username, userAccountManager, deviceToWanLookup, deviceToTagsLookup});

        try {
            Set<DeviceSerial> viewableDevices =
                    SiteHelperUtils.getViewableDevicesForSite(siteName, username,
                            userAccountManager, historicalDeviceInfoService, userDefinedEntityProperties, configManager);
            Extractor<String, Set<DeviceSerial>> siteToDeviceSerials =
                    EntityPropertiesLookups.siteToDeviceSerials(userDefinedEntityProperties);

            return getDevicesForSite(siteName, deviceToWanLookup, deviceToTagsLookup, siteToDeviceSerials, viewableDevices);
        } catch (Exception e) {
            throw ApiUtils.createRestApiException(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage(), uriInfo);
        }
    }

    /**
     * Replaces the site's record, devices, business hours and string tags. The order is: check
     * ids, convert, reject devices tagged to another site (before any write), upsert business
     * hours, update the record, retag devices, then update string tags. This method does not undo
     * steps that already ran if a later one fails. Every failure is returned as 400.
     */
    @PUT
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Update existing site", notes = "This will only update the exiting site", response = SiteResponse.class)
    @RolesAllowed(Role.ADMIN)
    public SiteResponse updateSite(
            @ApiParam(value = "ID of site that to be updated", required = true) @PathParam("id") String id,
            @ApiParam(value = "The data used for updating the site", required = true) SiteResponse siteResponse) {
        if (siteResponse == null) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "The input Site object is null", uriInfo);
        }
        if (id == null) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "ID is null", uriInfo);
        }
        // The body may leave out its id, in which case the path id is used. A body id that differs
        // from the path id is rejected.
        if (siteResponse.getId() == null) {
            // Use the ID in the path param
            siteResponse.setId(id);
        } else if (!id.equals(siteResponse.getId())) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "provided ID doesn't match ID in path param", uriInfo);
        }

        try {
            Site site = SiteApiResponsesConverter.convertSiteResponseToSite(siteResponse);
            // The device list in the body is treated as the site's complete membership. An empty
            // list removes every device currently tagged to the site.
            List<DeviceSerial> deviceSerialList = convertToDeviceSerialList(siteResponse);

            // The cross-site check is only run for a non-empty list, which keeps an empty list
            // away from that method's collection check.
            if (!deviceSerialList.isEmpty()) {
                validateDevicesAlreadyTaggedWithOtherSites(deviceSerialList, site);
            }

            if (siteResponse.getBusinessHours() != null) {
                BusinessHoursPojo businessHours = siteResponse.getBusinessHours();
                // Goes through the bulk path with ignoreErrors false, so a business-hours failure
                // aborts the update before the site record is changed.
                updateOrCreateBusinessHours(businessHours);
            }

            Site updatedSite = siteManager.updateSite(site);
            // Uses the site returned by the manager, so devices are tagged with the name as stored
            // after the update.
            updateSiteDevices(updatedSite, deviceSerialList);

            Extractor<String, Set<String>> siteToStringTagsLookup =
                    EntityPropertiesLookups.siteToStringTagsLookup(userDefinedEntityProperties);

            Set<String> existingTags = siteToStringTagsLookup.extract(site.getSiteName());

            // The requested tag set replaces the current one. Example: existing {x,y} and
            // requested {y,z} add z and remove x.
            updateSiteTags(site.getSiteName(), existingTags, siteResponse.getTags());


            UserAccountManager userAccountManager = remoteServerServices.getUserAccountManager();
            HistoricalDeviceInfoService historicalDeviceInfoService = remoteServerServices.getHistoricalDeviceInfoService();

            String username = this.getUsername();

            Extractor<DeviceSerial, Boolean> deviceToWanLookup = EntityPropertiesLookups.deviceToWan(userDefinedEntityProperties);
            Extractor<DeviceSerial, Set<String>> deviceToTagsLookup = EntityPropertiesLookups.deviceToTags(userDefinedEntityProperties);

            MultipleDeviceEntitiesResponse deviceResponses =
                    getDevicesForSite(updatedSite.getSiteName(), username, userAccountManager, historicalDeviceInfoService, deviceToWanLookup, deviceToTagsLookup);

            // Tags are read again after the change, so the response shows the stored state and not
            // just the request.
            Set<String> siteStringTags = EntityPropertiesLookups.siteToStringTagsLookup(userDefinedEntityProperties)
                    .extract(site.getSiteName());

            SiteResponse partialResponse =
                    SiteApiResponsesConverter.convertSiteToSiteResponse(updatedSite, deviceResponses, getBusinessHours(updatedSite.getSiteName()), siteStringTags);
            return partialResponse;
        } catch(ConversionException e){
            // Conversion failures get a parse-specific message. Every other exception, including
            // the RuntimeException wrapping an InvalidChangeException, is also mapped to 400.
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Unable to properly parse request: " + e.getMessage(), uriInfo);
        } catch (Exception e) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, e.getMessage(), uriInfo);
        }
    }

    /**
     * Changes only the site's coordinates. The response carries the stored business hours but an
     * empty device list and an empty tag set, not the site's real ones.
     */
    @PUT
    @Path("{id}/position")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Update position of an existing site", notes = "This will only update the position of an exiting site", response = SiteResponse.class)
    @RolesAllowed(Role.ADMIN)
    public SiteResponse udpateSitePosition(
            @ApiParam(value = "ID of site that to be updated", required = true) @PathParam("id") String id,
            @ApiParam(value = "The data used for updating the site", required = true) SiteResponse.GeoLocationResponse sitePosition) {
        if (sitePosition == null) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "The input Site position object is null", uriInfo);
        }
        if (id == null) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "ID is null", uriInfo);
        }
        try {

            // Latitude and longitude are passed to the manager as given, with no range check here.
            Site.GeoLocation geoLocation = new Site.GeoLocation(sitePosition.getLatitude(), sitePosition.getLongitude());
            Site updatedSite = siteManager.updateSitePosition(id, geoLocation);

            BusinessHoursPojo businessHours = getBusinessHours(updatedSite.getSiteName());

            SiteResponse partialResponse =
            SiteApiResponsesConverter.convertSiteToSiteResponse(updatedSite,
                           new MultipleDeviceEntitiesResponse(), businessHours, Collections.emptySet());
            return partialResponse;
        } catch (Exception e) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, e.getMessage(), uriInfo);
        }
    }

    /**
     * Changes only the site's IP ranges. The strings are parsed by SiteHelperUtils and the
     * resulting set goes to the manager. As with the position update, the response has empty
     * devices and tags.
     */
    @PUT
    @Path("{id}/ipRanges")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Update ip address ranges of an existing site", notes = "This will only update the ip address ranges of an exiting site", response = SiteResponse.class)
    @RolesAllowed(Role.ADMIN)
    public SiteResponse udpateSiteIpRanges(
            @ApiParam(value = "ID of site that to be updated", required = true) @PathParam("id") String id,
            @ApiParam(value = "The data used for updating the site", required = true) List<String> siteIpRanges) {
        if (siteIpRanges == null) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "The input Site ip ranges is null", uriInfo);
        }
        if (id == null) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "ID is null", uriInfo);
        }
        try {
            Set<IpAddressRange> ipRanges = SiteHelperUtils.convertIpRangeStringToIpRangesIgnoreException(siteIpRanges);
            Site updatedSite = siteManager.updateSiteIpRanges(id, ipRanges);

            BusinessHoursPojo businessHours = getBusinessHours(updatedSite.getSiteName());

            SiteResponse partialResponse =
                    SiteApiResponsesConverter.convertSiteToSiteResponse(updatedSite,
                            new MultipleDeviceEntitiesResponse(), businessHours, Collections.emptySet());
            return partialResponse;
        } catch (Exception e) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, e.getMessage(), uriInfo);
        }
    }

    /**
     * Sets the site's data-center flag from a bare JSON boolean body. A null body gives 400, and
     * the response has empty devices and tags.
     */
    @PUT
    @Path("{id}/dataCenter")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Update ip address ranges of an existing site", notes = "This will only update the ip address ranges of an exiting site", response = SiteResponse.class)
    @RolesAllowed(Role.ADMIN)
    public SiteResponse udpateSiteDataCenter(
            @ApiParam(value = "ID of site that to be updated", required = true) @PathParam("id") String id,
            @ApiParam(value = "The data used for updating the site", required = true) Boolean isDataCenter) {
        if (isDataCenter == null) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "The input Site ip ranges is null", uriInfo);
        }
        if (id == null) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "ID is null", uriInfo);
        }
        try {
            Site updatedSite = siteManager.updateSiteDataCenter(id, isDataCenter);

            BusinessHoursPojo businessHours = getBusinessHours(updatedSite.getSiteName());

            SiteResponse partialResponse =
                    SiteApiResponsesConverter.convertSiteToSiteResponse(updatedSite,
                            new MultipleDeviceEntitiesResponse(), businessHours, Collections.emptySet());
            return partialResponse;
        } catch (Exception e) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, e.getMessage(), uriInfo);
        }
    }

    /**
     * Creates a site. The checks run in this order: missing body, missing name, name empty after
     * trimming, reserved name, existing name. The site is then added, followed by business hours,
     * device SITE tags and string tags. Business-hours errors do not fail the request but come
     * back in clientMessages.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Create a new site", notes = "This will create new site. ", response = SiteResponse.class)
    @RolesAllowed(Role.ADMIN)
    public SiteResponse createSite(
            @ApiParam(value = "The data to use for creating the site", required = true) SiteResponse siteResponse) {
        if (siteResponse == null) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "The input site is null", uriInfo);
        }
        String siteName = siteResponse.getSiteName();
        if (siteName == null) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Site name cannot be null.", uriInfo);
        }
        // The trimmed name is used for the reserved-name and duplicate checks and for the device
        // tags below.
        siteName = siteName.trim();
        if (siteName.isEmpty()) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Site name cannot be empty.", uriInfo);
        }
        if (SiteConstants.SPECIAL_CASED_SITE_NAMES.contains(siteName)) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Invalid site name. " + siteName + " is a reserved name.", uriInfo);
        }
        if (siteManager.hasSiteByName(siteName)) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "There is existing site with this site name.", uriInfo);
        }
        // An absent id is replaced by the literal "default" before conversion. checkValidSiteId
        // rejects that same literal for bulk deletes.
        if (siteResponse.getId() == null) {
            // Use the default ID
            siteResponse.setId("default");
        }

        // Collects non-fatal problems to return to the caller in the response's clientMessages.
        List<String> clientMessages = new ArrayList<>();

        try {
            Site site = SiteApiResponsesConverter.convertSiteResponseToSite(siteResponse);
            Site addedSite = siteManager.addSite(site);

            BusinessHoursPojo businessHours = siteResponse.getBusinessHours();
            if (businessHours != null) {
                try {
                    createBusinessHours(businessHours);
                } catch (JsonRestApiException e) {
                    // A business-hours failure is reported, not thrown, so the site and its
                    // devices are still created.
                    clientMessages.add(e.getApiErrorResponse().getMessage());
                }
            }
            List<UserDefinedEntityPropertyChangeOp> changeOps = new ArrayList<>();
            // Devices are optional. Each listed serial gets a +1 SITE tag for the new site. Unlike
            // updateSite, no check is made here for devices already in another site.
            List<SiteResponse.DeviceEntityResponse> devicesToTag = (siteResponse.getDevices() == null ? Collections.emptyList() : siteResponse.getDevices().getDevices());

            for (SiteResponse.DeviceEntityResponse device : devicesToTag) {
                String deviceSerial = device.getDeviceSerial();
                EntityId entityId = new DeviceEntityId(new DeviceSerial(deviceSerial));

                UserDefinedEntityPropertyChangeOp changeOp = new EntityTagChangeOp(entityId, EntityTag.newSiteInstance(siteName), 1);

                changeOps.add(changeOp);
            }

            try {
                userDefinedEntityProperties.performChanges(changeOps);
            } catch (InvalidChangeException e) {
                LOGGER.error(e.getMessage());
            }


            UserAccountManager userAccountManager = remoteServerServices.getUserAccountManager();
            HistoricalDeviceInfoService historicalDeviceInfoService = remoteServerServices.getHistoricalDeviceInfoService();

            String username = this.getUsername();

            Extractor<DeviceSerial, Boolean> deviceToWanLookup = EntityPropertiesLookups.deviceToWan(userDefinedEntityProperties);
            Extractor<DeviceSerial, Set<String>> deviceToTagsLookup = EntityPropertiesLookups.deviceToTags(userDefinedEntityProperties);

            MultipleDeviceEntitiesResponse deviceResponses =
                    getDevicesForSite(site.getSiteName(), username, userAccountManager, historicalDeviceInfoService, deviceToWanLookup, deviceToTagsLookup);

            BusinessHoursPojo addedBusinessHours = getBusinessHours(site.getSiteName());

            // String tags are applied only when the request has them. This keeps a null set away
            // from updateSiteTags, whose null check covers all three arguments.
            if (siteResponse.getTags() != null) {
                Extractor<String, Set<String>> siteToStringTagsLookup =
                        EntityPropertiesLookups.siteToStringTagsLookup(userDefinedEntityProperties);

                Set<String> existingTags = siteToStringTagsLookup.extract(site.getSiteName());

                updateSiteTags(site.getSiteName(), existingTags, siteResponse.getTags());
            }

            // The response's tags come from the request, or an empty set, rather than being read
            // back from the store.
            SiteResponse partialResponse =
                    SiteApiResponsesConverter.convertSiteToSiteResponse(addedSite, deviceResponses, addedBusinessHours,
                            (siteResponse.getTags() != null ? siteResponse.getTags() : Collections.emptySet()));

            if (!clientMessages.isEmpty()) {
                partialResponse.setClientMessages(clientMessages);
            }

            return partialResponse;
        } catch (ConversionException e){
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Unable to properly parse request: " + e.getMessage(), uriInfo);
        } catch (Exception e) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, e.getMessage(), uriInfo);
        }
    }

    /**
     * Adds or updates many sites in one call. Every entry is validated and converted first, so one
     * bad entry fails the whole request with 400 before anything is written. Sites the manager
     * reports as failed are then left out of the business-hours, tag and device steps. With
     * ignoreErrors true, business-hours failures are collected into the response instead of
     * aborting.
     */
    @POST
    @Path("bulkAddUpdate")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Adds/updates multiple sites to LiveNX")
    @RolesAllowed(Role.ADMIN)
    public SiteBulkAddUpdateResponse addUpdateSites(@ApiParam(value = "The list of sites to add", required = true) List<SiteResponse> siteResponses,
                                                                                           @QueryParam("Ignore intermediate site business hour errors") @DefaultValue("true") boolean ignoreErrors) {

        if (siteResponses == null) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "The input site list is null", uriInfo);
        }

        List<Site> sites = new ArrayList<>();

        for (SiteResponse siteResponse : siteResponses) {
            if (siteResponse == null) {
                throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "The input site is null", uriInfo);
            }
            String siteName = siteResponse.getSiteName();
            if (siteName == null) {
                throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Site name cannot be null", uriInfo);
            }
            // The trimmed name is used only for these checks. Later steps read getSiteName() from
            // the request again when filtering and tagging.
            siteName = siteName.trim();
            if (siteName.isEmpty()) {
                throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Site name cannot be empty", uriInfo);
            }
            if (SiteConstants.SPECIAL_CASED_SITE_NAMES.contains(siteName)) {
                throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Invalid site name: " + siteName + " is a reserved name", uriInfo);
            }
            if (siteResponse.getId() == null) {
                // Use the default ID
                siteResponse.setId("default");
            }

            try {
                sites.add(SiteApiResponsesConverter.convertSiteResponseToSite(siteResponse));
            } catch (ConversionException e) {
                throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Unable to properly parse request: " + e.getMessage(), uriInfo);
            }
        }

        try {
            SitesManagerImpl.BulkAddOrUpdateResult bulkAddOrUpdateResult = siteManager.bulkAddOrUpdateSites(sites);

            // Names of sites the manager could not add or update. Later steps skip any request
            // whose name is in this set.
            Set<String> sitesNamesWithErrors = bulkAddOrUpdateResult.getFailedSiteErrors()
                    .stream()
                    .map(SitesManagerImpl.SiteOperationError::getSiteName)
                    .collect(Collectors.toSet());

            // Example: A succeeds with hours, B fails, and C succeeds without hours. Only A's
            // business hours go on.
            List<BusinessHoursPojo> businessHours = siteResponses.stream()
                    .filter(response -> !sitesNamesWithErrors.contains(response.getSiteName()))
                    .map(SiteResponse::getBusinessHours)
                    .filter(hours -> hours != null)
                    .collect(Collectors.toList());

            List<BusinessHoursResource> businessHourResources = new ArrayList<>();
            Set<ServerBusinessHoursManagerImpl.BusinessHourOperationError> errors = new HashSet<>();
            for (BusinessHoursPojo businessHoursPojo : businessHours) {
                BusinessHoursResource businessHourResource = BusinessHoursApiComponentConverter.convertToResource(businessHoursPojo);
                // A null conversion result is either recorded as an error against the site and
                // skipped, when ignoreErrors is true, or ends the whole request with 400.
                if (businessHourResource == null) {
                    String message = "Error converting valid resource back into API format for " + businessHoursPojo;
                    LOGGER.warn(message);

                    if (ignoreErrors) {
                        String site = businessHoursPojo.getSite();
                        // The error needs a site label, so a null or empty site name is replaced
                        // by a fixed descriptive text.
                        ServerBusinessHoursManagerImpl.BusinessHourOperationError error = new ServerBusinessHoursManagerImpl.BusinessHourOperationError(site != null && !site.isEmpty() ? site : "Null or empty site name",
                                new BusinessHoursManager.BusinessHoursInvalidOperationException(BusinessHoursManager.BusinessHoursInvalidOperationException.ErrorType.RESOURCE_CANNOT_BE_CONVERTED), "Error converting valid resource back into API format");
                        errors.add(error);
                        continue;
                    }

                    throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, message, uriInfo);
                }

                businessHourResources.add(businessHourResource);
            }

            // Only the resources that converted cleanly are sent. ignoreErrors is passed on, so
            // the manager applies the same skip-or-abort choice.
            ServerBusinessHoursManagerImpl.BulkCreateOrUpdateResult bulkCreateOrUpdateResult =
                    serverBusinessHoursManager.bulkCreateOrUpdate(businessHourResources, ignoreErrors);

            Extractor<String, Set<String>> siteToStringTagsLookup =
                    EntityPropertiesLookups.siteToStringTagsLookup(userDefinedEntityProperties);

            List<UserDefinedEntityPropertyChangeOp> changeOps = new ArrayList<>();

            // For each successful site, the string tags are replaced and the device membership is
            // diffed against the current SITE tag holders. Example: current {D1,D2} and requested
            // {D2,D3} queue +D3 and -D1. A request without devices queues removal of every current
            // device.
            for (SiteResponse siteResponse : siteResponses) {
                if (sitesNamesWithErrors.contains(siteResponse.getSiteName())) {
                    continue;
                }

                Set<String> existingTags = siteToStringTagsLookup.extract(siteResponse.getSiteName());
                updateSiteTags(siteResponse.getSiteName(), existingTags, siteResponse.getTags());

                List<SiteResponse.DeviceEntityResponse> devicesToTag = (siteResponse.getDevices() == null ? Collections.emptyList() : siteResponse.getDevices().getDevices());

                Set<EntityId> newDeviceList = devicesToTag.stream().map(deviceEntityResponse ->  new DeviceEntityId(new DeviceSerial(deviceEntityResponse.getDeviceSerial()))).collect(Collectors.toSet());

                Set<EntityId> oldDeviceList = userDefinedEntityProperties.getEntityIdsForTag(EntityTag.newSiteInstance(siteResponse.getSiteName()));

                Set<EntityId> devicesToAdd = CollectionUtils.setDifference(newDeviceList, oldDeviceList);
                Set<EntityId> devicesToRemove = CollectionUtils.setDifference(oldDeviceList, newDeviceList);

                devicesToAdd.forEach(deviceToAdd -> changeOps.add(new EntityTagChangeOp(deviceToAdd, EntityTag.newSiteInstance(siteResponse.getSiteName()), 1)));
                devicesToRemove.forEach(deviceToRemove -> changeOps.add(new EntityTagChangeOp(deviceToRemove, EntityTag.newSiteInstance(siteResponse.getSiteName()), -1)));
            }

            // The device changes for every site are applied together in one performChanges call,
            // after the string-tag updates made inside the loop.
            try {
                userDefinedEntityProperties.performChanges(changeOps);
            } catch (InvalidChangeException e) {
                throw new RuntimeException("unexpected exception", e);
            }

            // Business-hours errors from the conversion step and from the manager are merged into
            // one set for the response.
            errors.addAll(bulkCreateOrUpdateResult.getSitesFailedForBusinessHour());

            // The response lists added names, updated names, site errors and business-hours
            // errors, each error wrapped in its response type.
            return new SiteBulkAddUpdateResponse(bulkAddOrUpdateResult.getAddedSiteNames(), bulkAddOrUpdateResult.getUpdatedSiteNames(), bulkAddOrUpdateResult.getFailedSiteErrors().stream()
                    .map(SiteBulkAddUpdateResponse.SiteOperationErrorResponse::new)
                    .collect(Collectors.toList()),
                    errors.stream()
                    .map(SiteBulkAddUpdateResponse.BusinessHourOperationErrorResponse::new)
                    .collect(Collectors.toList()));

        } catch  (Exception e) {
            // Everything thrown in this block becomes 400. That includes a JsonRestApiException
            // thrown above, which is wrapped again with its message.
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, e.getMessage(), uriInfo);
        }
    }

    /**
     * Deletes one site and its business hours, then removes the site's string tags. The tags are
     * read before removal so the diff against an empty set knows what to delete. An unknown id
     * leaves existingSite null, which fails on the next call and comes back as 400.
     */
    @DELETE
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Delete the site with the specified ID", notes = "This will delete the existing site with the specified ID and return the deleted site ID", response = SiteResponse.class)
    @RolesAllowed(Role.ADMIN)
    public SiteResponse deleteSite(
            @ApiParam(value = "ID of site that needs to be deleted", required = true) @PathParam("id") String id) {
        if (id == null) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "ID is null", uriInfo);
        }
        try {
            Site existingSite = siteManager.getSiteById(id);
            Extractor<String, Set<String>> siteToStringTagsLookup =
                    EntityPropertiesLookups.siteToStringTagsLookup(userDefinedEntityProperties);
            Set<String> existingSiteTags = siteToStringTagsLookup.extract(existingSite.getSiteName());

            Site site = siteManager.removeSiteById(id);
            Map<String, BusinessHoursPojo> businessHoursMap = getAllBusinessHours();
            BusinessHoursPojo businessHoursPojo = businessHoursMap.get(site.getSiteName());
            if (businessHoursPojo != null) {
                // Business hours are deleted through BusinessHoursController by the record's own
                // id, after the site removal has succeeded.
                rc.getResource(BusinessHoursController.class).deleteBusinessHours(businessHoursPojo.getId());
            }

            updateSiteTags(site.getSiteName(), existingSiteTags, Collections.emptySet());
            SiteResponse partialResponse =
                    SiteApiResponsesConverter.convertSiteToPartialSiteResponse(site);
            return partialResponse;
        } catch (Exception e) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, e.getMessage(), uriInfo);
        }
    }

    /**
     * Deletes many sites. Every id is checked before any removal, then the sites are removed and
     * the matching business hours are deleted in one bulk call. Site and business-hours operation
     * errors return 400 with a user-facing message, and anything else returns 500.
     */
    @POST
    @Path("bulkDelete")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Delete multiple sites to LiveNX")
    @RolesAllowed(Role.ADMIN)
    public SiteBulkDeleteResponse deleteSites(@ApiParam(value = "The list of sites to delete", required = true) SiteBulkDeleteRequest siteBulkDeleteRequest) {
        if (siteBulkDeleteRequest == null || siteBulkDeleteRequest.getSiteIds() == null) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "The input ids is null", uriInfo);
        }

        List<String> siteIds = siteBulkDeleteRequest.getSiteIds();
        // The first null or "default" id aborts the request with 400, before the manager is
        // called.
        siteIds.forEach(this::checkValidSiteId);

        try {
            List<Site> removedSites = siteManager.removeSites(siteIds);
            Map<String, BusinessHoursPojo> businessHoursMap = getAllBusinessHours();
            List<String> businessHoursIds = new ArrayList<>();
            for (Site removedSite : removedSites) {
                BusinessHoursPojo businessHoursPojo = businessHoursMap.get(removedSite.getSiteName());
                if (businessHoursPojo != null) {
                    businessHoursIds.add(businessHoursPojo.getId());
                }
            }

            // The bulk delete is skipped when none of the removed sites had business hours.
            if (!businessHoursIds.isEmpty()) {
                serverBusinessHoursManager.bulkDelete(businessHoursIds);
            }
            Set<String> siteNames = removedSites.stream().map(Site::getSiteName).collect(Collectors.toSet());

            // The response holds the names of the removed sites as a set, not their ids.
            return new SiteBulkDeleteResponse(siteNames);
        } catch (SitesManagerImpl.SiteInvalidOperationException e) {
            throw ApiUtils.createUserMessageException(Response.Status.BAD_REQUEST, "Unable to delete site: " + e.getMessage(), uriInfo);
        } catch (BusinessHoursManager.BusinessHoursInvalidOperationException e) {
            throw ApiUtils.createUserMessageException(Response.Status.BAD_REQUEST, "Unable to delete business hours for site: " + e.getMessage(), uriInfo);
        } catch (Exception e) {
            throw ApiUtils.createRestApiException(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage(), uriInfo);
        }
    }

    /**
     * Changes only the site description from a raw string body. A null or empty string gives 400,
     * but a whitespace-only string is accepted. The response has empty devices and tags.
     */
    @PUT
    @Path("{id}/siteDescription")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Update site description of an existing site", notes = "This will only update the site description of an exiting site", response = SiteResponse.class)
    @RolesAllowed(Role.ADMIN)
    public SiteResponse updateSiteDescription(
            @ApiParam(value = "ID of site that to be updated", required = true) @PathParam("id") String id,
            @ApiParam(value = "The data used for updating the site", required = true) String siteDescription) {
        if (siteDescription == null || siteDescription.isEmpty()) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "The input site description is null or empty", uriInfo);
        }
        if (id == null) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "ID is null", uriInfo);
        }
        try {
            Site updatedSite = siteManager.updateSiteDescription(id, siteDescription);

            BusinessHoursPojo businessHours = getBusinessHours(updatedSite.getSiteName());

            SiteResponse partialResponse =
                    SiteApiResponsesConverter.convertSiteToSiteResponse(updatedSite,
                            new MultipleDeviceEntitiesResponse(), businessHours, Collections.emptySet());
            return partialResponse;
        } catch (Exception e) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, e.getMessage(), uriInfo);
        }
    }

    /**
     * Makes the site's device membership equal to the list. Each listed device gets a +1 SITE tag,
     * including devices already in the site, and each current device not in the list gets -1.
     * Everything is applied in one performChanges call. Example: current {S1,S2} and list [S2,S3]
     * give +S2, +S3 and -S1.
     */
    private void updateSiteDevices(Site site, List<DeviceSerial> deviceSerialList)
            throws SitesManagerImpl.SiteInvalidOperationException, IOException, JAXBException, NoSuchUserException, AuthorizationException {
        ValidationUtils.checkNull(site);
        ValidationUtils.checkNull(deviceSerialList);

        List<UserDefinedEntityPropertyChangeOp> tagChangeOps = new ArrayList<>();

        for (DeviceSerial deviceSerial : deviceSerialList) {
            tagChangeOps.add(createEntityTagChangeOperation(deviceSerial, site, 1));
        }

        //Any differences between the devices to populate and the devices currently in the site should be removed
        tagChangeOps.addAll(createChangeOperationsForDeviceRemoval(site, deviceSerialList));

        if (!tagChangeOps.isEmpty()) {
            try {
                userDefinedEntityProperties.performChanges(tagChangeOps);
            } catch (InvalidChangeException e) {
                // A rejected change is rethrown unchecked. updateSite catches it and returns 400.
                throw new RuntimeException("unexpected exception", e);
            }
        }
    }

    /**
     * Replaces a site's string tags through two set differences, and makes no store call when
     * nothing changed. Example: existing {a,b} and updated {b,c} add c and remove a. An empty
     * updated set removes every existing tag, as deleteSite relies on. All three arguments must be
     * non-null.
     */
    private void updateSiteTags(String siteName, Set<String> existingTags, Set<String> updatedTags) {
        ValidationUtils.checkAllNull(new Object[]{siteName, existingTags, updatedTags});

        List<UserDefinedEntityPropertyChangeOp> changeOps = new ArrayList<>();

        Set<String> addedTags = CollectionUtils.setDifference(updatedTags, existingTags);
        for (String addedTag : addedTags) {
            changeOps.add(new EntityTagChangeOp(new SiteEntityId(siteName), EntityTag.newStringInstance(addedTag), 1));
        }

        Set<String> removedTags = CollectionUtils.setDifference(existingTags, updatedTags);
        for (String removedTag : removedTags) {
            changeOps.add(new EntityTagChangeOp(new SiteEntityId(siteName), EntityTag.newStringInstance(removedTag), -1));
        }

        if (!changeOps.isEmpty()) {
            try {
                userDefinedEntityProperties.performChanges(changeOps);
            } catch (InvalidChangeException e) {
                throw new RuntimeException("unexpected exception", e);
            }
        }
    }

    /**
     * Maps the body's device entries to serials in request order. The body's devices object must
     * be present, because it is read without a null check.
     */
    private List<DeviceSerial> convertToDeviceSerialList(SiteResponse siteResponse) {
        ValidationUtils.checkNull(siteResponse);
        return siteResponse.getDevices().getDevices().stream()
                .map(device -> new DeviceSerial(device.getDeviceSerial()))
                .collect(Collectors.toList());
    }

    /**
     * Builds -1 SITE-tag ops for devices currently in the site but missing from the new list. An
     * empty new list removes all of them, and a site with no lookup entry yields no ops.
     */
    private List<UserDefinedEntityPropertyChangeOp> createChangeOperationsForDeviceRemoval(Site site, List<DeviceSerial> newDeviceSerialList) {
        ValidationUtils.checkNull(site);
        ValidationUtils.checkNull(newDeviceSerialList);
        List<UserDefinedEntityPropertyChangeOp> tagChangeOps = new ArrayList<>();
        Extractor<String, Set<DeviceSerial>> siteToDeviceSerials = EntityPropertiesLookups.siteToDeviceSerials(userDefinedEntityProperties);

        Set<DeviceSerial> serialsForSite = siteToDeviceSerials.extract(site.getSiteName());
        if (serialsForSite == null) {
            return  Collections.emptyList();
        }

        List<DeviceSerial> oldDeviceSerialSet = new ArrayList<>(siteToDeviceSerials.extract(site.getSiteName()));
        //oldSet - newSet --> delta - we don't want duplicates
        if (!newDeviceSerialList.isEmpty()) {
            for (DeviceSerial deviceSerial : CollectionUtils.setDifference(oldDeviceSerialSet, newDeviceSerialList)) {
                tagChangeOps.add(createEntityTagChangeOperation(deviceSerial, site, -1));
            }
        } else {
            for (DeviceSerial deviceSerial : oldDeviceSerialSet) {
                tagChangeOps.add(createEntityTagChangeOperation(deviceSerial, site, -1));
            }
        }
        return tagChangeOps;
    }

    /**
     * Builds one change op that carries a single SITE tag for the site's name. The callers here
     * pass type 1 when adding a device and -1 when removing one.
     */
    private EntityTagChangeOp createEntityTagChangeOperation(DeviceSerial deviceSerial, Site site, int type) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(site);

        Set<EntityTag> siteAndStringTags = new HashSet<>();
        siteAndStringTags.add(EntityTag.newInstance(site.getSiteName(), EntityTag.EntityTagType.SITE));

        DeviceEntityId deviceEntityId = new DeviceEntityId(deviceSerial);
        return new EntityTagChangeOp(deviceEntityId, siteAndStringTags, type);
    }

    /**
     * Throws 400 at the first device whose current SITE tag names a different site. Devices with
     * no site, or already in this site, pass. The device's host name is only used in the error
     * text.
     */
    private void validateDevicesAlreadyTaggedWithOtherSites(List<DeviceSerial> deviceSerialList, Site site) {
        ValidationUtils.checkEmptyCollection(deviceSerialList);
        ValidationUtils.checkNull(site);
        Extractor<DeviceSerial, String> devicesToSiteNameLookup = EntityPropertiesLookups.deviceToSiteNameOrNull(userDefinedEntityProperties);

        for (DeviceSerial deviceSerial : deviceSerialList) {
            String siteName = devicesToSiteNameLookup.extract(deviceSerial);
            String deviceHostName = configManager.getDeviceInfo(deviceSerial).getHostName();
            if (siteName != null  && !site.getSiteName().equals(siteName)) {
                throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, deviceHostName + " is already tagged with " + siteName + ".", uriInfo);
            }
        }
    }
    /**
     * Loads every business-hours record through BusinessHoursController and indexes them by site
     * name. Collectors.toMap throws IllegalStateException if two records share a site name.
     */
    private Map<String, BusinessHoursPojo> getAllBusinessHours() {
        BusinessHoursController businessHoursController = rc.getResource(BusinessHoursController.class);
        MultipleBusinessHoursPojos allBusinessHours = businessHoursController.getAllBusinessHours();
        Map<String, BusinessHoursPojo> businessHoursMap = allBusinessHours.getBusinessHours().stream().collect(Collectors.toMap(BusinessHoursPojo::getSite, Function.identity()));
        return businessHoursMap;
    }

    /**
     * Reloads all records on every call. Callers that need several sites, such as getAllSites and
     * deleteSites, build the map once instead.
     */
    private BusinessHoursPojo getBusinessHours(String siteName) {
        return getAllBusinessHours().get(siteName);
    }

    private void createBusinessHours(BusinessHoursPojo businessHours) {
        BusinessHoursController businessHoursController = rc.getResource(BusinessHoursController.class);
        businessHoursController.createBusinessHours(businessHours);
    }

    /**
     * Wraps the single record in a list for the bulk upsert, with ignoreErrors false so any
     * failure is thrown to the caller.
     */
    private void updateOrCreateBusinessHours(BusinessHoursPojo businessHours) {
        BusinessHoursController businessHoursController = rc.getResource(BusinessHoursController.class);

        List<BusinessHoursPojo> businessHoursPojos = new ArrayList<>();
        businessHoursPojos.add(businessHours);
        businessHoursController.bulkCreateOrUpdateBusinessHours(businessHoursPojos, false);
    }

    /**
     * Guard for bulk delete. It rejects null and the literal "default", which createSite and
     * addUpdateSites put in place of a missing id.
     */
    private void checkValidSiteId(String id) {
        if (id == null) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "The input id is null", uriInfo);
        }
        if (id.equals("default")) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "The input id cannot be default", uriInfo);
        }
    }
}
