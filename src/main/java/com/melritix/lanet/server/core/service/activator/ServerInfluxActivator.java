/*
 * Provides the Influx client and Influx manager services. doStart first blocks until a short-lived
 * probe client can list databases at the configured address. It then builds the long-lived client
 * with the query-logging flag and the timeouts, wraps it in a manager and registers both. Host,
 * port, timeouts and query logging come from application properties, each with a default, and the
 * address is computed once when the class loads. doStop closes the client and clears the field.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.influx.Influx;
import com.melritix.commons.influx.InfluxException;
import com.melritix.commons.influx.impl.InfluxImpl;
import com.melritix.commons.influx.manager.InfluxManager;
import com.melritix.commons.influx.manager.InfluxManagerImpl;
import com.melritix.commons.io.IoUtils;
import com.melritix.commons.service.Sid;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.core.service.ServerServicesSids;

import java.time.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServerInfluxActivator extends AutoBundleActivator {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Property keys: the public getters below read the timeout and logging keys on each call,
     * while host and port are read only once into ADDRESS.
     */
    public static final String INFLUXDB_HOST = "influxdb.host";
    public static final String INFLUXDB_PORT = "influxdb.port";
    public static final String INFLUXDB_CONNECT_TIMEOUT = "influxdb.timeout.connect.seconds";
    public static final String INFLUXDB_READ_TIMEOUT = "influxdb.timeout.read.seconds";
    public static final String INFLUXDB_WRITE_TIMEOUT = "influxdb.timeout.write.seconds";
    public static final String INFLUXDB_LOG_QUERIES = "influxdb.log-queries.enabled";

    /**
     * Timeout values are in seconds.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT_SECONDS = 30;
    private static final int DEFAULT_READ_TIMEOUT_SECONDS = 300;
    private static final int DEFAULT_WRITE_TIMEOUT_SECONDS = 300;
    private static final boolean DEFAULT_LOG_QUERIES = false;

    private static final String ADDRESS = String.format("http://%s:%d",
            ApplicationProperties.getProperty(INFLUXDB_HOST, "127.0.0.1"),
            ApplicationProperties.getIntProperty(INFLUXDB_PORT, 8086));

    private static final String USERNAME = "root";
    private static final String PASSWORD = "<INFLUX_PASSWORD>";

    /**
     * The retry loop gives up only when the attempt count has reached this value and at least
     * MIN_CONNECTION_RETRY_INTERVAL_MILLIS, one minute, has passed since the first try.
     */
    private static final int MIN_CONNECTION_ATTEMPTS = Integer.MAX_VALUE;
    private static final long MIN_CONNECTION_RETRY_INTERVAL_MILLIS = Duration.ofMinutes(1).toMillis();
    /**
     * Target spacing between the starts of successive attempts; time spent in the failed attempt
     * is subtracted from the sleep.
     */
    private static final long CONNECTION_RETRY_SLEEP_INTERVAL_MILLIS = Duration.ofSeconds(5).toMillis();

    /**
     * Set by doStart, then closed and set to null by doStop.
     */
    private Influx influx;

    public ServerInfluxActivator() {
        super(sids(new Sid<?>[]{}), sids(new Sid<?>[]{
                ServerServicesSids.INFLUX_SID,
                ServerServicesSids.INFLUX_MANAGER_SID
        }));
    }

    @Override
    public void doStart(final BundleContext context) throws Exception {
        ensureReachable();

        influx = new InfluxImpl(ADDRESS,
                USERNAME,
                PASSWORD,
                getInfluxLogQueries(),
                getInfluxConnectTimeout(),
                getInfluxReadTimeout(),
                getInfluxWriteTimeout());

        final InfluxManager influxManager = new InfluxManagerImpl(influx);

        // Both services are registered only after ensureReachable returns; if it throws, doStart
        // fails with nothing registered.
        register(influx, ServerServicesSids.INFLUX_SID);
        register(influxManager, ServerServicesSids.INFLUX_MANAGER_SID);
    }

    @Override
    public void doStop(final BundleContext context) throws Exception {
        IoUtils.tryClose(influx);
        influx = null;
    }

    /**
     * Read on every call, so each caller gets the current property value or the default.
     */
    public static int getInfluxConnectTimeout() {
        return ApplicationProperties.getIntProperty(INFLUXDB_CONNECT_TIMEOUT, DEFAULT_CONNECT_TIMEOUT_SECONDS);
    }

    public static int getInfluxReadTimeout() {
        return ApplicationProperties.getIntProperty(INFLUXDB_READ_TIMEOUT, DEFAULT_READ_TIMEOUT_SECONDS);
    }

    public static int getInfluxWriteTimeout() {
        return ApplicationProperties.getIntProperty(INFLUXDB_WRITE_TIMEOUT, DEFAULT_WRITE_TIMEOUT_SECONDS);
    }

    public static boolean getInfluxLogQueries() {
        return ApplicationProperties.getBooleanProperty(INFLUXDB_LOG_QUERIES, DEFAULT_LOG_QUERIES);
    }

    /**
     * Blocks the calling thread, sleeping between attempts, until getDatabases succeeds or the
     * give-up condition is met; the probe client is closed in finally whether the loop breaks or
     * throws.
     */
    private static void ensureReachable() throws RuntimeException {
        Influx influx = null;

        try {
            influx = new InfluxImpl(ADDRESS,
                    USERNAME,
                    PASSWORD,
                    getInfluxConnectTimeout(),
                    getInfluxReadTimeout(),
                    getInfluxWriteTimeout());

            final InfluxManager influxManager = new InfluxManagerImpl(influx);
            final long startNanos = System.nanoTime();
            long attemptStartNanos = startNanos;
            int attempts = 1;

            while (true) {
                try {
                    LOGGER.info("attempting to connect to influx daemon at {}", ADDRESS);
                    influxManager.getDatabases();
                    LOGGER.info("successfully connected to influxdb daemon at {}", ADDRESS);
                    break;
                } catch (final InfluxException e) {
                    final long now = System.nanoTime();
                    final long totalElapsedMillis = Duration.ofNanos(now - startNanos).toMillis();

                    // Both conditions must hold: with a 60000 ms interval, a failure at 30 s keeps
                    // retrying whatever the count. Only InfluxException is caught, so any other
                    // exception leaves the loop at once.
                    if (attempts >= MIN_CONNECTION_ATTEMPTS && totalElapsedMillis >= MIN_CONNECTION_RETRY_INTERVAL_MILLIS) {
                        final String message = String.format("failed to connect to influx daemon at %s after %,.1f s and %s attempts",
                                ADDRESS,
                                totalElapsedMillis / 1000.0,
                                attempts);

                        LOGGER.error(message);
                        throw new RuntimeException(message, e);
                    }

                    LOGGER.info("connection failed; will retry...");

                    // Example: if the failed attempt took 1200 ms, the sleep is 5000 - 1200 = 3800
                    // ms, so attempts start about 5 s apart.
                    final long attemptElapsedMillis = Duration.ofNanos(now - attemptStartNanos).toMillis();
                    ThreadUtils.sleepUninterruptibly(CONNECTION_RETRY_SLEEP_INTERVAL_MILLIS - attemptElapsedMillis);
                    attemptStartNanos = System.nanoTime();
                    ++attempts;
                }
            }
        } finally {
            IoUtils.tryClose(influx);
        }
    }

}
