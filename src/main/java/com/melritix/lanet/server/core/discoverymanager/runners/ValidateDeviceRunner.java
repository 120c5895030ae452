/*
 * Runs ProcessTask jobs for devices on a five-thread pool, collects the non-null results into a
 * DiscoveryManagerResult and tells the listener as each device finishes. The flow matches
 * UpdateDeviceRunner: copy the tasks, submit them through a completion service, then poll with a
 * 60-second timeout until every future is collected. The cancel flag comes from the caller, so
 * setting it anywhere stops this runner, and cancel() sets it for every holder.
 */
package com.melritix.lanet.server.core.discoverymanager.runners;

import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.discovery.DeviceDiscoveryManagerProcessListener;
import com.melritix.lanet.commons.core.discovery.DeviceStartDiscoveryEvent;
import com.melritix.lanet.commons.core.discovery.DiscoveryManagerResult;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.server.core.discoverymanager.runners.task.ProcessTask;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handles the processing tasks associated with previously discovered devices
 */
public class ValidateDeviceRunner implements Cancellable<DiscoveryManagerResult> {

    private final static Logger LOGGER = LogManager.getLogger();

    private final UUID requestId;
    private final List<ProcessTask<DeviceModel>> processTasks;
    /**
     * Shared with the caller and possibly already true when call() starts; in that case no task is
     * copied or submitted, and call() returns success with an empty list.
     */
    private final AtomicBoolean canceled;
    private final DeviceDiscoveryManagerProcessListener processListener;
    private final List<DeviceModel> validatedDeviceModelList = new ArrayList<>();
    private final CompletionService<DeviceModel> executorCompletionService;
    /**
     * Each runner makes its own pool and shuts it down on every return from call().
     */
    private final ExecutorService executor = ThreadManagement.createFixedExecutorService(5, "ProcessDeviceRunnerTask");

    public ValidateDeviceRunner(final UUID requestId,
                                final List<ProcessTask<DeviceModel>> processTasks,
                                final AtomicBoolean canceled,
                                final DeviceDiscoveryManagerProcessListener processListener) {
        ValidationUtils.checkNull(requestId);
        ValidationUtils.checkNull(processTasks);
        ValidationUtils.checkNull(canceled);
        ValidationUtils.checkNull(processListener);

        this.requestId = requestId;
        this.processTasks = processTasks;
        this.canceled = canceled;
        this.processListener = processListener;
        this.executorCompletionService = new ExecutorCompletionService<>(executor);
    }

    @Override
    public DiscoveryManagerResult call() {
        final List<ProcessTask<DeviceModel>> solvers = new ArrayList<>();

        for (final ProcessTask<DeviceModel> processTask : processTasks) {
            if (canceled.get()) {
                break;
            }
            solvers.add(processTask);
        }

        // A List, so remove() finds a future by equality, and removing one that is already gone is
        // a no-op.
        final List<Future<DeviceModel>> futures = new ArrayList<>();
        for (final ProcessTask<DeviceModel> solver : solvers) {
            if (canceled.get()) {
                for (final Future<DeviceModel> f : futures) {
                    // false lets tasks that are already running finish; only those still queued
                    // are stopped.
                    f.cancel(false);
                }
                executor.shutdown();
                return new DiscoveryManagerResult(validatedDeviceModelList, false);
            }

            futures.add(executorCompletionService.submit(solver));
        }

        Future<DeviceModel> future = null;
        while (0 < futures.size()) {
            try {
                if (!canceled.get()) {
                    // The 60-second timeout makes the loop recheck the shared flag when no task
                    // finishes; a null poll loops again.
                    future = executorCompletionService.poll(60, TimeUnit.SECONDS);
                    if (null != future) {
                        final DeviceModel deviceModel = future.get();
                        futures.remove(future);
                        // A null result still removes its future but fires no event and is left
                        // out of the list.
                        if (null != deviceModel) {
                            // The end event reuses DeviceStartDiscoveryEvent to carry the finished
                            // device's address.
                            processListener.deviceEndEvent(requestId, new DeviceStartDiscoveryEvent(deviceModel.getIpAddress()));
                            validatedDeviceModelList.add(deviceModel);
                        }
                    }
                } else {
                    LOGGER.debug("ValidateDeviceRunner has been Cancelled. cancelling futures");

                    for (final Future<DeviceModel> f : futures) {
                        f.cancel(false);
                    }
                    executor.shutdown();
                    return new DiscoveryManagerResult(validatedDeviceModelList, false);
                }
            } catch (final InterruptedException ex) {
                // An interrupt ends validation. Other exceptions are logged and the loop goes on,
                // so one failed task does not end validation of the others.
                LOGGER.warn("Process Interrupted", ex);
                // future is the last one polled and may already be gone from the list, in which
                // case removing it changes nothing.
                if (null != future) {
                    futures.remove(future);
                }
                // Restores the interrupt status that throwing InterruptedException cleared, so
                // code further up the calling thread can still see it.
                Thread.currentThread().interrupt();
                for (final Future<DeviceModel> f : futures) {
                    f.cancel(false);
                }
                executor.shutdown();
                return new DiscoveryManagerResult(validatedDeviceModelList, false);
            } catch (final ExecutionException ex) {
                LOGGER.error("Execution Exception", ex);
                // The failed task's future is dropped so the loop can still end; its device gets
                // no end event.
                if (null != future) {
                    futures.remove(future);
                }
            }
        }
        executor.shutdown();
        // Success is true whenever the loop drains without a cancel, even if some tasks failed or
        // returned null.
        return new DiscoveryManagerResult(validatedDeviceModelList, true);
    }

    @Override
    public void cancel() {
        // Sets the shared flag, so every other holder of the same AtomicBoolean sees the cancel
        // too.
        canceled.set(true);
    }
}
