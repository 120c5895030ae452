/*
 * Builds a telemetry event that lists the applications with the most performance alerts over the
 * past 24 hours. takeManagedAsyncSample works out the time window and hands an
 * ApplicationPerformanceTelemetryTask to the task manager together with a callback. When the task
 * finishes, the callback turns the task's map of application name to alert count into an event and
 * adds it to every listener. The map is sorted by count, highest first, cut to at most five
 * entries and wrapped in a versioned sample object. Interrupted or failed queries publish nothing.
 */
package com.melritix.lanet.server.telemetry.asyncsampled;

import com.melritix.lanet.commons.core.alerts.trigger.TriggerGroup;
import com.melritix.lanet.server.core.tech.alert.store.AlertStoreManager;
import com.melritix.lanet.server.telemetry.TelemetryEvent;
import com.melritix.lanet.server.telemetry.TelemetryStreamer;
import com.melritix.lanet.server.telemetry.asyncsampled.taskmanager.ManagedAsyncSampled;
import com.melritix.lanet.server.telemetry.asyncsampled.taskmanager.TelemetrySampleTaskCallback;
import com.melritix.lanet.server.telemetry.asyncsampled.taskmanager.TelemetrySampleTaskManager;
import com.melritix.lanet.server.telemetry.asyncsampled.taskmanager.tasks.ApplicationPerformanceTelemetryTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ApplicationPerformanceByAlertSample implements ManagedAsyncSampled {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The trigger groups handed to the task with every query; Arrays.asList gives a fixed-size
     * list shared by all samples.
     */
    private static final List<TriggerGroup> PERFORMANCE_TRIGGER_GROUPS = Arrays.asList(TriggerGroup.NETFLOW_AVC,
            TriggerGroup.NETFLOW_PERFMON);
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int; it is widened to long when
     * subtracted from endTime.
     */
    private static final int QUERY_TIME_IN_MILLIS = 24 * 60 * 60 * 1000; // 24 hr
    private static final int NUM_APPLICATIONS_TO_REPORT = 5;

    private AlertStoreManager alertStoreManager;

    public ApplicationPerformanceByAlertSample(AlertStoreManager alertStoreManager) {
        this.alertStoreManager = alertStoreManager;
    }

    @Override
    public void takeManagedAsyncSample(List<TelemetryStreamer.StreamListener> streamListeners,
            TelemetrySampleTaskManager sampleTaskManager) {
        // The window ends at the moment of sampling and starts exactly one day earlier, so each
        // sample covers a rolling day rather than a calendar day.
        long endTime = new Date().getTime();
        long startTime = endTime - QUERY_TIME_IN_MILLIS;
        ApplicationPerformanceTelemetryTask applicationPerformanceTelemetryTask = new ApplicationPerformanceTelemetryTask(
                alertStoreManager, startTime, endTime, PERFORMANCE_TRIGGER_GROUPS);

        // Returns once the task is scheduled; the result reaches listeners only through the
        // callback, which keeps the listener list passed in here.
        sampleTaskManager.scheduleTask(applicationPerformanceTelemetryTask,
                new ApplicationPerformanceCallback(streamListeners));
    }

    private TelemetryEvent<ApplicationPerformanceSampleData> createTelemetryEvent(
            Map<String, Integer> applicationErrorCounts) {
        return new TelemetryEvent<>("applicationPerformanceSampled", aggregateData(applicationErrorCounts));
    }

    private ApplicationPerformanceSampleData aggregateData(Map<String, Integer> applicationErrorCounts) {
        List<ApplicationPerformanceData> appPerformanceData = createTelemetryAppPerformanceSample(
                applicationErrorCounts);
        // Example: with seven sorted entries, subList(0, 5) keeps the five highest counts; with
        // three, the whole list is used. subList returns a view of the sorted list, not a copy.
        List<ApplicationPerformanceData> truncatedList = appPerformanceData.size() > NUM_APPLICATIONS_TO_REPORT
                ? appPerformanceData.subList(0, NUM_APPLICATIONS_TO_REPORT)
                : appPerformanceData;
        ApplicationPerformanceSampleData sampleData = new ApplicationPerformanceSampleData();
        sampleData.setWorstApplications(truncatedList);
        return sampleData;
    }

    private List<ApplicationPerformanceData> createTelemetryAppPerformanceSample(
            Map<String, Integer> applicationErrorCounts) {
        List<ApplicationPerformanceData> performanceData = new ArrayList<>();
        // Sorts the entries by alert count, highest first, and forEachOrdered keeps that order in
        // the list. Example: {a=3, b=9, c=1} gives b, a, c. An empty map yields an empty list, so
        // the event then reports no applications.
        applicationErrorCounts.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .forEachOrdered(entry -> {
                    ApplicationPerformanceData data = new ApplicationPerformanceData();
                    data.setApplicationName(entry.getKey());
                    data.setNumberOfAlerts(entry.getValue());

                    performanceData.add(data);
                });

        return performanceData;
    }

    /**
     * An inner (non-static) class, so finished can call the enclosing instance's
     * createTelemetryEvent.
     */
    private class ApplicationPerformanceCallback implements TelemetrySampleTaskCallback<Map<String, Integer>> {
        private List<TelemetryStreamer.StreamListener> streamListeners;

        public ApplicationPerformanceCallback(List<TelemetryStreamer.StreamListener> streamListeners) {
            this.streamListeners = streamListeners;
        }

        @Override
        public void finished(Map<String, Integer> result) {
            // createTelemetryEvent runs once per listener, so each listener receives its own event
            // object built from the same result map.
            streamListeners.forEach(listener -> listener.addEvent(createTelemetryEvent(result)));
        }

        @Override
        public void interrupted(Map<String, Integer> result) {
          // Does not handle the interruption/errors of the application performance query.
        }

        @Override
        public void error(Map<String, Integer> result) {
          // Does not handle the interruption/errors of the application performance query.
        }
    }

    /**
     * One row of the event: an application name and the number of alerts counted for it.
     */
    private class ApplicationPerformanceData {
        private String applicationName;
        private int numberOfAlerts;

        public String getApplicationName() {
            return applicationName;
        }

        public void setApplicationName(String applicationName) {
            this.applicationName = applicationName;
        }

        public int getNumberOfAlerts() {
            return numberOfAlerts;
        }

        public void setNumberOfAlerts(int numberOfAlerts) {
            this.numberOfAlerts = numberOfAlerts;
        }
    }

    private class ApplicationPerformanceSampleData {
        private List<ApplicationPerformanceData> worstApplications;
        /**
         * Version tag carried in the sample payload; it defaults to "1".
         */
        private String version = "1";

        public List<ApplicationPerformanceData> getWorstApplications() {
            return worstApplications;
        }

        public void setWorstApplications(List<ApplicationPerformanceData> worstApplications) {
            this.worstApplications = worstApplications;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }
    }
}
