package com.melritix.lanet.server.core.configmanager;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.configmanager.ConfigPropNodeEncryptionUtils;
import com.melritix.lanet.commons.core.msi.MsiAuthenticationProperties;
import com.melritix.lanet.commons.core.msi.MsiEndpoint;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.snmp.ConfiguredSnmpConnectionSettings;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettings;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.core.snmp.UnspecifiedSnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.core.topology.groups.Group2;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.node.NodeId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static helpers that map configuration objects to and from PropNode subtrees under a config root.
 * Most methods reject a null root with IllegalArgumentException and report store failures as
 * PropNodeStoreException.
 */
public final class ConfigPropNodeUtils {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Reads the specified SNMP connection settings profile node from
     * within the specified parent node.
     * @param parent        The parent config node.
     * @param nodeName      The name of the SNMP connection settings node.
     * @return              The SNMP settings specified by the SNMP settings node, with the specified
     *                      name, within the specified parent node.
     * @throws PropNodeStoreException   If an error occurs in reading the specified config node
     *                                  or accessing any sub-nodes.
     */
    public static ConfiguredSnmpConnectionSettings readSnmpConnectionSettingsProfileNode(PropNode parent,
                                                                                         String nodeName)
    throws PropNodeStoreException {
        if (parent == null) {
            throw new IllegalArgumentException("parent is null");
        }
        if (nodeName == null) {
            throw new IllegalArgumentException("nodeName is null");
        }

        try {
            PropNode settingsNode = parent.getChild(nodeName);

            long rank = settingsNode.getLong("rank");
            String profileName = settingsNode.getString("profileName");
            SnmpConnectionSettings snmpConnectionSettings = readSnmpConnectionSettingsNode(settingsNode);

            // Rank and profileName are stored keys, while the node name itself is passed through
            // as the profile's identifier within the parent.
            return new ConfiguredSnmpConnectionSettings(profileName, nodeName, rank, snmpConnectionSettings);
        } catch (Exception e) {
            // Every failure, including a missing child, "rank" or "profileName" key, surfaces as
            // PropNodeStoreException.
            throw new PropNodeStoreException(e);
        }
    }

    /**
     * Writes the specified SNMP connection settings profile node within
     * the specified parent node.
     * @param parent            The parent node.
     * @param nodeName          The name to give to the SNMP connection settings profile node.
     * @param connectionProfile The SNMP connection settings profile.
     * @throws PropNodeStoreException   If an error occurs in writing the specified config node
     *                                  or accessing any sub-nodes.
     */
    public static void writeSnmpConnectionSettingsProfileNode(PropNode parent,
                                                              String nodeName,
                                                              ConfiguredSnmpConnectionSettings connectionProfile)
    throws PropNodeStoreException {
        if (parent == null) {
            throw new IllegalArgumentException("parent is null");
        }
        if (nodeName == null) {
            throw new IllegalArgumentException("nodeName is null");
        }

        try {
            // A null profile removes the node; if the node is absent, nothing happens.
            if (connectionProfile == null) {
                if (parent != null && parent.hasChild(nodeName)) {
                    parent.removeChild(nodeName);
                }
            } else {
                SnmpConnectionSettings settings = connectionProfile.getSettings();
                // Any earlier node of this name is discarded, so no stale keys carry over.
                PropNode settingsNode = parent.addOrReplaceChild(nodeName);
                writeSnmpConnectionSettingsNode(settingsNode, settings);
                // Rank and profileName go into the same node as the settings, which is where
                // readSnmpConnectionSettingsProfileNode looks for them.
                settingsNode.putLong("rank", connectionProfile.getRank());
                settingsNode.putString("profileName", connectionProfile.getName());
            }
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    /**
     * Retrieves the default CLI connection settings for the specified config root node.
     * @param root                      The config root node for which to retrieve the default CLI connection settings.
     * @return                          The default CLI connection settings for the specified config root node.
     * @throws PropNodeStoreException   If an error occurs in accessing the specified config root node or any sub-nodes.
     * @throws IllegalArgumentException If the specified root argument is <code>null</code>.
     */
    public static CliConnectionSettings getDefaultCliConnectionSettings(final PropNode root)
    throws PropNodeStoreException {
        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }

        try {
            // Passes false and "admin" where the per-device read in getCliConnectionSettings
            // passes true and null.
            return readCliConnectionSettingsNode(root, "defaultCliConnectionSettings", false, "admin");
        } catch (PropNodeStoreException pnse) {
            throw pnse;
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    /**
     * Sets the specified CLI connection settings as the default CLI connection settings
     * for the specified config root node.
     * @param root                      The config node for which to set the default CLI connection settings.
     * @param settings                  The new default CLI connection settings.
     * @throws PropNodeStoreException   If an error occurs in writing the specified CLI connection settings
     *                                  to the specified config root node.
     * @throws IllegalArgumentException If <code>root</code> is <code>null</code>.
     */
    public static void setDefaultCliConnectionSettings(final PropNode root, final CliConnectionSettings settings)
    throws PropNodeStoreException {
        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }

        try {
            writeCliConnectionSettingsNode(root, "defaultCliConnectionSettings", settings);
        } catch (PropNodeStoreException pnse) {
            throw pnse;
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    /**
     * Retrieves the default SNMP connection settings
     * for the specified config root node.
     * @param root                      The config root node for which to retrieve the
     *                                  default SNMP connection settings.
     * @return                          The default SNMP connection settings for the
     *                                  specified config root node.
     * @throws PropNodeStoreException   If an error occurs in reading the specified config root
     *                                  node or accessing any sub-nodes.
     * @throws IllegalArgumentException If <code>root</code> is <code>null</code>.
     */
    public static SnmpConnectionSettings getDefaultSnmpConnectionSettings(final PropNode root)
    throws PropNodeStoreException {
        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }

        try {
            return readSnmpConnectionSettingsNode(root, "defaultSnmpConnectionSettings");
        } catch (PropNodeStoreException pnse) {
            throw pnse;
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    /**
     * Attempts to remove the internal store of single default SNMP connection settings
     * from the specified config root node, if it exists.
     * @param root                      The config root node from which to remove the single default SNMP connection
     *                                  settings, if it exists.
     * @return                          <code>true</code> if an internal store of single default SNMP connection
     *                                  settings existed and was removed from the specified config root node,
     *                                  <code>false</code> otherwise.
     * @throws PropNodeStoreException   If an error occurs in accessing the specified config root
     *                                  node or any sub-nodes.
     * @throws IllegalArgumentException If <code>root</code> is <code>null</code>.
     */
    public static boolean removeSingleDefaultSnmpConnectionSettings(final PropNode root)
    throws PropNodeStoreException {
        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }

        try {
            // An absent node is not an error; the return value only reports whether anything was
            // removed, so repeated calls are harmless.
            if (!root.hasChild("defaultSnmpConnectionSettings")) {
                return false;
            }
            root.removeChild("defaultSnmpConnectionSettings");
            return true;
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    /**
     * Sets the specified SNMP connection settings as the default
     * SNMP connection settings for the specified config root node.
     * @param root                      The config root node for which to set the default SNMP connection settings.
     * @param settings                  The new default SNMP connection settings or <code>null</code> to remove
     *                                  existing default SNMP connection settings.
     * @throws PropNodeStoreException   If an error occurs in writing the specified SNMP connection settings
     *                                  to the specified config root node.
     * @throws IllegalArgumentException If <code>root</code> is <code>null</code>.
     */
    public static void setDefaultSnmpConnectionSettings(final PropNode root, final SnmpConnectionSettings settings)
    throws PropNodeStoreException {
        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }

        try {
            // A null settings argument removes the node instead of writing one.
            writeOrRemoveSnmpConnectionSettingsNode(root, "defaultSnmpConnectionSettings", settings);
        } catch (PropNodeStoreException pnse) {
            throw pnse;
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    /**
     * Retrieves the CLI connection settings for the specified device serial for the specified
     * config root node.
     * @param root                      The config root node for which to retrieve the CLI connection settings
     *                                  for the specified device serial.
     * @param serial                    The device serial for which to retrieve the CLI settings.
     * @return                          The CLI connection settings for the specified device serial.
     * @throws PropNodeStoreException   If an error occurs in reading in the CLI connection settings
     *                                  for the specified device serial from the config root node.
     * @throws IllegalArgumentException If <code>root</code> or <code>serial</code> is <code>null</code>.
     */
    public static CliConnectionSettings getCliConnectionSettings(PropNode root, DeviceSerial serial)
    throws PropNodeStoreException {
        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }
        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }

        try {
            // Any failure looking up "devices" or the serial entry is wrapped as
            // PropNodeStoreException.
            PropNode device = root.getChild("devices").getChild(serial.getSerialString());
            return readCliConnectionSettingsNode(device, "cliConnectionSettings", true, null);
        } catch (PropNodeStoreException pnse) {
            throw pnse;
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    /**
     * Sets the specified CLI connection settings as the internal CLI connection
     * settings for the specified device serial in the specified config root node.
     * @param root                      The config root node in which to update the CLI connection settings.
     * @param serial                    The device serial for which to set the internal CLI settings.
     * @param settings                  The new CLI settings for the specified device serial.
     * @throws PropNodeStoreException   If an error occurs in writing the specified CLI connection settings
     *                                  to the specified config root node.
     * @throws IllegalArgumentException If <code>root</code> or <code>serial</code> is <code>null</code>.
     */
    public static void setCliConnectionSettings(final PropNode root,
                                                final DeviceSerial serial,
                                                final CliConnectionSettings settings)
    throws PropNodeStoreException {
        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }
        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }

        try {
            // The device node must already exist under "devices"; any failure reaching it is
            // wrapped as PropNodeStoreException.
            PropNode device = root.getChild("devices").getChild(serial.getSerialString());
            writeCliConnectionSettingsNode(device, "cliConnectionSettings", settings);
        } catch (PropNodeStoreException pnse) {
            throw pnse;
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    /**
     * Unlike the SNMP and CLI helpers, this neither declares nor wraps PropNodeStoreException. The
     * "msiendpoints" container is created on first use.
     */
    public static void setMsiEndpointSettings(PropNode root, MsiEndpoint endpoint, MsiAuthenticationProperties authenticationProperties) {
        ValidationUtils.checkNull(root);
        ValidationUtils.checkNull(endpoint);
        ValidationUtils.checkNull(authenticationProperties);

        PropNode endpointsNode = null;
        if (root.hasChild("msiendpoints")) {
            endpointsNode = root.getChild("msiendpoints");
        } else {
            endpointsNode = root.addChild("msiendpoints");
        }

        //Remove existing node, if it exists
        PropNode endpointNode = endpointsNode.addOrReplaceChild(endpoint.getIp());

        endpointNode.putInt("port", endpoint.getPort());
        endpointNode.putString("alias", endpoint.getAlias());
        endpointNode.putBoolean("isPerfMonitored", endpoint.isMonitored());
        endpointNode.putString("username", authenticationProperties.getUserName());
        // Stored encrypted; getMsiEndpointSettings decrypts it, so both sides must use
        // ConfigPropNodeEncryptionUtils.
        endpointNode.putString("password", ConfigPropNodeEncryptionUtils.encryptString(authenticationProperties.getPassword()));
        endpointNode.putString("certificatePath", authenticationProperties.getCertificatePath());
        endpointNode.putString("certificateKeyPath", authenticationProperties.getCertificateKeyPath());
        // Enums are stored by their unique id, not name or ordinal, and the reader maps them back
        // with getEnumFromUniqueId.
        endpointNode.putInt("authType", authenticationProperties.getAuthenticationType().getUniqueId());
        endpointNode.putInt("version", endpoint.getVersion().getUniqueId());
        endpointNode.putString("nodeId", endpoint.getNodeId().getUuid().toString());
        endpointNode.putString("nodeName", endpoint.getNodeName());
    }

    /**
     * Creates an empty container if none exists, so afterwards "msiendpoints" is always present
     * and has no children.
     */
    public static void clearMsiEndpointSettings(PropNode root) {
        ValidationUtils.checkNull(root);

        PropNode endpointsNode = null;
        if (root.hasChild("msiendpoints")) {
            endpointsNode = root.getChild("msiendpoints");
        } else {
            endpointsNode = root.addChild("msiendpoints");
        }

        endpointsNode.removeChildren();
    }

    public static MsiEndpoint getMsiEndpointSettings(PropNode root, String ip) throws NoSuchObjectException, Exception {
        // Entries saved without a "nodeId" key get a fresh random NodeId on every call, so two
        // reads of the same entry return different ids; pass an explicit default to keep the id
        // stable.
        return getMsiEndpointSettings(root, ip, new NodeId(UUID.randomUUID()));
    }

    public static MsiEndpoint getMsiEndpointSettings(PropNode root, String ip, NodeId defaultNodeId) throws NoSuchObjectException, Exception {
        ValidationUtils.checkNull(root);
        ValidationUtils.checkNull(ip);

        // Nothing is created on read; a missing "msiendpoints" node or IP entry is not handled
        // here and reaches the caller.
        PropNode endpointsNode = root.getChild("msiendpoints");

        PropNode endpointNode = endpointsNode.getChild(ip);

        // -1 stands for an entry saved without a port.
        int port = -1;
        if (endpointNode.hasInt("port")) {
            port = endpointNode.getInt("port");
        }
        // These keys have no presence check, so an entry missing alias, isPerfMonitored, username
        // or password fails the whole read.
        String alias = endpointNode.getString("alias");
        boolean isPerfMon = endpointNode.getBoolean("isPerfMonitored");
        String username = endpointNode.getString("username");
        String password = ConfigPropNodeEncryptionUtils.decryptString(endpointNode.getString("password"));
        String certPath = "";
        if (endpointNode.hasString("certificatePath")) {
            certPath = endpointNode.getString("certificatePath");
        }
        String certKeyPath = "";
        if (endpointNode.hasString("certificateKeyPath")) {
            certKeyPath = endpointNode.getString("certificateKeyPath");
        }

        // Entries saved without authType, version, nodeName or nodeId fall back to these defaults
        // rather than failing.
        MsiAuthenticationProperties.AuthenticationType authType = MsiAuthenticationProperties.AuthenticationType.CA_CERTIFICATE;
        if (endpointNode.hasInt("authType")) {
            authType = MsiAuthenticationProperties.AuthenticationType.getEnumFromUniqueId(endpointNode.getInt("authType"));
        }

        MsiEndpoint.Version version = MsiEndpoint.Version.UNKNOWN;
        if (endpointNode.hasInt("version")) {
            version = MsiEndpoint.Version.getEnumFromUniqueId(endpointNode.getInt("version"));
        }

        String nodeName = "Unknown";
        if (endpointNode.hasString("nodeName")) {
            nodeName = endpointNode.getString("nodeName");
        }

        NodeId nodeId = defaultNodeId;
        if (endpointNode.hasString("nodeId")) {
            nodeId = new NodeId(UUID.fromString(endpointNode.getString("nodeId")));
        }

        // Only USERNAME_PASSWORD builds credentials from username and password; every other type,
        // including the CA_CERTIFICATE default, uses the certificate paths, and the other pair
        // read above is dropped.
        if (authType == MsiAuthenticationProperties.AuthenticationType.USERNAME_PASSWORD) {
            return new MsiEndpoint(
                    ip,
                    port,
                    alias,
                    isPerfMon,
                    new MsiAuthenticationProperties(
                            ip,
                            username,
                            password,
                            authType),
                    version,
                    nodeId,
                    nodeName
            );
        } else {
            return new MsiEndpoint(
                    ip,
                    port,
                    alias,
                    isPerfMon,
                    new MsiAuthenticationProperties(
                            ip,
                            certPath,
                            certKeyPath,
                            authType),
                    version,
                    nodeId,
                    nodeName
            );
        }
    }

    /**
     * Retrieves the SNMP connection settings spec for the specified device serial
     * for the specified config root node.
     * @param root                      The config root node for which to retrieve the SNMP connection settings spec
     *                                  for the specified device serial.
     * @param serial                    The device serial for which to retrieve the SNMP settings spec.
     * @param isNonSnmpDevice           <code>true</code> if the device is known to be a non-SNMP device,
     *                                  <code>false</code> if it is not known to be a non-SNMP device.
     * @return                          The SNMP connection settings spec for the specified device serial.
     */
    public static SnmpConnectionSettingsSpec getSnmpConnectionSettingsSpec(PropNode root,
                                                                           DeviceSerial serial,
                                                                           boolean isNonSnmpDevice) {
        ValidationUtils.checkNull(root);
        ValidationUtils.checkNull(serial);

        //If this server has a known non-SNMP device, return UnspecifiedSnmpConnectionSettingsSpec.getInstance()
        if (!isNonSnmpDevice) {
            try {
                PropNode device = root.getChild("devices").getChild(serial.getSerialString());
                return readSnmpConnectionSettingsSpecNode(device, "snmpConnectionSettings");
            } catch (Exception e) {
                // Read failures are logged and swallowed, so a device with missing or unreadable
                // settings returns the same unspecified spec as a known non-SNMP device.
                LOGGER.warn("Exception occurred while reading in SNMP connection settings for device " +
                        serial.getSerialString(), e);
            }
        }
        // Also reached directly when isNonSnmpDevice is true, without touching the store.
        return UnspecifiedSnmpConnectionSettingsSpec.getInstance();
    }

    /**
     * Sets the specified SNMP connection settings spec as the internal SNMP
     * connection settings for the specified device serial in the specified
     * config root node.
     * @param root                      The config root node in which to update the SNMP connection settings spec.
     * @param serial                    The device serial for which to set the SNMP settings spec.
     * @param settingsSpec              The new SNMP settings spec for the specified device serial or
     *                                  <code>null</code> if the internal SNMP connection settings spec
     *                                  for the specified device serial should be removed, if they exist.
     * @throws PropNodeStoreException   If an error occurs in writing the specified SNMP connection settings spec
     *                                  to the specified config root node.
     */
    public static void setSnmpConnectionSettingsSpec(PropNode root,
                                                     DeviceSerial serial,
                                                     SnmpConnectionSettingsSpec settingsSpec)
    throws PropNodeStoreException {
        // These checks run outside the try, so whatever they throw is not converted to
        // PropNodeStoreException.
        ValidationUtils.checkNull(root);
        ValidationUtils.checkNull(serial);

        try {
            // The device node must already exist under "devices"; it is not created here.
            PropNode device = root.getChild("devices").getChild(serial.getSerialString());
            writeOrRemoveSnmpConnectionSettingsSpecNode(device, "snmpConnectionSettings", settingsSpec);
        } catch (PropNodeStoreException pnse) {
            throw pnse;
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    /**
     * Retrieves the group configuration for the specified config root node.
     * @param root      The config root node for which to retrieve the group configuration.
     * @return          A collection of the groups from the specified config root node.
     * @throws PropNodeStoreException   If an error occurs in accessing the specified config
     *                                  root node or any sub-nodes.
     * @throws IllegalArgumentException If <code>root</code> is <code>null</code>.
     */
    public static Collection<Group2> getGroupConfig(final PropNode root)
    throws PropNodeStoreException {
        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }
        try {
            List<Group2> groups = new ArrayList<>();
            if (root.hasChild("groups")) {
                PropNode configNode = root.getChild("groups");
                for (PropNode groupChild : configNode.getChildren()) {
                    //Build the group object
                    String groupName = groupChild.getName();
                    // Groups stored without an "id" key use the name-only builder.
                    Group2.Builder group;
                    if (groupChild.hasString("id")) {
                        String idString = groupChild.getString("id");
                        GroupIdentifier groupId = new GroupIdentifier(idString);
                        group = Group2.Builder.newInstance(groupId, groupName);
                    } else {
                        group = Group2.Builder.newInstance(groupName);
                    }
                    // No presence check, so a group without "description" fails the whole read.
                    group.setDescription(groupChild.getString("description"));
                    boolean isCollapsed = false;
                    // Groups saved without a "collapsed" key read as expanded.
                    if (groupChild.hasBoolean("collapsed")) {
                        isCollapsed = groupChild.getBoolean("collapsed");
                    }
                    group.setCollapsedState(isCollapsed);
                    for (PropNode memberChild : groupChild.getChildren()) {
                        String serialString = memberChild.getName();
                        DeviceSerial serial = new DeviceSerial(serialString);
                        group.addMember(serial);
                    }

                    groups.add(group.build());
                }
            }

            // Empty when no "groups" node exists; never null.
            return groups;
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    /**
     * Sets the group configuration for the specified config root node.
     * @param root          The config root node to which to add the group configuration.
     * @param groups        The groups to add to the specified config root node.
     * @throws PropNodeStoreException   If an error occurs in accessing / modifying the specified
     *                                  config root node or any sub-nodes.
     * @throws IllegalArgumentException If the <code>root</code> argument is <code>null</code>.
     */
    public static void setGroupConfig(PropNode root, Collection<Group2> groups)
    throws PropNodeStoreException {
        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }

        try {
            if (groups == null) {
                if (root.hasChild("groups")) {
                    root.removeChild("groups");
                }
            } else {
                // The whole "groups" subtree is replaced, so groups missing from the collection
                // are deleted; an empty collection leaves an empty node, which reads back as an
                // empty list, the same as null.
                PropNode configNode = root.addOrReplaceChild("groups");
                for (Group2 group : groups) {
                    // The group name is the child key, so groups need distinct names to be stored
                    // as separate entries.
                    PropNode groupNode = configNode.addChild(group.getName());
                    // An id is always written, so on the next read the group takes the id-based
                    // builder.
                    groupNode.putString("id", group.getId().getIdString());
                    groupNode.putString("description", group.getDescription());
                    groupNode.putBoolean("collapsed", group.isCollapsed());
                    for (DeviceSerial memberSerial : group.getMembers()) {
                        // Members are stored as empty child nodes named by serial; getGroupConfig
                        // reads every child of a group node as a member.
                        groupNode.addChild(memberSerial.getSerialString());
                    }
                }
            }
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    /**
     * Sets the custom report configuration for the specified config root node.
     * @param root          The config root node to which to add the custom report configuration.
     * @param reports       The custom reports to add to the specified config root node.
     * @throws PropNodeStoreException   If an error occurs in accessing / modifying the specified
     *                                  config root node or any sub-nodes.
     * @throws IllegalArgumentException If the <code>root</code> argument is <code>null</code>.
     */
    public static void setCustomReports(final PropNode root, Collection<CustomReport> reports)
    throws PropNodeStoreException {
        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }

        try {
            if (reports == null) {
                if (root.hasChild("reports")) {
                    root.removeChild("reports");
                }
            } else {
                // The whole "reports" subtree is replaced, so reports missing from the collection
                // are deleted.
                PropNode configNode = root.addOrReplaceChild("reports");
                //Iterate over a copy of the collection
                List<CustomReport> reportsCopy = new ArrayList<>(reports);
                for (CustomReport report : reportsCopy) {
                    // Reports are grouped under a child named after their technology;
                    // getOrAddChild lets several reports of the same technology share one node,
                    // each exporting into it.
                    PropNode techNode = configNode.getOrAddChild(report.getTechnology().name());
                    report.export(techNode);
                }
            }
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }
}
