/*
 * Runs one poll of flow data for a single device interface, direction and aggregation type, and
 * keeps the client cache and its listeners up to date. The constructor fixes the aggregation type
 * from the interface state, creates the cache for that key if needed and stamps the type on the
 * request. Each run sends the unmarked top-N keys with the grab request, stores the reply in the
 * cache under its end time, records the returned keys as top-N and notifies model subscribers with
 * the new and expired data. As a RunnableFuture it can be run repeatedly by a scheduler, with
 * volatile flags tracking its state.
 */
package com.melritix.lanet.client.core.netflow.command.inter;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFInterfaceController;
import com.melritix.lanet.client.core.netflow.event.NFInterfaceEvent;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.client.core.netflow.model.cache.NFCacheTypeKey;
import com.melritix.lanet.client.core.netflow.model.cache.NFCacheValue;
import com.melritix.lanet.client.core.netflow.model.cache.NFInterfaceCacheKey;
import com.melritix.lanet.client.core.netflow.model.cache.NFInterfaceCacheValue;
import com.melritix.lanet.client.core.netflow.model.inter.NFInterfaceCacheModel;
import com.melritix.lanet.client.core.netflow.model.inter.NFInterfaceState;
import com.melritix.lanet.client.ui.netflow.event.NFStatusBarEvent;
import com.melritix.lanet.client.ui.netflow.event.NFViewEvents;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.AggregatorBitRateAggregationType;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;
import com.melritix.lanet.commons.core.netflow.NetFlowSource;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.netflow.util.NFUtils;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.remote.netflow.dto.inter.NFInterfaceBean;
import com.melritix.lanet.commons.remote.netflow.dto.inter.NFInterfaceTaskReturn;
import com.melritix.lanet.remote.netflow.request.NFRequest;
import com.melritix.lanet.remote.netflow.request.inter.NFInterfaceGrabRequest;
import com.melritix.lanet.remote.netflow.result.inter.NFInterfaceGrabResult;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.remote.service.NFServiceAsync;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFInterfaceQueryCommand extends NFInterfaceCommand<NFInterfaceGrabRequest> implements
        RunnableFuture<Void> {

    private static final Logger LOGGER = LogManager.getLogger();
    private final NFModel model;
    private final NFInterfaceCacheModel cacheModel;
    private final NFCacheTypeKey cacheTypeKey;
    private final AggregatorBitRateAggregationType aggregateType;
    /**
     * These flags are volatile because run, cancel and get may be called from different threads;
     * run resets them at the start of each execution so the same instance can run again on every
     * poll.
     */
    private volatile boolean isCanceled = false;
    private volatile boolean isDone = false;
    private volatile boolean isRunning = false;
    private final NFFlowInterface direction;
    private final NFInterfaceState interfaceState;

    public NFInterfaceQueryCommand(
            final NFInterfaceController controller,
            final NFModel model,
            final NFInterfaceGrabRequest request,
            final NFService nfService,
            final NFServiceAsync nfServiceAsync) {
        super(controller, model, request, nfService, nfServiceAsync);

        ValidationUtils.checkNull(controller);
        ValidationUtils.checkNull(model);
        ValidationUtils.checkNull(request);

        this.model = getModel();

        final DeviceSerial serial = controller.getDeviceSerial();
        String interfaceName = request.getInterfaceName();

        direction = request.getFilterDirection();
        // The aggregation type is read once here, so this instance keeps querying and caching
        // under that type even if the interface state changes later.
        interfaceState = this.model.getInterfaceState(controller.getDeviceSerial(), request.getInterfaceName());
        aggregateType = interfaceState.getCurrentAggregationType();
        cacheTypeKey = this.model.createInterfaceCacheTypeKey(serial, interfaceName, direction, aggregateType);
        // A cache is created only when none exists for this key, with an expiration time derived
        // from the device's poll interval; an existing cache and its entries are reused.
        if (!this.model.hasCache(cacheTypeKey)) {
            long pollInterval = this.model.getPollInterval(serial);
            this.model.createCache(cacheTypeKey, NFUtils.getExpirationTime(pollInterval));
        }
        cacheModel = this.model.getInterfaceCacheModel(cacheTypeKey);
        getRequest().setAggregateType(aggregateType);
    }

    @Override
    public void run() {
        isDone = false;
        isCanceled = false;
        isRunning = true;

        NFInterfaceGrabRequest request = getRequest();
        // Only the unmarked top-N keys for this type and direction are placed on the request.
        List<String> topNKeys = this.interfaceState.getUnmarkedTopN(aggregateType, direction);
        request.setTopNKeys(topNKeys);

        LOGGER.debug("request.isCurrentTimeRequest(): {}", () -> request.isCurrentTimeRequest());

        // For a current-time request the time is refreshed from the time service on every run
        // instead of keeping the value set when the command was built.
        if (request.isCurrentTimeRequest()) {
            request.setCurrentTimeRequest(getModel().getClientServices().getTimeService().getCurrentTimeMillis());
        }
        // getRemote returns null on any failure, and then the cache, top-N keys and subscribers
        // are left untouched for this poll.
        final NFInterfaceGrabResult result = getRemote(request);

        if (result != null) {

            final NFInterfaceTaskReturn taskReturn = result.getTaskReturn();

            if (taskReturn != null) {
                final List<NFInterfaceBean> beans = result.getBeans();
                // The cache must hold the value for the end time before updateModelSubscribers
                // looks it up by that same time.
                updateCache(result.getTaskReturn(), beans);
                // The keys derived from the returned beans become the stored top-N for this type
                // and direction, which the next run reads through getUnmarkedTopN.
                addTopNKeys(cacheModel.createKeys(beans));
                updateModelSubscribers(taskReturn.getEndTime());
            }
        }
        isDone = true;
        isRunning = false;
        model.releaseInterfaceState();
    }

    /**
     * One entry is stored per poll, keyed by the task's end time; an empty poll may reuse the
     * latest cached beans instead of its own list.
     */
    private void updateCache(final NFInterfaceTaskReturn taskReturn, final List<NFInterfaceBean> beans) {
        final NFInterfaceCacheKey key = new NFInterfaceCacheKey(taskReturn.getEndTime());
        if (shouldCopyLatestCacheValue(taskReturn)) {
            cacheModel.update(key, copyLatestCacheValue(taskReturn));
        } else {
            final NFInterfaceCacheValue value = new NFInterfaceCacheValue(taskReturn, beans);
            cacheModel.update(key, value);
        }
    }

    private boolean shouldCopyLatestCacheValue(final NFInterfaceTaskReturn taskReturn) {
        // All three must hold: no data available, a source other than the collector, and at least
        // one cached key. Example: totalDataAvailable 0 from a non-collector source with 3 cached
        // keys copies the previous beans; the same reply with an empty cache stores the empty
        // result.
        if (taskReturn.getTotalDataAvailable() == 0 && !NetFlowSource.COLLECTOR.equals(taskReturn.getNetFlowSource()) && model.getKeys(cacheTypeKey).size() > 0) {
            return true;
        }
        return false;
    }

    private NFInterfaceCacheValue copyLatestCacheValue(final NFInterfaceTaskReturn latestTaskReturn) {
        // Relies on the cache having an entry, which shouldCopyLatestCacheValue checks first; the
        // new task return is kept while the beans come from the previous value.
        NFInterfaceCacheValue previousValue = cacheModel.getLatestValue();
        return new NFInterfaceCacheValue(latestTaskReturn, previousValue.getBeans());
    }

    private void updateModelSubscribers(final long queryTime) {
        final NFInterfaceCacheKey cacheKey = new NFInterfaceCacheKey(queryTime);
        if (!cacheModel.hasValue(cacheKey)) {
            return;
        }
        final NFInterfaceCacheValue cachedValue = cacheModel.get(cacheKey);
        final NFInterfaceGrabRequest request = getRequest();
        final NFInterfaceEvent event = new NFInterfaceEvent(this, cachedValue.getTaskReturn(),
                cachedValue.getBeans(), request.getInterfaceName(),
                request.getFilterDirection(), request.getAggregateType());

        // Each value reported as expired for this cache is cast to the interface value type and
        // added to the event next to the current data.
        for (NFCacheValue expiredValue : model.getExpiredValues(cacheTypeKey)) {
            final NFInterfaceCacheValue expiredInterfaceValue = (NFInterfaceCacheValue) expiredValue;

            event.addExpiredData(
                    expiredInterfaceValue.getTaskReturn(),
                    expiredInterfaceValue.getBeans()
            );
        }

        getController().updateModelSubscribers(event);
        clearExpiredData();
    }

    private void addTopNKeys(List<String> topNKeys) {
        this.interfaceState.addTopNKeys(this.aggregateType, direction, topNKeys);
        LOGGER.debug("Storing polled datasets {}/{} topN Keys: ({}) {}", aggregateType, direction, topNKeys.size(), topNKeys);
    }

    private void clearExpiredData() {
        if (model.hasCache(cacheTypeKey)) {
            model.getExpiredValues(cacheTypeKey);
        }
    }

    private void fireStatusBarEvent(final String message) {
        // Null or empty messages send no status bar event.
        if (message != null && !"".equals(message)) {
            NFStatusBarEvent event = new NFStatusBarEvent(getClass(),
                    NFViewEvents.STATUS_BAR_MESSAGE,
                    message);
            getController().updateViewSubscribers(event);
        }
    }

    @Override
    public <E extends CommandResult> E getRemote(NFRequest request) {
        try {
            return super.getRemote(request);
        } catch (Exception e) {
            NFRequest stopTimerRequest = new NFRequest(this, NFCommands.INTERFACE_STOP_TIMER);
            getController().executeSync(stopTimerRequest);
            LOGGER.error("failed to make remote request", e);
            // Matching is by substring: a broker connection failure or an unauthenticated session
            // only shows a status bar message, while any other exception, including one with a
            // null message, cancels all commands on the controller.
            if (e.getMessage() != null) {
                if (e.getMessage().contains("Could not connect to broker")) {
                    fireStatusBarEvent("Unable to connect to the server.");
                    return null;
                } else if (e.getMessage().contains("UnauthenticatedException")) {
                    fireStatusBarEvent("No longer logged in.");
                    return null;
                }
            }
            LOGGER.info("Stopping all interface commands due to uncategorized JMS exception.", e.getCause());
            getController().cancelAllCommands();
            return null;
        }
    }

    @Override
    public boolean cancel(final boolean mayInterruptIfRunning) {
        isCanceled = true;
        // The inherited no-argument cancel is called only when interruption is allowed and a run
        // is in progress; in every case the command then reports cancelled and done and returns
        // true.
        if (mayInterruptIfRunning && isRunning && !isDone()) {
            cancel();
        }
        isRunning = false;
        isDone = true;
        return true;
    }

    @Override
    public boolean isCancelled() {
        return isCanceled;
    }

    @Override
    public boolean isDone() {
        return isDone;
    }

    @Override
    public Void get() throws InterruptedException, ExecutionException {
        // A command that has never started is run synchronously on the calling thread.
        if (!isRunning && !isCanceled && !isDone) {
            run();
        }
        // Otherwise the caller checks every 100 ms until the run finishes or the command is
        // cancelled; the result is always null.
        while (isRunning && !isCanceled && !isDone) {
            Thread.sleep(100);
        }
        return null;
    }

    @Override
    public Void get(final long timeout, final TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        throw new UnsupportedOperationException();
    }
}
