package com.melritix.lanet.client.core.deviceconfig.manager;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.lanet.common.domain.device.DeviceSerial;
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

import java.awt.Window;
import java.util.List;

/**
 * Client-facing device config API. Callers pass a parent window instead of CLI connection
 * settings. The window can be used to ask the user for settings when the device has none
 * configured.
 */
public interface ClientDeviceConfigManager {
	/**
	 * Adds a device config manager listener that will receive a notification when the device config manager model changes.
	 *
	 * @param listener A DeviceConfigManagerListener
	 */
	public void addDeviceConfigManagerListener(DeviceConfigManagerListener listener);

	/**
	 * Remove a device config manager listener that will receive a notification when the device config manager model changes.
	 *
	 * @param listener A DeviceConfigManagerListener
	 */
	public void removeDeviceConfigManagerListener(DeviceConfigManagerListener listener);

	/**
	 * Applies newConfig to the device identified by serial, with oldConfig as the expected current
	 * config. The three flags are passed through unchanged. mainWindow may be null, and
	 * PromptingDeviceConfigManager then falls back to its own main window.
	 */
	public void updateConfig(String label,
	                         Window mainWindow,
	                         DeviceSerial serial,
	                         ConfigModel oldConfig,
	                         ConfigModel newConfig,
	                         boolean partialConfig,
	                         boolean saveToStartup,
	                         boolean saveRestoreInfo) throws InvalidConfigException, IncompatibleConfigException, StaleConfigException, ConnectionUnavailableException, ConnectionUnconfiguredException, CliConfigureException, NodeUnavailableException;

	/**
	 * Same as updateConfig, but also returns a list that pairs each UpdateCommand with a String.
	 */
	public List<ImmutablePair<UpdateCommand, String>> updateConfigAndReturnResults(String label,
	                                                                               Window mainWindow,
	                                                                               DeviceSerial serial,
	                                                                               ConfigModel oldConfig,
	                                                                               ConfigModel newConfig,
	                                                                               boolean partialConfig,
	                                                                               boolean saveToStartup,
	                                                                               boolean saveRestoreInfo) throws AuthorizationException, InvalidConfigException, IncompatibleConfigException, StaleConfigException, ConnectionUnavailableException, ConnectionUnconfiguredException, CliConfigureException, NodeUnavailableException;

	/**
	 * Copies the device's running config to its startup config. It may prompt for CLI settings
	 * under mainWindow, just like updateConfig.
	 */
	public void saveRunningConfigToStartupConfig(Window mainWindow,
			DeviceSerial serial, boolean partialConfig) throws ConnectionUnavailableException, ConnectionUnconfiguredException, CliConfigureException, NodeUnavailableException;

	/**
	 * Provides the restore information for all managed devices.
	 * @return a list of RestoreInfo
	 */
	List<RestoreInfo> getRestoreInfos();

	/**
	 * Provides the restore information for one device.
	 * @param serial the serial that identifies the device.
	 * @return the restore information for the specified device.
	 */
	RestoreInfo getRestoreInfo(DeviceSerial serial);

	/**
	 * Indicates whether the specified device has restore information available.
	 * @param serial the serial that identifies the device.
	 * @return true if restore information is available, otherwise false.
	 */
	boolean isHasRestoreInfo(DeviceSerial serial);

	/**
	 * Restore the configuration of the specified device.
	 * @param serial the serial that identifies the device.
	 * @param saveToStartup indicates to save to the startup-config.
	 * @throws NoSuchObjectException if there is no restore info available for the specified device.
	 */
	void restoreConfig(Window mainWindow,
	                   DeviceSerial serial,
	                   boolean saveToStartup) throws NoSuchObjectException, InvalidConfigException, IncompatibleConfigException, ConnectionUnavailableException, ConnectionUnconfiguredException, CliConfigureException, NodeUnavailableException;
}
