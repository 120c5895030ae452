package com.melritix.lanet.server.core.discoverymanager.netferret;

import static com.melritix.commons.util.ValidationUtils.checkNull;
import static org.apache.commons.lang.StringUtils.isBlank;

import com.melritix.commons.ex.ParseException;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.connectioninfo.ConnectionInfo;
import com.melritix.lanet.commons.core.discovery.model.DeviceInfoModel;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.discovery.model.DeviceProcessState;
import com.melritix.lanet.commons.core.discovery.model.SnmpProperties;
import com.melritix.lanet.commons.core.snmp.DefaultSnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettings;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettingsSpecUtils;
import com.melritix.lanet.commons.core.snmp.SnmpCredentialType;
import com.melritix.lanet.commons.core.snmp.UnspecifiedSnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.device.vendor.Vendor;
import com.melritix.lanet.commons.device.vendor.os.OS;
import com.melritix.lanet.commons.device.vendor.product.VendorProduct;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.domain.device.DeviceType;
import com.melritix.lanet.commons.domain.device.InterfaceInfoV3;
import com.melritix.lanet.commons.domain.device.InterfaceType;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfigurationUtil;
import com.melritix.lanet.commons.domain.device.layer2.model.Vlan;
import com.melritix.lanet.commons.monitormodel.ImmutableInterfaceNode;
import com.melritix.lanet.server.core.devicediscovery.DiscoveryManagerUtils;
import com.melritix.lanet.server.core.vendorfactory.interfaceNameFormatters.CustomInterfaceNameFormatter;
import com.melritix.lanet.server.core.vendorfactory.interfaceNameFormatters.CustomInterfaceNameFormatterFactory;
import com.logikos.discovery.factory.AtiEntityOrder;
import com.logikos.discovery.factory.AtiFactoryShipment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.smi.OID;

/**
 * The Class BasicShipmentParser.
 */
public class BasicShipmentParser
{
    /** The Constant LOGGER. */
    private static final Logger LOGGER = LogManager.getLogger();

    /** The Constant INVALID_SNMP_INDEX. */
    private static final int INVALID_SNMP_INDEX = 0;

    /** The Constant INVALID_OVERINDEX. */
    private static final int INVALID_OVERINDEX = 0;

    /** The Constant INVALID_IFINDEX. */
    private static final int INVALID_IFINDEX = 0;

    /** The interface ip address parser. */
    private final InterfaceIpAddressParser interfaceIpAddressParser;

    /** The vlan parser. */
    private final VlanParser vlanParser;

    /**
     * Instantiates a new basic shipment parser.
     */
    public BasicShipmentParser()
    {
        interfaceIpAddressParser = new InterfaceIpAddressParser();
        vlanParser = new VlanParser();
    }

    /**
     * Parse shipment to device model.
     *
     * @param shipment the shipment
     * @param previousDeviceModels the previous device models
     * @param sysObjIdsToGenerateDeviceSerial sys obj ids to generate device serial
     * @return the device model
     */
    public DeviceModel parseShipmentToDeviceModel(final AtiFactoryShipment shipment,
            final List<DeviceModel> previousDeviceModels,
            final Set<String> sysObjIdsToGenerateDeviceSerial) throws IllegalArgumentException
    {
        // Returns null when the shipment is not a basic node, or lacks an address, Node entity,
        // discovery IP or SNMP credentials. It also returns null when a new device yields no
        // connection info. A device without usable interfaces gets a minimal model instead.
        checkNull(shipment);
        checkNull(sysObjIdsToGenerateDeviceSerial);

        // The type match is exact and case-sensitive.
        if (!shipment.type().equals("basicNode"))
        { // Only basic nodes are parsed here.
            LOGGER.warn(String.format("Skipping shipment of type %s", shipment.type()));
            return null;
        }
        final String deviceIpAddress = shipment.getNode();
        if (isBlank(deviceIpAddress))
        {
            LOGGER.warn("shipment.getNode() returned an empty string. Skipping.");
            return null;
        }
        final Hashtable<String, Hashtable<String, AtiEntityOrder>> entityOrders = shipment.entityOrders();

        if (entityOrders == null || entityOrders.isEmpty())
        {
            LOGGER.warn("Skipping shipment with null or empty entityOrders map for the shipment '" + deviceIpAddress
                    + "'");
            return null;
        }

        final Hashtable<String, AtiEntityOrder> nodeEntityOrderMap = entityOrders.get("Node");
        if (nodeEntityOrderMap == null || nodeEntityOrderMap.isEmpty())
        {
            LOGGER.warn("Skipping shipment with null or empty nodeEntityOrderMap for the shipment '" + deviceIpAddress
                    + "'");
            return null;
        }
        AtiEntityOrder shipmentNodeEntity = null;
        // Hashtable forbids null values, so this takes the first entry in iteration order. When
        // several Node entries exist, which one is used is unspecified.
        for (final Map.Entry<String, AtiEntityOrder> currentEntry : nodeEntityOrderMap.entrySet())
        {
            shipmentNodeEntity = currentEntry.getValue();
            if (shipmentNodeEntity != null)
            {
                LOGGER.info("Parsing node entity from '" + currentEntry.getKey() + "' for node shipment '"
                        + deviceIpAddress + "'");
                break;
            }
        }
        if (shipmentNodeEntity == null)
        {
            LOGGER.warn("Skipping shipment, no node entity found");
            return null;
        }
        Hashtable<String, AtiEntityOrder> deviceSerialInfo = entityOrders.get("NX_DeviceSerialObject");
        if (deviceSerialInfo == null)
        { // The shipment may not contain a device serial entity order.
            // An empty table makes the "deviceSerialKey" lookups return null, so serials come from
            // other sources.
            deviceSerialInfo = new Hashtable<>();
        }

        // Get the previous device model. This will be used for setting settings later...
        DeviceModel previousDeviceModel = null;
        // previousDeviceModels may be null, which means there is no previous model.
        if (previousDeviceModels != null)
        {
            if (previousDeviceModels.size() == 1)
            { // Only one previous device model, use it
                // With exactly one previous model it is used without checking serial or address.
                previousDeviceModel = previousDeviceModels.stream().findFirst().orElse(null);
            }
            else
            { // Multiple previous device models: find the correct previous device model
                final Ipv4Address deviceAddress =
                        NetFerretParsingUtils.extractIpv4AddressOrNull(shipmentNodeEntity, "z_discoveryIP");
                if (deviceAddress == null)
                {
                    LOGGER.warn("Skipping shipment with no ip address");
                    return null;
                }
                final String sysObjectOid =
                        NetFerretParsingUtils.extractStringOrNull(shipmentNodeEntity, "sysObjectID");
                // isCiscoModel is false here, so the node's "serial" attribute is consulted for
                // every vendor when matching. The serial stored in the new model is derived in
                // buildDeviceInfoModel instead.
                final DeviceSerial deviceSerial =
                        new DeviceSerial(extractDeviceSerialString(sysObjIdsToGenerateDeviceSerial, sysObjectOid,
                                shipmentNodeEntity, deviceSerialInfo.get("deviceSerialKey"), deviceAddress, false));

                previousDeviceModel =
                        previousDeviceModels.stream().filter(previousModel -> previousModel.getDeviceInfoModel()
                                .getSerial().equals(deviceSerial)).findFirst().orElse(null);
                // The address is only used when no previous model has a matching serial. The first
                // match in list order wins in both cases.
                if (previousDeviceModel == null)
                { // No serial match, fall back to matching by IP address
                    previousDeviceModel =
                            previousDeviceModels.stream()
                                    .filter(previousModel -> previousModel.getDeviceInfoModel().getDeviceInfo()
                                            .getAddress().equals(deviceAddress)).findFirst().orElse(null);
                }
            }
        }

        DeviceInfoModel deviceInfoModel =
                buildDeviceInfoModel(sysObjIdsToGenerateDeviceSerial, shipmentNodeEntity,
                        deviceSerialInfo.get("deviceSerialKey"), previousDeviceModel);
        if (deviceInfoModel == null)
        {
            LOGGER.warn("Unable to create the base device info model for '" + deviceIpAddress + "'");
            return null;
        }

        // incoming ip address info
        final Map<Integer, ImmutableInterfaceIpAddressProperties> ipStackInterfaceMap = new HashMap<>();
        final Hashtable<String, AtiEntityOrder> ipStackEntityTable = entityOrders.get("IPStack");
        // A missing VirtualIPStack table is treated as empty.
        Hashtable<String, AtiEntityOrder> virtualIpStackEntityTable = entityOrders.getOrDefault("VirtualIPStack",
                new Hashtable<>());
        final Set<Ipv4Address> virtualIps = new HashSet<>();
        for (AtiEntityOrder virtualIpStackEntity : virtualIpStackEntityTable.values())
        {
            final Ipv4Address virtualIp =
                    NetFerretParsingUtils.extractIpv4AddressOrNull(virtualIpStackEntity, "address");
            if (virtualIp != null)
            {
                virtualIps.add(virtualIp);
            }
        }
        // Virtual IPs are collected even when IPStack is missing, because the manual overrides
        // applied below also use them to set the virtual flag.
        if (ipStackEntityTable == null)
        {
            LOGGER.warn("ipStackEntityTable was null");
        }
        else
        {
            Hashtable<String, AtiEntityOrder> ipTableEntityTable = entityOrders.get("NX_IpTableObject");
            if (ipTableEntityTable == null)
            {
                ipTableEntityTable = new Hashtable<>();
            }
            // For Viptela devices, the IP address & subnet mask of each interface are extracted from the
            // custom "NX_ViptelaIntfIP" entity order. For other vendors, the InterfaceIpAddressParser extracts
            // them from the "IPStack" entity orders.
            if (deviceInfoModel.getVendorProduct().getVendor().getVendorName().equalsIgnoreCase("Viptela"))
            {
                // This path is reached only when the IPStack table exists, although its contents
                // are not read for Viptela devices.
                final Hashtable<String, AtiEntityOrder> viptelaIntfIPEntityTable = entityOrders.get("NX_ViptelaIntfIP");
                if (viptelaIntfIPEntityTable == null)
                {
                    LOGGER.warn("viptelaIntfIPEntityTable was null");
                }
                else
                {
                    for (final AtiEntityOrder intfIPEntity : viptelaIntfIPEntityTable.values())
                    {
                        final int viptelaIfIndex = NetFerretParsingUtils.extractIntOrDefault(intfIPEntity, "ifIndex", 0);
                        final Ipv4Address viptelaIntfIP =
                                NetFerretParsingUtils.extractIpv4AddressOrNull(intfIPEntity, "ifAddress");
                        final Ipv4Address viptelaNetMask =
                                NetFerretParsingUtils.extractIpv4AddressOrNull(intfIPEntity, "netMask");
                        // Entries with ifIndex 0 or a missing address or mask are dropped. A later
                        // entry with the same ifIndex replaces an earlier one, and the order
                        // depends on Hashtable iteration.
                        if (viptelaIfIndex != 0 && viptelaIntfIP != null && viptelaNetMask != null)
                        {
                            ipStackInterfaceMap.put(viptelaIfIndex, new ImmutableInterfaceIpAddressProperties(
                                    viptelaIfIndex, viptelaIntfIP, viptelaNetMask, virtualIps.contains(viptelaIntfIP)));
                        }
                    }
                }
            }
            else
            {
                // The parser also receives the virtual IP entries and the NX_IpTableObject table,
                // which is empty when absent.
                ipStackInterfaceMap.putAll(interfaceIpAddressParser.parse(ipStackEntityTable.values(),
                        virtualIpStackEntityTable.values(), ipTableEntityTable));
            }
        }

        // Some network settings may have been modified or added manually by the user.
        // We should make sure that these settings persist across discoveries.
        ipStackInterfaceMap.putAll(getOverriddenInterfaceIpAddresses(previousDeviceModel, virtualIps,
                deviceInfoModel.getSystemName()));

        Set<Integer> subInterfaceSet = new HashSet<>();
        Set<Integer> subInterfaceParentSet = new HashSet<>();
        final Set<Integer> trunkInterfaceSet = new HashSet<>();
        final Map<Integer, Integer> l2IfIndexToL3IfIndex = new HashMap<>();
        final Set<Integer> l2IndexList = new HashSet<>();

        // create list of interface objects
        final Hashtable<String, AtiEntityOrder> interfaceEntityTable = entityOrders.get("Interface");
        // This stays empty when the Interface table is missing, which leads to the minimal model
        // below.
        List<ImmutableInterfaceNode> interfaceNodes = new ArrayList<>();
        if (interfaceEntityTable == null)
        {
            LOGGER.warn("Interface entity table was null");
        }
        else
        {
            // Collect the known interface types by SNMP index, used to validate parent interfaces below.
            final Map<Integer, InterfaceType> snmpIndexToInterfaceTypeMap = new HashMap<>();
            for (final AtiEntityOrder interfaceEntity : interfaceEntityTable.values())
            {
                final int snmpIndex =
                        NetFerretParsingUtils.extractIntOrDefault(interfaceEntity, "snmpIndex", 0);
                final InterfaceType ifType = parseInterfaceType(interfaceEntity);
                // Interfaces with snmpIndex 0 or an UNKNOWN type are left out, so they can never
                // qualify as a parent below.
                if (snmpIndex != 0 && ifType != InterfaceType.UNKNOWN)
                {
                    snmpIndexToInterfaceTypeMap.put(snmpIndex, parseInterfaceType(interfaceEntity));
                }
            }

            Hashtable<String, AtiEntityOrder> nbarInterfaceInfo = entityOrders.get("NX_NbarObject");
            if (nbarInterfaceInfo == null)
            {
                nbarInterfaceInfo = new Hashtable<>();
            }
            // The LAG and link aggregator tables may be null. Each use below checks for that.
            final Hashtable<String, AtiEntityOrder> lagInterfaceEntityTable = entityOrders.get("LagInterface");
            if (lagInterfaceEntityTable == null)
            {
                LOGGER.warn("lagInterfaceEntityTable was null");
            }
            final Hashtable<String, AtiEntityOrder> linkAggregatorEntityTable =
                    entityOrders.get("LinkAggregator");
            if (linkAggregatorEntityTable == null)
            {
                LOGGER.warn("linkAggregatorEntityTable was null");
            }
            for (final AtiEntityOrder interfaceEntity : interfaceEntityTable.values())
            {
                // The entity name must be a decimal integer. A non-numeric name throws
                // NumberFormatException, which is not caught here and ends the whole parse. The
                // node's own ifIndex is later read from the "snmpIndex" attribute, not from this
                // name.
                final int ifIndex = Integer.parseInt(interfaceEntity.name());

                // discard any obviously-invalid ifIndex values
                if (ifIndex != INVALID_IFINDEX)
                {
                    // NBAR data is keyed by the entity name, while the IP map is keyed by the
                    // "snmpIndex" attribute.
                    final AtiEntityOrder nxNbarEntityOrder = nbarInterfaceInfo.get(interfaceEntity.name());
                    final ImmutableInterfaceNode interfaceNode =
                            buildImmutableInterfaceNode(interfaceEntity, nxNbarEntityOrder, ipStackInterfaceMap,
                                    deviceInfoModel.getVendorProduct());

                    // Null here means the interface had no non-zero adminStatus.
                    if (interfaceNode == null)
                    {
                        LOGGER.warn(String.format("Ignoring invalid interface node %s in shipment",
                                interfaceEntity.name()));
                        continue;
                    }

                    interfaceNodes.add(interfaceNode);

                    // ****************************************************************************
                    // *********** from here, this code is all for sub-interface determination
                    // ****************************************************************************
                    final String overIndexes =
                            NetFerretParsingUtils.extractStringOrNull(interfaceEntity, "overIndexes");

                    // check mac addr present, we care whether it is null or not
                    final String interfaceMacAddress =
                            NetFerretParsingUtils.extractStringOrNull(interfaceEntity, "MAC");

                    // check bridge port index present, we care whether it is null or not
                    final String bridgePortIndex =
                            NetFerretParsingUtils.extractStringOrNull(interfaceEntity, "bpIndex");

                    final InterfaceType interfaceType = interfaceNode.getInterfaceType();

                    // ************************************************
                    // ********* here, we set up sub interface info *******
                    // if the interface has a primary over-index
                    // (e.g. a subinterface has some sort of parent interface)
                    // ************************************************
                    if (InterfaceConfigurationUtil.SUPPORTED_IF_TYPES.contains(interfaceType))
                    {
                        // A non-blank overIndexes list takes precedence. The single "overIndex"
                        // attribute is read only when the list is blank.
                        if (!StringUtils.isBlank(overIndexes))
                        {
                            // Elements are not trimmed. " 5" or an empty element from "1,,2" fails
                            // to parse and is logged and skipped.
                            final String[] overIndexesArray = overIndexes.split(",");
                            // we make this choice based on MAC
                            // Layer2 Interfaces have a mac!
                            if (interfaceMacAddress != null)
                            { // add the L2 interface indices to a list of ints to
                                // potentially stored in the "Layer2Interface" record
                                // once all vlans/sub-interfaces have been parsed
                                for (final String overIndexString : overIndexesArray)
                                {
                                    try
                                    {
                                        final int overIndexValue = Integer.parseInt(overIndexString);
                                        // Zero over-indexes are ignored.
                                        if (overIndexValue != 0)
                                        { // store this in the l2IndexList
                                            l2IndexList.add(overIndexValue);
                                        }
                                    }
                                    catch (final NumberFormatException e)
                                    {
                                        LOGGER.warn("Unable to parse over index " + overIndexString, e);
                                    }
                                }
                            }
                            // in this case, we have an l2vlan type interface.
                            // we use the interfaceType to make this determination
                            else if (InterfaceType.L2_VLAN.equals(interfaceType))
                            {
                                // this is a sub-interface
                                subInterfaceSet.add(interfaceNode.getIfIndex());

                                // this sub-interface may have multiple ifOverIndexes;
                                // each of them is a potential parent interface
                                for (final String overIndexString : overIndexesArray)
                                {
                                    // By this point the interface is already in subInterfaceSet,
                                    // even if none of these candidate parents qualifies.
                                    final int parentIfIndex;
                                    try
                                    {
                                        parentIfIndex = Integer.parseInt(overIndexString);
                                    }
                                    catch (final NumberFormatException e)
                                    {
                                        LOGGER.warn("Unable to parse l2vlan over index " + overIndexString, e);
                                        continue;
                                    }

                                    final InterfaceType snmpIndexToInterfaceType =
                                            snmpIndexToInterfaceTypeMap.get(parentIfIndex);

                                    // the incoming l2vlan's parent interface must exist and be of a type
                                    // that is supported by insight.
                                    if (parentIfIndex != INVALID_IFINDEX && snmpIndexToInterfaceType != null
                                            && InterfaceConfigurationUtil.SUPPORTED_IF_TYPES.contains(snmpIndexToInterfaceType))
                                    {
                                        subInterfaceParentSet.add(parentIfIndex);
                                        // When several overIndexes qualify, every one is added as
                                        // a parent, but this map keeps only the last one in list
                                        // order.
                                        l2IfIndexToL3IfIndex.put(interfaceNode.getIfIndex(), parentIfIndex);
                                    }
                                }
                            }
                        }
                        else
                        {
                            // only 1 ifOverIndex
                            final int parentIfIndex =
                                    NetFerretParsingUtils.extractIntOrDefault(interfaceEntity,
                                            "overIndex", INVALID_OVERINDEX);

                            final InterfaceType snmpIndexToInterfaceType =
                                    snmpIndexToInterfaceTypeMap.get(parentIfIndex);

                            // a parent must exist and be of a type that is supported by insight.
                            if (parentIfIndex != INVALID_IFINDEX && snmpIndexToInterfaceType != null
                                    && InterfaceConfigurationUtil.SUPPORTED_IF_TYPES.contains(snmpIndexToInterfaceType))
                            {
                                // we have a parent interface. We add the parent interface index
                                // to the subInterfaceParentSet and we add the sub interface index to
                                // the subInterfaceSet
                                subInterfaceParentSet.add(parentIfIndex);
                                subInterfaceSet.add(interfaceNode.getIfIndex());

                                // add the sub-interface to parent mapping
                                l2IfIndexToL3IfIndex.put(interfaceNode.getIfIndex(), parentIfIndex);
                            }
                            else
                            {
                                // no valid parent: we add all the l2 interfaces from the "LagInterface" entity order
                                if (lagInterfaceEntityTable != null)
                                {
                                    // With no valid single parent, every LAG and link aggregator
                                    // snmpIndex is added. Repeating this for several interfaces
                                    // adds nothing new because the target is a set.
                                    for (final AtiEntityOrder lagInterfaceEntity : lagInterfaceEntityTable.values())
                                    {
                                        final int lagInterfaceSnmpIndex =
                                                NetFerretParsingUtils.extractIntOrDefault(lagInterfaceEntity,
                                                        "snmpIndex", INVALID_SNMP_INDEX);
                                        if (lagInterfaceSnmpIndex != INVALID_SNMP_INDEX)
                                        { // store this in the l2IndexList
                                            l2IndexList.add(lagInterfaceSnmpIndex);
                                        }
                                    }
                                }

                                // and all the l2 interfaces from the "LinkAggregator" entity order
                                if (linkAggregatorEntityTable != null)
                                {
                                    for (final AtiEntityOrder linkAggregatorEntity : linkAggregatorEntityTable
                                            .values())
                                    {
                                        final int linkAggregatorSnmpIndex =
                                                NetFerretParsingUtils
                                                        .extractIntOrDefault(linkAggregatorEntity, "snmpIndex",
                                                                INVALID_SNMP_INDEX);
                                        if (linkAggregatorSnmpIndex != INVALID_SNMP_INDEX)
                                        { // store this in the l2IndexList
                                            l2IndexList.add(linkAggregatorSnmpIndex);
                                        }
                                    }
                                }
                            }
                        }
                        // if there is a bridge port and a mac address -- store this in the l2 indices list
                        // add the interface indexes if it is any non-zero value
                        final int l2IndexValue =
                                NetFerretParsingUtils.extractIntOrDefault(interfaceEntity, "snmpIndex",
                                        INVALID_SNMP_INDEX);
                        // The interface's own snmpIndex counts as layer 2 only when it is non-zero
                        // and both a bridge port index and a MAC are present.
                        if (l2IndexValue != INVALID_SNMP_INDEX && bridgePortIndex != null
                                && interfaceMacAddress != null)
                        { // store this info it should eventually have matching entries in the
                            // Layer2Interface records
                            l2IndexList.add(l2IndexValue);
                        }
                    }
                }
            }
        }

        // A device with no selectable interfaces gets a minimal model with an error message.
        if (interfaceNodes.isEmpty())
        {
            // This return happens before the SNMP credential check, so a device without usable
            // interfaces yields this minimal model even when it has no credentials. It also skips
            // applyDeviceModelDefaults, and its second SnmpProperties flag is false rather than
            // true.
            DeviceModel deviceModel =
                    DeviceModel.buildModelToDiscover(new Ipv4Address(deviceIpAddress),
                            UnspecifiedSnmpConnectionSettingsSpec.getInstance(), null, null);

            String errorMessage =
                    "Device " + deviceInfoModel.getSystemName() + " with IP " + deviceIpAddress
                            + " has no selectable interfaces.";

            deviceModel.setErrorMessage(errorMessage);

            deviceModel
                    .setDeviceProperties(deviceModel.getDeviceProperties().withSnmpProperties(
                            new SnmpProperties(true, false)));

            LOGGER.warn(errorMessage);
            return deviceModel;
        }

        // ****************************************************************************
        // ***************************** Vlan Parsing *********************************
        // ****************************************************************************
        // -------------------------------------------------------
        // Parse the VLANs only for Cisco devices
        final Vendor vendor = deviceInfoModel.getVendorProduct().getVendor();
        List<Vlan> vlans = new ArrayList<>();
        if (vendor.getVendorName().equalsIgnoreCase("Cisco"))
        {
            final Hashtable<String, AtiEntityOrder> vlanEntityTable = entityOrders.get("VLAN");
            final Hashtable<String, AtiEntityOrder> vtpVlanTable = entityOrders.get("NX_VlanVtpObject");
            // Both tables are required. With either one missing, no VLANs are parsed for the
            // device.
            if (vlanEntityTable != null && vtpVlanTable != null)
            {
                // Collect the VLAN interface indices. For example: interface Vlan111 -> 111
                final Map<Integer, Integer> vlanIfIndexMap = new HashMap<>();
                if (interfaceEntityTable != null)
                {
                    for (final AtiEntityOrder interfaceEntity : interfaceEntityTable.values())
                    {
                        final int routedVlanId =
                                NetFerretParsingUtils.extractIntOrDefault(interfaceEntity, "routedVlanID", -1);

                        final int vlanIfIndex =
                                NetFerretParsingUtils.extractIntOrDefault(interfaceEntity, "snmpIndex", -1);

                        final int interfaceType =
                                NetFerretParsingUtils.extractIntOrZero(interfaceEntity, "ifType");

                        // -1 marks a missing routedVlanID or snmpIndex. Only PROPVIRTUAL
                        // interfaces count, so interface Vlan111 with snmpIndex 45 maps 111 to 45.
                        // A later interface with the same VLAN id replaces the earlier one.
                        if (routedVlanId != -1 && vlanIfIndex != -1
                                && interfaceType == InterfaceType.PROPVIRTUAL.getIndex())
                        {
                            vlanIfIndexMap.put(routedVlanId, vlanIfIndex);
                        }
                    }
                }

                // parse the VLANs
                for (final AtiEntityOrder vlanEntity : vlanEntityTable.values())
                {
                    final Vlan vlan = vlanParser.parse(vlanEntity, vtpVlanTable, vlanIfIndexMap, interfaceNodes);
                    if (vlan != null)
                    {
                        vlans.add(vlan);
                    }
                    else
                    {
                        LOGGER.info("Unable to parse VLAN from " + vlanEntity.name());
                    }
                }
            }
            else
            {
                LOGGER.info("No VLANs parsed, vlanEntityTable or vtpVlanTable was null");
            }
        }
        else
        {
            LOGGER.info("Non Cisco device found : Device - " + deviceInfoModel.getSystemName() + ", Vendor - "
                    + vendor.getVendorName() + ". So, not parsing its VLANs.");
        }

        // create vlan configuration objects
        InterfaceConfiguration interfaceConfiguration =
                InterfaceConfigurationCreator.createConfiguration(vendor,
                        interfaceNodes, vlans, subInterfaceSet, subInterfaceParentSet, trunkInterfaceSet,
                        l2IfIndexToL3IfIndex, l2IndexList);

        // create a list of supported interfaces
        Set<Integer> selectableInterfaceIndices =
                interfaceConfiguration.getSelectableInterfaceSet().stream()
                        .map(InterfaceInfoV3::getIfIndex).collect(Collectors.toSet());

        // The filter keeps the order of interfaceNodes, which follows Hashtable iteration of the
        // Interface table.
        List<ImmutableInterfaceNode> selectableInterfaceNodes =
                interfaceNodes.stream()
                        .filter(node -> selectableInterfaceIndices.contains(node.getIfIndex()))
                        .collect(Collectors.toList());

        final Set<String> autoSelectedInterfaceNames =
                DiscoveryManagerUtils.autoSelectOperationalInterfaces(selectableInterfaceNodes);

        // Parse the OS version now that the vendor is known.
        final Hashtable<String, AtiEntityOrder> osEntityTable = entityOrders.get("OS");
        if (osEntityTable == null || osEntityTable.isEmpty())
        {
            LOGGER.warn("osEntityTable was null or empty");
        }
        else if (osEntityTable.size() > 1)
        {
            LOGGER.warn("osEntityTable has more than one entry");
        }
        else
        {
            final AtiEntityOrder osEntity = osEntityTable.values().iterator().next();
            final OS parsedOs =
                    OsVersionParser.parse(osEntity, vendor, deviceInfoModel.getSystemDescription());
            // withOsVersion returns a new model, so it must be reassigned before being stored
            // below.
            deviceInfoModel = deviceInfoModel.withOsVersion(parsedOs);
        }

        final Hashtable<String, AtiEntityOrder> snmpCredentialEntityTable = entityOrders.get("SNMPCredential");
        final Ipv4Address shipmentIpAddress = deviceInfoModel.getAddress();
        Set<String> previouslySelectedInterfaces = null;
        if (snmpCredentialEntityTable == null || snmpCredentialEntityTable.isEmpty())
        {
            LOGGER.warn("snmpCredentialEntityTable was null or empty");
            // Returns null even though device info and interfaces were parsed. This check runs
            // only after the no-interface case above.
            return null;
        }
        else
        {
            DeviceModel discoveredDeviceModel = null;
            if (previousDeviceModel != null)
            { // Use the settings from the previous chassis
                // The previous model instance itself is reused and mutated below, so the caller's
                // element in previousDeviceModels ends up holding the new device info, interfaces,
                // settings and defaults.
                discoveredDeviceModel = previousDeviceModel;
                // Copied so that the retainAll below does not change the set held by the previous
                // model.
                previouslySelectedInterfaces =
                        new HashSet<>(previousDeviceModel.getPreviouslySelectedInterfaces());

                // Only credential-store settings are refreshed from the shipment. Any other
                // credential type keeps the previous model's settings unchanged.
                if (discoveredDeviceModel.getSnmpConnectionSettingsSpec().getType() == SnmpCredentialType.SNMP_CREDENTIALS_STORE)
                { // Update the SNMP info for this device if it's using a credentials profile
                    // Only the first credential entry in iteration order is used. If it yields no
                    // connection info, the previous spec is kept.
                    final AtiEntityOrder snmpCredentialEntity = snmpCredentialEntityTable.values().iterator().next();
                    final ConnectionInfo connectionInfo = SnmpCredentialParser.parse(shipmentIpAddress, snmpCredentialEntity);
                    if (connectionInfo != null)
                    {
                        final SnmpConnectionSettings snmpConnectionSettings = connectionInfo.getSnmpConnectionInfo().getSettings();
                        // The refreshed spec falls back to the Unspecified spec, whereas a new
                        // device falls back to the Default spec.
                        discoveredDeviceModel.setSnmpConnectionSettingsSpec(SnmpConnectionSettingsSpecUtils.convertConnectionSettingsToSpec(snmpConnectionSettings, UnspecifiedSnmpConnectionSettingsSpec.getInstance()));
                    }
                }
            }
            else
            {
                final AtiEntityOrder snmpCredentialEntity = snmpCredentialEntityTable.values().iterator().next();
                ConnectionInfo connectionInfo =
                        SnmpCredentialParser.parse(shipmentIpAddress, snmpCredentialEntity);

                // A new device cannot be modelled without connection info, so null is returned. A
                // matched previous model does not need it.
                if (connectionInfo == null)
                {
                    LOGGER.warn("Failed to build a device model as connectionInfo is null.");
                    return null;
                }

                SnmpConnectionSettingsSpec snmpConnectionSettingsSpec = SnmpConnectionSettingsSpecUtils.convertConnectionSettingsToSpec(connectionInfo.getSnmpConnectionInfo().getSettings(), DefaultSnmpConnectionSettingsSpec.getInstance());
                discoveredDeviceModel =
                        DeviceModel.buildModelToDiscover(shipmentIpAddress, snmpConnectionSettingsSpec, null, null);
            }

            discoveredDeviceModel.setDeviceInfoModel(deviceInfoModel);
            // Add interfaces and the selected interface names
            discoveredDeviceModel.setDeviceSettingsModel(discoveredDeviceModel.getDeviceSettingsModel().withInterfaceNodes(selectableInterfaceNodes));
            if (previouslySelectedInterfaces != null && !previouslySelectedInterfaces.isEmpty())
            {
                Set<String> interfaceNames = new HashSet<>();
                // Previous selections are matched against all parsed interface names, not only the
                // selectable ones.
                for (final ImmutableInterfaceNode interfaceName : interfaceNodes)
                {
                    interfaceNames.add(interfaceName.getName());
                }
                previouslySelectedInterfaces.retainAll(interfaceNames);
                // If none of the previous selections still exist, the auto-selected operational
                // interfaces are used instead.
                if (!previouslySelectedInterfaces.isEmpty())
                {
                    discoveredDeviceModel.setDeviceSettingsModel(discoveredDeviceModel.getDeviceSettingsModel().withSelectedInterfaceNames(previouslySelectedInterfaces));
                }
                else
                {
                    discoveredDeviceModel.setDeviceSettingsModel(discoveredDeviceModel.getDeviceSettingsModel().withSelectedInterfaceNames(autoSelectedInterfaceNames));
                }
            }
            else
            {
                discoveredDeviceModel.setDeviceSettingsModel(discoveredDeviceModel.getDeviceSettingsModel().withSelectedInterfaceNames(autoSelectedInterfaceNames));
            }
            discoveredDeviceModel.setDeviceSettingsModel(discoveredDeviceModel.getDeviceSettingsModel().withInterfaceConfiguration(interfaceConfiguration));
            final int hopValue = getHopValueFromNodeEntity(shipmentNodeEntity);
            discoveredDeviceModel.setDeviceProperties(discoveredDeviceModel.getDeviceProperties().withHopFromSeed(
                    hopValue));
            // Defaults are applied last, so a reused previous model always leaves here with
            // selected false, manageable true and state COMPLETED, whatever it held before.
            applyDeviceModelDefaults(discoveredDeviceModel);

            return discoveredDeviceModel;
        }
    }

    /**
     * If we have a previous device model, there will be settings that have been modified by the user
     * in the add or edit route wizard workflows. We need the device model to remember these overridden settings.
     *
     * @param previousDeviceModel the previous device model
     * @param virtualIps the virtual ip addresses
     * @param systemName the system name
     * @return the overridden ip address properties by interface index
     */
    private Map<Integer, ImmutableInterfaceIpAddressProperties> getOverriddenInterfaceIpAddresses(
            DeviceModel previousDeviceModel, Set<Ipv4Address> virtualIps, String systemName)

    {
        checkNull(virtualIps);

        if (previousDeviceModel != null)
        {
            // The caller adds these entries after the discovered addresses. A manual entry
            // therefore replaces the discovered one for the same ifIndex, and it can add an
            // ifIndex the shipment did not report.
            Map<Integer, ImmutableInterfaceIpAddressProperties> overriddenInterfaceIpMap = new HashMap<>();
            List<Integer> ifIndexesWithUnparseableIps = new ArrayList<>();
            previousDeviceModel.getDeviceSettingsModel().getManualIfNodeDtoMap().values().forEach(
                    ifNodeForVirtualDeviceDto -> {
                        if (ifNodeForVirtualDeviceDto.getIfIndex() != null && !isBlank(
                                ifNodeForVirtualDeviceDto.getIpAddress())
                                && !isBlank(
                                ifNodeForVirtualDeviceDto.getSubnetMask()))
                        {
                            try
                            {
                                Ipv4Address ipAddress = Ipv4Address.parse(ifNodeForVirtualDeviceDto.getIpAddress());
                                Ipv4Address subnetMask = Ipv4Address.parse(ifNodeForVirtualDeviceDto.getSubnetMask());

                                overriddenInterfaceIpMap.put(ifNodeForVirtualDeviceDto.getIfIndex(),
                                        new ImmutableInterfaceIpAddressProperties(
                                                ifNodeForVirtualDeviceDto.getIfIndex(), ipAddress, subnetMask,
                                                virtualIps.contains(ipAddress)));
                            }
                            catch (ParseException e)
                            {
                                // Parse failures are collected and logged once per device after
                                // the loop. The failing entries are left out of the map, so the
                                // discovered address, if any, stays in effect.
                                ifIndexesWithUnparseableIps.add(ifNodeForVirtualDeviceDto.getIfIndex());
                            }
                        }
                    }
            );

            if (!ifIndexesWithUnparseableIps.isEmpty())
            {
                LOGGER.warn(String.format(
                        "Unable to parse the overridden IP address or subnet mask for the following interface indexes for %s: %s",
                        systemName, StringUtils.join(ifIndexesWithUnparseableIps, ", ")));
            }

            return overriddenInterfaceIpMap;
        }

        // The caller only reads this map through putAll.
        return Collections.emptyMap();
    }

    /**
     * Apply additional defaults for any values not set by Netferret
     * after the Device Model has been created.
     *
     * @param deviceModel the device model
     */
    private static void applyDeviceModelDefaults(final DeviceModel deviceModel)
    {
        checkNull(deviceModel);

        // set defaults since these values are not parsed from the discovery manager
        deviceModel.setDeviceProperties(deviceModel.getDeviceProperties().withSnmpProperties(
                new SnmpProperties(true, true)));

        deviceModel.setDeviceProperties(deviceModel.getDeviceProperties().withSelected(false));
        deviceModel.setDeviceProperties(deviceModel.getDeviceProperties().withIsManageable(true));
        deviceModel.setDeviceProperties(deviceModel.getDeviceProperties().withState(
                DeviceProcessState.COMPLETED));
    }

    /**
     * Build NetFerret interface node.
     *
     * @param interfaceEntity the interface entity
     * @param nbarEntity the nbar entity
     * @param ipStackInterfaceMap the ip stack interface map
     * @param product the vendor product
     * @return the interface node, or null if the interface has no admin status
     */
    public static ImmutableInterfaceNode buildImmutableInterfaceNode(final AtiEntityOrder interfaceEntity,
            final AtiEntityOrder nbarEntity, final Map<Integer, ImmutableInterfaceIpAddressProperties> ipStackInterfaceMap,
            final VendorProduct product)
    {

        checkNull(interfaceEntity);
        checkNull(ipStackInterfaceMap);
        checkNull(product);

        final Vendor vendor = product.getVendor();

        final int adminStatus = NetFerretParsingUtils.extractIntOrZero(interfaceEntity, "adminStatus");
        // 0 is also the value for a missing adminStatus, so such interfaces are dropped.
        if (adminStatus == 0)
        { // No admin status for this interface, so skip it
            return null;
        }
        // In IF-MIB, adminStatus 1 is up. Any other non-zero value counts as administratively
        // down.
        final boolean administrative = adminStatus == 1;

        // assign preferred interface name
        final String interfaceName;
        // Cisco and Viptela use only the description. Without one, the name falls back to the
        // ifIndex, and ifName is not tried.
        if ("Cisco".equalsIgnoreCase(vendor.getVendorName()) || "Viptela".equalsIgnoreCase(vendor.getVendorName()))
        {
            // For Cisco and Viptela devices, we use the description.
            interfaceName =
                    NetFerretParsingUtils.extractStringOrNull(interfaceEntity, "description");
        }
        else
        {
            // For other devices, we prefer ifName if it's available and
            // description otherwise.
            final String ifName = NetFerretParsingUtils.extractStringOrNull(interfaceEntity, "ifName");
            interfaceName =
                    ifName != null ? ifName : NetFerretParsingUtils.extractStringOrNull(interfaceEntity,
                            "description");
        }

        // assign ifIndex
        final int ifIndex = NetFerretParsingUtils.extractIntOrZero(interfaceEntity, "snmpIndex");

        final InterfaceType interfaceType = parseInterfaceType(interfaceEntity);

        final String name;
        // With no name, the decimal ifIndex is used, for example "12". A missing snmpIndex gives
        // "0".
        if (interfaceName == null || interfaceName.isEmpty())
        {
            // we use ifIndex if there is nothing in the netferret interfaceName field
            name = String.valueOf(ifIndex);
        }
        else
        {
            final CustomInterfaceNameFormatter interfaceNameFormatter =
                    CustomInterfaceNameFormatterFactory.getProcessorForVendor(vendor);
            name = interfaceNameFormatter.getFormattedInterfaceName(product, interfaceType, interfaceName);
        }

        // set abbreviated interface name to match full interface name when it is not found in the shipment
        final String abbreviatedName =
                NetFerretParsingUtils.extractStringOrDefault(interfaceEntity, "ifName", name);

        // Only operStatus 1 (up in IF-MIB) counts as operational. A missing value counts as down.
        final boolean operational =
                NetFerretParsingUtils.extractIntOrZero(interfaceEntity, "operStatus") == 1;

        final String description =
                NetFerretParsingUtils.extractStringOrDefault(interfaceEntity, "ifAlias", "");

        final long ifSpeed = NetFerretParsingUtils.extractLongOrZero(interfaceEntity, "speed");
        final long ifHighSpeed =
                NetFerretParsingUtils.extractLongOrZero(interfaceEntity, "highSpeed");

        // convert to long. Note we cannot use the max int as this is a maxed out value pointing
        // towards the fact that the actual values is found in highspeed.
        // we add in the default value of zero where no value is included
        final long interfaceSpeed;
        // 4294967295 is the largest unsigned 32-bit value, which ifSpeed reports when the real
        // speed does not fit. In that case highSpeed holds Mbps, so highSpeed 10000 gives
        // 10,000,000,000 bps. Any other ifSpeed value, including 0, is used as is.
        if (ifSpeed == 4294967295L)
        {
            // We have a high speed. convert from Mbps
            interfaceSpeed = ifHighSpeed * 1000000L;
        }
        else
        {
            interfaceSpeed = ifSpeed;
        }

        final ImmutableInterfaceIpAddressProperties immutableInterfaceIpAddressProperties =
                ipStackInterfaceMap.get(ifIndex);

        final Ipv4Address ipAddress;
        final Ipv4Address subnetAddress;
        // Looked up by snmpIndex. Interfaces without an entry carry null address and mask.
        if (immutableInterfaceIpAddressProperties != null)
        {
            ipAddress = immutableInterfaceIpAddressProperties.getAddress();
            subnetAddress = immutableInterfaceIpAddressProperties.getSubnetMask();
        }
        else
        {
            LOGGER.info("No IP address in the shipment for the interface '" + name + "' on index " + ifIndex);
            ipAddress = null;
            subnetAddress = null;
        }

        final String connectorString =
                NetFerretParsingUtils.extractStringOrDefault(interfaceEntity, "connector", "false");
        // Only a case-insensitive "true" marks the interface physical. A missing value or any
        // other text gives false.
        final boolean physical = Boolean.parseBoolean(connectorString);

        // NBAR is enabled only when an NBAR entity exists and its nbarValue is exactly 1.
        final boolean nbarEnabled =
                nbarEntity != null && NetFerretParsingUtils.extractIntOrZero(nbarEntity, "nbarValue") == 1;

        // normal/down determination
        final QosNodeStatus qosNodeStatus = administrative && operational ? QosNodeStatus.NORMAL : QosNodeStatus.DOWN;

        // these are set to null pending further work
        String objectIndex = null;
        String configIndex = null;
        String policyIndex = null;
        String parentIndex = null;
        String mtu = null;
        String vlan = null;
        long output = 0;

        return new ImmutableInterfaceNode(name, objectIndex, configIndex, policyIndex,
                parentIndex, abbreviatedName, interfaceSpeed, mtu, ifIndex, nbarEnabled, operational,
                administrative, interfaceType, vlan, ipAddress,
                subnetAddress, description, physical, output, qosNodeStatus);
    }

    /**
     * Builds the base device info model from the shipment node entity.
     *
     * @param shipmentNodeEntity shipment node entity
     * @return the base device info model with the vendor, model, addresses, etc
     */
    public static DeviceInfoModel buildDeviceInfoModel(final AtiEntityOrder shipmentNodeEntity)
    {
        checkNull(shipmentNodeEntity);
        // With no listed OIDs, serial entity or previous model, the serial comes from the node's
        // "serial" attribute for non-Cisco vendors, otherwise from the address fallback.
        return buildDeviceInfoModel(Collections.emptySet(), shipmentNodeEntity, null, null);
    }

    /**
     * Builds a device info model from the shipment node entity.
     *
     * @param sysObjIdsToGenerateDeviceSerial sys obj ids to generate device serial
     * @param shipmentNodeEntity the shipment node entity
     * @param deviceSerialEntity the device serial entity
     * @param previousDeviceModel the previous device model
     * @return the device info model
     */
    private static DeviceInfoModel buildDeviceInfoModel(final Set<String> sysObjIdsToGenerateDeviceSerial,
            final AtiEntityOrder shipmentNodeEntity, final AtiEntityOrder deviceSerialEntity,
            final DeviceModel previousDeviceModel)
    {

        checkNull(sysObjIdsToGenerateDeviceSerial);
        checkNull(shipmentNodeEntity);

        DeviceInfoModel deviceInfoModel = new DeviceInfoModel();
        final Ipv4Address deviceAddress;
        {
            // Without a discovery IP the whole model is null, and the caller skips the shipment.
            deviceAddress = NetFerretParsingUtils.extractIpv4AddressOrNull(shipmentNodeEntity, "z_discoveryIP");
        }
        if (deviceAddress != null)
        {
            deviceInfoModel = deviceInfoModel.withAddress(deviceAddress);

            // generate the product
            final String sysObjectOid =
                    NetFerretParsingUtils.extractStringOrNull(shipmentNodeEntity, "sysObjectID");
            if (isBlank(sysObjectOid))
            {
                LOGGER.warn("No sysObjectOid found, defaulting to unknown vendor product type");
            }
            else
            {
                final String oidValue = NetFerretParsingUtils.getOID(sysObjectOid);
                // A leading dot is added so the value parses as an OID. Its formatted dotted form
                // becomes the default model name.
                final String parsableOidValue = "." + oidValue;
                String modelValue = new OID(parsableOidValue).format();
                final String physicalDescriptionValue =
                        NetFerretParsingUtils.extractStringOrNull(shipmentNodeEntity, "description");
                final Vendor vendorValue = NetFerretParsingUtils.getVendorFromShipment(oidValue);
                if (!vendorValue.getVendorName().equalsIgnoreCase("Cisco"))
                { // For non-Cisco vendors, use the 'type' field as the model when it is known
                    String parsedModelValue =
                            NetFerretParsingUtils.extractStringOrDefault(shipmentNodeEntity, "type",
                                    modelValue);
                    // A non-Cisco "type" of UNKNOWN, in any case, is replaced by the OID-based
                    // model.
                    modelValue = parsedModelValue.equalsIgnoreCase("UNKNOWN") ? modelValue : parsedModelValue;
                }
                final VendorProduct vendorProductValue = new VendorProduct(vendorValue, modelValue,
                        modelValue,
                        physicalDescriptionValue, DeviceType.ROUTER, new Oid(".".concat(oidValue)));
                deviceInfoModel = deviceInfoModel.withVendorProduct(vendorProductValue);
            }

            String systemName =
                    NetFerretParsingUtils.extractStringOrNull(shipmentNodeEntity, "sysName");
            if (systemName == null || systemName.trim().isEmpty())
            {
                // The name becomes "Unknown-" followed by the formatted discovery address.
                systemName = "Unknown-" + deviceAddress.format();
                LOGGER.info("System name not found in shipment, defaulting name to: " + systemName);
            }

            String systemDescription =
                    NetFerretParsingUtils.extractStringOrNull(shipmentNodeEntity, "sysDescr");
            if (systemDescription == null)
            {
                systemDescription = "";
                LOGGER.info("System description is null in the shipment, defaulting it to empty string.");
            }

            deviceInfoModel = deviceInfoModel.withSystemName(systemName);
            deviceInfoModel = deviceInfoModel.withSystemDescription(systemDescription);

            String systemLocation =
                    NetFerretParsingUtils.extractStringOrNull(shipmentNodeEntity, "location");
            if (systemLocation == null)
            {
                systemLocation = "";
                LOGGER.info("System location is null in the shipment, defaulting it to empty string.");
            }

            deviceInfoModel = deviceInfoModel.withSystemLocation(systemLocation);
        }
        else
        {
            LOGGER.warn("Skipping shipment with no ip address");
            return null;
        }

        // A matched previous model keeps its serial, so the device identity stays stable across
        // discoveries even when the shipment reports a different serial.
        if (previousDeviceModel != null)
        {
            deviceInfoModel =
                    deviceInfoModel.withSerial(previousDeviceModel.getDeviceInfoModel().getSerial());
        }
        else
        {
            deviceInfoModel =
                    deviceInfoModel.withSerial(new DeviceSerial(extractDeviceSerialString(sysObjIdsToGenerateDeviceSerial,
                            NetFerretParsingUtils.extractStringOrNull(shipmentNodeEntity, "sysObjectID"),
                            shipmentNodeEntity, deviceSerialEntity, deviceAddress,
                            deviceInfoModel.getVendorProduct().getVendor().getVendorName().equalsIgnoreCase("Cisco"))));
        }
        return deviceInfoModel;
    }

    /**
     * Extract device serial string.
     *
     * @param sysObjIdsToGenerateDeviceSerial sys obj ids to generate device serial
     * @param sysObjId sys obj id
     * @param shipmentNodeEntity the shipment node entity
     * @param deviceSerialEntity the device serial entity
     * @param deviceAddress the ip address of the device
     * @param isCiscoModel whether the device is a Cisco model
     * @return the string
     */
    private static String extractDeviceSerialString(final Set<String> sysObjIdsToGenerateDeviceSerial,
            final String sysObjId, final AtiEntityOrder shipmentNodeEntity,
            final AtiEntityOrder deviceSerialEntity, final Ipv4Address deviceAddress, final boolean isCiscoModel)
    {
        checkNull(sysObjIdsToGenerateDeviceSerial);
        String serialNumberString = null;
        // The set must contain the raw sysObjectID string exactly as extracted. It is not
        // normalised with getOID before the lookup.
        if (sysObjId != null && sysObjIdsToGenerateDeviceSerial.contains(sysObjId))
        {
            // The sysObjectId is in the list of OIDs for which insight generates the serial #,
            // so generate a fallback serial #.
            serialNumberString = NetFerretParsingUtils.getFallbackSerialNumber(deviceAddress.format());
        }
        else
        {
            // Order of precedence: the serial entity's "deviceSerialValue", then the node's
            // "serial" for non-Cisco devices only, then a fallback derived solely from the device
            // address.
            if (deviceSerialEntity != null)
            {
                serialNumberString =
                        deviceSerialEntity.get("deviceSerialValue");
            }

            if (serialNumberString == null)
            {
                if (!isCiscoModel)
                {
                    serialNumberString =
                            NetFerretParsingUtils.extractStringOrNull(shipmentNodeEntity, "serial");
                }
            }

            // The fallback depends only on the address, so it changes whenever the device's
            // discovery IP changes.
            if (serialNumberString == null)
            {
                // No serial number found, so generate a fallback serial number.
                serialNumberString = NetFerretParsingUtils.getFallbackSerialNumber(deviceAddress.format());
            }
        }
        return serialNumberString;
    }

    /**
     * Gets the hop value.
     *
     * @param shipmentNodeEntity the shipment node entity
     * @return the hop value
     */
    private static int getHopValueFromNodeEntity(final AtiEntityOrder shipmentNodeEntity)
    {
        checkNull(shipmentNodeEntity);
        // A missing hop count is reported as 0.
        final int hopValue = NetFerretParsingUtils.extractIntOrDefault(shipmentNodeEntity, "hops", 0);
        return hopValue;
    }

    /**
     * Parses the interface type.
     *
     * @param interfaceEntity the interface entity
     * @return the interface type
     */
    private static InterfaceType parseInterfaceType(final AtiEntityOrder interfaceEntity)
    {
        checkNull(interfaceEntity);

        // A missing ifType defaults to UNKNOWN's index. An index rejected with
        // IllegalArgumentException is logged and also yields UNKNOWN.
        final int ifType =
                NetFerretParsingUtils.extractIntOrDefault(interfaceEntity, "ifType",
                        InterfaceType.UNKNOWN.getIndex());
        InterfaceType interfaceType = InterfaceType.UNKNOWN;
        try
        {
            interfaceType = InterfaceType.getEnumForIndex(ifType);
        }
        catch (final IllegalArgumentException e)
        {
            // The interface is kept with type UNKNOWN, which excludes it from the parent lookup
            // above.
            LOGGER.warn("Unable to parse interface type from id: " + ifType);
        }
        return interfaceType;
    }
}
