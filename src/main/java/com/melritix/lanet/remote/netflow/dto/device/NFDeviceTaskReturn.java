/*
 * Holds one device query's flow entries together with timing, interface maps, top aggregate filter
 * data and DNS/SGT maps, and wires every entry to a single FlexFlowOptionsManager that the object
 * owns. The constructor fills that manager with interface-index, DNS and SGT mappings and tags
 * each entry with the technology type the matcher finds for it. setOptionsResults later feeds
 * options query results into the same manager. The set methods that follow enrich entries in
 * place: countries on source and destination addresses, site names as ghost values on each flex
 * record, and VN names through NFJobUtils. The copying constructor swaps in new interface maps and
 * reuses the rest.
 */
package com.melritix.lanet.remote.netflow.dto.device;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.country.LiveActionCountry;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.netflow.NetFlowSource;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFIpAddress;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManagerResultProcessor;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsMapper;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinitionManager;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeEntryMatcher;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.AggregateFilterData;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.device.InterfaceInfo;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.remote.netflow.dto.device.FlowOptionsQueryResults;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedColorMappingDefinitionAlternateLabelWrapper;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.address.FlexSiteAddressPairKeyMaker;
import com.melritix.lanet.server.core.sdaccess.VnNameResolver;
import com.melritix.lanet.server.core.tech.netflow.job.NFJobUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFDeviceTaskReturn implements Serializable {

    private static final Logger LOGGER = LogManager.getLogger();
    private final long queryTimestamp;
    private final long startTime;
    private final long endTime;
    private final List<NetFlowEntry> netFlowEntries = new ArrayList<>();
    private final long totalDataAvailable;
    private final InterfaceInfoMap allInterfaceInfoMap;
    private final InterfaceInfoMap selectedInterfaceInfoMap;
    private Map<ResolvedColorMappingDefinitionAlternateLabelWrapper, AggregateFilterData> topAggregateFilterData;
    /**
     * Shared by every entry of this instance: the constructor hands it to each NetFlowEntry, so
     * mappings that setOptionsResults adds later go into the same object the entries hold.
     */
    private final FlexFlowOptionsManager flexFlowOptionsManager = new FlexFlowOptionsManager();
    private FlowOptionsQueryResults flowOptionsQueryResults;
    private final Map<String, String> dnsMap;
    private final Map<String, String> sgtMap;
    /**
     * Built per instance from the definitions held by FlowTechnologyTypeDefinitionManager, with
     * the UNKNOWN definition as its second argument; the constructor asks it for each entry's
     * technology type.
     */
    private final FlowTechnologyTypeEntryMatcher matcher = new FlowTechnologyTypeEntryMatcher(FlowTechnologyTypeDefinitionManager.getFlowTechnologyTypeDefinitions(), FlowTechnologyType.UNKNOWN.getDefinition());

    /**
     * Rebuilds a return with different interface maps; the other data comes from taskReturn, so
     * the interface, DNS and SGT setup runs again against a fresh manager. The NetFlowEntry
     * objects are shared with taskReturn, and they are re-tagged with this instance's manager.
     */
    public NFDeviceTaskReturn(NFDeviceTaskReturn taskReturn, InterfaceInfoMap allIfMap, InterfaceInfoMap selectedIfMap) {
        this(taskReturn.queryTimestamp, taskReturn.startTime, taskReturn.endTime, taskReturn.netFlowEntries,
                taskReturn.totalDataAvailable, allIfMap, selectedIfMap, taskReturn.topAggregateFilterData, taskReturn.dnsMap, taskReturn.sgtMap);
        // Options results are replayed only after this(...) has returned, so they land in the new
        // manager next to the interface, DNS and SGT mappings it already holds; they are skipped
        // when null.
        if (taskReturn.flowOptionsQueryResults != null) {
            setOptionsResults(taskReturn.flowOptionsQueryResults);
        }
    }

    /**
     * netFlowEntries, dnsMap and sgtMap must be non-null, because addAll and the HashMap copy
     * constructor throw NullPointerException on null. allInterfaceInfoMap may be null, and then no
     * interface mappings are added.
     */
    public NFDeviceTaskReturn(long queryTimestamp, long startTime, long endTime, List<NetFlowEntry> netFlowEntries,
                              long totalDataAvailable, InterfaceInfoMap allInterfaceInfoMap, InterfaceInfoMap selectedInterfaceInfoMap,
                              Map<ResolvedColorMappingDefinitionAlternateLabelWrapper, AggregateFilterData> topAggregateFilterData,
                              Map<String, String> dnsMap, Map<String, String> sgtMap) {
        super();
        this.queryTimestamp = queryTimestamp;
        this.startTime = startTime;
        this.endTime = endTime;
        // Copies only the list; the NetFlowEntry objects still belong to the caller and are
        // changed in place by the loop at the end.
        this.netFlowEntries.addAll(netFlowEntries);
        this.totalDataAvailable = totalDataAvailable;
        this.allInterfaceInfoMap = allInterfaceInfoMap;
        this.selectedInterfaceInfoMap = selectedInterfaceInfoMap;
        if (this.allInterfaceInfoMap != null) {
            // Integer keys are turned into strings for the mapper; for example, interface index 3
            // named Gi0/1 becomes the pair "3" -> "Gi0/1".
            Map<String, String> interfaceMap = new HashMap<>();
            for (Map.Entry<Integer, ? extends InterfaceInfo> mapEntry : this.allInterfaceInfoMap.entrySet()) {
                interfaceMap.put("" + mapEntry.getKey(), mapEntry.getValue().getInterfaceName());
            }
            // The same index-to-name map is registered three times, once per SNMP element id
            // (interface index, output SNMP, export interface), each under the ALL technology
            // type's display name.
            FlexFlowOptionsMapper interfaceMapping = new FlexFlowOptionsMapper(SnmpInfoElements.INTERFACE_INDEX.getId(), interfaceMap);
            flexFlowOptionsManager.add(FlowTechnologyType.ALL.getDisplayName(), SnmpInfoElements.INTERFACE_INDEX.getId(), interfaceMapping);
            interfaceMapping = new FlexFlowOptionsMapper(SnmpInfoElements.OUTPUT_SNMP.getId(), interfaceMap);
            flexFlowOptionsManager.add(FlowTechnologyType.ALL.getDisplayName(), SnmpInfoElements.OUTPUT_SNMP.getId(), interfaceMapping);
            interfaceMapping = new FlexFlowOptionsMapper(SnmpInfoElements.EXPORT_INTERFACE.getId(), interfaceMap);
            flexFlowOptionsManager.add(FlowTechnologyType.ALL.getDisplayName(), SnmpInfoElements.EXPORT_INTERFACE.getId(), interfaceMapping);
        }
        this.topAggregateFilterData = topAggregateFilterData;
        // The field holds a copy, so later changes to the caller's map don't show through
        // getDnsMap; NFJobUtils is given the caller's map itself, as with sgtMap below.
        this.dnsMap = new HashMap<>(dnsMap);
        NFJobUtils.setDnsMap(dnsMap, flexFlowOptionsManager);
        this.sgtMap = new HashMap<>(sgtMap);
        NFJobUtils.setSgtMap(sgtMap, flexFlowOptionsManager);
        // Runs after every mapping is in place; each entry gets the shared manager and the
        // technology type the matcher picks for it.
        for (NetFlowEntry netFlowEntry : netFlowEntries) {
            FlowTechnologyType flowTechnologyType = matcher.getType(netFlowEntry).getTechnologyType();
            netFlowEntry.setFlexFlowOptionsManager(flexFlowOptionsManager);
            netFlowEntry.setFlowTechnologyType(flowTechnologyType);
        }
    }

    public long getQueryTimestamp() {
        return queryTimestamp;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * Returns the internal list itself, so a caller that changes it changes this object.
     */
    public List<NetFlowEntry> getNetFlowEntries() {
        return netFlowEntries;
    }

    public long getTotalDataAvailable() {
        return totalDataAvailable;
    }

    /**
     * These status methods return fixed values: the count always succeeded, there is no polling
     * error, poll count data is present, no previous interval was queried, and the source is the
     * collector.
     */
    public boolean hasTotalCountSucceeded() {
        return true;
    }

    public String getPollingError() {
        return null;
    }

    public boolean hasPollCountData() {
        return true;
    }

    public boolean hasQueriedPreviousInterval() {
        return false;
    }

    public NetFlowSource getNetFlowSource() {
        return NetFlowSource.COLLECTOR;
    }

    public InterfaceInfoMap getAllInterfaceInfoMap() {
        return allInterfaceInfoMap;
    }

    public InterfaceInfoMap getSelectedInterfaceInfoMap() {
        return selectedInterfaceInfoMap;
    }

    /**
     * Stores the results, which the copying constructor reads back, and runs them through a new
     * FlexFlowOptionsManagerResultProcessor against the same manager the entries already hold.
     */
    public void setOptionsResults(FlowOptionsQueryResults flowOptionsQueryResults) {
        this.flowOptionsQueryResults = flowOptionsQueryResults;
        FlexFlowOptionsManagerResultProcessor resultsProcessor = new FlexFlowOptionsManagerResultProcessor();
        resultsProcessor.processResults(flexFlowOptionsManager, flowOptionsQueryResults);
    }

    /**
     * Each side is handled on its own: a null source or destination address is skipped, and a null
     * country from the lookup leaves that address unchanged.
     */
    public void setCountryLookup(final CountryLookup countryLookup) {
        for (NetFlowEntry netFlowEntry : netFlowEntries) {
            if (netFlowEntry.getSrcIPAddress() != null) {
                LiveActionCountry country = countryLookup.getCountryOrUnknown(netFlowEntry.getSrcIPAddress().getObjectValue());
                if (country != null) {
                    netFlowEntry.getSrcIPAddress().setCountry(country);
                }
            }
            if (netFlowEntry.getDstIPAddress() != null) {
                LiveActionCountry country = countryLookup.getCountryOrUnknown(netFlowEntry.getDstIPAddress().getObjectValue());
                if (country != null) {
                    netFlowEntry.getDstIPAddress().setCountry(country);
                }
            }
        }
    }

    // Currently will do a lookup for each flow
    // Is it possible to collapse redundant lookups better?
    public void setSiteIpMappingLookup(UserDefinedEntityProperties entityProperties, SiteResolver siteResolver) {
        // One key maker, with its services set once, is reused for every entry in the loop.
        FlexSiteAddressPairKeyMaker flexSiteAddressPairKeyMaker = new FlexSiteAddressPairKeyMaker(false);
        flexSiteAddressPairKeyMaker.setServices(entityProperties, siteResolver);
        for (NetFlowEntry netFlowEntry : netFlowEntries) {
            FFIpAddress ffSrcIp = netFlowEntry.getSrcIPAddress();
            IpAddress srcIpAddress = ffSrcIp == null ? null : ffSrcIp.getObjectValue();
            FFIpAddress ffDstIp = netFlowEntry.getDstIPAddress();
            IpAddress dstIpAddress = ffDstIp == null ? null : ffDstIp.getObjectValue();
            if (srcIpAddress != null) {
                // The lambda ignores the record it receives and returns the address already read
                // above, so the key maker works from that address; the site name is then stored as
                // a ghost value on the entry's flex record.
                String site = flexSiteAddressPairKeyMaker.extractSourceSiteName(netFlowEntry.getFlexDataRecord(), r -> srcIpAddress);
                netFlowEntry.getFlexDataRecord().setGhostValue(SnmpInfoElements.LIVEACTION_SOURCE_SITE, site);
            }
            if (dstIpAddress != null) {
                String site = flexSiteAddressPairKeyMaker.extractDestSiteName(netFlowEntry.getFlexDataRecord(), r -> dstIpAddress);
                netFlowEntry.getFlexDataRecord().setGhostValue(SnmpInfoElements.LIVEACTION_DESTINATION_SITE, site);
            }
        }
    }

    /**
     * Checks vnNameResolver against null, then gathers the flex record of every entry into a new
     * list and passes it to NFJobUtils together with the resolver.
     */
    public void setVnNames(VnNameResolver vnNameResolver) {
        ValidationUtils.checkNull(vnNameResolver);
        NFJobUtils.setVnName(netFlowEntries.stream().map(FlexDataEntry::getFlexDataRecord).collect(Collectors.toList()), vnNameResolver);
    }

    /**
     * Returns the constructor's copy, not the map that was passed in.
     */
    public Map<String, String> getDnsMap() {
        return dnsMap;
    }

    public Map<ResolvedColorMappingDefinitionAlternateLabelWrapper, AggregateFilterData> getTopAggregateFilterData() {
        return topAggregateFilterData;
    }

    /**
     * This is the manager all entries share, so changes made through it reach every one of them.
     */
    public FlexFlowOptionsManager getFlexFlowOptionsManager() {
        return flexFlowOptionsManager;
    }

}
