package com.melritix.lanet.server.core.configmanager;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.core.configmanager.ImmutableSubnetOverrideSettings;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DnsIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IcmpEchoIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaGroupSchedule;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.JitterIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.VideoIpSla;
import com.melritix.lanet.commons.core.ipsla.IpSlaDeviceConfigurationStatus;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTest;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestConnection;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestEndPoint;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestGenericTest;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestTestId;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Helpers that write settings into a PropNode tree and read them back. Each feature subtree
 * carries a "version" string of "1.0", which the reader checks before parsing.
 */
public final class ConfigPropNodeUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * A null collection removes the "ipSlaSystemTests" subtree. Any non-null collection, even an
     * empty one, replaces the whole subtree. A null root throws IllegalArgumentException directly,
     * because that check sits outside the try.
     */
    private static void setIpSlaSystemTestsConfig(
        PropNode root, Collection<IpSlaSystemTest> ipSlaSystemTests
    ) throws PropNodeStoreException {
        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }
        // Every failure inside this block is rethrown as PropNodeStoreException. That includes
        // unsupported test types, failed casts and null getters.
        try {
            if (ipSlaSystemTests == null) {
                if (root.hasChild("ipSlaSystemTests")) {
                    root.removeChild("ipSlaSystemTests");
                }
            } else {
                PropNode ipSlaSystemTestsNode = root.addOrReplaceChild("ipSlaSystemTests");
                ipSlaSystemTestsNode.putString("version", "1.0");
                for (final IpSlaSystemTest ipSlaSystemTest : ipSlaSystemTests) {
                    // Each system test is stored under a child named by its UUID string.
                    PropNode ipSlaSystemTestNode = ipSlaSystemTestsNode.addChild(ipSlaSystemTest.getUuid().toString());
                    String key = "name";
                    ipSlaSystemTestNode.putString(key, ipSlaSystemTest.getName());
                    key = "type";
                    ipSlaSystemTestNode.putString(key, ipSlaSystemTest.getType().toString());
                    key = "topologyType";
                    ipSlaSystemTestNode.putString(key, ipSlaSystemTest.getTopologyType().toString());
                    key = "direction";
                    ipSlaSystemTestNode.putString(key, ipSlaSystemTest.getDirection().toString());
                    // The hub and spoke nodes are only written when non-empty, so an absent node
                    // stands for no endpoints.
                    if (!ipSlaSystemTest.getHubEndPoints().isEmpty()) {
                        PropNode hubsNode = ipSlaSystemTestNode.addChild("hubEndPoints");
                        for (IpSlaSystemTestEndPoint endPoint : ipSlaSystemTest.getHubEndPoints()) {
                            addIpSlaSystemTestEndPointNode(hubsNode, null, endPoint);
                        }
                    }
                    if (!ipSlaSystemTest.getSpokeEndPoints().isEmpty()) {
                        PropNode spokesNode = ipSlaSystemTestNode.addChild("spokeEndPoints");
                        for (IpSlaSystemTestEndPoint endPoint : ipSlaSystemTest.getSpokeEndPoints()) {
                            addIpSlaSystemTestEndPointNode(spokesNode, null, endPoint);
                        }
                        // The supplier lambda means the message is only built when debug logging
                        // is enabled.
                        LOGGER.debug(() -> "***IpSlaSystemTest*** Writing test=" + ipSlaSystemTest.getName() +
                            ", spokes=" + ipSlaSystemTest.getSpokeEndPoints().size());
                    }
                    // This key is skipped for an empty set. Otherwise the names are joined in the
                    // set's iteration order, e.g. two types give "A,B" with no trailing comma.
                    if (!ipSlaSystemTest.getEnabledTestTypesSet().isEmpty()) {
                        // stored as a comma-separated list of test types
                        StringBuilder testTypesString = new StringBuilder();
                        Iterator<IpSla.Type> iterator = ipSlaSystemTest.getEnabledTestTypesSet().iterator();
                        while (iterator.hasNext()) {
                            IpSla.Type testType = iterator.next();
                            testTypesString.append(testType.toString());
                            // The separator goes only between entries.
                            if (iterator.hasNext()) {
                                testTypesString.append(",");
                            }
                        }
                        key = "enabledTestTypes";
                        ipSlaSystemTestNode.putString(key, testTypesString.toString());
                    }
                    // This node is always written, even when there are no generic settings. Its
                    // children are unnamed and are identified by their "type" value.
                    PropNode genericTestsNode = ipSlaSystemTestNode.addChild("genericTestSettings");
                    for (Map.Entry<IpSla.Type, IpSlaSystemTestGenericTest> entry : ipSlaSystemTest.getGenericTestSettings().entrySet()) {
                        PropNode genericTestNode = genericTestsNode.addChild();
                        IpSla.Type testType = entry.getKey();
                        IpSlaSystemTestGenericTest genericTest = entry.getValue();
                        IpSla test = genericTest.getGenericSettings();
                        key = "type";
                        genericTestNode.putString(key, testType.toString());
                        key = "instances";
                        genericTestNode.putInt(key, genericTest.getInstances());
                        // Each cast assumes the generic settings object matches its map key. VIDEO
                        // and JITTER also store the available port range as minPort/maxPort. The
                        // remaining types store a destination, and DNS adds the name server. Any
                        // other type aborts the whole write.
                        switch (testType) {
                            case VIDEO:
                                VideoIpSla videoTest = (VideoIpSla) test;
                                key = "trafficProfile";
                                genericTestNode.putString(key, videoTest.getTrafficProfile());
                                key = "minPort";
                                genericTestNode.putInt(key, genericTest.getAvailablePortRange().getStart());
                                key = "maxPort";
                                genericTestNode.putInt(key, genericTest.getAvailablePortRange().getEnd());
                                break;
                            case JITTER:
                                JitterIpSla jitterTest = (JitterIpSla) test;
                                key = "tos";
                                genericTestNode.putInt(key, jitterTest.getTos());
                                key = "minPort";
                                genericTestNode.putInt(key, genericTest.getAvailablePortRange().getStart());
                                key = "maxPort";
                                genericTestNode.putInt(key, genericTest.getAvailablePortRange().getEnd());
                                break;
                            case DHCP:
                                key = "destination";
                                genericTestNode.putString(key, test.getDestAddress());
                                break;
                            case DNS:
                                key = "destination";
                                genericTestNode.putString(key, test.getDestAddress());
                                DnsIpSla dnsTest = (DnsIpSla) test;
                                key = "nameServer";
                                genericTestNode.putString(key, dnsTest.getNameServerAddress());
                                break;
                            case ECHO:
                                key = "destination";
                                genericTestNode.putString(key, test.getDestAddress());
                                break;
                            case FTP:
                                key = "destination";
                                genericTestNode.putString(key, test.getDestAddress());
                                break;
                            case HTTP:
                                key = "destination";
                                genericTestNode.putString(key, test.getDestAddress());
                                break;
                            default:
                                throw new UnsupportedOperationException(testType + " is currently unsupported");
                        }
                    }
                    key = "genericVrf";
                    ipSlaSystemTestNode.putString(key, ipSlaSystemTest.getGenericVrf());
                    // The generic schedule is written unconditionally, so getGenericSchedule()
                    // must not be null.
                    PropNode genericScheduleNode = ipSlaSystemTestNode.addChild("genericSchedule");
                    IpSlaGroupSchedule genericSchedule = ipSlaSystemTest.getGenericSchedule();
                    // The stored key is "scheduledPeriod" even though the getter is
                    // getSchedulePeriod(). Readers must use the stored key.
                    key = "scheduledPeriod";
                    genericScheduleNode.putInt(key, genericSchedule.getSchedulePeriod());
                    key = "frequency";
                    genericScheduleNode.putString(key, genericSchedule.getFrequency());
                    key = "startTime";
                    genericScheduleNode.putString(key, genericSchedule.getStartTime());
                    key = "life";
                    genericScheduleNode.putString(key, genericSchedule.getLife());
                    key = "ageOut";
                    genericScheduleNode.putString(key, genericSchedule.getAgeOut());
                    PropNode configuredTestsNode = ipSlaSystemTestNode.addChild("configuredTests");
                    // Only the map values are stored. Each entry records its own device serial
                    // instead of the map key.
                    for (IpSlaDeviceConfigurationStatus deviceConfigStatus : ipSlaSystemTest.getConfiguredTests().values()) {
                        PropNode configuredTestNode = configuredTestsNode.addChild();
                        key = "deviceSerial";
                        configuredTestNode.putString(key, deviceConfigStatus.getDeviceSerial().getSerialString());
                        IpSlaGroupSchedule groupSchedule = deviceConfigStatus.getGroupSchedule();
                        // The schedule subtree is optional per device, but "responder" is always
                        // written.
                        if (groupSchedule != null) {
                            PropNode scheduleNode = configuredTestNode.addChild("schedule");
                            key = "id";
                            scheduleNode.putString(key, groupSchedule.getId());
                            key = "scheduledPeriod";
                            scheduleNode.putInt(key, groupSchedule.getSchedulePeriod());
                            key = "frequency";
                            scheduleNode.putString(key, groupSchedule.getFrequency());
                            key = "startTime";
                            scheduleNode.putString(key, groupSchedule.getStartTime());
                            key = "life";
                            scheduleNode.putString(key, groupSchedule.getLife());
                            key = "ageOut";
                            scheduleNode.putString(key, groupSchedule.getAgeOut());
                            PropNode testsNode = scheduleNode.addChild("tests");
                            for (IpSla test : groupSchedule.getIpslas()) {
                                PropNode testNode = testsNode.addChild();
                                key = "id";
                                testNode.putString(key, test.getId());
                                key = "type";
                                testNode.putString(key, test.getType().toString());
                                // The address keys differ by type. VIDEO and JITTER use
                                // "destinationAddress" and also store ports and vrf. The other
                                // types use "destination". Unknown types here throw
                                // IllegalArgumentException, not the UnsupportedOperationException
                                // used for the generic settings.
                                switch (test.getType()) {
                                    case VIDEO:
                                        key = "sourceAddress";
                                        testNode.putString(key, test.getSourceAddress());
                                        key = "destinationAddress";
                                        testNode.putString(key, test.getDestAddress());
                                        VideoIpSla videoTest = (VideoIpSla) test;
                                        key = "sourcePort";
                                        testNode.putInt(key, videoTest.getSourcePort());
                                        key = "destinationPort";
                                        testNode.putInt(key, videoTest.getDestPort());
                                        key = "trafficProfile";
                                        testNode.putString(key, videoTest.getTrafficProfile());
                                        key = "vrf";
                                        testNode.putString(key, videoTest.getVrf());
                                        break;
                                    case JITTER:
                                        key = "sourceAddress";
                                        testNode.putString(key, test.getSourceAddress());
                                        key = "destinationAddress";
                                        testNode.putString(key, test.getDestAddress());
                                        JitterIpSla jitterTest = (JitterIpSla) test;
                                        key = "sourcePort";
                                        testNode.putInt(key, jitterTest.getSourcePort());
                                        key = "destinationPort";
                                        testNode.putInt(key, jitterTest.getDestPort());
                                        key = "tos";
                                        testNode.putInt(key, jitterTest.getTos());
                                        key = "vrf";
                                        testNode.putString(key, jitterTest.getVrf());
                                        break;
                                    // DHCP, FTP and HTTP share the same two keys and need no cast.
                                    case DHCP:
                                    case FTP:
                                    case HTTP:
                                        key = "sourceAddress";
                                        testNode.putString(key, test.getSourceAddress());
                                        key = "destination";
                                        testNode.putString(key, test.getDestAddress());
                                        break;
                                    case DNS:
                                        key = "sourceAddress";
                                        testNode.putString(key, test.getSourceAddress());
                                        key = "destination";
                                        testNode.putString(key, test.getDestAddress());
                                        DnsIpSla dnsTest = (DnsIpSla) test;
                                        key = "nameServer";
                                        testNode.putString(key, dnsTest.getNameServerAddress());
                                        break;
                                    case ECHO:
                                        key = "sourceAddress";
                                        testNode.putString(key, test.getSourceAddress());
                                        key = "destination";
                                        testNode.putString(key, test.getDestAddress());
                                        IcmpEchoIpSla echoTest = (IcmpEchoIpSla) test;
                                        key = "vrf";
                                        testNode.putString(key, echoTest.getVrf());
                                        break;
                                    default:
                                        throw new IllegalArgumentException(test.getType()
                                            + " is not a supported IP SLA test type");
                                }
                            }
                        }
                        key = "responder";
                        configuredTestNode.putBoolean(key, deviceConfigStatus.isResponder());
                    }
                    // This node is always written. Each entry gets an unnamed child holding its
                    // connection, group, test type, instance number and test id.
                    PropNode testSequenceNode = ipSlaSystemTestNode.addChild("testEditSequence");
                    for (IpSlaSystemTestTestId systemTestTestId : ipSlaSystemTest.getTestEditSequence()) {
                        PropNode systemTestTestIdNode = testSequenceNode.addChild();
                        IpSlaSystemTestConnection connection = systemTestTestId.getConnection();
                        PropNode connectionNode = systemTestTestIdNode.addChild("connection");
                        // The connection endpoints are stored under the names "source" and
                        // "destination". Hub and spoke endpoints pass null as the name instead.
                        addIpSlaSystemTestEndPointNode(connectionNode, "source", connection.getSource());
                        addIpSlaSystemTestEndPointNode(connectionNode, "destination", connection.getDestination());
                        connectionNode.putBoolean("bidirectional", connection.isBidirectional());
                        systemTestTestIdNode.putString("groupId", systemTestTestId.getGroupId());
                        systemTestTestIdNode.putString("testType", systemTestTestId.getTestType().toString());
                        systemTestTestIdNode.putInt("instanceNum", systemTestTestId.getInstanceNum());
                        systemTestTestIdNode.putString("testId", systemTestTestId.getTestId());
                    }
                }
            }
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    /**
     * Settings equal to emptyInstance() remove the "subnetOverrideInterfaces" subtree. Anything
     * else replaces it. A null argument fails on the map lookup and is rethrown as
     * PropNodeStoreException.
     */
    private static void setSubnetOverrideSettings(
        PropNode root, ImmutableSubnetOverrideSettings subnetOverrideSettings
    ) throws PropNodeStoreException {
        try {
            String nodeName = "subnetOverrideInterfaces";
            ImmutableMap<DeviceSerial, ImmutableSet<InterfaceId>> subnetOverrideInterfacesMap =
                subnetOverrideSettings.getSubnetOverrideInterfacesMap();
            if (ImmutableSubnetOverrideSettings.emptyInstance().equals(subnetOverrideSettings)) {
                if (root.hasChild(nodeName)) {
                    root.removeChild(nodeName);
                }
            } else {
                // addOrReplaceChild drops devices that were stored before but are no longer in the
                // map.
                PropNode featureRoot = root.addOrReplaceChild(nodeName);
                featureRoot.putString("version", "1.0");
                featureRoot.putBoolean("globalOverrideEnabled", subnetOverrideSettings.isGlobalSubnetOverrideEnabled());
                for (Map.Entry<DeviceSerial, ImmutableSet<InterfaceId>> entry : subnetOverrideInterfacesMap.entrySet()) {
                    DeviceSerial deviceSerial = entry.getKey();
                    Set<InterfaceId> subnetOverrideInterfaces = entry.getValue();
                    // Devices with no interfaces get no node. The reader also discards devices
                    // without interface children.
                    if (!subnetOverrideInterfaces.isEmpty()) {
                        // The device serial string becomes the node name, and each interface is
                        // stored only by its name. On reading, the InterfaceId is rebuilt from
                        // this serial and that name.
                        nodeName = deviceSerial.getSerialString();
                        PropNode deviceNode = featureRoot.addChild(nodeName);
                        for (InterfaceId subnetOverrideInterface : subnetOverrideInterfaces) {
                            nodeName = subnetOverrideInterface.getInterfaceName();
                            deviceNode.addChild(nodeName);
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    /**
     * This never returns null. A missing subtree or an unsupported version yields emptyInstance(),
     * and an unsupported version also logs a warning.
     */
    private static ImmutableSubnetOverrideSettings getSubnetOverrideSettings(PropNode root) throws PropNodeStoreException {
        ImmutableSubnetOverrideSettings subnetOverrideSettings = null;
        try {
            String nodeName = "subnetOverrideInterfaces";
            if (root.hasChild(nodeName)) {
                PropNode featureNode = root.getChild(nodeName);
                String formatVersion = featureNode.getString("version");
                // This must match the version string written by setSubnetOverrideSettings. Any
                // other value, including a missing one, is not parsed.
                if ("1.0".equals(formatVersion)) {
                    // A missing flag reads as false.
                    boolean globalOverrideEnabled = featureNode.getBoolean("globalOverrideEnabled", false);
                    // If two device nodes map to equal DeviceSerial values, the later one wins.
                    Map<DeviceSerial, ImmutableSet<InterfaceId>> subnetOverrideInterfacesMap = new HashMap<>();
                    for (PropNode deviceNode : featureNode.getChildren()) {
                        String deviceSerialString = deviceNode.getName();
                        DeviceSerial deviceSerial = new DeviceSerial(deviceSerialString);
                        // LinkedHashSet keeps the child order and drops duplicate interface ids.
                        Set<InterfaceId> subnetOverrideInterfaces = new LinkedHashSet<>();
                        for (PropNode interfaceNode : deviceNode.getChildren()) {
                            String interfaceName = interfaceNode.getName();
                            InterfaceId interfaceId = new InterfaceId(deviceSerial, interfaceName);
                            subnetOverrideInterfaces.add(interfaceId);
                        }
                        if (!subnetOverrideInterfaces.isEmpty()) {
                            subnetOverrideInterfacesMap.put(deviceSerial,
                                CollectionUtils.toImmutableSet(subnetOverrideInterfaces));
                        }
                    }
                    subnetOverrideSettings = new ImmutableSubnetOverrideSettings(
                        globalOverrideEnabled,
                        CollectionUtils.toImmutableMap(subnetOverrideInterfacesMap));
                } else {
                    LOGGER.warn("Format version " + formatVersion +
                        " is not supported for the subnet override interfaces");
                }
            }
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
        if (subnetOverrideSettings != null) {
            return subnetOverrideSettings;
        }
        return ImmutableSubnetOverrideSettings.emptyInstance();
    }

    /**
     * A writer for one feature subtree. Unlike BiConsumer, it may throw PropNodeStoreException.
     */
    @FunctionalInterface
    public interface SettingsNodeWriter<T> {
        void accept(PropNode featureNode, T data) throws PropNodeStoreException;
    }

}
