/*
 * Waits until an InfluxDB daemon answers, then creates an Influx client and an InfluxManager over
 * it and registers both services. The address and credentials come from application properties,
 * with built-in defaults, and are read once when the class is loaded; timeouts come from
 * ServerInfluxActivator. ensureReachable probes with its own client, which is closed on every
 * path, before doStart builds the client that is registered and later closed in doStop.
 */
package com.melritix.lanet.node.services.activator;

import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.influx.Influx;
import com.melritix.commons.influx.InfluxException;
import com.melritix.commons.influx.impl.InfluxImpl;
import com.melritix.commons.influx.manager.InfluxManager;
import com.melritix.commons.influx.manager.InfluxManagerImpl;
import com.melritix.commons.io.IoUtils;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.core.service.activator.ServerInfluxActivator;

import java.time.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.melritix.lanet.node.service.NodeServicesSids.*;

public class NodeInfluxActivator extends AutoBundleActivator {
  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Built during class initialization, so property values that change after the class is first
   * loaded do not change the address.
   */
  private static final String ADDRESS =
          String.format("http://%s:%d",
                        ApplicationProperties.getProperty("influxdb.host", "127.0.0.1"),
                        ApplicationProperties.getIntProperty("influxdb.port", 8086));

  private static final String USERNAME = ApplicationProperties.getProperty("influxdb.username", "root");
  private static final String PASSWORD = ApplicationProperties.getProperty("influxdb.password", "root");
  private static final boolean LOG_QUERIES = false;
  /**
   * At Integer.MAX_VALUE, the attempt-count half of the give-up test in ensureReachable is met
   * only after that many failures, so retries go on far past the one-minute minimum.
   */
  private static final int MIN_CONNECTION_ATTEMPTS = Integer.MAX_VALUE;
  private static final long MIN_CONNECTION_RETRY_INTERVAL_MILLIS = Duration.ofMinutes(1).toMillis();
  /**
   * Target spacing between the starts of consecutive attempts; the time a failed attempt took is
   * subtracted from it before sleeping.
   */
  private static final long CONNECTION_RETRY_SLEEP_INTERVAL_MILLIS = Duration.ofSeconds(5).toMillis();

  private Influx influx;

  public NodeInfluxActivator() {
    super(sids(),
          sids(INFLUX_SID,
               INFLUX_MANAGER_SID));
  }

  @Override
  public void doStart(BundleContext context) throws Exception {
    // Blocks doStart until the daemon answers or ensureReachable throws, so both services are
    // registered only after a successful probe.
    ensureReachable();

    influx =
            new InfluxImpl(ADDRESS, USERNAME, PASSWORD, LOG_QUERIES,
                           ServerInfluxActivator.getInfluxConnectTimeout(),
                           ServerInfluxActivator.getInfluxReadTimeout(),
                           ServerInfluxActivator.getInfluxWriteTimeout());
    // The manager wraps the same client, so closing the client in doStop also ends the manager's
    // use of the connection.
    final InfluxManager influxManager = new InfluxManagerImpl(influx);

    register(influx, INFLUX_SID);
    register(influxManager, INFLUX_MANAGER_SID);
  }

  @Override
  public void doStop(BundleContext context) throws Exception {
    IoUtils.tryClose(influx);
    // Cleared so a later doStop, before the next start, closes nothing twice.
    influx = null;
  }

  /**
   * Probes by listing databases; only an InfluxException counts as a failed attempt, and any other
   * exception leaves at once. Gives up only when attempts have reached MIN_CONNECTION_ATTEMPTS and
   * at least one minute has passed since the first try, throwing a RuntimeException that carries
   * the last InfluxException.
   */
  private static void ensureReachable() throws RuntimeException {
    Influx influx = null;
    try {
      influx = new InfluxImpl(ADDRESS, USERNAME, PASSWORD, ServerInfluxActivator.getInfluxLogQueries(),
                              ServerInfluxActivator.getInfluxConnectTimeout(),
                              ServerInfluxActivator.getInfluxReadTimeout(),
                              ServerInfluxActivator.getInfluxWriteTimeout());
      final InfluxManager influxManager = new InfluxManagerImpl(influx);
      final long startNanos = System.nanoTime();
      long attemptStartNanos = startNanos;
      int attempts = 1;
      while (true) {
        try {
          LOGGER.info("attempting to connect to influx daemon at {}", ADDRESS);
          influxManager.getDatabases();
          LOGGER.info("successfully connected to influxdb daemon at {}", ADDRESS);
          return;
        } catch (InfluxException e) {
          final long now = System.nanoTime();
          final long totalElapsedMillis = Duration.ofNanos(now- startNanos).toMillis();
          if (attempts >= MIN_CONNECTION_ATTEMPTS && totalElapsedMillis >= MIN_CONNECTION_RETRY_INTERVAL_MILLIS) {
            final String message =
                    String.format("failed to connect to influx daemon at %s after %,.1f s and %s attempts",
                                  ADDRESS, (totalElapsedMillis / 1000d), attempts);
            LOGGER.error(message);
            throw new RuntimeException(message, e);
          }
          LOGGER.info("connection failed; will retry...");
          // For example, if the failed attempt took 1,200 ms, the sleep is 5,000 − 1,200 = 3,800
          // ms, so attempts start about five seconds apart.
          final long attemptElapsedMillis = Duration.ofNanos(now- attemptStartNanos).toMillis();
          ThreadUtils.sleepUninterruptibly(CONNECTION_RETRY_SLEEP_INTERVAL_MILLIS - attemptElapsedMillis);
          // The next attempt's timer starts after the sleep, so the sleep is not counted against
          // that attempt.
          attemptStartNanos = System.nanoTime();
          ++attempts;
        }
      }
    } finally {
      // Closes the probe client whether the probe succeeded or threw; doStart then opens a
      // separate client.
      IoUtils.tryClose(influx);
    }
  }
}
