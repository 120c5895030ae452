/*
 * Stateless entry point that checks its three arguments and runs discovery through a new runner
 * for each call.
 */
package com.melritix.lanet.server.apicem;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedDiscoveryModel;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.node.NodeInfo;

public class ApicEmDiscoveryServiceImpl implements ApicEmDiscoveryService {

    @Override
    public ExtendedDiscoveryModel runApicEmDiscovery(ApicEmApiConnector apicEmController, NodeInfo nodeInfo, SnmpConnectionSettingsSpec snmpConnectionSettingsSpec) {
        ValidationUtils.checkAllNull(apicEmController, nodeInfo, snmpConnectionSettingsSpec);
        // A fresh runner binds each call to the given connector, so nothing is kept between calls.
        ApicEmDiscoveryRunner runner = new ApicEmDiscoveryRunner(apicEmController);
        return runner.runApicEmDiscovery(nodeInfo, snmpConnectionSettingsSpec);
    }

}
