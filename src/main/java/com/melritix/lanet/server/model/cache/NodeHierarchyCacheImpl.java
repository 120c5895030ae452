/*
 * Keeps a cache from device serial to a loaded ServerRouterNode hierarchy, building on
 * AbstractAsyncCache with a bounded load executor. Each load goes through a timer wrapper that
 * also gets a device predicate and the HierarchyLoader, which builds the hierarchy over SNMP or,
 * for virtual devices, from configured settings. A config listener removes cached entries when
 * devices are deleted, and close detaches it before closing the base cache. Hierarchy listeners
 * are wrapped in adapters that translate cache events and reduce each value to its RouterNode.
 */
package com.melritix.lanet.server.model.cache;

import com.melritix.commons.concurrent.SequentialNameThreadFactory;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.concurrent.TimedPermitExecutorService;
import com.melritix.commons.util.AbstractAsyncCache;
import com.melritix.commons.util.AsyncCacheEvent;
import com.melritix.commons.util.AsyncCacheListener;
import com.melritix.commons.util.clock.SystemClock;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigBulkEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.lan.ServerInterfaceConfiguration;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.IfNodeForVirtualDeviceDto;
import com.melritix.lanet.commons.domain.device.layer2.model.DeviceSerialConfigFilePredicate;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.commons.model.hierarchy.nodes.RouterNode;
import com.melritix.lanet.commons.model.hierarchy.nodes.ServerRouterNode;
import com.melritix.lanet.server.core.connection.ConnectionManager;
import com.melritix.lanet.server.core.messenger.SnmpMessenger;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.snmp.SnmpManager;
import com.melritix.lanet.server.device.vendor.product.ProductModelManager;
import com.melritix.lanet.server.model.hierarchy.HierarchyEngine;
import com.melritix.lanet.server.monitormodel.StatusEngineImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Predicate;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.collections15.FunctorException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.melritix.commons.util.ValidationUtils.checkNull;

/**
 * This is the main implementation of the device hierarchy cache.  It uses
 * the infrastructure in AbstractAsyncCache to do most of the work.
 */
@ThreadSafe
public final class NodeHierarchyCacheImpl extends AbstractAsyncCache<DeviceSerial, ServerRouterNode> implements HierarchyCache {
	private static final Logger LOGGER = LogManager.getLogger();
	private static final Logger POLLING_LOGGER = SDFLoggerUtil.getPollingLogger();

	/**
	 * Read once when the class loads; if the property is absent, 15 loads may run at the same
	 * time.
	 */
	private static final int EXECUTOR_PERMITS = ApplicationProperties.getIntProperty("cisco.device.cache.load.simultaneous", 15);
	/**
	 * Default is 30 * 1000 = 30000 ms; it is passed to the executor together with the permit
	 * count.
	 */
	private static final long EXECUTOR_PERMIT_TIMEOUT_MILLIS = ApplicationProperties.getLongProperty("cisco.device.cache.load.maxLoadTime.milliseconds", 30 * 1000);

	/**
	 * Set by the first close only, so the config listener is detached exactly once even if close
	 * is called repeatedly.
	 */
	private final AtomicBoolean closed = new AtomicBoolean();
	private final SdfConfigManager sdfConfigManager;
	private final SdfConfigListener configListener = new ConfigListener();

	/**
	 * The arguments are checked after the super call, because super must come first; the loader
	 * and predicate constructors run their own null checks during that call. The config listener
	 * is registered last, once sdfConfigManager is assigned, so removal events can only arrive
	 * after the cache is fully built.
	 */
	public NodeHierarchyCacheImpl(SdfConfigManager sdfConfigManager, ConnectionManager connectionManager, ProductModelManager productModelManager, SnmpManager snmpManager, ServerToNodeSettingsService serverToNodeSettingsService, boolean warnLoadingOnEdt, DeviceSerialConfigFilePredicate saveMibDataPredicate) {
		super(new DeviceTransformerTimerWrapper<>(sdfConfigManager, POLLING_LOGGER, Duration.ofMinutes(5), new DevicePredicate(sdfConfigManager),
						new HierarchyLoader(sdfConfigManager, connectionManager, new HierarchyEngine(snmpManager, productModelManager, sdfConfigManager), serverToNodeSettingsService, saveMibDataPredicate)),
				makeExecutor(), null, new SystemClock(), true, warnLoadingOnEdt);
		checkNull(sdfConfigManager);
		checkNull(productModelManager);
		checkNull(serverToNodeSettingsService);
		this.sdfConfigManager = sdfConfigManager;
		sdfConfigManager.addSdfConfigListener(configListener);
	}

	/**
	 * Logs the permit settings and names each pool thread with the "HierarchyCacheImpl.LoadPool"
	 * prefix on top of the shared thread factory.
	 */
	private static ExecutorService makeExecutor() {
		LOGGER.info("Executor Permits = " + EXECUTOR_PERMITS);
		LOGGER.info("Executor Permit Timeout in milliseconds = " + EXECUTOR_PERMIT_TIMEOUT_MILLIS);
		return new TimedPermitExecutorService(EXECUTOR_PERMITS, EXECUTOR_PERMIT_TIMEOUT_MILLIS, new SequentialNameThreadFactory("HierarchyCacheImpl.LoadPool", ThreadManagement.getThreadFactory()));
	}

	public void close() {
		if (closed.compareAndSet(false, true)) {
			sdfConfigManager.removeSdfConfigListener(configListener);
			sdfConfigManager.syncListeners();
		}
		// Runs on every call, not only the first, so the base cache's close must tolerate repeated
		// calls.
		super.close();
	}

	public void addHierarchyCacheListener(final HierarchyCacheListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("listener is null");
		}
		// A new adapter is created on each call; this only works because adapters compare equal by
		// the listener they wrap.
		addAsyncCacheListener(new ListenerAdapter(listener));
	}

	public void removeHierarchyCacheListener(final HierarchyCacheListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("listener is null");
		}
		// The fresh adapter equals the one registered earlier for the same listener, so the base
		// cache can find and remove it.
		removeAsyncCacheListener(new ListenerAdapter(listener));
	}

	/**
	 * An inner class, so it can call the outer cache's invalidateCachedValue; all other config
	 * event types are ignored.
	 */
	private class ConfigListener extends SdfConfigAdapter {
		@Override
		public void deviceConfigEvent(final DeviceConfigEvent event) {
			if (event.getType().equals(DeviceConfigEvent.Type.DEVICE_REMOVED)) {
				invalidateCachedValue(event.getSerial());
			}
		}

		@Override
		public void deviceConfigBulkEvent(final DeviceConfigBulkEvent event) {
			if (event.getType().equals(DeviceConfigBulkEvent.Type.DEVICE_REMOVED)) {
				// Each serial in a bulk removal is invalidated separately, one invalidation per
				// serial.
				for (DeviceSerial serial : event.getSerials()) {
					invalidateCachedValue(serial);
				}
			}
		}
	}

	/**
	 * Forwards base cache event batches to one HierarchyCacheListener, converting each event and
	 * keeping batch order.
	 */
	private static class ListenerAdapter implements AsyncCacheListener<DeviceSerial, ServerRouterNode> {
		private final HierarchyCacheListener listener;

		public ListenerAdapter(final HierarchyCacheListener listener) {
			if (listener == null) {
				throw new IllegalArgumentException("listener is null");
			}
			this.listener = listener;
		}

		public void asyncCacheEvents(final List<AsyncCacheEvent<DeviceSerial, ServerRouterNode>> events) {
			// Empty batches are dropped, so the wrapped listener never receives an empty list.
			if (!events.isEmpty()) {
				final List<HierarchyCacheEvent> hierarchyCacheEvents = new ArrayList<>(events.size());
				for (AsyncCacheEvent<DeviceSerial, ServerRouterNode> event : events) {
					HierarchyCacheEvent.Type type;
					// The types map one to one; any other base type throws here, and the whole
					// batch is lost before the listener is called.
					switch (event.getType()) {
						case LOAD_FAILED:
							type = HierarchyCacheEvent.Type.LOAD_FAILED;
							break;
						case LOADED_CHANGED:
							type = HierarchyCacheEvent.Type.LOADED_CHANGED;
							break;
						case LOADED_UNCHANGED:
							type = HierarchyCacheEvent.Type.LOADED_UNCHANGED;
							break;
						case INVALIDATED:
							type = HierarchyCacheEvent.Type.INVALIDATED;
							break;
						case VALID_EXISTING_ENTRY:
							type = HierarchyCacheEvent.Type.VALID_EXISTING_ENTRY;
							break;
						case INVALID_EXISTING_ENTRY:
							type = HierarchyCacheEvent.Type.INVALID_EXISTING_ENTRY;
							break;
						default:
							throw new RuntimeException("unhandled event type: " + event.getType());
					}
					// The event value may be null, in which case the forwarded event carries a
					// null RouterNode.
					final ServerRouterNode serverRouterNode = event.getValue();
					RouterNode routerNode = null;
					if (serverRouterNode != null) {
						routerNode = serverRouterNode.getRouterNode();
					}
					hierarchyCacheEvents.add(new HierarchyCacheEvent(type, event.getTimeMillis(), event.getKey(), routerNode));
				}
				listener.hierarchyCacheEvents(hierarchyCacheEvents);
			}
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof ListenerAdapter)) {
				return false;
			}
			final ListenerAdapter la = (ListenerAdapter) o;
			// Equality and hash code depend only on the wrapped listener, which is what lets
			// removal use a new adapter.
			return listener.equals(la.listener);
		}

		@Override
		public int hashCode() {
			return listener.hashCode();
		}
	}

	/**
	 * Builds the hierarchy for one serial on a pool thread; every failure leaves as a
	 * FunctorException.
	 */
	private static class HierarchyLoader implements Function<DeviceSerial, ServerRouterNode> {
		private final SdfConfigManager sdfConfigManager;
		private final ConnectionManager connectionManager;
		private final HierarchyEngine hierarchyEngine;
		private final ServerToNodeSettingsService serverToNodeSettingsService;
		private final DeviceSerialConfigFilePredicate saveMibDataPredicate;

		public HierarchyLoader(SdfConfigManager sdfConfigManager, ConnectionManager connectionManager, HierarchyEngine hierarchyEngine, ServerToNodeSettingsService serverToNodeSettingsService, DeviceSerialConfigFilePredicate saveMibDataPredicate) {
			checkNull(sdfConfigManager);
			checkNull(connectionManager);
			checkNull(hierarchyEngine);
			checkNull(serverToNodeSettingsService);
			checkNull(saveMibDataPredicate);
			this.sdfConfigManager = sdfConfigManager;
			this.connectionManager = connectionManager;
			this.hierarchyEngine = hierarchyEngine;
			this.serverToNodeSettingsService = serverToNodeSettingsService;
			this.saveMibDataPredicate = saveMibDataPredicate;
		}

		public ServerRouterNode apply(final DeviceSerial serial) {
			// Pool threads are reused, so the name is saved here and restored in finally after the
			// per-device rename.
			final String originalThreadName = Thread.currentThread().getName();
			try {
				final DeviceInfo deviceInfo;
				final DeviceSettings deviceSettings;
				// Short-circuits: settings are only fetched when the info exists, and either one
				// missing means the device is unknown.
				if (((deviceInfo = sdfConfigManager.getDeviceInfo(serial)) == null) || ((deviceSettings = sdfConfigManager.getDeviceSettings(serial)) == null)) {
					throw new FunctorException("Hierarchy Cache, no such device: " + serial);
				}
				// The thread name carries the device address while the load runs, for example in
				// thread dumps and logs.
				Thread.currentThread().setName("HierarchyLoadTask-" + deviceInfo.getAddress().format());
				final ServerRouterNode hierarchy;
				// Non-virtual devices are queried over the monitor SNMP messenger, limited to the
				// selected interface names; virtual devices start as an empty node built from the
				// device info.
				if (!deviceSettings.isVirtualDevice()) {
					final SnmpMessenger snmpMessenger = connectionManager.getMonitorSnmpMessenger(serial);
					hierarchy = hierarchyEngine.createHierarchyForInterfaces(deviceInfo, snmpMessenger, null, deviceSettings.getSelectedInterfaceNames(), serverToNodeSettingsService, saveMibDataPredicate);
				} else {
					hierarchy = new ServerRouterNode(deviceInfo);
				}
				//add manual Interface configuration
				final DeviceSettings deviceSettings2;
				// Settings are read again here rather than reusing the earlier copy. If the device
				// has meanwhile been removed, this step is skipped. If it has become virtual since
				// the first read, the manual mapping is applied to an SNMP-built hierarchy.
				if (((deviceSettings2 = sdfConfigManager.getDeviceSettings(serial)) != null) && deviceSettings2.isVirtualDevice()) {
					final Map<String, IfNodeForVirtualDeviceDto> manualIfNodeDtoMap = deviceSettings2.getManualIfNodeDtoMap();
					StatusEngineImpl.ManualRouterNodeConfigurator.configureRouterNodeWithManualIfIndexMapping(hierarchy.getRouterNode(), manualIfNodeDtoMap, serverToNodeSettingsService.getSettings().isUseCdpWithLacp());
					// The cast throws ClassCastException if the router node's configuration is not
					// a ServerInterfaceConfiguration; that exception is then wrapped below.
					hierarchy.setServerInterfaceConfiguration((ServerInterfaceConfiguration) hierarchy.getRouterNode().getInterfaceConfiguration());
				}
				return hierarchy;
			} catch (FunctorException fe) {
				throw fe;
			} catch (Exception e) {
				throw new FunctorException("failed to load hierarchy", e);
			} finally {
				Thread.currentThread().setName(originalThreadName);
			}
		}
	}

	/**
	 * Passed with the loader into the timer wrapper. It is true when the vendor name is exactly
	 * "Cisco", or when the settings mark the device as virtual or as a live sensor.
	 */
	private static class DevicePredicate implements Predicate<DeviceSerial> {
		private final SdfConfigManager configManager;

		public DevicePredicate(SdfConfigManager configManager) {
			checkNull(configManager);
			this.configManager = configManager;
		}

		public boolean test(final DeviceSerial deviceSerial) {
			final DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);
			final DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);

			// Example: with no device info but settings marking a virtual device, the first clause
			// is false and the second true, so the result is true; with neither info nor settings,
			// the result is false.
			return (deviceInfo != null && deviceInfo.getVendorProduct().getVendor().getVendorName().equals("Cisco")) || (deviceSettings != null && (deviceSettings.isVirtualDevice() || deviceSettings.isLiveSensor()));
		}
	}
}
