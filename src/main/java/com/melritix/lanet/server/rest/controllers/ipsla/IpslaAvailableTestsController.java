/*
 * Serves a GET endpoint at /ipsla/availableTests that lists IP SLA test info per device for a
 * caller-supplied time range. The handler first validates the epoch-millisecond parameters, then
 * resolves the device serials the logged-in user may view. It narrows those to any serials named
 * in the request, rejecting any the user cannot view. It then fetches a serial-to-info map for a
 * custom range from the remote report service, drops entries outside the allowed serials, and
 * flattens each serial and info pair into one response item. The runtime supplies the services,
 * URI info and security context through the injected fields.
 */
package com.melritix.lanet.server.rest.controllers.ipsla;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.user.UserDeviceUtils;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaInfoDto;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaInfoPair;
import com.melritix.lanet.commons.remote.service.IpslaReportService;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.rest.ApiUtils;
import com.melritix.lanet.server.rest.controllers.AuthenticatedController;
import com.melritix.lanet.server.rest.responses.ipsla.IpslaTestInfoDeviceMapResponse;
import com.melritix.lanet.server.rest.responses.ipsla.IpslaTestInfoResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;

@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Path("/ipsla")
@Api(value = "/ipsla", description = "Information about the ipsla tests within a given time range")
public class IpslaAvailableTestsController extends AuthenticatedController {

    /**
     * Holds every IpSla.Type constant, in declaration order, as an immutable list built once per
     * class load.
     */
    private static final ImmutableList<IpSla.Type> IPSLA_TYPE_LIST = CollectionUtils.toImmutableList(IpSla.Type.values());

    /**
     * The JAX-RS runtime injects the context fields below; uriInfo is passed to each REST error
     * this class builds.
     */
    @Context
    private UriInfo uriInfo;

    @Context
    private RemoteServerServices remoteServerServices;

    @Context
    private UserAccountManager userAccountManager;

    @Context
    private HistoricalDeviceInfoService historicalDeviceInfoService;

    @Context
    private SdfConfigManager configManager;

    /**
     * The username read from this context decides which device serials the caller may see.
     */
    @Context
    private SecurityContext securityContext;

    /**
     * Both times are required epoch milliseconds; deviceSerial may repeat and, when absent or
     * empty, defaults to all viewable serials. Example: if the user can view A and B,
     * deviceSerial=A returns only A's tests, while deviceSerial=A&deviceSerial=C fails with 400
     * because C is not viewable.
     */
    @GET
    @Path("availableTests")
    @ApiOperation("Gets the available tests on all devices within a given time-range")
    public IpslaTestInfoDeviceMapResponse getTestsInTimeRange(@QueryParam("startTime") @ApiParam(value = "start time to query for", required = true) Long startTimeEpochMillis,
                                                              @QueryParam("endTime") @ApiParam(value = "end time to query for", required = true) Long endTimeEpochMillis,
                                                              @QueryParam("deviceSerial") @ApiParam(value = "An optional, repeatable parameter to specify the device serials to query for", required = false)
                                                              List<String> deviceSerialsStrings) {

        // Validation runs before the Date constructors, which would throw on unboxing a null Long.
        validateTimeParameters(startTimeEpochMillis, endTimeEpochMillis);

        Date startDate = new Date(startTimeEpochMillis);
        Date endDate = new Date(endTimeEpochMillis);

        // Fails with 401 before any report service call when no username is present.
        Set<DeviceSerial> viewableSerials = getViewableSerialsForUser();
        // Holds the user's viewable serials when no deviceSerial parameter is given, so the result
        // is always narrowed to them below.
        Set<DeviceSerial> deviceSerials = viewableSerials;
        if (deviceSerialsStrings != null && !deviceSerialsStrings.isEmpty()) {
            // Collecting into a set collapses repeated serials, so A given twice is checked and
            // kept once.
            deviceSerials = deviceSerialsStrings.stream().map(DeviceSerial::new).collect(Collectors.toSet());

            if (!viewableSerials.containsAll(deviceSerials)) {
                throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Invalid device serial in query parameter", uriInfo);
            }
        }

        // Fetches tests for every device in the range; narrowing to the allowed serials happens
        // only afterwards.
        Map<DeviceSerial, Collection<IpslaInfoPair>> ipslaTestInfoMap = getIpslaTestInfoMap(startDate, endDate);

        // Removes entries from the map the report service returned, through its key set. An empty
        // deviceSerials set leaves no entries, because the user can view no devices.
        ipslaTestInfoMap.keySet().retainAll(deviceSerials);

        return new IpslaTestInfoDeviceMapResponse(startDate, endDate, convertIpslaTestInfoMapToResponse(ipslaTestInfoMap));
    }

    private Map<DeviceSerial, Collection<IpslaInfoPair>> getIpslaTestInfoMap(Date startDate, Date endDate) {
        ValidationUtils.checkAllNull(startDate, endDate);

        IpslaReportService ipslaReportService = remoteServerServices.getIpslaReportService();

        IpslaInfoDto ipslaInfoDto = ipslaReportService.getCurrentTestInfo(ReportRange.CUSTOM, startDate, endDate);

        // The caller calls retainAll on this map's key set, so the returned map must support
        // removal.
        return ipslaInfoDto.getSerialToInfos();
    }

    /**
     * Both times must be non-null and non-negative, and start may equal end. Example: 1000 and
     * 1000 passes, while 2000 and 1000 fails with 400.
     */
    private void validateTimeParameters(Long startTimeEpochMillis, Long endTimeEpochMillis) {
        if (startTimeEpochMillis == null || startTimeEpochMillis < 0) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "startTime must be specified and valid", uriInfo);
        }
        if (endTimeEpochMillis == null || endTimeEpochMillis < 0) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "endTime must be specified valid", uriInfo);
        }
        if (startTimeEpochMillis > endTimeEpochMillis) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "startTime must be less than or equal to endTime", uriInfo);
        }
    }

    private Set<DeviceSerial> getViewableSerialsForUser() {
        String username = getUsernameOrNull(securityContext);
        if (username == null) {
            throw ApiUtils.createRestApiException(Response.Status.UNAUTHORIZED, "Username not found or logged in", uriInfo);
        }
        return UserDeviceUtils.getViewableDeviceSerials(userAccountManager, historicalDeviceInfoService, configManager, username,
                false);
    }

    /**
     * Emits one response item per info pair, so a device with three pairs yields three items and a
     * device with an empty collection yields none; the order follows the map's iteration order.
     */
    private static List<IpslaTestInfoResponse> convertIpslaTestInfoMapToResponse(Map<DeviceSerial, Collection<IpslaInfoPair>>
                                                                                         deviceSerialToIpslaInfoMap) {
        ValidationUtils.checkNull(deviceSerialToIpslaInfoMap);
        List<IpslaTestInfoResponse> responseList = new ArrayList<>();

        for (Map.Entry<DeviceSerial, Collection<IpslaInfoPair>> entry : deviceSerialToIpslaInfoMap.entrySet()) {
            DeviceSerial deviceSerial = entry.getKey();
            Collection<IpslaInfoPair> testInfos = entry.getValue();

            for (IpslaInfoPair ipslaInfoPair : testInfos) {
                responseList.add(new IpslaTestInfoResponse(deviceSerial, ipslaInfoPair));
            }
        }

        return responseList;
    }

}
