package com.melritix.lanet.remote.netflow.dto.report;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.country.LiveActionCountry;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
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
import com.melritix.lanet.server.core.sdaccess.VnNameResolver;
import com.melritix.lanet.server.core.tech.netflow.job.NFJobUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Return value of a top analysis task.
 */
public class NFTopAnalysisTaskReturn implements Serializable {

    private static final Logger LOGGER = LogManager.getLogger();

    private final long queryTimestamp;
    /**
     * Entries are copied into this list, so later changes to the caller's list do not affect this
     * result. The entry objects themselves are shared.
     */
    private final List<NetFlowEntry> entries = new LinkedList<>();
    private final FlexMetadata metadata;
    private final DeviceSerial deviceSerial;
    private final String deviceInfoSystemName;
    private InterfaceInfoMap interfaceInfoMap;
    private FlowOptionsQueryResults flowOptionsQueryResults;
    private Map<String, String> dnsMap;
    /**
     * One manager instance is handed to every entry, so mappings added later through
     * setOptionsResults or setSgtMap reach entries that were already configured.
     */
    private final FlexFlowOptionsManager flexFlowOptionsManager = new FlexFlowOptionsManager();
    private final FlowTechnologyTypeEntryMatcher matcher =
            new FlowTechnologyTypeEntryMatcher(
                    FlowTechnologyTypeDefinitionManager.getFlowTechnologyTypeDefinitions(), FlowTechnologyType.UNKNOWN.getDefinition());

    /**
     * The NFTopaAnalysisTask started at
     */
    private final long startTime;
    /**
     * The NFTopaAnalysisTask ended at
     */
    private final long endTime;

    /**
     * The total number of filtered (not loaded) data entries; (equals {@code entries.size()}
     * or more if there are more data than requested)
     */
    private final long totalFilteredDataEntries;

    /**
     * whether there is more data than was returned
     */
    private final boolean hasMoreData;

    /**
     * The aggregate filter data for all the Top Stats and the combined Top Stats categories.
     */
    private final List<AggregateFilterData> aggregateData;

    /**
     * Creates a new result
     *
     * @param queryTimestamp            unique identifier to differ netflow queries
     * @param startTime                 NFTopaAnalysisTask started at time
     * @param endTime                   NFTopaAnalysisTask ended at time
     * @param deviceSerial              the DeviceSerial of the device
     * @param deviceInfoSystemName      the device info system name
     * @param entries                   the query results
     * @param interfaceInfoMap          takes care of interface index -> name
     * @param metadata                  the field definitions valid for this entries and users
     * @param totalFilteredDataEntries  The total number of filtered (not loaded) data entries;
     * @param aggregateData             aggregate data for the top stats.
     * @param hasMoreData               whether there is more data than was returned
     */
    public NFTopAnalysisTaskReturn(final long queryTimestamp, final long startTime, final long endTime,
            final DeviceSerial deviceSerial, final String deviceInfoSystemName, final InterfaceInfoMap interfaceInfoMap,
            final List<NetFlowEntry> entries, final FlexMetadata metadata, final long totalFilteredDataEntries,
            final List<AggregateFilterData> aggregateData, final boolean hasMoreData) {
        this.queryTimestamp = queryTimestamp;

        this.startTime = startTime;
        this.endTime = endTime;
        this.deviceSerial = deviceSerial;
        this.deviceInfoSystemName = deviceInfoSystemName;
        this.interfaceInfoMap = interfaceInfoMap;

        // Without an interface map, no interface-name mappings are registered and entries get an
        // empty manager until options results arrive.
        if (this.interfaceInfoMap != null) {
            final Map<String, String> interfaceMap = new HashMap<>();

            for (final Map.Entry<Integer, ? extends InterfaceInfo> mapEntry : this.interfaceInfoMap.entrySet()) {
                // Keys are the decimal string of the interface index, for example index 3 becomes
                // "3".
                interfaceMap.put("" + mapEntry.getKey(), mapEntry.getValue().getInterfaceName());
            }

            // The same index-to-name map backs both the interface index field and the output SNMP
            // field, registered under the ALL technology type.
            FlexFlowOptionsMapper interfaceMapping =
                    new FlexFlowOptionsMapper(SnmpInfoElements.INTERFACE_INDEX.getId(), interfaceMap);
            flexFlowOptionsManager.add(
                    FlowTechnologyType.ALL.getDisplayName(), SnmpInfoElements.INTERFACE_INDEX.getId(), interfaceMapping);

            interfaceMapping =
                    new FlexFlowOptionsMapper(SnmpInfoElements.OUTPUT_SNMP.getId(), interfaceMap);
            flexFlowOptionsManager.add(
                    FlowTechnologyType.ALL.getDisplayName(), SnmpInfoElements.OUTPUT_SNMP.getId(), interfaceMapping);
        }

        // The entries list must be non-null, because addAll throws NullPointerException on null.
        this.entries.addAll(entries);
        this.totalFilteredDataEntries = totalFilteredDataEntries;
        this.hasMoreData = hasMoreData;

        this.aggregateData = aggregateData;

        // Falls back to empty metadata, so getMetadata never returns null.
        this.metadata = metadata != null ? metadata : new FlexMetadata();

        /*
          Loop over the NetFlowEntries and set the FlexFlowOptionsManager
          (mapping for interface indexes etc.) and the FlowTechnologyType.
         */

        for (final NetFlowEntry netFlowEntry : this.entries) {
            //set the flow type
            final FlowTechnologyType flowTechnologyType = matcher.getType(netFlowEntry).getTechnologyType();

            // Every entry gets the same shared manager, not its own copy.
            netFlowEntry.setFlexFlowOptionsManager(flexFlowOptionsManager);
            netFlowEntry.setFlowTechnologyType(flowTechnologyType);
        }
    }

    /**
     * @return unique identifier to differ netflow queries
     */
    public long getQueryTimestamp() {
        return queryTimestamp;
    }

    /**
     * @return the interface info map
     */
    public InterfaceInfoMap getInterfaceInfoMap() {
        return interfaceInfoMap;
    }

    /**
     * @return the DeviceSerial to which these flows belong
     */
    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    /**
     * @return the startTime
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * @return the device info system name
     */
    public String getDeviceSystemName() {
        return deviceInfoSystemName;
    }

    /**
     * @return the endTime
     */
    public long getEndTime() {
        return endTime;
    }

    /**
     * @return the entries
     */
    public List<NetFlowEntry> getEntries() {
        // Returns a fresh unmodifiable snapshot on each call. Changing the returned list has no
        // effect here, but the entries it holds are the live objects.
        return Collections.unmodifiableList(new ArrayList<>(entries));
    }

    /**
     * @return the timestamp of the first entry in this return value
     */
    public long getFirstTimeOfEntries() {
        // An empty result reports -1. Otherwise the first entry in the order given to the
        // constructor is used, since no sorting happens here.
        if (entries.size() == 0) {
            return -1;
        }
        return entries.get(0).getTime();
    }

    /**
     * @return the timestamp of the last entry in this return value
     */
    public long getLastTimeOfEntries() {
        if (entries.size() == 0) {
            return -1;
        }
        // An empty result reports -1. Otherwise the last entry in constructor order is used.
        return entries.get(entries.size() - 1).getTime();
    }

    /**
     * @return The total number of filtered (not loaded) data entries; (equals {@code entries.size()}
     *         or more if there are more data than requested)
     */
    public long getTotalFilteredDataEntries() {
        return totalFilteredDataEntries;
    }

    /**
     * @return whether there is more data than was returned
     */
    public boolean hasMoreData() {
        return hasMoreData;
    }

    /**
     * Sets the FlowOptionsMap according to the received data.
     *
     * @param flowOptionsQueryResults the FlowOptionsQueryResult
     */
    public void setOptionsResults(final FlowOptionsQueryResults flowOptionsQueryResults) {
        // The results are merged into the shared manager, so all entries see the new mappings
        // without being touched.
        this.flowOptionsQueryResults = flowOptionsQueryResults;
        final FlexFlowOptionsManagerResultProcessor resultsProcessor = new FlexFlowOptionsManagerResultProcessor();
        resultsProcessor.processResults(flexFlowOptionsManager, flowOptionsQueryResults);
    }

    /**
     * Entries without a source or destination address are skipped. A null country leaves the
     * address's existing country unchanged. The lookup must be non-null whenever any entry has an
     * address.
     */
    public void setCountryLookup(final CountryLookup countryLookup) {
        for (final NetFlowEntry netFlowEntry : entries) {
            if (netFlowEntry.getSrcIPAddress() != null) {
                final LiveActionCountry country = countryLookup.getCountryOrUnknown(netFlowEntry.getSrcIPAddress().getObjectValue());
                if (country != null) {
                    netFlowEntry.getSrcIPAddress().setCountry(country);
                }
            }
            if (netFlowEntry.getDstIPAddress() != null) {
                final LiveActionCountry country = countryLookup.getCountryOrUnknown(netFlowEntry.getDstIPAddress().getObjectValue());
                if (country != null) {
                    netFlowEntry.getDstIPAddress().setCountry(country);
                }
            }
        }
    }

    /**
     * Sets the source/destination site ghost fields of each entry, resolved from its source/destination IP address.
     *
     * @param entityProperties User defined entity properties
     * @param siteResolver the site resolver
     */
    public void setSiteIpMappingLookup(final UserDefinedEntityProperties entityProperties, final SiteResolver siteResolver) {
        final FlexSiteAddressPairKeyMaker flexSiteAddressPairKeyMaker = new FlexSiteAddressPairKeyMaker(false);
        flexSiteAddressPairKeyMaker.setServices(entityProperties, siteResolver);

        for (final NetFlowEntry netFlowEntry : entries) {
            final FFIpAddress ffSrcIp = netFlowEntry.getSrcIPAddress();
            final IpAddress srcIpAddress = ffSrcIp == null ? null : ffSrcIp.getObjectValue();
            final FFIpAddress ffDstIp = netFlowEntry.getDstIPAddress();
            final IpAddress dstIpAddress = ffDstIp == null ? null : ffDstIp.getObjectValue();

            if (srcIpAddress != null) {
                // The lambda ignores the record and returns the address already read above. An
                // entry with no source address keeps its source site ghost value unset.
                final String site = flexSiteAddressPairKeyMaker.extractSourceSiteName(netFlowEntry.getFlexDataRecord(), r -> srcIpAddress);
                netFlowEntry.getFlexDataRecord().setGhostValue(SnmpInfoElements.LIVEACTION_SOURCE_SITE, site);
            }

            if (dstIpAddress != null) {
                // An entry with no destination address keeps its destination site ghost value
                // unset.
                final String site = flexSiteAddressPairKeyMaker.extractDestSiteName(netFlowEntry.getFlexDataRecord(), r -> dstIpAddress);
                netFlowEntry.getFlexDataRecord().setGhostValue(SnmpInfoElements.LIVEACTION_DESTINATION_SITE, site);
            }

        }
    }

    /**
     * @return the aggregate filter data
     */
    public List<AggregateFilterData> getAggregateData() {
        // Copies on every call, so the aggregate data given at construction must be non-null.
        return Collections.unmodifiableList(new ArrayList<>(aggregateData));
    }

    /**
     * @return the flexFlowOptionsManager
     */
    public FlexFlowOptionsManager getFlexFlowOptionsManager() {
        return flexFlowOptionsManager;
    }

    /**
     * @return the unified field definitions (also for the entries)
     */
    public FlexMetadata getMetadata() {
        return metadata;
    }

    public void setVnNames(final VnNameResolver vnNameResolver) {
        // A null resolver is rejected before any entry is touched.
        ValidationUtils.checkNull(vnNameResolver);
        // The resolver works on the entries' flex data records, not on the entries.
        NFJobUtils.setVnName(this.entries.stream().map(FlexDataEntry::getFlexDataRecord).collect(Collectors.toList()), vnNameResolver);
    }

    public void setSgtMap(final Map<String, String> sgtMap) {
        // The SGT mappings go into the shared manager, so every entry sees them.
        NFJobUtils.setSgtMap(sgtMap, flexFlowOptionsManager);
    }

}
