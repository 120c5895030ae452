/*
 * Handles interface views for one device on a private executor that the constructor builds and
 * hands to the superclass. Timer requests are kept in a lock-guarded list and started or stopped
 * here, while other requests go to the superclass. Each start adds a timer without stopping
 * earlier ones, so several can run until a stop request or cancelAllCommands empties the list. The
 * state getters copy interface state out of the model into a bean and release it afterwards.
 */
package com.melritix.lanet.client.core.netflow.controller;

import com.melritix.commons.concurrent.SequentialNameThreadFactory;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.command.NFCommand;
import com.melritix.lanet.client.core.netflow.command.NFCommandId;
import com.melritix.lanet.client.core.netflow.command.factory.NFCommandFactory;
import com.melritix.lanet.client.core.netflow.event.NFInterfaceStateBean;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.client.core.netflow.model.inter.NFInterfaceState;
import com.melritix.lanet.client.core.netflow.request.inter.NFInterfaceParams;
import com.melritix.lanet.client.ui.netflow.util.NFViewUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.AggregatorBitRateAggregationType;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.util.pubsub.Command;
import com.melritix.lanet.remote.netflow.request.NFRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.concurrent.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFInterfaceController extends NFControllerImpl<NFModel> {
    @GuardedBy("lock")
    private final List<Command<?>> timerCommands = new ArrayList<>();
    /**
     * The monitor for timerCommands; it is held only while the list is changed or copied, never
     * while a timer runs or is cancelled.
     */
    private final Object lock = new Object();
    private static final Logger LOGGER = LogManager.getLogger();

    public NFInterfaceController(DeviceSerial deviceSerial, NFModel model,
            NFCommandFactory<? extends NFController, NFModel, NFRequest> commandFactory) {
        super(deviceSerial, model, commandFactory);

        // Thread names carry the class name and the device serial, so this pool's threads can be
        // told apart from those of other devices.
        String baseThreadName = getClass().getSimpleName() + " Executor (" + deviceSerial.getSerialString() + ")";
        SequentialNameThreadFactory threadFactory = new SequentialNameThreadFactory(baseThreadName);
        // No core threads, an unbounded maximum and a SynchronousQueue mean each task is handed
        // straight to an idle thread or gets a new one, so tasks never wait in a queue. A
        // keep-alive of zero lets idle threads end as soon as they finish.
        ExecutorService executorService = new ThreadPoolExecutor(
                0,
                Integer.MAX_VALUE,
                0L,
                TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(),
                threadFactory
                );
        setExecutorService(executorService);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Void executeSync(NFRequest request) {
        if (NFViewUtils.isTimerRequest(request)) {
            processTimerRequest(request);
        } else {
            super.executeSync(request);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public NFCommandId executeAsync(NFRequest request) {
        if (NFViewUtils.isTimerRequest(request)) {
            processTimerRequest(request);
            return new NFCommandId(UUID.randomUUID(), request.getType());
        }
        return super.executeAsync(request);
    }

    @Override
    public void cancelAllCommands() {
        super.cancelAllCommands();
        stopTimers();
    }

    private void stopTimers() {
        LOGGER.info("Stopping all interface timers");
        List<Command<?>> copiedCommands = new ArrayList<>();

        // The list is copied and emptied under the lock, but the timers are cancelled outside it,
        // so cancel() runs without holding the lock. A timer added after the copy is not stopped
        // by this call.
        synchronized (lock) {
            copiedCommands.addAll(timerCommands);
            timerCommands.clear();
        }

        for (Command<?> timerCommand : copiedCommands) {
            timerCommand.cancel();
        }
    }

    @SuppressWarnings("unchecked")
    private void processTimerRequest(NFRequest request) {
        NFCommands commandType = request.getType();
        switch (commandType) {
        case INTERFACE_START_TIMER:
            // Registered under the lock but executed outside it. Earlier timers keep running
            // alongside it.
            NFCommand timerCommand = getInstance(getModel(), request);
            synchronized (lock) {
                timerCommands.add(timerCommand);
            }
            timerCommand.execute();
            break;
        case INTERFACE_STOP_TIMER:
            stopTimers();
            break;
        default:
            break;
        }
    }

    /**
     * Each getInterfaceStateCopy is paired with releaseInterfaceState once the needed fields are
     * read; keep this pairing when adding reads.
     */
    public NFInterfaceStateBean getInterfaceState(String interfaceName) {
        ValidationUtils.checkNull(interfaceName);
        NFModel model = getModel();
        NFInterfaceState interfaceState = model.getInterfaceStateCopy(getDeviceSerial(), interfaceName);

        NFInterfaceStateBean bean = new NFInterfaceStateBean();
        bean.setPollingPaused(interfaceState.isPollingPaused());
        bean.setAggregateType(interfaceState.getCurrentAggregationType());

        model.releaseInterfaceState();
        return bean;
    }

    public NFInterfaceStateBean getInterfaceState(NFInterfaceParams params) {
        ValidationUtils.checkNull(params);
        NFModel model = getModel();
        String interfaceName = params.getInterfaceName();
        NFInterfaceState stateModel = model.getInterfaceStateCopy(getDeviceSerial(), interfaceName);

        NFFlowInterface direction = params.getFilterDirection();
        // The other overload takes and releases its own copy, so the state is copied twice here.
        // The polling flag and aggregation type come from that copy, and the top-N lists come from
        // stateModel.
        NFInterfaceStateBean bean = getInterfaceState(interfaceName);
        AggregatorBitRateAggregationType aggregateType = stateModel.getCurrentAggregationType();
        // Both top-N lists use this copy's aggregation type and the filter direction from params;
        // the selected list holds the unmarked top-N keys.
        bean.setTopNKeys(stateModel.getTopNKeys(aggregateType, direction));
        bean.setSelectedTopNKeys(stateModel.getUnmarkedTopN(aggregateType, direction));

        model.releaseInterfaceState();
        return bean;
    }
}
