/*
 * Runs the full semantic pass over a discovery model. For each device it tags the device and each
 * of its interfaces, picks a site name and gathers the subnets of its non-WAN interfaces. Devices
 * and ranges are grouped per site in two local maps. These become one ExtendedSiteModel per site,
 * merged with any site the sites manager already knows and written back with each member device's
 * site, range string and data-center flag.
 */
package com.melritix.lanet.commons.core.discovery;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedDeviceDiscoveryModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedDiscoveryModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedInterfaceDiscoveryModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedSiteModel;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.site.Site;
import com.melritix.lanet.commons.core.site.SiteIpRangesResource;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.IpUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class AutoSemanticEngine implements  SemanticEngine<ExtendedDiscoveryModel> {

    private static final String LOOPBACK_INTERFACE_PREFIX = "Loopback";

    private final SitesManager sitesManager;
    private AutoDeviceDiscoverySemanticEngine autoDeviceDiscoverySemanticEngine;
    private AutoInterfaceDiscoverySemanticEngine autoInterfaceDiscoverySemanticEngine;

    /**
     * The sites manager is shared with the interface engine, so site lookups in both classes use
     * the same sites.
     */
    public AutoSemanticEngine(SitesManager sitesManager) {
        this.sitesManager = sitesManager;
        this.autoDeviceDiscoverySemanticEngine = new AutoDeviceDiscoverySemanticEngine();
        this.autoInterfaceDiscoverySemanticEngine = new AutoInterfaceDiscoverySemanticEngine(sitesManager);
    }

    @Override
    public ExtendedDiscoveryModel populateSemanticTagging(ExtendedDiscoveryModel extendedDiscoveryModel) {
        // With an empty pre-tagged list, the first site source is skipped and sites come only from
        // the sites manager.
        return this.populateSemanticTagging(extendedDiscoveryModel, Collections.emptyList());
    }

    /**
     * Each device's site is chosen in this order: a pre-tagged range containing the device IP,
     * then a known site matching that IP, then the first Loopback interface whose address matches
     * a site. Devices left without a site are still tagged but join no site model.
     */
    public ExtendedDiscoveryModel populateSemanticTagging(final ExtendedDiscoveryModel extendedDiscoveryModel, List<SiteIpRangesResource> preTaggedSiteIpRanges) {
        ValidationUtils.checkNull(extendedDiscoveryModel);
        ValidationUtils.checkNull(preTaggedSiteIpRanges);

        Map<String, Set<IpAddressRange>> siteIpRangesMap = new HashMap<>();
        Map<String, Set<DeviceSerial>> siteDevicesMap = new HashMap<>();

        Map<DeviceSerial, ExtendedDeviceDiscoveryModel> extendedDeviceDiscoveryModelMap = extendedDiscoveryModel.getExtendedDeviceModelMap();

        for (DeviceSerial deviceSerial : extendedDeviceDiscoveryModelMap.keySet()) {
            String siteName = null;
            ExtendedDeviceDiscoveryModel extendedDeviceDiscoveryModel = extendedDeviceDiscoveryModelMap.get(deviceSerial);
            autoDeviceDiscoverySemanticEngine.populateSemanticTagging(extendedDeviceDiscoveryModel);

            IpAddress deviceIp = extendedDeviceDiscoveryModel.getDeviceModel().getIpAddress();
            if (!preTaggedSiteIpRanges.isEmpty()) {    // first: use pretagged site information
                siteName = AutoSemanticUtils.getPreTaggedSiteNameForIpOrNull(deviceIp, preTaggedSiteIpRanges);
            }
            if (siteName == null || siteName.isEmpty()) {   // second: use site ranges
                siteName = AutoSemanticUtils.getMatchingSiteNameFromIpOrNull(deviceIp, sitesManager);
            }

            Set<IpAddressRange> ipRanges = new HashSet<>();

            Map<DeviceSerial, List<ExtendedInterfaceDiscoveryModel>> deviceInterfaceModelsMap = extendedDiscoveryModel.getExtendedInterfaceModelMap();
            if (deviceInterfaceModelsMap.get(deviceSerial) != null) {
                for (ExtendedInterfaceDiscoveryModel interfaceDiscoveryModel : deviceInterfaceModelsMap.get(deviceSerial)) {
                    // Tagging must come before aggregateSiteIpRanges below, because it sets
                    // WanType.STANDARD on WAN interfaces and only WanType.NONE interfaces add
                    // their subnet.
                    autoInterfaceDiscoverySemanticEngine.populateSemanticTagging(interfaceDiscoveryModel);

                    // Once a Loopback match yields a name, later interfaces of the same device
                    // skip this lookup, so the first matching Loopback wins.
                    if (siteName == null || siteName.isEmpty()) { // third: check loopback ip ranges
                        String name = interfaceDiscoveryModel.getName();
                        if (name.startsWith(LOOPBACK_INTERFACE_PREFIX)) {

                            String ipAddressString = interfaceDiscoveryModel.getIpAddressString();
                            siteName = AutoSemanticUtils.getMatchingSiteNameFromIpStringOrNull(ipAddressString, sitesManager);
                        }
                    }

                    // Ranges are gathered before the site is known and are dropped if the device
                    // ends with no site.
                    autoInterfaceDiscoverySemanticEngine.aggregateSiteIpRanges(interfaceDiscoveryModel, ipRanges);
                }
            }
            if (siteName != null) {
                Set<IpAddressRange> siteIpRanges = siteIpRangesMap.get(siteName);
                // The first device of a site hands over its own set, and later devices are merged
                // into it range by range.
                if (siteIpRanges == null) {
                    siteIpRangesMap.put(siteName, ipRanges);
                } else {
                    ipRanges.forEach(item -> IpUtils.addNewRangeToRangeSet(siteIpRanges, item));
                    siteIpRangesMap.put(siteName, siteIpRanges);
                }

                // Every site name put into siteIpRangesMap is also put here, so the second loop
                // can read deviceMembers without a null check.
                Set<DeviceSerial> devices = siteDevicesMap.get(siteName);
                if (devices == null) {
                    devices = new HashSet<>();
                }
                devices.add(deviceSerial);
                siteDevicesMap.put(siteName, devices);
            }
        }

        // Maps trimmed pre-tagged names to their data-center flag. Two entries whose names trim to
        // the same string make Collectors.toMap throw IllegalStateException.
        Map<String, Boolean> pretaggedSites = preTaggedSiteIpRanges.stream()
                .filter(item -> item.getName() != null)
                .collect(Collectors.toMap(item -> item.getName().trim(), SiteIpRangesResource::getIsDataCenter));

        Map<String, ExtendedSiteModel> extendedSiteModels = extendedDiscoveryModel.getExtendedSiteModels();
        for (String siteName : siteIpRangesMap.keySet()) {
            Set<IpAddressRange> siteIpRanges = siteIpRangesMap.get(siteName);
            Boolean isDataCenterSite = pretaggedSites.get(siteName);

            Site.Builder siteBuilder;
            // For a site the manager already knows, its stored ranges are merged into the
            // discovered set and the builder starts from that site. Otherwise a new site is built
            // from the name alone.
            if (sitesManager.hasSiteByName(siteName)) {
                Site site = sitesManager.getSiteByName(siteName);
                site.getIpRanges().forEach(item -> IpUtils.addNewRangeToRangeSet(siteIpRanges, item));
                siteBuilder = site.toBuilder()
                        .withIpRanges(siteIpRanges);
            } else {
                siteBuilder = new Site(siteName)
                        .toBuilder()
                        .withIpRanges(siteIpRanges);
            }

            // Only a true pre-tagged flag is set on the site builder; false or absent leaves the
            // builder's value as it was.
            if (isDataCenterSite != null && isDataCenterSite) {
                siteBuilder.isDataCenter(true);
            }

            ExtendedSiteModel extendedSiteModel = new ExtendedSiteModel(siteBuilder.toSite());

            Set<DeviceSerial> deviceMembers = siteDevicesMap.get(siteName);
            extendedSiteModel.setDeviceMembers(deviceMembers);

            // Each member device receives the site name and the merged ranges as text. The
            // data-center flag is copied, whether true or false, only for sites that were
            // pre-tagged.
            for (DeviceSerial deviceSerial : deviceMembers) {
                ExtendedDeviceDiscoveryModel extendedDeviceDiscoveryModel = extendedDeviceDiscoveryModelMap.get(deviceSerial);
                extendedDeviceDiscoveryModel.setSite(siteName);
                extendedDeviceDiscoveryModel.setSiteIpRanges(AutoSemanticUtils.getIpRangesString(siteIpRanges));
                if (isDataCenterSite != null) {
                    extendedDeviceDiscoveryModel.setDataCenterSite(isDataCenterSite);
                }
            }
            // put replaces any site model already stored under this name.
            extendedSiteModels.put(siteName, extendedSiteModel);
        }

        return extendedDiscoveryModel;
    }

}
