/*
 * Supplies a superclass cache with loads of ConfigModel values per DeviceSerial, run on a bounded
 * load pool, and drops cached values when devices leave the SdfConfigManager. The constructor
 * hands the superclass a DeviceTransformerTimerWrapper that combines DevicePredicate, which
 * decides which serials qualify, with ConfigModelLoader, which gathers the hierarchy node's
 * interface configuration and a device messenger before loading the model. A ConfigListener
 * registered on the manager invalidates entries for removed devices that are not monitor-only.
 * close detaches that listener once and then closes the superclass.
 */
package com.melritix.lanet.server.model.cache;

import com.melritix.commons.concurrent.SequentialNameThreadFactory;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.concurrent.TimedPermitExecutorService;
import com.melritix.commons.ex.SnmpAuthorizationException;
import com.melritix.commons.ex.SnmpTimeoutException;
import com.melritix.commons.util.AsyncCacheLoadException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.util.clock.SystemClock;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigBulkEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.commons.model.hierarchy.nodes.RouterNode;
import com.melritix.lanet.commons.model.hierarchy.nodes.ServerRouterNode;
import com.melritix.lanet.server.core.connection.ConnectionManager;
import com.melritix.lanet.server.core.deviceconfig.manager.ServerConfigUtils;
import com.melritix.lanet.server.core.messenger.DeviceMessenger;

import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Predicate;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.collections15.FunctorException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Caches {@link ConfigModel} instances of Cisco devices that are not
 * monitor-only. Cached values are removed when a device is removed from the
 * {@link SdfConfigManager}.
 *
 * This class is thread safe.
 */
@ThreadSafe
public class ConfigModelCacheImpl extends AbstractConfigModelCache {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final Logger POLLING_LOGGER = SDFLoggerUtil.getPollingLogger();

    /**
     * Passed to TimedPermitExecutorService as its permit count; 15 is the fallback when the
     * property yields no value.
     */
    private static final int EXECUTOR_PERMITS =
            ApplicationProperties.getIntProperty("cisco.device.cache.load.simultaneous", 15);
    /**
     * Passed with the permit count as the executor's timeout; the fallback of 30000 is thirty
     * seconds.
     */
    private static final long EXECUTOR_PERMIT_TIMEOUT_MILLIS =
            ApplicationProperties.getLongProperty("cisco.device.cache.load.maxLoadTime.milliseconds", 30000);

    /**
     * Lets only the first close call detach the listener; every call still reaches super.close.
     */
    private final AtomicBoolean closed = new AtomicBoolean();

    private final SdfConfigManager sdfConfigManager;
    private final SdfConfigListener configListener = new ConfigListener();

    public ConfigModelCacheImpl(SdfConfigManager sdfConfigManager, AlertsManager alertsManager,
            HierarchyCache hierarchyCache, ConnectionManager connectionManager, boolean warnLoadingOnEdt) {
        // The polling logger and the five-minute duration go to the wrapper. DevicePredicate and
        // ConfigModelLoader share the same SdfConfigManager, so the loader sees the same device
        // state the predicate tested.
        super(new DeviceTransformerTimerWrapper<>(sdfConfigManager, POLLING_LOGGER,
                                Duration.ofMinutes(5), new DevicePredicate(sdfConfigManager),
                                new ConfigModelLoader(connectionManager, sdfConfigManager,
                                        alertsManager, hierarchyCache)),
                makeExecutor(), null, new SystemClock(), true, warnLoadingOnEdt);
        if (sdfConfigManager == null) {
            throw new IllegalArgumentException("sdfConfigManager is null");
        }
        this.sdfConfigManager = sdfConfigManager;
        // The listener calls invalidateCachedValue on this instance, so registering it exposes
        // this object to the manager's event threads.
        sdfConfigManager.addSdfConfigListener(configListener); // note: must be after field initialization
    }

    /**
     * Logs the two settings once per cache built, then creates the load pool; its threads get
     * names from SequentialNameThreadFactory with the "ConfigModelCacheImpl.LoadPool" prefix, on
     * top of the shared thread factory.
     */
    private static ExecutorService makeExecutor() {
        LOGGER.info("Executor Permits = " + EXECUTOR_PERMITS);
        LOGGER.info("Executor Permit Timeout in milliseconds = " + EXECUTOR_PERMIT_TIMEOUT_MILLIS);

        return new TimedPermitExecutorService(EXECUTOR_PERMITS, EXECUTOR_PERMIT_TIMEOUT_MILLIS,
                new SequentialNameThreadFactory("ConfigModelCacheImpl.LoadPool", ThreadManagement.getThreadFactory()));
    }

    @Override
    public void close() {
        // compareAndSet from false to true succeeds for exactly one caller, even under concurrent
        // closes.
        if (this.closed.compareAndSet(false, true)) {
            this.sdfConfigManager.removeSdfConfigListener(this.configListener);
            this.sdfConfigManager.syncListeners();
        }
        super.close();
    }

    /**
     * Listens to the {@link SdfConfigManager}. If a device that is not
     * monitor-only is removed from the SdfConfigManager, the cached value for
     * that serial is invalidated.
     */
    private class ConfigListener extends SdfConfigAdapter {

        /**
         * Only a DEVICE_REMOVED event for a device that is not monitor-only invalidates; every
         * other type is ignored.
         */
        @Override
        public void deviceConfigEvent(DeviceConfigEvent event) {
            // Ignore monitor only devices, no config models are cached for them.
            if (!event.getDeviceSettings().isMonitorOnly()) {
                if (event.getType().equals(DeviceConfigEvent.Type.DEVICE_REMOVED)) {
                    ConfigModelCacheImpl.this.invalidateCachedValue(event.getSerial());
                }
            }
        }

        @Override
        public void deviceConfigBulkEvent(DeviceConfigBulkEvent event) {
            // The type is checked once for the batch, while monitor-only is checked per serial, so
            // one bulk event can invalidate some serials and skip others.
            if (DeviceConfigBulkEvent.Type.DEVICE_REMOVED.equals(event.getType())) {
                for (DeviceSerial serial : event.getSerials()) {
                    if (!event.getDeviceSettings(serial).isMonitorOnly()) {
                        ConfigModelCacheImpl.this.invalidateCachedValue(serial);
                    }
                }
            }
        }
    }

    private static class ConfigModelLoader implements Function<DeviceSerial, ConfigModel> {

        private final ConnectionManager connectionManager;
        private final SdfConfigManager configManager;
        private final AlertsManager alertsManager;
        private final HierarchyCache hierarchyCache;

        public ConfigModelLoader(ConnectionManager connectionManager, SdfConfigManager configManager,
                AlertsManager alertsManager, HierarchyCache hierarchyCache) {
            if (connectionManager == null) {
                throw new IllegalArgumentException("connectionManager is null");
            }
            if (configManager == null) {
                throw new IllegalArgumentException("configManager is null");
            }
            if (alertsManager == null) {
                throw new IllegalArgumentException("alertsManager is null");
            }
            if (hierarchyCache == null) {
                throw new IllegalArgumentException("hierarchyCache is null");
            }
            this.connectionManager = connectionManager;
            this.configManager = configManager;
            this.alertsManager = alertsManager;
            this.hierarchyCache = hierarchyCache;
        }

        @Override
        public ConfigModel apply(DeviceSerial serial) {
            String originalThreadName = Thread.currentThread().getName();
            try {
                DeviceInfo deviceInfo = this.configManager.getDeviceInfo(serial);
                // Monitor-only devices are rejected before the thread is renamed or the hierarchy
                // is queried; the outer FunctorException catch rethrows this exception as is,
                // without wrapping it again.
                if (this.configManager.isMonitorOnlyDevice(serial)) {
                    throw new FunctorException("no config model for non-configured devices");
                }
                // When deviceInfo is null, the serial string is used instead. For example, a
                // device with no info gets "ConfigModelLoadTask-" followed by its serial.
                Thread.currentThread().setName("ConfigModelLoadTask-" + (deviceInfo != null ? deviceInfo.getAddress().format() : serial.getSerialString()));
                RouterNode routerNode = null;
                try {
                    ServerRouterNode serverRouterNode = this.hierarchyCache.getValue(serial, 0);
                    // A null node is allowed; the load then continues with a null interface
                    // configuration rather than failing.
                    if (serverRouterNode != null) {
                        routerNode = serverRouterNode.getRouterNode();
                    }
                } catch (AsyncCacheLoadException e) {
                    // SNMP timeouts and authorization failures are logged as class name and
                    // message only, with no stack trace; all other causes are logged with the full
                    // exception.
                    if (e.getCause() instanceof SnmpTimeoutException || e.getCause() instanceof SnmpAuthorizationException) {
                        LOGGER.error("hierarchyCache exception: {}: {}", e.getCause().getClass().getName(), e.getCause().getMessage());
                    } else {
                        LOGGER.error("hierarchyCache exception", e);
                    }
                    // Rethrown after logging, so the outer catch blocks decide the form in which
                    // the failure leaves apply.
                    throw e;
                }
                InterfaceConfiguration interfaceConfiguration = routerNode != null ? routerNode.getInterfaceConfiguration() : null;
                DeviceMessenger messenger = this.connectionManager.getMonitorDeviceMessenger(serial);
                return ServerConfigUtils.loadConfigModel(serial,
                        this.configManager,
                        this.alertsManager,
                        interfaceConfiguration,
                        messenger, false);
            } catch (FunctorException fe) {
                throw fe;
            } catch (Exception e) {
                throw new FunctorException("failed to load config model", e);
            } finally {
                Thread.currentThread().setName(originalThreadName);
            }
        }
    }

    /**
     * Accepts a {@code DeviceSerial} only if its {@code DeviceInfo} and
     * {@code DeviceSettings} are non null, its {@code Vendor} is Cisco and the
     * device is not monitor-only.
     */
    private static class DevicePredicate implements Predicate<DeviceSerial> {
        private final SdfConfigManager configManager;

        public DevicePredicate(SdfConfigManager configManager) {
            ValidationUtils.checkNull(configManager);
            this.configManager = configManager;
        }

        @Override
        public boolean test(DeviceSerial deviceSerial) {
            DeviceInfo deviceInfo = this.configManager.getDeviceInfo(deviceSerial);
            DeviceSettings deviceSettings = this.configManager.getDeviceSettings(deviceSerial);
            // The null checks short-circuit before either object is dereferenced. The vendor name
            // must equal "Cisco" exactly, since equals is case-sensitive, and monitor-only devices
            // are refused last.
            return deviceInfo != null && deviceSettings != null
                    && deviceInfo.getVendorProduct().getVendor().getVendorName().equals("Cisco")
                    && !deviceSettings.isMonitorOnly();
        }
    }
}
