package com.melritix.lanet.client.core.deviceconfig.manager;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.manager.DeviceConfigManagerListener;
import com.melritix.lanet.commons.core.deviceconfig.manager.RestoreInfo;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.update.UpdateCommand;

import java.awt.Window;
import java.util.List;

/**
 * Asynchronous form of ClientDeviceConfigManager. Each method takes an AsyncCallback in place of a
 * return value and checked exceptions, and the result or failure is delivered through it.
 */
public interface ClientDeviceConfigManagerAsync {
	/**
	 * Adds a device config manager listener that will receive a notification when the device config manager model changes.
	 *
	 * @param listener A DeviceConfigManagerListener
	 */
	void addDeviceConfigManagerListener(DeviceConfigManagerListener listener, AsyncCallback<Void> callback);

	/**
	 * Remove a device config manager listener that will receive a notification when the device config manager model changes.
	 *
	 * @param listener A DeviceConfigManagerListener
	 */
	void removeDeviceConfigManagerListener(DeviceConfigManagerListener listener, AsyncCallback<Void> callback);

	/**
	 * The callback receives Void on success.
	 */
	void updateConfig(String label,
	                  Window mainWindow,
	                  DeviceSerial serial,
	                  ConfigModel oldConfig,
	                  ConfigModel newConfig,
	                  boolean partialConfig,
	                  boolean saveToStartup,
	                  boolean saveRestoreInfo,
	                  AsyncCallback<Void> callback);

	/**
	 * The callback receives the same command/result pairs as the synchronous
	 * updateConfigAndReturnResults.
	 */
	void updateConfigAndReturnResults(String label,
	                                  Window mainWindow,
	                                  DeviceSerial serial,
	                                  ConfigModel oldConfig,
	                                  ConfigModel newConfig,
	                                  boolean partialConfig,
	                                  boolean saveToStartup,
	                                  boolean saveRestoreInfo,
	                                  AsyncCallback<List<ImmutablePair<UpdateCommand, String>>> callback);

	/**
	 * The callback receives Void on success.
	 */
	void saveRunningConfigToStartupConfig(Window mainWindow,
	                                      DeviceSerial serial,
	                                      boolean partialConfig,
	                                      AsyncCallback<Void> callback);

	/**
	 * Provides the restore information for all managed devices.
	 */
	void getRestoreInfos(AsyncCallback<List<RestoreInfo>> callback);

	/**
	 * Provides the restore information for one device.
	 * @param serial the serial that identifies the device.
	 */
	void getRestoreInfo(DeviceSerial serial, AsyncCallback<RestoreInfo> callback);

	/**
	 * Indicates whether the specified device has restore information available.
	 * @param serial the serial that identifies the device.
	 */
	void isHasRestoreInfo(DeviceSerial serial, AsyncCallback<Boolean> callback);

	/**
	 * Restore the configuration of the specified device.
	 * @param serial the serial that identifies the device.
	 * @param saveToStartup indicates to save to the startup-config.
	 */
	void restoreConfig(Window mainWindow,
	                   DeviceSerial serial,
	                   boolean saveToStartup,
	                   AsyncCallback<Void> callback);
}
