/*
 * Answers device-status requests for all devices (optionally limited to one site), for a posted
 * list of serials, or for a single serial. Each path reduces its request to a set of DeviceSerial
 * values and calls queryStatusesAndCreateResponses. That method intersects the set with the
 * serials the current user may view and passes the result to the static
 * queryStatusesAndCreateResponsesOld. The static method asks the QoS query engine for current
 * statuses and adds an empty status for every queried serial the engine did not report. Each
 * endpoint turns a NoSuchUserException from the query into a user-facing exception.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.qos.QosQueryEngine;
import com.melritix.lanet.commons.core.site.Site;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.alerts.task.NxDeviceStatusAggregation;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.core.user.OobReplicableUserAccountManager;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.user.UserDeviceUtils;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.core.tech.alerts.task.NxDeviceStatusAggregationTask;
import com.melritix.lanet.server.rest.ApiUtils;
import com.melritix.lanet.server.rest.qos.comparison.ReportExceptionUtils;
import com.melritix.lanet.server.rest.responses.DeviceStatusResponse;
import com.melritix.lanet.server.rest.responses.DeviceStatusResponses;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
import javax.ws.rs.core.UriInfo;

@Api(value = "/deviceStatus",
     description = "The different device statuses")
@Path("/deviceStatus")
public class DeviceStatusController extends AuthenticatedController {
    /**
     * Name of the optional query parameter that limits getAllDevicesStatus to one site.
     */
    public static final String SITE_ID = "siteId";
    /**
     * Supplies the user account manager, the historical device info service and the QoS query
     * engine used by every query path.
     */
    @Context
    private RemoteServerServices remoteServerServices;
    @Context
    private UserDefinedEntityProperties userDefinedEntityProperties;
    @Context
    private SdfConfigManager configManager;
    @Context
    private SitesManager sitesManager;
    @Context
    private UriInfo uriInfo;
    
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets the current device statuses for all devices", notes = "This will return all the device statuses",
                  response = DeviceStatusResponses.class)
    public DeviceStatusResponses getAllDevicesStatus(
        @ApiParam(value = "the id of the site to query for",
                  required = false) @QueryParam(SITE_ID) String siteId) {
        final UserAccountManager userAccountManager = this.remoteServerServices.
            getUserAccountManager();
        HistoricalDeviceInfoService historicalDeviceInfoService =
            remoteServerServices.getHistoricalDeviceInfoService();
        String username = getUsername();
        // With no siteId this whole set is queried; the site branch builds its own set instead.
        Set<DeviceSerial> viewableDeviceSerials =
            UserDeviceUtils.getViewableDeviceSerials(userAccountManager,
                historicalDeviceInfoService, configManager, username, true);
        Set<DeviceSerial> deviceSerialsForQuery = new HashSet<>();
        if (siteId == null) {
            deviceSerialsForQuery.addAll(viewableDeviceSerials);
        } else {
            // An unknown siteId is rejected with 400 Bad Request, with uriInfo attached to the
            // error, rather than answered with an empty list.
            Site site = this.sitesManager.getSiteById(siteId);
            if (site == null) {
                throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST,
                    "Resource with ID: " + siteId +
                    " cannot be found.", uriInfo);
            }
            // Devices are looked up by the site's name, not its id, and filtered for the caller
            // using the same services as the viewable-serial lookup.
            final Set<DeviceSerial> deviceSerialsInSite = SiteHelperUtils.getViewableDevicesForSite(site.getSiteName(), username, userAccountManager, historicalDeviceInfoService, userDefinedEntityProperties, configManager);
            deviceSerialsForQuery.addAll(deviceSerialsInSite);
        }
        // Whichever set was chosen is intersected again with the caller's viewable serials inside
        // queryStatusesAndCreateResponses.
        try {
            final List<DeviceStatusResponse> deviceStatusResponses =
                this.queryStatusesAndCreateResponses(deviceSerialsForQuery);
            return new DeviceStatusResponses(deviceStatusResponses);
        } catch (NoSuchUserException e) {
            throw ReportExceptionUtils.createUserFacingException(e.getMessage());
        }
    }
    
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets the current device status",
                  notes = "This will return multiple device status with the serials",
                  response = DeviceStatusResponses.class,
                  responseContainer = "List")
    public DeviceStatusResponses getDeviceStatuses(
        @ApiParam(value = "The list of device serials to query for",
                  required = true) List<String> deviceSerials) {
        // A set collapses duplicates, so posting the same serial twice yields one entry. Serials
        // the caller cannot view are dropped later, so the response can hold fewer entries than
        // were posted.
        Set<DeviceSerial> deviceSerialsForQuery = new HashSet<>();
        for (String deviceSerialString : deviceSerials) {
            DeviceSerial deviceSerial = new DeviceSerial(deviceSerialString);
            deviceSerialsForQuery.add(deviceSerial);
        }
        try {
            final List<DeviceStatusResponse> deviceStatusResponses =
                this.queryStatusesAndCreateResponses(deviceSerialsForQuery);
            return new DeviceStatusResponses(deviceStatusResponses);
        } catch (NoSuchUserException e) {
            throw ReportExceptionUtils.createUserFacingException(e.getMessage());
        }
    }
    
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets the current device status",
                  notes = "This will return a single device status with the device serial",
                  response = DeviceStatusResponses.class)
    @Path("{deviceSerial}")
    public DeviceStatusResponse getSingleDeviceStatus(
        @ApiParam(value = "the device serial of the device to query for",
                  required = true) @PathParam("deviceSerial") String deviceSerialString) {
        DeviceSerial deviceSerial = new DeviceSerial(deviceSerialString);
        List<DeviceStatusResponse> deviceStatusResponses;
        try {
            deviceStatusResponses =
                this.queryStatusesAndCreateResponses(Collections.singleton(deviceSerial));
        } catch (NoSuchUserException e) {
            throw ReportExceptionUtils.createUserFacingException(e.getMessage());
        }
        // At most one serial was queried, so the first entry is taken as its status.
        if (deviceStatusResponses.size() > 0) {
            return deviceStatusResponses.get(0);
        }
        // Reached when the query returned no entry. The caller then gets an empty status, built
        // the same way as the fill-in entries of queryStatusesAndCreateResponsesOld, instead of an
        // error.
        NxDeviceStatusAggregation emptyStatusAggregation = NxDeviceStatusAggregationTask.
            createEmptyStatusAggregation(deviceSerial);
        return new DeviceStatusResponse(emptyStatusAggregation.getDeviceSerial(),
            emptyStatusAggregation.getStatus(), emptyStatusAggregation.getState(),
            emptyStatusAggregation.getStatusIndicators());
    }
    
    /**
     * Restricts the requested serials to those the current user may view, then queries only those.
     * Example: requested {A, B, C} with viewable {A, C} queries only {A, C}, so B is absent from
     * the result rather than reported as empty.
     */
    private List<DeviceStatusResponse> queryStatusesAndCreateResponses(Set<DeviceSerial> deviceSerials) throws
        NoSuchUserException {
        // A null set fails here, before any service is called.
        ValidationUtils.checkNull(deviceSerials);
        final OobReplicableUserAccountManager userAccountManager =
            remoteServerServices.getUserAccountManager();
        HistoricalDeviceInfoService historicalDeviceInfoService =
            remoteServerServices.getHistoricalDeviceInfoService();
        String username = getUsername();
        Set<DeviceSerial> viewableDeviceSerials = UserDeviceUtils.getViewableDeviceSerials(
                userAccountManager, historicalDeviceInfoService, configManager, username, true);
        
        Set<DeviceSerial> deviceSerialsForQuery = CollectionUtils.
                setIntersection(viewableDeviceSerials, deviceSerials);
        // The caller's user name is passed so the engine query runs as that user.
        return queryStatusesAndCreateResponsesOld(remoteServerServices.getQosQueryEngine(), this.getUsername(), deviceSerialsForQuery);
    }
    
    /**
     * Public and static so it can run without a controller instance, with the engine and user name
     * passed in explicitly. It returns one response per status the engine reports, followed by an
     * empty-status response for each queried serial the engine left out. Example: querying {A, B}
     * when the engine reports only A yields [A's status, empty status for B].
     */
    public static List<DeviceStatusResponse> queryStatusesAndCreateResponsesOld(QosQueryEngine qosQueryEngine, String username, Set<DeviceSerial> deviceSerialsForQuery)
        throws NoSuchUserException {
        ValidationUtils.checkNull(qosQueryEngine);
        ValidationUtils.checkNull(username);
        ValidationUtils.checkNull(deviceSerialsForQuery);
        // A fresh run id is generated for each call and passed along with the query.
        final String runId = qosQueryEngine.generateId();
        List<DeviceStatusResponse> deviceStatusResponses = new ArrayList<>();
        // The set is copied so that the removals below do not change the caller's set.
        Set<DeviceSerial> remainingDeviceSerials = new HashSet<>();
        remainingDeviceSerials.addAll(deviceSerialsForQuery);

        List<NxDeviceStatusAggregation> currentMonitorModelDeviceStatus =
            qosQueryEngine.getCurrentMonitorModelDeviceStatusImmediately(
                new LiveActionUser(username), runId, deviceSerialsForQuery);
        // Create list of devices that did have the device status
        for (NxDeviceStatusAggregation deviceStatus : currentMonitorModelDeviceStatus) {
            // Removal relies on DeviceSerial equality, so a reported serial string must build a
            // DeviceSerial equal to the queried one. A reported serial outside the query set still
            // gets a response but removes nothing.
            remainingDeviceSerials.remove(new DeviceSerial(deviceStatus.getDeviceSerial()));
            final DeviceStatusResponse response = new DeviceStatusResponse(
                deviceStatus.getDeviceSerial(), deviceStatus.getStatus(), deviceStatus.getState(),
                deviceStatus.getStatusIndicators());
            deviceStatusResponses.add(response);
        }
        // Devices without a reported status get an empty status
        for (DeviceSerial deviceSerial : remainingDeviceSerials) {
            final NxDeviceStatusAggregation emptyStatusAggregation = NxDeviceStatusAggregationTask
                .createEmptyStatusAggregation(deviceSerial);
            final DeviceStatusResponse response = new DeviceStatusResponse(
                emptyStatusAggregation.getDeviceSerial(), emptyStatusAggregation.getStatus(),
                emptyStatusAggregation.getState(), emptyStatusAggregation.getStatusIndicators());
            deviceStatusResponses.add(response);
        }
        return deviceStatusResponses;
    }
    
}
