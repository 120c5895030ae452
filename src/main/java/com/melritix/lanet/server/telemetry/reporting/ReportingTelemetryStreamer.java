/*
 * Turns report execution queue events into telemetry events and fans them out to registered stream
 * listeners. The constructor subscribes an inner listener to ReportExecutionManager. Each queue
 * event is handed to a single-thread executor, parsed there into a "reporting" TelemetryEvent and
 * passed to every current stream listener. ShutdownSynchronizer guards event submission against
 * shutdown, and shutdown unsubscribes, drains the executor for up to fifteen seconds and drops all
 * stream listeners.
 */
package com.melritix.lanet.server.telemetry.reporting;

import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.lanet.server.core.reporting.ReportExecutionManager;
import com.melritix.lanet.server.core.reporting.ReportExecutionQueueEntryEvent;
import com.melritix.lanet.server.core.reporting.ReportExecutionQueueListener;
import com.melritix.lanet.server.rest.reports.ReportFactory;
import com.melritix.lanet.server.telemetry.TelemetryEvent;
import com.melritix.lanet.server.telemetry.TelemetryStreamer;
import com.melritix.lanet.server.telemetry.reporting.parsers.ReportExecutionQueueEntryParser;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.melritix.commons.util.ValidationUtils.checkNull;

public class ReportingTelemetryStreamer implements TelemetryStreamer {
    private final static Logger LOGGER = LogManager.getLogger();

    private final static int MAX_SHUTDOWN_TIME_SECONDS = 15;

    private final ReportFactory reportFactory;
    private final ReportExecutionManager reportExecutionManager;

    private final ReportQueueTelemetryListener listener;

    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    private final SerializingExecutor executor;
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();
    /**
     * Copy-on-write, so stream listeners can be added or removed from other threads while the
     * worker iterates; each forEach sees a snapshot.
     */
    private final List<StreamListener> streamListeners = new CopyOnWriteArrayList<>();

    public ReportingTelemetryStreamer(ReportExecutionManager reportExecutionManager, ReportFactory reportFactory) {
        checkNull(reportExecutionManager);
        checkNull(reportFactory);
        this.executor = new SerializingExecutor("ReportingTelemetryStreamer", this.executorService);
        // reportFactory must be assigned before the listener is created, because the listener's
        // parser field initializer reads it. Reordering these lines would hand null to the parser.
        this.reportFactory = reportFactory;
        listener = new ReportQueueTelemetryListener();
        this.reportExecutionManager = reportExecutionManager;
        // The subscription happens in the constructor, so events can be processed before any
        // stream listener is added; such events are parsed and delivered to nobody.
        this.reportExecutionManager.addQueueListener(listener);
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
        // The body runs only when shutdown() returns true. The queue listener is removed first so
        // that no new events are submitted while the executors stop.
        if (shutdownSynchronizer.shutdown()) {
            reportExecutionManager.removeQueueListener(listener);
            executor.shutdown();
            executorService.shutdown();
            try {
                // Waits at most fifteen seconds for queued tasks. Nothing here cancels tasks still
                // running after that, and the listener list is cleared either way.
                executorService.awaitTermination(MAX_SHUTDOWN_TIME_SECONDS, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                LOGGER.warn("Unable to finish termination of tasks", e);
            }
            streamListeners.clear();
            shutdownSynchronizer.waitForShutdown();
        }
    }

    private class ReportQueueTelemetryListener implements ReportExecutionQueueListener {
        private final ReportExecutionQueueEntryParser parser = new ReportExecutionQueueEntryParser(reportFactory);

        @Override
        public void queueEvent(ReportExecutionQueueEntryEvent event) {
            // A failed acquire means shutdown has begun, so the event source gets an
            // IllegalStateException instead of a queued task.
            if (!shutdownSynchronizer.acquire()) {
                throw new IllegalStateException("Reporting Streamer is closed");
            }

            try {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // An exception from parsing or from a stream listener ends only this task.
                        // Because forEach stops at the listener that throws, any listeners after
                        // it miss that event.
                        try {
                            TelemetryEvent<ReportQueueTelemetryData> telemetryEvent = parse(event);
                            streamListeners.forEach(listener -> listener.addEvent(telemetryEvent));
                        } catch (Exception e) {
                            LOGGER.error("Unable to parse provided event " + event);
                        }
                    }
                });
            } finally {
                // Released in finally so that a failing execute call cannot leave the synchronizer
                // held.
                shutdownSynchronizer.release();
            }
        }

        private TelemetryEvent<ReportQueueTelemetryData> parse(ReportExecutionQueueEntryEvent queueEvent) {
            checkNull(queueEvent);
            ReportQueueTelemetryData info = parser.parse(queueEvent);
            return new TelemetryEvent<>("reporting", info);
        }
    }
}
