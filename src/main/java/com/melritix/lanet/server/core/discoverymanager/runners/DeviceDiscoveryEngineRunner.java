/*
 * Runs a device discovery through a DeviceDiscoveryEngine and replaces each Cisco device it
 * reports with the result of a LegacyRangeDeviceDiscoveryRunner. A listener registered in the
 * constructor stores every model the engine reports. A second listener, registered for one call(),
 * forwards non-Cisco events to the caller's listener and starts one legacy runner per Cisco device
 * on a five-thread pool, keeping it in a cancellable map under a fresh UUID. Once
 * startDeviceDiscovery returns, call() waits on each legacy future and merges the engine's
 * non-Cisco models with the first device of each legacy result. cancel() sets a flag, stops the
 * engine and cancels every registered legacy runner.
 */
package com.melritix.lanet.server.core.discoverymanager.runners;

import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.discovery.DeviceDiscoveredEvent;
import com.melritix.lanet.commons.core.discovery.DeviceDiscoveryProcessListener;
import com.melritix.lanet.commons.core.discovery.DeviceStartDiscoveryEvent;
import com.melritix.lanet.commons.core.discovery.DiscoveryManager;
import com.melritix.lanet.commons.core.discovery.DiscoveryManagerResult;
import com.melritix.lanet.commons.core.discovery.model.DeviceBean;
import com.melritix.lanet.commons.core.discovery.model.DeviceConfig;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.settings.ConnectionSettingsManager;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettings;
import com.melritix.lanet.commons.node.NodeUnavailableException;
import com.melritix.lanet.server.core.discoverymanager.DeviceDiscoveryEngine;
import com.melritix.lanet.server.core.services.ServerSettings;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.snmp.SnmpManager;
import com.melritix.lanet.server.device.vendor.product.ProductModelManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class DeviceDiscoveryEngineRunner implements Cancellable<DiscoveryManagerResult> {

    private static final Logger LOGGER = LogManager.getLogger();
    protected final UUID requestId;
    protected final SnmpManager snmpManager;
    protected final ProductModelManager productModelManager;
    protected final ServerSettings serverSettings;
    protected final SdfConfigManager configManager;
    protected final ConnectionSettingsManager connectionSettingsManager;
    protected final AlertsManager alertsManager;
    protected List<SnmpConnectionSettings> multipleSnmpConnectionSettings;
    protected final DiscoveryManager.DeviceIdentificationType deviceIdentificationType;
    private final ServerToNodeSettingsService serverToNodeSettingsService;
    /**
     * Guards call(), which runs only while acquire succeeds; release sits in the outer finally, so
     * every path that acquired it also releases it.
     */
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();
    /**
     * Read when the result is built, so a cancel at any time before that marks the result
     * incomplete; legacyRangeDiscovery also checks it.
     */
    protected final AtomicBoolean cancelled = new AtomicBoolean();
    protected final ExecutorService executor;
    /**
     * Filled by the internal listener with every model the engine reports, Cisco devices included;
     * getHybridDiscoveryModelList drops the Cisco ones later.
     */
    protected final List<DeviceModel> identifiedDeviceModelList = new ArrayList<>();

    protected final DeviceDiscoveryProcessListener internalDeviceDiscoveryProcessListener;

    protected final DeviceDiscoveryEngine deviceDiscoveryEngine;

    private final DeviceDiscoveryProcessListener deviceDiscoveryProcessListener;
    /**
     * Legacy runners still open to cancel, keyed by the per-device UUID made in call(); entries
     * leave only through removeCancellable, which cancels them as it removes them.
     */
    private final ConcurrentHashMap<UUID, Cancellable<?>> requestCancellableMap = new ConcurrentHashMap<>();
    private final boolean LEGACY_DISCOVERY_COMPARISON = false;

    private final DeviceDiscoveryProcessListener NOOP_LISTENER = new DeviceDiscoveryProcessListener() {
        @Override
        public void deviceStartDiscoveryEvent(UUID requestId, DeviceStartDiscoveryEvent deviceStartDiscoveryEvent) {
        }

        @Override
        public void deviceDiscoveredEvent(UUID requestId, DeviceDiscoveredEvent deviceDiscoveredEvent) {
        }
    };

    public DeviceDiscoveryEngineRunner(UUID requestId, SnmpManager snmpManager, SdfConfigManager configManager, ConnectionSettingsManager connectionSettingsManager,
            AlertsManager alertsManager, ProductModelManager productModelManager, ServerSettings serverSettings, ThreadFactory threadFactory, DeviceDiscoveryEngine deviceDiscoveryEngine,
            List<SnmpConnectionSettings> multipleSnmpConnectionSettings, DeviceDiscoveryProcessListener deviceDiscoveryProcessListener,
            ServerToNodeSettingsService serverToNodeSettingsService, DiscoveryManager.DeviceIdentificationType deviceIdentificationType
    ) {

        ValidationUtils.checkNull(requestId);
        ValidationUtils.checkNull(snmpManager);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(connectionSettingsManager);
        ValidationUtils.checkNull(alertsManager);
        ValidationUtils.checkNull(productModelManager);
        ValidationUtils.checkNull(serverSettings);
        ValidationUtils.checkNull(multipleSnmpConnectionSettings);
        ValidationUtils.checkNull(serverToNodeSettingsService);
        ValidationUtils.checkNull(deviceDiscoveryProcessListener);
        ValidationUtils.checkNull(deviceIdentificationType);

        this.requestId = requestId;
        this.snmpManager = snmpManager;
        this.configManager = configManager;
        this.connectionSettingsManager = connectionSettingsManager;
        this.alertsManager = alertsManager;
        this.productModelManager = productModelManager;
        this.serverSettings = serverSettings;
        // This pool runs the legacy runners; with five threads, a sixth Cisco device waits in the
        // queue until one of them finishes.
        this.executor = Executors.newFixedThreadPool(5, threadFactory);

        this.deviceDiscoveryEngine = deviceDiscoveryEngine;
        this.internalDeviceDiscoveryProcessListener = createInternalListener();

        // Registered here rather than in call(), so events are collected from construction on;
        // call() deregisters it in its finally block.
        deviceDiscoveryEngine.registerDeviceDiscoveryListener(internalDeviceDiscoveryProcessListener);

        this.multipleSnmpConnectionSettings = multipleSnmpConnectionSettings;
        this.serverToNodeSettingsService = serverToNodeSettingsService;
        this.deviceDiscoveryProcessListener = deviceDiscoveryProcessListener;
        this.deviceIdentificationType = deviceIdentificationType;
    }

    @Override
    public void cancel() {
        // The flag is set first and decides whether the result is marked complete. The engine is
        // stopped before the legacy runners, so no run is started after they are cancelled.
        this.cancelled.set(true);
        deviceDiscoveryEngine.stopDeviceDiscovery();
        cancelRequests("Device Discovery Cancelled");
        LOGGER.debug("{} has been Cancelled", () -> this.getClass().getSimpleName());
    }

    @Override
    public DiscoveryManagerResult call() {

        // When acquire fails, the pool is shut down before the throw and no listener has been
        // registered yet.
        if (shutdownSynchronizer.acquire() == false) {
            executor.shutdown();
            throw new IllegalStateException("Discovery manager is closed");
        }
        try {
            List<DeviceModel> legacyDiscoveryResult = new ArrayList<>();
            Map<UUID, Future<DiscoveryManagerResult>> legacyDiscoveryMap = new HashMap<>();
            Set<String> sysObjIdsToGenerateDeviceSerial = deviceDiscoveryEngine.getSysObjIdSetToGenerateDeviceSerial();
            // Built per call so that it can write into this call's legacyDiscoveryMap; the event's
            // own request ID is ignored and this runner's requestId is passed to the caller
            // instead.
            DeviceDiscoveryProcessListener netFerretProcessListener = new DeviceDiscoveryProcessListener() {
                @Override
                public void deviceStartDiscoveryEvent(UUID netFerretRequestId, DeviceStartDiscoveryEvent netFerretDeviceStartDiscoveryEvent
                ) {
                    // Nothing to do here
                }

                @Override
                public void deviceDiscoveredEvent(UUID netFerretRequestId, DeviceDiscoveredEvent netFerretDeviceDiscoveredEvent
                ) {
                    DeviceBean deviceBean = netFerretDeviceDiscoveredEvent.getDeviceBean();

                    // Case is ignored, so "CISCO" also takes the legacy path; a Cisco event is not
                    // forwarded to the caller here, and the caller's listener is handed to the
                    // legacy runner instead.
                    if (!deviceBean.getVendorName().equalsIgnoreCase("Cisco")) {
                        deviceDiscoveryProcessListener.deviceDiscoveredEvent(DeviceDiscoveryEngineRunner.this.requestId, netFerretDeviceDiscoveredEvent);
                    } else {

                        try {
                            // Each Cisco event gets a new random UUID that keys both
                            // legacyDiscoveryMap and the cancellable map, so a device reported
                            // twice starts two runners.
                            UUID legacyDiscoveryRequestID = UUID.randomUUID();
                            legacyDiscoveryMap
                                    .put(legacyDiscoveryRequestID, legacyRangeDiscovery(
                                            requestId,
                                            legacyDiscoveryRequestID,
                                            netFerretDeviceDiscoveredEvent.getDeviceModel(),
                                            deviceDiscoveryProcessListener,
                                            netFerretDeviceDiscoveredEvent.getDeviceBean().getHopFromSeed(),
                                            deviceIdentificationType,
                                            sysObjIdsToGenerateDeviceSerial));
                        } catch (NodeUnavailableException e) {
                            // No future is stored, so this device appears in neither the engine
                            // part nor the legacy part of the result.
                            LOGGER.warn("The request node is no longer available.", e);
                        }

                    }
                }
            };

            deviceDiscoveryEngine.registerDeviceDiscoveryListener(netFerretProcessListener);
            try {
                deviceDiscoveryEngine.startDeviceDiscovery();

                // Futures are awaited one at a time and get blocks until that runner ends, so
                // call() does not return before each stored legacy runner has finished or failed.
                legacyDiscoveryMap.forEach(((legacyRequestID, legacyResultFuture) -> {
                    try {
                        List<DeviceModel> discoveredDevices = legacyResultFuture.get().getDiscoveredDevices();
                        if (!discoveredDevices.isEmpty()) {
                            // Only the first device of each legacy run is kept; an empty list adds
                            // nothing.
                            legacyDiscoveryResult.add(discoveredDevices.get(0));
                        }

                    } catch (InterruptedException | ExecutionException e) {
                        // The interrupt status is restored and the loop moves on to the next
                        // future; a failed or interrupted runner just leaves its device out.
                        if (e instanceof InterruptedException) {
                            Thread.currentThread().interrupt();
                        }
                        LOGGER.error("", e);
                    }
                }));
            } finally {
                // Runs even if discovery throws, so the pool takes no new work and neither
                // listener receives this engine's events after call() ends.
                executor.shutdown();
                deviceDiscoveryEngine.deregisterDeviceDiscoveryListener(netFerretProcessListener);
                deviceDiscoveryEngine.deregisterDeviceDiscoveryListener(internalDeviceDiscoveryProcessListener);
            }
            // The third argument marks the result complete only when cancel() has not been called
            // before this line.
            return new DiscoveryManagerResult(getHybridDiscoveryModelList(identifiedDeviceModelList, legacyDiscoveryResult), Collections.emptyList(), !this.cancelled.get());
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Example: engine models A (vendor Juniper) and B (Cisco) with legacy result B2 give [A, B2];
     * non-Cisco engine models come first, then legacy ones in the order their futures were read.
     */
    private List<DeviceModel> getHybridDiscoveryModelList(List<DeviceModel> netFerretDeviceModelList, List<DeviceModel> legacyDeviceModelList) {

        ValidationUtils.checkNull(netFerretDeviceModelList);
        ValidationUtils.checkNull(legacyDeviceModelList);

        List<DeviceModel> hybridDeviceModelList = netFerretDeviceModelList.stream()
                .filter((netFerretDeviceModel -> !netFerretDeviceModel.getDeviceInfoModel().getVendorProduct()
                .getVendor().getVendorName().equalsIgnoreCase("Cisco")))
                .collect(Collectors.toList());

        hybridDeviceModelList.addAll(legacyDeviceModelList);

        return hybridDeviceModelList;
    }

    private DeviceDiscoveryProcessListener createInternalListener() {
        return new DeviceDiscoveryProcessListener() {
            @Override
            public void deviceStartDiscoveryEvent(UUID requestId, DeviceStartDiscoveryEvent deviceStartDiscoveryEvent) {
            }

            @Override
            public void deviceDiscoveredEvent(UUID requestId, DeviceDiscoveredEvent deviceDiscoveredEvent) {
                // Every reported model is added whatever its vendor, because the hybrid merge
                // filters this full list afterwards.
                identifiedDeviceModelList.add(deviceDiscoveredEvent.getDeviceModel());
            }
        };
    }

    private Future<DiscoveryManagerResult> legacyRangeDiscovery(UUID requestId, UUID legacyDiscoveryRequestID,
            DeviceModel deviceModel, DeviceDiscoveryProcessListener deviceDiscoveryProcessListener,
            int deviceHopNumber, DiscoveryManager.DeviceIdentificationType deviceIdentificationType, Set<String> sysObjIdsToGenerateDeviceSerial)
            throws NodeUnavailableException {
        List<DeviceModel> deviceListToProcess = new ArrayList<>();
        // For DISCOVERY the model is rebuilt from the device's IPv4 address and its SNMP and CLI
        // settings; for any other type an edit model is built from its current device info and
        // settings, with two null DeviceConfig entries.
        DeviceModel discoveryDeviceModel = deviceIdentificationType == DiscoveryManager.DeviceIdentificationType.DISCOVERY
                ? DeviceModel.buildModelToDiscover(deviceModel.getIpAddress().getIpv4Address(), deviceModel.getSnmpConnectionSettingsSpec(), deviceModel.getMonitorCliConnectionSettings(), deviceModel.getConfigCliConnectionSettings())
                : DeviceModel.buildModelToEdit(new DeviceConfig(deviceModel.getDeviceInfoModel().getDeviceInfo(), deviceModel.getDeviceSettingsModel().getDeviceSettings(), null, null, deviceModel.getSnmpConnectionSettingsSpec()));
        deviceListToProcess.add(discoveryDeviceModel);

        LegacyRangeDeviceDiscoveryRunner rangeDiscovery = new LegacyRangeDeviceDiscoveryRunner(requestId, deviceHopNumber, snmpManager, productModelManager, serverSettings, configManager, connectionSettingsManager, alertsManager, serverToNodeSettingsService, deviceListToProcess,
                deviceDiscoveryProcessListener, deviceIdentificationType, sysObjIdsToGenerateDeviceSerial);
        // Registered before submit, so a cancel from this point on reaches the runner even if it
        // has not started yet.
        addCancellable(rangeDiscovery, legacyDiscoveryRequestID);
        // A device reported while cancel() runs can register after cancelRequests has passed, so
        // it is cancelled here.
        if (cancelled.get()) {
            removeCancellable("Device Discovery Cancelled", legacyDiscoveryRequestID);
        }

        return executor.submit(rangeDiscovery);
    }

    private void addCancellable(Cancellable<?> cancellable, UUID legacyDiscoveryRequestID) {
        // Keys are fresh random UUIDs, so a clash is unexpected; if one occurs, the older runner
        // is cancelled before it is replaced, so it is not left running without a handle.
        if (this.requestCancellableMap.containsKey(legacyDiscoveryRequestID)) {
            // this SHOULD NEVER HAPPEN... BUT...
            LOGGER.debug("THIS SHOULD NOT HAPPEN... NEED TO LOOK INTO WHY IF IT DOES");
            removeCancellable("add", legacyDiscoveryRequestID);
        }
        LOGGER.debug("adding request: {}", cancellable);
        this.requestCancellableMap.put(legacyDiscoveryRequestID, cancellable);
    }

    private void removeCancellable(String reason, UUID legacyDiscoveryRequestID) {
        // ConcurrentHashMap.remove is atomic, so when cancel() and legacyRangeDiscovery race on
        // one key, only the caller that gets the entry cancels it, and each runner is cancelled at
        // most once here.
        Cancellable<?> cancellable = this.requestCancellableMap.remove(legacyDiscoveryRequestID);
        if (cancellable != null) {
            LOGGER.debug("CANCELLING from {}: {}", reason, cancellable);
            cancellable.cancel();
        }
    }

    private void cancelRequests(String reason) {
        // The key set is a live view; removing entries while iterating is allowed on a
        // ConcurrentHashMap, but entries added meanwhile may be missed, which is why
        // legacyRangeDiscovery checks the flag again.
        Set<UUID> keySet = this.requestCancellableMap.keySet();
        for (UUID requestId : keySet) {
            removeCancellable(reason, requestId);
        }
    }
}
