/*
 * Decorates another DiscoveryManager so that progress from discovery calls reaches listeners
 * through a client stream. Three operations take a listener: rangeDiscovery, nextHopDiscovery and
 * validateDevices. For each, the listener is wrapped through ExecutorProxy's async().onEdt() chain
 * and registered with a ClientStreamListenerList. The resulting stream token is passed to the
 * delegate in the listener's place, and the registration is removed in a finally block once the
 * delegate returns or throws. Other operations forward unchanged, except generateRequestId, which
 * runs the delegate call on a separate thread when invoked on the Swing event dispatch thread.
 */
package com.melritix.lanet.commons.core.discovery;

import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamReceiver;
import com.melritix.lanet.commons.core.comm.ConnectionUnconfiguredException;
import com.melritix.lanet.commons.core.connectioninfo.DeviceConnectionType;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.session.SessionId;
import com.melritix.lanet.commons.core.site.SiteIpRangesResource;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettings;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeUnavailableException;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.SwingUtilities;

import org.apache.camel.CamelContext;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Wrap a DiscoveryManager and CSP listener registration to a client stream
 * receiver
 *
 */
public class CSPDiscoveryManager implements DiscoveryManager {

	/**
	 * Receives every call; this class adds only the listener bridging and the generateRequestId
	 * thread handling.
	 */
	private final DiscoveryManager delegate;
	/**
	 * Registry for discovery progress listeners, shared by rangeDiscovery and nextHopDiscovery.
	 */
	private final ClientStreamListenerList<DeviceDiscoveryProcessListener> deviceDiscoveryListeners;
	/**
	 * Registry for per-device process listeners, used only by validateDevices.
	 */
	private final ClientStreamListenerList<DeviceDiscoveryManagerProcessListener> deviceDiscoveryManagerProcessListener;

	private static final Logger LOGGER = LogManager.getLogger();

	private static final SessionId NULL_SESSION_ID = null;

	/**
	 * Both registries are built on the same receiver and Camel context, each typed to the listener
	 * interface it serves.
	 */
	public CSPDiscoveryManager(DiscoveryManager delegate, ClientStreamReceiver receiver, CamelContext context) {
		ValidationUtils.checkNull(delegate);
		ValidationUtils.checkNull(receiver);
		ValidationUtils.checkNull(context);
		this.delegate = delegate;
		deviceDiscoveryListeners = new ClientStreamListenerList<DeviceDiscoveryProcessListener>(receiver, context,
				DeviceDiscoveryProcessListener.class);
		deviceDiscoveryManagerProcessListener = new ClientStreamListenerList<DeviceDiscoveryManagerProcessListener>(
				receiver, context, DeviceDiscoveryManagerProcessListener.class);
	}

	@Override
	public DiscoveryManagerResult rangeDiscovery(final UUID requestId, List<DeviceModel> previousDeviceModels,
			RangeDiscoveryParams params, DeviceDiscoveryProcessListener deviceDiscoveryProcessListener)
			throws NodeUnavailableException {
		NodeId nodeId = params.getNodeId();
		List<SnmpConnectionSettings> snmpConnectionSettings = params.getMultipleSnmpConnectionSettings();
		final ImmutableList<SiteIpRangesResource> siteIpRangesList = params.getIpAddressRangeList();
		// The registered object is this wrapper, not the caller's original listener.
		deviceDiscoveryProcessListener = ExecutorProxy.wrap(deviceDiscoveryProcessListener).async().onEdt();
		// The stream's token is what the delegate receives as its DeviceDiscoveryProcessListener
		// argument.
		ClientStreamListenerList.ListenerStream<DeviceDiscoveryProcessListener> stream = deviceDiscoveryListeners
				.createListenerStream(deviceDiscoveryProcessListener);

		try {
			// The params are rebuilt from the node id, SNMP settings and site ranges with
			// DeviceIdentificationType.DISCOVERY, so the delegate always receives that type
			// whatever the caller's params held.
			DiscoveryManagerResult identifyDevicesResult = delegate.rangeDiscovery(requestId, previousDeviceModels,
					new DiscoveryManager.RangeDiscoveryParams(nodeId, snmpConnectionSettings, siteIpRangesList,
							DeviceIdentificationType.DISCOVERY),
					stream.getStreamToken());

			return identifyDevicesResult;
		} finally {
			// Removal runs even when the delegate throws NodeUnavailableException, so the
			// registration never outlives this call.
			stream.remove();
		}
	}

	@Override
	public DiscoveryManagerResult nextHopDiscovery(UUID requestId, NextHopDiscoveryParams params,
			DeviceDiscoveryProcessListener deviceDiscoveryProcesslistener) throws NodeUnavailableException {
		NodeId nodeId = params.getNodeId();
		Ipv4Address seedAddress = params.getSeedAddress();
		int maxHops = params.getMaxHops();
		List<SnmpConnectionSettings> snmpConnectionSettings = params.getMultipleSnmpConnectionSettings();
		deviceDiscoveryProcesslistener = ExecutorProxy.wrap(deviceDiscoveryProcesslistener).async().onEdt();
		ClientStreamListenerList.ListenerStream<DeviceDiscoveryProcessListener> stream = deviceDiscoveryListeners
				.createListenerStream(deviceDiscoveryProcesslistener);

		try {
			// Rebuilds the params from the four values read above and passes the stream token in
			// place of the listener.
			DiscoveryManagerResult identifyDevicesResult = delegate.nextHopDiscovery(requestId,
					new NextHopDiscoveryParams(nodeId, seedAddress, maxHops, snmpConnectionSettings),
					stream.getStreamToken());

			return identifyDevicesResult;
		} finally {
			stream.remove();
		}
	}

	@Override
	public DeviceModel cliConnectionTestForDevice(UUID requestId, NodeId nodeId, DeviceModel deviceModel,
			DeviceConnectionType deviceConnectionType) throws NodeUnavailableException {
		return delegate.cliConnectionTestForDevice(requestId, nodeId, deviceModel, deviceConnectionType);
	}

	@Override
	public DeviceModel snmpConnectionTestForDevice(UUID requestId, NodeId nodeId, DeviceModel deviceModel,
			boolean isInterfacesNeeded) throws NodeUnavailableException, ConnectionUnconfiguredException {
		return delegate.snmpConnectionTestForDevice(requestId, nodeId, deviceModel, isInterfacesNeeded);
	}

	@Override
	public DiscoveryManagerResult validateDevices(UUID requestId, NodeId nodeId, boolean isEditConfigMode,
			List<DeviceModel> deviceModels, DeviceDiscoveryManagerProcessListener processListener)
			throws NodeUnavailableException {
		// Same wrap, register and remove sequence as rangeDiscovery, but on the process-listener
		// registry.
		processListener = ExecutorProxy.wrap(processListener).async().onEdt();
		ClientStreamListenerList.ListenerStream<DeviceDiscoveryManagerProcessListener> stream = deviceDiscoveryManagerProcessListener
				.createListenerStream(processListener);
		try {
			DiscoveryManagerResult result = delegate.validateDevices(requestId, nodeId, isEditConfigMode, deviceModels,
					stream.getStreamToken());

			return result;
		} finally {
			stream.remove();
		}
	}

	@Override
	public DeviceModel validateDevice(UUID requestId, NodeId nodeId, boolean isEditConfigMode, DeviceModel deviceModel)
			throws NodeUnavailableException {
		return delegate.validateDevice(requestId, nodeId, isEditConfigMode, deviceModel);
	}

	@Override
	public void cancelRequest(UUID requestId) {
		delegate.cancelRequest(requestId);
	}

	@Override
	public UUID generateRequestId() {
		// On the event dispatch thread, the delegate call runs on a new single-thread executor
		// while this thread blocks on future.get. On any other thread, the delegate is called
		// directly.
		if (SwingUtilities.isEventDispatchThread()) {
			ExecutorService executor = Executors.newFixedThreadPool(1);
	        Callable<UUID> callable = delegate::generateRequestId;
			Future<UUID> future = executor.submit(callable);
			try {
				return future.get();
			} catch (InterruptedException | ExecutionException e) {
				// Interruption, or an exception from the delegate, yields a locally generated
				// random UUID instead of propagating.
				return UUID.randomUUID();
			} finally {
				// A new executor is created on every call, so shutting it down in finally lets its
				// one thread end.
				executor.shutdown();
			}
		}
		return delegate.generateRequestId();
	}

	@Override
	public DiscoveryManagerResult updateDeviceConfig(UUID requestId, NodeId nodeId,
			List<DeviceModel> validatedDeviceModels) throws NodeUnavailableException {
		return delegate.updateDeviceConfig(requestId, nodeId, validatedDeviceModels);
	}

	@Override
	public DeviceModel updateDeviceConfigForDevice(UUID requestId, NodeId nodeId, DeviceModel deviceModel)
			throws NodeUnavailableException {
		return delegate.updateDeviceConfigForDevice(requestId, nodeId, deviceModel);
	}

	@Override
	public DiscoveryManagerResult getDeviceUpdateCommands(UUID requestId, NodeId nodeId,
			List<DeviceModel> validatedDeviceModels) throws NodeUnavailableException {
		return delegate.getDeviceUpdateCommands(requestId, nodeId, validatedDeviceModels);
	}

	@Override
	public DeviceModel getDeviceUpdateCommandsForDevice(UUID requestId, NodeId nodeId, DeviceModel deviceModel)
			throws NodeUnavailableException {
		return delegate.getDeviceUpdateCommandsForDevice(requestId, nodeId, deviceModel);
	}

}
