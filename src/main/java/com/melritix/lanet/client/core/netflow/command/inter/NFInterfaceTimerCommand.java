/*
 * Starts repeated polling for one interface: execute builds a grab request, wraps it in a single
 * NFInterfaceQueryCommand and schedules that task at a fixed rate on a single-task executor whose
 * threads are named after this class and the interface. The first run is aligned to the server's
 * clock but timed with the client's clock, and cancel shuts the executor down once.
 */
package com.melritix.lanet.client.core.netflow.command.inter;

import com.melritix.commons.concurrent.SequentialNameThreadFactory;
import com.melritix.lanet.client.core.netflow.controller.NFInterfaceController;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.client.core.netflow.request.inter.NFInterfaceTimerRequest;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.InterfaceFilterResolutionException;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.netflow.util.StrictSingleScheduledTaskExecutor;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.remote.netflow.request.inter.NFInterfaceGrabRequest;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.remote.service.NFServiceAsync;

import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFInterfaceTimerCommand extends NFInterfaceCommand<NFInterfaceTimerRequest> {

    private static final Logger LOGGER = LogManager.getLogger();
    private StrictSingleScheduledTaskExecutor scheduler;
    /**
     * Guards cancel so the executor is shut down only once, even if cancel is called repeatedly or
     * from several threads.
     */
    private AtomicBoolean isTerminated = new AtomicBoolean(false);

    public NFInterfaceTimerCommand(
            final NFInterfaceController controller,
            final NFModel model,
            final NFInterfaceTimerRequest request,
            final NFService nfService,
            final NFServiceAsync nfServiceAsync) {
        super(controller, model, request, nfService, nfServiceAsync);
        String baseThreadName = getClass().getSimpleName() + "-" + request.getInterfaceName();
        SequentialNameThreadFactory threadFactory = new SequentialNameThreadFactory(baseThreadName);
        this.scheduler = StrictSingleScheduledTaskExecutor.newInstance(threadFactory);
    }

    @Override
    public CommandResult execute() {
        NFInterfaceGrabRequest request = getGrabRequest();
        // Each poll asks for up to 50 top-N entries.
        request.setTopNCount(50);
        request.setCurrentTimeRequest(getModel().getClientServices().getTimeService().getCurrentTimeMillis());

        long pollInterval = getModel().getPollInterval(getController().getDeviceSerial());

        // One task instance is reused for every tick, so its cache key and aggregation type are
        // those in effect when the timer starts.
        NFInterfaceQueryCommand task = new NFInterfaceQueryCommand(getController(), getModel(), request,
                getNfService(), getNfServiceAsync());

        final long clientCurrentTime = System.currentTimeMillis();
        final long serverCurrentTime = getModel().getClientServices().getTimeService().getCurrentTimeMillis();

        // Converts the millisecond poll interval to whole seconds, e.g. 30000 ms gives 30.
        final int pollingIntervalInSeconds = Math.round(pollInterval / 1000);

        LOGGER.debug("clientCurrentTime: {}", () -> NFResources.getFormattedDateTime(new Date(clientCurrentTime)));
        LOGGER.debug("serverCurrentTime: {}", () -> NFResources.getFormattedDateTime(new Date(serverCurrentTime)));

        final Date adjustedServerDate = new Date(NFResources.getNiceIntervalTime(serverCurrentTime, pollingIntervalInSeconds));
        LOGGER.debug("adjustedServerDate: {}", () -> NFResources.getFormattedDateTime(adjustedServerDate));

        // The gap between the server time and its adjusted value is added to the client's own
        // clock, so the wait is the same even when the two clocks differ. Example: if the adjusted
        // server time is 3 s after the server time, the first run starts 3 s after the client's
        // current time.
        final Date adjustedStartDate = new Date(clientCurrentTime + (adjustedServerDate.getTime() - serverCurrentTime));
        LOGGER.debug(() -> "Timer Delay First Execution: " + NFResources.getFormattedDateTime(adjustedStartDate));
        scheduler.scheduleAtFixedRate(task, adjustedStartDate, pollInterval, TimeUnit.MILLISECONDS, true);

        return null;
    }

    private boolean shouldStartTimerOnNextPoll(long delay) {
        if (delay == 0) {
            return true;
        }
        return false;
    }

    private NFInterfaceGrabRequest getGrabRequest() throws InterfaceFilterResolutionException {

        final NFInterfaceTimerRequest request = getRequest();

        final NFInterfaceGrabRequest grabRequest = new NFInterfaceGrabRequest(getClass(),
                NFCommands.INTERFACE_GRAB_DATA, request.getSerial(),
                request.getInterfaceName(), request.getFilterDirection(),
                getModel().getClientServices().getTimeService().getCurrentTimeMillis());

        return grabRequest;
    }

    @Override
    public void cancel() {
        // compareAndSet lets only the first call shut down and drop the executor; later calls do
        // nothing.
        if (isTerminated.compareAndSet(false, true)) {
            scheduler.shutdownNow();
            scheduler = null;
        }
    }
}
