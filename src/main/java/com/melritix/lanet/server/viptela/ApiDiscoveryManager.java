package com.melritix.lanet.server.viptela;

import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedDiscoveryModel;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.node.NodeInfo;

/**
 * Implementations report the needed adding, removing or updating of stored device records in the
 * returned model rather than applying it.
 */
public interface ApiDiscoveryManager {

    /**
     * Runs the device discovery process for the given SD-WAN device using the custom API model of the device.
     *
     * @param node the device to run the discovery for
     * @param snmpSettings SNMP connection settings
     * @throws Exception if an error occurs while running the discovery
     * @return {@link ExtendedDiscoveryModel} that includes required change status (adding / removing / updating) to stored device records
     */
    ExtendedDiscoveryModel runDiscovery(NodeInfo node, SnmpConnectionSettingsSpec snmpSettings) throws Exception;
}
