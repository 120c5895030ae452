/*
 * Opens the MongoDB collection that holds per-month burstable-rate report documents for interfaces
 * and prepares its indexes. The constructor builds a codec registry for
 * InterfaceBurstableRateByMonthReportDocument and opens the typed collection. When the compound
 * unique index is absent, it drops an older two-field index, deletes duplicate documents and then
 * creates that index on year-month, device serial, interface name, business-hours range and
 * direction. It also keeps a TTL index on endTime. matchUniqueKeyFieldsOf builds a filter on the
 * same five-field key.
 */
package com.melritix.lanet.server.database;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.reporting.cache.burstable.rate.InterfaceBurstableRateByMonthReportDocument;
import com.melritix.lanet.server.database.mongodb.codecs.BurstableRateReportCustomCodecProvider;
import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.Document;
import org.bson.codecs.configuration.CodecRegistries;
import org.bson.codecs.configuration.CodecRegistry;
import org.bson.codecs.pojo.ClassModel;
import org.bson.codecs.pojo.ClassModelBuilder;
import org.bson.codecs.pojo.PojoCodecProvider;
import org.bson.conversions.Bson;

public class MongoBurstableRateCacheCollectionManager {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final String BURSTABLE_RATE_COLLECTION_NAME = "wanInterfaceBurstableRate";
    private static final String YEAR_MONTH_FIELD = "yearMonth";
    private static final String DEVICE_SERIAL_FIELD = "deviceSerial";
    private static final String INTERFACE_NAME_FIELD = "interfaceName";
    private static final String BUSINESS_HOURS_RANGE_FIELD = "businessHoursRange";
    private static final String DIRECTION_FIELD = "direction";
    private static final String END_TIME_FIELD = "endTime";
    private static final String UNIQUE_INDEX_NAME = "uniqueIndex";
    /**
     * The order matters: it sets the field order of the compound index and of the keys and log
     * text built in removeBurstableRateDuplicateDocuments.
     */
    private static final List<String> UNIQUE_INDEX_FIELD_NAMES = Arrays.asList(
            YEAR_MONTH_FIELD, DEVICE_SERIAL_FIELD, INTERFACE_NAME_FIELD, BUSINESS_HOURS_RANGE_FIELD, DIRECTION_FIELD);

    private final MongoCollection<InterfaceBurstableRateByMonthReportDocument> collection;

    public MongoBurstableRateCacheCollectionManager(MongoDatabase mongoDatabase) {
        ValidationUtils.checkNull(mongoDatabase);

        PojoCodecProvider pojoCodecProvider = PojoCodecProvider.builder()
                .register(constructCustomClassModels())
                .automatic(true)
                .build();

        CodecRegistry codecRegistry = CodecRegistries.fromRegistries(
                MongoClient.getDefaultCodecRegistry(),
                CodecRegistries.fromProviders(new BurstableRateReportCustomCodecProvider(), pojoCodecProvider));

        collection = mongoDatabase.getCollection(BURSTABLE_RATE_COLLECTION_NAME,
                InterfaceBurstableRateByMonthReportDocument.class)
                .withCodecRegistry(codecRegistry);

        // This migration runs only on a startup that lacks the unique index; later startups find
        // the index by name and skip it.
        if (!indexExists(collection, UNIQUE_INDEX_NAME)) {
            LOGGER.info("updating indexes to enforce uniqueness:");
            String oldDeviceSerialInterfaceNameIndex = "deviceSerial_1_interfaceName_1";
            if (indexExists(collection, oldDeviceSerialInterfaceNameIndex)) {
                LOGGER.info("dropping old index");
                collection.dropIndex(oldDeviceSerialInterfaceNameIndex);
            }
            LOGGER.info("removing duplicate documents");
            // Duplicates have to be removed before the unique index is built, because MongoDB
            // fails to build a unique index over existing duplicate keys.
            removeBurstableRateDuplicateDocuments(mongoDatabase);
            LOGGER.info("creating new unique index");
            collection.createIndex(
                    Indexes.compoundIndex(Indexes.ascending(UNIQUE_INDEX_FIELD_NAMES)),
                    new IndexOptions().unique(true).name(UNIQUE_INDEX_NAME));
        }

        // Documents expire about 180 days after their endTime, removed by MongoDB's TTL monitor;
        // re-creating the identical index on each startup changes nothing.
        collection.createIndex(new BasicDBObject(END_TIME_FIELD, 1), new IndexOptions().expireAfter(180L, TimeUnit.DAYS));
    }

    public MongoCollection<InterfaceBurstableRateByMonthReportDocument> getBurstableRateCollection() {
        return collection;
    }

    private ClassModel<?>[] constructCustomClassModels() {
        return new ClassModel<?>[]{
                constructCustomClassModel(InterfaceBurstableRateByMonthReportDocument.class)
        };
    }

    /**
     * Models built this way write null properties explicitly, unlike classes the POJO provider
     * models automatically.
     */
    private <S> ClassModel<S> constructCustomClassModel(Class<S> classType) {
        ValidationUtils.checkNull(classType);
        ClassModelBuilder<S> builder = ClassModel.builder(classType);
        enableNullFieldSerialization(builder);

        return builder.build();
    }

    private void enableNullFieldSerialization(ClassModelBuilder<?> builder) {
        ValidationUtils.checkNull(builder);
        builder.getPropertyModelBuilders()
                .forEach(propertyModelBuilder -> propertyModelBuilder.propertySerialization(shouldSerialize -> true));
    }

    /**
     * Compares by name only and scans every index the server lists; a name that is not a string
     * never matches.
     */
    private static boolean indexExists(MongoCollection<?> collection, String indexName) {
        ValidationUtils.checkNull(collection);
        ValidationUtils.checkNull(indexName);
        for (Document index : collection.listIndexes()) {
            Object name = index.get("name");
            if (indexName.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the collection as raw documents and groups every _id by the list of its five key-field
     * values, holding all ids in memory at once. A missing field contributes null, so documents
     * missing the same fields fall into one group. Every id except the last one seen in find order
     * is deleted. Example: ids a, b and c sharing one key lead to deleting a and b and keeping c,
     * while a group of one deletes nothing.
     */
    private static void removeBurstableRateDuplicateDocuments(MongoDatabase mongoDatabase) {
        ValidationUtils.checkNull(mongoDatabase);
        MongoCollection<Document> collection = mongoDatabase.getCollection(BURSTABLE_RATE_COLLECTION_NAME);
        Map<List<Object>, List<Object>> keyToDocumentIds = new HashMap<>();
        for (Document document : collection.find()) {
            Object documentId = document.get("_id");
            List<Object> key = UNIQUE_INDEX_FIELD_NAMES.stream()
                    .map(document::get)
                    .collect(Collectors.toList());
            keyToDocumentIds.computeIfAbsent(key, k -> new ArrayList<>()).add(documentId);
        }

        for (Map.Entry<List<Object>, List<Object>> entry : keyToDocumentIds.entrySet()) {
            List<Object> key = entry.getKey();
            List<Object> documentIds = entry.getValue();
            // remove all but the last document with this combination of key field values
            for (int i = 0; i < documentIds.size() - 1; i++) {
                LOGGER.warn("removing duplicate burstable rate document for "
                        + IntStream.range(0, UNIQUE_INDEX_FIELD_NAMES.size())
                        .mapToObj(j -> String.format("%s=%s", UNIQUE_INDEX_FIELD_NAMES.get(j), key.get(j)))
                        .collect(Collectors.joining(",")));
                collection.deleteOne(Filters.eq("_id", documentIds.get(i)));
            }
        }
    }

    /**
     * Matches on the same five fields as the unique index, so once that index exists at most one
     * stored document can match. A null getter value matches documents where the field is null or
     * missing.
     */
    public static Bson matchUniqueKeyFieldsOf(InterfaceBurstableRateByMonthReportDocument document) {
        ValidationUtils.checkNull(document);
        return Filters.and(
                Filters.eq(YEAR_MONTH_FIELD, document.getYearMonth()),
                Filters.eq(DEVICE_SERIAL_FIELD, document.getDeviceSerial()),
                Filters.eq(INTERFACE_NAME_FIELD, document.getInterfaceName()),
                Filters.eq(BUSINESS_HOURS_RANGE_FIELD, document.getBusinessHoursRange()),
                Filters.eq(DIRECTION_FIELD, document.getDirection()));
    }
}
