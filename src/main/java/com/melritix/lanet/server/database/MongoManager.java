/*
 * Wraps one MongoDB client that is connected to the host and port from application properties, and
 * hands out typed collections from its "livenx" database. The constructor opens the client, picks
 * the database and gives it to one collection manager per document type, and the getters just
 * delegate to those managers. The static waitUntilReachable is separate from any instance: it can
 * run before construction to block startup until a ping succeeds. Callers own the client's
 * lifetime and must call close when finished.
 */
package com.melritix.lanet.server.database;

import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.server.audit.MongoUserActivityCollectionManager;
import com.melritix.lanet.server.audit.pojo.UserActivityDocument;
import com.melritix.lanet.server.core.alerts2.persistence.database.AlertDocument;
import com.melritix.lanet.server.core.pxgrid.connection.PxGridSessionInfoDto;
import com.melritix.lanet.server.core.pxgrid.connection.database.PxGridSessionCollectionManager;
import com.melritix.lanet.server.core.reporting.cache.burstable.rate.InterfaceBurstableRateByMonthReportDocument;
import com.melritix.lanet.server.node.status.HistoricalNodeStatusDocument;
import com.melritix.lanet.server.node.status.MongoHistoricalNodeStatusCollectionManager;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.time.Duration;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.Document;

public class MongoManager {

  private static final Logger LOGGER = LogManager.getLogger();

  private static final String MONGODB_HOSTNAME_PROPERTY = "mongodb.host";
  private static final String MONGODB_PORT_PROPERTY = "mongodb.port";

  private static final String DEFAULT_HOSTNAME = "127.0.0.1";
  private static final int DEFAULT_PORT = 27017;

  /**
   * Both the delay before the first "still waiting" warning and the gap between later warnings, in
   * milliseconds (30000).
   */
  private static final long WAIT_UNTIL_REACHABLE_LOG_WARNING_INTERVAL_MILLIS = Duration.ofSeconds(30).toMillis();

  /**
   * Created once in the constructor and shared by every collection handed out, so after close none
   * of them can be used.
   */
  private MongoClient mongoClient;
  private MongoDatabase liveNxDatabase;

  private MongoAlertsCollectionManager mongoAlertsCollectionManager;
  private PxGridSessionCollectionManager pxGridSessionCollectionManager;
  private MongoUserActivityCollectionManager mongoUserActivityCollectionManager;
  private MongoHistoricalNodeStatusCollectionManager mongoHistoricalNodeStatusCollectionManager;
  private MongoBurstableRateCacheCollectionManager mongoBurstableRateCacheCollectionManager;

  public MongoManager() {
    // Host and port are read once here, so changing the properties later does not move an existing
    // instance.
    mongoClient = new MongoClient(resolveHostname(), resolvePort());

    liveNxDatabase = mongoClient.getDatabase("livenx");

    // Every manager is built on the same database object, so all the collections share this one
    // client's connection pool.
    mongoAlertsCollectionManager = new MongoAlertsCollectionManager(liveNxDatabase);
    pxGridSessionCollectionManager = new PxGridSessionCollectionManager(liveNxDatabase);
    mongoUserActivityCollectionManager = new MongoUserActivityCollectionManager(liveNxDatabase);
    mongoHistoricalNodeStatusCollectionManager = new MongoHistoricalNodeStatusCollectionManager(liveNxDatabase);
    mongoBurstableRateCacheCollectionManager = new MongoBurstableRateCacheCollectionManager(liveNxDatabase);
  }

  public MongoCollection<AlertDocument> getAlertsCollection() {
    return mongoAlertsCollectionManager.getAlertsCollection();
  }

  public MongoCollection<PxGridSessionInfoDto> getPxGridSessionsCollection() {
    return pxGridSessionCollectionManager.getSessionsCollection();
  }

  public MongoCollection<UserActivityDocument> getUserActivityCollection() {
    return mongoUserActivityCollectionManager.getUserActivityCollection();
  }

  /**
   * Returns the collection itself, not a manager, whatever the method name says.
   */
  public MongoCollection<HistoricalNodeStatusDocument> getNodeHistoricalStatusCollectionManager() {
    return mongoHistoricalNodeStatusCollectionManager.getNodeHistoricalStatusCollection();
  }

  public MongoCollection<InterfaceBurstableRateByMonthReportDocument> getBurstableRateCollection() {
    return mongoBurstableRateCacheCollectionManager.getBurstableRateCollection();
  }

  public MongoDatabase getLiveNxDatabase() {
    return liveNxDatabase;
  }

  /**
   * Closes the client that every collection from this instance relies on; later operations on
   * those collections go through a closed client.
   */
  public void close() {
    mongoClient.close();
  }

  public static String resolveHostname() {
    return ApplicationProperties.getProperty(MONGODB_HOSTNAME_PROPERTY, DEFAULT_HOSTNAME);
  }

  /**
   * Uses 27017 when the "mongodb.port" property is not set.
   */
  public static int resolvePort() {
    return ApplicationProperties.getIntProperty(MONGODB_PORT_PROPERTY, DEFAULT_PORT);
  }

  /**
   * Blocks the calling thread until a MongoDB server at the configured address answers a ping, and
   * does not return before then.
   */
  public static void waitUntilReachable() {

    String hostname = resolveHostname();
    int port = resolvePort();

    // Taken before the warning task is scheduled so that each warning reports the time since the
    // wait began; at 30s, 60s and so on it logs 30, 60, with whole seconds truncated.
    long startNanos = System.nanoTime();

    // Runs on the shared scheduler rather than on this thread, because this thread may sit inside
    // a single blocking server selection for a long time.
    ScheduledFuture<?> warningTask = ThreadManagement
      .getSharedScheduledExecutorService()
      .scheduleAtFixedRate(
        () -> LOGGER.printf(Level.WARN, "Still waiting to connect to mongodb after %ss...", Duration.ofNanos(System.nanoTime() - startNanos).getSeconds()),
        WAIT_UNTIL_REACHABLE_LOG_WARNING_INTERVAL_MILLIS,
        WAIT_UNTIL_REACHABLE_LOG_WARNING_INTERVAL_MILLIS,
        TimeUnit.MILLISECONDS);

    for (; ; ) {
      try {
        // Integer.MAX_VALUE milliseconds is about 24.8 days, so in practice one attempt waits for
        // a server instead of timing out quickly.
        MongoClientOptions settings = new MongoClientOptions.Builder()
          .serverSelectionTimeout(Integer.MAX_VALUE)
          .build();

        ServerAddress seed = new ServerAddress(hostname, port);
        // try-with-resources closes this throwaway client on success and on failure, so retries do
        // not leak connections.
        try (MongoClient mongoClient = new MongoClient(seed, settings)) {
          MongoDatabase database = mongoClient.getDatabase("livenx");

          // The ping forces a real round trip; just creating the client and getting the database
          // does not show that the server is up.
          database.runCommand(new Document("ping", 1));
        }
        // Cancelled only after the ping succeeds, so the warnings keep coming for as long as the
        // loop retries; false lets a warning that is already running finish.
        warningTask.cancel(false);
        break;
      } catch (Exception e) {
        // The loop then retries at once, with no added delay.
        LOGGER.error("failed to connect to mongo; retrying...");
      }
    }
  }
}
