/*
 * Node-side operations for device configuration: applying an old-to-new config change, copying
 * running config to startup config, and listing or applying autosaved restore configs. Each method
 * that acts on a device takes the acting username as an explicit argument. This lets a caller such
 * as SSPReplicableDeviceConfigManager resolve the username from its own session and pass it in.
 */
package com.melritix.lanet.server.core.deviceconfig.manager;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.comm.ConnectionUnconfiguredException;
import com.melritix.lanet.commons.core.deviceconfig.ex.CliConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.ex.IncompatibleConfigException;
import com.melritix.lanet.commons.core.deviceconfig.ex.InvalidConfigException;
import com.melritix.lanet.commons.core.deviceconfig.ex.StaleConfigException;
import com.melritix.lanet.commons.core.deviceconfig.manager.DeviceConfigManagerListener;
import com.melritix.lanet.commons.core.deviceconfig.manager.RestoreInfo;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.update.UpdateCommand;
import com.melritix.lanet.commons.core.security.authz.AuthorizationException;
import com.melritix.lanet.commons.node.NodeUnavailableException;

import java.util.List;

public interface NodeDeviceConfigManager {

    /**
     * Listeners added here are what SSPReplicableDeviceConfigManager registers its bean-invocation
     * sender through.
     */
    void addDeviceConfigManagerListener(DeviceConfigManagerListener listener);

    void removeDeviceConfigManagerListener(DeviceConfigManagerListener listener);

    /**
     * The flags and the username are passed in unchanged by SSPReplicableDeviceConfigManager,
     * which supplies the username from the current session.
     */
    void updateConfig(String label, DeviceSerial serial, ConfigModel oldConfig, ConfigModel newConfig, CliConnectionSettings cliConnectionSettings, boolean partialConfig, boolean saveToStartup, boolean saveRestoreInfo, String username)
            throws InvalidConfigException, IncompatibleConfigException, StaleConfigException, ConnectionUnavailableException, ConnectionUnconfiguredException, CliConfigureException, NodeUnavailableException;

    /**
     * Takes the same inputs as updateConfig, additionally declares AuthorizationException, and
     * returns each UpdateCommand paired with a String.
     */
    List<ImmutablePair<UpdateCommand, String>> updateConfigAndReturnResults(String label, DeviceSerial serial, ConfigModel oldConfig, ConfigModel newConfig, CliConnectionSettings cliConnectionSettings, boolean partialConfig, boolean saveToStartup, boolean saveRestoreInfo, String username)
            throws AuthorizationException, InvalidConfigException, IncompatibleConfigException, StaleConfigException, ConnectionUnavailableException, ConnectionUnconfiguredException, CliConfigureException, NodeUnavailableException;

    void saveRunningConfigToStartupConfig(DeviceSerial serial, CliConnectionSettings cliConnectionSettings, boolean partialConfig, String username)
            throws ConnectionUnavailableException, ConnectionUnconfiguredException, CliConfigureException, NodeUnavailableException;

    /**
     * Restore queries take no username; SSPReplicableDeviceConfigManager passes them straight
     * through.
     */
    List<RestoreInfo> getRestoreInfos();

    RestoreInfo getRestoreInfo(DeviceSerial serial);

    boolean isHasRestoreInfo(DeviceSerial serial);

    /**
     * Declares NoSuchObjectException, the type AutosaveManager.getRestoreConfigModel throws for a
     * serial with no index entry.
     */
    void restoreConfig(DeviceSerial serial, CliConnectionSettings cliConnectionSettings, boolean saveToStartup, String username)
            throws NoSuchObjectException, InvalidConfigException, IncompatibleConfigException, ConnectionUnavailableException, ConnectionUnconfiguredException, CliConfigureException, NodeUnavailableException;
}
