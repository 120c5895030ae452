package com.melritix.lanet.server.apicem;

import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedDiscoveryModel;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.node.NodeInfo;

/**
 * Performs Discovery for Cisco APIC-EM platform
 * */
public interface ApicEmDiscoveryService {

    /**
     * Runs discovery for Cisco APIC-EM platform and returns the report in vendor-independent format
     * @param apicEmController APIC-EM HTTP API connector, through which all APIC-EM data is fetched
     * @param nodeInfo information about the node
     * @param snmpConnectionSettingsSpec the SNMP connection settings spec to use to fill in the discovery of devices
     * @return discovery report, with all collected data in vendor-independent representation
     * */
    ExtendedDiscoveryModel runApicEmDiscovery(ApicEmApiConnector apicEmController, NodeInfo nodeInfo, SnmpConnectionSettingsSpec snmpConnectionSettingsSpec);
}
