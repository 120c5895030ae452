/*
 * Wraps a DeviceConfigManager so that operations needing a CLI connection first run without CLI
 * settings. If the delegate reports the connection as unconfigured, the wrapper asks the user for
 * settings in a dialog and retries once. Listener calls and restore-info queries pass straight
 * through. Every prompt goes through configureConfigCliSettings, which hands the dialog the given
 * parent window (or, failing that, the window from setMainWindow) and the ClientServices from
 * setClientServices; until that setter is called, the dialog receives null services.
 */
package com.melritix.lanet.client.core.deviceconfig.manager;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.wizard.dialog.DeviceCliSettingsDialog;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.comm.ConnectionUnconfiguredException;
import com.melritix.lanet.commons.core.deviceconfig.ex.CliConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.ex.IncompatibleConfigException;
import com.melritix.lanet.commons.core.deviceconfig.ex.InvalidConfigException;
import com.melritix.lanet.commons.core.deviceconfig.ex.StaleConfigException;
import com.melritix.lanet.commons.core.deviceconfig.manager.DeviceConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.manager.DeviceConfigManagerListener;
import com.melritix.lanet.commons.core.deviceconfig.manager.RestoreInfo;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.update.UpdateCommand;
import com.melritix.lanet.commons.core.security.authz.AuthorizationException;
import com.melritix.lanet.commons.node.NodeUnavailableException;

import java.awt.Window;
import java.util.List;
import java.util.concurrent.Callable;

public class PromptingDeviceConfigManager implements ClientDeviceConfigManager {
	private final DeviceConfigManager deviceConfigManager;
	/**
	 * Volatile because the setters and the dialog callable, which reads these fields, can run on
	 * different threads; without it the callable could see a stale value.
	 */
	private volatile Window mainWindow;
	private volatile ClientServices services;

	/**
	 * Only the delegate is required here; the window and services are supplied later through
	 * setters.
	 */
	public PromptingDeviceConfigManager(DeviceConfigManager deviceConfigManager) {
		if (deviceConfigManager == null) {
			throw new IllegalArgumentException("deviceConfigManager is null");
		}
		this.deviceConfigManager = deviceConfigManager;
	}

	/**
	 * Null is accepted, unlike in setClientServices; a later prompt with a null parent then passes
	 * null as the window.
	 */
	public void setMainWindow(Window mainWindow) {
		this.mainWindow = mainWindow;
	}

	public void setClientServices(ClientServices services) {
		if (services == null) {
			throw new IllegalArgumentException("services is null");
		}
		this.services = services;
	}

	@Override
	public void addDeviceConfigManagerListener(DeviceConfigManagerListener listener) {
		deviceConfigManager.addDeviceConfigManagerListener(listener);
	}

	@Override
	public void removeDeviceConfigManagerListener(DeviceConfigManagerListener listener) {
		deviceConfigManager.removeDeviceConfigManagerListener(listener);
	}

	@Override
	public void updateConfig(String label,
	                         Window parent,
	                         DeviceSerial serial,
	                         ConfigModel oldConfig,
	                         ConfigModel newConfig,
	                         boolean partialConfig,
	                         boolean saveToStartup,
	                         boolean saveRestoreInfo) throws AuthorizationException, InvalidConfigException, IncompatibleConfigException, StaleConfigException, ConnectionUnavailableException, ConnectionUnconfiguredException, CliConfigureException, NodeUnavailableException {
		try {
			// The first attempt passes null CLI settings. Only a ConnectionUnconfiguredException
			// leads to the prompt, and every other exception propagates untouched.
			deviceConfigManager.updateConfig(label, serial, oldConfig, newConfig, null, partialConfig, saveToStartup, saveRestoreInfo);
		} catch (ConnectionUnconfiguredException cue) {
			CliConnectionSettings cliConnectionSettings = configureConfigCliSettings(parent, serial);
			// When the dialog returns null, the original exception is rethrown. The retry below
			// runs at most once, and if it fails again with ConnectionUnconfiguredException, that
			// exception reaches the caller.
			if (cliConnectionSettings == null) {
				throw cue;
			}
			deviceConfigManager.updateConfig(label, serial, oldConfig, newConfig, cliConnectionSettings, partialConfig, saveToStartup, saveRestoreInfo);
		}
	}

	@Override
	public List<ImmutablePair<UpdateCommand, String>> updateConfigAndReturnResults(String label,
	                                                                               Window parent,
	                                                                               DeviceSerial serial,
	                                                                               ConfigModel oldConfig,
	                                                                               ConfigModel newConfig,
	                                                                               boolean partialConfig,
	                                                                               boolean saveToStartup,
	                                                                               boolean saveRestoreInfo) throws AuthorizationException, InvalidConfigException, IncompatibleConfigException, StaleConfigException, ConnectionUnavailableException, ConnectionUnconfiguredException, CliConfigureException, NodeUnavailableException {
		try {
			// Same retry as updateConfig with the null check inverted: non-null settings lead to a
			// second call whose results are returned, otherwise the first exception is rethrown.
			return deviceConfigManager.updateConfigAndReturnResults(label, serial, oldConfig, newConfig, null, partialConfig, saveToStartup, saveRestoreInfo);
		} catch (ConnectionUnconfiguredException cue) {
			CliConnectionSettings cliConnectionSettings = configureConfigCliSettings(parent, serial);
			if (cliConnectionSettings != null) {
				return deviceConfigManager.updateConfigAndReturnResults(label, serial, oldConfig, newConfig, cliConnectionSettings, partialConfig, saveToStartup, saveRestoreInfo);
			}
			throw cue;
		}
	}

	@Override
	public void saveRunningConfigToStartupConfig(Window parent,
			DeviceSerial serial, boolean partialConfig) throws AuthorizationException, ConnectionUnavailableException, ConnectionUnconfiguredException, CliConfigureException, NodeUnavailableException {
		try {
			// Same single prompt-and-retry sequence as updateConfig, with serial passed to the
			// dialog.
			deviceConfigManager.saveRunningConfigToStartupConfig(serial, null, partialConfig);
		} catch (ConnectionUnconfiguredException cue) {
			CliConnectionSettings cliConnectionSettings = configureConfigCliSettings(parent, serial);
			if (cliConnectionSettings == null) {
				throw cue;
			}
			deviceConfigManager.saveRunningConfigToStartupConfig(serial, cliConnectionSettings, partialConfig);
		}
	}

	@Override
	public List<RestoreInfo> getRestoreInfos() {
		return deviceConfigManager.getRestoreInfos();
	}

	@Override
	public RestoreInfo getRestoreInfo(DeviceSerial serial) {
		return deviceConfigManager.getRestoreInfo(serial);
	}

	@Override
	public boolean isHasRestoreInfo(DeviceSerial serial) {
		return deviceConfigManager.isHasRestoreInfo(serial);
	}

	@Override
	public void restoreConfig(Window parent,
	                                             DeviceSerial serial,
	                                             boolean saveToStartup) throws NoSuchObjectException, InvalidConfigException, IncompatibleConfigException, ConnectionUnavailableException, ConnectionUnconfiguredException, CliConfigureException, NodeUnavailableException {
		try {
			// Same sequence; a NoSuchObjectException on the first call is not caught, so no prompt
			// is shown for it.
			deviceConfigManager.restoreConfig(serial, null, saveToStartup);
		} catch (ConnectionUnconfiguredException cue) {
			CliConnectionSettings cliConnectionSettings = configureConfigCliSettings(parent, serial);
			if (cliConnectionSettings == null) {
				throw cue;
			}
			deviceConfigManager.restoreConfig(serial, cliConnectionSettings, saveToStartup);
		}
	}

	private CliConnectionSettings configureConfigCliSettings(final Window parent, final DeviceSerial serial) {
		// Checked before the dialog is scheduled; with a null serial the caller gets
		// IllegalArgumentException in place of the ConnectionUnconfiguredException that was
		// caught.
		if (serial == null) {
			throw new IllegalArgumentException("serial is null");
		}
		try {
			// The callable is handed to ThreadUtils.invokeOnEdtUninterruptibly, and its return
			// value, the dialog's result, becomes this method's result.
			return ThreadUtils.invokeOnEdtUninterruptibly(new Callable<CliConnectionSettings>() {
				@Override
				public CliConnectionSettings call() {
					// A non-null parent wins. For example, restoreConfig(null, serial, true) falls
					// back to the window from setMainWindow, which is itself null if never set.
					// The fields are read when the callable runs, not when the public method was
					// called.
					return DeviceCliSettingsDialog.showDialog(parent != null ? parent : mainWindow, serial, services);
				}
			});
		} catch (Exception e) {
			// Any failure is wrapped, so callers of the public methods see a RuntimeException
			// rather than one of their declared checked exceptions.
			throw new RuntimeException("unexpected failure", e);
		}
	}
}
