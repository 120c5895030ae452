package com.melritix.commons.monitor;

import com.codahale.metrics.ConsoleReporter;
import com.codahale.metrics.JmxReporter;
import com.codahale.metrics.MetricRegistry;

import java.util.concurrent.TimeUnit;

/**
 * Dropwizard Metrics wrapper class.
 */
public final class Monitoring {

    /**
     * One registry for the whole process, shared by every caller of getRegistry.
     */
    private static final MetricRegistry METRIC_REGISTRY = new MetricRegistry();

    private Monitoring() {
        // preventing class instantiation
    }

    public static MetricRegistry getRegistry() {
        return METRIC_REGISTRY;
    }

    /**
     * Start outputting metrics to the console.
     *
     * @param reportingIntervalMillis the reporting interval in milliseconds.
     */
    public static void startConsoleReporting(long reportingIntervalMillis) {
        // Each call builds and starts a new reporter that is not kept. Calling twice prints the
        // registry twice per interval.
        ConsoleReporter reporter = ConsoleReporter
            .forRegistry(METRIC_REGISTRY)
            .convertRatesTo(TimeUnit.SECONDS)
            .convertDurationsTo(TimeUnit.MILLISECONDS)
            .build();
        reporter.start(reportingIntervalMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Start outputting metrics to JMX.
     */
    public static void startJmxReporting() {
        JmxReporter reporter = JmxReporter.forRegistry(METRIC_REGISTRY).build();
        reporter.start();
    }

}
