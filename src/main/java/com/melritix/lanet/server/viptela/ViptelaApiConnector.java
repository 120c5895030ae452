/*
 * Wraps a REST API under /dataservice behind typed calls that return model objects for devices,
 * interfaces, BFD and app-route statistics, alarms, route tables and policies. The constructor
 * creates one ViptelaHttpClient, logs it in, and shares it with every endpoint handler field, so
 * the connector must be built before any getter runs and closed afterwards to log out. Plain
 * endpoints go straight to a handler's processRequest. Paged endpoints go through one of two
 * private getBulk overloads, which keep requesting pages and concatenate the results. Time-window
 * queries format epoch milliseconds through one shared GMT formatter.
 */
package com.melritix.lanet.server.viptela;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.proxy.InternetProxyConfiguration;
import com.melritix.lanet.server.poller.vendorApiClient.ListEndpointHandler;
import com.melritix.lanet.server.poller.vendorApiClient.PagedListEndpointHandler;
import com.melritix.lanet.server.poller.vendorApiClient.PathParameterListEndpointHandler;
import com.melritix.lanet.server.poller.vendorApiClient.PathParameterObjectEndpointHandler;
import com.melritix.lanet.server.rest.HttpClient;
import com.melritix.lanet.server.viptela.apiModel.CloudOnrampStatisticsApiModel;
import com.melritix.lanet.server.viptela.apiModel.ViptelaApiAlarmModel;
import com.melritix.lanet.server.viptela.apiModel.ViptelaApiAppRouteStatisticsModel;
import com.melritix.lanet.server.viptela.apiModel.ViptelaApiDeviceBfdSummaryModel;
import com.melritix.lanet.server.viptela.apiModel.ViptelaApiDeviceModel;
import com.melritix.lanet.server.viptela.apiModel.ViptelaApiDeviceModelsModel;
import com.melritix.lanet.server.viptela.apiModel.ViptelaApiDeviceSlaClassModel;
import com.melritix.lanet.server.viptela.apiModel.ViptelaApiInterfaceModel;
import com.melritix.lanet.server.viptela.apiModel.ViptelaApiIpRouteEntryModel;
import com.melritix.lanet.server.viptela.apiModel.ViptelaApiPolicyDefintionModel;
import com.melritix.lanet.server.viptela.apiModel.ViptelaApiPolicyModel;
import com.melritix.lanet.server.viptela.apiModel.ViptelaApiRouteTableEntryModel;
import com.melritix.lanet.server.viptela.apiModel.ViptelaApiStatePageInfoModel;
import com.melritix.lanet.server.viptela.apiModel.ViptelaApiStatisticsPageInfoModel;
import com.melritix.lanet.server.viptela.apiModel.ViptelaApiWanInterfaceModel;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implements AutoCloseable so callers can use try-with-resources; close ends the session the
 * constructor opened. Every instance field is final and set once in the constructor.
 */
public class ViptelaApiConnector implements AutoCloseable {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The single HTTP client behind every handler below, so all of them share its authentication
     * state.
     */
    private final ViptelaHttpClient client;

    /**
     * Unpaged list handlers: each getter that uses one makes exactly one request per call and
     * returns that reply's list.
     */
    private final ListEndpointHandler<ViptelaApiDeviceModel> deviceHandler;
    private final ListEndpointHandler<ViptelaApiDeviceModelsModel> deviceModelHandler;

    /**
     * State endpoints page with a StatePageInfo model (cursor by end id) and statistics endpoints
     * with a StatisticsPageInfo model (cursor by scroll id); the page-info type decides which
     * getBulk overload a handler can be passed to.
     */
    private final PagedListEndpointHandler<ViptelaApiInterfaceModel, ViptelaApiStatePageInfoModel> vEdgeInterfaceHandler;
    private final PagedListEndpointHandler<ViptelaApiInterfaceModel, ViptelaApiStatePageInfoModel> cEdgeInterfaceHandler;
    private final PagedListEndpointHandler<ViptelaApiWanInterfaceModel, ViptelaApiStatePageInfoModel> wanInterfaceHandler;
    private final PagedListEndpointHandler<ViptelaApiAppRouteStatisticsModel, ViptelaApiStatisticsPageInfoModel> bfdBulkHandler;
    private final ListEndpointHandler<ViptelaApiDeviceBfdSummaryModel> deviceBfdSummaryHandler;
    private final ListEndpointHandler<ViptelaApiDeviceSlaClassModel> deviceSlaClassHandler;
    private final PagedListEndpointHandler<ViptelaApiAlarmModel, ViptelaApiStatisticsPageInfoModel> alarmsBulkHandler;
    /**
     * Path-parameter handlers substitute the supplied values into the placeholders of the URL
     * template given at construction.
     */
    private final PathParameterListEndpointHandler<ViptelaApiAlarmModel> alarmsDetailsHandler;
    private final ListEndpointHandler<ViptelaApiAlarmModel> activeAlarmsHandler;
    private final ListEndpointHandler<ViptelaApiRouteTableEntryModel> routeTableHandler;
    private final ListEndpointHandler<ViptelaApiIpRouteEntryModel> ipRoutesHandler;
    private final ListEndpointHandler<ViptelaApiPolicyModel> policyHandler;
    private final PathParameterListEndpointHandler<ViptelaApiPolicyDefintionModel> policyDefinitionHandler;
    /**
     * Object handlers read a single String from the "preview" key instead of a list; the second
     * one targets the path without the vsmart segment and is used only as a fallback.
     */
    private final PathParameterObjectEndpointHandler<String> policyPreviewHandler;
    private final PathParameterObjectEndpointHandler<String> policyPreviewHandlerOld;
    private final PagedListEndpointHandler<CloudOnrampStatisticsApiModel, ViptelaApiStatisticsPageInfoModel> onRampStatisticsHandler;

    /**
     * Passed as the response key to every list and paged handler, so all list results are read
     * from the same key of each reply.
     */
    private static final String RESPONSE_KEY = "data";
    /**
     * Passed only to the paged handlers, naming where their page-info object sits in each reply.
     */
    private static final String PAGE_RESPONSE_KEY = "pageInfo";
    private static final String START_DATE_PARAM_NAME = "startDate";
    private static final String END_DATE_PARAM_NAME = "endDate";
    private static final String TIME_ZONE_PARAM_NAME = "timeZone";
    private static final String STATE_STRING = "state";
    private static final String DEVICE_ID_PARAM_NAME = "deviceId";
    private static final String ROUTE_PROTOCOL_PARAM_NAME = "protocol";
    private static final String ROUTE_SOURCE_PROTOCOL_PARAM_NAME = "route-source-protocol";

    /**
     * Sent as the timeZone query parameter; it matches the zone set on TIME_FORMAT, so the zone
     * sent agrees with the zone the start and end strings were formatted in.
     */
    private static final String DEFAULT_TIME_ZONE = "GMT";
    private static final String BULK_LIMIT_PARAM_NAME = "count";
    private static final String START_ID_PARAM_NAME = "startId";
    private static final String SCROLL_ID_PARAM_NAME = "scrollId";
    /**
     * Page sizes are strings because all query parameters travel in a Map<String, String>; 500 is
     * used by every paged call except the BFD one.
     */
    private static final String DEFAULT_BULK_LIMIT = "500";
    /**
     * Only getBfdBulk uses this larger page size.
     */
    private static final String BFD_BULK_LIMIT = "1000";
    /**
     * One formatter shared by all instances and threads; SimpleDateFormat is not thread-safe, so
     * every use goes through formatTime, which synchronizes on it.
     */
    private static final SimpleDateFormat TIME_FORMAT = createTimeFormatter();

    /**
     * Builds the client, logs in, then creates the handlers from a fixed table of endpoint paths.
     * processName and the proxy configuration are only handed on to ViptelaHttpClient; main passes
     * null for the proxy configuration.
     */
    public ViptelaApiConnector(ViptelaConfiguration config, String processName, InternetProxyConfiguration internetProxyConfiguration) throws Exception {
        ValidationUtils.checkNull(config);
        ValidationUtils.checkEmptyString(processName);

        client = new ViptelaHttpClient(config, processName, internetProxyConfiguration);

        // Login happens before any handler exists, so the first getter call already runs on an
        // authenticated client; an exception here propagates out of the constructor and no
        // connector is returned.
        client.renewAuthentication();

        // Each handler gets the shared client, a path under /dataservice, the GET method, the key
        // to read and the model class that entries are mapped into.
        deviceHandler = new ListEndpointHandler<>(client, "/dataservice/device", HttpClient.RequestType.GET, RESPONSE_KEY, ViptelaApiDeviceModel.class);
        deviceModelHandler = new ListEndpointHandler<>(client, "/dataservice/device/models", HttpClient.RequestType.GET, RESPONSE_KEY, ViptelaApiDeviceModelsModel.class);
        // Paged handlers also take a display name, which the getBulk overloads log with each first
        // request, plus the page-info key and class.
        vEdgeInterfaceHandler = new PagedListEndpointHandler<>(client, "vEdge Interfaces", "/dataservice/data/device/state/Interface", HttpClient.RequestType.GET, RESPONSE_KEY, ViptelaApiInterfaceModel.class, PAGE_RESPONSE_KEY, ViptelaApiStatePageInfoModel.class);
        cEdgeInterfaceHandler = new PagedListEndpointHandler<>(client, "cEdge Interfaces", "/dataservice/data/device/state/CEdgeInterface", HttpClient.RequestType.GET, RESPONSE_KEY, ViptelaApiInterfaceModel.class, PAGE_RESPONSE_KEY, ViptelaApiStatePageInfoModel.class);
        wanInterfaceHandler = new PagedListEndpointHandler<>(client, "WanInterfaces", "/dataservice/data/device/state/ControlWanInterface", HttpClient.RequestType.GET, RESPONSE_KEY, ViptelaApiWanInterfaceModel.class, PAGE_RESPONSE_KEY, ViptelaApiStatePageInfoModel.class);
        bfdBulkHandler = new PagedListEndpointHandler<>(client, "BFD", "/dataservice/data/device/statistics/approutestatsstatistics", HttpClient.RequestType.GET, RESPONSE_KEY, ViptelaApiAppRouteStatisticsModel.class, PAGE_RESPONSE_KEY, ViptelaApiStatisticsPageInfoModel.class);
        deviceBfdSummaryHandler = new ListEndpointHandler<>(client, "/dataservice/device/bfd/summary", HttpClient.RequestType.GET, RESPONSE_KEY, ViptelaApiDeviceBfdSummaryModel.class);
        deviceSlaClassHandler = new ListEndpointHandler<>(client, "/dataservice/device/app-route/sla-class", HttpClient.RequestType.GET, RESPONSE_KEY, ViptelaApiDeviceSlaClassModel.class);
        routeTableHandler = new ListEndpointHandler<>(client, "/dataservice/device/ip/routetable", HttpClient.RequestType.GET, RESPONSE_KEY, ViptelaApiRouteTableEntryModel.class);
        ipRoutesHandler = new ListEndpointHandler<>(client, "/dataservice/device/ip/ipRoutes", HttpClient.RequestType.GET, RESPONSE_KEY, ViptelaApiIpRouteEntryModel.class);
        alarmsBulkHandler = new PagedListEndpointHandler<>(client, "ALARM", "/dataservice/data/device/statistics/alarm", HttpClient.RequestType.GET, RESPONSE_KEY, ViptelaApiAlarmModel.class, PAGE_RESPONSE_KEY, ViptelaApiStatisticsPageInfoModel.class);
        // The single placeholder "{uuid}" is filled from the one-element value list that
        // getAlarmDetails passes.
        alarmsDetailsHandler = new PathParameterListEndpointHandler<>(client, "/dataservice/alarms/uuid/{uuid}", Collections.singletonList("{uuid}"), HttpClient.RequestType.GET, RESPONSE_KEY, ViptelaApiAlarmModel.class);
        activeAlarmsHandler = new ListEndpointHandler<>(client, "/dataservice/alarms", HttpClient.RequestType.GET, RESPONSE_KEY, ViptelaApiAlarmModel.class);
        policyHandler = new ListEndpointHandler<>(client, "/dataservice/template/policy/vsmart", HttpClient.RequestType.GET, RESPONSE_KEY, ViptelaApiPolicyModel.class);
        policyDefinitionHandler = new PathParameterListEndpointHandler<>(client, "/dataservice/template/policy/definition/{type}", Collections.singletonList("{type}"), HttpClient.RequestType.GET, RESPONSE_KEY, ViptelaApiPolicyDefintionModel.class);
        // Both preview handlers read the "preview" field as a String; getPolicyPreview tries this
        // one first.
        policyPreviewHandler = new PathParameterObjectEndpointHandler<>(client, "/dataservice/template/policy/assembly/vsmart/{policyId}", Collections.singletonList("{policyId}"), HttpClient.RequestType.GET, "preview", String.class);
        policyPreviewHandlerOld = new PathParameterObjectEndpointHandler<>(client, "/dataservice/template/policy/assembly/{policyId}", Collections.singletonList("{policyId}"), HttpClient.RequestType.GET, "preview", String.class);
        onRampStatisticsHandler = new PagedListEndpointHandler<>(client, "Cloud onRamp Statistics", "/dataservice/data/device/statistics/cloudxstatistics", HttpClient.RequestType.GET, RESPONSE_KEY, CloudOnrampStatisticsApiModel.class, PAGE_RESPONSE_KEY, ViptelaApiStatisticsPageInfoModel.class);
    }

    /**
     * One unpaged GET; the result is whatever the handler maps from the response key.
     */
    public List<ViptelaApiDeviceModel> getDevices() {
        return deviceHandler.processRequest();
    }

    public List<ViptelaApiDeviceModelsModel> getDeviceModels() {
        return deviceModelHandler.processRequest();
    }

    /**
     * Merges two paged sources into one list: vEdge interface state first, then cEdge, both mapped
     * into ViptelaApiInterfaceModel. Each source is paged to completion at 500 entries per page
     * before the next starts, so a call makes at least two requests.
     */
    public List<ViptelaApiInterfaceModel> getInterfaces() {

        List<ViptelaApiInterfaceModel> interfaceModels = new ArrayList<>();
        interfaceModels.addAll(getBulk(vEdgeInterfaceHandler, DEFAULT_BULK_LIMIT));
        interfaceModels.addAll(getBulk(cEdgeInterfaceHandler, DEFAULT_BULK_LIMIT));
        return interfaceModels;
    }

    /**
     * Sends deviceId as a query parameter and passes null as the handler's second argument, as
     * every query-parameter call in this class does.
     */
    public List<ViptelaApiDeviceSlaClassModel> getSlaClasses(String deviceId) {
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put(DEVICE_ID_PARAM_NAME, deviceId);
        return deviceSlaClassHandler.processRequest(queryParams, null);
    }

    /**
     * Returns only the first summary entry for the device, or null when the reply list is empty,
     * so callers must handle a null result.
     */
    public ViptelaApiDeviceBfdSummaryModel getBfdSummary(String deviceId) {
        ValidationUtils.checkNull(deviceId);
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put(DEVICE_ID_PARAM_NAME, deviceId);
        List<ViptelaApiDeviceBfdSummaryModel> results = deviceBfdSummaryHandler.processRequest(queryParams, null);
        if (!results.isEmpty()) {
            return results.get(0);
        }
        return null;
    }

    /**
     * Statistics over a window given in epoch milliseconds, fetched 1000 records per page and
     * concatenated across all scroll pages.
     */
    public List<ViptelaApiAppRouteStatisticsModel> getBfdBulk(long startTime, long endTime) {
        return getBulk(startTime, endTime, bfdBulkHandler, BFD_BULK_LIMIT);
    }

    public List<ViptelaApiWanInterfaceModel> getWanInterfaces() {
        return getBulk(wanInterfaceHandler, DEFAULT_BULK_LIMIT);
    }

    /**
     * Same window-and-scroll path as getBfdBulk, with the default page size of 500.
     */
    public List<ViptelaApiAlarmModel> getAlarmsBulk(long startTime, long endTime) {
        return getBulk(startTime, endTime, alarmsBulkHandler, DEFAULT_BULK_LIMIT);
    }

    /**
     * The uuid goes into the URL path rather than the query string; the whole list the endpoint
     * returns for it is passed back.
     */
    public List<ViptelaApiAlarmModel> getAlarmDetails(String uuid) {
        ValidationUtils.checkNull(uuid);
        return alarmsDetailsHandler.processRequest(Collections.singletonList(uuid));
    }

    /**
     * Cloud onRamp statistics for a time window, paged by scroll id at the default size of 500,
     * like the alarm bulk call.
     */
    public List<CloudOnrampStatisticsApiModel> getCloudOnrampStatisticsBulk(long startTime, long endTime) {
        return getBulk(startTime, endTime, onRampStatisticsHandler, DEFAULT_BULK_LIMIT);
    }

    /**
     * Scroll-id paging for statistics endpoints. The first request carries the window, time zone
     * and page size; each later request carries only the scroll id from the previous page's info.
     * Pages are appended in arrival order, and the loop ends as soon as a reply has no page info,
     * no scroll id, or hasMoreData false.
     */
    private static <T> List<T> getBulk(long startTime, long endTime, PagedListEndpointHandler<T, ViptelaApiStatisticsPageInfoModel> apiHandler, String bulkBatchSize) {
        ValidationUtils.checkNull(apiHandler);
        List<T> fullList = new ArrayList<>();
        Map<String, String> queryParams = new HashMap<>();
        // Epoch milliseconds become second-precision GMT strings; for example startTime 1500
        // formats as "1970-01-01T00:00:01", so the millisecond part is dropped.
        queryParams.put(START_DATE_PARAM_NAME, formatTime(new Date(startTime)));
        queryParams.put(END_DATE_PARAM_NAME, formatTime(new Date(endTime)));
        queryParams.put(TIME_ZONE_PARAM_NAME, DEFAULT_TIME_ZONE);
        queryParams.put(BULK_LIMIT_PARAM_NAME, bulkBatchSize);
        LOGGER.info("{} Api Call: {}", apiHandler.getName(), queryParams);
        Pair<List<T>, ViptelaApiStatisticsPageInfoModel> response = apiHandler.processRequest(queryParams, null);
        List<T> first = response.getFirst();
        // A page without a list adds nothing but does not stop paging; only the page info decides
        // whether another request follows.
        if (first != null) {
            fullList.addAll(first);
        }


        ViptelaApiStatisticsPageInfoModel pageInfo = response.getSecond();
        // If the first reply reports hasMoreData with a scroll id, a second request is sent with
        // scrollId alone; if that reply reports hasMoreData false, both pages are returned
        // together and no third request is made.
        while (pageInfo != null && pageInfo.getScrollId() != null && pageInfo.getHasMoreData()) {
            // follow-up pages are requested by scroll id only
            queryParams = new HashMap<>();
            queryParams.put(SCROLL_ID_PARAM_NAME, pageInfo.getScrollId());
            response = apiHandler.processRequest(queryParams, null);
            first = response.getFirst();
            if (first != null) {
                fullList.addAll(first);
            }
            pageInfo = response.getSecond();
        }

        return fullList;
    }

    /**
     * All active alarms in a single unpaged request, whenever they were raised.
     */
    public List<ViptelaApiAlarmModel> getAllActiveAlarms() {
        return getAllActiveAlarmsInternal(activeAlarmsHandler);
    }

    /**
     * The window runs from epoch zero, formatted as "1970-01-01T00:00:00", to the current time,
     * and state=active is added; there is no paging, so the result is whatever one reply returns.
     */
    private static List<ViptelaApiAlarmModel> getAllActiveAlarmsInternal(ListEndpointHandler<ViptelaApiAlarmModel> apiHandler) {
        ValidationUtils.checkNull(apiHandler);
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put(START_DATE_PARAM_NAME, formatTime(new Date(0)));
        queryParams.put(END_DATE_PARAM_NAME, formatTime(new Date(System.currentTimeMillis())));
        queryParams.put(TIME_ZONE_PARAM_NAME, DEFAULT_TIME_ZONE);
        queryParams.put(STATE_STRING, "active");
        LOGGER.info("{} Api Call: {}", apiHandler.toString(), queryParams);
        return apiHandler.processRequest(queryParams, null);
    }

    /**
     * Cursor paging for state endpoints, picked by overload resolution when the handler's
     * page-info type is ViptelaApiStatePageInfoModel. Unlike the statistics overload, the page
     * size is resent with every request and no time window is sent.
     */
    private static <T> List<T> getBulk(PagedListEndpointHandler<T, ViptelaApiStatePageInfoModel> apiHandler,
                                       String bulkBatchSize) {

        ValidationUtils.checkNull(apiHandler);
        ValidationUtils.checkNull(bulkBatchSize);
        List<T> fullList = new ArrayList<>();
        Map<String, String> queryParams = new HashMap<>();
        // The first request has no startId, so the first page starts at the beginning of the data.
        queryParams.put(BULK_LIMIT_PARAM_NAME, bulkBatchSize);
        LOGGER.info("{} Api Call: {}", apiHandler.getName(), queryParams);
        Pair<List<T>, ViptelaApiStatePageInfoModel> response = apiHandler.processRequest(queryParams, null);
        List<T> first = response.getFirst();
        if (first != null) {
            fullList.addAll(first);
        }


        ViptelaApiStatePageInfoModel pageInfo = response.getSecond();
        // Continues while the previous reply says more entries exist and names an end id; if
        // either is missing, the results so far are returned. Example: a first page of 500 ending
        // at id E leads to a request with count=500 and startId=E, and so on until moreEntries is
        // false.
        while (pageInfo != null && pageInfo.getMoreEntries() && pageInfo.getEndId() != null) {
            // continue from the last id of the previous page
            queryParams = new HashMap<>();
            queryParams.put(BULK_LIMIT_PARAM_NAME, bulkBatchSize);
            queryParams.put(START_ID_PARAM_NAME, pageInfo.getEndId());
            response = apiHandler.processRequest(queryParams, null);
            first = response.getFirst();
            if (first != null) {
                fullList.addAll(first);
            }
            pageInfo = response.getSecond();
        }

        return fullList;
    }

    /**
     * The device's full route table, with no protocol filter, in a single request.
     */
    public List<ViptelaApiRouteTableEntryModel> getRouteTable(String deviceId) {
        ValidationUtils.checkNull(deviceId);
        Map<String, String> params = new HashMap<>();
        params.put(DEVICE_ID_PARAM_NAME, deviceId);
        return routeTableHandler.processRequest(params, null);
    }

    /**
     * One request per listed protocol, results concatenated in list order; an empty protocol list
     * sends no request and returns an empty list. Duplicate protocols are fetched and added twice.
     */
    public List<ViptelaApiRouteTableEntryModel> getRouteTableForProtocols(String deviceId, List<String> protocols) {
        ValidationUtils.checkNull(deviceId);
        ValidationUtils.checkNull(protocols);
        List<ViptelaApiRouteTableEntryModel> allRoutes = new ArrayList<>();
        Map<String, String> params = new HashMap<>();
        params.put(DEVICE_ID_PARAM_NAME, deviceId);
        // The params map is reused; each put replaces the previous protocol value while deviceId
        // stays.
        for (String protocol : protocols) {
            params.put(ROUTE_PROTOCOL_PARAM_NAME, protocol);
            List<ViptelaApiRouteTableEntryModel> entries = routeTableHandler.processRequest(params, null);
            // A null list for one protocol is skipped, and the remaining protocols are still
            // queried.
            if (entries != null) {
                allRoutes.addAll(entries);
            }
        }
        return allRoutes;
    }

    /**
     * This and the next three methods differ only in the fixed protocol value sent with deviceId:
     * "ospf", "connected", "static" or "bgp".
     */
    public List<ViptelaApiRouteTableEntryModel> getOspfRouteTable(String deviceId) {
        ValidationUtils.checkNull(deviceId);
        Map<String, String> params = new HashMap<>();
        params.put(DEVICE_ID_PARAM_NAME, deviceId);
        params.put(ROUTE_PROTOCOL_PARAM_NAME, "ospf");
        return routeTableHandler.processRequest(params, null);
    }

    public List<ViptelaApiRouteTableEntryModel> getConnectedRouteTable(String deviceId) {
        ValidationUtils.checkNull(deviceId);
        Map<String, String> params = new HashMap<>();
        params.put(DEVICE_ID_PARAM_NAME, deviceId);
        params.put(ROUTE_PROTOCOL_PARAM_NAME, "connected");
        return routeTableHandler.processRequest(params, null);
    }

    public List<ViptelaApiRouteTableEntryModel> getStaticRouteTable(String deviceId) {
        ValidationUtils.checkNull(deviceId);
        Map<String, String> params = new HashMap<>();
        params.put(DEVICE_ID_PARAM_NAME, deviceId);
        params.put(ROUTE_PROTOCOL_PARAM_NAME, "static");
        return routeTableHandler.processRequest(params, null);
    }

    public List<ViptelaApiRouteTableEntryModel> getBgpRouteTable(String deviceId) {
        ValidationUtils.checkNull(deviceId);
        Map<String, String> params = new HashMap<>();
        params.put(DEVICE_ID_PARAM_NAME, deviceId);
        params.put(ROUTE_PROTOCOL_PARAM_NAME, "bgp");
        return routeTableHandler.processRequest(params, null);
    }

    /**
     * IP routes come from a different endpoint and model type than the route-table calls above.
     */
    public List<ViptelaApiIpRouteEntryModel> getIpRoutes(String deviceId) {
        ValidationUtils.checkNull(deviceId);
        Map<String, String> params = new HashMap<>();
        params.put(DEVICE_ID_PARAM_NAME, deviceId);
        return ipRoutesHandler.processRequest(params, null);
    }

    /**
     * Same loop as getRouteTableForProtocols, but the filter goes in route-source-protocol instead
     * of protocol.
     */
    public List<ViptelaApiIpRouteEntryModel> getIpRoutesForProtocols(String deviceId, List<String> protocols) {
        ValidationUtils.checkNull(deviceId);
        ValidationUtils.checkNull(protocols);
        List<ViptelaApiIpRouteEntryModel> allRoutes = new ArrayList<>();
        Map<String, String> params = new HashMap<>();
        params.put(DEVICE_ID_PARAM_NAME, deviceId);
        for (String protocol : protocols) {
            params.put(ROUTE_SOURCE_PROTOCOL_PARAM_NAME, protocol);
            List<ViptelaApiIpRouteEntryModel> entries = ipRoutesHandler.processRequest(params, null);
            if (entries != null) {
                allRoutes.addAll(entries);
            }
        }
        return allRoutes;
    }

    /**
     * Policies from the vsmart template endpoint, in one unpaged request.
     */
    public List<ViptelaApiPolicyModel> getPolicies() {
        return policyHandler.processRequest();
    }

    /**
     * The type string fills the {type} path segment, so each policy type needs its own call.
     */
    public List<ViptelaApiPolicyDefintionModel> getPolicyDefinitions(String type) {
        ValidationUtils.checkNull(type);
        return policyDefinitionHandler.processRequest(Collections.singletonList(type));
    }

    /**
     * Tries the vsmart assembly path first and the path without vsmart second; the result is null
     * only when both return null, and the second request is made only when the first gives null.
     */
    public String getPolicyPreview(String policyId) {
        ValidationUtils.checkNull(policyId);
        String result = policyPreviewHandler.processRequest(Collections.singletonList(policyId));
        if (result == null) {
            // fall back to the older endpoint when the vsmart one returns nothing
            result = policyPreviewHandlerOld.processRequest(Collections.singletonList(policyId));
        }
        return result;
    }

    /**
     * Every date string in this class is built under this lock, so calls from different threads
     * never use the formatter's mutable state at the same time.
     */
    private static String formatTime(Date date) {
        synchronized (TIME_FORMAT) {
            return TIME_FORMAT.format(date);
        }
    }

    /**
     * The pattern has no zone suffix and no milliseconds; setting GMT on the formatter makes the
     * output independent of the JVM's default time zone.
     */
    private static SimpleDateFormat createTimeFormatter() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    /**
     * Logs the shared client out, ending the session opened by the constructor; the
     * try-with-resources blocks in main call it automatically.
     */
    @Override
    public void close() throws Exception {
        client.logout();
    }

    /**
     * Manual run against two hosts in sequence. The first session prints devices with their BFD
     * summary and SLA classes, five route-table views per device, interfaces, WAN interfaces,
     * policies and ten minutes of app-route statistics; the second prints sixty minutes of Cloud
     * onRamp statistics. Each try block closes its connector before the next begins.
     */
    public static void main(String[] args) throws Exception {
        try (ViptelaApiConnector viptelaApiConnector = new ViptelaApiConnector(new ViptelaConfiguration("10.1.2.151", "admin", "<password>".toCharArray()), "Viptela API Connector main", null)) {

            List<ViptelaApiDeviceModel> devices = viptelaApiConnector.getDevices();
            for (ViptelaApiDeviceModel device : devices) {
                System.out.println(device);
                System.out.print("\t\t ========= BFD Summary : ");
                System.out.println(viptelaApiConnector.getBfdSummary(device.getDeviceId()));
                System.out.print("\t\t ========= Sla Class : ");
                System.out.println(viptelaApiConnector.getSlaClasses(device.getDeviceId()));
            }

            System.out.println(" ============ Route Tables ...");
            // A second pass over the same device list, so route tables are printed only after
            // every device's summary and SLA classes.
            for (ViptelaApiDeviceModel device : devices) {
                //get route tables
                List<ViptelaApiRouteTableEntryModel> routeTableEntryModels = viptelaApiConnector.getRouteTable(device.getDeviceId());
                System.out.println("Route table for: " + device.getDeviceId());
                for (ViptelaApiRouteTableEntryModel routeTableEntryModel : routeTableEntryModels) {
                    System.out.println("\t" + routeTableEntryModel);
                }

                routeTableEntryModels = viptelaApiConnector.getBgpRouteTable(device.getDeviceId());
                System.out.println("BGP Route table for: " + device.getDeviceId());
                for (ViptelaApiRouteTableEntryModel routeTableEntryModel : routeTableEntryModels) {
                    System.out.println("\t" + routeTableEntryModel);
                }
                routeTableEntryModels = viptelaApiConnector.getOspfRouteTable(device.getDeviceId());
                System.out.println("OSPF Route table for: " + device.getDeviceId());
                for (ViptelaApiRouteTableEntryModel routeTableEntryModel : routeTableEntryModels) {
                    System.out.println("\t" + routeTableEntryModel);
                }
                routeTableEntryModels = viptelaApiConnector.getStaticRouteTable(device.getDeviceId());
                System.out.println("STATIC Route table for: " + device.getDeviceId());
                for (ViptelaApiRouteTableEntryModel routeTableEntryModel : routeTableEntryModels) {
                    System.out.println("\t" + routeTableEntryModel);
                }

                routeTableEntryModels = viptelaApiConnector.getConnectedRouteTable(device.getDeviceId());
                System.out.println("CONNECTED Route table for: " + device.getDeviceId());
                for (ViptelaApiRouteTableEntryModel routeTableEntryModel : routeTableEntryModels) {
                    System.out.println("\t" + routeTableEntryModel);
                }
            }

            System.out.println(" ============ VEdge Interfaces...");
            // The list holds both vEdge and cEdge interfaces, because getInterfaces merges the two
            // sources.
            List<ViptelaApiInterfaceModel> vEdgeInterfaces = new ArrayList<>(viptelaApiConnector.getInterfaces());
            for (ViptelaApiInterfaceModel interfaceModel : vEdgeInterfaces) {
                System.out.println(interfaceModel);
            }

            System.out.println(" ============ WAN Interfaces...");
            List<ViptelaApiWanInterfaceModel> wanInterfaces = viptelaApiConnector.getWanInterfaces();
            for (ViptelaApiWanInterfaceModel wanInterfaceModel : wanInterfaces) {
                System.out.println(wanInterfaceModel);
            }

            System.out.println(" ============ Policies...");
            List<ViptelaApiPolicyModel> policies = viptelaApiConnector.getPolicies();
            for (ViptelaApiPolicyModel policyModel : policies) {
                System.out.println(policyModel);
            }

            System.out.println("BFD Bulk App Route Statistics....");
            long endTime = System.currentTimeMillis();
            // The window is the last ten minutes, endTime minus 600000 ms; for example endTime
            // 1,000,000 gives startTime 400,000.
            long startTime = endTime - Duration.ofMinutes(10).toMillis();
            List<ViptelaApiAppRouteStatisticsModel> bfds = viptelaApiConnector.getBfdBulk(startTime, endTime);

            // group statistics by source/destination IP pair
            Map<Pair<String, String>, List<ViptelaApiAppRouteStatisticsModel>> resultMap = new HashMap<>();
            // The first print pass shows records in the order the paged replies delivered them,
            // before any sorting.
            System.out.println("natural order start.");
            for (ViptelaApiAppRouteStatisticsModel bfd : bfds) {
                System.out.printf("%s -> %s, entry time: %s : %s, cycle time: %s : %s",
                        bfd.getSrcIp(),
                        bfd.getDstIp(),
                        new Date(bfd.getEntryTime()),
                        bfd.getEntryTime(),
                        new Date(bfd.getStatCycleTime()),
                        bfd.getStatCycleTime());
                System.out.println();
                ImmutablePair<String, String> key = new ImmutablePair<>(bfd.getSrcIp(), bfd.getDstIp());
                List<ViptelaApiAppRouteStatisticsModel> models = resultMap.computeIfAbsent(key, k -> new ArrayList<>());
                models.add(bfd);
            }
            System.out.println("natural order end.");
            // Each group is sorted in place by entry time, so the second pass prints each pair
            // chronologically; the order of the groups themselves follows HashMap iteration and is
            // unspecified.
            for (Map.Entry<Pair<String, String>, List<ViptelaApiAppRouteStatisticsModel>> entry : resultMap.entrySet()) {
                entry.getValue().sort(Comparator.comparing(ViptelaApiAppRouteStatisticsModel::getEntryTime));
            }

            for (Map.Entry<Pair<String, String>, List<ViptelaApiAppRouteStatisticsModel>> entry : resultMap.entrySet()) {
                List<ViptelaApiAppRouteStatisticsModel> value = entry.getValue();

                for (ViptelaApiAppRouteStatisticsModel model : value) {
                    System.out.printf("%s -> %s, entry time: %s : %s, cycle time: %s : %s",
                            model.getSrcIp(),
                            model.getDstIp(),
                            new Date(model.getEntryTime()),
                            model.getEntryTime(),
                            new Date(model.getStatCycleTime()),
                            model.getStatCycleTime());
                    System.out.println();
                }
            }
        }

        // A separate connector with its own login, opened only after the first one has been closed
        // by its try block.
        try (ViptelaApiConnector viptelaApiConnector = new ViptelaApiConnector(new ViptelaConfiguration("203.0.113.28", "admin", "<password>".toCharArray()), "Viptela API Connector main", null)) {
            long now = Instant.now().toEpochMilli();
            // Both ends of the sixty-minute window come from the single clock reading in now.
            List<CloudOnrampStatisticsApiModel> cloudOnrampStatisticsBulk = viptelaApiConnector.getCloudOnrampStatisticsBulk(now - Duration.ofMinutes(60).toMillis(), now);
            cloudOnrampStatisticsBulk.forEach(System.out::println);
        }
    }
}
