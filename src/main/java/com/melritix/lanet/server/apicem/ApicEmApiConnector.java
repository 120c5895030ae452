/*
 * Wraps an HTTP client built from the connection and proxy settings and turns REST endpoints into
 * typed Java lists. Most public methods build a ListEndpointHandler from the shared client, an
 * endpoint path, a request type, the JSON key that holds the list and a model class, then add
 * query parameters or a body and return the parsed list. Devices and interfaces are fetched page
 * by page; the other endpoints use a single request. getSubnetToVnNameMap fetches IP pools and
 * segments and joins them by pool id, mapping each pool's IPv4 range to a VN name cut from its
 * segment's name.
 */
package com.melritix.lanet.server.apicem;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.server.apicem.apicemmodels.ApicEmPolicy;
import com.melritix.lanet.server.apicem.apicemmodels.DnaCDeviceHealth;
import com.melritix.lanet.server.apicem.apicemmodels.DnaCIssue;
import com.melritix.lanet.server.apicem.apicemmodels.DnaCSiteHealth;
import com.melritix.lanet.server.apicem.apicemmodels.DnacNetworkDevice;
import com.melritix.lanet.server.apicem.apicemmodels.DnacNetworkDeviceInterface;
import com.melritix.lanet.server.core.proxy.InternetProxyConfiguration;
import com.melritix.lanet.server.core.sdaccess.ScalableGroup;
import com.melritix.lanet.server.dnac.dnacmodels.DnacApplication;
import com.melritix.lanet.server.dnac.dnacmodels.DnacDeviceNode;
import com.melritix.lanet.server.dnac.dnacmodels.DnacSite;
import com.melritix.lanet.server.dnac.dnacmodels.DnacSiteIpPool;
import com.melritix.lanet.server.poller.vendorApiClient.ApiHttpUtils;
import com.melritix.lanet.server.poller.vendorApiClient.ListEndpointHandler;
import com.melritix.lanet.server.rest.HttpClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ApicEmApiConnector {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * JSON key that holds the result list for most endpoints; the topology endpoints use the two
     * keys below instead.
     */
    public static final String RESPONSE_KEY = "response";
    private static final String NODES_RESPONSE_KEY = "nodes";
    private static final String SITES_RESPONSE_KEY = "sites";
    private static final String DEVICE_HEALTH_PARAM = "deviceHealth";
    private static final String SCOPE_KEY = "scope";
    private static final String GLOBAL_PARAM = "global";
    private static final String START_TIME_KEY = "startTime";
    private static final String END_TIME_KEY = "endTime";
    private static final String TIMESTAMP_KEY = "timestamp";
    private static final String FIELDS_KEY = "fields";
    private static final String ENTITY_NAME = "entityName";
    private static final String ENTITY_ID = "entityId";
    private static final String MANAGEMENT_IP_ADDR = "managementIpAddr";
    /**
     * Segment names are split on this delimiter and the piece at VN_NAME_INDEX is the VN name, so
     * "x-Campus-y" yields "Campus".
     */
    private static final String VN_NAME_DELIMETER = "-";
    private static final String SITE_ID_QUERY_PARAM = "siteId";

    private static final String NODE_TYPE = "nodeType";
    private static final String DEVICE = "device";

    public static final String SITE_TYPE = "area";

    private static final int VN_NAME_INDEX = 1;

    public static final String DNAC_AUTHENTICATION_ENDPOINT = "/dna/system/api/v1/auth/token";
    private static final String DNAC_NETWORK_DEVICES_ENDPOINT = "/dna/intent/api/v1/network-device";
    private static final String DNAC_NETWORK_INTERFACES_ENDPOINT = "/dna/intent/api/v1/interface";
    private static final String DNAC_SITE_IP_POOL_GROUP_ENDPOINT = "/api/v2/ippool/group";
    private static final String DNAC_APPLICATIONS_ENDPOINT = "/dna/intent/api/v1/applications";
    private static final String DNAC_POLOCIES_ENDPOINT = "/api/v1/policy";
    private static final String DNAC_SITES_ENDPOINT = "/dna/intent/api/v1/topology/site-topology";
    private static final String DNAC_DEVICE_NODES_ENDPOINT = "/dna/intent/api/v1/topology/physical-topology";
    private static final String DNAC_DEVICE_HEALTH_ENDPOINT = "/api/assurance/v1/network-device";
    private static final String DNAC_ISSUES_ENDPOINT = "/api/assurance/v1/issue";
    private static final String DNAC_SITE_HEALTH_ENDPOINT = "/dna/intent/api/v1/site-health";

    private static final String DNAC_SCALABLE_GROUP_ENDPOINT = "/api/v2/data/customer-facing-service/scalablegroup";
    private static final String DNAC_IP_POOL_ENDPOINT = "/api/v2/ippool";
    private static final String DNAC_SEGMENT_ENDPOINT = "/api/v2/data/customer-facing-service/Segment";

    /**
     * Passed as the page size and the starting offset to the pagination helper for devices and
     * interfaces.
     */
    private static final Integer DEVICE_INTERFACE_LIMIT_DEFAULT_VALUE = 500;
    private static final Integer DEVICE_INTERFACE_OFFSET_DEFAULT_VALUE = 1;

    /**
     * Only connection object; every handler built by this class sends its requests through it.
     */
    private final ApicEmHttpClient client;

    /**
     * A null config is rejected before any client is built; the proxy settings are handed on
     * unchecked, and any failure while building the client propagates as Exception.
     */
    public ApicEmApiConnector(ApicEmConfiguration config, InternetProxyConfiguration internetProxyConfiguration) throws Exception {
        ValidationUtils.checkNull(config, "APIC-EM configuration cannot be null");
        this.client = new ApicEmHttpClient(config, internetProxyConfiguration);
    }

    public List<DnacNetworkDevice> getDevices() {
        ListEndpointHandler<DnacNetworkDevice> deviceHandler = new ListEndpointHandler<>(client, DNAC_NETWORK_DEVICES_ENDPOINT, HttpClient.RequestType.GET, RESPONSE_KEY, DnacNetworkDevice.class);
        return ApiHttpUtils.handleListEndpointWithPagination(deviceHandler, DEVICE_INTERFACE_OFFSET_DEFAULT_VALUE, DEVICE_INTERFACE_LIMIT_DEFAULT_VALUE);
    }

    public List<DnacNetworkDeviceInterface> getInterfaces() {
        ListEndpointHandler<DnacNetworkDeviceInterface> interfaceHandler = new ListEndpointHandler<>(client, DNAC_NETWORK_INTERFACES_ENDPOINT, HttpClient.RequestType.GET, RESPONSE_KEY, DnacNetworkDeviceInterface.class);
        return ApiHttpUtils.handleListEndpointWithPagination(interfaceHandler, DEVICE_INTERFACE_OFFSET_DEFAULT_VALUE, DEVICE_INTERFACE_LIMIT_DEFAULT_VALUE);
    }

    /**
     * Sends the site id as the siteId query parameter with no request body, in a single request
     * without pagination.
     */
    public List<DnacSiteIpPool> getSiteIpPool(String siteId) {
        ListEndpointHandler<DnacSiteIpPool> siteIpPoolsHandler = new ListEndpointHandler<>(client, DNAC_SITE_IP_POOL_GROUP_ENDPOINT, HttpClient.RequestType.GET, RESPONSE_KEY, DnacSiteIpPool.class);
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put(SITE_ID_QUERY_PARAM, siteId);
        return siteIpPoolsHandler.processRequest(queryParams, null);
    }

    public List<DnacApplication> getApplications() {
        ListEndpointHandler<DnacApplication> applicationHandler = new ListEndpointHandler<>(client, DNAC_APPLICATIONS_ENDPOINT, HttpClient.RequestType.GET, RESPONSE_KEY, DnacApplication.class);
        return applicationHandler.processRequest();
    }

    /**
     * The caller's query parameters are passed through as given, with no body.
     */
    public List<ApicEmPolicy> getPolicies(Map<String, String> queryParams) {
        ListEndpointHandler<ApicEmPolicy> policyHandler = new ListEndpointHandler<>(client, DNAC_POLOCIES_ENDPOINT, HttpClient.RequestType.GET, RESPONSE_KEY, ApicEmPolicy.class);
        return policyHandler.processRequest(queryParams, null);
    }

    /**
     * Site topology returns its list under "sites" rather than "response".
     */
    public List<DnacSite> getSites() {
        ListEndpointHandler<DnacSite> sitesHandler = new ListEndpointHandler<>(client, DNAC_SITES_ENDPOINT, HttpClient.RequestType.GET, SITES_RESPONSE_KEY, DnacSite.class);
        return sitesHandler.processRequest();
    }

    /**
     * The nodeType=device filter restricts the physical topology to device nodes, which are read
     * from the "nodes" key.
     */
    public List<DnacDeviceNode> getDeviceNodes() {
        ListEndpointHandler<DnacDeviceNode> deviceNodeHandler = new ListEndpointHandler<>(client, DNAC_DEVICE_NODES_ENDPOINT, HttpClient.RequestType.GET, NODES_RESPONSE_KEY, DnacDeviceNode.class);
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put(NODE_TYPE, DEVICE);
        return deviceNodeHandler.processRequest(queryParams, null);
    }

    /**
     * This endpoint is called with POST and a fixed JSON body that filters on monitored health
     * status. The time window and the fields parameter are sent only when both times are non-null;
     * if either is null, the query is empty.
     */
    public List<DnaCDeviceHealth> getDeviceHealthScores(Long startTimeMillis, Long endTimeMillis) {
        ListEndpointHandler<DnaCDeviceHealth> deviceHealthHandler = new ListEndpointHandler<>(client, DNAC_DEVICE_HEALTH_ENDPOINT, HttpClient.RequestType.POST, RESPONSE_KEY, DnaCDeviceHealth.class);
        Map<String, String> queryParams = new HashMap<>();
        if (startTimeMillis != null && endTimeMillis != null) {
            queryParams.put(START_TIME_KEY, startTimeMillis.toString());
            queryParams.put(END_TIME_KEY, endTimeMillis.toString());
            queryParams.put(FIELDS_KEY, DEVICE_HEALTH_PARAM);
        }
        return deviceHealthHandler.processRequest(queryParams, "{\"filters\":{\"healthStatus\":\"monitored\"}}");
    }

    /**
     * Query parameters are added only when both times are non-null. Within that window, a
     * management IP narrows the issues to that device by entity name and id; without one,
     * scope=global is sent instead. If either time is null, the IP is ignored as well.
     */
    public List<DnaCIssue> getIssues(Long startTimeMillis, Long endTimeMillis, String managementIpAddress) {
        ListEndpointHandler<DnaCIssue> issueHandler = new ListEndpointHandler<>(client, DNAC_ISSUES_ENDPOINT, HttpClient.RequestType.GET, RESPONSE_KEY, DnaCIssue.class);
        Map<String, String> queryParams = new HashMap<>();
        if (startTimeMillis != null && endTimeMillis != null) {
            queryParams.put(START_TIME_KEY, startTimeMillis.toString());
            queryParams.put(END_TIME_KEY, endTimeMillis.toString());
            if (managementIpAddress != null) {
                queryParams.put(ENTITY_NAME, MANAGEMENT_IP_ADDR);
                queryParams.put(ENTITY_ID, managementIpAddress);
            } else {
                queryParams.put(SCOPE_KEY, GLOBAL_PARAM);
            }
        }
        return issueHandler.processRequest(queryParams, null);
    }

    /**
     * A null timestamp sends no query parameters.
     */
    public List<DnaCSiteHealth> getSiteHealth(Long timestamp) {
        ListEndpointHandler<DnaCSiteHealth> siteHealthHandler = new ListEndpointHandler<>(client, DNAC_SITE_HEALTH_ENDPOINT, HttpClient.RequestType.GET, RESPONSE_KEY, DnaCSiteHealth.class);
        Map<String, String> queryParams = new HashMap<>();
        if (timestamp != null) {
            queryParams.put(TIMESTAMP_KEY, timestamp.toString());
        }
        return siteHealthHandler.processRequest(queryParams, null);
    }

    public List<ScalableGroup> getScalableGroups() {
        ListEndpointHandler<ScalableGroup> scalableGroupHandler = new ListEndpointHandler<>(client, DNAC_SCALABLE_GROUP_ENDPOINT, HttpClient.RequestType.GET, RESPONSE_KEY, ScalableGroup.class);
        return scalableGroupHandler.processRequest();
    }

    /**
     * Returns an immutable map that may be empty; a pool contributes an entry only if its CIDR
     * parses and a segment with a usable name shares its id.
     */
    public ImmutableMap<IpAddressRange, String> getSubnetToVnNameMap() {
        ListEndpointHandler<DnaCIpPool> ipPoolHandler = new ListEndpointHandler<>(client, DNAC_IP_POOL_ENDPOINT, HttpClient.RequestType.GET, RESPONSE_KEY, DnaCIpPool.class);
        ListEndpointHandler<DnaCSegment> segmentHandler = new ListEndpointHandler<>(client, DNAC_SEGMENT_ENDPOINT, HttpClient.RequestType.GET, RESPONSE_KEY, DnaCSegment.class);

        // Both lists are fetched before joining, so the segment lookup map can be built once
        // rather than once per pool.
        List<DnaCIpPool> dnaCIpPools = ipPoolHandler.processRequest();
        List<DnaCSegment> dnaCSegments = segmentHandler.processRequest();

        ImmutableMapBuilder<IpAddressRange, String> subnetToVnMapBuilder = new ImmutableMapBuilder<>();
        // With no segment list, no pool can be matched, so an empty map is returned even when
        // pools were fetched.
        if (dnaCSegments != null) {
            // Indexes segments by their IP pool id; if two segments share a pool id, the merge
            // function keeps the later one.
            Map<String, DnaCSegment> ipPoolIdToSegmentMap = dnaCSegments.stream().collect(Collectors.toMap(DnaCSegment::getIpPoolId, Function.identity(), (first, second) -> second));
            if (dnaCIpPools != null) {
                dnaCIpPools.forEach(dnaCIpPool -> {
                    try {
                        // The CIDR is parsed before the segment lookup, so a pool with a bad CIDR
                        // is skipped even if it has a segment.
                        IpAddressRange subnet = IpAddressRange.parseIpv4AddressRange(dnaCIpPool.getIpPoolCidr());
                        DnaCSegment segment = ipPoolIdToSegmentMap.get(dnaCIpPool.getId());
                        if (segment != null) {
                            String vnName = parseVnNameOrThrowException(segment.getName());
                            subnetToVnMapBuilder.put(subnet, vnName);
                        } else {
                            LOGGER.info("Segment not found for ip pool with ID: " + dnaCIpPool.getId());
                        }
                    } catch (ParseException e) {
                        LOGGER.info(e.getMessage());
                    } catch (Exception e) {
                        LOGGER.warn(e);
                    }
                });
            }
        }
        return subnetToVnMapBuilder.freeze();
    }

    /**
     * Empty input is rejected by checkEmptyString first. "pool-Corp" gives "Corp", but "Corp"
     * splits into one piece and throws. "pool-" also throws, because Java's split drops trailing
     * empty strings.
     */
    private static String parseVnNameOrThrowException(String segmentName) throws ParseException {
        ValidationUtils.checkEmptyString(segmentName);
        String[] split = segmentName.split(VN_NAME_DELIMETER);
        if (split.length > VN_NAME_INDEX) {
            return split[VN_NAME_INDEX];
        } else {
            throw new ParseException("Unable to parse VN name from segment name: " + segmentName);
        }
    }

    public static void main(String[] args) {
    }
}
