/*
 * Maps each DeviceConnectionType to the settings used to open that kind of connection, holding
 * only the kinds that were supplied. The public constructor drops null arguments, so an absent
 * kind reads as false from hasConnectionSetting and as null from the getters. The map is wrapped
 * as immutable; setConnectSettings copies it, adds or replaces one entry and returns a new
 * instance through the private map constructor, leaving this one unchanged. The typed getters cast
 * the stored value, so each key must hold the matching settings class.
 */
package com.melritix.lanet.commons.core.connectioninfo;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettings;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ConnectionSettings implements Serializable {

    //This map is immutable
    private final Map<DeviceConnectionType, ConnectSettings> connectionMap;

    /**
     * Constructs a connectionSettings object for use as an empty object.
     */
    public ConnectionSettings() {
        // With an empty map every has-check returns false and every getter returns null.
        this.connectionMap = CollectionUtils.toImmutableMap(new HashMap<DeviceConnectionType, ConnectSettings>());
    }

    /**
     * Constructs a connectionSettings object containing information needed to connect to a device to
     * gather data.
     *
     * @param cliConfigInfo CliConnectionSettings used to make connections if needed.
     * @param cliMonitorInfo CliConnectionSettings used to make connections if needed.
     * @param snmpInfo SnmpConnectionInfo used to make connections if needed.
     */
    public ConnectionSettings(final CliConnectionSettings cliConfigInfo,
                              final CliConnectionSettings cliMonitorInfo,
                              final SnmpConnectionSettings snmpInfo) {

        this.connectionMap = buildConnectionMap(cliConfigInfo, cliMonitorInfo, snmpInfo);
    }

    /**
     * Called only from setConnectSettings, wrapping the copy it has just built.
     */
    private ConnectionSettings(final Map<DeviceConnectionType, ConnectSettings> newConnectionMap) {

        this.connectionMap = CollectionUtils.toImmutableMap(newConnectionMap);
    }

    /**
     * Null arguments are skipped so containsKey reflects only supplied kinds; for example (null,
     * monitor, snmp) gives a map with only SNMP and CLI_MONITOR keys.
     */
    private Map<DeviceConnectionType, ConnectSettings> buildConnectionMap(final CliConnectionSettings configCliInfo,
                                                                          final CliConnectionSettings monitorCliInfo,
                                                                          final SnmpConnectionSettings snmpInfo) {
        final Map<DeviceConnectionType, ConnectSettings> tempMap = new HashMap<>();

        if (snmpInfo != null) {
            tempMap.put(DeviceConnectionType.SNMP, snmpInfo);
        }

        if (monitorCliInfo != null) {
            tempMap.put(DeviceConnectionType.CLI_MONITOR, monitorCliInfo);
        }

        if (configCliInfo != null) {
            tempMap.put(DeviceConnectionType.CLI_CONFIG, configCliInfo);
        }

        return CollectionUtils.toImmutableMap(tempMap);
    }

    public ConnectionSettings setConnectSettings(final DeviceConnectionType type, final ConnectSettings newConnectInfo) {

        // Copies into a mutable HashMap because the stored map is immutable.
        final Map<DeviceConnectionType, ConnectSettings> tempMap = new HashMap<>(this.connectionMap);

        // Replaces any existing entry for the type. Nothing ties the value's class to the key, so
        // storing non-CLI settings under a CLI key makes getCliSettings throw ClassCastException
        // for that key.
        tempMap.put(type, newConnectInfo);

        return new ConnectionSettings(tempMap);
    }

    public ConnectSettings getConnectionSetting(final DeviceConnectionType type) {
        if (this.connectionMap.containsKey(type)) {
            return this.connectionMap.get(type);
        }

        return null;
    }

    public boolean hasConnectionSetting(final DeviceConnectionType type) {
        if(type == null){
            return false;
        }

        return this.connectionMap.containsKey(type);
    }

    /**
     * The cast throws ClassCastException unless the value under the given key is a
     * CliConnectionSettings, so callers should pass CLI_MONITOR or CLI_CONFIG.
     */
    public CliConnectionSettings getCliSettings (final DeviceConnectionType type) {
        if (this.connectionMap.containsKey(type)) {
            return (CliConnectionSettings) this.connectionMap.get(type);
        }

        return null;
    }

    /**
     * The cast holds while only SnmpConnectionSettings is stored under SNMP, which the public
     * constructor ensures but setConnectSettings does not check.
     */
    public SnmpConnectionSettings getSnmpSettings () {
        if (this.connectionMap.containsKey(DeviceConnectionType.SNMP)) {
            return (SnmpConnectionSettings) this.connectionMap.get(DeviceConnectionType.SNMP);
        }

        return null;
    }

}
