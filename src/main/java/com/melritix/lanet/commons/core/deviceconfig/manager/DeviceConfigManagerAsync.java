/*
 * Mirrors DeviceConfigManager in callback style: each method returns void and delivers its outcome
 * to an AsyncCallback typed to the blocking method's return type, with Void standing for void.
 * None of these methods declares a checked exception. The update methods omit the username that
 * the blocking versions take first.
 */
package com.melritix.lanet.commons.core.deviceconfig.manager;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.update.UpdateCommand;

import java.util.List;

public interface DeviceConfigManagerAsync {
    /**
     * Even listener registration completes through a callback, typed Void.
     */
    void addDeviceConfigManagerListener(DeviceConfigManagerListener listener, AsyncCallback<Void> callback);
    void removeDeviceConfigManagerListener(DeviceConfigManagerListener listener, AsyncCallback<Void> callback);

    void updateConfig(DeviceSerial serial, ConfigModel oldConfig, ConfigModel newConfig,
                      CliConnectionSettings settings, boolean manualRestore, boolean updateOnly, boolean saveToStartupConfig, AsyncCallback<Void> callback);

    /**
     * The callback receives the same UpdateCommand and string pairs that the blocking method
     * returns.
     */
    void updateConfigAndReturnResults(DeviceSerial serial, ConfigModel oldConfig, ConfigModel newConfig,
                                      CliConnectionSettings settings, boolean manualRestore, boolean updateOnly, boolean saveToStartupConfig,
                                      AsyncCallback<List<ImmutablePair<UpdateCommand, String>>> callback);

    void saveRunningConfigToStartupConfig(DeviceSerial serial, CliConnectionSettings settings,
                               boolean manualRestore, AsyncCallback<Void> callback);

    void getRestoreInfos(AsyncCallback<List<RestoreInfo>> callback);
    void getRestoreInfo(DeviceSerial serial, AsyncCallback<RestoreInfo> callback);
    /**
     * The boolean answer arrives boxed as Boolean in the callback.
     */
    void isHasRestoreInfo(DeviceSerial serial, AsyncCallback<Boolean> callback);
    void restoreConfig(DeviceSerial serial, CliConnectionSettings settings, boolean manualRestore, AsyncCallback<Void> callback);
}
