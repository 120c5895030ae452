/*
 * Turns REST requests into telemetry events and delivers them to listeners off the request thread.
 * processWebRequest builds the event on the caller's thread and submits dispatch to a serializing
 * executor backed by a single thread, so listeners receive events in submission order. A shutdown
 * synchronizer brackets each submission, which lets shutdown refuse new requests. Shutdown then
 * drains queued work for up to 15 seconds, clears the listeners and waits on the synchronizer.
 */
package com.melritix.lanet.server.telemetry;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.lanet.server.telemetry.pojos.TelemetryRestRequestData;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.container.ContainerRequestContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TelemetryRestApiRequestStreamer implements TelemetryStreamer {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final int MAX_SHUTDOWN_TIME_SECONDS = 15;

    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    private final SerializingExecutor executor;
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();
    /**
     * Copy-on-write so the executor thread can iterate listeners while add or remove run on other
     * threads.
     */
    private final List<StreamListener> streamListeners = new CopyOnWriteArrayList<>();

    public TelemetryRestApiRequestStreamer() {
        this.executor = new SerializingExecutor("TelemetryRestApiRequestStreamer", executorService);
    }

    public void processWebRequest(String username, ContainerRequestContext requestContext) {
        // When acquire fails, the request is rejected with an exception rather than submitted to a
        // stopping executor.
        if (! shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("REST API Request Streamer is closed");
        }
        try {
            // The request context is read on the calling thread, before filter() returns.
            TelemetryEvent<TelemetryRestRequestData> telemetryEvent = parse(username, requestContext);
            executor.execute( () -> {
                dispatch( telemetryEvent );
            } );
        }
        finally {
            // Released in finally so a failure in parse or execute does not leave the acquisition
            // held.
            shutdownSynchronizer.release();
        }
    }

    /**
     * Builds a requestToNx event holding the HTTP method and the request path relative to the
     * application base URI.
     */
    private TelemetryEvent<TelemetryRestRequestData> parse(String username, ContainerRequestContext requestContext) {
        TelemetryRestRequestData telemetryRestRequestData = new TelemetryRestRequestData();
        telemetryRestRequestData.setUserName("");
        telemetryRestRequestData.setReqMethod(requestContext.getMethod());
        telemetryRestRequestData.setUri(requestContext.getUriInfo().getPath());
        TelemetryEvent<TelemetryRestRequestData> telemetryEvent = new TelemetryEvent<>("requestToNx",telemetryRestRequestData);
        return telemetryEvent;
    }

    private void dispatch(TelemetryEvent<?> telemetryEvent) {
        streamListeners.forEach( streamListener -> streamListener.addEvent(telemetryEvent) );
    }

    @Override
    public void addListener(StreamListener loggingStreamListener) {
        checkNull(loggingStreamListener);
        streamListeners.add(loggingStreamListener);
    }

    @Override
    public void removeListener(StreamListener loggingStreamListener) {
        checkNull(loggingStreamListener);
        streamListeners.remove(loggingStreamListener);
    }

    public void shutdown() {
        // Only a call for which shutdown returns true runs the teardown: the serializing wrapper
        // first, then the thread pool, then a wait of up to MAX_SHUTDOWN_TIME_SECONDS before
        // listeners are cleared.
        if (shutdownSynchronizer.shutdown()) {
            executor.shutdown();
            executorService.shutdown();
            try {
                executorService.awaitTermination(MAX_SHUTDOWN_TIME_SECONDS, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                LOGGER.warn("Unable to finish termination of tasks", e);
            }
            streamListeners.clear();
            shutdownSynchronizer.waitForShutdown();
        }
    }

}
