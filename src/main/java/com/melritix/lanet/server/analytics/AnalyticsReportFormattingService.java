/*
 * Looks up display values for analytics report rows: a country for an IP address, site names for a
 * device or for source and destination addresses, a site's business hours and time zone, and
 * interface names by index. Address-based site lookups call the site resolver only for parseable
 * IPv4-compatible addresses, and otherwise fall back to "Internet" or "Unknown". Interface names
 * come from per-device maps that are built once, when the resolver function is created, from
 * historical device info and the hierarchy model. Lookups that find nothing return null instead of
 * throwing; only required arguments are null-checked.
 */
package com.melritix.lanet.server.analytics;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.country.LiveActionCountry;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMap;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.domain.device.InterfaceInfo;
import com.melritix.lanet.server.core.businesshours.BusinessHoursResource;
import com.melritix.lanet.server.core.businesshours.ServerBusinessHoursManager;
import com.melritix.lanet.server.core.tech.netflow.job.NFJobUtils;
import com.melritix.lanet.server.rest.controllers.TimeZoneController;
import com.melritix.lanet.server.rest.resources.TimeZoneResource;

import java.time.Instant;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.jcip.annotations.ThreadSafe;

/**
 * Service used to lookup values used in Analytics report formatting.
 */
public class AnalyticsReportFormattingService {

    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final HierarchyMonitorModel hierarchyModel;
    private final UserDefinedEntityProperties udep;
    private final ServerBusinessHoursManager serverBusinessHoursManager;
    private final SiteResolver siteResolver;
    private final CountryLookup countryLookup;

    public AnalyticsReportFormattingService(HistoricalDeviceInfoService historicalDeviceInfoService,
                                            HierarchyMonitorModel hierarchyModel,
                                            UserDefinedEntityProperties udep,
                                            ServerBusinessHoursManager serverBusinessHoursManager,
                                            SiteResolver siteResolver,
                                            CountryLookup countryLookup) {

        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(hierarchyModel);
        ValidationUtils.checkNull(udep);
        ValidationUtils.checkNull(serverBusinessHoursManager);
        ValidationUtils.checkNull(siteResolver);
        ValidationUtils.checkNull(countryLookup);

        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.hierarchyModel = hierarchyModel;
        this.udep = udep;
        this.serverBusinessHoursManager = serverBusinessHoursManager;
        this.siteResolver = siteResolver;
        this.countryLookup = countryLookup;
    }

    /**
     * Returns "code/name" for a parseable address. It returns null for a null or unparseable
     * string, and also when the looked-up country code is "--".
     */
    public String lookupCountry(String ipAddressString) {
        if (ipAddressString == null) {
            return null;
        }

        IpAddress ipAddress = IpAddress.tryParse(ipAddressString);
        if (ipAddress != null) {
            LiveActionCountry country = this.countryLookup.getCountryOrUnknown(ipAddress);
            if ("--".equals(country.getCode())) {
                return null;
            }
            return country.getCode() + "/" + country.getName();
        }

        return null;
    }

    public String lookupSiteName(DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);
        return SiteHelperUtils.getSiteForDevice(deviceSerial, udep);
    }

    /**
     * Scans every business hours resource and returns the first one whose site equals the name
     * exactly (case-sensitive), or null when none matches.
     */
    public BusinessHoursResource lookupBusinessHours(String siteName) {
        ValidationUtils.checkNull(siteName);

        return serverBusinessHoursManager.getAllResources().stream()
                .filter(businessHoursResource -> siteName.equals(businessHoursResource.getSite()))
                .findFirst()
                .orElse(null);
    }

    /**
     * The time zone resource is computed for the current instant, so two calls made at different
     * times can give different results. Returns null when the site has no business hours or no
     * time settings.
     */
    public TimeZoneResource lookupTimeZoneResource(String siteName) {
        ValidationUtils.checkNull(siteName);

        BusinessHoursResource businessHoursResource = lookupBusinessHours(siteName);
        if (businessHoursResource != null) {
            BusinessHoursResource.TimeSettings timeSettings = businessHoursResource.getTimeSettings();
            if (timeSettings != null) {
                return TimeZoneController.getTimeZoneResource(timeSettings.getTimeZone(), Instant.now());
            }
        }
        return null;
    }

    /**
     * deviceSerial isn't checked here and is passed to the resolver as given. A null string
     * returns null, but an unparseable or non-IPv4 address skips the resolver and goes straight to
     * the fallback name.
     */
    public String lookupSourceSiteName(String ipAddressString, DeviceSerial deviceSerial) {
        if (ipAddressString == null) {
            return null;
        }

        final IpAddress ipAddress = IpAddress.tryParse(ipAddressString);
        return produceSiteNameWithFallback(() -> {
            if (ipAddress != null && ipAddress.isIpv4Compatible()) {
                return siteResolver.resolveSourceSiteName(ipAddress.getIpv4Address(), deviceSerial);
            } else {
                return null;
            }
        }, ipAddress);
    }

    /**
     * Works like the source lookup, except that the destination resolver is given no device
     * serial.
     */
    public String lookupDestinationSiteName(String ipAddressString) {
        if (ipAddressString == null) {
            return null;
        }

        final IpAddress ipAddress = IpAddress.tryParse(ipAddressString);
        return produceSiteNameWithFallback(() -> {
            if (ipAddress != null && ipAddress.isIpv4Compatible()) {
                return siteResolver.resolveDestSiteName(ipAddress.getIpv4Address(), null);
            } else {
                return null;
            }
        }, ipAddress);
    }

    /**
     * A null from the supplier becomes "Internet" or "Unknown", so both address lookups above
     * always give a non-null name for a non-null string. ipAddress is null when parsing failed and
     * is passed to the Internet-site check unchanged.
     */
    private static String produceSiteNameWithFallback(Supplier<String> siteSupplier, IpAddress ipAddress) {
        ValidationUtils.checkNull(siteSupplier);

        String site = siteSupplier.get();
        if (site != null) {
            return site;
        } else {
            // check for special IPs that should be treated as the Internet site, or as "Unknown"
            if (SiteHelperUtils.isInternetSite(ipAddress)) {
                return "Internet";
            } else {
                return "Unknown";
            }
        }
    }

    /**
     * The interface map is built eagerly for the given serials, and the returned function only
     * reads from it afterwards. A serial outside that set has no entry, so its name falls back to
     * the index text: for example, (serial, 7) gives "7". A null index gives null, whatever the
     * serial is.
     */
    public BiFunction<DeviceSerial, Integer, String> createInterfaceNameResolverFunction(Set<DeviceSerial> serials) {
        ValidationUtils.checkNull(serials);

        InterfaceNameResolver interfaceNameResolver = createInterfaceNameResolver(serials);
        return (serial, interfaceIndex) -> {
            if (interfaceIndex != null) {
                if (serial != null) {
                    // interface index and serial are present,
                    // attempt to resolve a name, and fall back to index if no name found
                    String interfaceName = interfaceNameResolver.lookup(serial, interfaceIndex);
                    return (interfaceName != null) ? interfaceName : interfaceIndex.toString();
                } else {
                    // have interface index, but no serial, fall back to index
                    return interfaceIndex.toString();
                }
            } else {
                // no interface index
                return null;
            }
        };
    }

    private InterfaceNameResolver createInterfaceNameResolver(Set<DeviceSerial> serials) {
        ValidationUtils.checkNull(serials);

        DeviceToInterfaceInfoMap deviceToInterfaceInfoMap = generateMapping(serials);
        return new InterfaceNameResolver(deviceToInterfaceInfoMap);
    }

    /**
     * Fetches one interface map per serial, so the build cost grows with the size of the set. An
     * empty set gives an empty map, and then every lookup falls back to the index.
     */
    private DeviceToInterfaceInfoMap generateMapping(Set<DeviceSerial> serials) {
        ValidationUtils.checkNull(serials);

        DeviceToInterfaceInfoMap.Builder builder = new DeviceToInterfaceInfoMap.Builder();
        for (DeviceSerial serial : serials) {
            InterfaceInfoMap interfaceInfoMap = NFJobUtils.getAllInterfaceInfoMap(historicalDeviceInfoService, hierarchyModel, serial);
            builder.putDeviceInterfaceInfoMap(serial, interfaceInfoMap);
        }
        return builder.build();
    }

    /**
     * Holds only a final reference to the map built in the constructor and never changes it. When
     * the device or the index has no entry it returns null, and the calling function then falls
     * back to the index.
     */
    @ThreadSafe
    private static class InterfaceNameResolver {

        private final DeviceToInterfaceInfoMap deviceToInterfaceInfoMap;

        public InterfaceNameResolver(DeviceToInterfaceInfoMap deviceToInterfaceInfoMap) {
            ValidationUtils.checkNull(deviceToInterfaceInfoMap);
            this.deviceToInterfaceInfoMap = deviceToInterfaceInfoMap;
        }

        /**
         * The Integer from the resolver function is auto-unboxed into this int only after that
         * function has checked it for null.
         */
        public String lookup(DeviceSerial serial, int interfaceIndex) {
            ValidationUtils.checkNull(serial);

            InterfaceInfoMap interfaceInfoMap = deviceToInterfaceInfoMap.getFromDeviceSerial(serial);
            if (interfaceInfoMap == null) {
                return null;
            }

            InterfaceInfo interfaceInfo = interfaceInfoMap.get(interfaceIndex);
            if (interfaceInfo == null) {
                return null;
            }

            return interfaceInfo.getInterfaceName();
        }
    }
}
