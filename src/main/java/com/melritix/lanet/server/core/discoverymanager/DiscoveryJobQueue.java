package com.melritix.lanet.server.core.discoverymanager;

import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.discovery.DiscoveryManagerResult;

import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
* Runs discovery requests one at a time on a single thread queue - uses runDiscoveryJob method
* to safely put discovery requests in queue
*/
class DiscoveryJobQueue {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * One worker plus this capacity of 10 allows one running job and ten waiting. An eleventh
     * submit is rejected with RejectedExecutionException.
     */
    private final BlockingQueue<Runnable> discoveryJobQueue = new ArrayBlockingQueue<>(10);
    private final ExecutorService discoveryJobExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, discoveryJobQueue);
    private final ConcurrentHashMap<UUID, Cancellable<?>> requestCancellableMap = new ConcurrentHashMap<>();

    public DiscoveryJobQueue() {

    }

    /**
     * Put a callable that returns a DiscoveryManagerResult in the queue and wait for it to be done so that there will
     * only be one discovery request running at a time.
     * @param requestId the id of the request that is processing
     * @param runner the callable that is being executed
     * @return discovery manager result
     */
    public DiscoveryManagerResult runDiscoveryJob(
            UUID requestId,
            Cancellable<DiscoveryManagerResult> runner) {

        ValidationUtils.checkAllNull(requestId, runner);
        DiscoveryManagerResult discoveryManagerResult = null;

        try {
            // add to cancellable map and put in the queue
            // we will wait until the discovery runner is completed
            addCancellable(runner, requestId);
            Future<DiscoveryManagerResult> future = discoveryJobExecutor.submit(runner);

            // empty result in case waiting for the job fails
            discoveryManagerResult = new DiscoveryManagerResult(new ArrayList<>(), new ArrayList<>(), false);
            discoveryManagerResult = future.get();
        }
        catch (RejectedExecutionException ex) {
            // if the executor is shutdown, we can simply ignore this exception
        }
        catch (InterruptedException | ExecutionException ex) {
            // For any other exception, log them
            LOGGER.error("", ex);
        }

        // for any completion reason, we will remove from cancelable map
        removeCancellable("Discovery job completed", requestId);

        return discoveryManagerResult;
    }

    private void addCancellable(Cancellable<?> cancellable, UUID requestId) {
        // if the request id is already registered, cancel the old request
        // and replace it with the new one
        if (requestCancellableMap.containsKey(requestId)) {
            LOGGER.debug("THIS SHOULD NOT HAPPEN... NEED TO LOOK INTO WHY IF IT DOES");
            removeCancellable("add", requestId);
        }

        LOGGER.debug("adding request: {}", cancellable);
        requestCancellableMap.put(requestId, cancellable);
    }

    private void removeCancellable(String reason, UUID requestId) {
        // Removing before cancelling means a completion and a concurrent cancel never both cancel
        // the same runner.
        Cancellable<?> cancellable = requestCancellableMap.remove(requestId);
        // the cancellable may be null if it was
        // already removed on another thread
        if (cancellable != null) {
            LOGGER.debug("CANCELLING from {}: {}", reason, cancellable);
            cancellable.cancel();
        }
    }

    /**
     * cancel all existing requests
     * @param reason the reason for the cancellation
     */
    public void cancelRequests(String reason) {
        // The key set is a live view. ConcurrentHashMap iteration tolerates the removals made
        // inside the loop.
        Set<UUID> keySet = requestCancellableMap.keySet();
        for(UUID requestId : keySet) {
            removeCancellable(reason, requestId);
        }
    }

    public void cancelRequest(UUID requestId) {
        LOGGER.debug("cancel request {}", requestId);
        removeCancellable("cancel", requestId);
    }

    /**
     * Initiates a shutdown of the discovery job executor if no discovery request is waiting in the queue
     */
    public void shutDown() {
        // When jobs are waiting this call does nothing and the executor keeps running. shutdown()
        // lets the current job finish.
        if (discoveryJobQueue.size() <= 0) {
            discoveryJobExecutor.shutdown();
        }
    }
}
