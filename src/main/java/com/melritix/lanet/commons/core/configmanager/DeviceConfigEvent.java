package com.melritix.lanet.commons.core.configmanager;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.cli.CliConnectionInfo;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.session.SessionInfo;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.node.NodeId;

import java.util.EventObject;

import net.jcip.annotations.Immutable;

/**
 * A change to the configuration of one device: the device and its settings after the change, the
 * settings before it, and the connection settings. The session info names the user whose request
 * made the change and is null for changes the system made on its own.
 */
@Immutable
public class DeviceConfigEvent extends EventObject {

    public enum Type {
        DEVICE_ADDED,
        DEVICE_REMOVED,
        DEVICE_INFO_CHANGED,
        DEVICE_SETTINGS_CHANGED,
        EXPLICIT_CLI_CONNECTION_SETTINGS_CHANGED,
        EXPLICIT_SNMP_CONNECTION_SETTINGS_CHANGED
    }

    private final Type type;
    private final NodeId nodeId;
    private final DeviceInfo deviceInfo;
    private final DeviceSettings oldDeviceSettings;
    private final DeviceSettings deviceSettings;
    private final CliConnectionSettings cliConnectionSettings;
    private final SnmpConnectionSettingsSpec snmpConnectionSettingsSpec;
    private final SessionInfo sessionInfo;

    /**
     * The CLI connection settings may be null, e.g. for a removed device; so may the session info.
     */
    public DeviceConfigEvent(Object source, Type type, NodeId nodeId, DeviceInfo deviceInfo, DeviceSettings oldDeviceSettings,
                             DeviceSettings deviceSettings, CliConnectionSettings cliConnectionSettings,
                             SnmpConnectionSettingsSpec snmpConnectionSettingsSpec, SessionInfo sessionInfo) {
        super(source);
        ValidationUtils.checkNull(type);
        ValidationUtils.checkNull(deviceInfo);
        ValidationUtils.checkNull(snmpConnectionSettingsSpec);

        this.type = type;
        this.nodeId = nodeId;
        this.deviceInfo = deviceInfo;
        this.oldDeviceSettings = oldDeviceSettings;
        this.deviceSettings = deviceSettings;
        this.cliConnectionSettings = cliConnectionSettings;
        this.snmpConnectionSettingsSpec = snmpConnectionSettingsSpec;
        this.sessionInfo = sessionInfo;
    }

    public Type getType() {
        return type;
    }

    public DeviceSerial getSerial() {
        return deviceInfo.getSerial();
    }

    public NodeId getNodeId() {
        return nodeId;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public DeviceSettings getOldDeviceSettings() {
        return oldDeviceSettings;
    }

    public DeviceSettings getDeviceSettings() {
        return deviceSettings;
    }

    public CliConnectionSettings getCliConnectionSettings() {
        return cliConnectionSettings;
    }

    /**
     * The CLI connection settings applied to the device's address, or null when the event has no
     * CLI connection settings.
     */
    public CliConnectionInfo getCliConnectionInfo() {
        return (cliConnectionSettings != null) ? cliConnectionSettings.getConnectionInfo(deviceInfo.getAddress()) : null;
    }

    public SnmpConnectionSettingsSpec getSnmpConnectionSettingsSpec() {
        return snmpConnectionSettingsSpec;
    }

    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[type=" + type + ", serial=" + getSerial() + ", nodeId=" + nodeId + "]";
    }
}
