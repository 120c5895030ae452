package com.melritix.lanet.server.core.configmanager;

import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.text.Stringer;
import com.melritix.commons.text.stringers.EnumStringer;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MiscMibPollingItem;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.stringers.Ipv4AddressStringer;
import com.melritix.lanet.commons.core.netflow.fnf.templates.FnfConfigType;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.core.snmp.SnmpType;
import com.melritix.lanet.commons.device.vendor.TechnologyType;
import com.melritix.lanet.commons.device.vendor.os.BaseOS;
import com.melritix.lanet.commons.device.vendor.os.OS;
import com.melritix.lanet.commons.device.vendor.product.VendorProduct;
import com.melritix.lanet.commons.device.vendor.technology.Technology;
import com.melritix.lanet.commons.device.vendor.technology.TechnologyPropNodeUtils;
import com.melritix.lanet.commons.domain.IpSlaCommandType;
import com.melritix.lanet.commons.domain.NetflowPollingType;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.IfNodeForVirtualDeviceDto;
import com.melritix.lanet.server.device.vendor.os.OsPropNodeUtils;
import com.melritix.lanet.server.device.vendor.product.VendorProductPropNodeUtils;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static helpers that map device info and settings to a PropNode tree under "devices/<serial>",
 * plus "genericNetworkObjects" and "miscMibPolling/<serial>" at the root. Null arguments throw
 * IllegalArgumentException before any store access. Every other failure is rethrown as
 * PropNodeStoreException.
 */
public final class ConfigPropNodeUtils {

    private final static Logger LOGGER = LogManager.getLogger();

    private static final Stringer<IpSlaCommandType> IPSLA_COMMAND_TYPE_STRINGER = new EnumStringer<>(IpSlaCommandType.class);
    private static final Stringer<FnfConfigType> FNF_CONFIG_TYPE_STRINGER = new EnumStringer<>(FnfConfigType.class);
    private static final Stringer<NetflowPollingType> NETFLOW_POLLING_TYPE = new EnumStringer<>(NetflowPollingType.class);

    private static final Stringer<Ipv4Address> IPV4_ADDRESS_STRINGER = new Ipv4AddressStringer();

    public static void removeGenericNetworkObject(PropNode root, GenericNetworkObjectId gnoId) throws PropNodeStoreException {
        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }
        if (gnoId == null) {
            throw new IllegalArgumentException("gnoId is null");
        }

        try {
            // The entry is keyed by the UUID's string form. A missing "genericNetworkObjects" node
            // or any other error surfaces as PropNodeStoreException.
            root.getChild("genericNetworkObjects").removeChild(gnoId.getUuid().toString());
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    /**
     * The device node and its "deviceInfo" child must exist, and so must "address" on the device
     * node. All other fields fall back to defaults when absent.
     */
    public static DeviceInfo getDeviceInfo(PropNode root, DeviceSerial serial) throws PropNodeStoreException {
        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }
        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }

        try {
            PropNode device = root.getChild("devices").getChild(serial.getSerialString());
            PropNode infoNode = device.getChild("deviceInfo");
            // The address is read from the device node itself, not from deviceInfo. setDeviceInfo
            // never writes it, so it cannot change through this class.
            Ipv4Address address = IPV4_ADDRESS_STRINGER.fromString(device.getString("address"));

            String systemName = "";
            String systemLocation = "";
            String systemDescription = "";

            // all of those values can be empty so manage inexisting string
            if (infoNode.hasString("systemName")) {
                systemName = infoNode.getString("systemName");
            }
            if (infoNode.hasString("systemLocation")) {
                systemLocation = infoNode.getString("systemLocation");
            }
            if (infoNode.hasString("systemDescription")) {
                systemDescription = infoNode.getString("systemDescription");
            }

            // The vendor has to be resolved before the OS, because OS parsing takes the vendor.
            // Without a stored vendorProduct, parsing runs against UNKNOWN_VENDOR's vendor.
            VendorProduct vendorProduct = VendorProduct.UNKNOWN_VENDOR;
            if (infoNode.hasChild("vendorProduct")) {
                vendorProduct = VendorProductPropNodeUtils.getVendorProduct(serial, infoNode.getChild("vendorProduct"));
            }

            OS osVersion = new BaseOS();
            if (infoNode.hasChild("osVersion")) {
                osVersion = OsPropNodeUtils.getOS(infoNode.getChild("osVersion"), vendorProduct.getVendor());
            }

            // A missing ipSlaType falls back to UNSUPPORTED. Unlike fnfConfigType below, an
            // unreadable value is not caught here, so the whole read fails.
            IpSlaCommandType ipSlaType = IPSLA_COMMAND_TYPE_STRINGER.fromString(infoNode.getString("ipSlaType", IpSlaCommandType.UNSUPPORTED.name()));
            FnfConfigType fnfConfigType = FnfConfigType.defaultType();
            if (infoNode.hasString("fnfConfigType")) {
                try {
                    fnfConfigType = FNF_CONFIG_TYPE_STRINGER.fromString(infoNode.getString("fnfConfigType"));
                } catch (ConversionException ce) {
                    // unreadable value: keep the default type
                }
            }
            // netflowCollectorCapable defaults to true when absent. Every other capability flag
            // defaults to false.
            boolean netflowCollectorCapable = infoNode.getBoolean("netflowCollectorCapable", true);
            boolean mediatraceCapable = infoNode.getBoolean("mediatraceCapable", false);
            boolean nbarCapable = infoNode.getBoolean("nbarCapable", false);
            boolean extendedTraceRouteCapable = infoNode.getBoolean("extendedTraceRouteCapable", false);
            boolean hqfSupportDetected = infoNode.getBoolean("hqfSupportDetected", false);
            boolean nbar2Capable = infoNode.getBoolean("nbar2Capable", false);
            boolean flexibleNetflowCapable = infoNode.getBoolean("flexibleNetflowCapable", false);
            boolean perfmonCapable = infoNode.getBoolean("perfmonCapable", false);
            boolean avcCapable = infoNode.getBoolean("avcCapable", false);
            boolean unifiedPerfmonCapable = infoNode.getBoolean("unifiedPerfmonCapable", false);


            // Fields this reader never reads, such as hostName and clientIp, are not restored
            // here.
            return new DeviceInfo(serial, address, null, systemName, systemLocation,
                    systemDescription, osVersion, vendorProduct, nbarCapable, netflowCollectorCapable,
                    mediatraceCapable, extendedTraceRouteCapable, ipSlaType, hqfSupportDetected,
                    nbar2Capable, flexibleNetflowCapable, perfmonCapable, avcCapable, unifiedPerfmonCapable, fnfConfigType);
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    /**
     * Serial and address identify the device and must match what is stored. Any other field in
     * deviceInfo is overwritten.
     */
    public static void setDeviceInfo(PropNode root, DeviceSerial serial, DeviceInfo deviceInfo) throws PropNodeStoreException {
        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }
        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }
        if (deviceInfo == null) {
            throw new IllegalArgumentException("deviceInfo is null");
        }
        // This check sits outside the try, so its exception reaches the caller without being
        // wrapped.
        if (!serial.equals(deviceInfo.getSerial())) {
            throw new PropNodeStoreException("can't change device serial");
        }

        try {
            PropNode device = root.getChild("devices").getChild(serial.getSerialString());
            // The comparison is on string form, so the stored address text must equal what the
            // stringer produces for deviceInfo's address.
            if (!device.getString("address").equals(IPV4_ADDRESS_STRINGER.toString(deviceInfo.getAddress()))) {
                throw new PropNodeStoreException("can't change device address");
            }

            // The whole deviceInfo subtree is replaced. A key not written below, such as clientIp
            // when it is null, will be absent afterwards.
            PropNode infoNode = device.addOrReplaceChild("deviceInfo");
            infoNode.putString("systemName", deviceInfo.getSystemName());
            infoNode.putString("systemLocation", deviceInfo.getSystemLocation());
            infoNode.putString("systemDescription", deviceInfo.getSystemDescription());
            infoNode.putString("hostName", deviceInfo.getHostName());

            Ipv4Address clientIp = deviceInfo.getClientIp();
            if (clientIp != null) {
                infoNode.putString("clientIp", IPV4_ADDRESS_STRINGER.toString(clientIp));
            }

            // The vendor product is written before the OS, matching the order getDeviceInfo reads
            // them in.
            PropNode vendorProduct = infoNode.addChild("vendorProduct");
            VendorProductPropNodeUtils.setVendorProduct(deviceInfo.getVendorProduct(), vendorProduct);

            PropNode osNode = infoNode.addChild("osVersion");
            OsPropNodeUtils.setOS(deviceInfo.getIosVersion(), osNode);

            infoNode.putString("ipSlaType", IPSLA_COMMAND_TYPE_STRINGER.toString(deviceInfo.getIpSlaType()));
            infoNode.putString("fnfConfigType", FNF_CONFIG_TYPE_STRINGER.toString(deviceInfo.getFnfConfigType()));
            infoNode.putBoolean("nbarCapable", deviceInfo.isNbarCapable());
            infoNode.putBoolean("extendedTraceRouteCapable", deviceInfo.isExtendedTraceRouteCapable());
            infoNode.putBoolean("netflowCollectorCapable", deviceInfo.isNetflowCollectorCapable());
            infoNode.putBoolean("mediatraceCapable", deviceInfo.isMediatraceCapable());
            infoNode.putBoolean("hqfSupportDetected", deviceInfo.isHqfSupportDetected());
            infoNode.putBoolean("nbar2Capable", deviceInfo.isNbar2Capable());
            infoNode.putBoolean("flexibleNetflowCapable", deviceInfo.isFlexibleNetflowCapable());
            infoNode.putBoolean("perfmonCapable", deviceInfo.isPerfmonCapable());
            infoNode.putBoolean("avcCapable", deviceInfo.isAvcCapable());
            infoNode.putBoolean("unifiedPerfmonCapable", deviceInfo.isUnifiedPerfmonCapable());

        } catch (PropNodeStoreException pnse) {
            // Rethrown as is, so the serial and address messages are not wrapped again by the
            // generic catch below.
            throw pnse;
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    /**
     * enablePoll, pollInterval and the "selectedInterfaceNames" child are required. VLANs,
     * technologies, manual interfaces and misc MIB items are optional and come back empty when
     * missing.
     */
    public static DeviceSettings getDeviceSettings(PropNode root, DeviceSerial serial) throws PropNodeStoreException {
        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }
        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }

        try {
            PropNode device = root.getChild("devices").getChild(serial.getSerialString());
            PropNode settingsNode = device.getChild("deviceSettings");
            boolean enablePoll = settingsNode.getBoolean("enablePoll");
            long pollInterval = settingsNode.getLong("pollInterval");
            boolean enableQosPoll = settingsNode.getBoolean("enableQosPoll", true);
            boolean enableNetflowPoll = settingsNode.getBoolean("enableNetflowPoll", false);
            boolean enableIpslaPoll = settingsNode.getBoolean("enableIpslaPoll", false);
            boolean enableLanPoll = settingsNode.getBoolean("enableLanPoll", false);
            boolean isVirtualDevice = settingsNode.getBoolean("isVirtualDevice", false);
            boolean isLiveSensor = settingsNode.getBoolean("isLiveSensor", false);
            // analyticsNode may be null when it was never stored.
            String analyticsNode = settingsNode.getString("analyticsNode", null);
            // setDeviceSettings stores a null probe address as an empty string. Only a properly
            // formatted string is parsed, so anything else gives null.
            String probeAddressString = settingsNode.getString("probeAddress", "");
            Ipv4Address probeAddress = null;
            if (Ipv4Address.checkIsFormatted(probeAddressString)) {
                probeAddress = IPV4_ADDRESS_STRINGER.fromString(probeAddressString);
            }

            PropNode interfaceNamesNode = device.getChild("selectedInterfaceNames");
            // Interface names are stored as child node names. They are copied into a mutable set.
            Set<String> interfaceNames = new HashSet<>(interfaceNamesNode.getChildNames());

            Set<Integer> vlanIndexes = new HashSet<>();
            if (device.hasChild("selectedVlanIndexes")) {
                PropNode vlanNamesNode = device.getChild("selectedVlanIndexes");
                // VLAN indexes are stored as decimal child names. A non-numeric name is logged and
                // skipped, not fatal.
                for (String indexString : vlanNamesNode.getChildNames()) {
                    try {
                        vlanIndexes.add(Integer.parseInt(indexString));
                    } catch (NumberFormatException e) {
                        LOGGER.error("", e);
                    }
                }
            }

            Map<TechnologyType, Technology> technologies = new HashMap<>();
            if (device.hasChild("technologies")) {
                PropNode technologiesPropNode = device.getChild("technologies");
                technologies = TechnologyPropNodeUtils.getTechnologyMap(technologiesPropNode);
            }

            // The map is keyed by child name, which setDeviceSettings takes from the map key.
            Map<String, IfNodeForVirtualDeviceDto> manualIfNodeDtoMap = new HashMap<>();
            if (device.hasChild("manualIfNodeDtoMap")) {
                PropNode aManualIfIndexMap = device.getChild("manualIfNodeDtoMap");
                Set<String> ifIndexNames = aManualIfIndexMap.getChildNames();
                for (String ifIndexName : ifIndexNames) {
                    if (aManualIfIndexMap.hasChild(ifIndexName)) {
                        PropNode aManualIfProps = aManualIfIndexMap.getChild(ifIndexName);
                        String name = aManualIfProps.getString("name", "");
                        String abbreviatedName = aManualIfProps.getString("abbreviatedName", "");
                        String description = aManualIfProps.getString("description", "");
                        Integer ifIndex = Integer.valueOf(aManualIfIndexMap.getChild(ifIndexName).getInt("ifIndex", null));
                        String ipAddress = aManualIfProps.getString("ipAddress", "");
                        String subnetMask = aManualIfProps.getString("subnetMask", "");
                        IfNodeForVirtualDeviceDto ifDto = new IfNodeForVirtualDeviceDto(name, abbreviatedName, ifIndex, ipAddress, subnetMask, description);
                        manualIfNodeDtoMap.put(ifIndexName, ifDto);
                    }
                }
            }

            // Misc MIB polling lives under the root, not the device node, keyed by serial. Each
            // child's name is its OID in text form.
            ImmutableSetBuilder<MiscMibPollingItem> miscPollingItems = new ImmutableSetBuilder<>();
            if (root.hasChild("miscMibPolling")) {
                PropNode miscNode = root.getChild("miscMibPolling");
                if (miscNode.hasChild(serial.getSerialString())) {
                    PropNode deviceMiscPollingNode = miscNode.getChild(serial.getSerialString());
                    for (PropNode miscOidNode : deviceMiscPollingNode) {
                        String oidString = miscOidNode.getName();
                        // An entry missing "name" or "units" is skipped silently.
                        if (miscOidNode.hasString("name") && miscOidNode.hasString("units")) {
                            // Only an unparsable OID is caught and skipped. An unknown type makes
                            // SnmpType.valueOf throw IllegalArgumentException, which escapes this
                            // catch and fails the whole read.
                            try {
                                Oid oid = Oid.parse(oidString);
                                MiscMibPollingItem item = new MiscMibPollingItem(oid,
                                        miscOidNode.getString("name"),
                                        miscOidNode.getString("units"),
                                        miscOidNode.getString("type"),
                                        SnmpType.valueOf(miscOidNode.getString("type").toUpperCase()),
                                        MiscMibPollingItem.GenericPollingCategory.MISCELLANEOUS);
                                miscPollingItems.add(item);
                            } catch (ParseException pe) {
                                LOGGER.warn("failed to parse oid: " + oidString);
                            }
                        }
                    }
                }
            }

            boolean enableAdjacencyPoll = settingsNode.getBoolean("enableAdjacencyPoll", false);

            // The misc polling flag is not stored. It is true exactly when at least one misc MIB
            // item was read.
            return new DeviceSettings(interfaceNames, vlanIndexes, pollInterval,
                    enablePoll, enableQosPoll, enableNetflowPoll, enableIpslaPoll, enableLanPoll,
                    miscPollingItems.size() > 0,
                    enableAdjacencyPoll,
                    enableAdjacencyPoll,
                    enableAdjacencyPoll,
                    enableAdjacencyPoll,
                    isVirtualDevice, isLiveSensor, probeAddress, miscPollingItems, technologies, manualIfNodeDtoMap, analyticsNode);

        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    /**
     * The deviceSettings subtree is replaced as a whole. Interface names, VLAN indexes, manual
     * interfaces and technologies are written as separate children of the device node.
     */
    public static void setDeviceSettings(PropNode root, DeviceSerial serial, DeviceSettings settings) throws PropNodeStoreException {
        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }
        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }
        if (settings == null) {
            throw new IllegalArgumentException("settings is null");
        }

        try {
            PropNode device = root.getChild("devices").getChild(serial.getSerialString());
            PropNode settingsNode = device.addOrReplaceChild("deviceSettings");
            settingsNode.putBoolean("enablePoll", settings.isEnablePoll());
            settingsNode.putLong("pollInterval", settings.getPollInterval());
            settingsNode.putString("netflowPollingType", NETFLOW_POLLING_TYPE.toString(settings.getNetflowPollingType()));
            settingsNode.putBoolean("enableInterfacePoll", settings.isEnableInterfacePoll());
            settingsNode.putBoolean("enableQosPoll", settings.isEnableQosPoll());
            settingsNode.putBoolean("enableNetflowPoll", settings.isEnableNetflowPoll());
            settingsNode.putBoolean("enableIpslaPoll", settings.isEnableIpslaPoll());
            settingsNode.putBoolean("enableLanPoll", settings.isEnableLanPoll());
            settingsNode.putBoolean("enableAdjacencyPoll", settings.isEnableAdjacencyPoll());
            settingsNode.putBoolean("isVirtualDevice", settings.isVirtualDevice());
            settingsNode.putBoolean("isLiveSensor", settings.isLiveSensor());
            // A null probe address is stored as an empty string, which getDeviceSettings reads
            // back as null.
            String probeAddressString = settings.getProbeAddress() != null ? IPV4_ADDRESS_STRINGER.toString(settings.getProbeAddress()) : "";
            settingsNode.putString("probeAddress", probeAddressString);
            settingsNode.putString("analyticsNode", settings.getAnalyticsNode());

            // The child is created even when the selection is null, because getDeviceSettings
            // requires "selectedInterfaceNames" to exist.
            PropNode interfaceNamesNode = device.addChild("selectedInterfaceNames");
            if (settings.getSelectedInterfaceNames() != null) {
                for (String name : settings.getSelectedInterfaceNames()) {
                    interfaceNamesNode.addChild(name);
                }
            }

            PropNode selectedVlanNamesNode = device.addChild("selectedVlanIndexes");
            if (settings.getSelectedVlanIndexes() != null) {
                for (Integer index : settings.getSelectedVlanIndexes()) {
                    // Each index becomes a decimal child name, the form getDeviceSettings parses
                    // with Integer.parseInt. For example, 10 becomes "10".
                    selectedVlanNamesNode.addChild(String.valueOf(index));
                }
            }

            Map<String, IfNodeForVirtualDeviceDto> manualIfNodeDtoMap = settings.getManualIfNodeDtoMap();
            // The node is written only for a non-empty map. The reader then falls back to an empty
            // map through its hasChild check.
            if (manualIfNodeDtoMap != null && !manualIfNodeDtoMap.isEmpty()) {
                PropNode manualIfNodeDtoMapProp = device.addChild("manualIfNodeDtoMap");
                for (Map.Entry<String, IfNodeForVirtualDeviceDto> ifNameToIfDto
                        : manualIfNodeDtoMap.entrySet()) {
                    String interfaceName = ifNameToIfDto.getKey();
                    IfNodeForVirtualDeviceDto ifDto = ifNameToIfDto.getValue();
                    // Duplicate keys cannot occur in a Map. addOrReplaceChild still keeps exactly
                    // one child per interface name.
                    PropNode anInterface = manualIfNodeDtoMapProp.addOrReplaceChild(interfaceName);
                    anInterface.putString("name", ifDto.getName());
                    anInterface.putString("abbreviatedName", ifDto.getAbbreviatedName());
                    anInterface.putString("description", ifDto.getDescription());
                    anInterface.putInt("ifIndex", ifDto.getIfIndex());
                    anInterface.putString("ipAddress", ifDto.getIpAddress());
                    anInterface.putString("subnetMask", ifDto.getSubnetMask());
                }
            }

            PropNode technologiesProp = device.addChild("technologies");
            if (settings.getTechnologies() != null) {
                Map<TechnologyType, Technology> technologies = settings.getTechnologies();
                TechnologyPropNodeUtils.setTechnologyMap(technologiesProp, technologies);
            }
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

}
