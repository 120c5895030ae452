/*
 * Runs a list of ProcessTask jobs on a five-thread pool and gathers every result into a
 * DiscoveryManagerResult. call() first copies the tasks, submits them through a completion
 * service, then takes results as they finish, waiting up to 60 seconds per poll so the cancel flag
 * is rechecked. cancel() only sets that flag, which belongs to this runner alone. When call() sees
 * it, it cancels pending futures without interrupting running ones and returns the partial list
 * marked as unfinished.
 */
package com.melritix.lanet.server.core.discoverymanager.runners;

import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.discovery.DiscoveryManagerResult;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.server.core.discoverymanager.runners.task.ProcessTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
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
 * UpdateDeviceRunner handles the processing and any subsequent steps which need to be taken after the initial device information has been retrieved
 */
public class UpdateDeviceRunner implements Cancellable<DiscoveryManagerResult> {

    private final static Logger LOGGER = LogManager.getLogger();

    private final List<ProcessTask<DeviceModel>> processTasks;
    /**
     * Private to this runner, unlike ValidateDeviceRunner, whose flag is supplied by the caller.
     */
    private final AtomicBoolean canceled = new AtomicBoolean(false);
    private final List<DeviceModel> identifiedDeviceModelList = new ArrayList<>();
    private final CompletionService<DeviceModel> executorCompletionService;
    /**
     * Each runner makes its own pool and shuts it down on every return from call(), so an instance
     * serves one call().
     */
    private final ExecutorService executor = ThreadManagement.createFixedExecutorService(5, "ProcessDeviceRunnerTask");

    public UpdateDeviceRunner(final List<ProcessTask<DeviceModel>> processTasks) {
        ValidationUtils.checkNull(processTasks);

        this.processTasks = processTasks;
        this.executorCompletionService = new ExecutorCompletionService<>(executor);
    }

    @Override
    public DiscoveryManagerResult call() {
        final List<ProcessTask<DeviceModel>> solvers = new ArrayList<>();

        // Copying stops at a cancel, so tasks after that point are never submitted.
        for (final ProcessTask<DeviceModel> processTask : processTasks) {
            if (canceled.get()) {
                break;
            }
            solvers.add(processTask);
        }

        final Set<Future<DeviceModel>> futures = new HashSet<>();
        for (final ProcessTask<DeviceModel> solver : solvers) {
            if (canceled.get()) {
                for (final Future<DeviceModel> f : futures) {
                    // false lets tasks that are already running finish; only those still queued
                    // are stopped.
                    f.cancel(false);
                }
                executor.shutdown();
                return new DiscoveryManagerResult(identifiedDeviceModelList, false);
            }

            futures.add(executorCompletionService.submit(solver));
        }

        Future<DeviceModel> future = null;
        // An empty task list skips this loop and reports success with an empty device list.
        while (0 < futures.size()) {
            try {
                if (!canceled.get()) {
                    // A null poll after 60 seconds just loops again, which is how a cancel is
                    // noticed while tasks run long.
                    future = executorCompletionService.poll(60, TimeUnit.SECONDS);
                    if (null != future) {
                        final DeviceModel deviceModel = future.get();
                        futures.remove(future);
                        // Each completed result is added exactly as the task returned it.
                        identifiedDeviceModelList.add(deviceModel);
                    }
                } else {
                    for (final Future<DeviceModel> f : futures) {
                        f.cancel(false);
                    }
                    executor.shutdown();
                    return new DiscoveryManagerResult(identifiedDeviceModelList, false);
                }
            } catch (final InterruptedException ex) {
                LOGGER.warn("Process Interrupted", ex);
                // future here is the last one polled and may already have been removed; removing
                // it again changes nothing.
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
                return new DiscoveryManagerResult(identifiedDeviceModelList, false);
            } catch (final ExecutionException ex) {
                LOGGER.error("Execution Exception", ex);
                // A failed task is dropped and the loop goes on, so one failure does not end the
                // run; that task simply has no entry in the result.
                if (null != future) {
                    futures.remove(future);
                }
            }
        }
        executor.shutdown();
        // Reached only when every future was collected or dropped without a cancel, so success is
        // true even if some tasks failed.
        return new DiscoveryManagerResult(identifiedDeviceModelList, true);
    }

    @Override
    public void cancel() {
        canceled.set(true);
    }
}
