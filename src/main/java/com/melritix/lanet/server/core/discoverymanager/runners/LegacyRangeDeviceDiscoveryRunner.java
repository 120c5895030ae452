/*
 * Identifies a given list of devices in parallel and gathers the outcome into a
 * DiscoveryManagerResult. call() wraps each DeviceModel in an IdentifyDeviceTask and submits them
 * all to a five-thread pool through a completion service. It then takes results in the order they
 * finish, sorting each into identified devices or failed addresses and telling the listener. The
 * cancelled flag is handed to every task and read between steps, so cancel() from another thread
 * stops both submission and collection. Each return path of call() shuts the pool down, so one
 * runner serves one call().
 */
package com.melritix.lanet.server.core.discoverymanager.runners;

import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.discovery.DeviceDiscoveredEvent;
import com.melritix.lanet.commons.core.discovery.DeviceDiscoveryProcessListener;
import com.melritix.lanet.commons.core.discovery.DeviceStartDiscoveryEvent;
import com.melritix.lanet.commons.core.discovery.DiscoveryManager;
import com.melritix.lanet.commons.core.discovery.DiscoveryManagerResult;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.discovery.model.DeviceProcessState;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.settings.ConnectionSettingsManager;
import com.melritix.lanet.server.core.discoverymanager.runners.task.IdentifyDeviceTask;
import com.melritix.lanet.server.core.services.ServerSettings;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.snmp.SnmpManager;
import com.melritix.lanet.server.device.vendor.product.ProductModelManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handles the discovery of specific devices ranges
 */
public class LegacyRangeDeviceDiscoveryRunner implements Cancellable<DiscoveryManagerResult> {

    private final static Logger LOGGER = LogManager.getLogger();

    private final UUID requestId;

    private final int deviceHopNumber;
    private final SnmpManager snmpManager;
    private final SdfConfigManager configManager;
    private final ConnectionSettingsManager connectionSettingsManager;
    private final AlertsManager alertsManager;
    private final ProductModelManager productModelManager;
    private final ServerSettings serverSettings;
    private final ServerToNodeSettingsService serverToNodeSettingsService;
    /**
     * Set by cancel() and shared with every IdentifyDeviceTask, so the tasks and the collecting
     * loop read the same flag.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private final CompletionService<DeviceModel> completionService;
    /**
     * The caller's list; call() changes the state of each model in place to AWAITING before
     * building its task.
     */
    private final List<DeviceModel> deviceModelListToIdentify;
    /**
     * Filled only by the thread running call(); the tasks never receive these lists, so plain
     * ArrayLists are used.
     */
    private final List<DeviceModel> identifiedDeviceModelList = new ArrayList<>();
    /**
     * Addresses of models that came back from their task but were not marked identified; a task
     * that returns null lands in neither list.
     */
    private final List<IpAddress> failedIpAddressList = new ArrayList<>();
    private final DiscoveryManager.DeviceIdentificationType deviceIdentificationType;

    private final ThreadFactory untrackedThreadFactory = r -> ThreadManagement.createThread(r, "RangeDeviceDiscoveryRunner");
    /**
     * At most five identifications run at once; the pool belongs to this runner and is not reused
     * after call() shuts it down.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(5, untrackedThreadFactory);
    private final DeviceDiscoveryProcessListener deviceDiscoveryProcessListener;
    private final Set<String> sysObjIdsToGenerateDeviceSerial;

    public LegacyRangeDeviceDiscoveryRunner(UUID requestId,
                                            int deviceHopNumber,
                                            SnmpManager snmpManager,
                                            ProductModelManager productModelManager,
                                            ServerSettings serverSettings,
                                            SdfConfigManager configManager,
                                            ConnectionSettingsManager connectionSettingsManager,
                                            AlertsManager alertsManager,
                                            ServerToNodeSettingsService serverToNodeSettingsService,
                                            List<DeviceModel> deviceModelListToIdentify,
                                            DeviceDiscoveryProcessListener deviceDiscoveryProcessListener,
                                            DiscoveryManager.DeviceIdentificationType deviceIdentificationType,
                                            Set<String> sysObjIdsToGenerateDeviceSerial) {
        ValidationUtils.checkNull(requestId);
        ValidationUtils.checkNull(snmpManager);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(connectionSettingsManager);
        ValidationUtils.checkNull(alertsManager);
        ValidationUtils.checkNull(productModelManager);
        ValidationUtils.checkNull(serverSettings);
        ValidationUtils.checkNull(serverToNodeSettingsService);
        ValidationUtils.checkNull(deviceModelListToIdentify);
        ValidationUtils.checkNull(deviceDiscoveryProcessListener);
        ValidationUtils.checkNull(deviceIdentificationType);
        ValidationUtils.checkNull(sysObjIdsToGenerateDeviceSerial);

        this.requestId = requestId;
        this.deviceHopNumber = deviceHopNumber;
        this.snmpManager = snmpManager;
        this.configManager = configManager;
        this.connectionSettingsManager = connectionSettingsManager;
        this.alertsManager = alertsManager;
        this.serverToNodeSettingsService = serverToNodeSettingsService;
        this.productModelManager = productModelManager;
        this.serverSettings = serverSettings;
        this.deviceModelListToIdentify = deviceModelListToIdentify;
        this.deviceDiscoveryProcessListener = deviceDiscoveryProcessListener;
        // Results come out of the completion service in the order tasks finish, not the order they
        // were submitted.
        this.completionService = new ExecutorCompletionService<>(executor);
        this.deviceIdentificationType = deviceIdentificationType;
        this.sysObjIdsToGenerateDeviceSerial = sysObjIdsToGenerateDeviceSerial;
    }

    @Override
    public DiscoveryManagerResult call() {
        List<IdentifyDeviceTask> identifyTasks = new ArrayList<>();
        final Set<Future<DeviceModel>> futures = new HashSet<>();


        // Building stops at the first sign of cancellation; models after that point are neither
        // marked nor submitted.
        for (final DeviceModel deviceModel : deviceModelListToIdentify) {
            if (cancelled.get()) {
                break;
            }
            deviceModel.setDeviceProperties(deviceModel.getDeviceProperties().withState(DeviceProcessState.AWAITING));

            // DISCOVERY mode allows no duplicates, while every other identification type allows
            // them; an interface lookup is requested in every case.
            boolean isDiscoveryModel = deviceIdentificationType == DiscoveryManager.DeviceIdentificationType.DISCOVERY;
            boolean isInterfaceNeeded = true;
            boolean isAllowDuplicates = !isDiscoveryModel;

            final IdentifyDeviceTask identifyTask = new IdentifyDeviceTask(snmpManager, configManager, connectionSettingsManager, alertsManager,
                productModelManager, serverSettings, serverToNodeSettingsService, cancelled, deviceModel, isDiscoveryModel, isInterfaceNeeded,
                isAllowDuplicates, sysObjIdsToGenerateDeviceSerial);

            identifyTasks.add(identifyTask);
        }

        // Submission happens in a second pass, so all models are already marked AWAITING before
        // the first task starts.
        for (final IdentifyDeviceTask identifyTask : identifyTasks) {
            if (cancelled.get()) {
                //step catch Cancellation all step
                executor.shutdown();

                // No result has been polled yet, so both lists are empty here; tasks already
                // submitted may still run under shutdown(), but this runner does not read their
                // results.
                return new DiscoveryManagerResult(identifiedDeviceModelList, failedIpAddressList, false);
            }

            futures.add(completionService.submit(identifyTask));


        }


        // futures holds each submitted task not yet collected; the loop ends once every one has
        // been taken from the completion service.
        while (futures.size() > 0) {

            try {
                if (!cancelled.get()) {
                    // The 10-second timeout brings the loop back to check the cancel flag even
                    // when no task finishes; a null poll simply loops again.
                    final Future<DeviceModel> future = completionService.poll(10, TimeUnit.SECONDS);
                    if (future != null) {
                        final DeviceModel deviceModel = future.get();
                        if (deviceModel != null) {
                            // The start event is fired when the task result arrives, for
                            // identified and failed devices alike, just before the outcome is
                            // recorded.
                            fireStartDiscoveryEvent(deviceModel.getIpAddress());
                        }
                        if ((deviceModel != null) && deviceModel.getDeviceProperties().getSnmpProperties().isIdentified()) {
                            identifiedDeviceModelList.add(deviceModel);
                            LOGGER.debug("fireDiscoveredEvent: {}", () -> deviceModel.getIpAddress().format());
                            fireDiscoveredEvent(deviceModel);
                        } else if (deviceModel != null) {
                            failedIpAddressList.add(deviceModel.getIpAddress());
                        }
                        // Removal happens even when the task returned null, so a null result still
                        // counts toward ending the loop.
                        futures.remove(future);
                    }

                } else {
                    LOGGER.debug("RangeDeviceDiscoveryRunner has been Cancelled. cancelling futures");
                    //step catch Cancellation in loop
                    for (final Future<DeviceModel> future : futures) {
                        // true also interrupts tasks that are already running, not only those
                        // still queued.
                        future.cancel(true);
                    }

                    executor.shutdown();
                    LOGGER.debug("RangeDeviceDiscoveryRunner returning cancel");
                    return new DiscoveryManagerResult(identifiedDeviceModelList, failedIpAddressList, false);
                }
            } catch (final InterruptedException ex) {
                // A failure from any one task ends the whole run with the partial lists and a
                // false success flag.
                LOGGER.error("Interrupted Exception", ex);
                executor.shutdown();
                return new DiscoveryManagerResult(identifiedDeviceModelList, failedIpAddressList, false);
            } catch (final ExecutionException ex) {
                LOGGER.error("Execution Exception", ex);
                executor.shutdown();
                return new DiscoveryManagerResult(identifiedDeviceModelList, failedIpAddressList, false);
            } catch (final RuntimeException ex) {
                // Any other runtime failure stops all threads at once and passes the exception to
                // the caller, who then gets no partial result.
                executor.shutdownNow();
                throw ex;
            }
        }
        executor.shutdown();
        // Success is true only when no cancel was seen; an empty input list arrives here at once
        // and reports success, and a cancel set during the last poll still turns it false.
        return new DiscoveryManagerResult(identifiedDeviceModelList, failedIpAddressList, !cancelled.get());
    }

    @Override
    public void cancel() {
        // Only sets the flag; call() notices it at its next check, which while waiting in poll
        // comes within ten seconds.
        cancelled.set(true);
        LOGGER.debug("RangeDeviceDiscoveryRunner has been Cancelled");
    }

    private void fireStartDiscoveryEvent(final IpAddress ipAddress) {
        deviceDiscoveryProcessListener.deviceStartDiscoveryEvent(requestId, new DeviceStartDiscoveryEvent(ipAddress));
    }

    private void fireDiscoveredEvent(final DeviceModel deviceModel) {
        // A hop number of 0 leaves the model's hop-from-seed value untouched; any other value,
        // such as 2, overwrites it with 2 before the event is sent.
        if (deviceHopNumber != 0) {
            deviceModel.setDeviceProperties(deviceModel.getDeviceProperties().withHopFromSeed(deviceHopNumber));
        }

        deviceDiscoveryProcessListener.deviceDiscoveredEvent(requestId, new DeviceDiscoveredEvent(deviceModel));
    }
}
