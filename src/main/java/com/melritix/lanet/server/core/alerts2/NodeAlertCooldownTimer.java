/*
 * Clears alerts whose cooldown has elapsed. On each configuration change, updateConfiguration
 * collects the positive cooldown minutes per alert identifier type, stops any running schedule
 * and, if any type has a cooldown, starts a one-thread schedule. That schedule runs every minute,
 * loads the clearing alerts, clears each one whose last state change is older than its type's
 * cooldown, and forwards the cleared alert to the consumer. The scheduler and its future are
 * shared fields replaced on every restart.
 */
package com.melritix.lanet.server.core.alerts2;

import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.persistence.NodeAlertingConfiguration;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NodeAlertCooldownTimer implements NodeAlertingRegistrationManager.NodeAlertingConfigurationListener {
  private static final Logger LOGGER = LogManager.getLogger();
  /**
   * Replaced by a new executor on every beginTimer call; stopTimer shuts down only the executor
   * currently held here.
   */
  private ScheduledExecutorService scheduler;
  private ScheduledFuture<?> coolDownFuture;
  private final MongoAlertingStorageAndStatusManager alertingStorageManager;
  private final AlertDtoConsumer forwardingConsumer;

  public NodeAlertCooldownTimer(MongoAlertingStorageAndStatusManager alertingStorageManager, AlertDtoConsumer forwardingConsumer) {
    this.alertingStorageManager = alertingStorageManager;
    this.forwardingConsumer = forwardingConsumer;
  }

  private void beginTimer(final Map<AlertIdentifierType,Integer> coolDownMinutesMap) {
    // Creates a fresh executor per configuration, so the previous one must be stopped first, which
    // updateConfiguration does.
    scheduler = Executors.newScheduledThreadPool(1);
    // With a fixed delay, a run starts one minute after the previous run ends, so runs never
    // overlap and a slow run pushes later ones back.
    coolDownFuture = scheduler.scheduleWithFixedDelay(new TimerTask() {
      @Override
      public void run() {
        try {
          List<AlertDto<?>> clearingAlerts = alertingStorageManager.getClearingAlerts();

          for (AlertDto<?> alert : clearingAlerts) {
            AlertIdentifierType type = alert.getType();
            // Alerts whose type has no positive cooldown are left untouched.
            Integer coolDownMinutes = coolDownMinutesMap.get(type);
            if (coolDownMinutes != null) {
              Instant lastStateChangedTime = alert.getLastStateChangedTime();
              // Example: a state change at 10:00 with a 5-minute cooldown is cleared by the first
              // run strictly after 10:05.
              if (lastStateChangedTime.plus(coolDownMinutes, ChronoUnit.MINUTES).isBefore(Instant.now())) {
                final AlertDto<?> clearedAlert = alertingStorageManager.clearAlert(alert);
                // A null from clearAlert means nothing is forwarded.
                if(clearedAlert != null) {
                  forwardingConsumer.accept(clearedAlert);
                }
              }
            }
          }
        } catch (RuntimeException e) {
          // Keep the schedule alive; the next run tries again.
          LOGGER.warn("Cooldown clearing run failed", e);
        }
      }
    }, 1L, 1L, TimeUnit.MINUTES);
  }

  @Override
  public void updateConfiguration(NodeAlertingConfiguration configuration) {
    Map<AlertIdentifierType,Integer> coolDownMinutesMap = new HashMap<>();

    List<AlertIdentifierConfig> identifiers = configuration.getIdentifiers();
    for (AlertIdentifierConfig identifier : identifiers) {
      Integer coolDownMinutes = identifier.getCoolDownMinutes();
      // Null, zero and negative values disable the cooldown for that type, and for a repeated type
      // the later entry wins.
      if (coolDownMinutes != null && coolDownMinutes > 0) {
        coolDownMinutesMap.put(identifier.getAlertIdentifierType(), coolDownMinutes);
      }
    }

    // Stopping before the empty check means a configuration with no cooldowns leaves no timer
    // running.
    stopTimer();

    if (!coolDownMinutesMap.isEmpty()) {
      beginTimer(coolDownMinutesMap);
    }
  }

  /**
   * Cancels with interruption and shuts the executor down; the fields are not cleared, so a second
   * call repeats both on the already stopped objects.
   */
  public void stopTimer() {
    if (coolDownFuture != null) {
      coolDownFuture.cancel(true);
    }

    if (scheduler != null) {
      scheduler.shutdown();
    }
  }
}
