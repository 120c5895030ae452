package com.melritix.lanet.server.core.alerts2;

import static com.melritix.commons.util.ValidationUtils.checkAllNull;
import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.server.core.alerts2.AlertReportQueryManager.WanInterfaceEntityIdAlertKey;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.persistence.database.AlertDocument;
import com.mongodb.Block;
import com.mongodb.MongoBulkWriteException;
import com.mongodb.bulk.BulkWriteError;
import com.mongodb.Function;
import com.mongodb.MongoNamespace;
import com.mongodb.MongoWriteException;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Accumulators;
import com.mongodb.client.model.Aggregates;
import com.mongodb.client.model.BulkWriteOptions;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.FindOneAndReplaceOptions;
import com.mongodb.client.model.InsertOneModel;
import com.mongodb.client.model.ReplaceOneModel;
import com.mongodb.client.model.ReturnDocument;
import com.mongodb.client.model.Sorts;
import com.mongodb.client.model.WriteModel;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Spliterator;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.Document;
import org.bson.codecs.configuration.CodecConfigurationException;
import org.bson.conversions.Bson;

/**
 * Default {@see AlertingStorageAndStatusManager} implementation based on a Mongo DB backstore.
 */
public class MongoAlertingStorageAndStatusManager implements AlertingStorageAndStatusManager, UserStatusChangedPublisher {

  private static final Logger LOGGER = LogManager.getLogger();

  private static final String ID = "_id";
  private final MongoCollection<AlertDocument> alertsCollection;
  private final AlertQueryConversion alertQueryConversion;

  /**
   * Listeners are called through the dispatcher's proxy, so one call here reaches every registered
   * listener.
   */
  private final EventDispatcher<UserStatusChangedListener> listenerEventDispatcher = EventDispatcher.makeDispatcher(UserStatusChangedListener.class);


  public MongoAlertingStorageAndStatusManager(MongoCollection<AlertDocument> alertsCollection,
                                              AlertQueryConversion alertQueryConversion) {
    // Both the collection and the query conversion are required. Every query and every filter
    // built later depends on them.
    checkNull(alertsCollection);
    checkNull(alertQueryConversion);
    this.alertsCollection = alertsCollection;
    this.alertQueryConversion = alertQueryConversion;
  }

  /**
   * Sets an existing {@see AlertDto} {@link AlertUserStatus}. Fails if the userStatus transition is invalid.
   *
   * @param id id not null, must represent an existing {@see AlertDto}.
   * @param userStatus new userStatus to set.
   * @return the updated {@see AlertDto}, or null if the alert was not found or could not be updated.
   * @throws {@link IllegalArgumentException} if the userStatus transition is invalid
   */
  @Override
  public AlertDto<?> setAlertUserStatus(UUID id, AlertUserStatus userStatus) {
    checkNull(id);
    checkNull(userStatus);

    AlertDto<?> alertDto = getAlertById(id);
    if (alertDto != null) {
      // The transition is checked against the status read from the database, not against the one
      // on any DTO the caller holds.
      if (!AlertingUserStatusUtils.isValidUserStatusTransition(alertDto.getUserStatus(), userStatus)) {
        throw new IllegalArgumentException(
            String.format("Not allowed change alert status from %s to %s", alertDto.getUserStatus(), userStatus));
      }
      AlertDto<?> updatedAlert = updateAlert(alertDto.withUserStatus(userStatus));
      if (updatedAlert != null) {
        LOGGER.info("Updated user status for alert with id " + id + " to user status " + userStatus);
        return updatedAlert;
      }
    }
    return null;
  }

  /**
   * Get ongoing {@see AlertDto)s} matching the given key
   *
   * @param key key to match against the alerts.
   * @return the list of {@see AlertDto)s} that matched the given key or null if an error occurred.
   */
  @Override
  public List<AlertDto<?>> getOngoingAlertsByKey(int key) {
    Map<Integer, List<AlertDto<?>>> matchingAlerts = getOngoingAlertsByKeys(Collections.singleton(key));
    // Null is returned both after a schema error and when no ongoing alert has this key, because
    // keys without matches are absent from the map.
    return matchingAlerts == null ? null : matchingAlerts.get(key);
  }

  /**
   * Get ongoing {@see AlertDto)s} matching the given keys
   *
   * @return a Map of {@see AlertDto)s} by keys (passed in) that matched the given key or null if an error occurred.
   * @param keys keys to match against the alerts.
   */
  @Override
  public Map<Integer, List<AlertDto<?>>> getOngoingAlertsByKeys(Set<Integer> keys) {
    checkNull(keys);

    try {
      FindIterable<AlertDocument> alertDocuments =
          alertsCollection.find(
              Filters.and(Filters.in("key", keys),
                  Filters.ne("state", AlertInternalState.INACTIVE_USER_RESOLVED.toString()),
                  Filters.ne("state", AlertInternalState.INACTIVE_CLEARED.toString())));
      Map<Integer, List<AlertDto<?>>> mappedAlerts = new HashMap<>();
      for (AlertDocument alertDocument : alertDocuments) {
        // Only keys that have at least one ongoing alert get an entry. Most keys are expected to
        // hold a single alert, hence the initial capacity of one.
        List<AlertDto<?>> alertsWithThisIntegerKey = mappedAlerts.computeIfAbsent(alertDocument.getKey(), (integer) -> new ArrayList<>(1));
        alertsWithThisIntegerKey.add(alertDocument.toAlertDto());
      }
      return mappedAlerts;
    } catch (CodecConfigurationException e) {
      handleAlertSchemaChange(e);
      return null;
    }
  }

  /**
   * Stores the given alert into the mongo database.
   *
   * @param alert alert to store into the mongo db
   */
  @Override
  public void storeAlert(AlertDto<?> alert) {
    checkNull(alert);

    try {
      alertsCollection.insertOne(new AlertDocument(alert));
    } catch (MongoWriteException e) {
      // The lookup of the existing alert is a second query, and it can itself trigger the schema
      // backup. The insert failure is only logged, so the caller is not told that the alert was
      // not stored.
      String exceptionDetails = "Exception inserting alert\nAlert being inserted:\n" + alert + "\nExisting alert with same id:\n" + getAlertById(alert.getId());
      LOGGER.error(exceptionDetails, e);
    }
  }

  /**
   * Notifies the user status listeners and updates an alert in the mongo database
   *
   * @param alert
   * @return the updated alert, or null if it could not be updated
   */
  AlertDto<?> updateAlert(AlertDto<?> alert) {
    checkNull(alert);
    AlertDocument alertDocument = new AlertDocument(alert);
    // Listeners are notified before the replace runs, so they see the change even when no stored
    // alert has this id and null is returned.
    listenerEventDispatcher.getDispatchingProxy().userStatusChanged(alert);
    // The options return the document as it is after the replace. The result is null only when no
    // stored document has this id.
    AlertDocument resultDocument = alertsCollection.findOneAndReplace(Filters.eq(ID, alert.getId()), alertDocument, new FindOneAndReplaceOptions().returnDocument(ReturnDocument.AFTER));
    if (resultDocument == null) {
      LOGGER.error("Unable to update alert: " + alert);
      return null;
    } else {
      return resultDocument.toAlertDto();
    }
  }

  /**
   * Stores new alerts and replaces existing ones in one unordered batch. Returns the inputs whose
   * writes did not fail. A failure is logged and never rethrown.
   */
  @Override
  public List<AlertDto<?>> bulkWrite(Collection<AlertDto<?>> inserts, Collection<AlertDto<?>> updates) {
    checkNull(inserts);
    checkNull(updates);

    List<AlertDto<?>> results = new ArrayList<>();
    // The driver rejects an empty write list with an exception, so nothing is sent when both
    // collections are empty.
    if (inserts.isEmpty() && updates.isEmpty()) {
      return results;
    }

    List<WriteModel<AlertDocument>> writes = new ArrayList<>();
    for (AlertDto<?> insert : inserts) {
      writes.add(new InsertOneModel<>(new AlertDocument(insert)));
      results.add(insert);
    }
    for (AlertDto<?> update : updates) {
      writes.add(new ReplaceOneModel<>(Filters.eq(ID, update.getId()), new AlertDocument(update)));
      results.add(update);
    }

    try {
      // The bulk write is unordered, so the server attempts every write even after one fails, and
      // each failure is reported with its index in the writes list. The results list is built in
      // the same loop order as the writes (inserts first, then updates), so an error index points
      // at the same entry in both lists.
      alertsCollection.bulkWrite(writes, new BulkWriteOptions().ordered(false));
    } catch (MongoBulkWriteException e) {
      LOGGER.error("Failed to bulk update/store alert(s)", e);

      // We remove the failed requests from the results, highest index first so the
      // remaining indexes stay valid.
      List<BulkWriteError> bulkWriteErrors = e.getWriteErrors();
      // A replace whose id matches no document is not a write error, so that update stays in the
      // returned results even though nothing was stored. The returned entries are the caller's
      // DTOs, not the stored documents.
      bulkWriteErrors
          .stream()
          .map(BulkWriteError::getIndex)
          .sorted(Comparator.reverseOrder())
          .forEach(index -> results.remove(index.intValue()));
    }

    return results;
  }

  /**
   * Gets the alerts stored in the mongo db for the given alert filtered types that have the alert userStatus equals to alert userStatus active.
   * If no filtered types is present, return all active alerts.
   *
   * @return the list of stored {@see AlertDto)s}.
   */
  @Override
  public List<AlertDto<?>> getActiveAlerts(Collection<AlertIdentifierType> filteredTypes) {
    checkNull(filteredTypes);

    List<AlertDto<?>> alerts = new ArrayList<>();
    Block<AlertDto<?>> collectToList = alerts::add;
    Bson coreFilter = Filters.eq("userStatus", AlertUserStatus.ACTIVE.toString());

    Bson typeFilter = null;
    // With no types given, all active alerts are returned regardless of type.
    if (!filteredTypes.isEmpty()) {
      Set<String> uniqueTypes = filteredTypes.stream().distinct().map(Object::toString).collect(Collectors.toSet());
      typeFilter = Filters.in("type", uniqueTypes);
    }

    Bson filter = typeFilter != null ? Filters.and(coreFilter, typeFilter) : coreFilter;

    try {
      // Alerts are added one by one as they are decoded, so after a schema error the list may
      // still hold the alerts read before the failure.
      alertsCollection.find(filter)
          .sort(Sorts.descending("createdTime"))
          .map(AlertDocument::toAlertDto)
          .forEach(collectToList);
    } catch (CodecConfigurationException e) {
      handleAlertSchemaChange(e);
    }

    return alerts;
  }

  /**
   * Gets the counts of active alerts per severity given an {@link AlertQuery}.
   *
   * @param alertQuery
   * @return a map of {@link DefaultAlertLabel} as key and counts as value.
   */
  @Override
  public Map<DefaultAlertLabel, Integer> getActiveCountsPerSeverity(AlertQuery alertQuery) {
    checkNull(alertQuery);
    Bson filter = createActiveAlertQueryFilter(alertQuery);
    return getAggregateSeverityWithAndedFilters(filter);
  }

  /*
     Gets the alerts stored in the mongo db.

     @return The list of {@see AlertDto)s} stored in the mongo db.
   */
  @Override
  public List<AlertDto<?>> getStoredAlerts() {
    List<AlertDto<?>> alerts = new ArrayList<>();
    Block<AlertDto<?>> collectToList = alerts::add;

    try {
      alertsCollection.find()
          .sort(Sorts.descending("createdTime"))
          .map(AlertDocument::toAlertDto)
          .forEach(collectToList);
    } catch (CodecConfigurationException e) {
      handleAlertSchemaChange(e);
    }

    return alerts;
  }

  /*
   *  Return a list of all alerts that were created between an earlier and a later Instant, or have an active status and was created before the later instant.
   *
   *  @param startTime the {@link Instant} to start fetching from the mongo db.
   *  @param endTime the {@link Instant} to end the gathering from the mongo db.
   *   @param filteredTypes types to filter against.
   *
   *  @returns an {@link List<AlertDto<?>>} containing alerts after the earlier {@link Instant} and earlier than the later {@link Instant}.
   */
  @Override
  public List<AlertDto<?>> getOngoingOrActiveAlertsByTime(Instant startTime, Instant endTime, AlertIdentifierType... filteredTypes) {
    checkNull(startTime);
    checkNull(endTime);

    Bson typeFilter = null;
    // A null or empty type list leaves the type unrestricted.
    if (filteredTypes != null && filteredTypes.length > 0) {
      Set<String> uniqueTypes = Stream.of(filteredTypes).map(Enum::toString).collect(Collectors.toSet());
      typeFilter = Filters.in("type", uniqueTypes);
    }

    // Both time bounds are exclusive. An alert that matches both branches is returned only once,
    // since this is a single query.
    Bson coreFilter = Filters.or(Filters.and(Filters.gt("createdTime", startTime), Filters.lt("createdTime", endTime)),
        Filters.and(Filters.lt("createdTime", endTime),
            Filters.eq("userStatus", AlertUserStatus.ACTIVE.toString())));
    Bson queryFilter = typeFilter == null ? coreFilter : Filters.and(typeFilter, coreFilter);

    List<AlertDto<?>> alerts = new ArrayList<>();
    Block<AlertDto<?>> collectToList = alerts::add;

    try {
      alertsCollection.find(queryFilter)
          .sort(Sorts.descending("createdTime"))
          .map(AlertDocument::toAlertDto)
          .forEach(collectToList);
    } catch (CodecConfigurationException e) {
      handleAlertSchemaChange(e);
    }

    return alerts;
  }


  /**
   * Gets the count of alerts from the stored Mongo collection
   * by key =  {@link AlertIdentifierType} value as
   * {@link Pair<AlertIdentifierType, DefaultAlertLabel>}
   *
   * @param alertQuery
   * @return a map of alert identifier type as key and counts as a value.
   */
  @Override
  public Map<Pair<AlertIdentifierType, DefaultAlertLabel>, Integer> getCountsByAlertType(AlertQuery alertQuery) {
    checkNull(alertQuery);
    Map<Pair<AlertIdentifierType, DefaultAlertLabel>, Integer> map = new HashMap<>();
    // Stored type strings must be exact constant names of the enum.
    Function<String, AlertIdentifierType> function = field -> Enum.valueOf(AlertIdentifierType.class, field);
    aggregateResultForSeverityAndDynamicField("alertIdentifierType", "$type", map, function, alertQuery);
    return map;
  }

  /**
   * Counts active alerts matching the query, grouped by latest-event interface name and severity.
   */
  @Override
  public Map<Pair<String, DefaultAlertLabel>, Integer> getAlertCountsByInterface(AlertQuery alertQuery) {
    checkNull(alertQuery);
    Map<Pair<String, DefaultAlertLabel>, Integer> map = new HashMap<>();
    Function<String, String> function = field -> field;
    aggregateResultForSeverityAndDynamicField("interfaceName", "$latestEvent.payload.interfaceName", map, function, alertQuery);
    return map;
  }

  /**
   * Gets an alert by id.
   *
   * @param id the id of the {@link AlertDto} to find in the mongo database
   * @return Alert if it exists in the db, otherwise null
   */
  AlertDto<?> getAlertById(UUID id) {
    checkNull(id);

    try {
      AlertDocument alertDocument = alertsCollection.find(Filters.eq(ID, id)).first();
      return alertDocument == null ? null : alertDocument.toAlertDto();
    } catch (CodecConfigurationException e) {
      handleAlertSchemaChange(e);
      return null;
    }
  }

  /**
   * Gets the count of alerts from the stored Mongo collection
   * by key =  {@link DeviceSerial} value = {@link DefaultAlertLabel}
   *
   * @param alertQuery
   * @return a map with {@link DeviceSerial} as a key and count as a value.
   */
  @Override
  public Map<Pair<DeviceSerial, DefaultAlertLabel>, Integer> getSeverityCountByDeviceSerial(AlertQuery alertQuery) {
    checkNull(alertQuery);
    Map<Pair<DeviceSerial, DefaultAlertLabel>, Integer> map = new HashMap<>();
    Function<String, DeviceSerial> function = serial -> new DeviceSerial(serial);
    aggregateResultForSeverityAndDynamicField("deviceSerial",
        "$latestEvent.payload.deviceSerial", map, function, alertQuery);
    return map;
  }

  /**
   * Returns a list of filtered alerts using the given {@link AlertQuery}.
   *
   * @param alertQuery
   * @return a list of {@link AlertDto} that corresponds to the given {@link AlertQuery}.
   */
  @Override
  public List<AlertDto<?>> getAlerts(AlertQuery alertQuery) {
    checkNull(alertQuery);

    List<AlertDto<?>> alerts = new ArrayList<>();
    Bson alertQueryFilter = alertQueryConversion.generateQueryFilter(alertQuery);
    Predicate<AlertDocument> alertDocumentFilter = alertQueryConversion.generateAlertDocumentFilter(alertQuery);

    // Create the aggregation operations
    List<Bson> alertAggregation = new ArrayList<>();
    if (alertQueryFilter != null) {
      alertAggregation.add(Aggregates.match(alertQueryFilter));
    }
    alertAggregation.add(Aggregates.sort(Sorts.descending("createdTime")));
    // A max count of zero or less means no limit. The limit is applied in the database before the
    // in-memory predicate, so fewer than max count alerts can be returned.
    if (alertQuery.getMaxCount() > 0) {
      alertAggregation.add(Aggregates.limit(alertQuery.getMaxCount()));
    }

    try {
      // Disk use is allowed so that the sort stage is not bound by the server's memory limit for
      // aggregation stages.
      Spliterator<AlertDocument> spliterator = alertsCollection.aggregate(alertAggregation).allowDiskUse(true).spliterator();
      // apply the document predicate filter in memory, if any
      if (alertDocumentFilter == null) {
        // The list is replaced only once the whole stream has been collected. After a schema error
        // the empty list from the start of the method is returned.
        alerts = StreamSupport.stream(spliterator, false).map(AlertDocument::toAlertDto).collect(Collectors.toList());
      } else {
        alerts = StreamSupport.stream(spliterator, false).filter(alertDocumentFilter).map(AlertDocument::toAlertDto).collect(Collectors.toList());
      }
    } catch (CodecConfigurationException e) {
      handleAlertSchemaChange(e);
    }
    return alerts;
  }

  /**
   * Gets a map of active alert counts given an {@link AlertQuery}.
   *
   * @param alertQuery
   * @return a map of {@link WanInterfaceEntityIdAlertKey} as key and counts as value.
   */
  @Override
  public Map<WanInterfaceEntityIdAlertKey, Integer> getCountByInterfaceAndDevice(AlertQuery alertQuery) {
    checkNull(alertQuery);
    Bson filter = createActiveAlertQueryFilter(alertQuery);
    return aggregateResultForInterfaceAndDevice(filter);
  }

  /**
   * Alerts in the clearing state are returned in no particular order, since no sort is applied.
   */
  public List<AlertDto<?>> getClearingAlerts() {
    List<AlertDto<?>> alerts = new ArrayList<>();
    Block<AlertDto<?>> collectToList = alerts::add;

    try {
      alertsCollection.find(Filters.eq("state", AlertInternalState.CLEARING.toString()))
            .map(AlertDocument::toAlertDto)
            .forEach(collectToList);
    } catch (CodecConfigurationException e) {
      handleAlertSchemaChange(e);

    }
    return alerts;
  }

  /**
   * Clearing stamps the inactive-cleared state with the current time and goes through updateAlert,
   * so user status listeners are notified of clears as well.
   */
  public AlertDto<?> clearAlert(AlertDto<?> alert) {
    checkNull(alert);
    AlertDto<?> clearedAlert = alert.withState(AlertInternalState.INACTIVE_CLEARED, Instant.now());
    return updateAlert(clearedAlert);
  }

  /*
    When the stored alerts no longer match the alert schema, the collection is renamed to a time-stamped backup collection.
   */
  private void handleAlertSchemaChange(CodecConfigurationException schemaException) {
    // The backup name is the full database.collection name with the epoch milliseconds appended
    // directly, with no separator. For example, db.alerts at 1234 ms becomes db.alerts1234, in the
    // same database. After the rename this instance still points at the original name, so later
    // reads see no documents until new alerts are inserted.
    String alertsCollectionBackupName = alertsCollection.getNamespace().getFullName() + Instant.now().toEpochMilli();
    LOGGER.error("Existing alerts do not match the schema in code. Backing up the alerts to collection: " +
        alertsCollectionBackupName + ". " + schemaException.getMessage());
    alertsCollection.renameCollection(new MongoNamespace(alertsCollectionBackupName));
  }

  /**
   * Creates an aggregate query into the mongo collection grouped by severity,
   * filters the query and returns the counts per severity, with zero for severities without alerts.
   *
   * @param filter
   * @return a map of {@link DefaultAlertLabel} as key and counts as value.
   */
  private Map<DefaultAlertLabel, Integer> getAggregateSeverityWithAndedFilters(Bson filter) {
    // Every label is pre-set to zero, so the map always has an entry for each severity even when
    // no alert matches.
    Map<DefaultAlertLabel, Integer> countsBySeverityMap = new EnumMap<>(DefaultAlertLabel.class);
    for (DefaultAlertLabel label : EnumSet.allOf(DefaultAlertLabel.class)) {
      countsBySeverityMap.put(label, 0);
    }

    try {
      List<Bson> alertAggregation = new ArrayList<>();
      if (filter != null) {
        alertAggregation.add(Aggregates.match(filter));
      }
      // Alerts are counted per latest-event severity. Group ids that are not a label name are
      // logged and skipped, and that label keeps its zero.
      alertAggregation.add(Aggregates.group("$latestEvent.severity", Accumulators.sum("count", 1)));
      alertsCollection.withDocumentClass(Document.class)
          .aggregate(alertAggregation)
          .allowDiskUse(true)
          .forEach((Block<Document>) document -> {
            String severityString = document.get("_id", String.class);
            DefaultAlertLabel severity = null;
            try {
              severity = DefaultAlertLabel.valueOf(severityString);
            } catch (IllegalArgumentException e) {
              LOGGER.warn("Unexpected status found in db, skipping", e);
            }
            Integer count = document.get("count", Integer.class);
            if (severity != null && count != null) {
              countsBySeverityMap.put(severity, count);
            }
          });
    } catch (CodecConfigurationException e) {
      handleAlertSchemaChange(e);
    }

    return countsBySeverityMap;
  }

  /**
   * Creates an aggregate query into the mongo collection using a first field (severity) and a second field that
   * is passed as a parameter (like deviceSerial, alertType, interfaceName).
   * Filters the query and returns results and fills the map that is passed in as a parameter.
   *
   * @param key
   * @param value
   * @param map
   * @param function
   * @param alertQuery never null
   */
  private <T> void aggregateResultForSeverityAndDynamicField(String key, String value, Map<Pair<T, DefaultAlertLabel>, Integer> map, Function<String, T> function, AlertQuery alertQuery) {
    checkAllNull(key, value, map, function, alertQuery);

    try {
      // The group id is nested as {result: {severity, <key>}}, which is why each row is read
      // through _id.result. With key "deviceSerial", a row looks like {_id: {result: {severity: S,
      // deviceSerial: D}}, count: 3}.
      Document groupField = new Document("result", new Document("severity", "$latestEvent.severity").append(key, value));

      List<Bson> alertAggregation = new ArrayList<>();
      Bson filter = createActiveAlertQueryFilter(alertQuery);
      if (filter != null) {
        alertAggregation.add(Aggregates.match(filter));
      }
      alertAggregation.add(Aggregates.group(groupField, Accumulators.sum("count", 1)));
      alertsCollection.withDocumentClass(Document.class)
          .aggregate(alertAggregation)
          .allowDiskUse(true)
          .forEach((Block<Document>) documentFromMongo -> {

            Document result = documentFromMongo.get("_id", Document.class);
            Document toUse = result.get("result", Document.class);
            String severityInString = toUse.get("severity", String.class);
            String dynamicFieldInString = toUse.get(key, String.class);

            T dynamicField = null;
            DefaultAlertLabel severity = null;

            try {
              // An unknown severity name, or a type name rejected by the mapping function, throws
              // IllegalArgumentException here, and that row is skipped.
              severity = DefaultAlertLabel.valueOf(severityInString);
              if (dynamicFieldInString != null) {
                dynamicField = function.apply(dynamicFieldInString);
              }
            } catch (IllegalArgumentException e) {
              LOGGER.warn("Unexpected status found in db, skipping", e);
            }

            Integer count = documentFromMongo.get("count", Integer.class);

            // Alerts missing the dynamic field group under a null value and are dropped here, so
            // the counts do not always add up to the number of matching alerts.
            if (severity != null && count != null && dynamicField != null) {
              map.put(new ImmutablePair<>(dynamicField, severity), count);
            }
          });
    } catch (CodecConfigurationException e) {
      handleAlertSchemaChange(e);
    }
  }


  /**
   * Creates an aggregate query into the mongo collection using a first field (severity) and two more
   * fields (deviceSerial, and interface).
   * Filters the query and returns the counts per key.
   *
   * @param filter
   */
  private Map<WanInterfaceEntityIdAlertKey, Integer> aggregateResultForInterfaceAndDevice(Bson filter) {
    Map<WanInterfaceEntityIdAlertKey, Integer> map = new HashMap<>();

    try {
      Document firstGroup =
          new Document("result", new Document("severity", "$latestEvent.severity")
              .append("device", "$latestEvent.payload.deviceSerial")
              .append("interface", "$latestEvent.payload.interfaceName"));

      List<Bson> alertAggregation = new ArrayList<>();
      if (filter != null) {
        alertAggregation.add(Aggregates.match(filter));
      }
      alertAggregation.add(Aggregates.group(firstGroup, Accumulators.sum("count", 1)));

      alertsCollection.withDocumentClass(Document.class)
          .aggregate(alertAggregation)
          .allowDiskUse(true)
          .forEach((Block<Document>) documentFromMongo -> {

            Document result = documentFromMongo.get("_id", Document.class);
            Document toUse = result.get("result", Document.class);
            String severityInString = toUse.get("severity", String.class);
            String interfaceNameFromMongo = toUse.get("interface", String.class);
            String device = toUse.get("device", String.class);

            String interfaceName = null;
            DefaultAlertLabel severity = null;
            DeviceSerial deviceSerial = null;

            try {
              severity = DefaultAlertLabel.valueOf(severityInString);
              if (interfaceNameFromMongo != null) {
                interfaceName = interfaceNameFromMongo;
              }
              if (device != null) {
                deviceSerial = new DeviceSerial(device);
              }
            } catch (IllegalArgumentException e) {
              LOGGER.warn("Unexpected status found in db, skipping", e);
            }

            Integer count = documentFromMongo.get("count", Integer.class);

            // Only groups with a severity, a device and an interface are counted. Alerts missing
            // either payload field are dropped.
            if (severity != null && deviceSerial != null && interfaceName != null && count != null) {
              map.put(new WanInterfaceEntityIdAlertKey(deviceSerial, interfaceName, severity), count);
            }
          });
    } catch (CodecConfigurationException e) {
      handleAlertSchemaChange(e);
    }
    return map;
  }

  @Override
  public void addUserStatusChangedListener(UserStatusChangedListener listener) {
    checkNull(listener);
    listenerEventDispatcher.addListener(listener);
  }

  @Override
  public void removeUserStatusChangedListener(UserStatusChangedListener listener) {
    checkNull(listener);
    listenerEventDispatcher.removeListener(listener);
  }

  /**
   * Creates the Mongo query filter of an alert query, restricted to ACTIVE alerts and combined with the alert types filter.
   *
   * @param alertQuery
   * @return The aggregate {@see Bson} query filter to keep only active alerts.
   */
  private Bson createActiveAlertQueryFilter(AlertQuery alertQuery) {
    checkNull(alertQuery);
    // The builder starts from the caller's query and forces the user status to ACTIVE. The type
    // filter is still built from the original query.
    AlertQuery.AlertQueryBuilder alertQueryBuilder = AlertQuery.AlertQueryBuilder.builder()
        .withAlertQuery(alertQuery)
        .withUserStatus(AlertUserStatus.ACTIVE)
        ;
    Bson filter = alertQueryConversion.generateQueryFilter(alertQueryBuilder.build());
    Bson alertTypesFilter = alertQueryConversion.generateAlertTypesFilter(alertQuery);

    // A null result means no restriction. Callers then add no match stage and aggregate over the
    // whole collection.
    if (filter != null && alertTypesFilter != null) {
      return Filters.and(filter, alertTypesFilter);
    } else if (filter != null) {
      return filter;
    } else if (alertTypesFilter != null) {
      return alertTypesFilter;
    } else {
      return null;
    }
  }
}
