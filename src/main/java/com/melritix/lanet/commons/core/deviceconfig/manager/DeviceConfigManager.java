/*
 * Declares the blocking contract for pushing configuration changes to a device, copying the
 * running configuration to startup, and restoring a device from kept RestoreInfo records. Callers
 * register DeviceConfigManagerListener objects to receive DeviceConfigManagerEvent notices. The
 * update methods take the old and new ConfigModel together with CLI connection settings, and their
 * throws clauses cover invalid, stale or incompatible models, unavailable or unconfigured
 * connections, unavailable nodes and CLI failures.
 */
package com.melritix.lanet.commons.core.deviceconfig.manager;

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
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.update.UpdateCommand;
import com.melritix.lanet.commons.core.security.authz.AuthorizationException;
import com.melritix.lanet.commons.node.NodeUnavailableException;

import java.util.List;

public interface DeviceConfigManager {
    /**
     * Registered listeners receive events through deviceConfigManagerEvent.
     */
    void addDeviceConfigManagerListener(DeviceConfigManagerListener listener);
    void removeDeviceConfigManagerListener(DeviceConfigManagerListener listener);

    /**
     * Unlike its asynchronous counterpart, this takes a username first; the three boolean flags
     * are passed through as given, and their effect is decided by the implementation.
     */
    void updateConfig(String username, DeviceSerial serial, ConfigModel oldConfig, ConfigModel newConfig,
                      CliConnectionSettings settings, boolean manualRestore, boolean updateOnly, boolean saveToStartupConfig)
        throws InvalidConfigException, IncompatibleConfigException, StaleConfigException, ConnectionUnavailableException, ConnectionUnconfiguredException, CliConfigureException, NodeUnavailableException;

    /**
     * Returns each UpdateCommand paired with a string; only this variant also declares
     * AuthorizationException.
     */
    List<ImmutablePair<UpdateCommand, String>> updateConfigAndReturnResults(String username, DeviceSerial serial, ConfigModel oldConfig, ConfigModel newConfig,
                                                                            CliConnectionSettings settings, boolean manualRestore, boolean updateOnly, boolean saveToStartupConfig)
        throws AuthorizationException, InvalidConfigException, IncompatibleConfigException, StaleConfigException, ConnectionUnavailableException, ConnectionUnconfiguredException, CliConfigureException, NodeUnavailableException;

    /**
     * Takes no models or username, only the device serial, connection settings and the
     * manualRestore flag.
     */
    void saveRunningConfigToStartupConfig(DeviceSerial serial, CliConnectionSettings settings,
                               boolean manualRestore)
        throws ConnectionUnavailableException, ConnectionUnconfiguredException, CliConfigureException, NodeUnavailableException;

    /**
     * Restore records are keyed by DeviceSerial; each RestoreInfo holds that serial and a
     * username.
     */
    List<RestoreInfo> getRestoreInfos();
    RestoreInfo getRestoreInfo(DeviceSerial serial);
    boolean isHasRestoreInfo(DeviceSerial serial);
    /**
     * Only this method declares NoSuchObjectException, and unlike the update methods it takes no
     * model or username.
     */
    void restoreConfig(DeviceSerial serial, CliConnectionSettings settings, boolean manualRestore)
        throws NoSuchObjectException, InvalidConfigException, IncompatibleConfigException, ConnectionUnavailableException, ConnectionUnconfiguredException, CliConfigureException, NodeUnavailableException;
}
