/*
 * Accepts device refresh requests and turns them into one batched notification to the registered
 * refresh listeners. Each requested serial is looked up in the configuration manager: serials with
 * no device settings are dropped, virtual devices are reloaded in the hierarchy cache instead of
 * being notified, and all other devices are collected for the notification and may also be handed
 * to the QoS debugger. Every refresh runs between acquire and release on a shutdown synchronizer,
 * so close waits for refreshes in progress and later refresh calls throw IllegalStateException.
 */
package com.melritix.lanet.server.core.services;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.service.ServerHierarchyMonitorModel;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.commons.model.cache.DeviceInfoCache;
import com.melritix.lanet.commons.remote.service.DeviceCacheManager;
import com.melritix.lanet.commons.remote.service.DeviceRefreshRequestListener;
import com.melritix.lanet.server.core.license.NodeLicenseService;
import com.melritix.lanet.server.core.qosdebugger.QosDebugger;
import com.melritix.lanet.server.model.cache.HierarchyCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Local only running server instance for device cache operations
 */
@ThreadSafe
public final class NodeDeviceCacheManagerImpl implements DeviceCacheManager {
	private static final Logger LOGGER = LogManager.getLogger();

	private final SdfConfigManager configManager;
	private final ConfigModelCache configModelCache;
	private final HierarchyCache hierarchyCache;
	private final DeviceInfoCache deviceInfoCache;
	private final QosDebugger qosDebugger;
	private final ServerHierarchyMonitorModel monitorModel;
	private final NodeLicenseService nodeLicenseService;
	/**
	 * Listeners are called through the dispatcher's proxy, so one call on the proxy reaches every
	 * listener added here.
	 */
	private final EventDispatcher<DeviceRefreshRequestListener> listeners = EventDispatcher
			.makeDispatcher(DeviceRefreshRequestListener.class);
	/**
	 * Guards the refresh methods: a failed acquire means the manager is closed, and each
	 * successful acquire is released in a finally block.
	 */
	private final ShutdownSynchronizer shutdown = new ShutdownSynchronizer();

	/**
	 * Initialize node device cache manager implementation
	 * 
	 * @param configManager
	 *            configuration manager
	 * @param configModelCache
	 *            configuration model cache
	 * @param hierarchyCache
	 *            node hierarchy cache
	 * @param deviceInfoCache
	 *            device info cache
	 * @param qosDebugger
	 *            QoS debugger
	 * @param monitorModel
	 *            monitoring model
	 * @param nodeLicenseService
	 *            node license service
	 */
	public NodeDeviceCacheManagerImpl(SdfConfigManager configManager,
			ConfigModelCache configModelCache, HierarchyCache hierarchyCache,
			DeviceInfoCache deviceInfoCache, QosDebugger qosDebugger,
			ServerHierarchyMonitorModel monitorModel, NodeLicenseService nodeLicenseService) {
		// The QoS debugger is the one dependency not checked here; it may be null, and
		// refreshDevicesInternal then skips QoS debugging.
		if (configManager == null) {
			throw new IllegalArgumentException("configManager is null");
		}
		if (configModelCache == null) {
			throw new IllegalArgumentException("configModelCache is null");
		}
		if (hierarchyCache == null) {
			throw new IllegalArgumentException("hierarchyCache is null");
		}
		if (deviceInfoCache == null) {
			throw new IllegalArgumentException("deviceInfoCache is null");
		}
		if (monitorModel == null) {
			throw new IllegalArgumentException("monitorModel is null");
		}
		if (nodeLicenseService == null) {
			throw new IllegalArgumentException("nodeLicenseService is null");
		}
		this.configManager = configManager;
		this.configModelCache = configModelCache;
		this.hierarchyCache = hierarchyCache;
		this.deviceInfoCache = deviceInfoCache;
		this.qosDebugger = qosDebugger;
		this.monitorModel = monitorModel;
		this.nodeLicenseService = nodeLicenseService;
	}

	/**
	 * Shuts down this manager and waits for running refreshes to finish
	 */
	public void close() {
		// Waits for refreshes that already hold the synchronizer; refresh calls made after this
		// throw IllegalStateException.
		this.shutdown.shutdownAndWait();
	}

	/** {@inheritDoc} */
	@Override
	public void addListener(DeviceRefreshRequestListener listener) {
		ValidationUtils.checkNull(listener);
		this.listeners.addListener(listener);
	}

	/** {@inheritDoc} */
	@Override
	public void removeListener(DeviceRefreshRequestListener listener) {
		ValidationUtils.checkNull(listener);
		this.listeners.removeListener(listener);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Actually send refresh device notifications to listeners
	 * 
	 * @throws IllegalStateException
	 *             if this device cache manager is closed
	 */
	@Override
	public void refreshDevices(Set<DeviceSerial> deviceSerials) {
		// The request is logged before the closed check, so calls made on a closed manager still
		// show up in the log.
		LOGGER.info("Refreshing devices: " + deviceSerials);

		// Releasing in the finally block below keeps close from waiting forever when a refresh
		// throws.
		if (!this.shutdown.acquire()) {
			throw new IllegalStateException("device cache manager is closed");
		}
		try {
			/* only refresh if configured */
			Set<DeviceSerial> devicesToRefresh = CollectionUtils.setIntersection(
					this.configManager.getDeviceSerials(),
					deviceSerials);
			// Only serials that are both requested and configured go on; for example, a request
			// for {A, B} with configured {B, C} refreshes only B.
			refreshDevicesInternal(devicesToRefresh);
		} finally {
			this.shutdown.release();
		}
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Actually sends a refresh device notification to listeners
	 */
	@Override
	public void refreshDevice(DeviceSerial serial) {
		// Unlike refreshDevices, the serial is not intersected with the configured set; an
		// unconfigured serial is still dropped later because it has no device settings.
		if (serial == null) {
			throw new IllegalArgumentException("serial is null");
		}
		LOGGER.info("Refreshing device: " + serial);

		if (!this.shutdown.acquire()) {
			throw new IllegalStateException("device cache manager is closed");
		}
		try {
			// The single serial goes through the same path as a batch, so it is notified only if
			// it is configured and not virtual.
			refreshDevicesInternal(Collections.singletonList(serial));
		} finally {
			this.shutdown.release();
		}
	}

	/**
	 * Sends device refresh notifications to listeners
	 * 
	 * @param deviceSerials
	 *            devices to refresh
	 */
	private void refreshDevicesInternal(Collection<DeviceSerial> deviceSerials) {
		if (deviceSerials == null) {
			throw new IllegalArgumentException("deviceSerials is null");
		}

		// Collects the non-virtual devices so listeners get one call for the whole batch rather
		// than one call per device.
		List<DeviceSerial> devicesToRefresh = new ArrayList<>();
		for (DeviceSerial deviceSerial : deviceSerials) {
			// A serial with no settings is skipped entirely: it is neither reloaded nor notified.
			DeviceSettings deviceSettings = this.configManager.getDeviceSettings(deviceSerial);
			if (deviceSettings != null) {
				boolean isVirtualDevice = deviceSettings != null ? deviceSettings.isVirtualDevice()
						: false;

				// Virtual devices are never added to the notification list; invalidating before
				// loading makes the hierarchy cache rebuild the value instead of returning the old
				// one.
				if (isVirtualDevice) {
					// must reapply virtual device properties
					this.hierarchyCache.invalidateCachedValue(deviceSerial);
					this.hierarchyCache.loadCachedValue(deviceSerial);
				} else {
					// The monitor-only flag only decides whether QoS debugging runs; the device is
					// added to the notification list either way.
					boolean isMonitorOnlyDevice = this.configManager
							.isMonitorOnlyDevice(deviceSerial);
					devicesToRefresh.add(deviceSerial);

					// QoS debugging needs all three: the device is not monitor-only, a debugger
					// was supplied, and the license enables QoS monitoring.
					if (!isMonitorOnlyDevice && this.qosDebugger != null
							&& nodeLicenseService.getLicenseFeatures().isQosMonitoringEnabled()) {
						/* Don't re-add if monitor only */
						if (!this.configManager.isMonitorOnlyDevice(deviceSerial)) {
							// Runs for each device inside the loop, before the batched
							// notification below is sent.
							this.qosDebugger.debugDevice(deviceSerial);
						}
					}
				}
			}
		}

		/* send out the refresh */
		if (!devicesToRefresh.isEmpty()) {
			// Sent only when at least one device qualifies, so listeners never receive an empty
			// refresh.
			this.listeners.getDispatchingProxy().refreshDevices(devicesToRefresh);
		}
	}
}
