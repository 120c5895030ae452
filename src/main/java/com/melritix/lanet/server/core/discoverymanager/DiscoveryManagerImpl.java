/*
 * Handles discovery, connection-test, validation, update and command-building requests on the
 * node. It turns each request into tasks or runners and blocks the calling thread until they
 * finish. Range, next-hop and rediscovery jobs run through a DiscoveryJobQueue keyed by request
 * id. The other operations each create a one-thread executor, record their task under the request
 * id in requestCancellableMap so cancelRequest and cancelRequests can reach it, wait on the
 * future, then shut the executor down and remove the entry. The request-handling operations, apart
 * from netFerretDeviceRefresh, hold the ShutdownSynchronizer for their whole run, and close waits
 * for them to release it. After a range or next-hop discovery, the result is passed to registered
 * DiscoveryCompletedListener objects.
 */
package com.melritix.lanet.server.core.discoverymanager;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.comm.ConnectionUnconfiguredException;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.connectioninfo.DeviceConnectionType;
import com.melritix.lanet.commons.core.discovery.DeviceDiscoveredEvent;
import com.melritix.lanet.commons.core.discovery.DeviceDiscoveryManagerProcessListener;
import com.melritix.lanet.commons.core.discovery.DeviceDiscoveryProcessListener;
import com.melritix.lanet.commons.core.discovery.DeviceStartDiscoveryEvent;
import com.melritix.lanet.commons.core.discovery.DiscoveryCompletedListener;
import com.melritix.lanet.commons.core.discovery.DiscoveryManager;
import com.melritix.lanet.commons.core.discovery.DiscoveryManagerResult;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.discovery.model.DiscoveryModelEditMode;
import com.melritix.lanet.commons.core.discovery.model.SnmpProperties;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.settings.ConnectionSettingsManager;
import com.melritix.lanet.commons.core.site.SiteIpRangesResource;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettings;
import com.melritix.lanet.commons.core.tests.TestParameters;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeUnavailableException;
import com.melritix.lanet.commons.remote.service.LicensePropertiesService;
import com.melritix.lanet.node.settings.NodeDeviceDiscoverySettingsService;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.devicediscovery.DiscoveryManagerUtils;
import com.melritix.lanet.server.core.devicediscovery.NodeDiscoveryManager;
import com.melritix.lanet.server.core.discoverymanager.runners.BuildUpdateCommandDeviceRunner;
import com.melritix.lanet.server.core.discoverymanager.runners.DeviceRediscovery;
import com.melritix.lanet.server.core.discoverymanager.runners.NetFerretNextHopDeviceDiscoveryEngineRunner;
import com.melritix.lanet.server.core.discoverymanager.runners.NetFerretRangeDeviceDiscoveryEngineRunner;
import com.melritix.lanet.server.core.discoverymanager.runners.UpdateDeviceRunner;
import com.melritix.lanet.server.core.discoverymanager.runners.ValidateDeviceRunner;
import com.melritix.lanet.server.core.discoverymanager.runners.task.BuildUpdateCommandsTask;
import com.melritix.lanet.server.core.discoverymanager.runners.task.CliConnectionTestTask;
import com.melritix.lanet.server.core.discoverymanager.runners.task.IdentifyDeviceTask;
import com.melritix.lanet.server.core.discoverymanager.runners.task.ProcessTask;
import com.melritix.lanet.server.core.discoverymanager.runners.task.UpdateDeviceTask;
import com.melritix.lanet.server.core.discoverymanager.runners.task.ValidationForBulkTask;
import com.melritix.lanet.server.core.discoverymanager.runners.task.ValidationTask;
import com.melritix.lanet.server.core.services.ServerSettings;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.snmp.SnmpManager;
import com.melritix.lanet.server.device.vendor.product.ProductModelManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;

/**
 * Holds the shared collaborators that are passed into every task and runner. The only mutable
 * state it owns is the shutdown gate, the request-to-cancellable map, the job queue and the
 * listener dispatcher, all of which are shared across concurrent calls.
 */
public class DiscoveryManagerImpl implements NodeDiscoveryManager {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Used as the advisory body each time the settings service reports a node error just before a
     * discovery run. The advisory is only a warning, and the discovery still goes ahead after it
     * is sent.
     */
    private static final String DEVICE_DISCOVERY_SETTINGS_PROPAGATION_ERROR_MESSAGE = "Device discovery might not work properly since there was a problem propagating the latest configuration files from the server to this node. Please check the node log to identify the specific problems that occurred.";

    /**
     * Gates every request-handling method. Once close has started shutdown, acquire returns false
     * and the method throws IllegalStateException instead of starting work. Each successful
     * acquire is paired with a release in a finally block, so close does not wait forever on a
     * call that threw.
     */
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

    private final SnmpManager snmpManager;
    private final ServerSettings serverSettings;
    private final SdfConfigManager configManager;
    private final ConnectionSettingsManager connectionSettingsManager;
    private final AlertsManager alertsManager;
    private final ProductModelManager productManager;
    private final LicensePropertiesService licensePropertiesService;
    /**
     * Created here rather than injected. It runs the range, next-hop and rediscovery runners and
     * keeps its own per-request cancellation, which cancelRequest falls back to when the map below
     * has no entry.
     */
    private final DiscoveryJobQueue discoveryJobQueue;

    /**
     * Maps a request id to the single in-flight task or runner started by the connection-test,
     * validation, update and command-building methods. Discovery jobs are tracked by
     * discoveryJobQueue instead, not here. There is at most one entry per id, because
     * addCancellable cancels and replaces any existing entry for the same id.
     */
    private final ConcurrentHashMap<UUID, Cancellable<?>> requestCancellableMap = new ConcurrentHashMap<>();

    /**
     * Listener calls go through this dispatcher, which is bound to
     * SerialExecutors.EVENT_DISPATCH_EXECUTOR, instead of being made directly from the discovery
     * thread.
     */
    private final EventDispatcher<DiscoveryCompletedListener> eventDispatcher = new EventDispatcher<>(
            DiscoveryCompletedListener.class,
            SerialExecutors.EVENT_DISPATCH_EXECUTOR);
    private final AdvisoryForwarder forwarder;
    private final NodeDeviceDiscoverySettingsService deviceDiscoverySettingsService;
    private final ServerToNodeSettingsService serverToNodeSettingsService;

    /**
     * Passed to the internal one-address NetFerret run in callNetFerretDiscoveryForDeviceAddition.
     * That run's start and discovered events are dropped instead of reaching any caller's
     * listener.
     */
    private final DeviceDiscoveryProcessListener NOOP_LISTENER = new DeviceDiscoveryProcessListener() {

        @Override
        public void deviceStartDiscoveryEvent(UUID requestId, DeviceStartDiscoveryEvent deviceStartDiscoveryEvent) {
            // Not implemented
        }

        @Override
        public void deviceDiscoveredEvent(UUID requestId, DeviceDiscoveredEvent deviceDiscoveredEvent) {
            // Not implemented
        }
    };

    /**
     * Each collaborator is rejected by ValidationUtils.checkNull before any field is assigned, so
     * a bad argument leaves no partly built object. The job queue is the only collaborator created
     * here.
     */
    public DiscoveryManagerImpl(FileLocations fileLocations,
                                SdfConfigManager configManager,
                                ConnectionSettingsManager connectionSettingsManager,
                                AlertsManager alertsManager,
                                ProductModelManager productModelManager,
                                LicensePropertiesService licensePropertiesService,
                                ServerSettings serverSettings,
                                SnmpManager snmpManager,
                                AdvisoryForwarder forwarder,
                                NodeDeviceDiscoverySettingsService deviceDiscoverySettingsService,
                                ServerToNodeSettingsService serverToNodeSettingsService) {
        ValidationUtils.checkNull(fileLocations);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(connectionSettingsManager);
        ValidationUtils.checkNull(alertsManager);
        ValidationUtils.checkNull(productModelManager);
        ValidationUtils.checkNull(licensePropertiesService);
        ValidationUtils.checkNull(serverSettings);
        ValidationUtils.checkNull(snmpManager);
        ValidationUtils.checkNull(forwarder);
        ValidationUtils.checkNull(deviceDiscoverySettingsService);
        ValidationUtils.checkNull(serverToNodeSettingsService);

        this.configManager = configManager;
        this.connectionSettingsManager = connectionSettingsManager;
        this.alertsManager = alertsManager;
        this.licensePropertiesService = licensePropertiesService;
        this.serverSettings = serverSettings;
        this.productManager = productModelManager;
        this.snmpManager = snmpManager;
        this.forwarder = forwarder;
        this.deviceDiscoverySettingsService = deviceDiscoverySettingsService;
        this.discoveryJobQueue = new DiscoveryJobQueue();
        this.serverToNodeSettingsService = serverToNodeSettingsService;
    }

    /**
     * Wraps the single previous model in a one-element list and goes straight to
     * netFerretRangeDiscovery, using the identification type carried in params. Unlike
     * rangeDiscovery, it neither takes the shutdown gate nor fires a discovery-completed event.
     */
    public DiscoveryManagerResult netFerretDeviceRefresh(UUID requestId,
                                                         DeviceModel previousDeviceModel,
                                                         RangeDiscoveryParams params,
                                                         DeviceDiscoveryProcessListener deviceDiscoveryProcessListener)
        throws NodeUnavailableException {

        return netFerretRangeDiscovery(Collections.singletonList(previousDeviceModel),
            requestId,
            params,
            deviceDiscoveryProcessListener);

    }

    /**
     * A DISCOVERY type goes to the NetFerret range runner. Any other type, such as EDIT or
     * REFRESH, goes to DeviceRediscovery. Either result is sent to the completed listeners and
     * then returned. If either path throws, no event is fired, but the gate is still released.
     */
    @Override
    public DiscoveryManagerResult rangeDiscovery(UUID requestId,
                                                 List<DeviceModel> previousDeviceModels,
                                                 RangeDiscoveryParams params,
                                                 DeviceDiscoveryProcessListener deviceDiscoveryProcessListener)
        throws NodeUnavailableException {

        // acquire fails once close has begun. The same check opens every other request-handling
        // method.
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("Discovery manager is closed");
        }

        try {
            // For example, a REFRESH request with a null or empty list is rejected here, before
            // any job is queued. A DISCOVERY request is allowed through with a null or empty list.
            if (params.getDeviceIdentificationType() != DeviceIdentificationType.DISCOVERY &&
                (previousDeviceModels == null || previousDeviceModels.isEmpty())) {
                throw new IllegalArgumentException(
                    "In case of EDIT or REFRESH the previous device model must not be null or empty");
            }
            DiscoveryManagerResult netFerretResults;
            if (params.getDeviceIdentificationType() == DeviceIdentificationType.DISCOVERY) {
                netFerretResults = netFerretRangeDiscovery(previousDeviceModels,
                    requestId,
                    params,
                    deviceDiscoveryProcessListener);
            } else {
                netFerretResults = performLegacyAndNetFerretRediscovery(previousDeviceModels,
                    requestId,
                    params,
                    deviceDiscoveryProcessListener);
            }

            // Listeners receive the identification type from params, so a REFRESH run is reported
            // as REFRESH and not as DISCOVERY.
            fireDiscoveryCompletedEvent(params.getDeviceIdentificationType(), netFerretResults);
            return netFerretResults;

        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Flattens every SiteIpRangesResource into one list of IpAddressRange values and passes that
     * list to the NetFerret runner, together with the previous models and the SNMP settings list.
     * The runner is then run on the job queue under requestId.
     */
    private DiscoveryManagerResult netFerretRangeDiscovery(List<DeviceModel> previousDeviceModels,
                                                           UUID requestId,
                                                           RangeDiscoveryParams params,
                                                           DeviceDiscoveryProcessListener deviceDiscoveryProcessListener) {
        // The propagation problem is only reported. Discovery continues with whatever settings the
        // node has.
        if (deviceDiscoverySettingsService.hasNodeError()) {
            DiscoveryManagerUtils.sendAdvisory("Device Discovery Configuration Propagation Error",
                DEVICE_DISCOVERY_SETTINGS_PROPAGATION_ERROR_MESSAGE,
                forwarder
            );
        }

        List<SnmpConnectionSettings> multipleSnmpConnectionSettings = params.getMultipleSnmpConnectionSettings();
        ImmutableList<SiteIpRangesResource> siteIpRangesList = params.getIpAddressRangeList();
        List<IpAddressRange> ipRangesList = new ArrayList<>();
        Set<IpAddress> ipAddressSet = new HashSet<>();
        for (SiteIpRangesResource siteIpRanges : siteIpRangesList) {
            // ipAddressSet exists only for the count in the log line below. For example, two
            // ranges of four addresses each that share two addresses log 6, while the runner still
            // receives both ranges unchanged.
            ipAddressSet.addAll(convertRangeToIps(siteIpRanges.getIpRanges()));
            ipRangesList.addAll(siteIpRanges.getIpRanges());
        }

        LOGGER.info("rangeDiscovery for " + ipAddressSet.size());
        NetFerretRangeDeviceDiscoveryEngineRunner rangeDiscovery = new NetFerretRangeDeviceDiscoveryEngineRunner(
            params.getDeviceIdentificationType(),
            previousDeviceModels,
            requestId,
            snmpManager,
            productManager,
            serverSettings,
            configManager,
            connectionSettingsManager,
            alertsManager,
            deviceDiscoverySettingsService,
            multipleSnmpConnectionSettings,
            serverToNodeSettingsService,
            ipRangesList,
            deviceDiscoveryProcessListener);

        // The result is returned from the queue's runDiscoveryJob. Because the job is keyed by
        // requestId, cancelRequest can reach it through discoveryJobQueue.cancelRequest.
        return discoveryJobQueue.runDiscoveryJob(requestId, rangeDiscovery);
    }

    /**
     * Handles the non-DISCOVERY identification types by building a DeviceRediscovery from the
     * previous models and the full params. The same propagation advisory is sent first, and the
     * job runs on the same queue under requestId.
     */
    private DiscoveryManagerResult performLegacyAndNetFerretRediscovery(List<DeviceModel> previousDeviceModels,
                                                                        UUID requestId,
                                                                        RangeDiscoveryParams params,
                                                                        DeviceDiscoveryProcessListener deviceDiscoveryProcessListener) {
        ValidationUtils.checkAllNull(previousDeviceModels, requestId, params, deviceDiscoveryProcessListener);
        if (deviceDiscoverySettingsService.hasNodeError()) {
            DiscoveryManagerUtils.sendAdvisory("Device Discovery Configuration Propagation Error",
                DEVICE_DISCOVERY_SETTINGS_PROPAGATION_ERROR_MESSAGE,
                forwarder
            );
        }

        DeviceRediscovery legacyAndNetFerretRediscovery = new DeviceRediscovery(previousDeviceModels,
            requestId,
            snmpManager,
            configManager,
            connectionSettingsManager,
            alertsManager,
            productManager,
            serverSettings,
            deviceDiscoveryProcessListener,
            deviceDiscoverySettingsService,
            serverToNodeSettingsService,
            params);

        return discoveryJobQueue.runDiscoveryJob(requestId, legacyAndNetFerretRediscovery);
    }

    /**
     * Always reports DISCOVERY to the completed listeners, because next-hop discovery has no edit
     * or refresh form.
     */
    @Override
    public DiscoveryManagerResult nextHopDiscovery(UUID requestId,
                                                   NextHopDiscoveryParams params,
                                                   DeviceDiscoveryProcessListener deviceDiscoveryProcessListener)
        throws NodeUnavailableException {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("Discovery manager is closed");
        }
        try {

            DiscoveryManagerResult netFerretResults = netFerretNextHopDiscovery(requestId,
                params,
                deviceDiscoveryProcessListener);

            fireDiscoveryCompletedEvent(DeviceIdentificationType.DISCOVERY, netFerretResults);
            return netFerretResults;

        } finally {
            shutdownSynchronizer.release();
        }
    }


    /**
     * Builds a NetFerret next-hop runner that starts from the seed address and is limited by
     * maxHops from params. It passes null for the previous models and DISCOVERY as the type, and
     * runs on the job queue like a range discovery.
     */
    private DiscoveryManagerResult netFerretNextHopDiscovery(UUID requestId,
                                                             NextHopDiscoveryParams params,
                                                             DeviceDiscoveryProcessListener deviceDiscoveryProcessListener)
        throws NodeUnavailableException {

        if (deviceDiscoverySettingsService.hasNodeError()) {
            DiscoveryManagerUtils.sendAdvisory("Device Discovery Configuration Propagation Error",
                DEVICE_DISCOVERY_SETTINGS_PROPAGATION_ERROR_MESSAGE,
                forwarder
            );
        }

        Ipv4Address seedAddress = params.getSeedAddress();
        int maxHops = params.getMaxHops();
        List<SnmpConnectionSettings> multipleSnmpConnectionSettings = params.getMultipleSnmpConnectionSettings();

        // A null seed address fails here with NullPointerException, before any runner is built.
        LOGGER.info("nextHopDiscovery for " + seedAddress.format());
        NetFerretNextHopDeviceDiscoveryEngineRunner nextHopDiscovery = new NetFerretNextHopDeviceDiscoveryEngineRunner(
            DiscoveryManager.DeviceIdentificationType.DISCOVERY,
            null,
            requestId,
            seedAddress,
            maxHops,
            snmpManager,
            configManager,
            connectionSettingsManager,
            alertsManager,
            deviceDiscoverySettingsService,
            productManager,
            serverSettings,
            multipleSnmpConnectionSettings,
            serverToNodeSettingsService,
            deviceDiscoveryProcessListener);

        return discoveryJobQueue.runDiscoveryJob(requestId, nextHopDiscovery);
    }

    /**
     * The job queue is shut down first, so queued discoveries stop. After that, the thread waits
     * for callers still holding the gate only when shutdown() returns true. Calls that arrive
     * after this point fail at acquire.
     */
    public void close() {
        discoveryJobQueue.shutDown();
        if (shutdownSynchronizer.shutdown()) {
            shutdownSynchronizer.waitForShutdown();
        }
    }

    /**
     * Runs a CliConnectionTestTask on a new single-thread executor and blocks on its future. If
     * the wait is interrupted or the task throws, the error is logged at debug and the method
     * returns null. The task is registered under requestId for the whole wait.
     */
    @Override
    public DeviceModel cliConnectionTestForDevice(UUID requestId,
                                                  NodeId nodeId,
                                                  DeviceModel deviceModel,
                                                  DeviceConnectionType deviceConnectionType)
        throws NodeUnavailableException {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("Discovery manager is closed");
        }
        try {
            // This flag is handed to the task. Cancellation from outside goes through the
            // Cancellable entry in requestCancellableMap, not through this flag.
            AtomicBoolean canceled = new AtomicBoolean(false);
            ExecutorService executor = ThreadManagement.createFixedExecutorService(1, "CliConnectionTestTask");
            CompletionService<DeviceModel> executorCompletionService = new ExecutorCompletionService<>(executor);
            LOGGER.info("cliConnectionTestForDevice for " +
                deviceModel.getDeviceInfoModel().getAddress().format() +
                ", " + deviceModel.getDeviceInfoModel().getSystemName() +
                ", " + deviceModel.getDeviceInfoModel().getDeviceInfo().getVendorProduct().getModel());
            CliConnectionTestTask cliConnectTask = new CliConnectionTestTask(serverSettings,
                configManager,
                alertsManager,
                deviceModel,
                deviceConnectionType,
                canceled);

            // Registered before submit, so a cancelRequest that arrives while the task is running
            // finds it in the map.
            addCancellable(cliConnectTask, requestId);
            Future<DeviceModel> future = executorCompletionService.submit(cliConnectTask);

            DeviceModel newDeviceModel = null;
            try {
                newDeviceModel = future.get();
            } catch (InterruptedException | ExecutionException e) {
                if (e instanceof InterruptedException) {
                    // Restores the interrupt status that was cleared when InterruptedException was
                    // thrown, so callers further up can still see that the thread was interrupted.
                    Thread.currentThread().interrupt();
                }
                LOGGER.debug("", e);
            } finally {
                // Shutting down after the single task ensures this per-call executor does not
                // outlive the call, whether the wait succeeded or failed.
                executor.shutdown();
            }
            // Runs on success and on failure alike. removeCancellable calls cancel() on whatever
            // it removes, so a task that has already finished is also cancelled. If cancelRequest
            // already removed the entry, this finds nothing and does nothing.
            removeCancellable("connection test finished", requestId);
            return newDeviceModel;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Fails fast with ConnectionUnconfiguredException when no effective SNMP settings exist for
     * the model. Otherwise, the EDIT and CONFIGURE edit modes identify the device as EDIT, and any
     * other mode, including null, identifies it as DISCOVERY. The result can be null when the
     * identify task fails.
     */
    @Override
    public DeviceModel snmpConnectionTestForDevice(UUID requestId,
                                                   NodeId nodeId,
                                                   DeviceModel deviceModel,
                                                   boolean isInterfacesNeeded)
        throws NodeUnavailableException, ConnectionUnconfiguredException {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("Discovery manager is closed");
        }
        try {

            LOGGER.info("snmpConnectionTestForDevice for " +
                deviceModel.getDeviceInfoModel().getAddress().format() +
                ", " + deviceModel.getDeviceInfoModel().getSystemName() +
                ", " + deviceModel.getDeviceInfoModel().getDeviceInfo().getVendorProduct().getModel());

            // Checked before any task or discovery is started. The message names the device by its
            // serial string.
            if (!hasTestableSnmpCredentials(deviceModel)) {
                throw new ConnectionUnconfiguredException(
                    "SNMP credentials are not configured for device "
                        + deviceModel.getDeviceInfoModel().getSerial().getSerialString());
            }

            DiscoveryModelEditMode discoveryModelEditMode = deviceModel.getDeviceProperties()
                .getDiscoveryModelEditMode();
            if (discoveryModelEditMode == DiscoveryModelEditMode.EDIT
                || discoveryModelEditMode == DiscoveryModelEditMode.CONFIGURE) {
                return getDeviceModelForSingleDevice(requestId,
                    nodeId,
                    deviceModel,
                    isInterfacesNeeded,
                    DeviceIdentificationType.EDIT);
            } else {
                return getDeviceModelForSingleDevice(requestId,
                    nodeId,
                    deviceModel,
                    isInterfacesNeeded,
                    DeviceIdentificationType.DISCOVERY);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * True when the connection settings manager resolves the model's SNMP spec to non-null
     * settings. callNetFerretDiscoveryForDeviceAddition repeats this lookup to get the settings it
     * passes to NetFerret.
     */
    private boolean hasTestableSnmpCredentials(DeviceModel deviceModel) {
        ValidationUtils.checkNull(deviceModel);
        return connectionSettingsManager.getEffectiveSnmpConnectionSettings(
            deviceModel.getSnmpConnectionSettingsSpec())
            != null;
    }

    /**
     * Worked cases: a LiveSensor, or a device whose vendor name matches Cisco in any letter case,
     * goes straight to the identify task. For any other device, if NetFerret returns exactly one
     * non-Cisco device without an error, that device is returned. If NetFerret returns a Cisco
     * device, the identify task is run on the caller's original model, not on NetFerret's model.
     */
    private DeviceModel getDeviceModelForSingleDevice(UUID requestId,
                                                      NodeId nodeId,
                                                      DeviceModel deviceModel,
                                                      boolean isInterfacesNeeded,
                                                      DeviceIdentificationType deviceIdentificationType) {
        if ((!deviceModel.getDeviceSettingsModel().isLiveSensor()) &&
            (!deviceModel.getDeviceInfoModel().getVendorProduct().getVendor().getVendorName()
                .equalsIgnoreCase("Cisco"))) {

            // Non-Cisco devices that are not LiveSensors go through NetFerret first; if NetFerret reports
            // a Cisco device, or in all other cases, the identify task handles the device.
            DeviceModel netFerretResult = callNetFerretDiscoveryForDeviceAddition(requestId,
                nodeId,
                deviceModel,
                deviceIdentificationType);
            if (netFerretResult != null) {
                if (!netFerretResult.hasErrorMessage()) {
                    if (!netFerretResult.getDeviceInfoModel()
                        .getVendorProduct()
                        .getVendor()
                        .getVendorName()
                        .equalsIgnoreCase("Cisco")) {
                        return netFerretResult;
                    } else {
                        return callSingleDeviceAdditionTask(requestId, deviceModel, isInterfacesNeeded);
                    }
                } else {
                    // The caller's model is changed in place and returned, with
                    // SnmpProperties(true, false) and NetFerret's error message copied onto it.
                    deviceModel.setDeviceProperties(deviceModel.getDeviceProperties()
                        .withSnmpProperties(new SnmpProperties(true, false)));
                    deviceModel.setErrorMessage(netFerretResult.getErrorMessage());
                    return deviceModel;
                }
            } else {
                // Reached when NetFerret found zero devices or more than one device. The caller's
                // model is marked the same way as in the error case, but carries this generic
                // message, which is also logged at error.
                String errorMessage = "Unable to load device at " +
                    deviceModel.getDeviceInfoModel().getAddress().format();
                deviceModel.setDeviceProperties(
                    deviceModel.getDeviceProperties()
                        .withSnmpProperties(new SnmpProperties(true, false)));
                deviceModel.setErrorMessage(errorMessage);
                LOGGER.error(errorMessage);
                return deviceModel;
            }
        } else {
            return callSingleDeviceAdditionTask(requestId, deviceModel, isInterfacesNeeded);
        }
    }

    /**
     * Builds a one-address, unnamed site range from the device's address and runs a NetFerret
     * range discovery on it under the same requestId. It uses the device's effective SNMP settings
     * and the NOOP listener. The call reuses the gate already held by the caller and fires no
     * completed event.
     */
    private DeviceModel callNetFerretDiscoveryForDeviceAddition(UUID requestId,
                                                                NodeId nodeId,
                                                                DeviceModel deviceModel,
                                                                DeviceIdentificationType deviceIdentificationType) {
        List<SiteIpRangesResource> siteIpRanges = new ArrayList<>();
        List<String> ciscoDeviceIpStringForm = new ArrayList<>();
        ciscoDeviceIpStringForm.add(deviceModel.getDeviceInfoModel().getAddress().format());
        try {
            SiteIpRangesResource.Builder builder = new SiteIpRangesResource.Builder()
                .setName("")
                .setIpRangeStrings(ciscoDeviceIpStringForm);
            siteIpRanges.add(builder.build());
        } catch (ParseException e) {
            LOGGER.warn(
                "Unable to build the SiteIpRangesResource object in snmpConnectionTestForDevice for single device addition",
                e);
        }
        SnmpConnectionSettings snmpConnectionSettings =
            connectionSettingsManager.getEffectiveSnmpConnectionSettings(
                deviceModel.getSnmpConnectionSettingsSpec());
        DiscoveryManagerResult netFerretResults =
            netFerretRangeDiscovery(Collections.singletonList(deviceModel),
                requestId,
                new RangeDiscoveryParams(nodeId,
                    Collections.singletonList(snmpConnectionSettings),
                    CollectionUtils.toImmutableList(siteIpRanges),
                    deviceIdentificationType),
                NOOP_LISTENER);

        DeviceModel newDeviceModel = null;
        List<DeviceModel> netFerretResultValue = netFerretResults.getDiscoveredDevices();
        // Only a single result counts as a match. For example, 0 or 2 devices give null, which the
        // caller reports as "Unable to load device at ...".
        if (netFerretResultValue.size() == 1) {
            newDeviceModel = netFerretResultValue.get(0);
        }
        return newDeviceModel;
    }

    /**
     * Identifies the device with an IdentifyDeviceTask on its own one-thread executor. The task
     * receives isInterfacesNeeded and the sysObjId set from the discovery settings. It follows the
     * same register, wait, shut down and remove pattern as the connection test. Failures are
     * logged at warn and return null.
     */
    private DeviceModel callSingleDeviceAdditionTask(UUID requestId,
                                                     DeviceModel deviceModel,
                                                     boolean isInterfacesNeeded) {
        AtomicBoolean cancelled = new AtomicBoolean(false);
        ExecutorService executor = ThreadManagement.createFixedExecutorService(1,
            "snmpConnectionTestTask");
        CompletionService<DeviceModel> executorCompletionService = new ExecutorCompletionService<>(
            executor);
        IdentifyDeviceTask identifyTask = new IdentifyDeviceTask(snmpManager,
            configManager,
            connectionSettingsManager,
            alertsManager,
            productManager,
            serverSettings,
            serverToNodeSettingsService,
            cancelled,
            deviceModel,
            false,
            isInterfacesNeeded,
            deviceDiscoverySettingsService.getSysObjIdSetToGenerateDeviceSerial());

        // The supplier lambda means the address is formatted only when debug logging is enabled.
        LOGGER.debug("IdentifyDeviceTask for {}", () -> deviceModel.getDeviceInfoModel().getAddress().format());
        addCancellable(identifyTask, requestId);
        Future<DeviceModel> future = executorCompletionService.submit(identifyTask);

        DeviceModel newDeviceModel = null;
        try {
            newDeviceModel = future.get();
        } catch (InterruptedException | ExecutionException e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            LOGGER.warn(
                "An exception occurred while identifying the device at " + deviceModel.getIpAddress().format(),
                e);
        } finally {
            executor.shutdown();
        }
        removeCancellable("identity device task finished", requestId);
        return newDeviceModel;
    }

    /**
     * Builds fresh TestParameters, so the existing-serial list reflects the configuration at the
     * time of the call. The ValidationTask also receives the server's serial-validation,
     * NetFlow-collector-only and NetFlow-port settings. Returns null if the wait is interrupted or
     * the task throws.
     */
    @Override
    public DeviceModel validateDevice(UUID requestId,
                                      NodeId nodeId,
                                      boolean isEditConfigMode,
                                      DeviceModel deviceModel)
        throws NodeUnavailableException {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("Discovery manager is closed");
        }
        try {

            TestParameters testParameters = getTestParameters();
            testParameters.setIsEditingDevice(isEditConfigMode);
            LOGGER.info("validateDevice for " +
                deviceModel.getDeviceInfoModel().getAddress().format() +
                ", " + deviceModel.getDeviceInfoModel().getSystemName() +
                ", " + deviceModel.getDeviceInfoModel().getDeviceInfo().getVendorProduct().getModel());

            ExecutorService executor = ThreadManagement.createFixedExecutorService(1, "ValidationTask");
            CompletionService<DeviceModel> executorCompletionService = new ExecutorCompletionService<>(executor);
            ValidationTask validatorTask = new ValidationTask(configManager,
                connectionSettingsManager,
                alertsManager,
                snmpManager,
                productManager,
                serverSettings,
                serverToNodeSettingsService,
                deviceModel,
                testParameters,
                serverSettings.isNoSerialValidation(),
                serverSettings.isNetFlowCollectorOnly(),
                serverSettings.getNetflowPort());

            LOGGER.debug("ValidationTask for {}", () -> deviceModel.getDeviceInfoModel().getAddress().format());
            addCancellable(validatorTask, requestId);
            Future<DeviceModel> future = executorCompletionService.submit(validatorTask);

            DeviceModel newDeviceModel = null;
            try {
                newDeviceModel = future.get();
            } catch (InterruptedException | ExecutionException e) {
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                LOGGER.debug("", e);
            } finally {
                executor.shutdown();
            }
            removeCancellable("validate device finished", requestId);
            return newDeviceModel;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Creates one ValidationForBulkTask per model. All of them share one TestParameters and one
     * canceled flag. ValidateDeviceRunner runs them on a single executor thread and reports
     * progress to processListener. The runner itself, not each task, is the cancellable registered
     * for requestId, and the runner receives the same canceled flag. An empty list produces a
     * runner with no tasks.
     */
    @Override
    public DiscoveryManagerResult validateDevices(UUID requestId,
                                                  NodeId nodeId,
                                                  boolean isEditConfigMode,
                                                  List<DeviceModel> deviceModelList,
                                                  DeviceDiscoveryManagerProcessListener processListener)
        throws NodeUnavailableException {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("Discovery manager is closed");
        }
        try {
            List<ProcessTask<DeviceModel>> taskListToProcess = new ArrayList<>();
            AtomicBoolean canceled = new AtomicBoolean(false);
            TestParameters testParameters = getTestParameters();
            testParameters.setIsEditingDevice(isEditConfigMode);
            for (DeviceModel deviceModel : deviceModelList) {
                ValidationForBulkTask validatorTask = new ValidationForBulkTask(configManager,
                    connectionSettingsManager,
                    alertsManager,
                    snmpManager,
                    productManager,
                    serverSettings,
                    serverToNodeSettingsService,
                    deviceModel,
                    testParameters,
                    serverSettings.isNoSerialValidation(),
                    serverSettings.isNetFlowCollectorOnly(),
                    canceled,
                    serverSettings.getNetflowPort());

                taskListToProcess.add(validatorTask);
            }
            ValidateDeviceRunner validateDeviceRunner = new ValidateDeviceRunner(requestId,
                taskListToProcess,
                canceled,
                processListener);
            ExecutorService executor = ThreadManagement.createFixedExecutorService(1, "ValidateDeviceRunner");
            CompletionService<DiscoveryManagerResult> executorCompletionService = new ExecutorCompletionService<>(
                executor);
            addCancellable(validateDeviceRunner, requestId);

            Future<DiscoveryManagerResult> future = executorCompletionService.submit(validateDeviceRunner);

            // This empty result is the fallback returned when the runner throws or the wait is
            // interrupted. As a result, this method never returns null, and the failure is logged
            // at error.
            DiscoveryManagerResult discoveryManagerResult = new DiscoveryManagerResult(
                new ArrayList<>(),
                new ArrayList<>(),
                false);

            try {
                discoveryManagerResult = future.get();
                LOGGER.debug("ValidateDeviceRunner done");
            } catch (InterruptedException | ExecutionException e) {
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                LOGGER.error("", e);
            } finally {
                executor.shutdown();
            }
            removeCancellable("validate devices finished", requestId);
            return discoveryManagerResult;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Copies every serial string known to configManager into the parameters and sets both the
     * router and the switch model limits to the fixed value 10000000. Callers then set the editing
     * flag on the returned object.
     */
    private TestParameters getTestParameters() {
        TestParameters parameters = new TestParameters();
        List<String> serialNumbers = new ArrayList<>();
        for (DeviceSerial serial : configManager.getDeviceSerials()) {
            serialNumbers.add(serial.getSerialString());
        }
        parameters.setExistingSerialNumbers(serialNumbers);
        parameters.setMaxRouterModelSupported(10000000);
        parameters.setMaxSwitchModelSupported(10000000);
        return parameters;
    }

    /**
     * Wraps each validated model in an UpdateDeviceTask. The tasks share one canceled flag, which
     * is not given to UpdateDeviceRunner. The runner is the registered cancellable and runs on a
     * one-thread executor. If it fails, the empty DiscoveryManagerResult below is returned
     * instead.
     */
    @Override
    public DiscoveryManagerResult updateDeviceConfig(UUID requestId,
                                                     NodeId nodeId,
                                                     List<DeviceModel> validatedDeviceModels)
        throws NodeUnavailableException {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("Discovery manager is closed");
        }
        try {
            List<ProcessTask<DeviceModel>> taskListToProcess = new ArrayList<>();
            AtomicBoolean canceled = new AtomicBoolean(false);
            for (DeviceModel deviceModel : validatedDeviceModels) {
                LOGGER.debug("UpdateDeviceTask for {}", () -> deviceModel.getDeviceInfoModel().getAddress());
                UpdateDeviceTask updateTask = new UpdateDeviceTask(deviceModel,
                    canceled,
                    snmpManager,
                    productManager,
                    serverSettings,
                    configManager,
                    connectionSettingsManager,
                    alertsManager,
                    serverToNodeSettingsService);

                taskListToProcess.add(updateTask);
            }

            ExecutorService executor = ThreadManagement.createFixedExecutorService(1, "UpdateDeviceRunner");
            CompletionService<DiscoveryManagerResult> executorCompletionService = new ExecutorCompletionService<>(
                executor);
            UpdateDeviceRunner updateDeviceRunner = new UpdateDeviceRunner(taskListToProcess);
            addCancellable(updateDeviceRunner, requestId);

            Future<DiscoveryManagerResult> future = executorCompletionService.submit(updateDeviceRunner);

            DiscoveryManagerResult discoveryManagerResult = new DiscoveryManagerResult(
                new ArrayList<>(),
                new ArrayList<>(),
                false);

            try {
                discoveryManagerResult = future.get();
                LOGGER.debug("UpdateDeviceRunner done");
            } catch (InterruptedException | ExecutionException e) {
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                LOGGER.error("", e);
            } finally {
                executor.shutdown();
            }
            removeCancellable("update device config finished", requestId);
            return discoveryManagerResult;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * The single-device form of updateDeviceConfig. It runs one UpdateDeviceTask directly, without
     * a runner. It returns null if the wait is interrupted or the task throws, and the error is
     * logged only at debug.
     */
    @Override
    public DeviceModel updateDeviceConfigForDevice(UUID requestId,
                                                   NodeId nodeId,
                                                   DeviceModel deviceModel)
        throws NodeUnavailableException {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("Discovery manager is closed");
        }
        try {

            LOGGER.info("updateDeviceConfigForDevice for " +
                deviceModel.getDeviceInfoModel().getAddress().format() +
                ", " + deviceModel.getDeviceInfoModel().getSystemName() +
                ", " + deviceModel.getDeviceInfoModel().getDeviceInfo().getVendorProduct().getModel());

            AtomicBoolean canceled = new AtomicBoolean(false);
            ExecutorService executor = ThreadManagement.createFixedExecutorService(1, "ProcessDeviceRunnerTask");
            CompletionService<DeviceModel> executorCompletionService = new ExecutorCompletionService<>(executor);

            LOGGER.debug("UpdateDeviceTask for {}", () -> deviceModel.getDeviceInfoModel().getAddress());
            UpdateDeviceTask updateTask = new UpdateDeviceTask(deviceModel,
                canceled,
                snmpManager,
                productManager,
                serverSettings,
                configManager,
                connectionSettingsManager,
                alertsManager,
                serverToNodeSettingsService);

            addCancellable(updateTask, requestId);
            Future<DeviceModel> future = executorCompletionService.submit(updateTask);

            DeviceModel newDeviceModel = null;
            try {
                newDeviceModel = future.get();
            } catch (InterruptedException | ExecutionException e) {
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                LOGGER.debug("", e);
            } finally {
                executor.shutdown();
            }
            removeCancellable("update device config for device finished", requestId);
            return newDeviceModel;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Builds one BuildUpdateCommandsTask per model, reading the QoS-monitoring and NetFlow license
     * flags afresh for each device. BuildUpdateCommandDeviceRunner receives only the task list.
     * The empty result below is returned if the runner fails.
     */
    @Override
    public DiscoveryManagerResult getDeviceUpdateCommands(UUID requestId,
                                                          NodeId nodeId,
                                                          List<DeviceModel> validatedDeviceModels)
        throws NodeUnavailableException {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("Discovery manager is closed");
        }
        try {
            List<ProcessTask<DeviceModel>> tasksToProcess = new ArrayList<>();
            AtomicBoolean canceled = new AtomicBoolean(false);
            for (DeviceModel deviceModel : validatedDeviceModels) {
                BuildUpdateCommandsTask buildUpdateCommand = new BuildUpdateCommandsTask(
                    snmpManager,
                    productManager,
                    serverSettings,
                    deviceModel,
                    licensePropertiesService.getLicenseFeatures().isQosMonitoringEnabled(),
                    licensePropertiesService.getLicenseFeatures().isNetFlowEnabled(),
                    canceled,
                    serverSettings.getNetflowPort());

                LOGGER.debug("BuildUpdateCommandsTask for {}", () -> deviceModel.getDeviceInfoModel().getAddress());
                tasksToProcess.add(buildUpdateCommand);
            }
            ExecutorService executor = ThreadManagement.createFixedExecutorService(1, "BuildUpdateCommandDeviceRunner");
            CompletionService<DiscoveryManagerResult> executorCompletionService = new ExecutorCompletionService<>(
                executor);
            BuildUpdateCommandDeviceRunner deviceRunner = new BuildUpdateCommandDeviceRunner(tasksToProcess);
            addCancellable(deviceRunner, requestId);
            Future<DiscoveryManagerResult> future = executorCompletionService.submit(deviceRunner);

            DiscoveryManagerResult discoveryManagerResult = new DiscoveryManagerResult(
                new ArrayList<>(),
                new ArrayList<>(),
                false);

            try {
                discoveryManagerResult = future.get();
                LOGGER.debug("BuildUpdateCommandDeviceRunner done");
            } catch (InterruptedException | ExecutionException e) {
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                LOGGER.error("", e);
            } finally {
                executor.shutdown();
            }
            removeCancellable("device update commands finished", requestId);
            return discoveryManagerResult;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * The single-device form of getDeviceUpdateCommands. The license flags are read once for the
     * single task, and the method returns null if the wait is interrupted or the task throws.
     */
    @Override
    public DeviceModel getDeviceUpdateCommandsForDevice(UUID requestId,
                                                        NodeId nodeId,
                                                        DeviceModel deviceModel)
        throws NodeUnavailableException {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("Discovery manager is closed");
        }
        try {
            LOGGER.info("getDeviceUpdateCommandsForDevice for " +
                deviceModel.getDeviceInfoModel().getAddress().format() +
                ", " + deviceModel.getDeviceInfoModel().getSystemName() +
                ", " + deviceModel.getDeviceInfoModel().getDeviceInfo().getVendorProduct().getModel());

            AtomicBoolean canceled = new AtomicBoolean(false);
            ExecutorService executor = ThreadManagement.createFixedExecutorService(1, "BuildUpdateCommandsTask");
            CompletionService<DeviceModel> executorCompletionService = new ExecutorCompletionService<>(executor);

            BuildUpdateCommandsTask buildUpdateCommand = new BuildUpdateCommandsTask(
                snmpManager,
                productManager,
                serverSettings,
                deviceModel,
                licensePropertiesService.getLicenseFeatures().isQosMonitoringEnabled(),
                licensePropertiesService.getLicenseFeatures().isNetFlowEnabled(),
                canceled,
                serverSettings.getNetflowPort());

            LOGGER.debug("BuildUpdateCommandsTask for {}", () -> deviceModel.getDeviceInfoModel().getAddress());
            addCancellable(buildUpdateCommand, requestId);
            Future<DeviceModel> future = executorCompletionService.submit(buildUpdateCommand);

            DeviceModel newDeviceModel = null;
            try {
                newDeviceModel = future.get();
            } catch (InterruptedException | ExecutionException e) {
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                LOGGER.debug("", e);
            } finally {
                executor.shutdown();
            }
            removeCancellable("device update commands for device finished", requestId);
            return newDeviceModel;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void addDiscoveryCompletedListener(DiscoveryCompletedListener listener) {
        // Listeners registered here receive every event fired by fireDiscoveryCompletedEvent.
        this.eventDispatcher.addListener(listener);
    }

    @Override
    public void removeDiscoveryCompletedListener(DiscoveryCompletedListener listener) {
        this.eventDispatcher.removeListener(listener);
    }

    /**
     * Called only from rangeDiscovery and nextHopDiscovery, after a result has been returned.
     * Delivery goes through the dispatcher's proxy.
     */
    private void fireDiscoveryCompletedEvent(DiscoveryManager.DeviceIdentificationType deviceIdentificationType,
        DiscoveryManagerResult result) {
        this.eventDispatcher.getDispatchingProxy().discoveryCompleted(deviceIdentificationType, result);
    }

    /**
     * Keeps at most one tracked cancellable per request id. For example, if validateDevice is
     * running under an id and updateDeviceConfigForDevice starts with the same id, the validation
     * task is removed and cancelled before the update task is stored.
     */
    private void addCancellable(Cancellable<?> cancellable, UUID requestId) {
        if (requestCancellableMap.containsKey(requestId)) {
            LOGGER.debug("THIS SHOULD NOT HAPPEN... NEED TO LOOK INTO WHY IF IT DOES");
            removeCancellable("add", requestId);
        }
        LOGGER.debug("adding request: {}", cancellable);
        requestCancellableMap.put(requestId, cancellable);
    }

    /**
     * Returns true only when an entry was removed and cancelled. ConcurrentHashMap.remove is
     * atomic, so when two callers race on the same id, only one of them gets the entry and calls
     * cancel() on it.
     */
    private boolean removeCancellable(String reason, UUID requestId) {
        Cancellable<?> cancellable = requestCancellableMap.remove(requestId);
        if (cancellable != null) {
            LOGGER.debug("CANCELLING from {}: {}", reason, cancellable);
            cancellable.cancel();
            return true;
        }
        return false;
    }

    @Override
    public void cancelRequests(String reason) {
        // This is a live view of the map's keys. Removing entries while iterating over it is
        // allowed for ConcurrentHashMap, and entries added during the loop may or may not be
        // visited.
        Set<UUID> keySet = requestCancellableMap.keySet();
        for (UUID requestId : keySet) {
            removeCancellable(reason, requestId);
        }
        // Discovery jobs are not stored in the map, so the job queue is cancelled separately, with
        // the same reason.
        discoveryJobQueue.cancelRequests(reason);
    }

    /**
     * Tries the map first. The job queue is asked only when no map entry existed, which is the
     * case for range, next-hop and rediscovery requests, including the internal NetFerret run made
     * for a single device.
     */
    @Override
    public void cancelRequest(UUID requestId) {
        LOGGER.debug("cancel current request");
        if (!removeCancellable("cancel", requestId)) {
            discoveryJobQueue.cancelRequest(requestId);
        }
    }

    /**
     * Request ids are created on the server, so any call to this method on the node throws
     * UnsupportedOperationException.
     */
    @Override
    public UUID generateRequestId() {
        throw new UnsupportedOperationException("Request Id is generated on the server.");
    }

    /**
     * Expands each range into its individual addresses, keeping the first occurrence of each in
     * order. For example, overlapping ranges of four addresses each that share two addresses yield
     * 6 entries, and an empty input yields an empty list. Each insert scans the list built so far,
     * so the work grows with the square of the address count.
     */
    @Deprecated
    public static List<IpAddress> convertRangeToIps(List<IpAddressRange> ipAddressRangeList) {
        List<IpAddress> ipAddressList = new ArrayList<>();
        for (IpAddressRange ipAddressRange : ipAddressRangeList) {
            Iterator<IpAddress> iterator = ipAddressRange.iterator();
            iterator.forEachRemaining(t -> {
                if (!ipAddressList.contains(t)) {
                    ipAddressList.add(t);
                }
            });
        }
        return ipAddressList;
    }
}
