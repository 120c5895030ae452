/*
 * Fetches routing tables from monitored routers by sending route-listing CLI commands over each
 * device's monitor connection, parses the replies, writes the results or error strings to the
 * application data directory through ForwardingTableFileUtils, and notifies registered listeners.
 * Refreshes run on a four-thread pool, and deviceRefreshTasksMap, guarded by refreshMapLock, holds
 * one pending future per device so the same device is never queued twice; each task removes its
 * own entry when it ends. When a device's config model is not cached yet, a one-shot cache
 * listener submits the refresh once the model loads, because parsing needs the model's classless
 * flag. Read requests are answered from the stored files on background threads through
 * AsyncCallback, optionally filtered through ForwardingTableEngine, while VRF tables are fetched
 * live and never stored. After shutdown() most public methods return at once without doing work or
 * invoking callbacks.
 */
package com.melritix.lanet.server.core.tech.routing.forwardingtable;

import com.melritix.commons.collection.tuple.MutableSingleton;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.cli.deviceconn.CliLoggerUtils;
import com.melritix.lanet.commons.core.cli.deviceconn.CompoundCliLogger;
import com.melritix.lanet.commons.core.cli.managed.ContextMessage;
import com.melritix.lanet.commons.core.cli.managed.MessageFactory;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigException;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.messenger.CliMessenger;
import com.melritix.lanet.commons.core.routing.ForwardingTableManager;
import com.melritix.lanet.commons.core.routing.events.ForwardingTableEventListener;
import com.melritix.lanet.commons.core.routing.forwardingtable.AddressMaskPrefix;
import com.melritix.lanet.commons.core.routing.forwardingtable.ForwardingTableEngine;
import com.melritix.lanet.commons.core.routing.forwardingtable.ForwardingTableResults;
import com.melritix.lanet.commons.core.routing.forwardingtable.FullForwardingTable;
import com.melritix.lanet.commons.core.routing.forwardingtable.FullForwardingTableEntry;
import com.melritix.lanet.commons.core.routing.forwardingtable.FullForwardingTableResults;
import com.melritix.lanet.commons.core.routing.forwardingtable.RouteFilterSettings;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.domain.device.DeviceId;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.routing.RoutingProtocol;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheEvent;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheListener;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheUtils;
import com.melritix.lanet.commons.monitormodel.MonitorModelAdapter;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.remote.dto.routing.FilteredForwardingTableResults;
import com.melritix.lanet.commons.remote.dto.routing.RoutingProtocolFilteredResults;
import com.melritix.lanet.server.core.connection.ConnectionManager;
import com.melritix.lanet.server.core.tech.routing.forwardingtable.database.ForwardingTableFileUtils;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;

// retrieves and stores the forwarding tables of the monitored devices
public class ForwardingTableManagerImpl implements ForwardingTableManager {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Application data directory taken from FileLocations; every store and read passes it to
     * ForwardingTableFileUtils, so stored tables and stored error strings live side by side here.
     */
    private final File storageDirectory;

    // dependencies
    private final ConfigModelCache configModelCache;

    /**
     * Supplies the monitor CLI messenger that each load method uses to send its command and read
     * the device reply.
     */
    private final ConnectionManager connectionManager;

    /**
     * Source of the router list and status changes; the manager registers monitorListener on it in
     * the constructor and removes it in shutdown().
     */
    private final HierarchyMonitorModel hierarchyModel;

    // routers whose forwarding table has already been refreshed once
    private final Set<DeviceSerial> initialRefresh;

    /**
     * At most four device loads run at the same time; further submissions wait in the pool's
     * queue. After shutdown() new submissions throw RejectedExecutionException.
     */
    private final ExecutorService executor = ThreadManagement.createFixedExecutorService(4, "ForwardingTableManager.RefreshPool");

    /**
     * Held around every check-then-act on deviceRefreshTasksMap, including the submit itself, so
     * the containsKey test and the put that follows cannot interleave with another thread.
     */
    private final Object refreshMapLock = new Object();

    /**
     * Pending refresh per device. An entry is put when a task is submitted and removed by the
     * task's finally block or by cancelReloadDeviceForwardingTables; while the map is non-empty,
     * batch reload requests are ignored.
     */
    @GuardedBy("refreshMapLock")
    private final Map<DeviceSerial, Future<FullForwardingTable>> deviceRefreshTasksMap = new LinkedHashMap<>();

    /**
     * Devices whose latest refresh stored an error. storeError adds and storeForwardingTable
     * removes, so the flag follows the last outcome; it is synchronized because pool threads and
     * callers touch it concurrently. It is held in memory only and starts empty on each
     * construction.
     */
    private final Set<DeviceSerial> refreshErrors = Collections.synchronizedSet(new HashSet<>());

    /**
     * Listeners are reached only through this dispatcher's proxy, which is built with the shared
     * event dispatch executor.
     */
    private final EventDispatcher<ForwardingTableEventListener> eventDispatcher = new EventDispatcher<>(ForwardingTableEventListener.class, SerialExecutors.EVENT_DISPATCH_EXECUTOR);

    private final SdfConfigManager configManager;

    private final AlertsManager alertsManager;

    private final MonitorListener monitorListener;

    /**
     * Set once by shutdown(); the public entry points check it first and return early when it is
     * true.
     */
    private final AtomicBoolean shutdown = new AtomicBoolean();

    /**
     * Creates a new ForwardingTableManagerImpl object.
     */
    public ForwardingTableManagerImpl(FileLocations fileLocations, HierarchyMonitorModel hierarchyModel, ConfigModelCache configModelCache, ConnectionManager connectionManager, SdfConfigManager configManager, AlertsManager alertsManager) {
        // All six dependencies are checked before any listener is registered or any refresh is
        // started, so a null argument fails cleanly with IllegalArgumentException.
        if (fileLocations == null)
            throw new IllegalArgumentException("fileLocations is null");

        if (hierarchyModel == null)
            throw new IllegalArgumentException("hierarchyModel is null");

        if (configModelCache == null)
            throw new IllegalArgumentException("configModelCache is null");

        if (connectionManager == null)
            throw new IllegalArgumentException("connectionManager is null");

        if (configManager == null)
            throw new IllegalArgumentException("configManager is null");

        if (alertsManager == null)
            throw new IllegalArgumentException("alertsManager is null");

        // Fixed at construction; later changes to the configured location are not seen by this
        // instance.
        this.storageDirectory = fileLocations.getAppDataDir();

        this.configModelCache = configModelCache;

        this.connectionManager = connectionManager;

        this.configManager = configManager;

        this.alertsManager = alertsManager;

        this.hierarchyModel = hierarchyModel;

        // Plain HashSet, read and written here and from monitor listener callbacks.
        initialRefresh = new HashSet<>();

        monitorListener = new MonitorListener();

        // The listener is registered before the scan below, so routers that become NORMAL during
        // or after the scan are still caught; both paths consult initialRefresh before starting a
        // refresh.
        hierarchyModel.addMonitorModelListener(monitorListener);

        // Initial scan: each router that has settings, is not monitor-only and is neither DOWN nor
        // LOADING gets one refresh now; the rest wait for MonitorListener to see them reach
        // NORMAL.
        for (RouterMonitorModel router : hierarchyModel.getRouters()) {
            DeviceSerial serial = router.getSerial();

            DeviceSettings deviceSettings = configManager.getDeviceSettings(serial);

            if (deviceSettings == null || deviceSettings.isMonitorOnly())
                continue;

            // Guards against the same serial appearing twice in the router list.
            if (initialRefresh.contains(serial))
                continue;

            // DOWN and LOADING routers are skipped without being marked, which leaves the refresh
            // to routerStatusChanged; any other status, not just NORMAL, is refreshed here.
            if (router.getTrueStatus() == QosNodeStatus.DOWN || router.getTrueStatus() == QosNodeStatus.LOADING)
                continue;

            // Marked before the request so the status listener will not start a second initial
            // refresh for this router.
            initialRefresh.add(serial);

            // kick off refresh
            reloadDeviceForwardingTable(null, serial);
        }
    }

    @Override
    public void shutdown() {
        // compareAndSet makes the body run only for the first call; repeated calls do nothing.
        if (shutdown.compareAndSet(false, true)) {
            hierarchyModel.removeMonitorModelListener(monitorListener);

            // Pending futures are cancelled without interrupting running ones, then the executor
            // stops accepting work while tasks already running finish and store their results.
            cancelReloadDeviceForwardingTables();

            executor.shutdown();
        }
    }

    @Override
    public void addForwardingTableListener(ForwardingTableEventListener listener) {
        // Null listeners are rejected here rather than being handed to the dispatcher.
        if (listener == null)
            throw new IllegalArgumentException("listener is null");

        eventDispatcher.addListener(listener);
    }

    @Override
    public void removeForwardingTableListener(ForwardingTableEventListener listener) {
        if (listener == null)
            throw new IllegalArgumentException("listener is null");

        eventDispatcher.removeListener(listener);
    }

    /**
     * Calls on the proxy are forwarded by the dispatcher to every registered listener.
     */
    private void fireEvent(DeviceSerial serial, FullForwardingTableResults results) {
        ForwardingTableEventListener proxy = eventDispatcher.getDispatchingProxy();

        proxy.forwardingTableChanged(serial, results);
    }

    /**
     * Runs on a pool thread after a successful load: writes the table, clears the device's error
     * flag, then fires an event stamped with the current time.
     */
    private void storeForwardingTable(DeviceSerial deviceSerial, FullForwardingTable forwardingTable) {
        // Timing is taken only when debug logging is on; otherwise debugStart is 0 and the lambda
        // below is never evaluated, so the value never matters.
        long debugStart = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;

        ForwardingTableFileUtils.storeForwardingTable(storageDirectory, deviceSerial, forwardingTable);

        LOGGER.debug(() -> "device serial: " + deviceSerial.getSerialString() + " refresh (save) time: " + Long.toString(System.currentTimeMillis() - debugStart));

        // After this, isRoutingRefreshErrored returns false for the device until a later refresh
        // fails.
        refreshErrors.remove(deviceSerial);

        // notify listeners that the forwarding table was updated
        fireEvent(deviceSerial, new FullForwardingTableResults(new Date(System.currentTimeMillis()), forwardingTable));
    }

    /**
     * completeTable tells the file utilities whether the error belongs to the full or the
     * abbreviated table; callers pass prefix == null, so full refreshes record full-table errors.
     */
    private void storeError(DeviceSerial deviceSerial, String errorString, boolean completeTable) {
        ForwardingTableFileUtils.storeErrorString(storageDirectory, deviceSerial, errorString, completeTable);

        // The device reports as errored until a later successful store clears it.
        refreshErrors.add(deviceSerial);

        // notify listeners of the forwarding table failure
        fireEvent(deviceSerial, new FullForwardingTableResults(new Date(System.currentTimeMillis()), errorString));
    }

    @Override
    public boolean isRoutingRefreshErrored(NodeId nodeId, DeviceSerial deviceSerial) {
        // Answered only from the in-memory error set, keyed by serial alone.
        return refreshErrors.contains(deviceSerial);
    }

    @Override
    public void reloadDeviceAbbreviatedForwardingTables(Map<NodeId, List<DeviceSerial>> nodeMap, List<DeviceSerial> deviceSerials, AddressMaskPrefix prefix) {
        if (deviceSerials == null)
            throw new IllegalArgumentException("deviceSerials is null");

        if (prefix == null)
            throw new IllegalArgumentException("prefix is null");

        // Requests after shutdown are dropped silently.
        if (shutdown.get())
            return;

        // A non-null prefix makes every listed device fetch only the routes within that prefix.
        doReloadDeviceForwardingTables(deviceSerials, prefix);
    }

    @Override
    public void reloadDeviceForwardingTables(Map<NodeId, List<DeviceSerial>> nodeMap, List<DeviceSerial> deviceSerials) {
        if (deviceSerials == null)
            throw new IllegalArgumentException("deviceSerials is null");

        if (shutdown.get())
            return;

        // A null prefix selects the full table for every listed device.
        doReloadDeviceForwardingTables(deviceSerials, null);
    }

    /**
     * Holds refreshMapLock for the whole batch; the nested synchronized block in
     * doReloadDeviceForwardingTable reenters the same monitor on this thread.
     */
    private void doReloadDeviceForwardingTables(List<DeviceSerial> deviceSerials, AddressMaskPrefix prefix)
    {
        if (deviceSerials == null)
            throw new IllegalArgumentException("deviceSerials is null");

        synchronized (refreshMapLock) {
            // Any pending refresh, even a single-device one, causes the whole batch to be dropped
            // rather than merged. For example, with device A queued, a request for A and B
            // schedules nothing for B.
            if (!deviceRefreshTasksMap.isEmpty()) {
                LOGGER.debug("refresh currently in progress; ignore request to refresh");
                return;
            }

            // Each serial goes through the per-device path, so monitor-only or unknown devices are
            // skipped one by one without stopping the rest.
            deviceSerials.stream().forEach(serial -> doReloadDeviceForwardingTable(serial, prefix));
        }
    }

    @Override
    public void reloadDeviceForwardingTable(NodeId nodeId, DeviceSerial serial) {
        if (serial == null)
            throw new IllegalArgumentException("serial is null");

        if (shutdown.get())
            return;

        // Null prefix: full table refresh.
        doReloadDeviceForwardingTable(serial, null);
    }

    @Override
    public void reloadDeviceAbbreviatedForwardingTable(NodeId nodeId, DeviceSerial serial, AddressMaskPrefix prefix) {
        if (serial == null)
            throw new IllegalArgumentException("serial is null");

        if (prefix == null)
            throw new IllegalArgumentException("prefix is null");

        if (shutdown.get())
            return;

        // The prefix is passed through to the task, which then runs the longer-prefixes command
        // instead of the full listing.
        doReloadDeviceForwardingTable(serial, prefix);
    }

    /**
     * Core scheduling step: when the config model is cached it submits a task at once with the
     * model's classless flag; otherwise it registers a listener and asks the cache to reload,
     * deferring the submit.
     */
    private void doReloadDeviceForwardingTable(DeviceSerial serial, AddressMaskPrefix prefix) {
        if (serial == null)
            throw new IllegalArgumentException("serial is null");

        DeviceSettings deviceSettings = configManager.getDeviceSettings(serial);

        // Unknown and monitor-only devices are skipped with no error stored and no event fired.
        if (deviceSettings == null || deviceSettings.isMonitorOnly())
            return;

        synchronized (refreshMapLock) {
            // Only one pending task per device; a repeat request while one is queued or running is
            // logged and dropped.
            if (!deviceRefreshTasksMap.containsKey(serial)) {
                ConfigModel configModel;

                try {
                    // The classless flag from this model is needed by the parser. On
                    // ConfigException the request ends here with a warning, no stored error and no
                    // event.
                    configModel = ConfigModelCacheUtils.getCachedConfigModel(configModelCache, serial, false);
                } catch (ConfigException ce) {
                    LOGGER.warn("Unable to load cached config model", ce);
                    return;
                }

                // A null model means the cache has not loaded this device yet.
                if (configModel != null) {
                    Future<FullForwardingTable> future = submitRefreshTableTask(serial, prefix, configModel.isIpClassless());

                    deviceRefreshTasksMap.put(serial, future);
                } else {
                    // submit the refresh once the config model has been loaded
                    configModelCache.addConfigModelCacheListener(new ConfigModelCacheListenerImpl(serial, prefix));

                    // reload, so cache can be notified when load done
                    configModelCache.reloadCachedValue(serial);

                    // No map entry exists while waiting, so a repeat request before the load
                    // finishes registers another listener; ConfigModelCacheListenerImpl checks the
                    // map again before it submits.
                    LOGGER.debug("waiting for reload cached config model {}", () -> serial.getSerialString());
                }
            } else {
                LOGGER.debug("device serial already queued: {}", () -> serial.getSerialString());
            }
        }
    }

    @Override
    public FullForwardingTableResults reloadDeviceVrfTable(NodeId nodeId, DeviceSerial serial, String vrfName) {
        if (serial == null)
            throw new IllegalArgumentException("serial is null");

        if (vrfName == null)
            throw new IllegalArgumentException("vrfName is null");

        // Returns null after shutdown, and below for unknown or monitor-only devices.
        if (shutdown.get())
            return null;

        Future<FullForwardingTableResults> results = null;

        DeviceSettings deviceSettings = configManager.getDeviceSettings(serial);

        if (deviceSettings == null || deviceSettings.isMonitorOnly())
            return null;

        synchronized (refreshMapLock) {
            // While a forwarding table refresh for the same device is pending, no VRF task is
            // submitted and the caller receives an error result instead.
            if (!deviceRefreshTasksMap.containsKey(serial)) {
                RefreshVRFTask refreshTask = new RefreshVRFTask(this, serial, vrfName);

                try {
                    // If the executor has been shut down, results stays null and the error result
                    // below is returned.
                    results = executor.submit(refreshTask);
                } catch (RejectedExecutionException e) {
                    // executor has been shutdown
                }
            } else {
                LOGGER.debug("device serial already queued: {}", () -> serial.getSerialString());
            }
        }
        // The wait happens outside refreshMapLock so other scheduling is not blocked meanwhile.
        // Outcomes: the task's results, an error result when nothing was submitted, or null on
        // interruption.
        try {
            // blocks until the VRF table has been loaded
            return results != null ? results.get() : new FullForwardingTableResults(new Date(), "Could not load forwarding table");
        } catch (InterruptedException e) {
            return null;
        } catch (ExecutionException e) {
            // call() catches its own exceptions
        }
        return null;
    }

    @Override
    public void cancelReloadDeviceForwardingTables() {
        // cancel(false) stops queued tasks from starting but lets running ones finish; clearing
        // the map right away lets new refresh requests be accepted at once.
        synchronized (refreshMapLock) {
            deviceRefreshTasksMap.values().stream().forEach(future -> future.cancel(false));

            deviceRefreshTasksMap.clear();
        }
    }

    // refreshes a router's forwarding table the first time it reaches normal status
    private class MonitorListener extends MonitorModelAdapter {
        /**
         * Needs no state of its own; it reads the outer manager's fields.
         */
        public MonitorListener() {
        }

        @Override
        public void routerRemoved(DeviceSerial serial) {
            // Forgetting the serial lets a router that is added again get a fresh initial refresh.
            initialRefresh.remove(serial);
        }

        @Override
        public void routerStatusChanged(RouterMonitorModel router, DeviceSerial serial) {
            // Only the transition to NORMAL matters here; every other status is ignored.
            QosNodeStatus status = router.getTrueStatus();

            if (status != QosNodeStatus.NORMAL)
                return;

            DeviceSettings deviceSettings = configManager.getDeviceSettings(serial);

            // Each router gets at most one refresh from this listener while it stays in the
            // hierarchy; a later DOWN then NORMAL cycle does not trigger another.
            if (shutdown.get() || deviceSettings == null || deviceSettings.isMonitorOnly() || initialRefresh.contains(serial))
                return;

            // The serial is marked after the request even if it was deferred for a config load or
            // dropped as already queued, so this listener never retries it.
            reloadDeviceForwardingTable(null, serial);

            initialRefresh.add(serial);
        }
    }

    /**
     * After the executor is shut down this throws RejectedExecutionException, which propagates to
     * whichever caller is holding refreshMapLock.
     */
    private Future<FullForwardingTable> submitRefreshTableTask(DeviceSerial serial, AddressMaskPrefix prefix, boolean isClassless) throws RejectedExecutionException {
        RefreshForwardingTableTask refreshTask = new RefreshForwardingTableTask(serial, prefix, isClassless);

        return executor.submit(refreshTask);
    }

    /**
     * Synchronous read from storage. For an abbreviated table it also reads the stored full table
     * and passes it to populateOutputInterfaceCache, but only when both reads succeeded and
     * neither is errored.
     */
    public FullForwardingTableResults getForwardingTableResults(DeviceSerial serial, boolean completeTable) {
        if (shutdown.get())
            return null;

        FullForwardingTableResults results = ForwardingTableFileUtils.getFullForwardingTable(storageDirectory, serial, completeTable);

        if (results != null && !completeTable) {
            FullForwardingTableResults fullTableResults = ForwardingTableFileUtils.getFullForwardingTable(storageDirectory, serial, true);

            if (!results.isErrored() && fullTableResults != null && !fullTableResults.isErrored()) {
                results.getForwardingTable().populateOutputInterfaceCache(fullTableResults.getForwardingTable());
            }
        }

        return results;
    }

    private FullForwardingTable loadForwardingTable(DeviceSerial serial, boolean isClassless) throws Exception {
        // The "| begin Gateway" filter makes the device start its output at the first line
        // matching Gateway, which is where the parser expects the table to begin.
        ContextMessage message = MessageFactory.makeGenericGlobalRequestMessage("show ip route | begin Gateway");

        CliMessenger cliMessenger = connectionManager.getMonitorCliMessenger(serial);

        // Logged at info level for full refreshes; the abbreviated path does not log this.
        LOGGER.info("Attempting to load forwarding table for " + serial.getSerialString());

        CompoundCliLogger compoundCliLogger = CliLoggerUtils.createDefaultCompoundCliLogger();

        // The finally block logs and raises alerts from the CLI logger even when sendMessage
        // throws; the exception still propagates to the task, which stores it as an error.
        try {
            cliMessenger.sendMessage(message, compoundCliLogger);
        } finally {
            DeviceId deviceId = CliLoggerUtils.getDeviceId(serial, configManager, cliMessenger.getConnectionInfo());

            CliLoggerUtils.handleLoggingAndAlertingForCompoundCliLogger("Get Routing Forwarding Table", compoundCliLogger, deviceId, cliMessenger.getConnectionInfo().getAddress(), cliMessenger.getConnectionInfo().getUsername(), cliMessenger.getConnectionInfo().getLaUsername(), alertsManager);
        }

        String response = message.getResponse();

        // Parsed with completeTable true so the stored result is marked as a full table.
        return parseOutput(response, isClassless, true);
    }

    private FullForwardingTable parseOutput(String response, boolean isClassless, boolean completeTable) {
        // A new parser per call, so pool threads never share parser state.
        ShowIpRouteParser parser = new ShowIpRouteParser();

        return parser.parseOutput(response, isClassless, completeTable);
    }

    @Override
    public void getFullForwardingTableResults(NodeId nodeId, DeviceSerial serial, boolean completeTable, AsyncCallback<FullForwardingTableResults> listener) {
        if (shutdown.get())
            return;

        ThreadManagement.performInThread(new Runnable() {
            @Override
            public void run() {
                try {
                    FullForwardingTableResults results = ForwardingTableFileUtils.getFullForwardingTable(storageDirectory, serial, completeTable);

                    // A full-table read is returned as read, which may be null or an errored
                    // result.
                    if (completeTable)
                        listener.onSuccess(results);
                    else {
                        // For an abbreviated read the stored full table is loaded too, and its
                        // data fills the abbreviated table's output interface cache when both are
                        // usable; otherwise the abbreviated result is returned unchanged.
                        FullForwardingTableResults fullTableResults = ForwardingTableFileUtils.getFullForwardingTable(storageDirectory, serial, true);

                        if (results != null && !results.isErrored() && fullTableResults != null && !fullTableResults.isErrored()) {
                            results.getForwardingTable().populateOutputInterfaceCache(fullTableResults.getForwardingTable());
                        }

                        listener.onSuccess(results);
                    }
                } catch (Exception ex) {
                    listener.onFailure(ex);
                }
            }
        });
    }

    @Override
    public void getForwardingTableResults(NodeId nodeId, DeviceSerial serial, boolean completeTable, AsyncCallback<ForwardingTableResults> listener) {
        if (shutdown.get())
            return;

        ThreadManagement.performInThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ForwardingTableResults results = ForwardingTableFileUtils.getForwardingTable(storageDirectory, serial, completeTable);

                    if (completeTable)
                        listener.onSuccess(results);
                    else {
                        ForwardingTableResults tableResults = ForwardingTableFileUtils.getForwardingTable(storageDirectory, serial, true);

                        if (results != null && !results.isErrored() && tableResults != null && !tableResults.isErrored()) {
                            results.getForwardingTable().populateOutputInterfaceCache(tableResults.getForwardingTable());
                        }

                        listener.onSuccess(results);
                    }
                } catch (Exception ex) {
                    listener.onFailure(ex);
                }
            }
        });
    }

    @Override
    public void getMostRecentFullForwardingTableResults(NodeId nodeId, DeviceSerial serial, AsyncCallback<FullForwardingTableResults> listener) {
        if (shutdown.get())
            return;

        getFullForwardingTableResults(nodeId, serial, ForwardingTableFileUtils.isCompleteForwardingTableMostRecent(storageDirectory, serial), listener);
    }

    /**
     * Blocking wrapper over the asynchronous read: the latch is released by either callback, and
     * MutableSingleton carries the result back from the worker thread. A failed read yields null.
     */
    private FullForwardingTableResults getMostRecentFullForwardingTableResults(NodeId nodeId, DeviceSerial serial) {
        MutableSingleton<FullForwardingTableResults> forwardingTableResults = new MutableSingleton<>();

        CountDownLatch completionLatch = new CountDownLatch(1);

        if (shutdown.get())
            return null;

        getMostRecentFullForwardingTableResults(nodeId, serial, new AsyncCallback<FullForwardingTableResults>() {
            @Override
            public void onSuccess(FullForwardingTableResults results) {
                forwardingTableResults.set(results);

                completionLatch.countDown();
            }

            @Override
            public void onFailure(Throwable t) {
                LOGGER.error("Error retrieving forwarding table", t);

                forwardingTableResults.set(null);

                completionLatch.countDown();
            }
        });

        try {
            // An interruption is logged and the method goes on to return whatever has been set so
            // far.
            completionLatch.await();
        } catch (Exception ex) {
            LOGGER.error("Waiting for completion latch interrupted", ex);
        }

        try {
            // Any exception while reading the holder results in null.
            return forwardingTableResults.get();
        } catch (Exception ex) {
            // fall through and return null
        }

        return null;
    }

    @Override
    public void getMostRecentFullForwardingTableResults(NodeId nodeId, DeviceSerial serial, RouteFilterSettings filterSettings, int maxEntries, AsyncCallback<FilteredForwardingTableResults> listener) {
        if (shutdown.get())
            return;

        ThreadManagement.performInThread(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean completeTable = ForwardingTableFileUtils.isCompleteForwardingTableMostRecent(storageDirectory, serial);

                    // If this returns null, the dereference below throws and the catch reports it
                    // through onFailure.
                    FullForwardingTableResults originalResults = ForwardingTableFileUtils.getFullForwardingTable(storageDirectory, serial, completeTable);

                    FullForwardingTable originalTable = originalResults.getForwardingTable();

                    // A result with no table is reported as a failure carrying its stored error
                    // message.
                    if (originalTable == null) {
                        listener.onFailure(new Exception("Unable to load forwarding table: " + originalResults.errorMessage()));

                        return;
                    }

                    // The engine applies the filter and the maxEntries limit; its pair yields a
                    // count, passed on unchanged, and the entries that survived.
                    Pair<Integer, List<FullForwardingTableEntry>> filteredEntries = ForwardingTableEngine.getForwardingTableEntries(originalTable, filterSettings, maxEntries);

                    // The trimmed table keeps the original's completeness, classless flag and
                    // default next hop, and the stored insertion time.
                    FullForwardingTableResults filteredResults = new FullForwardingTableResults(originalResults.getInsertionTime(), new FullForwardingTable(completeTable, originalTable.getIsClassless(), originalTable.getDefaultNextHop(), filteredEntries.getSecond()));

                    // Protocol grouping is computed from the original table with the filter but
                    // without the maxEntries limit.
                    Map<Pair<String, RoutingProtocol>, List<FullForwardingTableEntry>> entriesByProtocol = ForwardingTableEngine.getForwardingTableEntriesByProtocol(originalTable, filterSettings);

                    String defaultNextHopInterfaceName = ForwardingTableEngine.getOutputInterfaceForDefaultNextHop(originalTable);

                    RoutingProtocolFilteredResults protocolFilteredResults = new RoutingProtocolFilteredResults(entriesByProtocol, defaultNextHopInterfaceName, originalTable.getDefaultNextHop());

                    FullForwardingTableEntry defaultEntry = ForwardingTableEngine.getDefaultRouteEntry(originalTable);

                    Map<FullForwardingTableEntry, String> entryToOutputInterfaceMap = new HashMap<FullForwardingTableEntry, String>();

                    // Each shown entry's output interface is resolved against the original table
                    // rather than the trimmed one.
                    for (FullForwardingTableEntry entry : filteredEntries.getSecond()) {
                        String outputInterfaceName = ForwardingTableEngine.getForwardingEntryOutputInterface(originalTable, entry);

                        entryToOutputInterfaceMap.put(entry, outputInterfaceName);
                    }

                    // The total passed here is the original table's entry count, next to the
                    // engine's count.
                    listener.onSuccess(new FilteredForwardingTableResults(filteredResults, originalTable.getEntries().length, filteredEntries.getFirst(), protocolFilteredResults, defaultEntry, entryToOutputInterfaceMap));
                } catch (Exception ex) {
                    listener.onFailure(ex);
                }
            }
        });
    }

    @Override
    public void getVrfFullForwardingTableResults(NodeId nodeId, DeviceSerial serial, String vrfName, RouteFilterSettings filterSettings, int maxEntries, AsyncCallback<FilteredForwardingTableResults> listener) {
        if (shutdown.get())
            return;

        ThreadManagement.performInThread(new Runnable() {
            @Override
            public void run() {
                try {
                    FullForwardingTableResults results = reloadDeviceVrfTable(nodeId, serial, vrfName);

                    // If reloadDeviceVrfTable returned null, this dereference throws and the catch
                    // reports onFailure.
                    if (!results.isErrored()) {
                        FullForwardingTable originalTable = results.getForwardingTable();

                        Pair<Integer, List<FullForwardingTableEntry>> filteredEntries = ForwardingTableEngine.getForwardingTableEntries(originalTable, filterSettings, maxEntries);

                        // VRF tables are always marked complete, since loadVrfTable parses with
                        // completeTable true.
                        results = new FullForwardingTableResults(results.getInsertionTime(), new FullForwardingTable(true, originalTable.getIsClassless(), originalTable.getDefaultNextHop(), filteredEntries.getSecond()));

                        Map<Pair<String, RoutingProtocol>, List<FullForwardingTableEntry>> forwardingTableEntries = ForwardingTableEngine.getForwardingTableEntriesByProtocol(originalTable, filterSettings);

                        String defaultNextHopInterfaceName = ForwardingTableEngine.getOutputInterfaceForDefaultNextHop(originalTable);

                        RoutingProtocolFilteredResults protocolFilteredResults = new RoutingProtocolFilteredResults(forwardingTableEntries, defaultNextHopInterfaceName, originalTable.getDefaultNextHop());

                        FullForwardingTableEntry defaultEntry = ForwardingTableEngine.getDefaultRouteEntry(originalTable);

                        Map<FullForwardingTableEntry, String> entryToOutputInterfaceMap = new HashMap<FullForwardingTableEntry, String>();

                        for (FullForwardingTableEntry entry : filteredEntries.getSecond()) {
                            String outputInterfaceName = ForwardingTableEngine.getForwardingEntryOutputInterface(originalTable, entry);

                            entryToOutputInterfaceMap.put(entry, outputInterfaceName);
                        }

                        listener.onSuccess(new FilteredForwardingTableResults(results, originalTable.getEntries().length, filteredEntries.getFirst(), protocolFilteredResults, defaultEntry, entryToOutputInterfaceMap));
                    } else {
                        // A device-side error is reported through onSuccess as an error-only
                        // result, not through onFailure.
                        listener.onSuccess(new FilteredForwardingTableResults(results.errorMessage()));
                    }
                } catch (Exception ex) {
                    listener.onFailure(ex);
                }
            }
        });
    }

    @Override
    public void getForwardingTableEntriesByProtocol(NodeId nodeId, DeviceSerial serial, RouteFilterSettings filterSettings, AsyncCallback<RoutingProtocolFilteredResults> listener) {
        if (serial == null)
            throw new IllegalArgumentException("serial is null");

        if (listener == null)
            throw new IllegalArgumentException("listener is null");

        if (shutdown.get())
            return;

        ThreadManagement.performInThread(new Runnable() {
            @Override
            public void run() {
                try {
                    FullForwardingTableResults forwardingTableResults = getMostRecentFullForwardingTableResults(nodeId, serial);

                    // A missing table and an errored table are both returned through onSuccess as
                    // error results; only exceptions reach onFailure.
                    if (forwardingTableResults == null) {
                        listener.onSuccess(new RoutingProtocolFilteredResults("Could not load forwarding table"));

                        return;
                    }

                    if (forwardingTableResults.isErrored()) {
                        listener.onSuccess(new RoutingProtocolFilteredResults(forwardingTableResults.errorMessage()));

                        return;
                    }

                    // Uses the most recent stored table, full or abbreviated, with the filter but
                    // no entry limit.
                    Map<Pair<String, RoutingProtocol>, List<FullForwardingTableEntry>> forwardingTableEntries = ForwardingTableEngine.getForwardingTableEntriesByProtocol(forwardingTableResults.getForwardingTable(), filterSettings);

                    String defaultNextHopInterfaceName = ForwardingTableEngine.getOutputInterfaceForDefaultNextHop(forwardingTableResults.getForwardingTable());

                    RoutingProtocolFilteredResults results = new RoutingProtocolFilteredResults(forwardingTableEntries, defaultNextHopInterfaceName, forwardingTableResults.getForwardingTable().getDefaultNextHop());

                    listener.onSuccess(results);
                } catch (Exception ex) {
                    listener.onFailure(ex);
                }
            }
        });
    }

    private FullForwardingTable loadAbbreviatedForwardingTable(DeviceSerial serial, AddressMaskPrefix prefix, boolean isClassless) throws Exception {
        StringBuffer commandBuf = new StringBuffer();
        commandBuf.append("show ip route ");
        commandBuf.append(prefix.getAddress().format());
        commandBuf.append(" ");
        commandBuf.append(prefix.getMask().format());
        commandBuf.append(" longer-prefixes | begin Gateway");

        ContextMessage message = MessageFactory.makeGenericGlobalRequestMessage(commandBuf.toString());

        CliMessenger cliMessenger = connectionManager.getMonitorCliMessenger(serial);

        CompoundCliLogger compoundCliLogger = CliLoggerUtils.createDefaultCompoundCliLogger();

        try {
            // As in loadForwardingTable, logging and alerting run whether or not the send throws.
            cliMessenger.sendMessage(message, compoundCliLogger);
        } finally {
            DeviceId deviceId = CliLoggerUtils.getDeviceId(serial, configManager, cliMessenger.getConnectionInfo());

            CliLoggerUtils.handleLoggingAndAlertingForCompoundCliLogger("Get Abbreviated Routing Forwarding Table", compoundCliLogger, deviceId, cliMessenger.getConnectionInfo().getAddress(), cliMessenger.getConnectionInfo().getUsername(), cliMessenger.getConnectionInfo().getLaUsername(), alertsManager);
        }

        String response = message.getResponse();

        // Parsed with completeTable false, so the stored result counts as an abbreviated table.
        return parseOutput(response, isClassless, false);
    }

    /**
     * Resolves the classless flag from the cached config model; for a monitor-only device or an
     * uncached model it returns null, which RefreshVRFTask turns into an error result, and no
     * cache reload is requested.
     */
    private FullForwardingTable loadVrfTable(DeviceSerial serial, String vrfName) throws Exception {
        if (serial == null)
            throw new IllegalArgumentException("serial is null");

        if (vrfName == null)
            throw new IllegalArgumentException("vrfName is null");

        if (!configManager.isMonitorOnlyDevice(serial)) {
            ConfigModel configModel = ConfigModelCacheUtils.getCachedConfigModel(configModelCache, serial, false);

            if (configModel != null) {
                boolean isClassless = configModel.isIpClassless();

                return loadVrfTable(serial, vrfName, isClassless);
            }
        }
        return null;
    }

    /**
     * The VRF name is appended to the command exactly as given.
     */
    private FullForwardingTable loadVrfTable(DeviceSerial serial, String vrfName, boolean isClassless) throws Exception {
        if (serial == null)
            throw new IllegalArgumentException("serial is null");

        if (vrfName == null)
            throw new IllegalArgumentException("vrfName is null");

        StringBuffer commandBuf = new StringBuffer();

        commandBuf.append("show ip route vrf ");
        commandBuf.append(vrfName);
        commandBuf.append(" | begin Gateway");

        ContextMessage message = MessageFactory.makeGenericGlobalRequestMessage(commandBuf.toString());

        CliMessenger cliMessenger = connectionManager.getMonitorCliMessenger(serial);

        CompoundCliLogger compoundCliLogger = CliLoggerUtils.createDefaultCompoundCliLogger();

        try {
            cliMessenger.sendMessage(message, compoundCliLogger);
        } finally {
            DeviceId deviceId = CliLoggerUtils.getDeviceId(serial, configManager, cliMessenger.getConnectionInfo());

            CliLoggerUtils.handleLoggingAndAlertingForCompoundCliLogger("Get VRF Table", compoundCliLogger, deviceId, cliMessenger.getConnectionInfo().getAddress(), cliMessenger.getConnectionInfo().getUsername(), cliMessenger.getConnectionInfo().getLaUsername(), alertsManager);
        }

        String response = message.getResponse();

        return parseOutput(response, isClassless, true);
    }

    /**
     * Pool task for one device: a null prefix selects the full listing, otherwise the
     * longer-prefixes listing. Every run ends in either a stored table or a stored error, and then
     * frees the device's map entry.
     */
    private class RefreshForwardingTableTask implements Callable<FullForwardingTable> {
        private final DeviceSerial deviceSerial;

        private final AddressMaskPrefix prefix;

        private final boolean isClassless;

        public RefreshForwardingTableTask(DeviceSerial deviceSerial, AddressMaskPrefix prefix, boolean isClassless) {
            if (deviceSerial == null)
                throw new IllegalArgumentException("deviceSerial is null");

            this.deviceSerial = deviceSerial;

            this.prefix = prefix;

            this.isClassless = isClassless;
        }

        @Override
        public FullForwardingTable call() throws Exception {
            FullForwardingTable forwardingTable = null;

            try {
                long debugStart = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;

                // The prefix alone decides the command and whether a stored error is recorded as
                // full or abbreviated.
                if (prefix == null)
                    forwardingTable = loadForwardingTable(deviceSerial, isClassless);
                else
                    forwardingTable = loadAbbreviatedForwardingTable(deviceSerial, prefix, isClassless);

                LOGGER.debug(() -> "device serial: " + deviceSerial.getSerialString() + " refresh (load) time: " + (System.currentTimeMillis() - debugStart));

                // A null table from the parser is stored as an error rather than as an empty
                // table.
                if (forwardingTable != null)
                    storeForwardingTable(deviceSerial, forwardingTable);
                else
                    storeError(deviceSerial, "Could not load forwarding table", prefix == null);
            } catch (Exception ex) {
                // Any failure, including connection or parse errors, is stored with its message,
                // so listeners always receive an event.
                LOGGER.warn("Failed to load forwarding table for device: " + deviceSerial, ex);

                storeError(deviceSerial, "Could not load forwarding table: " + ex.getMessage(), prefix == null);
            } finally {
                // Removing the entry makes the device schedulable again, and once the map is empty
                // batch reloads are accepted again.
                synchronized (refreshMapLock) {
                    deviceRefreshTasksMap.remove(deviceSerial);
                }
            }

            // Null when loading failed; the result has already been stored either way.
            return forwardingTable;
        }
    }

    /**
     * One-shot listener that submits a deferred refresh when the cache finishes loading a device's
     * config model, keeping the prefix of the original request.
     */
    private class ConfigModelCacheListenerImpl implements ConfigModelCacheListener {
        private final DeviceSerial deviceSerial;
        private final AddressMaskPrefix prefix;

        public ConfigModelCacheListenerImpl(DeviceSerial deviceSerial, AddressMaskPrefix prefix) {
            this.deviceSerial = deviceSerial;
            this.prefix = prefix;
        }

        @Override
        public void configModelCacheEvents(List<ConfigModelCacheEvent> events) {
            for (ConfigModelCacheEvent event : events) {
                // Events for other devices are ignored, and so are event types not listed below,
                // leaving the listener registered.
                if (event.getDeviceSerial().equals(deviceSerial)) {
                    switch (event.getType()) {
                        case LOADED_CHANGED:
                        case LOADED_UNCHANGED:
                        case LOAD_FAILED: {
                            // Removed before handling so later cache notifications no longer reach
                            // it.
                            configModelCache.removeConfigModelCacheListener(this);

                            ConfigModel configModel = event.getConfigModel();

                            // A null model, as LOAD_FAILED may bring, means the classless flag is
                            // unknown, so an error is stored instead of a refresh.
                            if (configModel != null) {
                                synchronized (refreshMapLock) {
                                    // Rechecked under the lock because another request may have
                                    // queued this device while the model was loading.
                                    if (!deviceRefreshTasksMap.containsKey(deviceSerial)) {
                                        LOGGER.debug("submitting refresh task: {}", () -> deviceSerial.getSerialString());

                                        Future<FullForwardingTable> future = submitRefreshTableTask(deviceSerial, prefix, configModel.isIpClassless());

                                        deviceRefreshTasksMap.put(deviceSerial, future);
                                    }
                                }
                            } else {
                                LOGGER.warn("Failed to load forwarding table for device " + deviceSerial.getSerialString() + ": unable to retrieve config model");

                                // Stored the same way as a refresh failure, so listeners get an
                                // event and the device is flagged as errored.
                                storeError(deviceSerial, "Could not load forwarding table: unable to determine routing algorithm", prefix == null);
                            }

                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Executor task behind reloadDeviceVrfTable. Its call() catches every exception and turns it
     * into an error result, so the future normally completes with a value.
     */
    public class RefreshVRFTask implements Callable<FullForwardingTableResults> {
        private final DeviceSerial deviceSerial;

        private final String vrfName;

        public RefreshVRFTask(ForwardingTableManager manager, DeviceSerial deviceSerial, String vrfName) {
            if (manager == null)
                throw new IllegalArgumentException("manager is null");

            if (deviceSerial == null)
                throw new IllegalArgumentException("deviceSerial is null");

            if (vrfName == null)
                throw new IllegalArgumentException("vrfname is null");

            this.deviceSerial = deviceSerial;

            this.vrfName = vrfName;
        }

        @Override
        public FullForwardingTableResults call() throws Exception {
            // The timestamp is taken before the device is queried, so it marks when the load
            // began.
            Date currentTime = new Date(System.currentTimeMillis());

            FullForwardingTableResults results;

            try {
                // Returns null for monitor-only or uncached devices, which becomes the plain error
                // result below.
                FullForwardingTable forwardingTable = loadVrfTable(deviceSerial, vrfName);

                if (forwardingTable != null)
                    results = new FullForwardingTableResults(currentTime, forwardingTable);
                else
                    results = new FullForwardingTableResults(currentTime, "Could not load forwarding table");
            } catch (Exception ex) {
                LOGGER.warn("Failed to load forwarding table for device: " + deviceSerial, ex);

                // The exception message is appended to the error text that callers receive.
                results = new FullForwardingTableResults(currentTime, "Could not load forwarding table: " + ex.getMessage());
            }

            return results;
        }
    }
}
