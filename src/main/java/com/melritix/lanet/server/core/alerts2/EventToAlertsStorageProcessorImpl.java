/*
 * Turns alerting events into stored alerts in batches. process hands each event to a pipeline that
 * was built with toListByTime(BATCH_TIME_MILLIS), and the pipeline passes lists of events to
 * processEventBatch. That method extracts alert keys for each event, loads the ongoing alerts for
 * their integer keys, and lets writeAlerts decide for each key whether to create a new alert or
 * advance a pending or stored one, ending in one bulk write. The written alerts are then checked
 * by allowAlertsFilter against the stored alert with the same id, and the alerts that pass go to
 * alertCallback.
 */
package com.melritix.lanet.server.core.alerts2;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.concurrent.pipeline.Pipeline;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.node.services.manager.ApplicationNameExtractionService;
import com.melritix.lanet.server.core.alerts2.processors.AlertDtoPostProcessor;
import com.melritix.lanet.server.core.alerts2.processors.AlertDtoProcessorManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.jcip.annotations.NotThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EventToAlertsStorageProcessorImpl implements EventToAlertsProcessor  {
  private static final long BATCH_TIME_MILLIS = 1000L;

  private static final Logger LOGGER = LogManager.getLogger();

  private final AlertDtoProcessorManager alertDtoProcessorManager;
  private final AlertingStorageManager storageManager;
  /**
   * Called with a written alert and the ongoing alert sharing its id, or null when none exists;
   * only alerts for which it returns true reach alertCallback.
   */
  private final BiFunction<AlertDto<?>, AlertDto<?>, Boolean> allowAlertsFilter;
  private final AlertDtoPostProcessor alertDtoPostProcessor;
  private final Pipeline<AlertingEvent<?>> eventPipeline;
  private final Consumer<List<AlertDto<?>>> alertCallback;
  /**
   * Not final and stays null unless the package-private constructor sets it, which is why
   * processEventBatch checks for null before calling it.
   */
  private Consumer<Integer> batchCountCallback;

  /**
   * Rejects null arguments and builds the processor manager from the name-extraction service; the
   * pipeline is created after the final fields that processEventBatch reads have been assigned.
   */
  public EventToAlertsStorageProcessorImpl(AlertingStorageManager storageManager, BiFunction<AlertDto<?>, AlertDto<?>, Boolean> allowAlertsFilter, AlertDtoPostProcessor alertDtoPostProcessor, Consumer<List<AlertDto<?>>> alertCallback, ApplicationNameExtractionService applicationNameExtractionService) {
    // Initialize fields
    ValidationUtils.checkNull(storageManager);
    ValidationUtils.checkNull(allowAlertsFilter);
    ValidationUtils.checkNull(alertDtoPostProcessor);
    ValidationUtils.checkNull(alertCallback);
    ValidationUtils.checkNull(applicationNameExtractionService);
    this.storageManager = storageManager;
    this.allowAlertsFilter = allowAlertsFilter;
    this.alertDtoPostProcessor = alertDtoPostProcessor;
    this.alertCallback = alertCallback;
    alertDtoProcessorManager = new AlertDtoProcessorManager(applicationNameExtractionService);

    // Prepare pipeline
    eventPipeline = Pipeline.<AlertingEvent<?>>start()
        .setName("EventToAlertsStorageProcessorImpl.Pipeline")
        .toListByTime(BATCH_TIME_MILLIS)
        .forEach(this::processEventBatch)
        .create();
  }

  /**
   * Package-private variant that also records a callback, which receives each batch's event count
   * after alertCallback has run.
   */
  EventToAlertsStorageProcessorImpl(AlertingStorageManager storageManager, BiFunction<AlertDto<?>, AlertDto<?>, Boolean> allowAlertsFilter, AlertDtoPostProcessor alertDtoPostProcessor, Consumer<List<AlertDto<?>>> alertCallback, ApplicationNameExtractionService applicationNameExtractionService, Consumer<Integer> batchCountCallback) {
    this(storageManager, allowAlertsFilter, alertDtoPostProcessor, alertCallback, applicationNameExtractionService);
    ValidationUtils.checkNull(batchCountCallback);
    this.batchCountCallback = batchCountCallback;
  }

  @Override
  public void process(AlertingEvent<?> event) {
    // Only hands the event to the pipeline; the storage work for it runs in processEventBatch when
    // the pipeline delivers a list containing it.
    eventPipeline.accept(event);
  }

  void processEventBatch(List<AlertingEvent<?>> eventBatch) {
    ValidationUtils.checkNull(eventBatch);

    Map<AlertingEvent<?>, List<AlertKey>> eventsToKeysMap = null;
    try {
      // Equal events in one batch collapse to one map entry that keeps the later key list, but
      // writeAlerts walks the batch list, so each occurrence is still applied. A null key list
      // makes Collectors.toMap throw, and the catch then drops the batch like any other extraction
      // failure: nothing in it is written and neither callback runs.
      eventsToKeysMap = eventBatch.stream().collect(Collectors.toMap(Function.identity(), alertDtoProcessorManager::extractKeys, (event1, event2) -> event2));
    } catch (Exception e) {
      LOGGER.error("Error in processing event, please check the proper alert processor is setup in AlertDtoProcessorManager class ",e);
      return;
    }

    // All keys are reduced to their integer form and deduplicated, so storage is queried once per
    // distinct integer; distinct AlertKeys can share an integer, which is why writeAlerts later
    // compares full keys.
    Set<Integer> alertKeys = eventsToKeysMap.values().stream().flatMap(Collection::stream).mapToInt(AlertKey::toIntegerKey).boxed().collect(Collectors.toSet());
    Map<Integer, List<AlertDto<?>>> ongoingAlerts = storageManager.getOngoingAlertsByKeys(alertKeys);

    // A null result ends the batch with no writes and no callbacks, whereas an empty map makes
    // every key a new insertion.
    if (ongoingAlerts == null) {
      return;
    }

    List<AlertDto<?>> writtenAlerts = writeAlerts(eventsToKeysMap, ongoingAlerts, eventBatch);

    List<AlertDto<?>> filteredWrittenAlerts = new ArrayList<>();

    for (AlertDto<?> writtenAlert : writtenAlerts) {
      // The lookup uses the snapshot loaded before the write, so previousAlert is the stored state
      // the write replaced; with no entry the filter sees null.
      List<AlertDto<?>> matchingAlerts = ongoingAlerts.get(writtenAlert.getKey());
      if (matchingAlerts == null) {
        if (allowAlertsFilter.apply(writtenAlert, null)) {
          filteredWrittenAlerts.add(writtenAlert);
        }
        continue;
      }
      // Only the ongoing alert with the same id is the earlier alert; otherwise null is passed.
      AlertDto<?> previousAlert = null;
      for (AlertDto<?> matchingAlert : matchingAlerts) {
        if (matchingAlert.getId().equals(writtenAlert.getId())) {
          previousAlert = matchingAlert;
          break;
        }
      }
      if (allowAlertsFilter.apply(writtenAlert, previousAlert)) {
        filteredWrittenAlerts.add(writtenAlert);
      }
    }

    // Called even when no alert passed the filter, with an empty list.
    alertCallback.accept(filteredWrittenAlerts);

    // Counts every event in the batch, including events that produced no written alert.
    if (batchCountCallback != null) batchCountCallback.accept(eventBatch.size());
  }

  @SuppressWarnings("squid:S3776")
  private List<AlertDto<?>> writeAlerts(Map<AlertingEvent<?>, List<AlertKey>> eventsToKeysMap, Map<Integer, List<AlertDto<?>>> ongoingAlerts, List<AlertingEvent<?>> eventBatch) {
    ValidationUtils.checkNull(eventsToKeysMap);
    ValidationUtils.checkNull(ongoingAlerts);
    ValidationUtils.checkNull(eventBatch);

    // Insertions and updates are keyed by AlertKey, while resolved alerts are kept by alert id in
    // separate maps. This is because a resolved alert is removed from its key map, so that a later
    // event for the same key starts a new alert instead of reopening the resolved one.
    Map<AlertKey, AlertDto<?>> pendingInsertions = new HashMap<>();
    Map<AlertKey, AlertDto<?>> pendingUpdates = new HashMap<>();
    Map<UUID, AlertDto<?>> pendingResolvedUpdates = new HashMap<>();
    Map<UUID, AlertDto<?>> pendingResolvedInsertions = new HashMap<>();

    // Built per batch, so keys extracted from a stored alert's latest event are reused only within
    // this batch.
    AlertKeyCachingMatcher alertKeyCachingMatcher = new AlertKeyCachingMatcher(alertDtoProcessorManager);

    for (AlertingEvent<?> event : eventBatch) {
      // Events are applied in batch order, so each later event advances the alert produced by
      // earlier ones for the same key.
      for (AlertKey key : eventsToKeysMap.get(event)) {
        AlertDto<?> previousInsert = pendingInsertions.get(key);
        AlertDto<?> previousUpdate = pendingUpdates.get(key);
        // A key already pending is advanced from its in-batch copy, not from storage, and pending
        // insertions are checked before pending updates.
        if (previousInsert != null) {
          updateAlertAndInsertToMap(previousInsert, key, event, pendingInsertions, pendingResolvedInsertions);
        } else if (previousUpdate != null) {
          updateAlertAndInsertToMap(previousUpdate, key, event, pendingUpdates, pendingResolvedUpdates);
        } else {
          List<AlertDto<?>> matchingAlerts = ongoingAlerts.get(key.toIntegerKey());
          if (matchingAlerts == null) {
            createAlertAndInsertToMap(event, key, pendingInsertions);
          } else {
            // Integer keys can collide, so a stored alert counts only if the keys recomputed from
            // its latest event contain this exact key.
            AlertDto<?> matchedAlert = alertKeyCachingMatcher.findFirstMatch(matchingAlerts, key);
            if (matchedAlert != null) {
              // Example: events E1 and E2 for key K with stored alert A. E1 updates A and resolves
              // it, so A's id lands in pendingResolvedUpdates and K leaves pendingUpdates. E2 then
              // finds A again in the snapshot, sees its id resolved, and creates a new alert.
              if (!pendingResolvedInsertions.containsKey(matchedAlert.getId()) && !pendingResolvedUpdates.containsKey(matchedAlert.getId())) {
                updateAlertAndInsertToMap(matchedAlert, key, event, pendingUpdates, pendingResolvedUpdates);
              } else {
                createAlertAndInsertToMap(event, key, pendingInsertions);
              }
            } else {
              createAlertAndInsertToMap(event, key, pendingInsertions);
            }
          }
        }
      }
    }
    // New alerts and updates are each joined with their resolved counterparts and written in one
    // call, and the alerts it returns are what the caller filters.
    return storageManager.bulkWrite(CollectionUtils.setUnion(pendingInsertions.values(), pendingResolvedInsertions.values()),
                                    CollectionUtils.setUnion(pendingUpdates.values(), pendingResolvedUpdates.values()));
  }

  /**
   * Applies the event through the processor manager and then the post-processor; a null update
   * leaves both maps unchanged. A resolved result goes into resolvedAlertsMap by id and is removed
   * from the key map, so no further event in the batch can advance it.
   */
  private void updateAlertAndInsertToMap(AlertDto<?> alertToUpdate, AlertKey key, AlertingEvent<?> event, Map<AlertKey, AlertDto<?>> mapToUpdate, Map<UUID, AlertDto<?>> resolvedAlertsMap) {
    ValidationUtils.checkAllNull(alertToUpdate, key, event, mapToUpdate, resolvedAlertsMap);

    AlertDto<?> updatedAlert = alertDtoProcessorManager.updateAlert(alertToUpdate, event);
    if (updatedAlert != null) {
      AlertDto<?> postProcessedAlert = alertDtoPostProcessor.postProcess(updatedAlert);
      if (AlertingUserStatusUtils.isAlertResolved(postProcessedAlert)) {
        resolvedAlertsMap.put(postProcessedAlert.getId(), postProcessedAlert);
        mapToUpdate.remove(key); // if resolved, remove pending update
      } else {
        mapToUpdate.put(key, postProcessedAlert);
      }
    }
  }

  /**
   * A null from createAlert records nothing, so a later event with the same key is again treated
   * as new.
   */
  private void createAlertAndInsertToMap(AlertingEvent<?> event, AlertKey key, Map<AlertKey, AlertDto<?>> keyToAlertMap) {
    ValidationUtils.checkAllNull(event, key, keyToAlertMap);

    AlertDto<?> alertDto = alertDtoProcessorManager.createAlert(event);
    if (alertDto != null) {
      keyToAlertMap.put(key, alertDto);
    }
  }

  /**
   * Caches, by stored alert id, the keys extracted from that alert's latest event; it holds plain
   * HashMap state and is used only inside one writeAlerts call.
   */
  @NotThreadSafe
  private static final class AlertKeyCachingMatcher {
    private final Map<UUID, List<AlertKey>> alertIdToCalculatedKey = new HashMap<>();
    private final AlertDtoProcessorManager alertDtoProcessorManager;

    AlertKeyCachingMatcher(AlertDtoProcessorManager alertDtoProcessorManager) {
      ValidationUtils.checkNull(alertDtoProcessorManager);
      this.alertDtoProcessorManager = alertDtoProcessorManager;
    }

    /**
     * Returns the first alert in list order whose keys contain keyToMatch, or null. An exception
     * during extraction is logged and also yields null, which makes the caller create a new alert.
     */
    public AlertDto<?> findFirstMatch(Collection<AlertDto<?>> collidingAlerts, AlertKey keyToMatch) {
      ValidationUtils.checkAllNull(collidingAlerts, keyToMatch);

      try {
        for (AlertDto<?> alert : collidingAlerts) {
          List<AlertKey> keys = alertIdToCalculatedKey.computeIfAbsent(alert.getId(), alertId -> alertDtoProcessorManager.extractKeys(alert.getLatestEvent()));
          if (keys!=null) {
            for (AlertKey key : keys) {
              if (keyToMatch.equals(key)) {
                return alert;
              }
            }
          }
        }
      } catch (Exception e) {
        LOGGER.error("Error in processing event, please check the proper alert processor is setup in AlertDtoProcessorManager class ",e);
      }

      return null;
    }
  }
}
