/*
 * Client-side adapter that forwards every device configuration operation to a remote
 * OobReplicableDeviceConfigManager and turns local listener objects into client streams.
 * Configuration, save and restore calls are passed straight through with their arguments and
 * exceptions unchanged. Listener registration first creates a local stream in one of two
 * ClientStreamListenerLists, then hands that stream's token to the remote manager. The two steps
 * are kept paired: a remote failure on add undoes the local stream, and a remote failure on remove
 * keeps it. Both lists are built from the same receiver and Camel context.
 */
package com.melritix.lanet.client.core.deviceconfig.manager;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamReceiver;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.comm.ConnectionUnconfiguredException;
import com.melritix.lanet.commons.core.deviceconfig.ex.CliConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.ex.IncompatibleConfigException;
import com.melritix.lanet.commons.core.deviceconfig.ex.InvalidConfigException;
import com.melritix.lanet.commons.core.deviceconfig.ex.StaleConfigException;
import com.melritix.lanet.commons.core.deviceconfig.manager.DeviceConfigManagerEvent;
import com.melritix.lanet.commons.core.deviceconfig.manager.DeviceConfigManagerListener;
import com.melritix.lanet.commons.core.deviceconfig.manager.OobReplicableDeviceConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.manager.RestoreInfo;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.update.UpdateCommand;
import com.melritix.lanet.commons.core.replication.ReplicableListener;
import com.melritix.lanet.commons.core.replication.ReplicableState;
import com.melritix.lanet.commons.core.security.authz.AuthorizationException;
import com.melritix.lanet.commons.node.NodeUnavailableException;

import java.util.List;

import org.apache.camel.CamelContext;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CSPReplicableDeviceConfigManager implements OobReplicableDeviceConfigManager {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Remote peer that receives every forwarded call; the listener methods send it stream tokens
	 * instead of listener objects.
	 */
	private final OobReplicableDeviceConfigManager remoteDeviceConfigManager;
	/**
	 * Local streams for OOB replicable listeners, looked up by listener; shared by
	 * addOobReplicableListener, removeOobReplicableListener and getOobReplicableState(listener).
	 */
	private final ClientStreamListenerList<ReplicableListener> oobReplicableListenerList;
	/**
	 * Local streams for device config manager listeners, used only by the add and remove listener
	 * methods.
	 */
	private final ClientStreamListenerList<DeviceConfigManagerListener> deviceConfigManagerListenerList;

	public CSPReplicableDeviceConfigManager(OobReplicableDeviceConfigManager remoteDeviceConfigManager,
	                                                 ClientStreamReceiver receiver,
	                                                 CamelContext context) {
		// All three arguments are required, so a null fails here rather than on the first
		// forwarded call or stream creation.
		if (remoteDeviceConfigManager == null) {
			throw new IllegalArgumentException("remoteDeviceConfigManager is null");
		}
		if (receiver == null) {
			throw new IllegalArgumentException("receiver is null");
		}
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		this.remoteDeviceConfigManager = remoteDeviceConfigManager;
		// Each list gets the same receiver and context but its own listener type, so streams for
		// the two kinds of listener are tracked separately.
		this.oobReplicableListenerList = new ClientStreamListenerList<ReplicableListener>(receiver, context, ReplicableListener.class);
		this.deviceConfigManagerListenerList = new ClientStreamListenerList<DeviceConfigManagerListener>(receiver, context, DeviceConfigManagerListener.class);
	}

	@Override
	public void addDeviceConfigManagerListener(DeviceConfigManagerListener listener) {
		// The local stream is created before any remote call. A null result means no stream was
		// made, and the method then returns without contacting the remote manager.
		ClientStreamListenerList.ListenerStream<DeviceConfigManagerListener> stream = this.deviceConfigManagerListenerList.createListenerStream(listener);
		if (stream != null) {
			try {
				// Only the stream token, not the listener object, is sent to the remote manager.
				remoteDeviceConfigManager.addDeviceConfigManagerListener(stream.getStreamToken());
			} catch (Exception e) {
				// A failed remote registration drops the local stream so that no local stream is
				// left without a remote peer. The failure is logged but not rethrown.
				LOGGER.warn("failed to add client stream", e);
				stream.remove();
			}
		}
	}

	@Override
	public void removeDeviceConfigManagerListener(DeviceConfigManagerListener listener) {
		// Looks up an existing stream rather than creating one. A listener that was never added,
		// or whose add was rolled back, yields null and nothing is sent remotely.
		ClientStreamListenerList.ListenerStream<DeviceConfigManagerListener> stream = this.deviceConfigManagerListenerList.getListenerStream(listener);
		if (stream != null) {
			boolean removed = false;
			try {
				remoteDeviceConfigManager.removeDeviceConfigManagerListener(stream.getStreamToken());
				removed = true;
			} catch (Exception e) {
				LOGGER.warn("failed to remove client stream", e);
			}
			// The local stream is dropped only after the remote side has accepted the removal. If
			// the remote call throws, the stream is kept so local and remote registrations still
			// match, and the caller sees no exception.
			if (removed) {
				stream.remove();
			}
		}
	}

	@Override
	public void updateConfig(String label,
	                         DeviceSerial serial,
	                         ConfigModel oldConfig,
	                         ConfigModel newConfig,
	                         CliConnectionSettings cliConnectionSettings,
	                         boolean partialConfig,
	                         boolean saveToStartup,
	                         boolean saveRestoreInfo) throws InvalidConfigException, IncompatibleConfigException, StaleConfigException, ConnectionUnavailableException, ConnectionUnconfiguredException, CliConfigureException, NodeUnavailableException {
		// Pure delegation: no local state is read or changed, and checked exceptions from the
		// remote manager propagate unchanged. The methods down to restoreConfig follow the same
		// pattern.
		remoteDeviceConfigManager.updateConfig(label, serial, oldConfig, newConfig, cliConnectionSettings, partialConfig, saveToStartup, saveRestoreInfo);
	}

	@Override
	public List<ImmutablePair<UpdateCommand, String>> updateConfigAndReturnResults(String label,
	                                                                               DeviceSerial serial,
	                                                                               ConfigModel oldConfig,
	                                                                               ConfigModel newConfig,
	                                                                               CliConnectionSettings cliConnectionSettings,
	                                                                               boolean partialConfig,
	                                                                               boolean saveToStartup,
	                                                                               boolean saveRestoreInfo) throws AuthorizationException, InvalidConfigException, IncompatibleConfigException, StaleConfigException, ConnectionUnavailableException, ConnectionUnconfiguredException, CliConfigureException, NodeUnavailableException {
		return remoteDeviceConfigManager.updateConfigAndReturnResults(label, serial, oldConfig, newConfig, cliConnectionSettings, partialConfig, saveToStartup, saveRestoreInfo);
	}

	@Override
	public void saveRunningConfigToStartupConfig(DeviceSerial serial, CliConnectionSettings cliConnectionSettings, boolean partialConfig) throws ConnectionUnavailableException, ConnectionUnconfiguredException, CliConfigureException, NodeUnavailableException {
		remoteDeviceConfigManager.saveRunningConfigToStartupConfig(serial, cliConnectionSettings, partialConfig);
	}

	@Override
	public List<RestoreInfo> getRestoreInfos() {
		// Restore data is fetched from the remote manager on each call; nothing is cached here.
		return remoteDeviceConfigManager.getRestoreInfos();
	}

	@Override
	public RestoreInfo getRestoreInfo(DeviceSerial serial) {
		return remoteDeviceConfigManager.getRestoreInfo(serial);
	}

	@Override
	public boolean isHasRestoreInfo(DeviceSerial serial) {
		return remoteDeviceConfigManager.isHasRestoreInfo(serial);
	}

	@Override
	public void restoreConfig(DeviceSerial serial,
	                          CliConnectionSettings cliConnectionSettings,
	                          boolean saveToStartup) throws NoSuchObjectException, InvalidConfigException, IncompatibleConfigException, ConnectionUnavailableException, ConnectionUnconfiguredException, CliConfigureException, NodeUnavailableException {
		remoteDeviceConfigManager.restoreConfig(serial, cliConnectionSettings, saveToStartup);
	}

	@Override
	public void addOobReplicableListener(ReplicableListener<List<RestoreInfo>, DeviceConfigManagerEvent> listener) {
		// Same pattern as addDeviceConfigManagerListener but on the replicable list, so one
		// listener object can hold a stream in each list independently.
		ClientStreamListenerList.ListenerStream<ReplicableListener<List<RestoreInfo>, DeviceConfigManagerEvent>> stream = this.oobReplicableListenerList.createListenerStream(listener);
		if (stream != null) {
			try {
				// Same rollback as addDeviceConfigManagerListener: a remote failure removes the
				// local stream and is logged but not rethrown.
				this.remoteDeviceConfigManager.addOobReplicableListener(stream.getStreamToken());
			} catch (Exception e) {
				LOGGER.warn("failed to add client stream", e);
				stream.remove();
			}
		}
	}

	@Override
	public void removeOobReplicableListener(ReplicableListener<List<RestoreInfo>, DeviceConfigManagerEvent> listener) {
		ClientStreamListenerList.ListenerStream<ReplicableListener<List<RestoreInfo>, DeviceConfigManagerEvent>> stream = this.oobReplicableListenerList.getListenerStream(listener);
		if (stream != null) {
			boolean removed = false;
			try {
				// Removal order matches removeDeviceConfigManagerListener: remote first, then
				// local only on success.
				this.remoteDeviceConfigManager.removeOobReplicableListener(stream.getStreamToken());
				removed = true;
			} catch (Exception e) {
				LOGGER.warn("failed to remove client stream", e);
			}
			if (removed) {
				stream.remove();
			}
		}
	}

	@Override
	public ReplicableState<List<RestoreInfo>> getOobReplicableState() {
		// Without a listener no stream is created; this only fetches the current state.
		return remoteDeviceConfigManager.getOobReplicableState();
	}

	@Override
	public ReplicableState<List<RestoreInfo>> getOobReplicableState(ReplicableListener<List<RestoreInfo>, DeviceConfigManagerEvent> listener) {
		// Registers the listener and fetches the state in one step, giving the caller the current
		// state and a subscription together.
		ClientStreamListenerList.ListenerStream<ReplicableListener<List<RestoreInfo>, DeviceConfigManagerEvent>> stream = this.oobReplicableListenerList.createListenerStream(listener);
		if(stream != null) {
			try {
				return this.remoteDeviceConfigManager.getOobReplicableState(stream.getStreamToken());
			} catch (RuntimeException re) {
				stream.remove();
				throw re;
			}
		}
		// Reached when createListenerStream returns null. Where addOobReplicableListener returns
		// quietly in that case, this method throws instead.
		throw new IllegalStateException("can't add the same listener twice");
	}
}
