/*
 * Declares the device discovery settings a node can query: listener registration for setting
 * changes, separate node-side and server-side error checks, the set of sysObjIds used to generate
 * device serials, and the properties and directories the discovery process runs with.
 */
package com.melritix.lanet.node.settings;

import com.melritix.lanet.commons.core.discovery.DiscoveryManager;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettings;
import com.melritix.lanet.server.core.settings.DeviceDiscoverySettingsChangeListener;

import java.io.File;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public interface NodeDeviceDiscoverySettingsService {
    public void addListener(DeviceDiscoverySettingsChangeListener listener);

    public void removeListener(DeviceDiscoverySettingsChangeListener listener);

    public boolean hasNodeError();

    /**
     * The properties depend on the identification type, the trap input and output settings and the
     * starting list of SNMP connection settings passed by the caller.
     */
    public Properties getNetFerretProperties(DiscoveryManager.DeviceIdentificationType deviceIdentificationType, String trapInException, int trapOutExceptionPort, List<SnmpConnectionSettings> initialSnmpConnectionSettings);

    Set<String> getSysObjIdSetToGenerateDeviceSerial();

    File getNetFerretVendorDir();

    File getNetFerretRootConfigDir();

    /**
     * The log and report directories take the identification type, so each type can have its own
     * location.
     */
    File getNetFerretLogDir(DiscoveryManager.DeviceIdentificationType deviceIdentificationType);

    File getNetFerretReportDir(DiscoveryManager.DeviceIdentificationType deviceIdentificationType);

    public boolean hasServerError();
}
