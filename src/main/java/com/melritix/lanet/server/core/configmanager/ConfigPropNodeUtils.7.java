package com.melritix.lanet.server.core.configmanager;
import com.melritix.commons.lang.UnsignedShortRange;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SampleBaseConfig;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestEndPoint;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestResources;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.configmanager.NodeConfig;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Serializes/deserializes configuration data in/out of PropNode's.
 */
public final class ConfigPropNodeUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    private static SampleBaseConfig copyFromAllNodesConfig(SampleBaseConfig config,
                                                           SampleBaseConfig allNodesConfig,
                                                           String nodeName) {
        // Only the purge and archive settings come from the all-nodes config; the warning
        // thresholds and flags keep their values from config. The archive directory gets a
        // per-node suffix, e.g. "/data/archive" for node "n1" becomes "/data/archive_n1".
        return config.setPurgeAutomatically(allNodesConfig.isPurgeAutomatically())
                .setPurgeAge(allNodesConfig.getPurgeAge())
                .setArchiveOnPurge(allNodesConfig.isArchiveOnPurge())
                .setArchiveDirectory(allNodesConfig.getArchiveDirectory() + "_" + nodeName);
    }

    /**
     * Writes each node's config under nodeSamplebaseConfigs; null arguments are rejected before
     * anything is written.
     */
    public static void setNodeConfigs(PropNode root, Map<NodeId, NodeConfig> nodeConfigs)
            throws PropNodeStoreException {

        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }
        if (nodeConfigs == null) {
            throw new IllegalArgumentException("nodeConfigs is null");
        }

        // The container is reused if present, and each node's child is replaced whole. Nodes
        // already stored but absent from the map are left untouched. An empty map only ensures the
        // container exists.
        PropNode configsRoot = root.getOrAddChild("nodeSamplebaseConfigs");
        for (Map.Entry<NodeId, NodeConfig> entry : nodeConfigs.entrySet()) {
            // Node configs are keyed by the node's UUID string.
            PropNode node = configsRoot.addOrReplaceChild(entry.getKey().getUuid().toString());
            writeNodeConfig(node, entry.getValue());
        }
    }

    public static SampleBaseConfig getSnmpStoreConfig(PropNode root)
            throws PropNodeStoreException {

        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }

        // A missing child yields defaults. Once the child exists, the first six keys are required:
        // any missing or unreadable one, like every other exception, surfaces as
        // PropNodeStoreException.
        try {
            // The SNMP store lives under "sampleBaseConfig", which setSnmpStoreConfig must keep
            // writing.
            if (!root.hasChild("sampleBaseConfig")) {
                // Start with a default config (no settings previously existed)
                return new SampleBaseConfig();
            }

            PropNode configNode = root.getChild("sampleBaseConfig");

            long purgeAge = configNode.getLong("purgeAge");
            boolean purgeAutomatically = configNode.getBoolean("purgeAutomatically");

            long bytesUsedWarningThreshold = configNode.getLong("bytesUsedWarningThreshold");
            boolean enableBytesUsedWarning = configNode.getBoolean("enableBytesUsedWarning");

            long bytesFreeWarningThreshold = configNode.getLong("bytesFreeWarningThreshold");
            boolean enableBytesFreeWarning = configNode.getBoolean("enableBytesFreeWarning");

            // These two keys are optional and default to false and null, so nodes without them
            // still load.
            boolean archiveOnPurge = configNode.getBoolean("archiveOnPurge", false);
            String archiveDirectory = configNode.getString("archiveDirectory", null);

            return new SampleBaseConfig(purgeAge, purgeAutomatically,
                    bytesUsedWarningThreshold, enableBytesUsedWarning,
                    bytesFreeWarningThreshold, enableBytesFreeWarning,
                    archiveOnPurge, archiveDirectory);
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    public static SampleBaseConfig getFlowStoreConfig(PropNode root)
            throws PropNodeStoreException {

        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }

        try {
            // The flow store lives under "hdf5SampleBaseConfig", which setFlowStoreConfig must
            // keep writing.
            if (!root.hasChild("hdf5SampleBaseConfig")) {
                // Start with a default config (no settings previously existed)
                return new SampleBaseConfig();
            }

            PropNode configNode = root.getChild("hdf5SampleBaseConfig");

            long purgeAge = configNode.getLong("purgeAge");
            boolean purgeAutomatically = configNode.getBoolean("purgeAutomatically");

            long bytesUsedWarningThreshold = configNode.getLong("bytesUsedWarningThreshold");
            boolean enableBytesUsedWarning = configNode.getBoolean("enableBytesUsedWarning");

            long bytesFreeWarningThreshold = configNode.getLong("bytesFreeWarningThreshold");
            boolean enableBytesFreeWarning = configNode.getBoolean("enableBytesFreeWarning");

            boolean archiveOnPurge = configNode.getBoolean("archiveOnPurge", false);
            String archiveDirectory = configNode.getString("archiveDirectory", null);

            return new SampleBaseConfig(purgeAge, purgeAutomatically,
                    bytesUsedWarningThreshold, enableBytesUsedWarning,
                    bytesFreeWarningThreshold, enableBytesFreeWarning,
                    archiveOnPurge, archiveDirectory);
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    public static SampleBaseConfig getLongTermStoreConfig(PropNode root)
            throws PropNodeStoreException {

        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }

        try {
            // The long-term store is read from "dashboardCacheSampleBaseConfig", the same key
            // setLongTermFlowStoreConfig writes.
            if (!root.hasChild("dashboardCacheSampleBaseConfig")) {
                // Start with a default config (no settings previously existed)
                SampleBaseConfig sampleBaseConfig = new SampleBaseConfig();
                // Dashboard cache defaults to one year (365 days) retention
                sampleBaseConfig = sampleBaseConfig.setPurgeAge(31536000000L);
                return sampleBaseConfig;
            }

            PropNode configNode = root.getChild("dashboardCacheSampleBaseConfig");

            long purgeAge = configNode.getLong("purgeAge");
            boolean purgeAutomatically = configNode.getBoolean("purgeAutomatically");

            long bytesUsedWarningThreshold = configNode.getLong("bytesUsedWarningThreshold");
            boolean enableBytesUsedWarning = configNode.getBoolean("enableBytesUsedWarning");

            long bytesFreeWarningThreshold = configNode.getLong("bytesFreeWarningThreshold");
            boolean enableBytesFreeWarning = configNode.getBoolean("enableBytesFreeWarning");

            boolean archiveOnPurge = configNode.getBoolean("archiveOnPurge", false);
            String archiveDirectory = configNode.getString("archiveDirectory", null);

            return new SampleBaseConfig(purgeAge, purgeAutomatically,
                    bytesUsedWarningThreshold, enableBytesUsedWarning,
                    bytesFreeWarningThreshold, enableBytesFreeWarning,
                    archiveOnPurge, archiveDirectory);
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    public static SampleBaseConfig getAlertStoreConfig(PropNode root)
            throws PropNodeStoreException {

        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }

        try {
            // The alert store lives under "alertSampleBaseConfig", which setAlertStoreConfig must
            // keep writing.
            if (!root.hasChild("alertSampleBaseConfig")) {
                // Start with a default config (no settings previously existed)
                return new SampleBaseConfig();
            }

            PropNode configNode = root.getChild("alertSampleBaseConfig");

            long purgeAge = configNode.getLong("purgeAge");
            boolean purgeAutomatically = configNode.getBoolean("purgeAutomatically");

            long bytesUsedWarningThreshold = configNode.getLong("bytesUsedWarningThreshold");
            boolean enableBytesUsedWarning = configNode.getBoolean("enableBytesUsedWarning");

            long bytesFreeWarningThreshold = configNode.getLong("bytesFreeWarningThreshold");
            boolean enableBytesFreeWarning = configNode.getBoolean("enableBytesFreeWarning");

            boolean archiveOnPurge = configNode.getBoolean("archiveOnPurge", false);
            String archiveDirectory = configNode.getString("archiveDirectory", null);

            return new SampleBaseConfig(purgeAge, purgeAutomatically,
                    bytesUsedWarningThreshold, enableBytesUsedWarning,
                    bytesFreeWarningThreshold, enableBytesFreeWarning,
                    archiveOnPurge, archiveDirectory);
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    public static void setSnmpStoreConfig(PropNode root, SampleBaseConfig snmpStoreConfig)
            throws PropNodeStoreException {

        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }
        if (snmpStoreConfig == null) {
            throw new IllegalArgumentException("snmpStoreConfig is null");
        }

        try {
            // Replacing the child drops any keys from an earlier write. All eight keys the getter
            // reads are written again below.
            PropNode configNode = root.addOrReplaceChild("sampleBaseConfig");
            configNode.putLong("purgeAge", snmpStoreConfig.getPurgeAge());
            configNode.putBoolean("purgeAutomatically", snmpStoreConfig.isPurgeAutomatically());
            configNode.putLong("bytesUsedWarningThreshold", snmpStoreConfig.getBytesUsedWarningThreshold());
            configNode.putBoolean("enableBytesUsedWarning", snmpStoreConfig.isEnableBytesUsedWarning());
            configNode.putLong("bytesFreeWarningThreshold", snmpStoreConfig.getBytesFreeWarningThreshold());
            configNode.putBoolean("enableBytesFreeWarning", snmpStoreConfig.isEnableBytesFreeWarning());
            configNode.putBoolean("archiveOnPurge", snmpStoreConfig.isArchiveOnPurge());
            configNode.putString("archiveDirectory", snmpStoreConfig.getArchiveDirectory());
        } catch (Exception e) {
            // Any failure while writing is reported as PropNodeStoreException, matching the
            // getters.
            throw new PropNodeStoreException(e);
        }
    }

    public static void setFlowStoreConfig(PropNode root, SampleBaseConfig flowStoreConfig)
            throws PropNodeStoreException {

        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }
        if (flowStoreConfig == null) {
            throw new IllegalArgumentException("flowStoreConfig is null");
        }

        try {
            // Same layout as the SNMP store, under the key the flow getter reads.
            PropNode configNode = root.addOrReplaceChild("hdf5SampleBaseConfig");
            configNode.putLong("purgeAge", flowStoreConfig.getPurgeAge());
            configNode.putBoolean("purgeAutomatically", flowStoreConfig.isPurgeAutomatically());
            configNode.putLong("bytesUsedWarningThreshold", flowStoreConfig.getBytesUsedWarningThreshold());
            configNode.putBoolean("enableBytesUsedWarning", flowStoreConfig.isEnableBytesUsedWarning());
            configNode.putLong("bytesFreeWarningThreshold", flowStoreConfig.getBytesFreeWarningThreshold());
            configNode.putBoolean("enableBytesFreeWarning", flowStoreConfig.isEnableBytesFreeWarning());
            configNode.putBoolean("archiveOnPurge", flowStoreConfig.isArchiveOnPurge());
            configNode.putString("archiveDirectory", flowStoreConfig.getArchiveDirectory());
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    public static void setLongTermFlowStoreConfig(PropNode root, SampleBaseConfig longTermFlowStoreConfig)
            throws PropNodeStoreException {

        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }
        if (longTermFlowStoreConfig == null) {
            throw new IllegalArgumentException("longTermFlowStoreConfig is null");
        }

        try {
            // Same layout as the SNMP store, under the key the long-term getter reads.
            PropNode configNode = root.addOrReplaceChild("dashboardCacheSampleBaseConfig");
            configNode.putLong("purgeAge", longTermFlowStoreConfig.getPurgeAge());
            configNode.putBoolean("purgeAutomatically", longTermFlowStoreConfig.isPurgeAutomatically());
            configNode.putLong("bytesUsedWarningThreshold", longTermFlowStoreConfig.getBytesUsedWarningThreshold());
            configNode.putBoolean("enableBytesUsedWarning", longTermFlowStoreConfig.isEnableBytesUsedWarning());
            configNode.putLong("bytesFreeWarningThreshold", longTermFlowStoreConfig.getBytesFreeWarningThreshold());
            configNode.putBoolean("enableBytesFreeWarning", longTermFlowStoreConfig.isEnableBytesFreeWarning());
            configNode.putBoolean("archiveOnPurge", longTermFlowStoreConfig.isArchiveOnPurge());
            configNode.putString("archiveDirectory", longTermFlowStoreConfig.getArchiveDirectory());
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    public static void setAlertStoreConfig(PropNode root, SampleBaseConfig alertStoreConfig)
            throws PropNodeStoreException {

        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }
        if (alertStoreConfig == null) {
            throw new IllegalArgumentException("alertStoreConfig is null");
        }

        try {
            // Same layout as the SNMP store, under the key the alert getter reads.
            PropNode configNode = root.addOrReplaceChild("alertSampleBaseConfig");
            configNode.putLong("purgeAge", alertStoreConfig.getPurgeAge());
            configNode.putBoolean("purgeAutomatically", alertStoreConfig.isPurgeAutomatically());
            configNode.putLong("bytesUsedWarningThreshold", alertStoreConfig.getBytesUsedWarningThreshold());
            configNode.putBoolean("enableBytesUsedWarning", alertStoreConfig.isEnableBytesUsedWarning());
            configNode.putLong("bytesFreeWarningThreshold", alertStoreConfig.getBytesFreeWarningThreshold());
            configNode.putBoolean("enableBytesFreeWarning", alertStoreConfig.isEnableBytesFreeWarning());
            configNode.putBoolean("archiveOnPurge", alertStoreConfig.isArchiveOnPurge());
            configNode.putString("archiveDirectory", alertStoreConfig.getArchiveDirectory());
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    /**
     * This never throws and never returns null. Missing keys, bad values or a range the
     * constructor rejects all fall back to the IP SLA test defaults, with a warning.
     */
    private static UnsignedShortRange getPortRange(PropNode node) {

        UnsignedShortRange portRange = null;
        try {
            int minPort = node.getInt("minPort");
            int maxPort = node.getInt("maxPort");
            portRange = new UnsignedShortRange(minPort, maxPort);
        } catch (Exception e) {
            // Either minPort or maxPort keys were missing, or
            // they were specified with an invalid value
            LOGGER.warn("IP SLA port settings appear to be invalid. Using defaults.");
            portRange = new UnsignedShortRange(IpSlaSystemTestResources.MIN_TEST_PORT_RANGE,
                                               IpSlaSystemTestResources.MAX_TEST_PORT_RANGE);
        }

        return portRange;
    }

    private static PropNode addIpSlaSystemTestEndPointNode(PropNode parentNode,
                                                           String name,
                                                           IpSlaSystemTestEndPoint endPoint) {

        // A null or empty name adds an unnamed child instead of a named one.
        PropNode endPointNode = (name != null && !"".equals(name)) ? parentNode.addChild(name) : parentNode.addChild();

        // The reader rebuilds the type with valueOf, so the type's toString must keep returning
        // the constant name for this to round-trip.
        endPointNode.putString("type", endPoint.getType().toString());
        switch (endPoint.getType()) {
            case DEVICE:
                endPointNode.putString("deviceSerial", endPoint.getDeviceSerial().getSerialString());
                // The address is stored in compressed-zero text form and read back with
                // IpAddress.parse.
                endPointNode.putString("ipAddress", endPoint.getIpAddress().format(Ipv6Address.FormatStyle.COMPRESS_ZEROS));
                break;
            case IP_ADDRESS:
            case URL:
            case HOST_OR_DOMAIN_NAME:
                // The reader passes this string back to IpSlaSystemTestEndPoint.newInstance, so
                // toString must yield text that newInstance accepts.
                endPointNode.putString("value", endPoint.toString());
                break;
            default:
                // The reader has the same switch, so a new end point type must be added to both or
                // it cannot round-trip.
                throw new UnsupportedOperationException(endPoint.getType() + " is not currently supported");

        }

        return endPointNode;
    }

    private static IpSlaSystemTestEndPoint getIpSlaSystemTestEndPointFromNode(PropNode node) {

        // The type string must be an exact constant name. An unknown name throws
        // IllegalArgumentException and a null one throws NullPointerException, and neither is
        // caught here.
        IpSlaSystemTestEndPoint.Type endPointType = IpSlaSystemTestEndPoint.Type.valueOf(node.getString("type"));

        switch (endPointType) {
            case DEVICE:
                // The serial and the address are stored as separate keys by
                // addIpSlaSystemTestEndPointNode.
                DeviceSerial deviceSerial = new DeviceSerial(node.getString("deviceSerial"));
                String ipAddressString = node.getString("ipAddress");
                // Only the IP parse is guarded. An unparsable address makes this return null
                // rather than throw, so callers must handle a null end point. A bad device serial
                // on the line above is not caught.
                try {
                    IpAddress ipAddress = IpAddress.parse(ipAddressString);
                    return IpSlaSystemTestEndPoint.newDeviceInstance(deviceSerial, ipAddress);
                } catch (Exception e) {
                    LOGGER.warn("Unable to parse IP address \"" + ipAddressString + "\"");
                    return null;
                }
            case IP_ADDRESS:
            case URL:
            case HOST_OR_DOMAIN_NAME:
                String endPointString = node.getString("value");
                return IpSlaSystemTestEndPoint.newInstance(endPointString);
            default:
                throw new UnsupportedOperationException(endPointType + " is not currently supported");
        }
    }
}
