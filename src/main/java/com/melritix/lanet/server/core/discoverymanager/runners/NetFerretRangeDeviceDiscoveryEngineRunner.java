/*
 * Sets up a DeviceDiscoveryEngineRunner for a list of IP address ranges rather than a seed subnet.
 * The constructor builds a NetFerretDeviceDiscoveryEngineImpl with a hop limit fixed at 0 and
 * hands it to the parent with a thread factory naming threads RangeDeviceDiscoveryEngineRunner. It
 * then gives the engine one request subnet value derived from all the ranges.
 */
package com.melritix.lanet.server.core.discoverymanager.runners;

import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.discovery.DeviceDiscoveryProcessListener;
import com.melritix.lanet.commons.core.discovery.DiscoveryManager;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.settings.ConnectionSettingsManager;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettings;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.node.settings.NodeDeviceDiscoverySettingsService;
import com.melritix.lanet.server.core.discoverymanager.NetFerretDeviceDiscoveryEngineImpl;
import com.melritix.lanet.server.core.discoverymanager.netferret.NetFerretInputSubnetTransformer;
import com.melritix.lanet.server.core.services.ServerSettings;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.snmp.SnmpManager;
import com.melritix.lanet.server.device.vendor.product.ProductModelManager;

import java.util.List;
import java.util.UUID;

public class NetFerretRangeDeviceDiscoveryEngineRunner extends DeviceDiscoveryEngineRunner {

    public NetFerretRangeDeviceDiscoveryEngineRunner(DiscoveryManager.DeviceIdentificationType rediscoverEnable,
                                                     List<DeviceModel> rediscoverDeviceList,
                                                     UUID requestId,
                                                     SnmpManager snmpManager,
                                                     ProductModelManager productModelManager,
                                                     ServerSettings serverSettings,
                                                     SdfConfigManager configManager,
                                                     ConnectionSettingsManager connectionSettingsManager,

                                                     AlertsManager alertsManager,
                                                     NodeDeviceDiscoverySettingsService deviceDiscoverySettingsService,
                                                     List<SnmpConnectionSettings> multipleSnmpConnectionSettings,
                                                     ServerToNodeSettingsService serverToNodeSettingsService,
                                                     List<IpAddressRange> ipAddressListToIdentify,
                                                     DeviceDiscoveryProcessListener rangeDiscoveryProcessListener) {

        // Because Java puts the super call first, the engine already exists when the range list is
        // checked below; the range list itself is never passed to the parent, and the engine's hop
        // limit is 0 for every range run.
        super(requestId,
            snmpManager,
            configManager,
            connectionSettingsManager,
            alertsManager,
            productModelManager,
            serverSettings,
            runnable -> ThreadManagement.createThread(runnable, "RangeDeviceDiscoveryEngineRunner"),
            new NetFerretDeviceDiscoveryEngineImpl(rediscoverEnable, rediscoverDeviceList, requestId, 0, multipleSnmpConnectionSettings, configManager, deviceDiscoverySettingsService),
            multipleSnmpConnectionSettings,
            rangeDiscoveryProcessListener, serverToNodeSettingsService, rediscoverEnable);
        ValidationUtils.checkNull(rediscoverEnable);
        // The range list must be present and hold at least one range, since it is the only source
        // of the request subnet.
        ValidationUtils.checkNull(ipAddressListToIdentify);
        ValidationUtils.checkEmptyCollection(ipAddressListToIdentify);
        // Sets the inherited field to the same list already passed to the parent and to the
        // engine.
        this.multipleSnmpConnectionSettings = multipleSnmpConnectionSettings;
        // All ranges are collapsed by NetFerretInputSubnetTransformer into the single value the
        // engine takes as its request subnet.
        this.deviceDiscoveryEngine.setRequestSubnet(NetFerretInputSubnetTransformer.getTransformedSubnet(ipAddressListToIdentify));
    }
}
