package com.melritix.lanet.cbqosviewer.service;

import com.melritix.commons.concurrent.SkipToLastSerialExecutor;
import com.melritix.lanet.cbqosviewer.routerimage.InstanceIdentifier;
import com.melritix.lanet.cbqosviewer.routerimage.InstanceIdentifier.InstanceType;
import com.melritix.lanet.cbqosviewer.routerimage.Router;
import com.melritix.lanet.cbqosviewer.routerimage.RouterIdentifier;
import com.melritix.lanet.cbqosviewer.routerimage.RouterInstanceObject;
import com.melritix.lanet.cbqosviewer.routerimage.RouterStatsObject;
import com.melritix.lanet.cbqosviewer.routerimage.SnmpRetrieveTask;
import com.melritix.lanet.cbqosviewer.routerimage.SnmpRetrieveTask.SnmpRetrieveTaskListener;
import com.melritix.lanet.cbqosviewer.routerimage.inter.InterfaceSummaryStats;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.comm.ConnectionUnconfiguredException;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigBulkEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.messenger.CliMessenger;
import com.melritix.lanet.commons.core.settings.ConnectionSettingsManager;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.NoSuchDeviceException;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.server.core.connection.ConnectionManager;
import com.melritix.lanet.server.core.snmp.SnmpManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implements the <code>MibViewerControllerService</code> interface. This
 * service exposes a centralized way to access device Cbqos data to any number
 * of external clients.
 * 
 * This implementation handles multiple requests for the same data and only
 * queries the device once for the latest values.
 */
public class MibViewerControllerImpl implements MibViewerControllerService {

	// stores all devices we've received requests for
	private final Map<DeviceSerial, Device> deviceMap;
	private static final Logger LOGGER = LogManager.getLogger();
	private final TimeService timeService;
	private final ConnectionManager connectionManager;
	private final SdfConfigManager configManager;
	private final AlertsManager alertsManager;
	private final ConfigModelCache configModelCache;
	private final ConnectionSettingsManager connectionSettingsManager;
	private final SnmpManager snmpManager;

	public MibViewerControllerImpl(TimeService timeService,
			ConnectionManager connectionManager, SdfConfigManager configManager,
			AlertsManager alertsManager,
			ConnectionSettingsManager connectionSettingsManager,
			ConfigModelCache configModelCache,
			SnmpManager snmpManager) {
		if (timeService == null)
			throw new IllegalArgumentException("timeService is null");
		if (connectionManager == null)
			throw new IllegalArgumentException("connectionManager is null");
		if (configManager == null)
			throw new IllegalArgumentException("configManager is null");
		if (alertsManager == null)
			throw new IllegalArgumentException("alertsManager is null");
		if (connectionSettingsManager == null)
			throw new IllegalArgumentException(
					"connectionSettingsmanager is null");
		if (configModelCache == null)
			throw new IllegalArgumentException("configModelCache is null");
		if (snmpManager == null)
			throw new IllegalArgumentException("snmpManager is null");

		this.timeService = timeService;
		this.connectionManager = connectionManager;
		this.configManager = configManager;
		this.alertsManager = alertsManager;
		this.connectionSettingsManager = connectionSettingsManager;
		this.configModelCache = configModelCache;
		this.snmpManager = snmpManager;
		deviceMap = new HashMap<DeviceSerial, Device>();
	}

	/**
	 * Called when the service is stopped. Cleans up any resources allocated for
	 * management of client requests.
	 */
	public void shutdown() {
		// Cleanup waits for running refresh tasks while the map lock is held, so shutdown, and any
		// register or request call made meanwhile, blocks until they finish.
		synchronized (deviceMap) {
			for (Device device : deviceMap.values())
				device.cleanup();

			deviceMap.clear();
		}
	}

	/**
	 * Registers a listener for router-specific updates.
	 * 
	 * @param routerIdentifier
	 *            The router to register for updates on.
	 * @param listener
	 *            The callback that will receive updates.
	 */
	public void registerForDevice(RouterIdentifier routerIdentifier,
			MibViewerClientListener listener) {
		if (routerIdentifier == null)
			throw new IllegalArgumentException("routerIdentifier is null");
		if (listener == null)
			throw new IllegalArgumentException("listener is null");

		DeviceSerial serial = routerIdentifier.getDeviceSerial();

		synchronized (deviceMap) {
			// A Device is created on the first registration for a serial. Its constructor
			// registers a config listener and starts a timer, so each serial has exactly one
			// Device while it has listeners.
			if (!deviceMap.containsKey(serial)) {
				deviceMap.put(serial, new Device(serial));
			}

			deviceMap.get(serial).addListener(routerIdentifier, listener);
		}
	}

	/**
	 * Unregisters a listener.
	 * 
	 * @param listener
	 *            The callback that will stop recieving updates.
	 */
	public void unregisterForDevice(RouterIdentifier routerIdentifier,
			MibViewerClientListener listener) {
		if (routerIdentifier == null)
			throw new IllegalArgumentException("routerIdentifier is null");
		if (listener == null)
			throw new IllegalArgumentException("listener is null");

		DeviceSerial serial = routerIdentifier.getDeviceSerial();
		synchronized (deviceMap) {
			Device device = deviceMap.get(serial);
			if (device == null)
				return;

			device.removeListener(listener);

			// When the last listener for the serial is gone, the Device is stopped and dropped. A
			// later registration builds a new one with an empty cache.
			if (!device.hasListeners()) {
				device.cleanup();
				deviceMap.remove(serial);
			}
		}
	}

	/**
	 * Requests the router hierarchy for the device. A loading process will be
	 * initiated if necessary and all updates will be sent to any listeners that
	 * request one for this device. Listeners should listen for hierarchy
	 * complete or error events after calling this method.
	 * 
	 * A listener must be registered for a device before calling this method or
	 * nothing will happen.
	 * 
	 * @param listener
	 *            The callback that will receive hierarchy load updates or
	 *            completion.
	 */
	public void requestHierarchy(RouterIdentifier routerIdentifier,
			MibViewerClientListener listener) {
		if (routerIdentifier == null)
			throw new IllegalArgumentException("routerIdentifier is null");
		if (listener == null)
			throw new IllegalArgumentException("listener is null");

		DeviceSerial serial = routerIdentifier.getDeviceSerial();
		synchronized (deviceMap) {
			Device device = deviceMap.get(serial);
			// Requests for a serial with no registered listener are silently ignored.
			if (device == null)
				return;

			// The serial passed in is the same one used to find this Device.
			device.refreshHierarchy(routerIdentifier.getDeviceSerial(),
					listener);
		}
	}

	/**
	 * Starts polling interval stats of a specific QoS instance.
	 * 
	 * @param serial
	 *            The serial of the device to poll.
	 * @param instanceIdentifier
	 *            The instance identifier of the instance to poll.
	 * @param listener
	 *            The listener which will receive updates asynchronously.
	 */
	public void pollInstanceStats(DeviceSerial serial,
			InstanceIdentifier instanceIdentifier,
			MibViewerClientListener listener) {
		if (serial == null)
			throw new IllegalArgumentException("serial is null");
		if (instanceIdentifier == null)
			throw new IllegalArgumentException("instanceIdentifier is null");
		if (listener == null)
			throw new IllegalArgumentException("listener is null");

		synchronized (deviceMap) {
			Device device = deviceMap.get(serial);
			if (device == null)
				return;

			device.pollInstanceStats(instanceIdentifier, listener);
		}
	}

	/**
	 * stops polling interval stats of a specific QoS instance.
	 * 
	 * @param serial
	 *            The serial of the device to stop polling for.
	 * @param identifier
	 *            The instance identifier of the instance to stop polling for.
	 * @param listener
	 *            The listener which will stop receiving updates.
	 */
	public void stopPollInstanceStats(DeviceSerial serial,
			InstanceIdentifier identifier, MibViewerClientListener listener) {
		if (serial == null)
			throw new IllegalArgumentException("serial is null");
		if (identifier == null)
			throw new IllegalArgumentException("identifier is null");
		if (listener == null)
			throw new IllegalArgumentException("listener is null");

		synchronized (deviceMap) {
			Device device = deviceMap.get(serial);
			if (device == null)
				return;

			device.stopPollingInstanceStats(identifier, listener);
		}
	}

	/**
	 * Keeps track of polled instances and hierarchy data for one device. All
	 * updates are validated per device serial number. When updates are done, a
	 * list of listeners is retrieved and each one is notified.
	 */
	private class Device {

		public DeviceSerial serial;

		private final Map<RouterIdentifier, List<MibViewerClientListener>> listeners;
		private final List<MibViewerClientListener> hierarchyLoadInProgress;
		private Router cachedHierarchy;
		private long lastHierarchyLoadTime;
		private final Map<InstanceIdentifier, List<MibViewerClientListener>> polledInstances;
		private final SkipToLastSerialExecutor refreshExecutor;
		private final SdfConfigListener configManagerListener;
		private final Timer pollingTimer;
		private TimerTask pollingTask;
		private long pollingInterval;
		private boolean pollingStopped;

		/**
		 * Creates a new <code>Device</code> instance for the given device.
		 * 
		 * @param serial
		 *            The unique serial of the device. This cannot be null.
		 */
		public Device(DeviceSerial serial) {
			this.serial = serial;
			listeners = new HashMap<RouterIdentifier, List<MibViewerClientListener>>();
			hierarchyLoadInProgress = new ArrayList<MibViewerClientListener>();
			polledInstances = new HashMap<InstanceIdentifier, List<MibViewerClientListener>>();
			refreshExecutor = new SkipToLastSerialExecutor(
					"MIB Viewer Refresh Executor - " + serial.getSerialString());
			configManagerListener = new DeviceSettingsListener();
			// The timer thread is a daemon, so an uncleaned Device does not keep the JVM alive.
			pollingTimer = new Timer("MIB Viewer Polling Timer - " + serial.getSerialString(),
					true);
			pollingTask = new PollingTimerTask();

			configManager.addSdfConfigListener(configManagerListener);

			DeviceSettings deviceSettings = configManager
					.getDeviceSettings(serial);
			// Without settings no periodic task is scheduled and pollingInterval stays 0. A later
			// settings event can still schedule one.
			if (deviceSettings == null) {
				LOGGER.error("device settings are null for device, stats will not be polled: "
						+ serial.getSerialString());
			} else {
				pollingInterval = deviceSettings.getPollInterval();
				// A delay of 0 makes the first periodic poll run at once. java.util.Timer rejects
				// a period of zero or less with IllegalArgumentException, so the poll interval
				// must be positive.
				pollingTimer.scheduleAtFixedRate(pollingTask, 0,
						pollingInterval);
			}
		}

		/**
		 * Called when the device should be taken off-line and all resources
		 * released. The <code>Device</code> object should not be used after
		 * this is called.
		 */
		public void cleanup() {
			// The timer is cancelled first so no new polls start. Then the refresh executor is
			// drained, and only after that is the cached router released.
			synchronized (pollingTimer) {
				pollingStopped = true;
				pollingTimer.cancel();
			}
			refreshExecutor.shutdownAndWait();
			configManager.removeSdfConfigListener(configManagerListener);

			if (cachedHierarchy != null)
				cachedHierarchy.releaseResource();
		}

		/**
		 * Adds a listener for a particular router of the device.
		 * 
		 * @param listener
		 *            The listener to add. This cannot be null.
		 */
		public void addListener(RouterIdentifier routerIdentifier,
				MibViewerClientListener listener) {
			synchronized (listeners) {
				List<MibViewerClientListener> routerListeners = listeners
						.get(routerIdentifier);
				if (routerListeners == null) {
					routerListeners = new ArrayList<MibViewerClientListener>();
					listeners.put(routerIdentifier, routerListeners);
				}

				// Duplicates are kept. Each entry gets its own interface stats callback on every
				// poll.
				routerListeners.add(listener);
			}
		}

		/**
		 * Removes a listener from this device.
		 * 
		 * @param listener
		 *            The listener to remove.
		 */
		public void removeListener(MibViewerClientListener listener) {
			// Only the first occurrence is removed, across all routers. A listener added twice, or
			// for two routers, needs one call per registration.
			synchronized (listeners) {
				for (List<MibViewerClientListener> l : listeners.values()) {
					if (l.remove(listener)) {
						if (l.isEmpty()) {
							// Empty lists are removed so that hasListeners reflects only routers
							// that still have listeners.
							listeners.values().remove(l);
						}

						return;
					}
				}
			}
		}

		/**
		 * Checks to see if any listeners remain for this device.
		 * 
		 * @return <code>true</code> if at least one listener exists,
		 *         <code>false</code> otherwise
		 */
		public boolean hasListeners() {
			synchronized (listeners) {
				return !listeners.isEmpty();
			}
		}

		/**
		 * Requests the router hierarchy for the device. A loading process will
		 * be initiated if necessary. This method does not generate any events.
		 * 
		 * @param listener
		 *            The listener to recieve events.
		 */
		public void refreshHierarchy(DeviceSerial deviceSerial,
				MibViewerClientListener listener) {
			synchronized (hierarchyLoadInProgress) {
				LOGGER.info("adding refresh listener " + listener);
				hierarchyLoadInProgress.add(listener);
				// Only the first waiting listener starts a load. Listeners added while it runs
				// join the pending list and receive the same result, because the fire methods hand
				// the outcome to everyone pending and then clear the list.
				if (hierarchyLoadInProgress.size() == 1) {
					LOGGER.info("refreshing hierarchy");
					refreshExecutor
							.execute(new RefreshRouterHierarchyTask(
									deviceSerial));
				}
			}
		}

		/**
		 * Starts polling interval stats of a specific QoS instance.
		 * 
		 * @param identifier
		 *            The identifier of the instance to poll.
		 * @param listener
		 *            The listener which will receive updates asynchronously.
		 */
		public void pollInstanceStats(InstanceIdentifier identifier,
				MibViewerClientListener listener) {
			synchronized (polledInstances) {
				List<MibViewerClientListener> listeners = polledInstances
						.get(identifier);
				if (listeners == null) {
					listeners = new ArrayList<MibViewerClientListener>();
					polledInstances.put(identifier, listeners);
				}
				// Duplicates are kept here too, and each call also triggers one immediate poll.
				listeners.add(listener);
			}

			// poll data once immediately
			pollingTimer.schedule(new SinglePollTask(identifier), 0);
		}

		/**
		 * stops polling interval stats of a specific QoS instance.
		 * 
		 * @param identifier
		 *            The identifier of the instance to stop polling for.
		 * @param listener
		 *            The listener which will stop receiving updates.
		 */
		public void stopPollingInstanceStats(InstanceIdentifier identifier,
				MibViewerClientListener listener) {
			synchronized (polledInstances) {
				List<MibViewerClientListener> listeners = polledInstances
						.get(identifier);
				if (listeners == null)
					return;

				// Removes one occurrence. The instance stays polled while any listener remains.
				listeners.remove(listener);

				if (listeners.isEmpty())
					polledInstances.remove(identifier);
			}
		}

		/**
		 * Sends a hierarchy updated event to any clients that were listening
		 * before the refresh started.
		 * 
		 * @param deviceSerial
		 *            The serial of the device for this task.
		 * @param hierarchy
		 *            The update router hierarchy.
		 */
		private void fireHierarchyUpdate(DeviceSerial deviceSerial,
				Router hierarchy) {
			// The pending listeners are copied and cleared under the lock, then called outside it.
			// A listener that calls refreshHierarchy from its callback therefore starts a new load
			// instead of being dropped by the clear.
			List<MibViewerClientListener> deviceListeners = new ArrayList<MibViewerClientListener>();
			synchronized (hierarchyLoadInProgress) {
				LOGGER.info("sending updates to " + hierarchyLoadInProgress);
				deviceListeners.addAll(hierarchyLoadInProgress);
				hierarchyLoadInProgress.clear();
			}

			for (MibViewerClientListener listener : deviceListeners) {
				listener.hierarchyUpdated(deviceSerial, hierarchy);
			}
		}

		/**
		 * Sends a hierarchy update error event to any clients that were
		 * listening before the task started.
		 * 
		 * @param deviceSerial
		 *            The serial of the device for this task.
		 * @param ex
		 *            The exception that describes the problem.
		 */
		private void fireHierarchyUpdateError(DeviceSerial deviceSerial,
				Exception ex) {
			// An error also empties the pending list, so the next request starts a fresh load.
			List<MibViewerClientListener> deviceListeners = new ArrayList<MibViewerClientListener>();
			synchronized (hierarchyLoadInProgress) {
				deviceListeners.addAll(hierarchyLoadInProgress);
				hierarchyLoadInProgress.clear();
			}

			for (MibViewerClientListener listener : deviceListeners) {
				listener.hierarchyUpdateError(deviceSerial, ex);
			}
		}

		/**
		 * Notifies any listeners that the stats for an instance has been
		 * updated.
		 * 
		 * @param serial
		 *            The serial of the device for the stats.
		 * @param instance
		 *            The instance whose stats were updated.
		 * @param stats
		 *            The updated stats.
		 */
		private void fireInstanceStatsUpdated(DeviceSerial serial,
				InstanceIdentifier instance, RouterStatsObject stats) {
			// Listener callbacks run while the polledInstances lock is held. Other threads that
			// start or stop polling wait until all callbacks return.
			synchronized (polledInstances) {
				// if we get router stats, then also notify interface listeners
				// so that a filter module can calculate the overview
				if (instance.getType() == InstanceType.ROUTER) {
					for (Entry<InstanceIdentifier, List<MibViewerClientListener>> entry : polledInstances
							.entrySet()) {
						// A listener polling both an interface and the router is notified of the
						// router stats once for each list it appears in.
						if (entry.getKey().getType() == InstanceType.INTERFACE) {
							for (MibViewerClientListener listener : entry
									.getValue()) {
								listener.instanceStatsUpdated(serial, instance,
										stats);
							}
						}
					}
				}

				List<MibViewerClientListener> listeners = polledInstances
						.get(instance);
				if (listeners == null)
					return;

				for (MibViewerClientListener listener : listeners) {
					listener.instanceStatsUpdated(serial, instance, stats);
				}
			}

		}

		/**
		 * Notifies any listeners that the stats for an instance failed to poll.
		 * 
		 * @param serial
		 *            The serial of the device for the stats.
		 * @param instance
		 *            The instance whose stats were updated.
		 * @param ex
		 *            The exception that describes the problem.
		 */
		private void fireInstanceStatsUpdateError(DeviceSerial serial,
				InstanceIdentifier instance, Exception ex) {
			synchronized (polledInstances) {
				List<MibViewerClientListener> listeners = polledInstances
						.get(instance);
				if (listeners == null)
					return;

				for (MibViewerClientListener listener : listeners) {
					listener.instanceStatsUpdateError(serial, instance, ex);
				}
			}
		}

		/**
		 * Notifies a listener with the interface stats queried.
		 * 
		 * @param listner
		 *            The listener to notify.
		 * @param routerIdentifier
		 *            The router that the stats are for.
		 * @param interfaceStats
		 *            Interface stats queried.
		 */
		private void fireInterfaceStatsUpdated(MibViewerClientListener listner,
				RouterIdentifier routerIdentifier,
				Map<InstanceIdentifier, InterfaceSummaryStats> interfaceStats) {
			listner.interfaceStatsUpdated(routerIdentifier, interfaceStats);
		}

		/**
		 * A task to refresh the router's hierarchy.
		 */
		private class RefreshRouterHierarchyTask implements Runnable {

			private DeviceSerial deviceSerial;

			/**
			 * Creates a new <code>RefreshRouterHierarchyTask</code>.
			 * 
			 * @param serial
			 *            The serial of the device. This cannot be null.
			 */
			public RefreshRouterHierarchyTask(DeviceSerial serial) {
				if (serial == null)
					throw new IllegalArgumentException("serial is null");

				this.deviceSerial = serial;
			}

			public void run() {
				// check to see if we already successfully loaded this device
				// before the polling interval
				if (lastHierarchyLoadTime + pollingInterval > timeService
						.getCurrentTimeMillis()) {
					fireHierarchyUpdate(deviceSerial, cachedHierarchy);
					return;
				}

				try {
					CliMessenger cliMessenger = connectionManager
							.getMonitorDeviceMessenger(serial);
					SnmpConnectionInfo snmpConnectionInfo = connectionSettingsManager
							.getSnmpConnectionInfo(serial);
					// The messenger, settings and router use the enclosing Device's serial, while
					// events carry deviceSerial. requestHierarchy passes the same serial it used
					// as the map key.
					Router router = new Router(serial, cliMessenger,
							configManager, alertsManager, snmpConnectionInfo,
							configModelCache, snmpManager);

					// activate router and wait for it to load.
					try {
						router.activate();
						router.submitSnmpTask(router.getStats()
								.getRefreshStatsTask());
						router.waitForAllTasks();

						LOGGER.info("Device hierarchy refreshed: " + serial);

						// save the router in a local cache and update listeners
						cachedHierarchy = router;
						lastHierarchyLoadTime = timeService.getCurrentTimeMillis();
						fireHierarchyUpdate(deviceSerial, router);
					} catch (Exception ex) {
						if (cachedHierarchy != router)
							router.releaseResource();
						LOGGER.error("Error refreshing hierarchy", ex);
						fireHierarchyUpdateError(deviceSerial, ex);
					}
				} catch (NoSuchDeviceException nsde) {
					LOGGER.warn(
							"Cannot get messenger for device {} since the device does not exist",
							serial.getSerialString());
					fireHierarchyUpdateError(deviceSerial, nsde);
				} catch (ConnectionUnconfiguredException e) {
					LOGGER.warn(
							"Cannot get messenger for device {} because its SNMP credentials are not configured",
							serial.getSerialString());
					fireHierarchyUpdateError(deviceSerial, e);
				}
			}

			/**
			 * Equality and hash depend only on the device serial, so any two refresh tasks for the
			 * same serial compare equal.
			 */
			@Override
			public boolean equals(Object obj) {
				if (!(obj instanceof RefreshRouterHierarchyTask)) {
					return false;
				}

				RefreshRouterHierarchyTask rht = (RefreshRouterHierarchyTask) obj;
				return Objects.equals(deviceSerial, rht.deviceSerial);
			}

			@Override
			public int hashCode() {
				return Objects.hashCode(deviceSerial);
			}
		}

		/**
		 * Listens for changes to the device settings.
		 */
		private class DeviceSettingsListener extends SdfConfigAdapter {

			@Override
			public void deviceConfigEvent(DeviceConfigEvent event) {
				// This listener is registered with the shared config manager and sees events for
				// every device, so other serials are ignored.
				if (!event.getSerial().equals(serial))
					return;

				updatePollingTask(event.getDeviceSettings());
			}

			@Override
			public void deviceConfigBulkEvent(DeviceConfigBulkEvent event) {
				if (!event.getSerials().contains(serial))
					return;

				updatePollingTask(event.getDeviceSettings(serial));
			}

			public void updatePollingTask(DeviceSettings deviceSettings) {
				long newPollingInterval = deviceSettings.getPollInterval();

				// see if the polling interval has changed and re-schedule the
				// timer if necessary
				if (pollingInterval == newPollingInterval)
					return;

				pollingInterval = newPollingInterval;
				// A TimerTask can be scheduled only once, so the old task is cancelled and a new
				// instance is created for the new rate.
				pollingTask.cancel();
				pollingTask = new PollingTimerTask();
				pollingTimer.scheduleAtFixedRate(pollingTask, 0,
						pollingInterval);
			}
		}

		/**
		 * A task that polls any stats requested at the device's polling
		 * interval time.
		 */
		private class PollingTimerTask extends TimerTask {

			@Override
			public void run() {
				synchronized (pollingTimer) {
					if (!pollingStopped)
						poll();
				}
			}

			private void poll() {
				// The instance keys are copied so the SNMP submissions below run without holding
				// the polledInstances lock.
				List<InstanceIdentifier> instances = new ArrayList<InstanceIdentifier>();
				synchronized (polledInstances) {
					instances.addAll(polledInstances.keySet());
				}

				// if we don't have a hierarchy yet, don't poll stats
				if (cachedHierarchy == null)
					return;

				boolean hasVlanListener = false;
				synchronized (listeners) {
					for (RouterIdentifier routerIdentifier : listeners
							.keySet()) {
						// Only VLAN numbers above zero count as VLAN listeners.
						if (routerIdentifier.getVlanNumber() > 0) {
							hasVlanListener = true;
							break;
						}
					}
				}

				boolean refreshedRouterStats = false;
				for (InstanceIdentifier identifier : instances) {
					SnmpRetrieveTask<RouterStatsObject> retrievalTask;
					if (identifier.getType() == InstanceType.ROUTER) {
						retrievalTask = cachedHierarchy.getStats()
								.getRefreshStatsTask();
					} else {
						RouterInstanceObject<?, ? extends RouterStatsObject> instance = cachedHierarchy
								.getIntanceByIdentifier(identifier);
						// An instance missing from the current hierarchy is skipped, and the rest
						// are still polled this cycle.
						if (instance == null) {
							LOGGER.error("Cannot find instance for identifier: "
									+ identifier);
							continue;
						}

						retrievalTask = instance.getStats()
								.getRefreshStatsTask();
					}

					// submit this task
					retrievalTask
							.addListener(new PollingTaskCompletionListener());
					cachedHierarchy.submitSnmpTask(retrievalTask);

					// see if we need to refresh the main router stats to get
					// vlan stats for any of the applications
					if (identifier.getType() == InstanceType.INTERFACE
							&& hasVlanListener && !refreshedRouterStats) {
						refreshedRouterStats = true;

						retrievalTask = cachedHierarchy.getStats()
								.getRefreshStatsTask();
						retrievalTask
								.addListener(new PollingTaskCompletionListener());
						cachedHierarchy.submitSnmpTask(retrievalTask);
					}
				}

				// get interface basic stats
				pollInterfaceBasicStats();
			}

			private void pollInterfaceBasicStats() {
				// Listeners are grouped by VLAN number so each VLAN is queried once per cycle.
				// Every listener still gets its own completion callback.
				Map<Integer, SnmpRetrieveTask<Map<InstanceIdentifier, InterfaceSummaryStats>>> polledVlans = new HashMap<Integer, SnmpRetrieveTask<Map<InstanceIdentifier, InterfaceSummaryStats>>>();
				synchronized (listeners) {
					for (Entry<RouterIdentifier, List<MibViewerClientListener>> entry : listeners
							.entrySet()) {
						for (MibViewerClientListener listener : entry
								.getValue()) {
							int vlan = entry.getKey().getVlanNumber();
							SnmpRetrieveTask<Map<InstanceIdentifier, InterfaceSummaryStats>> task = polledVlans
									.get(vlan);
							if (task != null) {
								task.addListener(new InterfaceStatsCompletionListener(
										listener, entry.getKey()));
							} else {
								SnmpRetrieveTask<Map<InstanceIdentifier, InterfaceSummaryStats>> vlanTask = cachedHierarchy
										.getInterfaces()
										.getRefreshVlanInterfacesTask(vlan);
								vlanTask.addListener(new InterfaceStatsCompletionListener(
										listener, entry.getKey()));
								polledVlans.put(vlan, vlanTask);
							}
						}
					}
				}

				for (SnmpRetrieveTask<Map<InstanceIdentifier, InterfaceSummaryStats>> task : polledVlans
						.values()) {
					cachedHierarchy.submitSnmpTask(task);
				}
			}
		}

		/**
		 * Listens to poll updates from each instance and forwards the data to
		 * the appropriate listeners.
		 */
		private class PollingTaskCompletionListener implements
				SnmpRetrieveTaskListener<RouterStatsObject> {

			/**
			 * The target listeners are chosen by the identifier carried in the returned stats, not
			 * by the one that was polled.
			 */
			public void taskCompleted(RouterStatsObject userObject) {
				// send update to registered listeners
				fireInstanceStatsUpdated(serial,
						userObject.getInstanceIdentifier(), userObject);
			}

			public void taskFailed(RouterStatsObject userObject, Exception ex) {
				// update listeners of error
				fireInstanceStatsUpdateError(serial,
						userObject.getInstanceIdentifier(), ex);
			}
		}

		/**
		 * A single time stats poll of one instance identifier.
		 */
		private class SinglePollTask extends TimerTask {
			private final InstanceIdentifier identifier;

			public SinglePollTask(InstanceIdentifier identifier) {
				this.identifier = identifier;
			}

			@Override
			public void run() {
				synchronized (pollingTimer) {
					if (!pollingStopped)
						poll();
				}
			}

			private void poll() {
				// if we don't have a hierarchy yet, don't poll stats
				if (cachedHierarchy == null)
					return;

				SnmpRetrieveTask<RouterStatsObject> retrievalTask;
				if (identifier.getType() == InstanceType.ROUTER) {
					retrievalTask = cachedHierarchy.getStats()
							.getRefreshStatsTask();
				} else {
					RouterInstanceObject<?, ? extends RouterStatsObject> instance = cachedHierarchy
							.getIntanceByIdentifier(identifier);
					// Unlike the periodic poll, a missing instance simply ends this one-off poll.
					if (instance == null) {
						LOGGER.error("Cannot find instance for identifier: "
								+ identifier);
						return;
					}

					retrievalTask = instance.getStats()
							.getRefreshStatsTask();
				}

				// submit this task
				retrievalTask.addListener(new PollingTaskCompletionListener());
				cachedHierarchy.submitSnmpTask(retrievalTask);
			}
		}

		private class InterfaceStatsCompletionListener
				implements
				SnmpRetrieveTaskListener<Map<InstanceIdentifier, InterfaceSummaryStats>> {

			private MibViewerClientListener listener;
			private RouterIdentifier routerIdentifier;

			public InterfaceStatsCompletionListener(
					MibViewerClientListener listener,
					RouterIdentifier routerIdentifier) {
				this.listener = listener;
				this.routerIdentifier = routerIdentifier;
			}

			@Override
			public void taskFailed(
					Map<InstanceIdentifier, InterfaceSummaryStats> userObject,
					Exception ex) {
				// Failures are only logged. Client listeners receive no error callback for
				// interface stats.
				LOGGER.error("error completing vlan refresh task", ex);
			}

			@Override
			public void taskCompleted(
					Map<InstanceIdentifier, InterfaceSummaryStats> interfaceStats) {
				fireInterfaceStatsUpdated(listener, routerIdentifier,
						interfaceStats);
			}
		}
	}
}
