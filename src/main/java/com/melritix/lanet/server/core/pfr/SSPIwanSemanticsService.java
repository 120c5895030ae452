/*
 * Learns IWAN site structure from PfR flow reports and writes it back as site records and entity
 * tags. startIwanSemanticsProcess clears the instance maps and runs two PfR reports. It groups
 * their entries by exporting device and resolves loopback addresses to device serials. It then
 * builds SiteStage objects holding master controllers, border routers, WAN interfaces, capacities
 * and service providers, and reconciles them with groups and existing site tags. The instance maps
 * are shared state filled in that order: site parsing needs the loopback maps, and WAN parsing
 * needs the site-name map that site parsing fills. commitIwanSemantics takes a possibly edited set
 * of staged sites, updates site records, and applies one batch of tag changes.
 */
package com.melritix.lanet.server.core.pfr;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.util.AsyncCacheLoadException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.ReportConfigurationManager;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.device.HistoricalInterfaceInfo;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Interface;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.ip.IpAddressNameResolver;
import com.melritix.lanet.commons.core.netflow.DataDirection;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.pfr.BRStage;
import com.melritix.lanet.commons.core.pfr.IwanSemanticsReturnValueWrapper;
import com.melritix.lanet.commons.core.pfr.IwanSemanticsService;
import com.melritix.lanet.commons.core.pfr.SiteStage;
import com.melritix.lanet.commons.core.pfr.WanInterfaceStage;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.site.Site;
import com.melritix.lanet.commons.core.site.SitesManagerImpl;
import com.melritix.lanet.commons.core.tagging.DeviceEntityId;
import com.melritix.lanet.commons.core.tagging.EntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.EntityTagChangeOp;
import com.melritix.lanet.commons.core.tagging.GroupEntityId;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertyChangeOp;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.topology.groups.Group2;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.InterfaceInfo;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.remote.netflow.request.DeviceInfoRequestParameters;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.remote.netflow.dto.report.NFTopAggregationGrabResult;
import com.melritix.lanet.remote.netflow.request.report.FlowBinDuration;
import com.melritix.lanet.remote.netflow.request.report.NFTopAggregationGrabRequest;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.server.core.services.ReplicateSdfConfigManager;
import com.melritix.lanet.server.core.services.ReplicateSitesManager;
import com.melritix.lanet.server.core.services.ReplicateUserDefinedEntityProperties;
import com.melritix.lanet.server.core.topology.ServerGroupService;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobDetail;

/**
 * Implements both halves of IwanSemanticsService: learning fills the instance maps below and
 * returns the staged sites, while committing works only from the map passed in and the injected
 * stores.
 */
public class SSPIwanSemanticsService implements IwanSemanticsService {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Fields that must all appear in an entry's template for isPfrBwTemplate to accept it. An
     * entry missing any one of them, for example the interface description, does not add its site
     * id or border router address to the loopback candidates.
     */
    private static final List<InfoElementId> BW_TEMPLATE_IDS =
            Arrays.asList(
                    SnmpInfoElements.PFR_MAX_INGRESS_BW.getId(),
                    SnmpInfoElements.PFR_MAX_EGRESS_BW.getId(),
                    SnmpInfoElements.SOURCE_SITE_ID.getId(),
                    SnmpInfoElements.IPV4_BR_ADDR.getId(),
                    SnmpInfoElements.OUTPUT_SNMP.getId(),
                    SnmpInfoElements.FW_DST_VRF.getId(),
                    SnmpInfoElements.INTERFACE_DESCRIPTION.getId()
            );


    /**
     * The all-zero IPv4 address, compared against site ids, site prefixes and loopback candidates
     * to drop records that carry no usable address.
     */
    private static final Ipv4Address ZERO_IP = new Ipv4Address(0);

    private final NFService nfService;
    private final HistoricalDeviceInfoService historicalService;
    private final ReplicateSdfConfigManager sdfConfigManager;
    private final ReplicateSitesManager sitesManager;
    private final ReplicateUserDefinedEntityProperties userDefinedEntityProps;
    private final IpAddressNameResolver ipAddressNameResolver;
    private final ConfigModelCache configModelCache;

    /**
     * Egress template report entries, keyed by the device serial derived from each entry's
     * exporter. A device becomes a border router simply by appearing as a key here.
     */
    private final Map<DeviceSerial, List<FlexDataEntry>> borderRoutersMap = new HashMap<>();
    /**
     * Every entry of the bandwidth template report, keyed by exporting device. The keys are the
     * master controllers, and the same entries are read again for site membership and for WAN
     * interface data.
     */
    private final Map<DeviceSerial, List<FlexDataEntry>> masterControllersMap = new HashMap<>();

    /**
     * Loopback address to owning device, filled by mapDevicesToLoopbackIps. parseSiteSemantics and
     * the WAN pass use it to resolve site ids and border router addresses.
     */
    private final Map<Ipv4Address, DeviceSerial> loopbackIpsToSerialsMap = new HashMap<>();
    /**
     * Reverse of the map above. When one device is matched by several addresses, only the last
     * match is kept here.
     */
    private final Map<DeviceSerial, Ipv4Address> serialsToLoopbackIpsMap = new HashMap<>();
    /**
     * Interface monitor models cached per device, so that the WAN interface lookup does not query
     * the monitor model again for devices already loaded.
     */
    private final Map<DeviceSerial, List<InterfaceMonitorModel>> deviceToInterfaceMonitorModelsMap = new HashMap<>();

    /**
     * Staged sites keyed by site name. Each stage's own name matches its key, and
     * transformToExistingSiteInfo re-keys an entry when it renames the stage.
     */
    private final Map<String, SiteStage> siteStageMap = new HashMap<>();
    /**
     * Site id, which is a loopback address, to resolved site name. parseSiteSemantics fills it and
     * the WAN pass reads it to find the stage for an entry.
     */
    private final Map<Ipv4Address, String> siteIdToSiteNameMap = new HashMap<>();

    private final HierarchyMonitorModel monitorModel;
    private final ServerGroupService groupService;

    /**
     * Only stores collaborators; no report or lookup runs until startIwanSemanticsProcess is
     * called.
     */
    public SSPIwanSemanticsService(
            NFService nfService,
            HistoricalDeviceInfoService historicalDeviceInfoService,
            ReplicateSdfConfigManager sdfConfigManager,
            ReplicateSitesManager sitesManager,
            ReplicateUserDefinedEntityProperties userDefinedEntityProperties,
            IpAddressNameResolver ipAddressNameResolver,
            ConfigModelCache configModelCache, HierarchyMonitorModel monitorModel, ServerGroupService groupService) {
        this.nfService = nfService;
        this.historicalService = historicalDeviceInfoService;
        this.sdfConfigManager = sdfConfigManager;
        this.sitesManager = sitesManager;

        this.userDefinedEntityProps = userDefinedEntityProperties;
        this.ipAddressNameResolver = ipAddressNameResolver;
        this.configModelCache = configModelCache;
        this.monitorModel = monitorModel;
        this.groupService = groupService;
    }

    @Override
    public IwanSemanticsReturnValueWrapper startIwanSemanticsProcess(long startTime, long endTime) {
        LOGGER.info("start iwan semantics process - server");

        //0. clear collacted results in case of multiple runs....
        borderRoutersMap.clear();
        // Every step below only adds to these maps. Leftovers from an earlier run would keep stale
        // loopback mappings and sites no longer seen in the data.
        masterControllersMap.clear();
        loopbackIpsToSerialsMap.clear();
        serialsToLoopbackIpsMap.clear();
        siteStageMap.clear();
        siteIdToSiteNameMap.clear();
        deviceToInterfaceMonitorModelsMap.clear();

        //1. query the data:
        Set<Ipv4Address> loopbackIpsSet = new HashSet<>();

        //Find all border router devices by Querying for egress template data and analyzing results:
        NFTopAggregationGrabResult egressTemplateResults = executeReport(ReportTypeDto.PFR_EGRESS_TEMPLATE, startTime, endTime);
        // The logged flow count covers only the entries under key 0, 0 when the report found no
        // data. Nothing is logged without a result. mapFlowsToDevice walks every key.
        if (egressTemplateResults != null) {
            // The count covers only the list stored under key 0 of the top-N map, or 0 when that
            // key is absent. mapFlowsToDevice walks every key.
            LOGGER.info(String.format("PFRV3 LEARN SEMANTICS: EgressTemplate Report Results: %d flows over %d devices", egressTemplateResults.getTopNFlexDataEntries().getOrDefault(0, Collections.emptyList()).size(), egressTemplateResults.getDeviceSerialsQueried().size()));
        }
        // All egress entries are grouped under their exporter. An entry adds loopback candidates
        // only if its template also carries every bandwidth field.
        mapFlowsToDevice(egressTemplateResults, borderRoutersMap, loopbackIpsSet);

        //Find all master-controller devices by querying for bandwidth template data and analyzing results:
        NFTopAggregationGrabResult bwTemplateResults = executeReport(ReportTypeDto.PFR_BW_TEMPLATE, startTime, endTime);
        // When the report returns no usable result, nothing is logged and mapFlowsToDevice leaves
        // the master controller map empty.
        if (bwTemplateResults != null) {
            LOGGER.info(String.format("PFRV3 LEARN SEMANTICS: BWTemplate Report Results: %d flows over %d devices", bwTemplateResults.getTopNFlexDataEntries().getOrDefault(0, Collections.emptyList()).size(), bwTemplateResults.getDeviceSerialsQueried().size()));
        }
        // Bandwidth template entries supply the source site id and border router address that seed
        // loopbackIpsSet for the next step.
        mapFlowsToDevice(bwTemplateResults, masterControllersMap, loopbackIpsSet);


        //for debugging:
        LOGGER.info(String.format("PFRV3 LEARN SEMANTICS: === MASTER CONTROLLERS ==="));
        // Logs the serials identified as master controllers and border routers from the two
        // reports.
        for (DeviceSerial serial : masterControllersMap.keySet()) {
            LOGGER.info(String.format("PFRV3 LEARN SEMANTICS: ===     %s", serial.getSerialString()));
        }
        LOGGER.info(String.format("PFRV3 LEARN SEMANTICS: === BORDER ROUTERS ======="));
        for (DeviceSerial serial : borderRoutersMap.keySet()) {
            LOGGER.info(String.format("PFRV3 LEARN SEMANTICS: ===     %s", serial.getSerialString()));
        }



        //2. Find all the loopback-ips for every device in the iwan hierarchy, this is needed for other steps:
        Set<DeviceSerial> allIwanDevicesSerialsSet = new HashSet<>();
        allIwanDevicesSerialsSet.addAll(masterControllersMap.keySet());
        allIwanDevicesSerialsSet.addAll(borderRoutersMap.keySet());
        mapDevicesToLoopbackIps(loopbackIpsSet, allIwanDevicesSerialsSet);

        //for debugging:
        LOGGER.info(String.format("PFRV3 LEARN SEMANTICS: === SERIAL TO LOOPBACK IP MAP ==="));
        // Logs each resolved device-to-loopback mapping. An address that was never resolved does
        // not appear here.
        for (Map.Entry<DeviceSerial, Ipv4Address> entry : serialsToLoopbackIpsMap.entrySet()) {
            LOGGER.info(String.format("PFRV3 LEARN SEMANTICS: ===      %s to %s", entry.getKey().getSerialString(), entry.getValue().format()));
        }

        //the site-prefix is not always available:
        parseSiteSemantics();


        //3. Now parse bandwidth and interfaces and capacity and service provider. At this time all
        //devices that are going to perform analytics on are already known.
        parseWanCapacityServiceProviderSemantics();


        // Sets group consistency and site-addition flags before ranges are pruned and stages are
        // matched to existing tags. transformToExistingSiteInfo skips any stage whose
        // shouldAllowSiteAddEdit is false.
        addGroupInfoToSiteStages(siteStageMap);

        //must consider any lan interfaces when grouping sites.
        findAndRemoveLoopbackIpsSubnet( siteStageMap );

        //must use existing sites
        transformToExistingSiteInfo( siteStageMap );

        //debugging:
        String printDebug = printDebug(siteStageMap);
        // With no staged sites, printDebug returns an empty string and an empty line is logged.
        LOGGER.info(printDebug);

        // The caller may adjust these stages and pass them back through commitIwanSemantics.
        return new IwanSemanticsReturnValueWrapper(siteStageMap);
    }


    public void findAndRemoveLoopbackIpsSubnet(Map<String, SiteStage> siteStageMap) {
        Map<String, Set<Ipv4Address>> siteNameToLoopbackIpsSet = new HashMap<>();
        for(Map.Entry<String, SiteStage> e : siteStageMap.entrySet()) {
            Set<Ipv4Address> loopbackIps = new HashSet<>();
            SiteStage siteStage = e.getValue();
            loopbackIps.add(siteStage.getSiteId());
            for(BRStage brStage : siteStage.getBorderRouters().values()) {
                loopbackIps.add( brStage.getLoopbackIp() );
            }
            siteNameToLoopbackIpsSet.put( e.getKey(), loopbackIps );
        }
        // Sites are compared by name, so the current site's own site id and border routers never
        // cause its ranges to be removed.
        for(SiteStage siteStage : siteStageMap.values()) {
            String currentSite = siteStage.getName();
            Set<IpAddressRange> ipRanges = siteStage.getIpRanges();
            Set<IpAddressRange> ipRangesToRemove = new HashSet<>();

            for(IpAddressRange ipRange : ipRanges) {
                // Single-address ranges, such as the loopbacks added by parseSiteSemantics, are
                // always kept.
                if (ipRange.getStart().equals(ipRange.getEnd()))
                    continue;

                // Checks against every mapped loopback address, not only this site's. With an
                // empty loopbackIpsToSerialsMap the flag stays true, so every multi-address range
                // is removed.
                boolean rangeContainsAllLoopbackIps = true;
                for (Ipv4Address loopbackIp : loopbackIpsToSerialsMap.keySet()) {
                    if (!ipRange.contains(loopbackIp)) {
                        rangeContainsAllLoopbackIps = false;
                        break;
                    }
                }
                if (rangeContainsAllLoopbackIps) {
                    ipRangesToRemove.add(ipRange);
                }

                if (!rangeContainsAllLoopbackIps) {

                    // A range that does not cover every loopback can still be removed if it holds
                    // another site's site id or any of that site's border router loopbacks.
                    boolean rangeContainsLoopbackIpsOutsideOfSite = false;

                    for (SiteStage siteStageInner : siteStageMap.values()) {
                        if (siteStageInner.getName().equals(currentSite))
                            continue;

                        if (ipRange.contains(siteStageInner.getSiteId())) {
                            rangeContainsLoopbackIpsOutsideOfSite = true;
                            break;
                        }

                        // This break only leaves the border router loop. The flag is checked again
                        // below to leave the loop over sites.
                        for (BRStage brStage : siteStageInner.getBorderRouters().values()) {
                            if (ipRange.contains(brStage.getLoopbackIp())) {
                                rangeContainsLoopbackIpsOutsideOfSite = true;
                                break;
                            }
                        }


                        if (rangeContainsLoopbackIpsOutsideOfSite) {
                            break;
                        }
                    }
                    if (rangeContainsLoopbackIpsOutsideOfSite) {
                        ipRangesToRemove.add(ipRange);
                    }
                }
            }

            if (!ipRangesToRemove.isEmpty()) {
                LOGGER.info(String.format("Removing the following ip range(s) from site (%s) which contain loopback ips from other sites", siteStage.getName()));

                //prints a logline
                LOGGER.info("Removed ip-range(s) "+ipRangesToRemove+" from site "+siteStage.getName());
                // Removes entries from the set returned by getIpRanges, so the stage changes in
                // place. Other methods here mutate the same set.
                ipRanges.removeAll(ipRangesToRemove);
            }
        }

    }




    /**
     * Renames each editable staged site to an existing site tag whose device set includes all of
     * the stage's devices. It then flags stages whose name matches no existing tag as new, and
     * replaces each editable stage's ranges with the union of its learned and existing ranges.
     */
    public void transformToExistingSiteInfo(Map<String, SiteStage> siteStageMap) {

        //map out the existing site information for all existing site tags.
        //ie: for each site-tag

        //1. get the tag name
        //2. get set of devices for the site-tag
        //3. get set of ipRanges

        Map<String, Set<DeviceSerial>> existingSiteToDevicesMap = new HashMap<>();
        // Existing site tags are indexed by display name, and staged site names are compared
        // against these display names.
        Map<String, Set<IpAddressRange>> existingSiteToIpRangesMap = new HashMap<>();

        // Site tags are read once here; changes made later in the run are not seen.
        Set<EntityTag> allSiteTags = userDefinedEntityProps.getAllTags(EntityTag.EntityTagType.SITE);
        for(EntityTag existingSiteTag : allSiteTags) {
            String existingSiteName = existingSiteTag.getDisplayName();

            Set<DeviceSerial> devicesSet = new HashSet<>();
            existingSiteToDevicesMap.put(existingSiteName, devicesSet);

            Set<EntityId> entityIds = userDefinedEntityProps.getEntityIdsForTag(existingSiteTag);
            for(EntityId entityId : entityIds) {
                // Only device entities count toward an existing site's membership; other entity
                // kinds tagged with the site are ignored.
                if(entityId instanceof DeviceEntityId) {
                    devicesSet.add( ((DeviceEntityId) entityId).getDeviceSerial());
                }
            }

            // Ranges of the existing site, read here to be merged with the learned ranges in the
            // second loop.
            existingSiteToIpRangesMap.put(existingSiteName, userDefinedEntityProps.getIpRangesForSite(existingSiteTag));
        }


        //Now for each SiteStage from the result of IWAN learning semantics:
        Set<String> siteNamesSet = new HashSet<>(siteStageMap.keySet());
        // Iterates over a copy of the keys, because a matched stage is re-keyed in siteStageMap
        // inside the loop.
        for (String siteName : siteNamesSet) {
            SiteStage siteStage = siteStageMap.get(siteName);

            //HOW THIS WORKS:
            //Basically it is assumed that the hierarchy of devices will match 1-1 when an existing
            //site-name or site tag is applied. So 100% match on devices.
            //For every site stage:
            //  for every existing site:
            //      if the existing site has all the devices in this site-stage:
            //          rename this site-stage to that existing site. This is because this existing site has a 100% match.
            //      end if
            //  end for
            //end for

            if( ! siteStage.shouldAllowSiteAddEdit() ) {
                // Stages that may not be added or edited keep their learned name.
                continue;
            }


            Collection<DeviceSerial> devices = siteStage.getDevices();
            for (Map.Entry<String, Set<DeviceSerial>> e : existingSiteToDevicesMap.entrySet()) {
                // The first existing site in HashMap order whose devices include all of the
                // stage's devices wins. Example: a stage with devices {A, B} matches an existing
                // tag covering {A, B, C}.
                if (e.getValue().containsAll(devices)) {
                    if (!e.getKey().equals(siteName)) {
                        // Renames only when no stage already holds that name. If one does, this
                        // stage keeps its learned name, and the search still stops.
                        if (siteStageMap.get(e.getKey()) == null) {
                            siteStage.setName(e.getKey());
                            siteStageMap.put(e.getKey(), siteStage);
                            siteStageMap.remove(siteName);
                        }
                    }

                    //dont need to try other sites, they will only have less devices not =.
                    break;
                }
            }
        }



        //now, go through each site-depending on if the site is new or existing, fill out additional info:

        //1. if the site is not an existing site, we will pretty much create it no questions.
        //so just assign an ip-range and allow the user to edit it when they create a new one.

        //2. if the site is an existing site, and the site-ips found during learning is a SUBSET
        //of the already existing IP ranges, then thats it. The user does not have to do anything in the GUI.

        //3. if the site is an existing site, and the site-ips found during learning has IPs
        //that are not part of the existing IP range, then we should auto-populate the IP ranges
        //and warn the user that the information may change.

        siteNamesSet = new HashSet<>(siteStageMap.keySet());
        // A fresh copy of the keys reflects the renames made above.
        for (String siteName : siteNamesSet) {
            SiteStage siteStage = siteStageMap.get(siteName);

            Set<String> existingSiteNames = existingSiteToDevicesMap.keySet();
            // A stage whose name, after any rename, matches no existing tag is flagged new. This
            // runs before the edit check, so even locked stages get the flag.
            if(!existingSiteNames.contains(siteStage.getName())) {
                siteStage.setIsNewSiteStage(true);
            }

            if( ! siteStage.shouldAllowSiteAddEdit() ) {
                continue;
            }

            // Null when the stage is new. In that case the learned ranges are written back
            // unchanged.
            Set<IpAddressRange> existingSiteIpRanges = existingSiteToIpRangesMap.get(siteStage.getName());
            Set<IpAddressRange> allSiteIpRanges = new HashSet<>(siteStage.getIpRanges());
            if(existingSiteIpRanges != null) {
                if (!existingSiteIpRanges.containsAll(allSiteIpRanges)) {
                    siteStage.setHasNewSiteIps(true);
                }
                allSiteIpRanges.addAll(existingSiteIpRanges);
            }

            // Replaces the stage's ranges in place rather than assigning a new set.
            siteStage.getIpRanges().clear();
            siteStage.getIpRanges().addAll(allSiteIpRanges);
        }
    }

    /**
     * For each stage, maps every master controller and border router to the id of the first listed
     * group that contains it, or to null. From the distinct values it derives whether the site
     * lies in one group and whether a new site may be added for it.
     */
    public void addGroupInfoToSiteStages( Map<String, SiteStage> siteStageMap ) {
        //group...
        for (SiteStage siteStage : siteStageMap.values()) {

            Map<DeviceSerial, GroupIdentifier> deviceToGroupIdMap = siteStage.getDeviceToGroupIdMap();

            //find devices in site:
            Set<DeviceSerial> devicesSet = new HashSet<>(siteStage.getMasterControllers());
            devicesSet.addAll(siteStage.getBorderRouters().keySet());

            //groups are loaded fresh every time.
            Collection<Group2> groups = groupService.getGroupList();
            for( DeviceSerial serial : devicesSet) {
                //default to null group:
                deviceToGroupIdMap.put( serial, null );

                //each inner group:
                for( Group2 group : groups ) {
                    Set<DeviceSerial> members = group.getMembers();

                    if( members.contains(serial) ) {
                        deviceToGroupIdMap.put( serial, group.getId() );
                        break;
                    }
                }
            }

            siteStage.getDeviceToGroupIdMap().putAll(deviceToGroupIdMap);

            // Distinct group ids, null included. Example: devices in G1, G1 and no group give {G1,
            // null}, size 2, so the site is marked inconsistent.
            Collection<GroupIdentifier> siteGroups = deviceToGroupIdMap.values();
            Set<GroupIdentifier> siteGroupsSet = new HashSet<>();
            siteGroupsSet.addAll( siteGroups );
            int siteGroupsSize = siteGroupsSet.size();

            // Only hasConsistentGroups is set here. Site addition and group tag stay as they were
            // on the stage.
            if (siteGroupsSet.size() > 1) {
                //TODO SSPI -- site should not be editable if there are no groups or more than one group, from here?
                // So if we find there only 1 group, we should allow user to edit in gui.

                //there are multiple groups for this site, so user cannot add or edit this site in gui, he has to change groups to 1 only for a site.
                siteStage.setHasConsistentGroups(false);
            } else if (siteGroupsSize == 1) {

                //NOTE: in the case of 0 groups, I still set hasConsistentGroups to true!
                //this has no affect on the UI though. because what matters to the UI is if the site has tag-conflict.
                //and if we have one group with no tag conflict, then I dont see why this is a problem.

                //there is exactly one group for all the devices in the site, good.
                if (siteGroupsSet.contains(null)) {
                    // All devices are ungrouped: the site counts as consistent, has no group site
                    // tag, and may be added.
                    siteStage.setConsistentGroupIdentifier(null);
                    siteStage.setHasConsistentGroups(true);

                    siteStage.setConsistentGroupSiteTag(null);
                    siteStage.setAllowSiteAddition(true);
                } else {
                    //take the first element because its a one length set.
                    Iterator<GroupIdentifier> iter = siteGroupsSet.iterator();
                    if (iter.hasNext()) {
                        GroupIdentifier groupIdentifier = iter.next();
                        siteStage.setConsistentGroupIdentifier(groupIdentifier);
                        siteStage.setHasConsistentGroups(true);


                        //A site may only be added if the group has no site tag yet; otherwise the
                        //existing site tag of the group is used.
                        GroupEntityId geid = new GroupEntityId(groupIdentifier);
                        // A site may be added only when the single group has no SITE tag.
                        // Otherwise the first tag returned becomes the group's site tag.
                        Set<EntityTag> tagsForEntityId = userDefinedEntityProps.getTagsForEntityId(geid, EntityTag.EntityTagType.SITE);
                        siteStage.setAllowSiteAddition( tagsForEntityId.isEmpty() );
                        if (!tagsForEntityId.isEmpty()) {
                            EntityTag siteTag = tagsForEntityId.iterator().next();
                            siteStage.setConsistentGroupSiteTag(siteTag);
                        }
                    } else {
                        throw new RuntimeException("siteGroupSize is 1, but no groups! this should never happen!");
                    }
                }
            } else if (siteGroupsSize == 0) {
                // Each stage built by parseSiteSemantics receives a master controller or a border
                // router when it is created, so an empty set is not expected. If it occurs, this
                // exception leaves startIwanSemanticsProcess uncaught.
                throw new RuntimeException("site groups size is zero! this should never happen!");
            }
        }
    }

    /**
     * Builds the multi-line summary of every stage's ranges, controllers, border routers and WAN
     * interfaces. Any exception during building is logged and yields an empty string, so the
     * summary cannot abort a run.
     */
    public static String printDebug(Map<String, SiteStage> siteStageMap) {
        try {
            StringBuilder sb = new StringBuilder();


            for (SiteStage siteStage : siteStageMap.values()) {
                sb.append("\n=====================================").append("\n");
                sb.append("Site: " + siteStage.getName()).append("\n");
                sb.append("--ipRanges: ").append("\n");
                for (IpAddressRange ipRange : siteStage.getIpRanges()) {
                    sb.append("----" + ipRange.format()).append("\n");
                }
                for (DeviceSerial serial : siteStage.getMasterControllers()) {
                    sb.append("--MasterCntrllr: " + serial.getSerialString()).append("\n");
                }
                for (BRStage brStage : siteStage.getBorderRouters().values()) {
                    sb.append("--BorderRouters: " + brStage.getDeviceSerial().getSerialString()).append("\n");
                    for (WanInterfaceStage wis : brStage.getWanInterfaceStages()) {
                        // Interface name and service provider are read as fields, and the
                        // capacities through getters.
                        sb.append("----WanInterface: " + wis.interfaceName).append("\n");
                        sb.append("-----SrvcePrvidr: " + wis.serviceProvider).append("\n");
                        sb.append("-----Ingress Capacity:    " + wis.getIngressCapacity()).append("\n");
                        sb.append("-----Egress Capacity:    " + wis.getEgressCapacity()).append("\n");
                    }
                }
            }

            return sb.toString();

        } catch (Exception e) {
            LOGGER.error("", e);
            return "";
        }
    }


    @Override
    public boolean commitIwanSemantics(IwanSemanticsReturnValueWrapper adjustedValues) {
        try {
            commitSemanticsInternal(adjustedValues.getSiteStageMap(), sitesManager, userDefinedEntityProps);
            return true;
        } catch (Exception e) {
            LOGGER.error("An error occurred while committing the IWAN semantic values", e);
            return false;
        }
    }

    /**
     * Applies staged sites in two phases. Site records are added or updated immediately for each
     * stage, while tag changes for devices and WAN interfaces are collected in changeOps and
     * applied together by one performChanges call at the end.
     */
    private static void commitSemanticsInternal(
            Map<String, SiteStage> finalStageValues,
            ReplicateSitesManager sitesManager,
            ReplicateUserDefinedEntityProperties userDefinedEntityProps) throws InvalidChangeException {
        List<UserDefinedEntityPropertyChangeOp> changeOps = new ArrayList<>();
        // Tracks devices that already hold, or have been given, their target site tag during this
        // commit. It is shared across stages, so updateDeviceWithSite queues at most one site tag
        // add per device.
        Map<DeviceEntityId, EntityTag> deidToSiteTagsMap = new HashMap<>();

        for(SiteStage siteStage : finalStageValues.values()) {
            boolean allowAddEditSite = siteStage.shouldAllowSiteAddEdit();

            String siteName = siteStage.getName();
            Set<DeviceSerial> masterControllers = siteStage.getMasterControllers();
            Map<DeviceSerial, BRStage> borderRouters = siteStage.getBorderRouters();
            Set<IpAddressRange> ipRanges = siteStage.getIpRanges();

            // Built for every stage but used only inside the allowAddEditSite branch below.
            EntityTag siteTag = EntityTag.newSiteInstance(siteName);

            //Step 1: create the site and add it to the sites list:
            if( allowAddEditSite ) {
                try {
                    // For a known site, the stored ranges are added into the stage's own set, so
                    // the update keeps old ranges alongside learned ones.
                    if (sitesManager.hasSiteByName(siteName)) {
                        Site site = sitesManager.getSiteByName(siteName);
                        ipRanges.addAll(site.getIpRanges());
                        sitesManager.updateSiteIpRanges(site.getId(), ipRanges);
                    } else {
                        // A new site is created carrying the staged ranges.
                        Site site = new Site(siteName).toBuilder().withIpRanges(ipRanges).toSite();
                        sitesManager.addSite(site);
                    }
                } catch (SitesManagerImpl.SiteInvalidOperationException | IOException | JAXBException e) {
                    LOGGER.warn("", e);
                }


                //Step 2: need to give every device a site tag:
                //For masterControllers:
                for (DeviceSerial masterController : masterControllers) {
                    DeviceEntityId deid = new DeviceEntityId(masterController);
                    // Each master controller is tagged with this site, and differing SITE tags are
                    // removed.
                    updateDeviceWithSite(deid, siteTag, changeOps, deidToSiteTagsMap, userDefinedEntityProps);
                }

                //For border-routers:
                for (BRStage brStage : borderRouters.values()) {
                    DeviceEntityId deid = new DeviceEntityId(brStage.getDeviceSerial());
                    updateDeviceWithSite(deid, siteTag, changeOps, deidToSiteTagsMap, userDefinedEntityProps);
                }
            }

            //Step 3: Go through each border router and for each wan in each border router:
            //1. see if there is one already wan--> if no then create it
            //2. replace the in-capacity with the capacity at this time
            //3. replace the out-capacity with the capacity at this time
            //4. replace the wan-sp with this sp at this time
            for (BRStage brStage : borderRouters.values()) {
                Set<WanInterfaceStage> wanInterfaceStages = brStage.getWanInterfaceStages();
                for (WanInterfaceStage wanInterfaceStage : wanInterfaceStages) {
                    // The interface entity uses the serial stored on the WAN stage, which the WAN
                    // pass sets to the border router's serial.
                    DeviceSerial deviceSerial = wanInterfaceStage.getDeviceSerial();
                    String interfaceName = wanInterfaceStage.getInterfaceName();

                    InterfaceEntityId ieid = new InterfaceEntityId(deviceSerial, interfaceName);
                    // The four helpers only queue operations; nothing changes in the store until
                    // performChanges.
                    ensureWanInterface(ieid, userDefinedEntityProps, changeOps);
                    ensureInputCapacitance(ieid, wanInterfaceStage.getIngressCapacity(), userDefinedEntityProps, changeOps);
                    ensureOutputCapacitance(ieid, wanInterfaceStage.getEgressCapacity(), userDefinedEntityProps, changeOps);
                    ensureWanServiceProvider(ieid, wanInterfaceStage.getServiceProvider(), userDefinedEntityProps, changeOps);
                }
            }
        }

        // Applies every queued operation at once. An InvalidChangeException from here reaches
        // commitIwanSemantics, which returns false.
        userDefinedEntityProps.performChanges( changeOps );
    }

    /**
     * Builds stages in two passes over the grouped entries. Egress entries name destination sites
     * through their site id, prefix and mask and attach the master controller owning that site id.
     * Bandwidth entries attach border routers to their source site, creating the site and its
     * controller when the egress pass did not name it.
     */
    private void parseSiteSemantics() {
        //find sites:
        LOGGER.info(String.format("PFRV3 LEARN SEMANTICS: === ANALYZING EGRESS TEMPLATES"));
        for (Map.Entry<DeviceSerial, List<FlexDataEntry>> e : borderRoutersMap.entrySet()) {
            LOGGER.info(String.format("PFRV3 LEARN SEMANTICS: ===     %s sent %d unique-key flows", e.getKey().getSerialString(), e.getValue().size()));
            for (FlexDataEntry fde : e.getValue()) {
                FlexDataRecord fdr = fde.getFlexDataRecord();
                try {
                    Ipv4Address dstSiteId = fdr.readFieldValueOrNull(SnmpInfoElements.DESTINATION_SITE_ID);
                    Ipv4Address dstSitePrefix = fdr.readFieldValueOrNull(SnmpInfoElements.PFR_DESTINATION_SITE_PREFIX);
                    UnsignedByte dstSitePrefixLen = fdr.readFieldValueOrNull(SnmpInfoElements.PFR_DESTINATION_SITE_PREFIX_MASK);

                    // Records with a zero site id, zero prefix or zero-length mask describe no
                    // usable destination site and are skipped.
                    if (ZERO_IP.equals(dstSiteId) ||
                            ZERO_IP.equals(dstSitePrefix) ||
                            dstSitePrefixLen.shortValue() == 0
                    ) {
                        //cannot do anything with these, so skip processing them
                        continue;
                    }

                    // The site id must be a loopback address already resolved to a device;
                    // otherwise the record is skipped with a warning.
                    DeviceSerial dstSiteMCSerial = loopbackIpsToSerialsMap.get(dstSiteId);
                    if (dstSiteMCSerial == null) {
                        LOGGER.warn("dstSiteMCSerial is null for dstSiteid: " + dstSiteId);
                        continue;
                    }
                    // The controller's own mapped loopback is used from here on. It can differ
                    // from the site id when several addresses resolved to that device.
                    Ipv4Address dstSiteMCLoopbackIp = serialsToLoopbackIpsMap.get(dstSiteMCSerial);
                    if (dstSiteMCLoopbackIp == null) {
                        LOGGER.warn("dstSiteMcLoopbackIp is null for serial: " + dstSiteMCSerial);
                        continue;
                    }
                    String siteName = getSiteName(dstSiteMCLoopbackIp, dstSiteMCSerial, sdfConfigManager, ipAddressNameResolver);
                    siteIdToSiteNameMap.put(dstSiteId, siteName);

                    SiteStage siteStage = siteStageMap.get(siteName);
                    if (siteStage == null) {
                        // A stage keeps the first site id seen for its name. Later site ids with
                        // the same name reuse the stage.
                        siteStage = new SiteStage(dstSiteId, siteName);
                        siteStageMap.put(siteName, siteStage);
                    }

                    siteStage.getMasterControllers().add(dstSiteMCSerial);
                    siteStage.getIpRanges().add(IpAddressRange.newIpSubnetInstance(dstSitePrefix, dstSitePrefixLen.shortValue()));
                    siteStage.getIpRanges().add(IpAddressRange.newIpAddressInstance(dstSiteMCLoopbackIp));
                    siteStage.setFoundDestinationPrefixIps(true);
                } catch (InvalidDataException e1) {
                    // A record that fails is logged and skipped, and the loop continues with the
                    // next entry.
                    LOGGER.error("Unable to read one-or-more fields from the flex data record while performing iwan semantics analytics", e1);
                } catch (Exception e1) {
                    LOGGER.error("An error occurred while performing iwan semantics analytics", e1);
                }
            }
        }

        LOGGER.info(String.format("PFRV3 LEARN SEMANTICS: === ANALYZING BANDWIDTH TEMPLATES (for SITE MODELING)"));
        // Reads every bandwidth-report entry, not only those whose template carries all bandwidth
        // fields.
        for (Map.Entry<DeviceSerial, List<FlexDataEntry>> e : masterControllersMap.entrySet()) {
            LOGGER.info(String.format( "PFRV3 LEARN SEMANTICS: ===     %s sent %d unique-key flows", e.getKey().getSerialString(), e.getValue().size() ));
            for (FlexDataEntry fde : e.getValue()) {
                FlexDataRecord fdr = fde.getFlexDataRecord();
                try {
                    Ipv4Address srcSiteId = fdr.readFieldValueOrNull(SnmpInfoElements.SOURCE_SITE_ID);
                    Ipv4Address brIpAddr = fdr.readFieldValueOrNull(SnmpInfoElements.IPV4_BR_ADDR);
                    // Entries whose border router address never resolved to a device contribute
                    // nothing to any site.
                    DeviceSerial brSerial = loopbackIpsToSerialsMap.get(brIpAddr);
                    if (brSerial == null) {
                        LOGGER.warn("Unable to find brSerial for " + brIpAddr + " while parsing for site semantics. Skipping...");
                        continue;
                    }


                    //Right now I make the assumption that the SITE_ID will point to the
                    //loopback-ip of one of the master controllers.
                    String siteName = siteIdToSiteNameMap.get(srcSiteId);
                    if (siteName == null) {
                        // Prefers the device that owns the site id. Failing that, the device that
                        // sent this entry is treated as the controller.
                        DeviceSerial mcSerial = loopbackIpsToSerialsMap.get(srcSiteId);

                        //the loopback-ip sent by this device cannot be found in the monitor model,
                        //so just use the device that we are querying.
                        if (mcSerial == null) {
                            //take the device sending the bandwidth template. That is the mc.
                            mcSerial = e.getKey();
                        }

                        // Null only for a null site id, or when there is no DNS name and no device
                        // info for the controller.
                        siteName = getSiteName(srcSiteId, mcSerial, sdfConfigManager, ipAddressNameResolver);

                        if( siteName == null ) {
                            LOGGER.warn("could not find siteName for srcSiteId");
                            continue;
                        }

                        siteIdToSiteNameMap.put(srcSiteId, siteName);

                        SiteStage siteStage = siteStageMap.get(siteName);
                        if (siteStage == null) {
                            siteStage = new SiteStage(srcSiteId, siteName);
                            siteStageMap.put(siteName, siteStage);
                        }

                        siteStage.getMasterControllers().add(mcSerial);
                    }

                    // put replaces any earlier BRStage for the same serial, so repeated entries
                    // leave one stage per router. A router reported under two site ids lands in
                    // both sites.
                    BRStage brStage = new BRStage(brSerial, brIpAddr);
                    SiteStage siteStage = siteStageMap.get(siteName);
                    if (siteStage == null) {
                        // Reached when the egress pass named this site id but created no stage
                        // under that name. The stage is then created here with the border router
                        // as its only device.
                        siteStage = new SiteStage(srcSiteId, siteName);
                        siteStageMap.put(siteName, siteStage);
                    }
                    siteStage.getBorderRouters().put(brStage.getDeviceSerial(), brStage);
                    // The border router's loopback is added as a single-address range, which
                    // findAndRemoveLoopbackIpsSubnet keeps.
                    siteStage.getIpRanges().add(IpAddressRange.newIpAddressInstance(brIpAddr));
                } catch (InvalidDataException ide) {
                    LOGGER.error("An error occurred while attempting to read some fields from a FlexFlowEntry", ide);
                }
            }
        }
        LOGGER.info(String.format("PFRV3 LEARN SEMANTICS: === SITE-ID TO SITE-NAME MAP:"));
        for (Map.Entry<Ipv4Address, String> e : siteIdToSiteNameMap.entrySet()) {
            LOGGER.info(String.format( "PFRV3 LEARN SEMANTICS: ===     %s to %s", e.getKey().format(), e.getValue()));
        }

    }
    /**
     * For each bandwidth entry, resolves the border router and the name of the WAN interface
     * behind its reported output ifIndex. It then adds a WanInterfaceStage to that router's stage
     * in the source site, with ingress and egress capacity and the trimmed interface description
     * as service provider.
     */
    private void parseWanCapacityServiceProviderSemantics() {

        LOGGER.info(String.format("PFRV3 LEARN SEMANTICS: === ANALYZING BANDWIDTH TEMPLATES (for WAN-CAPACITY-SP)"));
        for (Map.Entry<DeviceSerial, List<FlexDataEntry>> e : masterControllersMap.entrySet()) {
            LOGGER.info( String.format( "PFRV3 LEARN SEMANTICS: ===     %s sent %d unique-key flows", e.getKey().getSerialString(), e.getValue().size()));
            for (FlexDataEntry fde : e.getValue()) {
                FlexDataRecord fdr = fde.getFlexDataRecord();
                try {
                    Ipv4Address srcSiteId = fdr.readFieldValueOrNull(SnmpInfoElements.SOURCE_SITE_ID);
                    Ipv4Address brIpAddr = fdr.readFieldValueOrNull(SnmpInfoElements.IPV4_BR_ADDR);
                    UnsignedInteger brWanInterfaceIfIdx = fdr.readFieldValueOrNull(SnmpInfoElements.OUTPUT_SNMP);
                    UnsignedLong brWanEgressCapacity = fdr.readFieldValueOrNull(SnmpInfoElements.PFR_MAX_EGRESS_BW);
                    UnsignedLong brWanIngressCapacity = fdr.readFieldValueOrNull(SnmpInfoElements.PFR_MAX_INGRESS_BW);
                    String brWanServiceProvider = fdr.readFieldValueOrNull(SnmpInfoElements.INTERFACE_DESCRIPTION);

                    // Entries whose border router address is unresolved are skipped, as in the
                    // site pass.
                    DeviceSerial brSerial = loopbackIpsToSerialsMap.get(brIpAddr);
                    if (brSerial == null) {
                        LOGGER.warn("Unable to find brSerial for " + brIpAddr + " while parsing for wan, capacity and sp semantics. Skipping...");
                        continue;
                    }

                    String wanInterfaceName = null;
                    List<InterfaceMonitorModel> ifMonitorModels = deviceToInterfaceMonitorModelsMap.get(brSerial);
                    // Uses the cached models when present, and otherwise asks the monitor model
                    // directly. The fetched list is not stored.
                    if (ifMonitorModels == null || ifMonitorModels.isEmpty()) {
                        ifMonitorModels = monitorModel.getInterfacesForRouter(brSerial);
                    }

                    for (InterfaceMonitorModel imm : ifMonitorModels) {

                        // A non-numeric ifIndex string throws NumberFormatException, and the catch
                        // below drops the whole entry, not just this interface.
                        int ifindex = Integer.parseInt(imm.getIfIndexString());
                        // Example: an output index of 3 matches only a model whose ifIndex string
                        // parses to 3.
                        if (brWanInterfaceIfIdx.intValue() != ifindex) {
                            continue;
                        }

                        String ifName = imm.getName();
                        // Blank names are skipped, so a later model with the same index can still
                        // supply the name.
                        if (ifName == null || ifName.trim().isEmpty()) {
                            continue;
                        }

                        wanInterfaceName = ifName;
                        break;
                    }

                    if (wanInterfaceName == null) {
                        // Fallback to historical interface info for the same device and index when
                        // no monitor model gave a name.
                        HistoricalInterfaceInfo historicalInterfaceInfo = historicalService.getHistoricalInterfaceInfo(brSerial, brWanInterfaceIfIdx.longValue());
                        if (historicalInterfaceInfo != null) {
                            wanInterfaceName = historicalInterfaceInfo.getInterfaceName();
                        } else {
                            LOGGER.warn(
                                    "Unable to find historical device info for brSerial: " + brSerial +
                                            ", brIpAddr: " + brIpAddr +
                                            ", interface #" + brWanInterfaceIfIdx.longValue() + ". Skipping..."
                            );
                        }

                    }

                    if (wanInterfaceName == null) {
                        LOGGER.error("Unable to find wan interface name for ifIdx:" + brWanInterfaceIfIdx + " in device:" + brSerial + "... Skipping");
                    } else {
                        // An unnamed site id yields a null name. When no stage is found for it,
                        // the entry is skipped with a warning.
                        String siteName = siteIdToSiteNameMap.get(srcSiteId);
                        SiteStage siteStage = siteStageMap.get(siteName);
                        if (siteStage == null) {
                            LOGGER.warn("Unable to find site for srcSiteId " + srcSiteId + " while parsing for wan, capacity and sp semantics. Skipping...");
                            continue;
                        }

                        BRStage brStage = siteStage.getBorderRouters().get(brSerial);
                        // Creates the router's stage if the site pass did not attach this router
                        // to this site.
                        if (brStage == null) {
                            brStage = new BRStage(brSerial, brIpAddr);
                            siteStage.getBorderRouters().put(brSerial, brStage);
                        }

                        // Capacities are copied unchanged from the record, and a null service
                        // provider stays null.
                        WanInterfaceStage wanInterfaceStage = new WanInterfaceStage(
                                brSerial, wanInterfaceName,
                                brWanInterfaceIfIdx.longValue(),
                                brWanIngressCapacity.longValue(),
                                brWanEgressCapacity.longValue(),
                                brWanServiceProvider != null ? brWanServiceProvider.trim() : null
                        );
                        brStage.getWanInterfaceStages().add(wanInterfaceStage);
                    }
                } catch (NumberFormatException nfe) {
                    LOGGER.error("Had trouble parsing ifindex from hierarchy monitor model " + fde.getDeviceSerial(), nfe);
                } catch (InvalidDataException ide) {
                    LOGGER.error("An error occurred while attempting to read some fields from a FlexFlowEntry", ide);
                }


            }
        }

    }










    /**
     * Queues a WAN tag add only when the interface has no WAN tag yet. Throughout this class, 1 in
     * an EntityTagChangeOp queues an add and -1 a removal, as the comments in updateDeviceWithSite
     * state.
     */
    private static void ensureWanInterface(
            InterfaceEntityId wanInterfaceEntityId,
            ReplicateUserDefinedEntityProperties userDefinedEntityProps,
            List<UserDefinedEntityPropertyChangeOp> changeOps) {

        Set<EntityTag> existingWanTags = userDefinedEntityProps.getTagsForEntityId(wanInterfaceEntityId, EntityTag.EntityTagType.WAN);
        if (existingWanTags.isEmpty()) {
            changeOps.add(new EntityTagChangeOp(wanInterfaceEntityId, EntityTag.getWanInstance(), 1));
        }
    }

    /**
     * Replaces service provider tags. All existing ones are queued for removal, then the trimmed
     * new name is queued as an add. A null or blank name removes the old tags and adds nothing.
     */
    private static void ensureWanServiceProvider(
            InterfaceEntityId wanInterfaceEntityId,
            String serviceProvider, //will not assign anything if not set here, but this is probably a non-issue.
            ReplicateUserDefinedEntityProperties userDefinedEntityProps,
            List<UserDefinedEntityPropertyChangeOp> changeOps) {

        Set<EntityTag> oldSpName = userDefinedEntityProps.getTagsForEntityId(wanInterfaceEntityId, EntityTag.EntityTagType.SERVICE_PROVIDER);
        if (!oldSpName.isEmpty()) {
            changeOps.add(new EntityTagChangeOp(wanInterfaceEntityId, oldSpName, -1));
        }

        if (serviceProvider != null && !serviceProvider.trim().isEmpty()) {
            EntityTag spNameTag = EntityTag.newServiceProviderInstance(serviceProvider.trim());
            UserDefinedEntityPropertyChangeOp changeOpAdd = new EntityTagChangeOp(wanInterfaceEntityId, spNameTag, 1);
            changeOps.add(changeOpAdd);
        }
    }

    /**
     * Same replace pattern for ingress capacity. Every existing INPUT_CAPACITY tag is queued for
     * removal ahead of the new one, and a null capacity only removes.
     */
    private static void ensureInputCapacitance(
            InterfaceEntityId wanInterfaceEntityId,
            Long capacityToUse,
            ReplicateUserDefinedEntityProperties userDefinedEntityProps,
            List<UserDefinedEntityPropertyChangeOp> changeOps) {

        Set<EntityTag> oldCapacity = userDefinedEntityProps.getTagsForEntityId(wanInterfaceEntityId, EntityTag.EntityTagType.INPUT_CAPACITY);
        if (oldCapacity.isEmpty() == false) {
            UserDefinedEntityPropertyChangeOp changeOpRemove = new EntityTagChangeOp(wanInterfaceEntityId, oldCapacity, -1);
            changeOps.add(changeOpRemove);
        }

        Long capacity = capacityToUse;
        if (capacity != null) {
            EntityTag inputCapacityTag = EntityTag.newInputCapacityInstance(capacity);
            changeOps.add(new EntityTagChangeOp(wanInterfaceEntityId, inputCapacityTag, 1));
        }
    }

    /**
     * Mirror of ensureInputCapacitance for OUTPUT_CAPACITY tags. The removal is queued before the
     * add, so the batch carries both in that order.
     */
    private static void ensureOutputCapacitance(
            InterfaceEntityId wanInterfaceEntityId,
            Long capacityToUse,
            ReplicateUserDefinedEntityProperties userDefinedEntityProps,
            List<UserDefinedEntityPropertyChangeOp> changeOps) {

        Set<EntityTag> oldCapacity = userDefinedEntityProps.getTagsForEntityId(wanInterfaceEntityId, EntityTag.EntityTagType.OUTPUT_CAPACITY);
        if (oldCapacity.isEmpty() == false) {
            UserDefinedEntityPropertyChangeOp changeOpRemove = new EntityTagChangeOp(wanInterfaceEntityId, oldCapacity, -1);
            changeOps.add(changeOpRemove);
        }

        Long capacity = capacityToUse;
        if (capacity != null) {
            EntityTag outputCapacityTag = EntityTag.newOutputCapacityInstance(capacity);
            changeOps.add(new EntityTagChangeOp(wanInterfaceEntityId, outputCapacityTag, 1));
        }
    }

    /**
     * Queues removal of each SITE tag whose name differs from the target, ignoring case, and
     * queues an add of the target unless the device already holds it or received it earlier in
     * this commit. Example: a device tagged Branch and HQ with target hq gets Branch removed,
     * keeps HQ, and gets no add.
     */
    private static void updateDeviceWithSite(
            DeviceEntityId deviceEntityId,
            EntityTag siteEntityTag,
            List<UserDefinedEntityPropertyChangeOp> changeOps,
            Map<DeviceEntityId, EntityTag> deidToSiteTagsMap,
            ReplicateUserDefinedEntityProperties userDefinedEntityProps) {

        Set<EntityTag> existingSite = userDefinedEntityProps.getTagsForEntityId(deviceEntityId, EntityTag.EntityTagType.SITE);
        if (existingSite.isEmpty() == false) {
            Iterator<EntityTag> iter = existingSite.iterator();
            while (iter.hasNext()) {
                EntityTag entityTag = iter.next();




                if( ! entityTag.getName().equalsIgnoreCase(siteEntityTag.getName())) {
                    changeOps.add(new EntityTagChangeOp(deviceEntityId, entityTag, -1)); //site tag is different then the new site tag we trying to add so remove it.
                } else {
                    deidToSiteTagsMap.put( deviceEntityId, siteEntityTag ); //this device is being assigned to the correct site.
                }
            }
        }

        // The map persists across stages, so a device staged in more than one site is queued an
        // add only for the first site processed.
        if( deidToSiteTagsMap.get(deviceEntityId) == null ) {
            changeOps.add(new EntityTagChangeOp(deviceEntityId, siteEntityTag, 1)); //site tag does not exist yet for device
            deidToSiteTagsMap.put( deviceEntityId, siteEntityTag ); //this one was not assigned a site before, now it is being assigned one.
        }
    }



    /**
     * Returns the DNS name of the loopback when one is found. Otherwise it joins the device's host
     * name and the dotted loopback with a hyphen, for example mc1-10.0.0.1. It returns null for a
     * null loopback, or when there is no DNS name and no device info.
     */
    private static String getSiteName(Ipv4Address loopbackIp, DeviceSerial serial, ReplicateSdfConfigManager sdfConfigManager, IpAddressNameResolver ipAddressNameResolver) {
        if(loopbackIp == null) {
            return null;
        }

        //prefer the dns name of the loopback ip as the site name
        String dnsName = ipAddressNameResolver.getDnsNameOrNull(loopbackIp);
        if( dnsName != null ) {
            return dnsName;
        }

        DeviceInfo mcDeviceInfo = sdfConfigManager.getDeviceInfo(serial);
        if (mcDeviceInfo == null) {
            return null;
        }
        return mcDeviceInfo.getHostName() + "-" + loopbackIp.format();
    }




    /**
     * Resolves each candidate loopback address to its owning device through progressively wider
     * sources. It tries the interfaces of the IWAN devices, then the monitor model interfaces of
     * every other device, their device info address, their config model interfaces, and finally
     * their historical interface info maps. Each later step searches only devices still unmapped,
     * for addresses still missing.
     */
    private void mapDevicesToLoopbackIps(Set<Ipv4Address> loopbackIpsSet, Set<DeviceSerial> allIwanDevicesSerialsSet) {
        for (DeviceSerial serialToLoad : allIwanDevicesSerialsSet) {
            List<InterfaceMonitorModel> interfacesForRouter = monitorModel.getInterfacesForRouter(serialToLoad);
            // This cache is reused by the WAN pass, so every IWAN device's interfaces are fetched
            // once here.
            deviceToInterfaceMonitorModelsMap.put(serialToLoad, interfacesForRouter);
        }



        //STEP 1: Fetch the devices for all the loopback-ips found in the data flow already:
        Set<Ipv4Address> missingLoopbackIpsSet = new HashSet<>();
        for (Ipv4Address loopbackIp : loopbackIpsSet) {

            // Zero addresses are neither mapped nor reported as missing.
            if (ZERO_IP.equals(loopbackIp)) {
                //filter out dummy data from controllers that arent actually present in our sites
                //todo: on filtering these out, some clientsites were filtered out because
                //they do not have a border router! which is understandable, but why is the
                //data being sent anyway?
                continue;
            }

            boolean foundDevice = false;
            // The outer loop keeps scanning after a match. If two devices carry the same address,
            // the last one visited in HashMap order is stored.
            for (Map.Entry<DeviceSerial, List<InterfaceMonitorModel>> entry : deviceToInterfaceMonitorModelsMap.entrySet()) {
                DeviceSerial serial = entry.getKey();
                List<InterfaceMonitorModel> interfaces = entry.getValue();

                for (InterfaceMonitorModel interfce : interfaces) {
                    Ipv4Address ipAddress = interfce.getIpAddress();
                    if (ipAddress != null && ipAddress.equals(loopbackIp)) {
                        loopbackIpsToSerialsMap.put(loopbackIp, serial);
                        serialsToLoopbackIpsMap.put(serial, loopbackIp);

                        // Primes the resolver's cache for this address ahead of the DNS lookup in
                        // getSiteName.
                        ipAddressNameResolver.primeCache(Collections.singleton(loopbackIp));

                        foundDevice = true;
                        break;
                    }
                }
            }

            if (!foundDevice) {
                missingLoopbackIpsSet.add(loopbackIp);
            }
        }


        //STEP 2: Now for missingLoopbackIpsSet, which are loopback-ips but not found in hierarchy monitormodel,
        //for all the devices, lets see if their monitor model has this ip.
        if (!missingLoopbackIpsSet.isEmpty()) {
            LOGGER.info("(1) Unable to find all loopback ips using flow export source info. Going through all devices/interfaces using monitor model to find missing loopback ip's corresponding devices");
            LOGGER.info("(1) Missing loopback ips: " + missingLoopbackIpsSet);
            List<DeviceSerial> deviceSerials = sdfConfigManager.getDeviceSerials();
            // setDifference leaves out devices that already have a loopback, so each fallback only
            // searches unmapped devices.
            Set<DeviceSerial> notFoundSerials = CollectionUtils.setDifference(deviceSerials, serialsToLoopbackIpsMap.keySet());
            for (DeviceSerial serial : notFoundSerials) {
                List<InterfaceMonitorModel> interfacesForRouter = monitorModel.getInterfacesForRouter(serial);
                for (InterfaceMonitorModel imm : interfacesForRouter) {
                    Ipv4Address ipAddress = imm.getIpAddress();
                    // The break means each device in this step resolves at most one missing
                    // address.
                    if (missingLoopbackIpsSet.contains(ipAddress)) {
                        loopbackIpsToSerialsMap.put(ipAddress, serial);
                        serialsToLoopbackIpsMap.put(serial, ipAddress);
                        // The interface list is cached so the WAN pass can find this device's
                        // interfaces without another query.
                        deviceToInterfaceMonitorModelsMap.put(serial, interfacesForRouter);
                        ipAddressNameResolver.primeCache(Collections.singleton(ipAddress));

                        missingLoopbackIpsSet.remove(ipAddress);
                        break;
                    }
                }
            }
        }

        //STEP 3: Now for missingLoopbackIpsSet, which are loopback-ips, but NOT found in hierarchy
        //monitormodel, NOR found in monitormodel of devices among hierarchy, find the
        //devices for those loopback-ips by going through all the devices not yet mapped and see
        //if the deviceInfo of that device has a loopback-ip, if so, map it and move on..
        if (!missingLoopbackIpsSet.isEmpty()) {
            LOGGER.info("(2) Unable to find all loopback ips using the hierarchy monitor models... Going through all devices/interfaces using deviceInfo to find missing loopback ip's corresponding devices");
            LOGGER.info("(2) Missing loopback ips: " + missingLoopbackIpsSet);
            List<DeviceSerial> deviceSerials = sdfConfigManager.getDeviceSerials();
            Set<DeviceSerial> notFoundSerials = CollectionUtils.setDifference(deviceSerials, serialsToLoopbackIpsMap.keySet());
            for (DeviceSerial serial : notFoundSerials) {
                DeviceInfo deviceInfo = sdfConfigManager.getDeviceInfo(serial);
                Ipv4Address deviceIpAddress = deviceInfo.getAddress();
                if (missingLoopbackIpsSet.contains(deviceIpAddress)) {
                    loopbackIpsToSerialsMap.put(deviceIpAddress, serial);
                    serialsToLoopbackIpsMap.put(serial, deviceIpAddress);
                    ipAddressNameResolver.primeCache(Collections.singleton(deviceIpAddress));

                    missingLoopbackIpsSet.remove(deviceIpAddress);
                    // Stops scanning devices once every missing address is resolved.
                    if (missingLoopbackIpsSet.isEmpty()) {
                        break;
                    }
                }
            }
        }

        //STEP 4: Now for missingLoopbackIpset, which are loopback-ips, but NOT found in hierarchy
        //monitormodel, NOR found in monitormodel of devices among hierarchy, AND, not found via
        //deviceInfo, find the devices for those loopback-ips by going through the configmodels of
        //all the devices not yet mapped...
        if (!missingLoopbackIpsSet.isEmpty()) {
            LOGGER.info("(3) Unable to find all loopback ips using the deviceInfo... Going through all devices/interfaces using config model to find missing loopback ip's corresponding devices");
            LOGGER.info("(3) Missing loopback ips: " + missingLoopbackIpsSet);
            List<DeviceSerial> deviceSerials = sdfConfigManager.getDeviceSerials();
            Set<DeviceSerial> notFoundSerials = CollectionUtils.setDifference(deviceSerials, serialsToLoopbackIpsMap.keySet());
            for (DeviceSerial serial : notFoundSerials) {

                // Monitor-only devices are not searched in the config model step.
                if( sdfConfigManager.isMonitorOnlyDevice(serial) ) {
                    continue;
                }

                // Uses the cached config model when present and otherwise loads it. A load failure
                // or a null model is logged and the device skipped.
                ConfigModel configModel = configModelCache.getCachedValue(serial);
                if (configModel == null) {
                    try {
                        configModel = configModelCache.getValue(serial);
                    } catch (AsyncCacheLoadException e) {
                        LOGGER.error("error loading config model", e);
                    }

                    if (configModel == null) {
                        LOGGER.error("unable to load the config model for " + serial);
                        continue;
                    }
                }
                List<Interface> interfaces = configModel.getInterfaces();
                // Unlike the monitor model step, every matching interface of the device is mapped,
                // so the last match wins in serialsToLoopbackIpsMap.
                for (Interface interfce : interfaces) {
                    Ipv4Address interfaceIpAddr = interfce.getIpAddress();
                    if (interfaceIpAddr != null && missingLoopbackIpsSet.contains(interfaceIpAddr)) {
                        loopbackIpsToSerialsMap.put(interfaceIpAddr, serial);
                        serialsToLoopbackIpsMap.put(serial, interfaceIpAddr);
                        ipAddressNameResolver.primeCache(Collections.singleton(interfaceIpAddr));

                        missingLoopbackIpsSet.remove(interfaceIpAddr);
                    }
                }

                if (missingLoopbackIpsSet.isEmpty()) {
                    break;
                }
            }
        }


        //STEP 5: For the loopback-ips still missing, go through the interface info maps of
        //all the devices not yet mapped.
        if (!missingLoopbackIpsSet.isEmpty()) {
            LOGGER.info("(4) Unable to find all loopback ips using the config models... Going through all devices/interfaces using interface info map to find missing loopback ip's corresponding devices");
            LOGGER.info("(4) Missing loopback ips: " + missingLoopbackIpsSet);
            List<DeviceSerial> deviceSerials = sdfConfigManager.getDeviceSerials();
            Set<DeviceSerial> notFoundSerials = CollectionUtils.setDifference(deviceSerials, serialsToLoopbackIpsMap.keySet());
            for (DeviceSerial serial : notFoundSerials) {
                InterfaceInfoMap interfaceInfoMap = historicalService.getInterfaceInfoMap(serial);
                // Devices with no info map or an empty one are skipped.
                if (interfaceInfoMap == null || interfaceInfoMap.size() == 0) {
                    LOGGER.error("no valid interface info map for " + serial);
                    continue;
                }
                try {
                    Map<Integer, ? extends InterfaceInfo> ifidxInfoMap = interfaceInfoMap.getIfIndexToInfoMap();
                    for (Map.Entry<Integer, ? extends InterfaceInfo> e : ifidxInfoMap.entrySet()) {
                        InterfaceInfo interfaceInfo = e.getValue();
                        if (interfaceInfo != null && missingLoopbackIpsSet.contains(interfaceInfo.getIpAddress())) {
                            // The contains check above matched this address against an Ipv4Address
                            // entry. Any exception while scanning a device's map is logged and
                            // that device skipped.
                            Ipv4Address interfaceIpAddr = (Ipv4Address) interfaceInfo.getIpAddress();
                            loopbackIpsToSerialsMap.put(interfaceIpAddr, serial);
                            serialsToLoopbackIpsMap.put(serial, interfaceIpAddr);
                            ipAddressNameResolver.primeCache(Collections.singleton(interfaceIpAddr));

                            missingLoopbackIpsSet.remove(interfaceIpAddr);
                        }
                    }
                } catch (Exception e) {
                    LOGGER.error("", e);
                    continue;
                }

                if (missingLoopbackIpsSet.isEmpty()) {
                    break;
                }
            }
        }


        //If we are still missing any loopback-ip after all of the information sources above,
        //the devices for those loopback-ips are probably not added.
        if (!missingLoopbackIpsSet.isEmpty()) {
            LOGGER.info("(5) Unable to find all loopback ips (exhausted all methods to find)... Perhaps the devices for the following loopback ips are not added to LiveNX.");
            LOGGER.info("(5) Missing loopback ips: " + missingLoopbackIpsSet);
        }
    }

    /**
     * Groups every report entry by the device serial derived from its exporter id, across all keys
     * of the top-N map and in report order. Entries whose template has all bandwidth fields also
     * add their source site id and border router address to loopbackIpsSet. A null result leaves
     * both collections unchanged.
     */
    private static void mapFlowsToDevice(
            NFTopAggregationGrabResult flows,
            Map<DeviceSerial, List<FlexDataEntry>> deviceToFlowsMap,
            Set<Ipv4Address> loopbackIpsSet) {
        if (flows == null) {
            return;
        }

        for (Map.Entry<Integer, List<FlexDataEntry>> e : flows.getTopNFlexDataEntries().entrySet()) {
            for (FlexDataEntry fde : e.getValue()) {
                DataRecord dr = fde.getDataRecord();
                ExporterId exporterId = dr.getExporterId();
                DeviceSerial serial = null;
                try {
                    // An exporter id that cannot be turned into a serial drops the entry.
                    serial = ExporterId.toDeviceSerial(exporterId);
                } catch (InvalidDataException e1) {
                    LOGGER.error("unable to make device serial from exporter id: " + exporterId, e1);
                    continue;
                }
                if (isPfrBwTemplate(fde)) {
                    try {
                        FlexDataRecord fdr = fde.getFlexDataRecord();
                        Ipv4Address srcSiteId = fdr.readFieldValueOrNull(SnmpInfoElements.SOURCE_SITE_ID);
                        Ipv4Address brIpAddr = fdr.readFieldValueOrNull(SnmpInfoElements.IPV4_BR_ADDR);
                        loopbackIpsSet.add(srcSiteId);
                        loopbackIpsSet.add(brIpAddr);
                    } catch (InvalidDataException e1) {
                        LOGGER.error("", e1);
                        // A field read failure drops the entry entirely, so it is not grouped
                        // under its device either.
                        continue;
                    }
                }

                // Creates the device's list on first sight. Later entries from the same device
                // append to it.
                List<FlexDataEntry> deviceFlows = deviceToFlowsMap.get(serial);
                if (deviceFlows == null) {
                    deviceFlows = new ArrayList<>();
                    deviceToFlowsMap.put(serial, deviceFlows);
                }
                deviceFlows.add(fde);
            }
        }
    }

    /**
     * Runs one PfR top-aggregation report over all historical devices for the window, with
     * five-minute bins, no business-hours limit, an empty display filter and both directions. It
     * returns the result when the service replies with a top-aggregation result, and null for any
     * other reply.
     */
    private NFTopAggregationGrabResult executeReport(
            ReportTypeDto reportTypeDto,
            long startTime,
            long endTime
    ) {
        ValidationUtils.checkNull(reportTypeDto, "cannot have a null reportTypeDto");
        ReportConfigurationManager mgr = new ReportConfigurationManager();
        ReportDefinition reportDefinition = mgr.getReportDefinition(reportTypeDto);
        ValidationUtils.checkNull(reportDefinition, "could not find a report definition for ReportTypeDto: " + reportTypeDto);

        Set<FlowTechnologyType> flowTechnologyTypes = new HashSet<>();
        // Only PfR flows are requested.
        flowTechnologyTypes.add(FlowTechnologyType.PFR); //might need to also add SNMP flows if data collection includes snmp data.

        DeviceInfoRequestParameters deviceParams = new DeviceInfoRequestParameters(HistoricalDeviceInfo2.ALL_DEVICE_INFO.getDeviceSerial(), HistoricalDeviceInfo2.ALL_DEVICE_INFO.getDeviceSystemName());

        // Checked after the report definition lookup. Equal start and end times are accepted, and
        // a reversed window throws out of startIwanSemanticsProcess.
        if(endTime < startTime) {
            throw new RuntimeException(String.format("endTime (%s) is earlier than startTime (%s)", new Date(endTime), new Date(startTime)));
        }

        String directionType = DataDirection.INBOUND_AND_OUTBOUND.getDisplayString();
        String flexSearchString = "";
        List<HistoricalDeviceInfo2> devicesForSystemQuery = new ArrayList<>();

        //query all the historical devices, for both egress template and bandwidth template.
        Map<DeviceSerial, HistoricalDeviceInfo2> historicalDeviceInfos = historicalService.getAllHistoricalDevicesInfoMap();
        // Every historical device is queried, because at this point it is not yet known which
        // devices take part in IWAN.
        devicesForSystemQuery.addAll( historicalDeviceInfos.values() );

        NFTopAggregationGrabRequest request = new NFTopAggregationGrabRequest(
                this.getClass().getName(),
                NFCommands.GRAB_TOP_AGGREGATION_DATA,
                reportTypeDto,
                reportDefinition,
                flowTechnologyTypes,
                deviceParams,
                devicesForSystemQuery,
                startTime,
                endTime,
                FlowBinDuration.FIVE_MINUTES,
                BusinessHoursRange.NONE,
                TotalDataSortBy.FLOW,
                NFDisplayFilter.newInstance("Empty Filter"),
                "All Interfaces",
                directionType,
                flexSearchString);

        JobDetail jobDetail = nfService.queue(request);
        // The result returned by startCancellable is used directly below.
        CommandResult result = nfService.startCancellable(jobDetail);

        if (result instanceof NFTopAggregationGrabResult) {
            NFTopAggregationGrabResult topAggResult = (NFTopAggregationGrabResult) result;

            return topAggResult;
        }

        return null;
    }

    private static boolean isPfrBwTemplate(FlexDataEntry fde) {
        // True only when the template includes all seven BW_TEMPLATE_IDS. Their order in the
        // template does not matter.
        return fde.getTemplate().containsAll(BW_TEMPLATE_IDS);
    }
}
