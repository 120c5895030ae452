package com.melritix.lanet.server.rest.flow;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.core.netflow.report.SdaSankeyProcessor;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.configmanager.ImmutableSubnetOverrideSettings;
import com.melritix.lanet.commons.core.configmanager.SubnetOverrideSettings;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntryImpl;
import com.melritix.lanet.commons.core.flexsearch.naming.FlexNamingTree;
import com.melritix.lanet.commons.core.flexsearch.naming.FlexNamingTrees;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.site.Site;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.topology.GenericNetworkObject;
import com.melritix.lanet.commons.domain.device.InterDeviceInterfaceIdConnection;
import com.melritix.lanet.commons.domain.device.InterfaceInfo;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.remote.netflow.dto.report.NFTopAggregationGrabResult;
import com.melritix.lanet.remote.netflow.request.report.FlowBinDuration;
import com.melritix.lanet.server.core.alerts2.AlertingRegistrationManager;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;
import com.melritix.lanet.server.core.sdaccess.VnNameResolver;
import com.melritix.lanet.server.core.tech.netflow.job.NFJobUtils;
import com.melritix.lanet.server.core.topologymanager.SiteTopologyDeviceModel;
import com.melritix.lanet.server.core.topologymanager.TopologyEntityModel;
import com.melritix.lanet.server.core.topologymanager.TopologyManager;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;
import com.melritix.lanet.server.rest.parameters.FlowTypeParameter;
import com.melritix.lanet.server.rest.reports.cachestore.FlowReportCacheKey;
import com.melritix.lanet.server.rest.reports.cachestore.ReportCacheManager;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlowPathAnalysisSegmentsTask {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * The only flow types accepted for "flowType", and the full set used when that parameter is
     * absent.
     */
    private static final ImmutableSet<FlowTechnologyType> SUPPORTED_FLOW_TYPES = CollectionUtils.toImmutableSet(FlowTechnologyType.NETFLOW, FlowTechnologyType.MEDIANET, FlowTechnologyType.AVC);
    /**
     * Keys skipped when building the path filter string, so they never become filter terms.
     */
    private static final ImmutableSet<String> FILTER_IGNORE_API_STRINGS = CollectionUtils.toImmutableSet("protocol", "srcIp", "dstIp", "serverIp", "clientIp", "srcPort", "dstPort", "serverPort", "flowType", "useAlertingThresholds");

    private final String username;
    private final ReportDefinition reportDefinition;
    private final HierarchyMonitorModel monitorModel;
    private final AlertingRegistrationManager alertingRegistrationManager;
    private final TopologyManager topologyManager;
    private final SitesManager sitesManager;
    private final ReportCacheManager reportCacheManager;
    private final VnNameResolver vnNameResolver;

    /**
     * Holds both lookups built in one pass over the routers, so a request builds them only once.
     */
    @Immutable
    private static final class MonitorModelLookups {
        private final ImmutableSet<InterfaceId> accessPortInterfaces;
        private final ImmutableMap<InterfaceId, Ipv4Subnet> interfaceSubnetsMap;

        public MonitorModelLookups(ImmutableSet<InterfaceId> accessPortInterfaces, ImmutableMap<InterfaceId, Ipv4Subnet> interfaceSubnetsMap) {
            ValidationUtils.checkNull(accessPortInterfaces);
            ValidationUtils.checkNull(interfaceSubnetsMap);
            this.accessPortInterfaces = accessPortInterfaces;
            this.interfaceSubnetsMap = interfaceSubnetsMap;
        }

        public ImmutableSet<InterfaceId> getAccessPortInterfaces() {
            return accessPortInterfaces;
        }

        public ImmutableMap<InterfaceId, Ipv4Subnet> getInterfaceSubnetsMap() {
            return interfaceSubnetsMap;
        }
    }

    /**
     * Rethrows a DateTimeParseException from the parse as a ParseException whose message names the
     * parameter and the rejected text.
     */
    private static Ipv4Address parseIpv4StringOrThrowException(String ipAddressString, String parameterName) throws IllegalArgumentException, ParseException {
        // The empty check sits outside the try, so its failure is not turned into a
        // ParseException.
        ValidationUtils.checkEmptyString(ipAddressString, String.format("Invalid \"%s\" Parameter: The parameter cannot be null or empty", parameterName));
        ValidationUtils.checkEmptyString(parameterName);

        try {
            return Ipv4Address.parse(ipAddressString);
        } catch (DateTimeParseException e) {
            throw new ParseException(String.format("Invalid \"%s\" Parameter: Unable to parse \"%s\" as an IPv4 address", parameterName, ipAddressString));
        }
    }

    private static StandardIpProtocol parseProtocolStringOrThrowException(String protocolString) throws IllegalArgumentException, ParseException {
        // Outside the try for the same reason as the parse below: an empty value fails here, not
        // as a ParseException.
        ValidationUtils.checkEmptyString(protocolString,
                String.format("Invalid \"%s\" Parameter: The parameter cannot be null or empty", "protocol"));

        try {
            return StandardIpProtocol.getEnumForDisplayName(protocolString, true);
        } catch (IllegalArgumentException e) {
            throw new ParseException(String.format("Invalid \"%s\" Parameter: Unable to parse \"%s\" as a protocol", "protocol",
                    protocolString));
        }
    }

    /**
     * The port is optional: a null string returns null rather than failing. "abc" gives a
     * ParseException. "70000" and "-1" both parse but fail the range check.
     */
    private static Integer parsePortStringOrThrowException(String portString, String parameterName) throws IllegalArgumentException, ParseException {
        ValidationUtils.checkEmptyString(parameterName);

        try {
            Integer port = (portString == null) ? null : Integer.parseInt(portString);

            // This IllegalArgumentException is not a NumberFormatException, so the catch below
            // does not convert it and it leaves as is.
            if ((port != null) && !isValidPort(port)) {
                throw new IllegalArgumentException(String.format("Invalid \"%s\" Parameter: \"%s\" is not in the range 0-65535", parameterName, portString));
            }

            return port;
        } catch (NumberFormatException e) {
            throw new ParseException(String.format("Invalid \"%s\" Parameter: Unable to parse \"%s\" parameter as port", parameterName, portString));
        }
    }

    /**
     * Inclusive bounds, so 0 and 65535 are both accepted.
     */
    private static boolean isValidPort(int port) {
        return (port >= 0) && (port <= 65535);
    }

    private static String getPathFilterString(StringsMap flowId, SitesManager sitesManager) throws IllegalArgumentException {
        ValidationUtils.checkNull(flowId);
        ValidationUtils.checkNull(sitesManager);

        FlexNamingTree flexNamingTree = FlexNamingTrees.FLOW;
        String performFullQueryString = flowId.get("performFullQuery");
        // Boolean.parseBoolean gives false for null or any text but "true" in any case, so the
        // site filter is added unless a full query is asked for.
        boolean performFullQuery = Boolean.parseBoolean(performFullQueryString);
        StringBuilder pathFilterString = new StringBuilder();

        if (!performFullQuery) {
            pathFilterString.append(getSiteFilterStringFromFlowId(flowId, sitesManager));
        }

        // Terms follow the map's iteration order. Every non-ignored key with a null value fails,
        // whether or not it names an info element.
        for (Map.Entry<String, String> entry : flowId.entrySet()) {
            String apiString = entry.getKey();

            if (FILTER_IGNORE_API_STRINGS.contains(apiString)) {
                continue;
            }

            String value = entry.getValue();

            if (value != null) {
                InfoElement<?> infoElement = TopologyFlowStrings.getInfoElementFromApiString(apiString);

                if (infoElement != null) {
                    String filterPath = flexNamingTree.getPreferredPathForInfoElement(infoElement);

                    if (filterPath != null) {
                        // The separator is added only once something precedes it. An empty site
                        // filter therefore never leaves a leading " & ", e.g. "site=A & <path>=x"
                        // versus "<path>=x".
                        if (pathFilterString.length() > 0) {
                            pathFilterString.append(" & ");
                        }

                        // Values with whitespace are quoted so the filter parser reads them as one
                        // token.
                        value = StringUtils.getQuotedStringIfContainsWhitespace(value);
                        pathFilterString.append(filterPath).append("=").append(value);
                    } else {
                        throw new IllegalArgumentException(String.format("Unsupported \"%s\" Parameter: Unable to create filter", apiString));
                    }
                } else if (!TopologyFlowStrings.isNonInfoElementApiString(apiString)) {
                    throw new IllegalArgumentException(String.format("Unsupported \"%s\" Parameter: Unable to create filter", apiString));
                }
            } else {
                throw new IllegalArgumentException(String.format("Invalid \"%s\" Parameter: No value assigned", apiString));
            }
        }

        return pathFilterString.toString();
    }

    /**
     * Each site name given must exist; an unknown name throws before any filter text is returned.
     */
    private static String getSiteFilterStringFromFlowId(StringsMap flowId, SitesManager sitesManager) throws IllegalArgumentException {
        ValidationUtils.checkNull(flowId);
        boolean hasSourceSiteName = false;
        String sourceSiteName = flowId.get("srcSite");

        if (!StringUtils.isNullOrEmptyString(sourceSiteName)) {
            if (!sitesManager.hasSiteByName(sourceSiteName)) {
                throw new IllegalArgumentException(String.format("Invalid \"%s\" Parameter: Non-existent site \"%s\".", "srcSite",
                        sourceSiteName));
            }

            hasSourceSiteName = true;
            sourceSiteName = StringUtils.getQuotedStringIfContainsWhitespace(sourceSiteName);
        }

        boolean hasDestinationSiteName = false;
        String destinationSiteName = flowId.get("dstSite");

        if (!StringUtils.isNullOrEmptyString(destinationSiteName)) {
            if (!sitesManager.hasSiteByName(destinationSiteName)) {
                throw new IllegalArgumentException(String.format("Invalid \"%s\" Parameter: Non-existent site \"%s\".", "dstSite",
                        destinationSiteName));
            }

            hasDestinationSiteName = true;
            destinationSiteName = StringUtils.getQuotedStringIfContainsWhitespace(destinationSiteName);
        }

        // With both sites, the two terms are joined by OR inside parentheses. Flows at either site
        // match, and the group stays intact when later joined with " & ".
        if (hasSourceSiteName && hasDestinationSiteName) {
            return "(site=" + sourceSiteName + " | site=" + destinationSiteName + ")";
        } else if (hasSourceSiteName) {
            return "site=" + sourceSiteName;
        } else if (hasDestinationSiteName) {
            return "site=" + destinationSiteName;
        } else {
            // No site given: an empty string, which adds nothing to the path filter.
            return "";
        }
    }

    private static ImmutableSet<FlowTechnologyType> getFlowTechnologyTypes(StringsMap flowId) throws IllegalArgumentException {
        ValidationUtils.checkNull(flowId);

        ImmutableSetBuilder<FlowTechnologyType> flowTechTypes = new ImmutableSetBuilder<>();
        String flowTechTypeOptionalParameterString = flowId.get("flowType");

        if (flowTechTypeOptionalParameterString != null) {
            FlowTypeParameter.FlowTypeNameConverter flowTypeConverter = new FlowTypeParameter.FlowTypeNameConverter();
            FlowTechnologyType flowTechTypeOptionalParameter = flowTypeConverter.convertInputToOutput(flowTechTypeOptionalParameterString);

            // A value that the converter cannot map (null) and a value it maps to a type outside
            // SUPPORTED_FLOW_TYPES are both rejected.
            if ((flowTechTypeOptionalParameter == null) || !SUPPORTED_FLOW_TYPES.contains(flowTechTypeOptionalParameter)) {
                throw new IllegalArgumentException(String.format("Invalid \"%s\" Parameter: The \"%s\" type is invalid or unsupported",
                        "flowType", flowTechTypeOptionalParameterString));
            }

            flowTechTypes.add(flowTechTypeOptionalParameter);
        } else {
            flowTechTypes.addAll(SUPPORTED_FLOW_TYPES);
        }

        return flowTechTypes.freeze();
    }

    private FlowPathSegmentsResult processPathQueryResults(FlowPathParameters flowPathParameters, List<FlexDataEntry> dataRecords,
                                                           FlexFlowOptionsManager flexFlowOptionsManager) {
        ValidationUtils.checkNull(flowPathParameters);
        ValidationUtils.checkNull(dataRecords);
        ValidationUtils.checkNull(flexFlowOptionsManager);

        // Interface lookups are rebuilt from the monitor model on every call, not cached.
        MonitorModelLookups mmLookups = getMonitorModelLookups();
        ImmutableSet<InterfaceId> accessPortInterfaces = mmLookups.getAccessPortInterfaces();
        ImmutableMap<InterfaceId, Ipv4Subnet> ifSubnetsMap = mmLookups.getInterfaceSubnetsMap();
        ImmutableMap<DeviceSerial, DeviceAggregatedFlowPathData> devicesFlowPathDataMap = processFlowPathDataRecords(dataRecords, flowPathParameters,
                flexFlowOptionsManager,
                accessPortInterfaces, ifSubnetsMap);

        // With no device data, the topology and site lookups are skipped and an empty result is
        // returned.
        if (!devicesFlowPathDataMap.isEmpty()) {
            List<DeviceSerial> deviceSerials = new ArrayList<>(devicesFlowPathDataMap.keySet());
            List<SiteTopologyDeviceModel> deviceModels = topologyManager.getSiteTopologyDeviceModels(username, deviceSerials);
            ImmutableMap<DeviceSerial, TopologyEntityModel> deviceTopologyModelsMap = createEntityModelMap(flowPathParameters, deviceModels, devicesFlowPathDataMap);
            ImmutableMap<Ipv4Subnet, GenericNetworkObject> subnetMergedCloudsMap = createMergedCloudSubnetMap();
            ImmutableMap<InterfaceId, InterDeviceInterfaceIdConnection> interfaceIdConnectionPairsMap = createInterfaceIdConnectionPairsMap();
            ImmutableSet<String> allSiteNames = sitesManager.getSites().stream().map(Site::getSiteName).collect(ImmutableCollectors.toImmutableSet());
            // Passing null here turns off threshold use when the request did not ask for alerting
            // thresholds.
            AlertingRegistrationManager alertingRegistrationManager = (flowPathParameters.isUseAlertingThresholds()) ? this.alertingRegistrationManager : null;

            return setupFlowPathSegmentsAndOrder(flowPathParameters, deviceTopologyModelsMap, devicesFlowPathDataMap, ifSubnetsMap, subnetMergedCloudsMap,
                    interfaceIdConnectionPairsMap, allSiteNames, alertingRegistrationManager);
        } else {
            return new FlowPathSegmentsResult(CollectionUtils.emptyImmutableList(), CollectionUtils.emptyImmutableList());
        }
    }

    private List<FlexDataEntry> getSdaFlows(FlowPathParameters pathParameters) {
        ValidationUtils.checkNull(pathParameters);

        Filter applicationPathFilter = pathParameters.getApplicationPathFilter();
        String flexSearchString = pathParameters.getFlexSearchString();
        // Every SDA query is limited to "tag=sda". A non-blank user search is ANDed on, e.g.
        // "tag=sda & app=x".
        String sdaFlexSearch = "tag=sda";

        if (!flexSearchString.isBlank()) {
            sdaFlexSearch += " & " + flexSearchString;
        }

        // Apart from user, time range and search, the key is fixed (all devices and interfaces,
        // byte sort, NETFLOW, five-minute bins), so equal requests share one cache entry.
        FlowReportCacheKey sdaCacheKey = new FlowReportCacheKey(username, CollectionUtils.emptyImmutableSet(), ReportTypeDto.PATH_ANALYSIS_SDA,
                ReportingConstants.ALL_DEVICES_SERIAL, "All Interfaces", TotalDataSortBy.BYTE, "Inbound and Outbound Combined", pathParameters.getStartTime(),
                pathParameters.getEndTime(), sdaFlexSearch, FlowTechnologyType.NETFLOW, BusinessHoursRange.NONE, FlowBinDuration.FIVE_MINUTES,
                ChartType.AGGREGATION);

        try {
            NFTopAggregationGrabResult nfTopAggregationGrabResult = reportCacheManager.get(sdaCacheKey);

            if (nfTopAggregationGrabResult != null) {
                Map<Integer, List<FlexDataEntry>> topNFlexDataEntries = nfTopAggregationGrabResult.getTopNFlexDataEntries();

                if (!topNFlexDataEntries.isEmpty()) {
                    // Only the entry under key 0 of the top-N map is used.
                    List<FlexDataEntry> sankeyResult = topNFlexDataEntries.get(0);
                    List<FlexDataEntry> postProcessedResults = SdaSankeyProcessor.postProcessSankeyReportData(reportDefinition, SDA_DATA_RECORD_MERGER, sankeyResult);
                    // VN names are set on the records before filtering, so the filter sees the
                    // resolved names.
                    NFJobUtils.setVnName(postProcessedResults.stream().map(FlexDataEntry::getFlexDataRecord).collect(Collectors.toList()), vnNameResolver);

                    // Matching records are wrapped in new FlexDataEntryImpl objects rather than
                    // reusing the post-processed entries.
                    return postProcessedResults.stream().map(FlexDataEntry::getFlexDataRecord).filter(applicationPathFilter::accept).map(FlexDataEntryImpl::new)
                            .collect(Collectors.toList());
                }
            }
        } catch (Exception e) {
            LOGGER.warn("Error retrieving SDA data from cache manager.", e);
        }

        return Collections.emptyList();
    }

    private MonitorModelLookups getMonitorModelLookups() {
        ImmutableSetBuilder<InterfaceId> accessPortInterfaces = new ImmutableSetBuilder<>();
        ImmutableMapBuilder<InterfaceId, Ipv4Subnet> interfaceSubnetsMap = new ImmutableMapBuilder<>();
        // One settings object is shared by every subnet lookup below.
        SubnetOverrideSettings subnetOverrideSettings = new ImmutableSubnetOverrideSettings(true, null);

        for (RouterMonitorModel router : monitorModel.getRouters()) {
            InterfaceConfiguration ifConfig = router.getInterfaceConfiguration();

            // Routers without an interface configuration add neither access ports nor subnets.
            if (ifConfig != null) {
                Set<Integer> accessPortIfIndexes = ifConfig.getAccessPortIndexes();
                InterfaceInfoMap ifInfoMap = router.getInterfaceInfoMap();

                for (InterfaceInfo ifInfo : ifInfoMap.values()) {
                    String interfaceName = ifInfo.getInterfaceName();
                    InterfaceId interfaceId = new InterfaceId(router.getSerial(), interfaceName);
                    Integer ifIndex = ifInfoMap.getIndexFromInterfaceName(interfaceName);

                    // Access ports are matched by ifIndex. Interfaces whose name has no index are
                    // never access ports but can still get a subnet.
                    if ((ifIndex != null) && accessPortIfIndexes.contains(ifIndex)) {
                        accessPortInterfaces.add(interfaceId);
                    }

                    Ipv4Subnet subnet = com.melritix.lanet.client.ui.topology.TopologyUtils.getSubnet(interfaceId, ifConfig, subnetOverrideSettings);

                    // Interfaces without a subnet are left out, so a map lookup returns no entry
                    // for them.
                    if (subnet != null) {
                        interfaceSubnetsMap.put(interfaceId, subnet);
                    }
                }
            }
        }

        return new MonitorModelLookups(accessPortInterfaces.freeze(), interfaceSubnetsMap.freeze());
    }
}
