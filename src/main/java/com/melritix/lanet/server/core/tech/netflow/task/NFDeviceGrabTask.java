/*
 * Cancellable task that, when called, builds an NFDeviceTask from the grab request's device
 * parameters, flow settings, display filters, interface maps and poll settings, then runs it on
 * the calling thread and returns its result. A cancel can come from another thread before or
 * during the run. A volatile flag and a volatile reference to the inner task make sure the cancel
 * reaches that task whichever side runs first.
 */
package com.melritix.lanet.server.core.tech.netflow.task;

import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.netflow.NFPollIntervals;
import com.melritix.lanet.commons.remote.netflow.request.DeviceInfoRequestParameters;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.remote.netflow.dto.device.NFDeviceTaskReturn;
import com.melritix.lanet.remote.netflow.request.NFGrabRequest;
import com.melritix.lanet.server.core.node.services.NFServerServices;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFDeviceGrabTask implements Cancellable<NFDeviceTaskReturn> {

    private static final Logger LOGGER = LogManager.getLogger();
    private final NFGrabRequest request;
    private final ResolvedNFDisplayFilter displayFilter;
    private final ResolvedNFDisplayFilter resolvedFlexSearchFilter;
    private final InterfaceInfoMap allInterfaceInfoMap;
    private final InterfaceInfoMap selectedInterfaceInfoMap;
    private final NFPollIntervals pollIntervalType;
    private final long pollInterval;
    private final NFServerServices serverServices;
    /**
     * Null until executeNetflowQuery creates the inner task. cancel reads it from another thread,
     * so it must be volatile.
     */
    private volatile NFDeviceTask nfDeviceTask;
    /**
     * Set once by cancel and never cleared, so a later call still cancels the new inner task
     * straight away.
     */
    private volatile boolean cancelled;

    /**
     * Only request, displayFilter and serverServices are checked here. The flex search filter,
     * both interface maps and the poll interval type are passed unchecked to NFDeviceTask.
     */
    public NFDeviceGrabTask(NFGrabRequest request, ResolvedNFDisplayFilter displayFilter, ResolvedNFDisplayFilter resolvedFlexSearchFilter, long pollInterval,
            InterfaceInfoMap allInterfaceInfoMap, InterfaceInfoMap selectedInterfaceInfoMap, NFPollIntervals pollIntervalType, NFServerServices serverServices) {
        ValidationUtils.checkNull(request);
        ValidationUtils.checkNull(displayFilter);
        ValidationUtils.checkNull(serverServices);
        this.request = request;
        this.displayFilter = displayFilter;
        this.resolvedFlexSearchFilter = resolvedFlexSearchFilter;
        this.pollInterval = pollInterval;
        this.pollIntervalType = pollIntervalType;
        this.allInterfaceInfoMap = allInterfaceInfoMap;
        this.selectedInterfaceInfoMap = selectedInterfaceInfoMap;

        this.serverServices = serverServices;
    }

    @Override
    public void cancel() {
        // A cancel that arrives before the inner task has been created is remembered and passed
        // on to the task once it is created.
        cancelled = true;
        // The field is read into a local once, so the null check and the cancel call act on the
        // same task. This read comes after the flag write, and creation writes the reference
        // before it reads the flag. Under volatile ordering at least one side sees the other, so
        // the task is cancelled at least once and possibly twice.
        NFDeviceTask task = nfDeviceTask;
        if (task != null) {
            task.cancel();
        }
    }

    @Override
    public NFDeviceTaskReturn call() throws Exception {
        return executeGrab();
    }

    /**
     * The request's query time serves as the current time for the inner task. Each call builds a
     * new NFDeviceTask and replaces the reference, so cancel reaches only the most recent one.
     */
    public NFDeviceTaskReturn executeGrab() {
        long queryTime = request.getQueryTime();
        NFDeviceTaskReturn netflowTaskReturn = executeNetflowQuery(queryTime, allInterfaceInfoMap, selectedInterfaceInfoMap);
        return netflowTaskReturn;
    }

    private NFDeviceTaskReturn executeNetflowQuery(long currentTime, InterfaceInfoMap allInterfaceInfoMap, InterfaceInfoMap selectedInterfaceInfoMap) {
        DeviceInfoRequestParameters params = request.getDeviceInfoRequestParameters();
        LOGGER.debug("setting up nfDeviceTask {}", params::getDeviceSystemName);
        // Assigning the field before the flag check below is what closes the race with cancel().
        // Reversing the two steps could lose a cancel that arrives between them.
        nfDeviceTask = new NFDeviceTask(currentTime, pollInterval, pollIntervalType, params.getDeviceSerial(), params.getDeviceSystemName(), displayFilter,
                resolvedFlexSearchFilter, allInterfaceInfoMap, selectedInterfaceInfoMap, request.getFlowTechnologyTypes(),
                request.getNFlowSetValue().getNFlowSetType(), request.getNFlowSetValue().getNFlows(), serverServices);
        if (cancelled) {
            nfDeviceTask.cancel();
        }
        // Runs synchronously, so this task finishes only when the inner task's call returns.
        NFDeviceTaskReturn taskReturn = nfDeviceTask.call();

        return taskReturn;
    }

}
