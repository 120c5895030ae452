/*
 * Reports current site statuses for the calling user. getAllSiteStatus works out which device
 * serials the user may view and passes them to getSiteStatus, which queries the QoS engine for the
 * current monitor-model status of those devices, merges the per-node results, and hands them to
 * processResponses. processResponses maps each aggregation to a response keyed by site id. Both
 * helpers are static and take their collaborators as arguments, so they can be called without a
 * controller instance. A NoSuchUserException is rethrown as a user-facing exception.
 */
package com.melritix.lanet.server.rest.controllers;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.qos.QosQueryEngine;
import com.melritix.lanet.commons.core.site.Site;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.tech.alerts.task.NxSiteStatusAggregation;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.user.UserDeviceUtils;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.core.qos.SSPQosQueryEngine;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.core.tech.alerts.task.NxSiteStatusAggregationTask;
import com.melritix.lanet.server.rest.qos.comparison.ReportExceptionUtils;
import com.melritix.lanet.server.rest.responses.SiteStatusResponse;
import com.melritix.lanet.server.rest.responses.SiteStatusResponses;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Api(value = "/siteStatus", description = "The different site statuses")
@Path("/siteStatus")
public class SiteStatusController extends AuthenticatedController {

    private static final Logger LOGGER = LogManager.getLogger();

    @Context
    private RemoteServerServices remoteServerServices;

    @Context
    private SdfConfigManager configManager;

    @Context
    private SitesManager sitesManager;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets the current site statuses", notes = "This will return all the site statuses", response = SiteStatusResponses.class)
    public SiteStatusResponses getAllSiteStatus() {
        final UserAccountManager userAccountManager = remoteServerServices.getUserAccountManager();
        final HistoricalDeviceInfoService historicalDeviceInfoService = remoteServerServices.getHistoricalDeviceInfoService();
        final SSPQosQueryEngine qosQueryEngine = remoteServerServices.getQosQueryEngine();

        final String username = getUsername();
        // The viewable serials are computed first so that the status query only covers devices
        // this user can see.
        final Set<DeviceSerial> viewableDeviceSerials = UserDeviceUtils.getViewableDeviceSerials(userAccountManager, historicalDeviceInfoService,
                configManager, username, true);

        try {
            return getSiteStatus(qosQueryEngine, sitesManager, username, viewableDeviceSerials);
        } catch (final NoSuchUserException e) {
            throw ReportExceptionUtils.createUserFacingException(e.getMessage());
        }
    }

    public static SiteStatusResponses getSiteStatus(
            final QosQueryEngine qosQueryEngine,
            final SitesManager sitesManager,
            final String username,
            final Set<DeviceSerial> viewableDeviceSerials) throws NoSuchUserException {
        checkNull(qosQueryEngine);
        checkNull(viewableDeviceSerials);

        // One run id is generated per call and passed to the query.
        final String runId = qosQueryEngine.generateId();
        final List<NxSiteStatusAggregation> combinedMonitorModelSiteStatus = new ArrayList<>();

        // The QoS query runs as this username wrapped in a LiveActionUser.
        final LiveActionUser liveActionUser = new LiveActionUser(username);
        final List<NxSiteStatusAggregation> currentMonitorModelSiteStatus =
                qosQueryEngine.getCurrentMonitorModelSiteStatusImmediately(liveActionUser, runId, viewableDeviceSerials);
        // A null result is treated as no data, giving an empty response list rather than an error.
        if (currentMonitorModelSiteStatus != null) {
            // Only the list returned by combineNodeResults is mapped into responses, never the raw
            // per-node list.
            final List<NxSiteStatusAggregation> combinedNodeResults = NxSiteStatusAggregationTask.combineNodeResults(currentMonitorModelSiteStatus);
            combinedMonitorModelSiteStatus.addAll(combinedNodeResults);
        }

        return processResponses(combinedMonitorModelSiteStatus, sitesManager);
    }

    public static SiteStatusResponses processResponses(
            final List<NxSiteStatusAggregation> currentMonitorModelSiteStatus,
            final SitesManager sitesManager) {
        checkNull(currentMonitorModelSiteStatus);

        final List<SiteStatusResponse> siteStatusResponseList = new ArrayList<>();

        // Output keeps input order. An aggregation whose site name the sites manager does not know
        // is skipped without logging. A known name that still yields a null site is skipped with a
        // warning. Two aggregations with the same site name produce two entries with the same site
        // id.
        for (final NxSiteStatusAggregation nxSiteStatusAggregation : currentMonitorModelSiteStatus) {
            final String siteName = nxSiteStatusAggregation.getSiteName();

            if (sitesManager.hasSiteByName(siteName)) {
                final Site site = sitesManager.getSiteByName(siteName);
                if (site != null) {
                    final String siteId = site.getId();

                    final SiteStatusResponse siteStatusResponse = new SiteStatusResponse(siteId,
                            nxSiteStatusAggregation.getStatus(),
                            nxSiteStatusAggregation.getState(),
                            nxSiteStatusAggregation.getStatusIndicators());
                    siteStatusResponseList.add(siteStatusResponse);
                } else {
                    LOGGER.warn("No site id found for '" + siteName + "'");
                }
            }
        }

        // An empty input list gives a wrapper around an empty list.
        return new SiteStatusResponses(siteStatusResponseList);
    }
}
