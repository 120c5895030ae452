/*
 * Runs as a Quartz job that ships telemetry. It takes its collaborators from the merged job data
 * map and writes sampled telemetry. It then has the telemetry logger feed its log to an inner
 * processor, with a line limit of 5000 and a byte limit of 10000000 per batch. Each batch is
 * wrapped in a JSON events array and POSTed, with up to three attempts when the server answers 429
 * or 503. When a scheduler is in the data map, high load can postpone the run, and a finished run
 * records the time of day as the last valid send time. Send failures go to the server log and back
 * into the telemetry logger as error events.
 */
package com.melritix.lanet.server.telemetry;

import com.melritix.lanet.server.telemetry.aws.HttpUtilsResponse;
import com.melritix.lanet.server.telemetry.logging.LogProcessor;
import com.melritix.lanet.server.telemetry.logging.TelemetryLogger;

import java.time.LocalTime;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class SendTelemetryJob implements Job {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * These keys name the job data map entries for the manager, HTTP client, logger and the
     * optional scheduler.
     */
    public static final String TELEMETRY_MANAGER = "Telemetry Manager";
    public static final String HTTP_CLIENT = "Telemetry Http Client";
    public static final String TELEMETRY_LOGGER = "Telemetry Logger";
    public static final String TELEMETRY_SCHEDULER = "Telemetry Scheduler";
    public static final int BATCH_LINE_LIMIT = 5000;
    public static final int BATCH_BYTE_LIMIT = 10000000;

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        // The merged map combines job and trigger data. The manager, client and logger are cast
        // without checks, so each is expected to be present with the right type.
        JobDataMap jobDataMap = context.getMergedJobDataMap();
        TelemetryManager telemetryManager = (TelemetryManager) jobDataMap.get(TELEMETRY_MANAGER);
        TelemetryHttpClient httpClient = (TelemetryHttpClient) jobDataMap.get(HTTP_CLIENT);
        TelemetryLogger telemetryLogger = (TelemetryLogger) jobDataMap.get(TELEMETRY_LOGGER);
        TelemetryCronScheduler telemetryScheduler = obtainScheduler(jobDataMap);
        // Without a scheduler entry the run is treated as unscheduled, so the load check is
        // skipped and no send time is recorded.
        boolean isScheduledExecution = telemetryScheduler != null;

        // On a busy system that is still inside the allowed delay window, the daily trigger is
        // moved later instead of sending now.
        if (isScheduledExecution && telemetryScheduler.shouldReschedule()) {
            telemetryScheduler.postponeSendOut();
            return;
        }

        TelemetryLogProcessor telemetryLogProcessor = new TelemetryLogProcessor(httpClient, telemetryLogger);

        telemetryManager.writeSampledTelemetry();
        telemetryLogger.processLog(BATCH_LINE_LIMIT, BATCH_BYTE_LIMIT, telemetryLogProcessor);

        // Recording the time only on scheduled runs keeps the scheduler's max-delay window
        // anchored to the last real scheduled send out.
        if (isScheduledExecution) {
            telemetryScheduler.setLastValidSendTime(LocalTime.now());
        }
    }

    /**
     * Returns null when the map has no scheduler entry, which marks the run as unscheduled.
     */
    private TelemetryCronScheduler obtainScheduler(JobDataMap jobDataMap) { 
        Object schedulerObj = jobDataMap.get(TELEMETRY_SCHEDULER);
        return schedulerObj == null ? null : (TelemetryCronScheduler) schedulerObj;
    }

    /**
     * Log processor that will handle processing of log messages.
     */
    private class TelemetryLogProcessor implements LogProcessor {
        private TelemetryHttpClient telemetryHttpClient;
        private TelemetryLogger telemetryLogger;

        TelemetryLogProcessor(TelemetryHttpClient telemetryHttpClient, TelemetryLogger telemetryLogger) {
            this.telemetryHttpClient = telemetryHttpClient;
            this.telemetryLogger = telemetryLogger;
        }

        @Override
        public void processLogBatch(List<String> logBatch) {
            // Once the thread is interrupted, the remaining batches are not sent.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            // Each line is inserted verbatim, so every line must already be a JSON value. For
            // example, lines a and b become {"events":[a,b]}.
            String jsonPayload = "{\"events\":[" + String.join(",", logBatch) + "]}";
            sendPayload(jsonPayload);
        }

        private void sendPayload(String jsonPayload) {
            // Up to three attempts. Only 429 and 503 cause a retry, after waits of 5 and then 10
            // seconds. A third such answer waits 15 seconds and then falls through to the final
            // error below.
            for (int i = 1; i <= 3; i++) {
                try {
                    HttpUtilsResponse telemetryResponse = telemetryHttpClient.executeRequest(jsonPayload);
                    int status = telemetryResponse.getStatusCode();
                    if (status == 200) {
                        LOGGER.info("Telemetry batch successfully sent.");
                        return;
                    } else if (status == 429 || status == 503) {
                        int delaySeconds = i * 5;
                        LOGGER.warn("Received error on telemetry send out " + telemetryResponse + ". Retrying in " +
                                delaySeconds + " seconds");
                        delay(delaySeconds);
                        // An interrupt during the wait ends the send quietly. The interrupt flag
                        // stays set, so processLogBatch skips all later batches.
                        if (Thread.currentThread().isInterrupted()) {
                            return;
                        }
                    } else {
                        // Any other status, including other 2xx codes, is logged as an error with
                        // no retry.
                        logError("Received error on telemetry send out " + telemetryResponse);
                        return;
                    }
                } catch (RuntimeException e) {
                    logError("Unable to post telemetry data to endpoint. " + e.getMessage());
                    return;
                }
            }
            logError("Telemetry batch delivery unsuccessful.");
        }

        /**
         * Errors go both to the server log and into the telemetry logger as an event of type
         * error.
         */
        private void logError(String msg) {
            LOGGER.error(msg);
            TelemetryErrorData errData = new TelemetryErrorData(msg);
            TelemetryEvent<TelemetryErrorData> errEvent = new TelemetryEvent<>("error", errData);
            telemetryLogger.logEvent(errEvent);
        }

        private void delay(int seconds) {
            try {
                // At most 15 * 1000 ms here. An interrupt cuts the wait short and keeps the
                // thread's interrupt flag set.
                Thread.sleep(seconds * 1000);
            } catch (InterruptedException e) {
                LOGGER.error("Delay interrupted for telemetry send retry.");
                Thread.currentThread().interrupt();
            }
        }
    }
}
