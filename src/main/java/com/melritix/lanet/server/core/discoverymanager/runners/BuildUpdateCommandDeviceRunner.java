/*
 * Runs a list of ProcessTask jobs on a five-thread pool and gathers the DeviceModel each one
 * returns into a DiscoveryManagerResult. call() first copies the tasks, then submits them through
 * an ExecutorCompletionService so that results are taken in the order they finish. cancel() only
 * sets a flag, which call() checks before each submit and each poll; on a cancel it drops the
 * pending futures and returns the devices gathered so far, marked incomplete.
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
 * Runs the given process tasks on a fixed pool and collects the resulting
 * DeviceModel list.
 */
public class BuildUpdateCommandDeviceRunner implements Cancellable<DiscoveryManagerResult> {

    private static final Logger LOGGER = LogManager.getLogger();
    private final List<ProcessTask<DeviceModel>> processTasks;
    private final AtomicBoolean canceled = new AtomicBoolean(false);
    private final List<DeviceModel> identifiedDeviceModelList = new ArrayList<>();
    private final CompletionService<DeviceModel> executorCompletionService;
    private final ExecutorService executor = ThreadManagement.createFixedExecutorService(5, "ProcessDeviceRunnerTask");

    public BuildUpdateCommandDeviceRunner(List<ProcessTask<DeviceModel>> processTasks) {

        ValidationUtils.checkNull(processTasks);

        this.processTasks = processTasks;
        // Wrapping the pool lets call() take whichever task finishes next with poll, instead of
        // waiting on the futures in submission order.
        this.executorCompletionService = new ExecutorCompletionService<>(executor);
    }

    @Override
    public DiscoveryManagerResult call() {
        final List<ProcessTask<DeviceModel>> solvers = new ArrayList<>();
        // Copying stops at the first cancel it sees, so the later tasks are left out.
        for (ProcessTask<DeviceModel> processTask : this.processTasks) {
            if (canceled.get()) {
                break;
            }
            solvers.add(processTask);
        }

        Set<Future<DeviceModel>> futures = new HashSet<>();

        for (final ProcessTask<DeviceModel> solver : solvers) {
            if (canceled.get()) {
                for (Future<DeviceModel> cancelFuture : futures) {
                    // Passing false lets tasks that are already running finish; only tasks not yet
                    // started are dropped.
                    cancelFuture.cancel(false);
                }
                executor.shutdown();
                return new DiscoveryManagerResult(identifiedDeviceModelList, false);
            }
            Future<DeviceModel> result = this.executorCompletionService.submit(solver);
            futures.add(result);
        }

        // Each finished or failed future is removed from the set, so the loop ends once every
        // submitted task is accounted for, or earlier on a cancel.
        while (futures.size() > 0) {
            Future<DeviceModel> future = null;
            try {
                if (!canceled.get()) {
                    // After 60 seconds with nothing done, poll returns null and the loop polls
                    // again, so a slow task delays the result but does not end the wait.
                    future = this.executorCompletionService.poll(60, TimeUnit.SECONDS);
                    if (future != null) {

                        DeviceModel deviceModel = future.get();
                        futures.remove(future);
                        identifiedDeviceModelList.add(deviceModel);
                    }
                } else {

                    for (Future<DeviceModel> cancelFuture : futures) {
                        cancelFuture.cancel(false);
                    }
                    executor.shutdown();
                    return new DiscoveryManagerResult(identifiedDeviceModelList, false);
                }
            } catch (InterruptedException ex) {
                LOGGER.warn("Process Interrupted", ex);
                Thread.currentThread().interrupt();
                // Setting the flag sends the next pass into the cancel branch, which returns a
                // result marked incomplete.
                canceled.set(true);
                if (future != null) {
                    futures.remove(future);
                }
            } catch (ExecutionException ex) {
                LOGGER.error("Execution Exception", ex);
                // A task that threw is logged and dropped; its device is missing from the list,
                // yet the run can still end marked complete.
                if (future != null) {
                    futures.remove(future);
                }
            }
        }
        executor.shutdown();
        return new DiscoveryManagerResult(identifiedDeviceModelList, true);
    }

    @Override
    public void cancel() {
        this.canceled.set(true);
    }
}
