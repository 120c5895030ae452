/*
 * Keeps a local, lock-guarded cache of per-device RestoreInfo copied from an
 * OobReplicableDeviceConfigManager, and answers restore-info queries from that cache. Every
 * config-changing call is forwarded to the same manager. Through the AbstractOobReplicate hooks,
 * processState replaces the whole cache from a list, and processUpdate applies one event's change
 * and then passes the event on to registered listeners. stateLock guards restoreInfoMap, and
 * listeners are notified outside that lock. The forwarding methods never touch the cache, so a
 * change they make to restore info shows up locally only once a matching event reaches
 * processUpdate.
 */
package com.melritix.lanet.client.core.deviceconfig.manager;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.comm.ConnectionUnconfiguredException;
import com.melritix.lanet.commons.core.deviceconfig.ex.CliConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.ex.IncompatibleConfigException;
import com.melritix.lanet.commons.core.deviceconfig.ex.InvalidConfigException;
import com.melritix.lanet.commons.core.deviceconfig.ex.StaleConfigException;
import com.melritix.lanet.commons.core.deviceconfig.manager.DeviceConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.manager.DeviceConfigManagerEvent;
import com.melritix.lanet.commons.core.deviceconfig.manager.DeviceConfigManagerListener;
import com.melritix.lanet.commons.core.deviceconfig.manager.OobReplicableDeviceConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.manager.RestoreInfo;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.update.UpdateCommand;
import com.melritix.lanet.commons.core.replication.AbstractOobReplicate;
import com.melritix.lanet.commons.core.replication.OobReplicable;
import com.melritix.lanet.commons.core.security.authz.AuthorizationException;
import com.melritix.lanet.commons.node.NodeUnavailableException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The replicated full state is a List<RestoreInfo>, and each incremental update is a
 * DeviceConfigManagerEvent.
 */
public class ReplicatedDeviceConfigManager extends AbstractOobReplicate<List<RestoreInfo>, DeviceConfigManagerEvent>
		implements DeviceConfigManager
{
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Same object as the constructor argument; every forwarding method delegates to it.
	 */
	private final DeviceConfigManager deviceConfigManager;
	private final Object stateLock = new Object();
	@GuardedBy("stateLock")
	private final Map<DeviceSerial,RestoreInfo> restoreInfoMap = new LinkedHashMap<>();
	/**
	 * Built for DeviceConfigManagerListener with SerialExecutors.EDT_EXECUTOR; processUpdate is
	 * the only place in this class that sends events through it.
	 */
	private final EventDispatcher<DeviceConfigManagerListener> eventDispatcher = EventDispatcher.makeDispatcher(
			DeviceConfigManagerListener.class,SerialExecutors.EDT_EXECUTOR);

	public ReplicatedDeviceConfigManager(final OobReplicableDeviceConfigManager deviceConfigManager)
	{
		// The one argument serves twice: cast to OobReplicable as the replication source for the
		// base class, and kept as the DeviceConfigManager delegate.
		super((OobReplicable) deviceConfigManager);
		this.deviceConfigManager = deviceConfigManager;
		// By this point the super constructor has returned and every field initializer has run,
		// including stateLock, restoreInfoMap and eventDispatcher, and deviceConfigManager is
		// assigned.
		this.startAndWait();
	}

	// Debug logging is disabled; the message supplier is never evaluated
	private void logDebug(final Supplier<String> message)
	{
	}

	@Override
	protected void processState(final List<RestoreInfo> restoreInfoList)
	{
		logDebug(() -> "Invoked processState with " + restoreInfoList);
		// Clearing and refilling under one lock means readers see either the old map or the
		// complete new one, never a half-built mix. A serial listed twice ends with the later
		// RestoreInfo: for example [A1, B, A2] gives A→A2 and B, in order A then B. No listener is
		// notified here.
		synchronized (this.stateLock) {
			this.restoreInfoMap.clear();
			for (final RestoreInfo restoreInfo: restoreInfoList) {
				this.restoreInfoMap.put(restoreInfo.getDeviceSerial(), restoreInfo);
			}
		}
	}

	@Override
	protected void processUpdate(final DeviceConfigManagerEvent event)
	{
		logDebug(() -> "Invoked processUpdate with " + event);
		synchronized (this.stateLock) {
			switch (event.getType()) {
				case DEVICE_RESTORE_INFO_CHANGED: {
					final DeviceSerial deviceSerial = event.getDeviceSerial();
					final RestoreInfo restoreInfo = event.getRestoreInfo();
					// A null RestoreInfo means the device no longer has restore info, so its entry
					// is dropped; otherwise the entry is added or replaced.
					if (restoreInfo != null) {
						this.restoreInfoMap.put(deviceSerial, restoreInfo);
					} else {
						this.restoreInfoMap.remove(deviceSerial);
					}
					break;
				}
				// Other event types leave the cache unchanged but still reach listeners below.
				default:
					// Do nothing
					break;
			}
		}
		// Done after leaving the lock so listener delivery never runs while stateLock is held; the
		// cache already reflects the event when it is dispatched.
		this.eventDispatcher.getDispatchingProxy().deviceConfigManagerEvent(event);
	}

	@Override
	public void addDeviceConfigManagerListener(final DeviceConfigManagerListener listener)
	{
		if (listener == null) {throw new IllegalArgumentException("listener is null");}
		this.eventDispatcher.addListener(listener);
	}

	@Override
	public void removeDeviceConfigManagerListener(final DeviceConfigManagerListener listener)
	{
		if (listener == null) {throw new IllegalArgumentException("listener is null");}
		this.eventDispatcher.removeListener(listener);
	}

	@Override
	public void updateConfig(final String configSource, final DeviceSerial deviceSerial, final ConfigModel oldConfig,
			final ConfigModel newConfig, final CliConnectionSettings cliConnectionSettings,
			final boolean updateRestoreInfoOnly, final boolean syncStartupConfig, final boolean saveRestoreInfo)
		throws InvalidConfigException, IncompatibleConfigException, StaleConfigException,
		ConnectionUnavailableException, ConnectionUnconfiguredException, CliConfigureException, NodeUnavailableException
	{
		// Pure pass-through; restoreInfoMap changes only if a matching event later reaches
		// processUpdate or processState.
		this.deviceConfigManager.updateConfig(configSource, deviceSerial, oldConfig, newConfig, cliConnectionSettings,
				updateRestoreInfoOnly, syncStartupConfig, saveRestoreInfo);
	}

	@Override
	public List<ImmutablePair<UpdateCommand, String>> updateConfigAndReturnResults(final String configSource,
			final DeviceSerial deviceSerial, final ConfigModel oldConfig, final ConfigModel newConfig,
			final CliConnectionSettings cliConnectionSettings, final boolean updateRestoreInfoOnly,
			final boolean syncStartupConfig, final boolean saveRestoreInfo)
		throws AuthorizationException, InvalidConfigException, IncompatibleConfigException, StaleConfigException,
		ConnectionUnavailableException, ConnectionUnconfiguredException, CliConfigureException, NodeUnavailableException
	{
		return this.deviceConfigManager.updateConfigAndReturnResults(configSource, deviceSerial, oldConfig,
				newConfig, cliConnectionSettings, updateRestoreInfoOnly, syncStartupConfig, saveRestoreInfo);
	}

	@Override
	public void saveRunningConfigToStartupConfig(final DeviceSerial deviceSerial,
			final CliConnectionSettings cliConnectionSettings, final boolean updateRestoreInfo)
		throws ConnectionUnavailableException, ConnectionUnconfiguredException, CliConfigureException,
		NodeUnavailableException
	{
		this.deviceConfigManager.saveRunningConfigToStartupConfig(deviceSerial, cliConnectionSettings, updateRestoreInfo);
	}

	@Override
	public List<RestoreInfo> getRestoreInfos()
	{
		synchronized (this.stateLock) {
			// Returns a copy taken under the lock, so callers can iterate or modify it without
			// holding stateLock and without affecting the cache.
			return new ArrayList<>(this.restoreInfoMap.values());
		}
	}

	@Override
	public RestoreInfo getRestoreInfo(final DeviceSerial deviceSerial)
	{
		synchronized (this.stateLock) {
			// Null when no entry exists for the serial.
			return this.restoreInfoMap.get(deviceSerial);
		}
	}

	@Override
	public boolean isHasRestoreInfo(final DeviceSerial deviceSerial)
	{
		synchronized (this.stateLock) {
			// Separate from getRestoreInfo; calling both in a row is not atomic, since an update
			// may land between them.
			return this.restoreInfoMap.containsKey(deviceSerial);
		}
	}

	@Override
	public void restoreConfig(final DeviceSerial deviceSerial, final CliConnectionSettings cliConnectionSettings,
			final boolean updateRestoreInfo)
		throws NoSuchObjectException, InvalidConfigException, IncompatibleConfigException,
		ConnectionUnavailableException, ConnectionUnconfiguredException, CliConfigureException, NodeUnavailableException
	{
		// Not checked against the local cache first; the delegate alone decides whether restore
		// info exists for the serial.
		this.deviceConfigManager.restoreConfig(deviceSerial, cliConnectionSettings, updateRestoreInfo);
	}
}
