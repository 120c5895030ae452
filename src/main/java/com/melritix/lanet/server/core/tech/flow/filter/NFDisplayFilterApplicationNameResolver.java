/*
 * Turns one application filter element, a name plus an operator and an info element, into display
 * filter settings entries that a flow query can apply. The single-argument entry point asks the
 * server nodes for the current NBAR name and id maps, and for the EasyQoS system mapping when the
 * element is a business relevance or traffic class, then hands everything to the four-argument
 * overload, which picks a branch by info element id. Application groups come from the replicated
 * group properties, custom applications from the resolver, and IANA names from a port table that
 * is built lazily and cached in two volatile fields. The != operator is handled by wrapping the
 * built filter in a NotFilter, except for IANA names, where it is rejected.
 */
package com.melritix.lanet.server.core.tech.flow.filter;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.io.buffer.ArrayExpandableByteBuffer;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.customapp.CustomApplication;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterElement;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterOperator;
import com.melritix.lanet.commons.core.ip.port.Application;
import com.melritix.lanet.commons.core.ip.port.Port;
import com.melritix.lanet.commons.core.ip.port.PortAssignment;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.ipsla.UnsignedShortRangeTranslator;
import com.melritix.lanet.commons.core.ipsla.ValueRangeTranslatorUtils;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.ip.IpProtocol;
import com.melritix.lanet.netflow.filters.display.components.model.FilterEntryAction;
import com.melritix.lanet.netflow.filters.display.components.model.FilterOn;
import com.melritix.lanet.netflow.filters.display.components.model.IpVersionMatchType;
import com.melritix.lanet.netflow.filters.display.components.model.L4ProtocolPortsEntry;
import com.melritix.lanet.netflow.filters.display.components.model.NFDisplayFilterSettingsEntry;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolApplicationEntry;
import com.melritix.lanet.netflow.filters.display.components.model.SourceDestinationMatchType;
import com.melritix.lanet.remote.netflow.result.NFNbarEasyQosQueryResult;
import com.melritix.lanet.remote.netflow.result.NFNbarQueryResult;
import com.melritix.lanet.server.core.nfstore.query.filter.ApplicationStringFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.CustomApplicationsFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;
import com.melritix.lanet.server.core.nfstore.query.filter.NbarApplicationFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.NotFilter;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.KeyValueProperties;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupKey;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.application.ApplicationDefinition;
import com.melritix.lanet.server.core.tech.netflow.task.DefaultNbarEasyQosExporterIdMapping;
import com.melritix.lanet.server.core.tech.netflow.task.NFNbarEasyQosQueryTask;
import com.melritix.lanet.server.core.tech.netflow.task.NbarEasyQosExporterIdMapping;
import com.melritix.lanet.server.core.tech.netflow.task.NbarEasyQosMappingRecord;
import com.melritix.lanet.server.core.tech.netflow.task.NbarEasyQosSystemMapping;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowNbarEasyQosQueryTaskRequest;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowNbarQueryTaskRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFDisplayFilterApplicationNameResolver {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Runs the NBAR and EasyQoS queries across server nodes; each query below gets its own request
     * id from generateRequestId before process is called.
     */
    private final ServerNodeDistributionService serverNodeDistributionService;
    private final CustomApplicationResolver customApplicationResolver;
    private final PortAssignmentsManager portAssignmentsManager;
    /**
     * Source for the application group branch; only keys whose type equals the APPLICATIONS type
     * name are read.
     */
    private final KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> appGroupProperties;

    /**
     * Lowercase application name to protocol to port-range string; null until the first IANA
     * lookup fills it from createApplicationPortsMap, after which every later lookup reuses it.
     */
    private volatile Map<String, Map<IpProtocol, String>> applicationNameToPortsStringMap;
    /**
     * Lowercase application name to protocol to port set, built once from the port assignments
     * under the instance lock; later calls reuse it without rereading the port assignments.
     */
    private volatile Map<String, Map<IpProtocol, Set<Integer>>> applicationNameToProtocolPortsMap;

    public NFDisplayFilterApplicationNameResolver(
        CustomApplicationResolver customApplicationResolver,
        PortAssignmentsManager portAssignmentsManager,
        @SuppressWarnings("unused") HistoricalDeviceInfoService historicalDeviceInfoService,
        KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> appGroupProperties,
        ServerNodeDistributionService serverNodeDistributionService) {
        ValidationUtils.checkNull(customApplicationResolver);
        ValidationUtils.checkNull(portAssignmentsManager);
        ValidationUtils.checkNull(appGroupProperties);
        ValidationUtils.checkNull(serverNodeDistributionService);

        this.customApplicationResolver = customApplicationResolver;
        this.portAssignmentsManager = portAssignmentsManager;
        this.appGroupProperties = appGroupProperties;
        this.serverNodeDistributionService = serverNodeDistributionService;
    }

    /**
     * This method created a mapping of application names to protocol ports. First, the protocol ports map
     * is created if it does not exists using the contents of the port assignements manager. Then, this protocol
     * ports mapping is iterated over to create an application name to protocol ports string mapping. If the
     * <pre>
     *     applicationNameToProtocolPortsMap
     * </pre>
     * is already populated, then this method simply iterates over that map to create
     * the <pre>applicationNameToPortsStringMap</pre> map.
     *
     * @return the application names to protocol ports string map
     */
    private synchronized Map<String, Map<IpProtocol, String>> createApplicationPortsMap() {
        // The protocol ports map is filled only on the first call, and because the method is
        // synchronized two threads cannot fill it at the same time.
        if (applicationNameToProtocolPortsMap == null) {
            applicationNameToProtocolPortsMap = new LinkedHashMap<>();
            Map<Port, PortAssignment> portAssignmentsMap = portAssignmentsManager.getPortAssignmentMap();
            // Each assignment pairs one port with its applications; every application listed on
            // that port gets the port number added under the port's L4 protocol.
            for (PortAssignment portAssignment : portAssignmentsMap.values()) {
                Port port = portAssignment.getPort();
                IpProtocol ipProtocol = port.getL4Protocol().getIpProtocol();
                int portNumber = port.getDecimal();
                List<Application> applications = portAssignment.getApplications();
                for (Application application : applications) {
                    // Names are lowercased so that, for example, "HTTP" and "http" from two
                    // assignments share one entry, matching the lowercased lookup in
                    // resolveFromIana.
                    String applicationName = application.getName().toLowerCase();

                    Map<IpProtocol, Set<Integer>> protocolToPortsMap =
                            applicationNameToProtocolPortsMap.get(applicationName);
                    if (protocolToPortsMap == null) {
                        // Linked collections keep protocols and ports in first-seen order.
                        protocolToPortsMap = new LinkedHashMap<>();
                        applicationNameToProtocolPortsMap.put(applicationName, protocolToPortsMap);
                    }

                    Set<Integer> ports = protocolToPortsMap.get(ipProtocol);
                    if (ports == null) {
                        ports = new LinkedHashSet<>();
                        protocolToPortsMap.put(ipProtocol, ports);
                    }

                    // The set drops duplicates, so an application listed twice on the same port
                    // and protocol keeps one port entry.
                    ports.add(portNumber);
                }
            }
        }

        // Compute the ports string
        Map<String, Map<IpProtocol, String>> applicationNameToPortsStringMap = new HashMap<>();
        for (Map.Entry<String, Map<IpProtocol, Set<Integer>>> applicationNameEntry : applicationNameToProtocolPortsMap.entrySet()) {
            String applicationName = applicationNameEntry.getKey();
            Map<IpProtocol, Set<Integer>> protocolToPortsMap = applicationNameEntry.getValue();
            // For each protocol
            Map<IpProtocol, String> protocolToPortsStringMap = new LinkedHashMap<>();
            for (Map.Entry<IpProtocol, Set<Integer>> protocolEntry : protocolToPortsMap.entrySet()) {
                IpProtocol ipProtocol = protocolEntry.getKey();
                Set<Integer> ports = protocolEntry.getValue();
                // Turns the port set into a value-range list string with a single space as
                // delimiter; resolveFromIana later passes this string as the source ports of an L4
                // protocol entry.
                UnsignedShortRangeTranslator rangeTranslator = new UnsignedShortRangeTranslator(ports);
                String delimiter = " ";
                String portRangesString = ValueRangeTranslatorUtils.getValueRangeListString(rangeTranslator, delimiter);

                // Store the string for the specific IP protocol
                protocolToPortsStringMap.put(ipProtocol, portRangesString);
            }

            // Store the full set of strings to the application name
            applicationNameToPortsStringMap.put(applicationName, protocolToPortsStringMap);
        }

        return applicationNameToPortsStringMap;
    }

    /**
     * Matching is case-insensitive and keeps every match in list order, so custom applications
     * named "Web" and "WEB" both match "web"; no match gives an empty list, which the custom
     * application branch turns into an exception. A null name matches nothing, since
     * equalsIgnoreCase returns false for null.
     */
    public static List<CustomApplication> findCustomApplications(String applicationName,
            List<CustomApplication> customApplications) {
        List<CustomApplication> foundCustomApplications = new ArrayList<>();

        for (CustomApplication customApplication : customApplications) {
            String customApplicationName = customApplication.getName();
            if (customApplicationName.equalsIgnoreCase(applicationName)) {
                foundCustomApplications.add(customApplication);
            }
        }

        return foundCustomApplications;
    }

    private void resolveFromNbar(String applicationName, FlexFilterOperator flexFilterOperator,
            List<NFDisplayFilterSettingsEntry> filterEntries, Map<String, Set<Integer>> combinedNbarNameToIdMap) {
        // The NBAR name lookup is exact and case-sensitive. An unknown name produces no entry for
        // ==, and a filter over an empty id set (matching every record) for !=.
        if (!combinedNbarNameToIdMap.containsKey(applicationName) && !FlexFilterOperator.NOT_EQUALS.equals(flexFilterOperator)) {
            return;
        }
        // The ids are copied into a new HashSet, so the filter does not hold the set stored in the
        // name-to-id map.
        Set<Integer> nbarApplications = new HashSet<>(resolveFromNbar(applicationName, combinedNbarNameToIdMap));
        Filter nbarFilter = new NbarApplicationFilter(nbarApplications);

        if (FlexFilterOperator.NOT_EQUALS.equals(flexFilterOperator)) {
            nbarFilter = new NotFilter(nbarFilter);
        }

        NFDisplayFilterSettingsEntry nfFilterEntry = NFDisplayFilterSettingsEntry.newInstance();
        // Each Filter-based entry in this class sets FilterOn.FILTER with a one-element filter
        // list; only the IANA path uses FilterOn.PROTOCOL_APPLICATION instead.
        nfFilterEntry.getFilterOnSet().add(FilterOn.FILTER);
        nfFilterEntry.setFilters(Arrays.asList(nbarFilter));
        filterEntries.add(nfFilterEntry);
    }

    /**
     * Returns the id set for the exact name as a list, or an empty list when the name is absent;
     * the caller has already returned early for an absent name unless the operator is !=.
     */
    private List<Integer> resolveFromNbar(String applicationName, Map<String, Set<Integer>> combinedNbarNameToIdMap) {
        List<Integer> appIdsToFilter = new ArrayList<>();

        Set<Integer> set = combinedNbarNameToIdMap.get(applicationName);
        if (set != null) {
            appIdsToFilter.addAll(set);
        }

        return appIdsToFilter;
    }

    private void resolveFromIana(String applicationName, FlexFilterOperator flexFilterOperator,
        List<NFDisplayFilterSettingsEntry> filterEntries) {
        // Lazily fills the string cache on first use; once it is set, createApplicationPortsMap is
        // not called again from here.
        if (applicationNameToPortsStringMap == null) {
            applicationNameToPortsStringMap = createApplicationPortsMap();
        }

        // The name is lowercased to match the lowercased keys, so "FTP" and "ftp" resolve alike.
        Map<IpProtocol, String> protocolIndexToPortsStringMap = applicationNameToPortsStringMap.get(applicationName.toLowerCase());
        // A null or empty protocol map adds nothing, and the caller then throws for an invalid
        // IANA name.
        if ((protocolIndexToPortsStringMap != null) && (!protocolIndexToPortsStringMap.isEmpty())) {
            NFDisplayFilterSettingsEntry nfFilterEntry = NFDisplayFilterSettingsEntry.newInstance();
            nfFilterEntry.setIpVersionMatchType(IpVersionMatchType.IPv4_AND_IPv6);
            List<ProtocolApplicationEntry> protocolFilterList = new ArrayList<>();
            // One L4 protocol entry is built per protocol: the port-range string is passed as the
            // source ports with SOURCE_OR_DESTINATION matching and an empty destination ports
            // string.
            for (Map.Entry<IpProtocol, String> entry : protocolIndexToPortsStringMap.entrySet()) {
                IpProtocol ipProtocol = entry.getKey();
                String sourcePortsString = entry.getValue();

                String destinationPortsString = "";
                L4ProtocolPortsEntry protocolEntry = L4ProtocolPortsEntry.newInstance(
                    true, ipProtocol, SourceDestinationMatchType.SOURCE_OR_DESTINATION, sourcePortsString, destinationPortsString);

                protocolFilterList.add(protocolEntry);
            }

            // Here != is expressed through the HIDE entry action rather than a NotFilter.
            if (FlexFilterOperator.NOT_EQUALS.equals(flexFilterOperator)) {
                nfFilterEntry.setFilterEntryAction(FilterEntryAction.HIDE);
            }

            nfFilterEntry.getFilterOnSet().add(FilterOn.PROTOCOL_APPLICATION);
            nfFilterEntry.setProtocolApplicationFilterEntryList(protocolFilterList);

            filterEntries.add(nfFilterEntry);
        }
    }

    /**
     * Static variant that returns (protocol value, port) pairs straight from the port assignments
     * manager's IANA map for the lowercased name, with no caching. For example, a map of protocol
     * p to ports {80, 443} yields the pairs (p's getValue, 80) and (p's getValue, 443); a null map
     * yields an empty set.
     */
    public static Set<Pair<Integer, Integer>> resolveFromIana(String applicationName,
        PortAssignmentsManager portAssignmentsManager) {
        Set<Pair<Integer, Integer>> ianaApplications = new HashSet<>();
        Map<IpProtocol, Set<Integer>> ianaApplicationMap = portAssignmentsManager
            .getIanaApplicationMap(applicationName.toLowerCase());
        if (ianaApplicationMap != null) {
            for (Map.Entry<IpProtocol, Set<Integer>> entry : ianaApplicationMap.entrySet()) {
                int protocol = entry.getKey().getValue();
                for (Integer integer : entry.getValue()) {
                    ianaApplications.add(new ImmutablePair<>(protocol, integer));
                }
            }
        }
        return ianaApplications;
    }

    /**
     * Gathers the NBAR data from the server nodes at call time and then delegates; the element's
     * value must be a String, because it is cast without a check.
     */
    public List<NFDisplayFilterSettingsEntry> resolveNameToNFDisplayFilterEntries(FlexFilterElement<?> applicationNameElement) {
        // A null device list is passed in both node requests below.
        List<DeviceSerial> queryForAllIfNull = null;
        // Both requests cover the window from one millisecond before this timestamp up to it.
        long currentTime = System.currentTimeMillis();

        String applicationName = (String) applicationNameElement.getValue();

        NbarEasyQosSystemMapping nbarEasyQosSystemMapping = null;

        // The EasyQoS mapping is queried only for business relevance and traffic class elements;
        // for any other element it stays null, and the overload's other branches never read it.
        if (SnmpInfoElements.APPLICATION_BUSINESS_RELEVANCE.equals(applicationNameElement.getInfoElement())
                        || SnmpInfoElements.APPLICATION_TRAFFIC_CLASS.equals(applicationNameElement.getInfoElement())) {
            //get system mapping
            String trafficClassNameFilter = null;
            String businessRelevanceNameFilter = null;
            // Only one of the two name filters is set, the one that matches the element's info
            // element; the other stays null.
            if (SnmpInfoElements.APPLICATION_TRAFFIC_CLASS.equals(applicationNameElement.getInfoElement())) {
                trafficClassNameFilter = applicationName;
            }
            if (SnmpInfoElements.APPLICATION_BUSINESS_RELEVANCE.equals(applicationNameElement.getInfoElement())) {
                businessRelevanceNameFilter = applicationName;
            }

            boolean isUnknown = "unknown".equals(applicationName);

            Filter filter = null;
            // For "unknown" no attribute filter is made, and the request is built with a null
            // filter.
            if (!isUnknown) {
               filter = NFNbarEasyQosQueryTask.makeAttributeFilter(trafficClassNameFilter, businessRelevanceNameFilter);
            }

            NodeFlowNbarEasyQosQueryTaskRequest nodeFlowNbarQueryTaskRequest =
                    new NodeFlowNbarEasyQosQueryTaskRequest(currentTime - 1, currentTime, queryForAllIfNull, filter);

            Map<ExporterId, NbarEasyQosExporterIdMapping> systemMapping = new HashMap<ExporterId, NbarEasyQosExporterIdMapping>();
            UUID requestId = serverNodeDistributionService.generateRequestId();
            Collection<NodeResult> nbarResult = serverNodeDistributionService.process(requestId, nodeFlowNbarQueryTaskRequest);
            // Results from several nodes are merged with putAll, so if two nodes report the same
            // exporter id the later result's mapping replaces the earlier one; results of other
            // types are skipped.
            for (NodeResult nodeResult : nbarResult) {
                if (nodeResult instanceof NFNbarEasyQosQueryResult) {
                    NbarEasyQosSystemMapping nodeNbarEasyQosSystemMapping = ((NFNbarEasyQosQueryResult) nodeResult).getNbarEasyQosSystemMapping();
                    systemMapping.putAll(nodeNbarEasyQosSystemMapping.getMapping());
                }
            }
            // The merged per-exporter mapping is paired with the default mapping from
            // DefaultNbarEasyQosExporterIdMapping.
            nbarEasyQosSystemMapping = new NbarEasyQosSystemMapping(systemMapping, DefaultNbarEasyQosExporterIdMapping.getDefaultMapping());
        }
        Map<String, Set<Integer>> combinedNbarNameToIdMap = new HashMap<String, Set<Integer>>();
        Map<ByteBuffer, String> combinedNbarIdToNameMap = new HashMap<ByteBuffer, String>();

        //get nbar protocol distribution with exporter ids
        NodeFlowNbarQueryTaskRequest nodeFlowNbarQueryTaskRequest =
            new NodeFlowNbarQueryTaskRequest(currentTime - 1, currentTime, queryForAllIfNull);
        UUID requestId = serverNodeDistributionService.generateRequestId();
        Collection<NodeResult> nbarResult = serverNodeDistributionService.process(requestId, nodeFlowNbarQueryTaskRequest);
        // Same merge rule: when more than one node reports a name or id, the value from the last
        // result in the collection returned by process wins.
        for (NodeResult nodeResult : nbarResult) {
            if (nodeResult instanceof NFNbarQueryResult) {
                combinedNbarNameToIdMap.putAll(((NFNbarQueryResult) nodeResult).getCombinedNbarNameToIdMap());
                combinedNbarIdToNameMap.putAll(((NFNbarQueryResult) nodeResult).getCombinedNbarIdToNameMap());
            }
        }

        // Both NBAR maps are passed even when the element's branch does not use them.
        return resolveNameToNFDisplayFilterEntries(applicationNameElement, combinedNbarNameToIdMap, combinedNbarIdToNameMap,
            nbarEasyQosSystemMapping);

    }

    /**
     * Builds the NetFlow display filter entries for the given application element, depending on its info element:
     * business relevance and traffic class use the NBAR EasyQoS mapping, application groups, application names,
     * custom applications and NBAR applications use a filter, and IANA applications use the protocol ports table.
     * An empty application name yields no entries. An IllegalArgumentException is thrown when the name cannot
     * be resolved.
     *
     * @param applicationNameElement FlexFilterElement that defines the application name and operator
     * @return List of LiveNX NetFlow display filter entries
     */
    public List<NFDisplayFilterSettingsEntry> resolveNameToNFDisplayFilterEntries(FlexFilterElement<?> applicationNameElement,
        Map<String, Set<Integer>> combinedNbarNameToIdMap, Map<ByteBuffer, String> combinedNbarIdToNameMap,
        NbarEasyQosSystemMapping nbarEasyQosSystemMapping) {
        ValidationUtils.checkNull(applicationNameElement);

        // Dispatch is by info element id; the value is read as a String, and each branch applies
        // the operator itself.
        InfoElementId infoElementId = applicationNameElement.getInfoElement().getId();

        String applicationName = (String) applicationNameElement.getValue();
        FlexFilterOperator flexFilterOperator = applicationNameElement.getFlexFilterOperator();

        List<NFDisplayFilterSettingsEntry> filterEntries = new ArrayList<>();

        if (applicationName == null || applicationName.isEmpty()) {
            // no application name: no filtering
            return filterEntries;
        }

        // "unknown" is matched exactly and case-sensitively; "Unknown" is handled as an ordinary
        // name.
        boolean isUnknown = "unknown".equals(applicationName);

        if (SnmpInfoElements.APPLICATION_BUSINESS_RELEVANCE.getId().equals(infoElementId)
                        || SnmpInfoElements.APPLICATION_TRAFFIC_CLASS.getId().equals(infoElementId)) {
           // Without a system mapping, for example when this overload is called directly with
           // null, a business relevance or traffic class element cannot be resolved and is
           // rejected.
           if (nbarEasyQosSystemMapping == null) {
              throw new IllegalArgumentException("\"" + applicationName + "\" does not match any application information that LiveNX currently is collecting.");
           }
           //we need to filter the application names that match in the mapping file and the businessRelevanceName or trafficClassName is the one we need to filter from


           Map<ExporterId, Set<String>> applicationNamesPerExporter = new HashMap<ExporterId, Set<String>>();

           // For each exporter, every mapping record whose business relevance name (or traffic
           // class name, for traffic class elements) equals the filter name ignoring case
           // contributes one application name. The condition parses as (business relevance and its
           // name matches) or (traffic class and its name matches), since && binds tighter than
           // ||.
           Map<ExporterId, NbarEasyQosExporterIdMapping> systemMappingMap = nbarEasyQosSystemMapping.getMapping();
           for (Map.Entry<ExporterId, NbarEasyQosExporterIdMapping> systemMappingEntry : systemMappingMap.entrySet()) {
              Map<Long, NbarEasyQosMappingRecord> exporterMapping = systemMappingEntry.getValue().getMapping();
              for (Map.Entry<Long, NbarEasyQosMappingRecord> exporterMappingEntry : exporterMapping.entrySet()) {
                 if (SnmpInfoElements.APPLICATION_BUSINESS_RELEVANCE.getId().equals(infoElementId)
                                 && (isUnknown || applicationName.equalsIgnoreCase(exporterMappingEntry.getValue().getBusinessRelevanceName()))
                                 || SnmpInfoElements.APPLICATION_TRAFFIC_CLASS.getId().equals(infoElementId)
                                    && (isUnknown || applicationName.equalsIgnoreCase(exporterMappingEntry.getValue().getTrafficClassName()))) {

                    // An exporter gets a set only when at least one of its records matches, so
                    // exporters with no match are absent from the map.
                    Set<String> set = applicationNamesPerExporter.get(systemMappingEntry.getKey());
                    if (set == null) {
                       set = new HashSet<String>();
                       applicationNamesPerExporter.put(systemMappingEntry.getKey(), set);
                    }

                    Long applicationId = exporterMappingEntry.getKey();
                    // The record id is written as a 4-byte int into a buffer that serves as the
                    // key into the NBAR id-to-name map; intValue keeps only the low 32 bits of the
                    // Long id. For example, a record id of 3 becomes a buffer holding the int 3,
                    // and the name added is whatever the node results mapped to that key.
                    ArrayExpandableByteBuffer arrayExpandableByteBuffer = new ArrayExpandableByteBuffer(4);
                    arrayExpandableByteBuffer.putInt(applicationId.intValue());
                    String applicationNameForId = combinedNbarIdToNameMap.get(arrayExpandableByteBuffer);

                    set.add(applicationNameForId);
                 }
              }

           }

           Set<String> applicationNamesPerExporterDefault = new HashSet<String>();

           // The default mapping uses the same match rule but takes application names directly
           // from its records, with no id lookup.
           Map<Long, NbarEasyQosMappingRecord> exporterMapping = nbarEasyQosSystemMapping.getDefault().getMapping();
           for (Map.Entry<Long, NbarEasyQosMappingRecord> exporterMappingEntry : exporterMapping.entrySet()) {
              if (SnmpInfoElements.APPLICATION_BUSINESS_RELEVANCE.getId().equals(infoElementId)
                              && (isUnknown || applicationName.equalsIgnoreCase(exporterMappingEntry.getValue().getBusinessRelevanceName()))
                              || SnmpInfoElements.APPLICATION_TRAFFIC_CLASS.getId().equals(infoElementId)
                                 && (isUnknown || applicationName.equalsIgnoreCase(exporterMappingEntry.getValue().getTrafficClassName()))) {
                 applicationNamesPerExporterDefault.add(exporterMappingEntry.getValue().getApplicationName());
              }
           }

           // The per-exporter names and the default names go into one filter together.
           Filter filter = new ApplicationStringFilter(applicationNamesPerExporter, applicationNamesPerExporterDefault);

           if (isUnknown) {
              // unknown: match the applications that are not in the mapping
              filter = new NotFilter(filter);
           }

           // With != on "unknown", the filter ends up wrapped in two NotFilters.
           if (FlexFilterOperator.NOT_EQUALS.equals(flexFilterOperator)) {
               filter = new NotFilter(filter);
           }

           NFDisplayFilterSettingsEntry nfFilterEntry = NFDisplayFilterSettingsEntry.newInstance();
           nfFilterEntry.getFilterOnSet().add(FilterOn.FILTER);
           nfFilterEntry.setFilters(Arrays.asList(filter));
           filterEntries.add(nfFilterEntry);

           return filterEntries;

        }

        else if (SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP.getId().equals(infoElementId)) {

           Set<String> applicationNames = new HashSet<String>();


            // The group name check on each key uses equals, so it is case-sensitive, unlike the
            // ignore-case match in the EasyQoS branch.
            boolean isUnknownApplicationGroup = "unknown".equals(applicationName);

            // Copying into a TreeMap walks the groups in key order, and the resulting name set is
            // the same either way. With "unknown", every APPLICATIONS-type group contributes its
            // definitions, so the set holds every application that belongs to any group.
            Map<ApplicationGroupKey, ApplicationGroupDefinition> allProperties =
            new TreeMap<>(appGroupProperties.getAllProperties());
           for (Map.Entry<ApplicationGroupKey, ApplicationGroupDefinition> property : allProperties.entrySet()) {
              if (ApplicationGroupKey.Type.APPLICATIONS.getTypeName().equals(property.getKey().getType()) && (isUnknownApplicationGroup || applicationName.equals(property.getKey().getApplicationGroupName()))) {
                 for (ApplicationDefinition applicationDefinition : property.getValue().getDefinitions()) {
                    // Each definition's value is turned into its string form with String.valueOf
                    // before it is added as a name.
                    String applicationDefinitionName = String.valueOf(applicationDefinition.getValue());
                    applicationNames.add(applicationDefinitionName);
                 }
              }
           }


           // An empty name set, such as for a group with no definitions or no such group, still
           // yields an entry rather than an exception.
           Filter filter = new ApplicationStringFilter(applicationNames);

           if (isUnknownApplicationGroup) {
              // unknown group: match the applications that belong to no application group
              filter = new NotFilter(filter);
           }

           if (FlexFilterOperator.NOT_EQUALS.equals(flexFilterOperator)) {
               filter = new NotFilter(filter);
           }

           NFDisplayFilterSettingsEntry nfFilterEntry = NFDisplayFilterSettingsEntry.newInstance();
           nfFilterEntry.getFilterOnSet().add(FilterOn.FILTER);
           nfFilterEntry.setFilters(Arrays.asList(filter));
           filterEntries.add(nfFilterEntry);

           return filterEntries;

        }

        else if (SnmpInfoElements.APPLICATION_NAME.getId().equals(infoElementId)) {
           NFDisplayFilterSettingsEntry nfFilterEntry = NFDisplayFilterSettingsEntry.newInstance();
           nfFilterEntry.getFilterOnSet().add(FilterOn.FILTER);

           // The name is passed through unchanged as a one-element list; plain application names
           // are neither looked up nor validated.
           Filter applicationFilter = new ApplicationStringFilter(Arrays.asList(applicationName));
           if (FlexFilterOperator.NOT_EQUALS.equals(flexFilterOperator)) {
              applicationFilter = new NotFilter(applicationFilter);
           }

           nfFilterEntry.setFilters(Arrays.asList(applicationFilter));

           filterEntries.add(nfFilterEntry);

           return filterEntries;
        }
        else if (SnmpInfoElements.LIVEACTION_APPLICATION_CUSTOM.getId().equals(infoElementId)) {
            // All custom applications whose names match ignoring case go into one
            // CustomApplicationsFilter.
            List<CustomApplication> customApplications = findCustomApplications(applicationName, customApplicationResolver.getCustomApplications());
            if (customApplications.isEmpty()) {
                throw new IllegalArgumentException("\"" + applicationName + "\" is not a valid custom application name.");
            }

            Filter customApplicationFilter = new CustomApplicationsFilter(customApplications);
            if (FlexFilterOperator.NOT_EQUALS.equals(flexFilterOperator)) {
                customApplicationFilter = new NotFilter(customApplicationFilter);
            }

            NFDisplayFilterSettingsEntry nfFilterEntry = NFDisplayFilterSettingsEntry.newInstance();
            nfFilterEntry.getFilterOnSet().add(FilterOn.FILTER);
            nfFilterEntry.setFilters(Arrays.asList(customApplicationFilter));

            filterEntries.add(nfFilterEntry);

            return filterEntries;
        } else if (SnmpInfoElements.LIVEACTION_APPLICATION_NBAR.getId().equals(infoElementId)) {
            // The helper adds at most one entry; an empty list afterwards means the name was not
            // in the NBAR map and the operator was not !=.
            resolveFromNbar(applicationName, flexFilterOperator, filterEntries, combinedNbarNameToIdMap);

            if (filterEntries.isEmpty()) {
                throw new IllegalArgumentException("\"" + applicationName + "\" is not a valid NBAR application name. Note that custom NBAR applications are not currently supported.");

            }

            return filterEntries;
        } else if (SnmpInfoElements.LIVEACTION_APPLICATION_IANA.getId().equals(infoElementId)) {
            // IANA names are rejected for != before any lookup, so the IANA helper only runs for
            // other operators.
            if (FlexFilterOperator.NOT_EQUALS.equals(flexFilterOperator)) {
                throw new IllegalArgumentException("flow.app.iana does not support the != operator.");
            }

            resolveFromIana(applicationName, flexFilterOperator, filterEntries);

            if (filterEntries.isEmpty()) {
                throw new IllegalArgumentException("\"" + applicationName + "\" is not a valid IANA port application name.");
            }

            return filterEntries;
        }

        // Every branch above returns on its own, so control reaches here only for an info element
        // id that none of them handle; the list is then always empty and this always throws.
        if (filterEntries.isEmpty()) {
            throw new IllegalArgumentException("\"" + applicationName + "\" does not match any application information that LiveNX currently is collecting.");
        }

        return filterEntries;
    }

}
