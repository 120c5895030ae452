/*
 * Prepares the MongoDB "alerts" collection that stores AlertDocument records and keeps it trimmed.
 * The constructor runs in a fixed order. It first drops the collection when the version recorded
 * in the "config" collection differs. It then builds a codec registry from POJO class models for
 * the alert payload types, opens the typed collection and fixes its indexes. Finally it schedules
 * a daily purge of old resolved alerts on a shared executor. Callers read and write alerts through
 * getAlertsCollection, and close stops further purges.
 */
package com.melritix.lanet.server.database;

import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.AlertUserStatus;
import com.melritix.lanet.server.core.alerts2.identifiers.AbstractIpslaTestEventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.BgpPeerChangeEventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.CriticalTrafficResponseTimeEventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.CustomOidEventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.DeviceFlowStopEventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.DiskUtilizationEventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.EventGeneratedFiveTuple;
import com.melritix.lanet.server.core.alerts2.identifiers.InterfaceErrorEventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.InterfaceUtilizationEventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.MediaJitterAverageEventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.MediaJitterMaxEventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.MediaPacketLossPercentEventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.NodeCpuUtilizationEventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.NodeDisconnectEventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.NodeMemoryUtilizationEventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.PfRv3ThresholdCrossedEventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.QoSClassDefaultDropEventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.QoSClassDropEventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.QoSInterfaceDropEventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.RoutingAdjacencyEventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.RoutingPollErrorEventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.SdwanPathChangeEventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.SpanningTreeTopologyEventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.TestEventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.ViptelaAlarmPayload;
import com.melritix.lanet.server.core.alerts2.identifiers.ViptelaSlaClassEventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.VoiceDscpEventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.VoiceVideoEventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.rankedeventgenerators.DeviceCpuRankedEventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.rankedeventgenerators.DeviceDownRankedEventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.rankedeventgenerators.DeviceMemRankedEventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.rankedeventgenerators.InterfaceDownRankedEventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.rankedeventgenerators.NetworkAvcAppDelayRankedEventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.rankedeventgenerators.NetworkAvcDelayRankedEventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.rankedeventgenerators.SiteSnmpReachabilityRankedEventGenerator;
import com.melritix.lanet.server.core.alerts2.persistence.database.AlertDocument;
import com.melritix.lanet.server.core.alerts2.persistence.database.AlertingCustomCodecProvider;
import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.result.DeleteResult;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.Document;
import org.bson.codecs.configuration.CodecRegistries;
import org.bson.codecs.configuration.CodecRegistry;
import org.bson.codecs.pojo.ClassModel;
import org.bson.codecs.pojo.ClassModelBuilder;
import org.bson.codecs.pojo.PojoCodecProvider;

public class MongoAlertsCollectionManager {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * The version stamp lives under this key in the config document whose _id is "alerting";
     * changing ALERTS_COLLECTION_VERSION makes the next startup drop the whole alerts collection
     * once.
     */
    private static final String ALERTS_COLLECTION_VERSION_KEY = "alerts collection version";
    private static final String ALERTS_COLLECTION_VERSION = "4";
    /**
     * A purge run deletes resolved alerts whose createdTime is more than 60 days before that run;
     * alerts in any other status are kept however old they are.
     */
    private static final Duration OLDEST_AGE_TO_KEEP = Duration.ofDays(60);
    /**
     * Together with PURGE_INTERVAL_UNIT this repeats the purge once a day, and the first run
     * starts as soon as the constructor schedules it.
     */
    private static final int PURGE_INTERVAL = 1;
    private static final TimeUnit PURGE_INTERVAL_UNIT = TimeUnit.DAYS;

    private final MongoCollection<AlertDocument> alertsCollection;
    /**
     * Handle to the repeating purge, kept so that close can cancel it.
     */
    private final ScheduledFuture<?> purgeTaskFuture;

    public MongoAlertsCollectionManager(MongoDatabase mongoDatabase) {
        // Must run before the typed collection is opened and indexed, so that a dropped outdated
        // collection is recreated below with the current indexes.
        dropAlertsCollectionIfOldVersion(mongoDatabase);

        // automatic(true) builds a model on first use for any class not registered here, while the
        // registered models below take their place for the listed payload classes.
        PojoCodecProvider pojoCodecProvider = PojoCodecProvider.builder()
                .register(constructCustomClassModels())
                .automatic(true)
                .build();
        // Registries are searched in order, so a type the driver's default registry already
        // handles keeps that codec; only other types fall through to the alerting codec provider
        // and then to the POJO provider.
        CodecRegistry alertingCodecRegistry = CodecRegistries.fromRegistries(
                MongoClient.getDefaultCodecRegistry(),
                CodecRegistries.fromProviders(new AlertingCustomCodecProvider(), pojoCodecProvider));

        alertsCollection = mongoDatabase
                .getCollection("alerts", AlertDocument.class)
                .withCodecRegistry(alertingCodecRegistry);

        // The hashed index supports equality lookups on key; createIndex does nothing when an
        // identical index already exists, so repeating it on each startup changes nothing.
        alertsCollection.createIndex(Indexes.hashed("key"));

        // replace an expiring createdTime index with a plain one
        if (hasOldCreatedTimeExpireAfterIndex()) {
            // MongoDB refuses to create an index whose key pattern matches an existing index but
            // whose options differ, so the TTL version has to be dropped first or the createIndex
            // below would fail.
            alertsCollection.dropIndex(new BasicDBObject("createdTime", 1));
        }
        // A TTL index would delete alerts by age alone, whatever their status; this plain index
        // instead backs the createdTime range filter used by the purge task.
        alertsCollection.createIndex(new BasicDBObject("createdTime", 1));

        // Runs on the shared scheduler with no initial delay; the task catches its own exceptions
        // because a fixed-rate task that throws is never run again.
        purgeTaskFuture = ThreadManagement.getSharedScheduledExecutorService().scheduleAtFixedRate(
                new PurgeOldResolvedAlertsTask(OLDEST_AGE_TO_KEEP, alertsCollection),
                0, PURGE_INTERVAL, PURGE_INTERVAL_UNIT);
    }

    /**
     * The returned collection carries the alerting codec registry, so AlertDocument values and
     * their payloads are encoded and decoded with the models built here.
     */
    public MongoCollection<AlertDocument> getAlertsCollection() {
        return alertsCollection;
    }

    /**
     * cancel(false) lets a purge already in progress finish and only prevents further runs; the
     * collection itself is not closed.
     */
    public void close() {
        purgeTaskFuture.cancel(false);
    }

    /**
     * The five-tuple model is built without a discriminator and the payload models with one, so
     * stored payloads record their concrete class and the POJO codec can pick that class when
     * decoding. All of these models also write null properties.
     */
    private ClassModel[] constructCustomClassModels() {
        ClassModelBuilder<EventGeneratedFiveTuple> fiveTupleModelBuilder = ClassModel.builder(EventGeneratedFiveTuple.class);
        enableNullFieldSerialization(fiveTupleModelBuilder);

        return new ClassModel[]{
                fiveTupleModelBuilder.build(),
                constructCustomClassModel(SdwanPathChangeEventGenerator.SdwanPathChange.class),
                constructCustomClassModel(BgpPeerChangeEventGenerator.BgpPeerChangeEvent.class),
                constructCustomClassModel(TestEventGenerator.TestEventPayload.class),
                constructCustomClassModel(InterfaceUtilizationEventGenerator.InterfaceUtilizationAlertPayload.class),
                constructCustomClassModel(DeviceDownRankedEventGenerator.DeviceDownEvent.class),
                constructCustomClassModel(MediaJitterAverageEventGenerator.MediaJitterAverageEvent.class),
                constructCustomClassModel(MediaPacketLossPercentEventGenerator.MediaPacketLossPercentEvent.class),
                constructCustomClassModel(NodeDisconnectEventGenerator.NodeDisconnectEvent.class),
                constructCustomClassModel(PfRv3ThresholdCrossedEventGenerator.PfRv3ThresholdCrossedEvent.class),
                constructCustomClassModel(NodeDisconnectEventGenerator.NodeDisconnectEvent.class),
                constructCustomClassModel(DeviceCpuRankedEventGenerator.DeviceCpuEvent.class),
                constructCustomClassModel(VoiceVideoEventGenerator.VoiceVideoEvent.class),
                constructCustomClassModel(VoiceDscpEventGenerator.VoiceDscpEvent.class),
                constructCustomClassModel(DeviceMemRankedEventGenerator.DeviceMemEvent.class),
                constructCustomClassModel(CriticalTrafficResponseTimeEventGenerator.CriticalTrafficResponseTimeEvent.class),
                constructCustomClassModel(MediaJitterMaxEventGenerator.MediaJitterMaxEvent.class),
                constructCustomClassModel(InterfaceDownRankedEventGenerator.InterfaceDownEvent.class),
                constructCustomClassModel(QoSInterfaceDropEventGenerator.QoSInterfaceDropEvent.class),
                constructCustomClassModel(CustomOidEventGenerator.CustomOidAlertPayload.class),
                constructCustomClassModel(QoSClassDropEventGenerator.QoSClassDropEvent.class),
                constructCustomClassModel(QoSClassDefaultDropEventGenerator.QoSClassDefaultDropEvent.class),
                constructCustomClassModel(DiskUtilizationEventGenerator.DiskUtilizationEvent.class),
                constructCustomClassModel(NodeCpuUtilizationEventGenerator.NodeCpuUtilizationEvent.class),
                constructCustomClassModel(DeviceFlowStopEventGenerator.DeviceFlowInfoEvent.class),
                constructCustomClassModel(ViptelaAlarmPayload.class),
                constructCustomClassModel(ViptelaAlarmPayload.ViptelaApiEventPayload.class),
                constructCustomClassModel(ViptelaAlarmPayload.ViptelaApiAlarmValuePayload.class),
                constructCustomClassModel(ViptelaAlarmPayload.ViptelaApiDevicePayload.class),
                constructCustomClassModel(NetworkAvcDelayRankedEventGenerator.NetworkAvcDelayEvent.class),
                constructCustomClassModel(NetworkAvcAppDelayRankedEventGenerator.NetworkAvcAppDelayEvent.class),
                constructCustomClassModel(NodeMemoryUtilizationEventGenerator.NodeMemoryUtilizationEvent.class),
                constructCustomClassModel(ViptelaSlaClassEventGenerator.ViptelaSlaClassChangedEvent.class),
                constructCustomClassModel(InterfaceErrorEventGenerator.InterfaceErrorEvent.class),
                constructCustomClassModel(RoutingAdjacencyEventGenerator.RoutingAdjacencyEvent.class),
                constructCustomClassModel(RoutingPollErrorEventGenerator.RoutingPollErrorEvent.class),
                constructCustomClassModel(AbstractIpslaTestEventGenerator.IpslaAllTestEvent.class),
                constructCustomClassModel(SpanningTreeTopologyEventGenerator.SpanningTreeTopologyEvent.class),
                constructCustomClassModel(SiteSnmpReachabilityRankedEventGenerator.SiteSnmpReachabilityEvent.class),
        };
    }

    /**
     * For example, a NodeDisconnectEvent is written with a discriminator field naming its class
     * plus every property, including the null ones.
     */
    private <S> ClassModel<S> constructCustomClassModel(Class<S> classType) {
        ClassModelBuilder<S> builder = ClassModel.builder(classType)
                .enableDiscriminator(true);
        enableNullFieldSerialization(builder);

        return builder.build();
    }

    /**
     * The POJO codec leaves out null-valued properties by default; replacing each property's
     * serialization check with one that always returns true writes them as explicit nulls instead.
     * It changes only the properties the builder has already found, so it must run before build.
     */
    private void enableNullFieldSerialization(ClassModelBuilder<?> builder) {
        builder.getPropertyModelBuilders()
                .forEach(propertyModelBuilder -> propertyModelBuilder.propertySerialization(shouldSerialize -> true));
    }

    private void dropAlertsCollectionIfOldVersion(MongoDatabase mongoDatabase) {
        ValidationUtils.checkNull(mongoDatabase);

        MongoCollection<Document> configCollection = mongoDatabase.getCollection("config");
        // Filters.eq with a single value matches on _id, so this reads the config document whose
        // _id is "alerting". A missing document is treated as an empty one, which has no version
        // and therefore triggers the drop.
        Document alertsConfig = configCollection.find(Filters.eq("alerting")).first();
        if (alertsConfig == null) {
            alertsConfig = new Document();
        }
        // Any stored value other than the string "4" counts as outdated, including a missing key
        // or the number 4.
        if (!ALERTS_COLLECTION_VERSION.equals(alertsConfig.get(ALERTS_COLLECTION_VERSION_KEY))) {
            mongoDatabase.getCollection("alerts").drop();
            UpdateOptions options = new UpdateOptions().upsert(true);
            // The $set writes the existing config fields back together with the new version, and
            // the upsert creates the "alerting" document on first startup; on later startups the
            // versions match and this block is skipped.
            Document update = new Document("$set", alertsConfig.append(ALERTS_COLLECTION_VERSION_KEY, ALERTS_COLLECTION_VERSION));
            configCollection.updateOne(Filters.eq("alerting"), update, options);
        }
    }

    /**
     * Looks for the index MongoDB names createdTime_1 (ascending createdTime) that carries
     * expireAfterSeconds, which marks it as a TTL index; a plain createdTime_1 or any other index
     * gives false. It reads alertsCollection, so it is only called after that field is assigned.
     * Try-with-resources closes the cursor even on the early return.
     */
    private boolean hasOldCreatedTimeExpireAfterIndex() {
        try (MongoCursor<Document> indexCursor = alertsCollection.listIndexes().iterator()) {
            while (indexCursor.hasNext()) {
                Document indexDocument = indexCursor.next();
                String indexName = indexDocument.get("name", String.class);
                boolean containsExpireAfterSeconds = indexDocument.containsKey("expireAfterSeconds");
                if (indexName.equals("createdTime_1") && containsExpireAfterSeconds) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * On each run it deletes alerts that are both RESOLVED and older than oldestAgeToKeep.
     */
    private static final class PurgeOldResolvedAlertsTask implements Runnable {
        private final Duration oldestAgeToKeep;
        private final MongoCollection<AlertDocument> alertsCollection;

        public PurgeOldResolvedAlertsTask(Duration oldestAgeToKeep, MongoCollection<AlertDocument> alertsCollection) {
            ValidationUtils.checkAllNull(oldestAgeToKeep, alertsCollection);
            this.oldestAgeToKeep = oldestAgeToKeep;
            this.alertsCollection = alertsCollection;
        }

        @Override
        public void run() {
            String collectionName = alertsCollection.getNamespace().toString();
            LOGGER.info("Started purging old alerts from " + collectionName);
            try {
                // The cutoff is recomputed on every run. Example with the 60-day limit: a run
                // deletes a RESOLVED alert created 61 days earlier and keeps one created 59 days
                // earlier. It keeps any alert that is not RESOLVED, whatever its age.
                Instant oldestAcceptableCreatedTime = Instant.now().minus(oldestAgeToKeep);
                DeleteResult deleteResult = alertsCollection.deleteMany(
                        Filters.and(
                                Filters.eq("userStatus", AlertUserStatus.RESOLVED.toString()),
                                Filters.lt("createdTime", oldestAcceptableCreatedTime)
                        ));
                LOGGER.info("Completed purging old alerts. {} alerts were removed from {}",
                        deleteResult.getDeletedCount(), collectionName);
            } catch (Exception e) {
                LOGGER.error("Purging old alerts from " + collectionName + " failed with an exception", e);
            }
        }
    }
}
