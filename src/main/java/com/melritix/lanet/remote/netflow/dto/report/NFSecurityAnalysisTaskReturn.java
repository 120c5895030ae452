/*
 * Holds one device's security analysis query result: the time window, the flow entries, metadata,
 * aggregate data and paging details such as the filtered total and whether more data remains. The
 * constructor creates a FlexFlowOptionsManager for this instance. When an interface map is given,
 * it registers interface-name mappers for two SNMP interface fields. It then attaches that manager
 * and a matched technology type to each entry. The setters enrich the same entry objects in place:
 * setOptionsResults and setDnsMap add to the shared manager, while setCountryLookup and
 * setSiteIpMappingLookup write countries and site names onto the entries' addresses and records.
 */
package com.melritix.lanet.remote.netflow.dto.report;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.country.LiveActionCountry;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFIpAddress;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManagerResultProcessor;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsMapper;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinitionManager;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeEntryMatcher;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.AggregateFilterData;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.metadata.FlexMetadata;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.device.InterfaceInfo;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.remote.netflow.dto.device.FlowOptionsQueryResults;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.address.FlexSiteAddressPairKeyMaker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFSecurityAnalysisTaskReturn implements Serializable {
    private static final Logger LOGGER = LogManager.getLogger();

    final private long queryTimestamp;
    /**
     * Filled by copying the constructor's list, so later changes to the caller's list don't reach
     * this one. The entry objects themselves are shared, and the constructor and setters modify
     * them.
     */
    final private List<NetFlowEntry> entries = new LinkedList<NetFlowEntry>();
    final private FlexMetadata metadata;
    final private DeviceSerial deviceSerial;
    final private String deviceInfoSystemName;
    private InterfaceInfoMap interfaceInfoMap;
    private FlowOptionsQueryResults flowOptionsQueryResults;
    private Map<String, String> dnsMap;

    /**
     * Created per instance and handed to every entry, so mappers that setDnsMap or
     * setOptionsResults add later go into the manager the entries already reference.
     */
    private final FlexFlowOptionsManager flexFlowOptionsManager;
    private final FlowTechnologyTypeEntryMatcher matcher;

    final private long endTime;
    final private long startTime;
    final private long totalFilteredDataEntries;
    final private boolean hasMoreData;
    final private Long earliestIncompleteInsertionTimeMillis;
    final private List<AggregateFilterData> aggregateData;

    public NFSecurityAnalysisTaskReturn(long queryTimestamp, long startTime, long endTime, DeviceSerial deviceSerial, String deviceInfoSystemName, InterfaceInfoMap interfaceInfoMap, List<NetFlowEntry> entries, FlexMetadata metadata, long totalFilteredDataEntries, List<AggregateFilterData> aggregateData, boolean hasMoreData, Long earliestIncompleteInsertionTimeMillis) {
        // The manager and matcher are built first because the interface mapping and the entry loop
        // below both use them.
        this.flexFlowOptionsManager = new FlexFlowOptionsManager();
        this.matcher = new FlowTechnologyTypeEntryMatcher(FlowTechnologyTypeDefinitionManager.getFlowTechnologyTypeDefinitions(), FlowTechnologyType.UNKNOWN.getDefinition());
        this.queryTimestamp = queryTimestamp;
        this.startTime = startTime;
        this.endTime = endTime;
        this.deviceSerial = deviceSerial;
        this.deviceInfoSystemName = deviceInfoSystemName;
        this.interfaceInfoMap = interfaceInfoMap; // Set the device interface info in the object.
        if(this.interfaceInfoMap != null) {
            // Map device interface info to flow snmp interface fields in the object.
            final Map<String,String> interfaceMap = new HashMap<>();
            for(final Map.Entry<Integer, ? extends InterfaceInfo> mapEntry : this.interfaceInfoMap.entrySet()) {
                // Interface indexes become string keys, so index 3 maps "3" to that interface's
                // name.
                interfaceMap.put("" + mapEntry.getKey(), mapEntry.getValue().getInterfaceName());
            }
            // One interface-name map serves both the INTERFACE_INDEX and the OUTPUT_SNMP fields,
            // each registered under the ALL technology type's display name. With no interface map,
            // neither mapper is added.
            FlexFlowOptionsMapper flexFlowOptionsMapper = new FlexFlowOptionsMapper(SnmpInfoElements.INTERFACE_INDEX.getId(), interfaceMap);
            this.flexFlowOptionsManager.add(FlowTechnologyType.ALL.getDisplayName(), SnmpInfoElements.INTERFACE_INDEX.getId(), flexFlowOptionsMapper);
            flexFlowOptionsMapper = new FlexFlowOptionsMapper(SnmpInfoElements.OUTPUT_SNMP.getId(), interfaceMap);
            this.flexFlowOptionsManager.add(FlowTechnologyType.ALL.getDisplayName(), SnmpInfoElements.OUTPUT_SNMP.getId(), flexFlowOptionsMapper);
        }
        // A null entries list makes addAll throw NullPointerException, since nothing checks it
        // first.
        this.entries.addAll(entries);
        this.totalFilteredDataEntries = totalFilteredDataEntries;
        this.hasMoreData = hasMoreData;
        this.earliestIncompleteInsertionTimeMillis = earliestIncompleteInsertionTimeMillis;
        this.aggregateData = aggregateData;
        // Null metadata is replaced by an empty FlexMetadata, so getMetadata never returns null.
        this.metadata = (metadata != null) ? metadata : new FlexMetadata();

        // Set FlowOptionsManager and technology type on each entry.
        for (NetFlowEntry netFlowEntry : this.entries) {
            // The matcher picks a type per entry from all known definitions, with the UNKNOWN
            // definition passed as its second argument. This runs after addAll, so every copied
            // entry is covered.
            FlowTechnologyType flowTechnologyType = matcher.getType(netFlowEntry).getTechnologyType();
            netFlowEntry.setFlexFlowOptionsManager(this.flexFlowOptionsManager);
            netFlowEntry.setFlowTechnologyType(flowTechnologyType);
        }
    }

    public long getQueryTimestamp(){
        return this.queryTimestamp;
    }

    public InterfaceInfoMap getInterfaceInfoMap(){
        return this.interfaceInfoMap;
    }

    public DeviceSerial getDeviceSerial(){
        return this.deviceSerial;
    }

    public long getStartTime(){
        return this.startTime;
    }

    public String getDeviceSystemName(){
        return this.deviceInfoSystemName;
    }

    public long getEndTime(){
        return this.endTime;
    }

    public List<NetFlowEntry> getEntries(){
        // Returns an unmodifiable copy taken now, so callers can't change the internal list,
        // though the entry objects are the same ones held here.
        return Collections.unmodifiableList(new ArrayList<NetFlowEntry>(this.entries));
    }

    public long getFirstTimeOfEntries(){
        // Returns -1 when there are no entries. The time comes from the first list position, which
        // is the earliest only if the caller supplied entries in time order.
        if(this.entries.size() == 0) return -1;
        return this.entries.get(0).getTime();
    }

    public long getLastTimeOfEntries() {
        if(this.entries.size() == 0) return -1;
        // Likewise -1 when empty, otherwise the time of the last entry by position.
        return this.entries.get(this.entries.size()-1).getTime();
    }

    public long getTotalFilteredDataEntries() {
        return this.totalFilteredDataEntries;
    }

    public boolean hasMoreData() {
        return this.hasMoreData;
    }

    public Long getEarliestIncompleteInsertionTimeMillis() {
        return this.earliestIncompleteInsertionTimeMillis;
    }

    public void setOptionsResults(FlowOptionsQueryResults flowOptionsQueryResults) {
        // Stores the results, then passes them with the shared manager to a new
        // FlexFlowOptionsManagerResultProcessor.
        this.flowOptionsQueryResults = flowOptionsQueryResults;

        FlexFlowOptionsManagerResultProcessor resultsProcessor = new FlexFlowOptionsManagerResultProcessor();
        resultsProcessor.processResults(this.flexFlowOptionsManager, flowOptionsQueryResults);
    }

    public void setCountryLookup(CountryLookup countryLookup) {
        for(NetFlowEntry netFlowEntry : entries) {
            // Source country.
            if (netFlowEntry.getSrcIPAddress() != null) {
                // Entries with no source address are skipped, and an address keeps its current
                // country when the lookup returns null. A null countryLookup throws only once an
                // entry has an address.
                LiveActionCountry country = countryLookup.getCountryOrUnknown(netFlowEntry.getSrcIPAddress().getObjectValue());
                if (country != null) {
                    netFlowEntry.getSrcIPAddress().setCountry(country);
                }
            }

            // Destination country.
            if (netFlowEntry.getDstIPAddress() != null) {
                LiveActionCountry country = countryLookup.getCountryOrUnknown(netFlowEntry.getDstIPAddress().getObjectValue());
                if (country != null) {
                    netFlowEntry.getDstIPAddress().setCountry(country);
                }
            }
        }
    }

    public void setDnsMap(Map<String, String> dnsMap) {
        if(dnsMap != null) {
            // A null dnsMap leaves the manager unchanged. Otherwise, one mapper built with the
            // IPV4_SRC_ADDR id is registered for seven fields: IPV4_SRC_ADDR, IPV4_DST_ADDR,
            // IPV4_NEXT_HOP, IPV4_BR_ADDR, IPV6_SRC_ADDR, IPV6_DST_ADDR and IPV6_NEXT_HOP.
            FlexFlowOptionsMapper flexFlowOptionsMapper = new FlexFlowOptionsMapper(SnmpInfoElements.IPV4_SRC_ADDR.getId(), dnsMap);
            this.flexFlowOptionsManager.add(FlowTechnologyType.ALL.getDisplayName(), SnmpInfoElements.IPV4_SRC_ADDR.getId(), flexFlowOptionsMapper);
            this.flexFlowOptionsManager.add(FlowTechnologyType.ALL.getDisplayName(), SnmpInfoElements.IPV4_DST_ADDR.getId(), flexFlowOptionsMapper);
            this.flexFlowOptionsManager.add(FlowTechnologyType.ALL.getDisplayName(), SnmpInfoElements.IPV4_NEXT_HOP.getId(), flexFlowOptionsMapper);
            this.flexFlowOptionsManager.add(FlowTechnologyType.ALL.getDisplayName(), SnmpInfoElements.IPV4_BR_ADDR.getId(), flexFlowOptionsMapper);

            this.flexFlowOptionsManager.add(FlowTechnologyType.ALL.getDisplayName(), SnmpInfoElements.IPV6_SRC_ADDR.getId(), flexFlowOptionsMapper);
            this.flexFlowOptionsManager.add(FlowTechnologyType.ALL.getDisplayName(), SnmpInfoElements.IPV6_DST_ADDR.getId(), flexFlowOptionsMapper);
            this.flexFlowOptionsManager.add(FlowTechnologyType.ALL.getDisplayName(), SnmpInfoElements.IPV6_NEXT_HOP.getId(), flexFlowOptionsMapper);
        }
    }

    public void setSiteIpMappingLookup(UserDefinedEntityProperties entityProperties, SiteResolver siteResolver) {
        FlexSiteAddressPairKeyMaker flexSiteAddressPairKeyMaker = new FlexSiteAddressPairKeyMaker(false);
        // One key maker, given the entity properties and the site resolver, serves every entry in
        // the loop.
        flexSiteAddressPairKeyMaker.setServices(entityProperties, siteResolver);

        for(NetFlowEntry netFlowEntry : entries) {
            IpAddress srcIpAddress;
            IpAddress dstIpAddress;

            FFIpAddress ffSrcIp = netFlowEntry.getSrcIPAddress();
            // A missing address field yields null, which skips that direction's site below.
            srcIpAddress = (ffSrcIp != null) ? ffSrcIp.getObjectValue() : null;
            FFIpAddress ffDstIp = netFlowEntry.getDstIPAddress();
            dstIpAddress = (ffDstIp != null) ? ffDstIp.getObjectValue() : null;

            // Source site.
            if (srcIpAddress != null) {
                // The lambda returns the address read above instead of letting the key maker read
                // it from the record. This compiles because srcIpAddress is assigned once and so
                // is effectively final.
                String site = flexSiteAddressPairKeyMaker.extractSourceSiteName(netFlowEntry.getFlexDataRecord(), r -> srcIpAddress);
                // The site name is written onto the record as a ghost value; entries without a
                // source address get no source site value.
                netFlowEntry.getFlexDataRecord().setGhostValue(SnmpInfoElements.LIVEACTION_SOURCE_SITE, site);
            }

            // Destination site.
            if (dstIpAddress != null) {
                String site = flexSiteAddressPairKeyMaker.extractDestSiteName(netFlowEntry.getFlexDataRecord(), r -> dstIpAddress);
                netFlowEntry.getFlexDataRecord().setGhostValue(SnmpInfoElements.LIVEACTION_DESTINATION_SITE, site);
            }
        }
    }

    public List<AggregateFilterData> getAggregateData() {
        // Copies into an unmodifiable list. The constructor doesn't check aggregateData, so a null
        // value makes this copy throw NullPointerException.
        return Collections.unmodifiableList(new ArrayList<AggregateFilterData>(this.aggregateData));
    }

    public FlexFlowOptionsManager getFlexFlowOptionsManager() {
        return this.flexFlowOptionsManager;
    }

    public FlexMetadata getMetadata() {
        return this.metadata;
    }
}
