/*
 * Sets up a DeviceDiscoveryEngineRunner whose engine is given a hop limit and a single seed
 * subnet. The constructor builds a NetFerretDeviceDiscoveryEngineImpl from the identification
 * type, rediscovery list, request id, hop limit and SNMP settings. It hands that engine to the
 * parent together with a thread factory naming threads NextHopDeviceDiscoveryEngineRunner, then
 * points the engine at the seed subnet.
 */
package com.melritix.lanet.server.core.discoverymanager.runners;

import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.discovery.DeviceDiscoveryProcessListener;
import com.melritix.lanet.commons.core.discovery.DiscoveryManager;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.settings.ConnectionSettingsManager;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettings;
import com.melritix.lanet.node.settings.NodeDeviceDiscoverySettingsService;
import com.melritix.lanet.server.core.discoverymanager.NetFerretDeviceDiscoveryEngineImpl;
import com.melritix.lanet.server.core.services.ServerSettings;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.snmp.SnmpManager;
import com.melritix.lanet.server.device.vendor.product.ProductModelManager;

import java.util.List;
import java.util.UUID;

public class NetFerretNextHopDeviceDiscoveryEngineRunner extends DeviceDiscoveryEngineRunner {

    public NetFerretNextHopDeviceDiscoveryEngineRunner(DiscoveryManager.DeviceIdentificationType rediscoverEnable,
                                                       List<DeviceModel> rediscoverDeviceList, UUID requestId,
                                                       Ipv4Address seedSubnetAddress,
                                                       int maxHops, SnmpManager snmpManager,
                                                       SdfConfigManager configManager,
                                                       ConnectionSettingsManager connectionSettingsManager,
                                                       AlertsManager alertsManager,
                                                       NodeDeviceDiscoverySettingsService deviceDiscoverySettingsService,
                                                       ProductModelManager productModelManager,
                                                       ServerSettings serverSettings,
                                                       List<SnmpConnectionSettings> multipleSnmpConnectionSettings,
                                                       ServerToNodeSettingsService serverToNodeSettingsService,
                                                       DeviceDiscoveryProcessListener rangeDiscoveryProcessListener) {
        // Java requires the super call first, so the engine is built from these arguments before
        // any of the checks below run.
        super(requestId,
            snmpManager,
            configManager,
            connectionSettingsManager,
            alertsManager,
            productModelManager,
            serverSettings,
            runnable -> ThreadManagement.createThread(runnable, "NextHopDeviceDiscoveryEngineRunner"),
            new NetFerretDeviceDiscoveryEngineImpl(rediscoverEnable, rediscoverDeviceList, requestId, maxHops, multipleSnmpConnectionSettings, configManager, deviceDiscoverySettingsService),
            multipleSnmpConnectionSettings,
            rangeDiscoveryProcessListener, serverToNodeSettingsService, rediscoverEnable);
        ValidationUtils.checkNull(rediscoverEnable);
        // seedSubnetAddress is checked here rather than passed to the parent, since its only use
        // is the request subnet set below.
        ValidationUtils.checkNull(seedSubnetAddress);
        ValidationUtils.checkNegative(maxHops);
        // The same list was already given to the parent constructor and to the engine; this
        // assignment sets the inherited field directly.
        this.multipleSnmpConnectionSettings = multipleSnmpConnectionSettings;
        // The engine receives the seed as its display-name string, not as an address object.
        this.deviceDiscoveryEngine.setRequestSubnet(seedSubnetAddress.getDisplayName());
    }
}
