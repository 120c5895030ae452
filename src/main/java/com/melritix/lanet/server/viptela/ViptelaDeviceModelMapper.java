/*
 * Converts the device, interface and route records returned by the SD-WAN API model classes into
 * this product's discovery objects: device info and serial, device polling settings, interface
 * discovery models, a management address and per-site models. Every method is static, and the only
 * state is what callers pass in. Site names come from toSiteName, which caches each result in the
 * caller's siteId-to-name map, so every later call for that site id gets the same name. The two
 * updateSiteIpRange methods build per-site sets of IPv4 ranges from routes, and updateSiteModels
 * then reads those sets when it builds or refreshes each site.
 */
package com.melritix.lanet.server.viptela;

import com.melritix.commons.ex.ParseException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MiscMibPollingItem;
import com.melritix.lanet.commons.core.discovery.model.DeviceSettingsModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedInterfaceDiscoveryModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedSiteModel;
import com.melritix.lanet.commons.core.ip.IpAddressNameResolver;
import com.melritix.lanet.commons.core.netflow.fnf.templates.FnfConfigType;
import com.melritix.lanet.commons.core.settings.PollingInterval;
import com.melritix.lanet.commons.core.site.Site;
import com.melritix.lanet.commons.core.wan.WanType;
import com.melritix.lanet.commons.device.vendor.TechnologyType;
import com.melritix.lanet.commons.device.vendor.Vendor;
import com.melritix.lanet.commons.device.vendor.dynamic.DynamicVendorMap;
import com.melritix.lanet.commons.device.vendor.os.OS;
import com.melritix.lanet.commons.device.vendor.os.ViptelaOS;
import com.melritix.lanet.commons.device.vendor.product.VendorProduct;
import com.melritix.lanet.commons.device.vendor.technology.Technology;
import com.melritix.lanet.commons.device.vendor.technology.flow.NetflowTechnology;
import com.melritix.lanet.commons.domain.IpSlaCommandType;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.DeviceType;
import com.melritix.lanet.commons.domain.device.IfNodeForVirtualDeviceDto;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.IpAddressSet;
import com.melritix.lanet.commons.domain.ip.IpUtils;
import com.melritix.lanet.commons.domain.ip.Ipv4SubnetAddress;
import com.melritix.lanet.commons.monitormodel.ImmutableInterfaceNode;
import com.melritix.lanet.server.core.discoverymanager.netferret.NetFerretParsingUtils;
import com.melritix.lanet.server.viptela.apiModel.ViptelaApiDeviceModel;
import com.melritix.lanet.server.viptela.apiModel.ViptelaApiInterfaceModel;
import com.melritix.lanet.server.viptela.apiModel.ViptelaApiIpRouteEntryModel;
import com.melritix.lanet.server.viptela.apiModel.ViptelaApiRouteTableEntryModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ViptelaDeviceModelMapper {

    public static final String DEVICE_TYPE_VEDGE = "vedge";
    public static final String DEVICE_TYPE_VBOND = "vbond";
    /**
     * Used for parse and route-processing failures, which are logged and skipped rather than
     * thrown to the caller.
     */
    private static final Logger LOGGER = LogManager.getLogger();
    private static final String IPV4_TYPE = "ipv4";
    /**
     * The API returns this placeholder for an empty field, so isValidResponse and the MTU handling
     * treat it like a missing value.
     */
    private static final String NO_DATA_STRING = "-";
    private static final String IF_OPER_STATUS_UP = "Up";
    private static final String IF_ADMIN_STATUS_UP = "Up";
    private static final String PROTOCOL_OMP = "omp";
    /**
     * A route whose routing instance name exactly matches one of these strings never adds to a
     * site's IP ranges. This check is used only for IP route entries, not for route table entries.
     */
    private static final List<String> ROUTING_INSTANCE_NAMES_TO_IGNORE = Arrays.asList("65528", "65529", "Mgmt-intf", "__Platform_iVRF:_ID00_");
    /**
     * Route table entries in VPN 512 or VPN 0 are left out of site IP ranges. The comparison uses
     * equals, so it only matches when getVpnId returns an Integer of the same value.
     */
    private static final Integer VPN_512 = 512;
    private static final Integer VPN_0 = 0;
    private static final String ALL_ZERO_NETWORK = "0.0.0.0/0";
    /**
     * Matching is by case-sensitive substring of the device model, so a model such as "ISR4331"
     * matches the first entry.
     */
    public static final List<String> CISCO_MODELS = Arrays.asList("ISR", "ASR");

    /**
     * Returns "" for any device type other than vEdge and may return null when nothing resolves.
     * Both update methods treat "" and null as "no site".
     */
    public static String toSiteName(
            final ViptelaApiDeviceModel deviceModel,
            final Ipv4Address managementIp,
            final IpAddressNameResolver ipAddressNameResolver,
            final Map<String, String> siteIdtoSiteNameMap) {
        ValidationUtils.checkNull(managementIp);
        ValidationUtils.checkNull(deviceModel);
        ValidationUtils.checkNull(ipAddressNameResolver);
        ValidationUtils.checkNull(siteIdtoSiteNameMap);

        // only vEdge will have site name
        if (!deviceModel.getDeviceType().equals(DEVICE_TYPE_VEDGE)) {
            return "";
        }

        // A cache hit comes from an earlier call for the same site id, and that earlier name wins
        // even if this device resolves differently. For example, if the first device of site 100
        // reverse-resolves to "branch-a", every later device with site id 100 also gets
        // "branch-a".
        String siteName = siteIdtoSiteNameMap.get(deviceModel.getSiteId());
        if (siteName != null) {
            return siteName;
        }

        // Try Reverse DNS resolution
        siteName = ipAddressNameResolver.getDnsNameOrNull(managementIp);

        // The fallback order is cached name, then reverse DNS of the management address, then the
        // device host name.
        if (siteName == null) {
            siteName = deviceModel.getHostName();
        }

        // Only non-null names are cached, so a site that fails to resolve is retried on the next
        // call.
        if (siteName != null) {
            siteIdtoSiteNameMap.put(deviceModel.getSiteId(), siteName);
        }

        return siteName; //even if site name is null
    }

    /**
     * Prefers the device UUID. Without one, a serial is derived from the formatted management
     * address, so the same address always gives the same serial. toDeviceInfo repeats this logic.
     */
    public static DeviceSerial toDeviceSerial(final ViptelaApiDeviceModel deviceModel,
            final Ipv4Address managementIp) {
        ValidationUtils.checkAllNull(deviceModel, managementIp);

        String serialString = deviceModel.getUuid();
        if (serialString == null) {
            serialString = NetFerretParsingUtils.getFallbackSerialNumber(managementIp.format());
        }

        return new DeviceSerial(serialString);
    }

    /**
     * Keeps only interfaces that pass isValidInterface, which needs a name, an index and an IPv4
     * address string, and returns them in input order. interfaceNameToColorMap may be null, and
     * then no interface gets a WAN type.
     */
    public static List<ExtendedInterfaceDiscoveryModel> toInterfaceDiscoveryModel(
            ViptelaApiDeviceModel deviceModel, List<ViptelaApiInterfaceModel> interfaceModels,
            Map<String, String> interfaceNameToColorMap) {
        ValidationUtils.checkNull(deviceModel);
        ValidationUtils.checkNull(interfaceModels);

        List<ExtendedInterfaceDiscoveryModel> interfaceDiscoveryModels = new ArrayList<>();
        for (ViptelaApiInterfaceModel interfaceModel : interfaceModels) {
            if (isValidInterface(interfaceModel)) {
                interfaceDiscoveryModels.add(toExtendedInterfaceDiscoveryModel(deviceModel, interfaceModel,
                        interfaceNameToColorMap));
            }
        }

        return interfaceDiscoveryModels;
    }

    /**
     * Gets or creates the site model for this device's site, keyed by site name, and adds the
     * device's serial to its members. A device with no resolvable site leaves siteModelMap
     * unchanged.
     */
    public static void updateSiteModels(
            final ViptelaApiDeviceModel deviceModel,
            final Ipv4Address managementIp,
            final Map<String, Set<IpAddressRange>> siteNameToIpRangeMap,
            final IpAddressNameResolver ipAddressNameResolver,
            final Map<String, String> siteIdToSiteNameMap,
            final Map<String, ExtendedSiteModel> siteModelMap) {

        ValidationUtils.checkAllNull(deviceModel, managementIp, siteNameToIpRangeMap, siteModelMap, ipAddressNameResolver,
                siteIdToSiteNameMap);

        String siteName = toSiteName(deviceModel, managementIp, ipAddressNameResolver, siteIdToSiteNameMap);
        if (siteName == null || siteName.isEmpty()) {
            return;
        }

        ExtendedSiteModel siteModel = siteModelMap.get(siteName);
        if (siteModel == null) {
            siteModel = new ExtendedSiteModel(new Site(siteName));
            siteModelMap.put(siteName, siteModel);
        }

        // The site is rebuilt on every call, so the geo location comes from whichever device of
        // the site was processed last. That location is null when its coordinates don't parse. The
        // IP ranges are read from siteNameToIpRangeMap here, so they come from the
        // updateSiteIpRange calls made before this one. A site with no entry gets null.
        Site site = siteModel.getSite().toBuilder()
                .withIpRanges(siteNameToIpRangeMap.get(siteName))
                .isDataCenter(false)
                .withGeoLocation(toGeoLocation(deviceModel))
                .toSite();

        siteModel.setSite(site);

        // Update device members
        siteModel.addDeviceMembers(toDeviceSerial(deviceModel, managementIp));

    }

    /**
     * Adds this device's routes to the range set of its site, creating an empty set on first use.
     * The set is shared by every device of the same site, so their routes add up in one set.
     */
    public static void updateSiteIpRangeWithRouteTable(
            final ViptelaApiDeviceModel deviceModel,
            final Ipv4Address managementIp,
            final List<ViptelaApiRouteTableEntryModel> routeTableEntryModels,
            final IpAddressNameResolver ipAddressNameResolver,
            final Map<String, String> siteIdToSiteNameMap,
            final Map<String, Set<IpAddressRange>> siteIpRange
    ) {
        ValidationUtils.checkNull(deviceModel);
        ValidationUtils.checkNull(routeTableEntryModels);
        ValidationUtils.checkNull(siteIpRange);
        ValidationUtils.checkNull(managementIp);
        ValidationUtils.checkNull(ipAddressNameResolver);
        ValidationUtils.checkNull(siteIdToSiteNameMap);

        String siteName = toSiteName(deviceModel, managementIp, ipAddressNameResolver, siteIdToSiteNameMap);
        if (siteName == null || siteName.isEmpty()) {
            return;
        }

        Set<IpAddressRange> ipAddressRanges = siteIpRange.get(siteName);
        if (ipAddressRanges == null) {
            ipAddressRanges = new HashSet<>();
            siteIpRange.put(siteName, ipAddressRanges);
        }

        updateIpRangesWithRouteTableEntries(routeTableEntryModels, ipAddressRanges);
    }

    /**
     * An entry is counted only if it is an IPv4 route that is outside VPN 512 and VPN 0, is not
     * learned by OMP, and is not the default route. Each entry is handled inside its own try
     * block. A null field or a bad address in one entry is logged, and the loop goes on with the
     * next entry.
     */
    private static void updateIpRangesWithRouteTableEntries(
            final List<ViptelaApiRouteTableEntryModel> routeTableEntryModels,
            final Set<IpAddressRange> ipAddressRanges) {

        ValidationUtils.checkNull(routeTableEntryModels);
        ValidationUtils.checkNull(ipAddressRanges);

        for (ViptelaApiRouteTableEntryModel routeTableEntryModel : routeTableEntryModels) {
            try {
                if (routeTableEntryModel.getNetworkType().equals(IPV4_TYPE)
                        && !routeTableEntryModel.getVpnId().equals(VPN_512)
                        && !routeTableEntryModel.getVpnId().equals(VPN_0)
                        && !routeTableEntryModel.getProtocol().equals(PROTOCOL_OMP)
                        && !routeTableEntryModel.getNetwork().equals(ALL_ZERO_NETWORK)) {

                    final Ipv4SubnetAddress ipv4SubnetAddress = toIpv4SubnetAddress(routeTableEntryModel.getNetwork());

                    if (ipv4SubnetAddress == null) {
                        continue;
                    }
                    final IpAddressRange ipAddressRange = IpAddressRange.newIpSubnetInstance(
                            ipv4SubnetAddress.getHostAddress(),
                            (short) ipv4SubnetAddress.getSubnetMaskBitCount());
                    IpUtils.addNewRangeToRangeSet(ipAddressRanges, ipAddressRange);
                }
            } catch (Exception e) {
                LOGGER.error("Error while updating the site ip range map", e);
            }
        }
    }


    public static void updateSiteIpRangeWithIpRoutes(
            final ViptelaApiDeviceModel deviceModel,
            final Ipv4Address managementIp,
            final List<ViptelaApiIpRouteEntryModel> ipRouteEntryModels,
            final IpAddressNameResolver ipAddressNameResolver,
            final Map<String, String> siteIdToSiteNameMap,
            final Map<String, Set<IpAddressRange>> siteIpRange
    ) {
        ValidationUtils.checkNull(deviceModel);
        ValidationUtils.checkNull(ipRouteEntryModels);
        ValidationUtils.checkNull(siteIpRange);
        ValidationUtils.checkNull(managementIp);
        ValidationUtils.checkNull(ipAddressNameResolver);
        ValidationUtils.checkNull(siteIdToSiteNameMap);

        String siteName = toSiteName(deviceModel, managementIp, ipAddressNameResolver, siteIdToSiteNameMap);
        // isBlank also rejects a name made only of spaces, unlike the isEmpty check in the route
        // table variant.
        if (siteName == null || siteName.isBlank()) {
            return;
        }

        Set<IpAddressRange> ipAddressRanges = siteIpRange.get(siteName);
        if (ipAddressRanges == null) {
            ipAddressRanges = new HashSet<>();
            siteIpRange.put(siteName, ipAddressRanges);
        }

        updateIpRangesWithIpRouteEntries(ipRouteEntryModels, ipAddressRanges);
    }

    /**
     * Uses the same flow as updateIpRangesWithRouteTableEntries, but IP route entries are filtered
     * by routing instance name instead of VPN id and protocol. A name in the ignore list, or a
     * name containing "omp" anywhere, excludes the route.
     */
    private static void updateIpRangesWithIpRouteEntries(
            final List<ViptelaApiIpRouteEntryModel> ipRoutes,
            final Set<IpAddressRange> ipAddressRanges) {

        ValidationUtils.checkNull(ipRoutes);
        ValidationUtils.checkNull(ipAddressRanges);

        for (ViptelaApiIpRouteEntryModel ipRouteEntryModel : ipRoutes) {
            try {
                if (ipRouteEntryModel.getNetworkType().equals(IPV4_TYPE)
                        && !ROUTING_INSTANCE_NAMES_TO_IGNORE.contains(ipRouteEntryModel.getRoutingInstanceName())
                        && !ipRouteEntryModel.getRoutingInstanceName().contains(PROTOCOL_OMP)
                        && !ipRouteEntryModel.getNetwork().equals(ALL_ZERO_NETWORK)) {

                    final Ipv4SubnetAddress ipv4SubnetAddress = toIpv4SubnetAddress(ipRouteEntryModel.getNetwork());

                    if (ipv4SubnetAddress == null) {
                        continue;
                    }
                    final IpAddressRange ipAddressRange = IpAddressRange.newIpSubnetInstance(
                            ipv4SubnetAddress.getHostAddress(),
                            (short) ipv4SubnetAddress.getSubnetMaskBitCount());
                    IpUtils.addNewRangeToRangeSet(ipAddressRanges, ipAddressRange);
                }
            } catch (Exception e) {
                LOGGER.error("Error while updating the site ip range map", e);
            }
        }
    }

    /**
     * Both coordinates have to parse. A null value causes Double.parseDouble to throw
     * NullPointerException, and "-" or other text throws NumberFormatException. Either case is
     * logged and gives null, and updateSiteModels then stores null as the site's location.
     */
    public static Site.GeoLocation toGeoLocation(final ViptelaApiDeviceModel deviceModel) {
        ValidationUtils.checkNull(deviceModel);

        try {
            Double latitude = Double.parseDouble(deviceModel.getLatitude());
            Double longitude = Double.parseDouble(deviceModel.getLongitude());
            return new Site.GeoLocation(latitude, longitude);
        } catch (NumberFormatException | NullPointerException e) {
            LOGGER.error("Unable to parse latitude & longitude.");
            return null;
        }
    }

    /**
     * Builds fixed settings: general polling and NetFlow polling are on and every other polling
     * type is off. The only technology is FLOW, and the polling interval is the default. The
     * selected interfaces are the valid ones.
     */
    public static DeviceSettingsModel toDeviceSettings(List<ViptelaApiInterfaceModel> interfaces) {
        ValidationUtils.checkNull(interfaces);

        final boolean enablePoll = true;
        final boolean enableQosPoll = false;
        final boolean enableNetflowPoll = true;
        final boolean enableIpslaPoll = false;
        final boolean enableLanPoll = false;
        final boolean enableMiscPoll = false;
        final boolean enableAdjacencyPoll = false;
        final boolean enableEigrpPoll = false;
        final boolean enableOspfPoll = false;
        final boolean enableIsisPoll = false;
        final boolean isVirtualDevice = false;
        final boolean isLiveSensor = false;
        final String analyticsServer = null;

        final long pollInterval = PollingInterval.getDefaultIntervalInMillis();

        final Set<MiscMibPollingItem> miscPollingItems = new HashSet<>();
        final Map<TechnologyType, Technology> technologies = new HashMap<TechnologyType, Technology>();
        final Map<String, IfNodeForVirtualDeviceDto> manualIfNodeDtoMap = new HashMap<String, IfNodeForVirtualDeviceDto>();

        // Registering FLOW here matches enableNetflowPoll being true. The NetflowTechnology
        // carries a null argument.
        technologies.put(TechnologyType.FLOW, new NetflowTechnology(null));

        final List<ImmutableInterfaceNode> interfaceNodes = new ArrayList<>();
        final Set<String> selectedInterfaceNames = new HashSet<>();
        ImmutableInterfaceNode interfaceNode;

        // The same valid interfaces fill both the name set and the node list. If two interfaces
        // share a name, the set holds one name but the list holds both nodes.
        for (ViptelaApiInterfaceModel interfaceModel : interfaces) {

            if (isValidInterface(interfaceModel)) {
                final String interfaceName = interfaceModel.getIfname();
                selectedInterfaceNames.add(interfaceName);
                interfaceNode = toImmutableInterfaceNode(interfaceModel);
                interfaceNodes.add(interfaceNode);
            }
        }

        final Set<Integer> selectedVlanIndexes = new HashSet<>();
        DeviceSettings settings = new DeviceSettings(
                selectedInterfaceNames, selectedVlanIndexes, pollInterval,
                enablePoll, enableQosPoll, enableNetflowPoll, enableIpslaPoll, enableLanPoll,
                enableMiscPoll, enableAdjacencyPoll, enableEigrpPoll, enableOspfPoll, enableIsisPoll,
                isVirtualDevice, isLiveSensor, null,
                miscPollingItems, technologies, manualIfNodeDtoMap, analyticsServer);

        DeviceSettingsModel deviceSettingsModel = new DeviceSettingsModel(settings);
        deviceSettingsModel.withInterfaceNodes(interfaceNodes);

        return deviceSettingsModel;
    }

    /**
     * Treats null, "" and the "-" placeholder as no data. Every other string, including spaces,
     * counts as present.
     */
    private static boolean isValidResponse(String responseString) {
        if (responseString == null || responseString.isEmpty() || responseString.equals(NO_DATA_STRING)) {
            return false;
        }
        return true;
    }

    /**
     * Only the address string is checked here, not whether it parses. An interface with an
     * unparseable address still passes and gets a null IP later.
     */
    private static boolean isValidInterface(ViptelaApiInterfaceModel interfaceModel) {
        ValidationUtils.checkNull(interfaceModel);

        return isValidResponse(interfaceModel.getIfname()) && interfaceModel.getIfindex() != null
                && isValidResponse(interfaceModel.getIpv4Address());
    }

    /**
     * The service provider is the color mapped to this interface name. An interface with a color
     * becomes a STANDARD WAN interface, and one without becomes NONE.
     */
    private static ExtendedInterfaceDiscoveryModel toExtendedInterfaceDiscoveryModel(ViptelaApiDeviceModel deviceModel,
                                                                                     ViptelaApiInterfaceModel interfaceModel, Map<String, String> interfaceNameToColorMap) {

        ValidationUtils.checkAllNull(deviceModel, interfaceModel);

        ImmutableInterfaceNode immutableInterfaceNode = toImmutableInterfaceNode(interfaceModel);

        final Ipv4Address ipv4Address = immutableInterfaceNode.getIpAddress();

        String interfaceName = interfaceModel.getIfname();
        String serviceProvider = (interfaceName == null || interfaceNameToColorMap == null)
                ? null
                : interfaceNameToColorMap.get(interfaceName);
        WanType wanType = (serviceProvider != null)
                ? WanType.STANDARD
                : WanType.NONE;

        boolean shouldSelect = ipv4Address != null && !ALL_ZERO_NETWORK.contains(ipv4Address.format());

        ExtendedInterfaceDiscoveryModel interfaceDiscoveryModel = new ExtendedInterfaceDiscoveryModel(
                immutableInterfaceNode.getName(),
                ipv4Address,
                immutableInterfaceNode.getIfIndex(),
                immutableInterfaceNode.getSubnetMask(),
                "",
                immutableInterfaceNode.getSpeed(),
                shouldSelect,
                wanType,
                serviceProvider,
                null,
                null,
                null,
                null);

        // A VPN id of "10" gives the tag "vpn10". Without an id, no tag is set.
        String vpnId = interfaceModel.getVpnId();
        if (vpnId != null) {
            interfaceDiscoveryModel.setStringTags("vpn" + vpnId);
        }

        return interfaceDiscoveryModel;
    }

    private static Ipv4SubnetAddress extractIpv4SubnetAddress(final ViptelaApiInterfaceModel interfaceModel) {
        ValidationUtils.checkNull(interfaceModel);

        String ipv4AddressString = interfaceModel.getIpv4Address();
        Ipv4SubnetAddress ipv4SubnetAddress = null;

        if (ipv4AddressString != null) {
            ipv4SubnetAddress = toIpv4SubnetAddress(ipv4AddressString);
            if (ipv4SubnetAddress == null) {
                String subnetString = interfaceModel.getSubnetString();
                if (subnetString != null) {
                    ipv4SubnetAddress = toIpv4SubnetAddress(ipv4AddressString, subnetString);
                }
            }
        }

        return ipv4SubnetAddress;
    }

    private static Ipv4SubnetAddress toIpv4SubnetAddress(final String ipv4AddressString) {
        ValidationUtils.checkNull(ipv4AddressString);

        String[] addressAndMask = ipv4AddressString.split("/");
        if (addressAndMask.length == 2) {
            try {
                Ipv4Address ipAddress = new Ipv4Address(addressAndMask[0]);
                short maskbit = Short.parseShort(addressAndMask[1]);
                return new Ipv4SubnetAddress(ipAddress, maskbit);
            } catch (Exception e) {
                LOGGER.info("Unable to parse ip address", e);
                return null;
            }
        }
        return null;
    }

    private static Ipv4SubnetAddress toIpv4SubnetAddress(
            final String ipv4AddressString, final String ipv4SubnetString) {

        ValidationUtils.checkAllNull(ipv4AddressString, ipv4SubnetString);

        Ipv4Address subnetAddress = Ipv4Address.tryParse(ipv4SubnetString);
        Ipv4Address ipv4Address = Ipv4Address.tryParse(ipv4AddressString);

        if (subnetAddress != null && ipv4Address != null && Ipv4SubnetAddress.isValidSubnetMask(subnetAddress)) {
            return new Ipv4SubnetAddress(ipv4Address, subnetAddress);
        } else {
            return null;
        }
    }

    /**
     * Builds the monitoring node for an interface with name, speed, MTU, index, status flags and
     * the parsed IP and mask. Most of its other fields are fixed or empty.
     */
    private static ImmutableInterfaceNode toImmutableInterfaceNode(ViptelaApiInterfaceModel interfaceModel) {
        ValidationUtils.checkNull(interfaceModel);

        final String interfaceName = interfaceModel.getIfname();
        // The API value is multiplied by 1_000_000, so "100" becomes 100_000_000. A missing, empty
        // or "-" speed gives 0; any other non-numeric speed throws NumberFormatException out of this method.
        final long speed = (isValidResponse(interfaceModel.getSpeed()) ? Long.parseLong(interfaceModel.getSpeed()) * 1_000_000 : 0);
        // This unboxes the index. Every caller in this class first checks isValidInterface, which
        // ensures the index is non-null.
        final int ifIndex = interfaceModel.getIfindex();
        // The comparison is exact and case-sensitive, so only "Up" counts as up, and a null status
        // throws NullPointerException.
        final boolean operable = interfaceModel.getIfOperStatus().equals(IF_OPER_STATUS_UP);
        final boolean admin = interfaceModel.getIfAdminStatus().equals(IF_ADMIN_STATUS_UP);
        String mtu = interfaceModel.getMtu();

        // Empty and "-" MTU values become null, so no placeholder reaches the node. A null MTU
        // stays null.
        if (mtu != null && (mtu.isEmpty() || mtu.equals(NO_DATA_STRING))) {
            mtu = null;
        }

        Ipv4SubnetAddress ipv4SubnetAddress = extractIpv4SubnetAddress(interfaceModel);

        Ipv4Address ipAddress = null;
        Ipv4Address mask = null;

        // If the address does not parse in either form, the node is still built, with a null IP
        // and a null mask.
        if (ipv4SubnetAddress != null) {
            ipAddress = ipv4SubnetAddress.getHostAddress();
            mask = ipv4SubnetAddress.getSubnetMask();
        }

        return new ImmutableInterfaceNode(
                interfaceName,
                null,
                null,
                null,
                null,
                null,
                speed,
                mtu,
                ifIndex,
                false,
                operable,
                admin,
                null,
                null,
                ipAddress,
                mask,
                "",
                false,
                0,
                QosNodeStatus.NORMAL);

    }

    /**
     * Scans the interfaces in list order and returns the first parsed host address that appears in
     * managementIpSet. It returns null if none does, so the caller has to handle a device with no
     * known management address.
     */
    public static Ipv4Address toManagementIp(List<ViptelaApiInterfaceModel> interfaceModels,
                                             IpAddressSet managementIpSet) throws IllegalArgumentException {

        ValidationUtils.checkAllNull(interfaceModels, managementIpSet);

        for (ViptelaApiInterfaceModel interfaceModel : interfaceModels) {

            if (isValidInterface(interfaceModel)) {
                Ipv4SubnetAddress ipv4SubnetAddress = extractIpv4SubnetAddress(interfaceModel);

                if (ipv4SubnetAddress != null) {

                    if (managementIpSet.contains(ipv4SubnetAddress.getHostAddress())) {
                        return ipv4SubnetAddress.getHostAddress();
                    }
                }
            }
        }

        return null;
    }

    /**
     * Only the NetFlow-collector capability is reported as true, and every other capability flag
     * is off. System location and description are always empty strings.
     */
    public static DeviceInfo toDeviceInfo(ViptelaApiDeviceModel device, Ipv4Address managementIpAddress) {

        ValidationUtils.checkAllNull(device, managementIpAddress);

        final DeviceSerial deviceSerial;
        //Extract device serial
        String serial = device.getUuid();
        if (serial != null) {
            deviceSerial = new DeviceSerial(serial);
        } else {
            deviceSerial = new DeviceSerial(NetFerretParsingUtils.getFallbackSerialNumber(managementIpAddress.format()));
        }

        final Ipv4Address clientIp = managementIpAddress;
        String systemName = device.getHostName();
        // A missing host name becomes "" so the device info never carries a null system name.
        if (systemName == null) {
            systemName = "";
        }
        final String systemLocation = "";
        //Extract OS Version
        OS osVersion = null;
        // A missing version, or a version that fails to parse, leaves osVersion null. A parse
        // failure is logged with the management address and does not stop building the device
        // info.
        if (device.getVersion() != null) {
            try {
                osVersion = ViptelaOS.parse(device.getVersion());
            } catch (ParseException e) {
                LOGGER.error("OS Version parsing failed for device " + managementIpAddress.format()
                        + " with Exception " + e.getMessage());
            }
        }

        final String model = device.getDeviceModel();

        // A null model throws NullPointerException from the method reference inside
        // getVendorByModel.
        Vendor vendor = getVendorByModel(model);
        String systemDescription = "";
        DeviceType deviceType;

        // The switch matches the literal string exactly, so only "vedge" gives ROUTER and every
        // other type gives OTHER. Like any Java string switch, a null device type throws
        // NullPointerException.
        switch (device.getDeviceType()) {
            case "vedge":
                deviceType = DeviceType.ROUTER;
                break;
            default:
                deviceType = DeviceType.OTHER;
                break;
        }

        //create vendor product
        final VendorProduct vendorProduct = new VendorProduct(vendor, model, deviceType);

        final boolean nbarCapable = false;
        final boolean netflowCollectorCapable = true;
        final boolean mediatraceCapable = false;
        final boolean extendedTraceRouteCapable = false;
        final IpSlaCommandType ipSlaType = IpSlaCommandType.UNSUPPORTED;
        final boolean hqfSupportDetected = false;
        final boolean nbar2Capable = false;

        final boolean flexibleNetflowCapable = false;
        final boolean perfmonCapable = false;
        final boolean avcCapable = false;
        final boolean unifiedPerfmonCapable = false;
        final FnfConfigType fnfSupportedDeviceType = FnfConfigType.defaultType();

        return new DeviceInfo(deviceSerial, managementIpAddress, clientIp, systemName, systemLocation, systemDescription,
                osVersion, vendorProduct, nbarCapable, netflowCollectorCapable, mediatraceCapable,
                extendedTraceRouteCapable, ipSlaType, hqfSupportDetected, nbar2Capable, flexibleNetflowCapable,
                perfmonCapable, avcCapable, unifiedPerfmonCapable, fnfSupportedDeviceType);

    }

    /**
     * Picks the first vendor name when the model contains any entry of CISCO_MODELS and the second
     * otherwise. For example, "vEdge-1000" contains neither substring and gets the second vendor.
     */
    private static Vendor getVendorByModel(String model) {
        return CISCO_MODELS.parallelStream().anyMatch(model::contains) ? DynamicVendorMap.getVendor("Cisco") : DynamicVendorMap.getVendor("Viptela");
    }
}
