package com.melritix.lanet.server.core.configmanager;

import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.text.Stringer;
import com.melritix.commons.text.stringers.EnumStringer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.cli.CliConnectionType;
import com.melritix.lanet.commons.core.configmanager.ConfigPropNodeEncryptionUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MiscMibPollingItem;
import com.melritix.lanet.commons.core.snmp.DefaultSnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.core.snmp.ExplicitSnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.core.snmp.ProfileSnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.core.snmp.Snmp2ConnectionSettings;
import com.melritix.lanet.commons.core.snmp.Snmp3ConnectionSettings;
import com.melritix.lanet.commons.core.snmp.SnmpAuthProtocol;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettings;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettingsSpecUtils;
import com.melritix.lanet.commons.core.snmp.SnmpCredentialStoreConnectionSettingsSpec;
import com.melritix.lanet.commons.core.snmp.SnmpCredentialType;
import com.melritix.lanet.commons.core.snmp.SnmpEncProtocol;
import com.melritix.lanet.commons.core.snmp.SnmpVersion;
import com.melritix.lanet.commons.core.snmp.UnspecifiedSnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.core.tagging.EntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Converts device, CLI and SNMP settings to and from the PropNode config tree. Store and parse
 * failures are rethrown as PropNodeStoreException.
 */
public final class ConfigPropNodeUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The same stringers are used for reading and writing, so the stored text of each enum
     * round-trips.
     */
    private static final Stringer<CliConnectionType> CLI_CONNECTION_TYPE_STRINGER = new EnumStringer<>(CliConnectionType.class);
    private static final Stringer<SnmpVersion> SNMP_VERSION_STRINGER = new EnumStringer<>(SnmpVersion.class);
    private static final Stringer<SnmpAuthProtocol> SNMP_AUTH_PROTOCOL_STRINGER = new EnumStringer<>(SnmpAuthProtocol.class);
    private static final Stringer<SnmpEncProtocol> SNMP_ENC_PROTOCOL_STRINGER = new EnumStringer<>(SnmpEncProtocol.class);

    @FunctionalInterface
    public interface SettingsNodeWriter<T> {
        void accept(PropNode settingsNode, T settings) throws PropNodeStoreException;
    }

    /**
     * Adds the misc polling list information to the device configuration node of the config tree
     *
     * @param root the config tree
     * @param serial the device serial
     * @param settings the device settings
     *
     * @throws PropNodeStoreException if the config tree cannot be updated
     */
    public static void setDeviceMiscPolling(PropNode root, DeviceSerial serial, DeviceSettings settings) throws PropNodeStoreException {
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
            // Replacing the whole device node drops OIDs left by an earlier call, so the node
            // holds only the current MISCELLANEOUS items. If there are none, an empty device node
            // is still left in place.
            PropNode deviceMibPollingNode = root.addOrReplaceChild(serial.getSerialString());

            Iterator<MiscMibPollingItem> itr = settings.getMiscPollingList().iterator();
            while (itr.hasNext()) {
                MiscMibPollingItem item = itr.next();
                if (item.getCategory() == MiscMibPollingItem.GenericPollingCategory.MISCELLANEOUS) {
                    Oid oid = item.getOid();
                    // Children are keyed by the formatted OID, so when two items share an OID the
                    // later one overwrites the earlier.
                    PropNode oidNode = deviceMibPollingNode.addOrReplaceChild(oid.format());
                    oidNode.putString("name", item.getName());
                    oidNode.putString("units", item.getUnit());
                    oidNode.putString("type", item.getSnmpType().name());
                }
            }
        } catch (Exception e) {
            // Any runtime failure inside the loop, such as a null OID or SNMP type, surfaces as
            // PropNodeStoreException. The argument checks above still throw
            // IllegalArgumentException.
            throw new PropNodeStoreException(e);
        }

    }

    /**
     * Removes the miscellaneous polling list information from the device configuration node of the config tree
     *
     * @param root the config tree
     * @param serial the device serial
     *
     * @throws PropNodeStoreException if the config tree cannot be updated
     */
    public static void removeDeviceMiscPolling(PropNode root, DeviceSerial serial) throws PropNodeStoreException {
        if (root == null) {
            throw new IllegalArgumentException("root is null");
        }
        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }
        try {
            // The device child is removed without checking whether it exists first. Any exception
            // from the removal is wrapped.
            root.removeChild(serial.getSerialString());
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    /**
     * Extracts and returns all interface configurations from the devices branch of the specified prop node.
     *
     * @param root The prop node from which to extract interface configurations
     *
     * @return Map containing the entity ids labeled by each interface configuration tag
     */
    public static Map<EntityTag, Set<EntityId>> extractLegacyInterfaceConfigurations(PropNode root) {

        // root must be non-null. Devices without "selectedInterfaceConfigurations" contribute
        // nothing, and an interface with neither property is skipped.
        Map<EntityTag, Set<EntityId>> interfaceConfigurations = new HashMap<>();

        if (root.hasChild("devices")) {

            for (PropNode deviceNode : root.getChild("devices")) {

                // Get device serial
                DeviceSerial serial = new DeviceSerial(deviceNode.getName());

                // Get the selectedInterfaceConfigurations propNode
                if (deviceNode.hasChild("selectedInterfaceConfigurations")) {
                    PropNode interfaceConfigPropNode = deviceNode.getChild("selectedInterfaceConfigurations");

                    if (interfaceConfigPropNode != null) {
                        for (PropNode interfaceConfPropNode : interfaceConfigPropNode.getChildren()) {

                            // Get interfaceId
                            String interfaceName = interfaceConfPropNode.getName();
                            // Interface ids combine the device serial from the node name with the
                            // child node name.
                            EntityId interfaceId = new InterfaceEntityId(serial, interfaceName);

                            if (interfaceConfPropNode.hasProperty("destination")) {
                                // Create label entity tag
                                String destination = interfaceConfPropNode.getString("destination");
                                EntityTag labelTag = EntityTag.newLabelInstance(destination);

                                // Set label to the interfaceId
                                Set<EntityId> ids = interfaceConfigurations.get(labelTag);
                                if (ids == null) {
                                    ids = new HashSet<>();
                                }
                                ids.add(interfaceId);
                                // The put is needed when a new set was just created. For an
                                // existing set it re-stores the same reference.
                                interfaceConfigurations.put(labelTag, ids);
                            }

                            // Save capacity for input and output
                            if (interfaceConfPropNode.hasProperty("capacity")) {

                                // The legacy capacity is read as a float
                                Long capacity = Float.valueOf(interfaceConfPropNode.getFloat("capacity")).longValue();

                                // The legacy node has one capacity value, so the same number tags
                                // both input and output.
                                EntityTag inputCapacityTag = EntityTag.newInputCapacityInstance(capacity);
                                EntityTag outputCapacityTag = EntityTag.newOutputCapacityInstance(capacity);

                                Set<EntityId> inputCapacityIds = interfaceConfigurations.get(inputCapacityTag);
                                if (inputCapacityIds == null) {
                                    inputCapacityIds = new HashSet<>();
                                }
                                inputCapacityIds.add(interfaceId);

                                Set<EntityId> outputCapacityIds = interfaceConfigurations.get(outputCapacityTag);
                                if (outputCapacityIds == null) {
                                    outputCapacityIds = new HashSet<>();
                                }
                                outputCapacityIds.add(interfaceId);

                                interfaceConfigurations.put(inputCapacityTag, inputCapacityIds);
                                interfaceConfigurations.put(outputCapacityTag, outputCapacityIds);
                            }

                        }

                    }
                }
            }
        }
        return interfaceConfigurations;
    }

    /**
     * Returns null when the node is absent. isMonitorOnly and laUsername are not stored in the
     * node and come only from the caller. "password" is required, while "enablePassword" may be
     * absent and then stays null.
     */
    private static CliConnectionSettings readCliConnectionSettingsNode(PropNode parent, String nodeName, boolean isMonitorOnly, String laUsername) throws PropNodeStoreException {
        if (parent == null) {
            throw new IllegalArgumentException("parent is null");
        }
        if (nodeName == null) {
            throw new IllegalArgumentException("nodeName is null");
        }

        try {
            if (!parent.hasChild(nodeName)) {
                return null;
            }
            PropNode settingsNode = parent.getChild(nodeName);
            int port = settingsNode.getInt("port");
            CliConnectionType type = CLI_CONNECTION_TYPE_STRINGER.fromString(settingsNode.getString("type"));
            String username = settingsNode.getString("username");
            String password = ConfigPropNodeEncryptionUtils.decryptString(settingsNode.getString("password"));
            String enablePassword = ConfigPropNodeEncryptionUtils.decryptStringOrNull(settingsNode.getString("enablePassword", null));
            return new CliConnectionSettings(port, type, username, password, enablePassword, isMonitorOnly, laUsername);
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    private static void writeCliConnectionSettingsNode(PropNode parent, String nodeName, CliConnectionSettings settings) throws PropNodeStoreException {
        if (parent == null) {
            throw new IllegalArgumentException("parent is null");
        }
        if (nodeName == null) {
            throw new IllegalArgumentException("nodeName is null");
        }

        if (settings == null) {
            // Null settings remove the node. Otherwise the node is replaced whole, so it never
            // mixes old and new fields.
            if (parent.hasChild(nodeName)) {
                parent.removeChild(nodeName);
            }
        } else {
            PropNode settingsNode = parent.addOrReplaceChild(nodeName);
            settingsNode.putInt("port", settings.getPort());
            settingsNode.putString("type", CLI_CONNECTION_TYPE_STRINGER.toString(settings.getType()));
            settingsNode.putString("username", settings.getUsername());
            // The password goes through encryptString and the enable password through
            // encryptStringOrNull, matching the decrypt calls used by the reader.
            settingsNode.putString("password", ConfigPropNodeEncryptionUtils.encryptString(settings.getPassword()));
            String enablePassword = ConfigPropNodeEncryptionUtils.encryptStringOrNull(settings.getEnablePassword());
            settingsNode.putString("enablePassword", enablePassword);
        }
    }

    /**
     * A missing node yields the default spec, never null. The plain settings reader returns null
     * in the same case.
     */
    private static SnmpConnectionSettingsSpec readSnmpConnectionSettingsSpecNode(PropNode parent, String settingsNodeName) throws PropNodeStoreException {
        ValidationUtils.checkNull(parent);
        ValidationUtils.checkNull(settingsNodeName);

        try {
            if (!parent.hasChild(settingsNodeName)) {
                return DefaultSnmpConnectionSettingsSpec.getInstance();
            }
            final PropNode settingsNode = parent.getChild(settingsNodeName);
            return readSnmpConnectionSettingsSpecNode(settingsNode);
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    private static SnmpConnectionSettingsSpec readSnmpConnectionSettingsSpecNode(PropNode settingsNode) throws PropNodeStoreException {

        ValidationUtils.checkNull(settingsNode);

        try {
            // Attempt to read the type string
            final String typeString = settingsNode.getString("type", null);

            if (typeString == null) {
                // Unspecified old-style settings spec
                final SnmpConnectionSettings snmpConnectionSettings = readSnmpConnectionSettingsNode(settingsNode);
                return SnmpConnectionSettingsSpecUtils.convertConnectionSettingsToSpec(snmpConnectionSettings, UnspecifiedSnmpConnectionSettingsSpec.getInstance());
            }

            // Parse specified type string
            final SnmpCredentialType type = SnmpCredentialType.getEnumFromName(typeString);

            if (type != null) {
                switch (type) {
                case DEFAULT:
                    return DefaultSnmpConnectionSettingsSpec.getInstance();
                case EXPLICIT:
                    final SnmpConnectionSettings snmpConnectionSettings = readSnmpConnectionSettingsNode(settingsNode);
                    return SnmpConnectionSettingsSpecUtils.convertConnectionSettingsToSpec(snmpConnectionSettings, DefaultSnmpConnectionSettingsSpec.getInstance());
                case SNMP_CREDENTIALS_STORE_PROFILE:
                    final String id = settingsNode.getString("profileId");
                    if (!StringUtils.isNullOrEmptyString(id)) {
                        return new ProfileSnmpConnectionSettingsSpec(id);
                    }
                    // An empty or null profileId falls through to the default spec returned at the
                    // end of the method.
                    break;
                case SNMP_CREDENTIALS_STORE:
                    return SnmpCredentialStoreConnectionSettingsSpec.getInstance();
                default:
                    LOGGER.warn("Unsupported SNMP connection settings specification type \"{}\". Using default SNMP credentials", typeString);
                    break;
                }
            } else {
                LOGGER.warn("Unrecognized SNMP connection settings specification type \"{}\". Using default SNMP credentials", typeString);
            }

        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }

        // Reached for an unrecognized type name, an unsupported credential type, or a profile
        // entry without an id.
        return DefaultSnmpConnectionSettingsSpec.getInstance();
    }

    private static SnmpConnectionSettings readSnmpConnectionSettingsNode(PropNode parent, String nodeName) throws PropNodeStoreException {
        if (parent == null) {
            throw new IllegalArgumentException("parent is null");
        }
        if (nodeName == null) {
            throw new IllegalArgumentException("nodeName is null");
        }

        try {
            if (!parent.hasChild(nodeName)) {
                return null;
            }
            PropNode settingsNode = parent.getChild(nodeName);

            return readSnmpConnectionSettingsNode(settingsNode);
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    private static SnmpConnectionSettings readSnmpConnectionSettingsNode(PropNode settingsNode) throws PropNodeStoreException {

        ValidationUtils.checkNull(settingsNode);

        try {
            // snmpVersion and port are required for every version. For V3, both passwords are
            // optional and become null when absent.
            SnmpVersion snmpVersion = SNMP_VERSION_STRINGER.fromString(settingsNode.getString("snmpVersion"));
            int port = settingsNode.getInt("port");
            SnmpConnectionSettings settings;
            switch (snmpVersion) {
            case V2C:
                String communityString = settingsNode.getString("communityString");
                settings = new Snmp2ConnectionSettings(port, communityString);
                break;
            case V3:
                String securityName = settingsNode.getString("securityName");
                SnmpAuthProtocol authProtocol = SNMP_AUTH_PROTOCOL_STRINGER.fromString(settingsNode.getString("authProtocol"));
                SnmpEncProtocol encProtocol = SNMP_ENC_PROTOCOL_STRINGER.fromString(settingsNode.getString("encProtocol"));
                String authPassword = ConfigPropNodeEncryptionUtils.decryptStringOrNull(settingsNode.getString("authPassword", null));
                String encPassword = ConfigPropNodeEncryptionUtils.decryptStringOrNull(settingsNode.getString("encPassword", null));
                settings = new Snmp3ConnectionSettings(port, securityName, authProtocol, encProtocol, authPassword, encPassword);
                break;
            default:
                // Versions other than V2C and V3 end here and reach the caller as
                // PropNodeStoreException.
                throw new RuntimeException("unhandled snmp version: " + snmpVersion);
            }
            return settings;
        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    private static void writeOrRemoveSnmpConnectionSettingsSpecNode(PropNode parent, String settingsNodeName, SnmpConnectionSettingsSpec settingsSpec) throws PropNodeStoreException {

        ValidationUtils.checkNull(parent);
        // An empty node name is rejected as well as a null one. A null spec removes the node.
        ValidationUtils.checkEmptyString(settingsNodeName);

        writeOrRemoveSettingsNode(parent, settingsNodeName, settingsSpec, ConfigPropNodeUtils::writeSnmpConnectionSettingsSpecNode);
    }

    private static void writeSnmpConnectionSettingsSpecNode(PropNode settingsNode, SnmpConnectionSettingsSpec settingsSpec) throws PropNodeStoreException {

        ValidationUtils.checkNull(settingsNode);
        ValidationUtils.checkNull(settingsSpec);

        try {

            // The type is stored as the enum name() and read back with getEnumFromName. Renaming
            // an enum constant breaks nodes that are already stored.
            settingsNode.putString("type", settingsSpec.getType().name());

            switch (settingsSpec.getType()) {
            case DEFAULT:
            case SNMP_CREDENTIALS_STORE:
            case UNSPECIFIED:
                break;
            case EXPLICIT:
                // The cast relies on getType() returning EXPLICIT only for
                // ExplicitSnmpConnectionSettingsSpec. A mismatch raises ClassCastException, which
                // is wrapped below.
                final SnmpConnectionSettings snmpConnectionSettings = ((ExplicitSnmpConnectionSettingsSpec) settingsSpec).getSnmpConnectionSettings();
                // The connection fields go into the same node as "type", which is where the
                // EXPLICIT read branch looks for them.
                writeSnmpConnectionSettingsNode(settingsNode, snmpConnectionSettings);
                break;
            case SNMP_CREDENTIALS_STORE_PROFILE:
                settingsNode.putString("profileId", ((ProfileSnmpConnectionSettingsSpec) settingsSpec).getId());
                break;
            default:
                throw new IllegalArgumentException("Unhandled SNMP connection settings type " + settingsSpec.getType().name());
            }

        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    private static void writeOrRemoveSnmpConnectionSettingsNode(PropNode parent, String settingsNodeName, SnmpConnectionSettings settings) throws PropNodeStoreException {

        ValidationUtils.checkNull(parent);
        // A null settings value removes the node rather than writing an empty one.
        ValidationUtils.checkEmptyString(settingsNodeName);

        writeOrRemoveSettingsNode(parent, settingsNodeName, settings, ConfigPropNodeUtils::writeSnmpConnectionSettingsNode);
    }

    private static void writeSnmpConnectionSettingsNode(PropNode settingsNode, SnmpConnectionSettings settings) throws PropNodeStoreException {

        ValidationUtils.checkNull(settingsNode);
        ValidationUtils.checkNull(settings);

        try {

            // snmpVersion and port are written inside each case so that an unsupported version
            // writes nothing before it throws.
            switch (settings.getSnmpVersion()) {
            case V2C:
                settingsNode.putString("snmpVersion", SNMP_VERSION_STRINGER.toString(settings.getSnmpVersion()));
                settingsNode.putInt("port", settings.getPort());
                // The cast relies on the reported version matching the concrete settings class.
                Snmp2ConnectionSettings snmp2ConnectionSettings = (Snmp2ConnectionSettings) settings;
                settingsNode.putString("communityString", snmp2ConnectionSettings.getCommunityString());
                break;
            case V3:
                settingsNode.putString("snmpVersion", SNMP_VERSION_STRINGER.toString(settings.getSnmpVersion()));
                settingsNode.putInt("port", settings.getPort());
                Snmp3ConnectionSettings snmp3ConnectionSettings = (Snmp3ConnectionSettings) settings;
                settingsNode.putString("securityName", snmp3ConnectionSettings.getSecurityName());
                settingsNode.putString("authProtocol", SNMP_AUTH_PROTOCOL_STRINGER.toString(snmp3ConnectionSettings.getAuthProtocol()));
                settingsNode.putString("encProtocol", SNMP_ENC_PROTOCOL_STRINGER.toString(snmp3ConnectionSettings.getEncProtocol()));
                String authPassword = ConfigPropNodeEncryptionUtils.encryptStringOrNull(snmp3ConnectionSettings.getAuthPassword());
                settingsNode.putString("authPassword", authPassword);
                String encPassword = ConfigPropNodeEncryptionUtils.encryptStringOrNull(snmp3ConnectionSettings.getEncPassword());
                settingsNode.putString("encPassword", encPassword);
                break;
            default:
                throw new IllegalArgumentException("Unsupported SNMP version " + settings.getSnmpVersion());
            }

        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

    /**
     * Shared write path. A null value deletes the child node. A non-null value replaces the node
     * wholesale, so keys from an earlier write, such as profileId after switching to EXPLICIT, do
     * not linger.
     */
    private static <T> void writeOrRemoveSettingsNode(PropNode parent, String settingsNodeName, T settings, SettingsNodeWriter<T> settingsNodeWriter) throws PropNodeStoreException {
        ValidationUtils.checkNull(parent);
        ValidationUtils.checkEmptyString(settingsNodeName);
        ValidationUtils.checkNull(settingsNodeWriter);

        try {
            if (settings == null) {
                if (parent.hasChild(settingsNodeName)) {
                    parent.removeChild(settingsNodeName);
                }
            } else {
                final PropNode settingsNode = parent.addOrReplaceChild(settingsNodeName);
                settingsNodeWriter.accept(settingsNode, settings);
            }

        } catch (Exception e) {
            throw new PropNodeStoreException(e);
        }
    }

}
