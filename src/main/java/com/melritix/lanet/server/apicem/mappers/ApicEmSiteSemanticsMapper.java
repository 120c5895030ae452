/*
 * Builds one ExtendedSiteModel per named site from four inputs: site records, base IP ranges,
 * device assignments keyed by site id, and the device list. The constructor only checks for null
 * and stores them. getExtendedSiteModels first maps device ids to serial numbers. It then visits
 * each site and fills a Site builder with type, location and IP ranges, adding extra ranges
 * reported by the site's devices. The result is keyed by trimmed site name, and each site's device
 * serials become its members.
 */
package com.melritix.lanet.server.apicem.mappers;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedSiteModel;
import com.melritix.lanet.commons.core.site.Site;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.IpUtils;
import com.melritix.lanet.server.apicem.ApicEmUtils;
import com.melritix.lanet.server.apicem.apicemmodels.DnacNetworkDevice;
import com.melritix.lanet.server.dnac.dnacmodels.DnacSite;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ApicEmSiteSemanticsMapper {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final String EMPTY = "";

    /**
     * Base IP ranges per site id. When a site has an entry, getOrDefault hands back that stored
     * set itself, so ranges merged in getExtendedSiteModels go into the set held by this map.
     */
    private final Map<String, Set<IpAddressRange>> siteIpRangeMap;
    private final Map<String, DnacSite> sites;
    /**
     * Site id to the ids of the devices at that site; these ids are resolved to serials through
     * the device list.
     */
    private final Map<String, List<String>> siteIdToDevices;
    private final List<DnacNetworkDevice> devices;

    public ApicEmSiteSemanticsMapper(Map<String, Set<IpAddressRange>> siteIpRangeMap,
                               Map<String, DnacSite> siteIdToSite,
                               Map<String, List<String>> siteIdToDevices,
                               List<DnacNetworkDevice> devices) {
        ValidationUtils.checkNull(siteIpRangeMap);
        ValidationUtils.checkNull(siteIdToSite);
        ValidationUtils.checkNull(siteIdToDevices);
        ValidationUtils.checkNull(devices);
        this.siteIpRangeMap = siteIpRangeMap;
        this.sites = siteIdToSite;
        this.siteIdToDevices = siteIdToDevices;
        this.devices = devices;
    }

    /**
     * Returns null for a null site, or when either coordinate fails to parse. A null coordinate
     * also makes parseDouble throw, and that exception is caught and logged in the same way.
     */
    private static Site.GeoLocation parseGeoLocation(DnacSite dnacSite) {
        if (dnacSite != null) {
            try {
                double longitude = Double.parseDouble(dnacSite.getLongitude());
                double latitude = Double.parseDouble(dnacSite.getLatitude());
                return new Site.GeoLocation(latitude, longitude);
            } catch (Exception e) {
                LOGGER.error(String.format("Parsing error in setting site location. Latitude: %s, Longitude: %s", dnacSite.getLatitude(),
                        dnacSite.getLongitude()));
                return null;
            }
        }

        return null;
    }

    public Map<String, ExtendedSiteModel> getExtendedSiteModels(Map<String, List<String>> additionalSiteIpAddressRangesFromDevices) {
        ValidationUtils.checkNull(additionalSiteIpAddressRangesFromDevices);

        // Devices without an id or serial are dropped first, because Collectors.toMap rejects null
        // values. When two devices share an id, the merge keeps the serial collected first and
        // logs it.
        final Map<String, String> deviceIdToSerialMap = devices.stream()
                .filter(item -> item.getId() != null && item.getSerialNumber() != null)
                .collect(Collectors.toMap(DnacNetworkDevice::getId, DnacNetworkDevice::getSerialNumber,
                        (previousEntry, currentEntry) -> {
                            LOGGER.warn("Found multiple entries for id to serial number, taking first: {}.", previousEntry);
                            return previousEntry;
                        }));


        final Map<String, ExtendedSiteModel> extendedSiteModels = new HashMap<>();
        for (Map.Entry<String, DnacSite> siteIdToSiteEntry : sites.entrySet()) {
            final String siteId = siteIdToSiteEntry.getKey();
            final DnacSite dnacSite = siteIdToSiteEntry.getValue();
            // A null record or null name becomes EMPTY, so the check below also skips sites whose
            // name is blank.
            final String siteName = dnacSite != null && dnacSite.getName() != null ? dnacSite.getName().trim() : EMPTY;


            // Sites failing this check produce no model at all.
            if (dnacSite != null && !siteName.isEmpty()) {
                final Site.Builder siteBuilder = new Site(siteName).toBuilder();
                final Set<IpAddressRange> ipRanges = this.siteIpRangeMap.getOrDefault(siteId, new HashSet<>());

                final String siteType = dnacSite.getLocationType();
                if (siteType != null) {
                    siteBuilder.withType(siteType);
                }

                final Site.GeoLocation siteGeoLocation = parseGeoLocation(dnacSite);
                if (siteGeoLocation != null) {
                    siteBuilder.withGeoLocation(siteGeoLocation);
                }


                final Set<DeviceSerial> deviceMembers = new HashSet<>();

                final List<String> deviceIds = this.siteIdToDevices.get(siteId);
                if (deviceIds != null) {
                    // A device with no serial, or an empty one, is left out of the members, but
                    // its additional ranges are still merged into the site's ranges.
                    for (String deviceId : deviceIds) {
                        final String serialString = deviceIdToSerialMap.get(deviceId);
                        if (serialString != null && !serialString.isEmpty()) {
                            DeviceSerial deviceSerial = new DeviceSerial(serialString);
                            deviceMembers.add(deviceSerial);
                        }

                        //Add additional site ip addresses.
                        final List<String> additionalSiteIpAddressRangesFromDevice = additionalSiteIpAddressRangesFromDevices.get(deviceId);
                        if (additionalSiteIpAddressRangesFromDevice != null && !additionalSiteIpAddressRangesFromDevice.isEmpty()) {
                            additionalSiteIpAddressRangesFromDevice.forEach(additionalSiteIpAddressRange -> {
                                // Each string from the device is converted with EMPTY as the
                                // second argument and merged into this site's range set.
                                final IpAddressRange range = ApicEmUtils.createValidAddressAndMask(additionalSiteIpAddressRange, EMPTY);
                                IpUtils.addNewRangeToRangeSet(ipRanges, range);
                            });
                        }
                    }
                }

                siteBuilder.withIpRanges(ipRanges);

                //Group members are left empty.
                final HashMap<String, Set<DeviceSerial>> groupMembers = new HashMap<>();

                final ExtendedSiteModel siteModel = new ExtendedSiteModel(siteBuilder.toSite(), deviceMembers, groupMembers);
                // Keyed by trimmed name, so when two site ids share a name, only the model visited
                // last remains.
                extendedSiteModels.put(siteName, siteModel);
            }
        }
        return extendedSiteModels;
    }
}
