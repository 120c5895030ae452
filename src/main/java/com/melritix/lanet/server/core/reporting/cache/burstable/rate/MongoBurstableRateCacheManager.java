/*
 * Serves monthly burstable-rate report rows for a set of device interfaces. It reads cached
 * per-interface documents from a MongoDB collection first and runs the QoS query engine only for
 * interfaces that have no cached document. Cached documents are filtered by direction, by the
 * optional dummy-record exclusion and by capacity, then turned into flex data entries. Misses go
 * through runReportAndCache: for months that have already ended, it reruns the report for both
 * directions, upserts one document per result plus a dummy document for each interface with no
 * data, and then filters back to the requested direction. For the current or a later month, or a
 * query with no month, the report is run directly and nothing is stored. Construction may wipe the
 * whole collection once, when an application property asks for it.
 */
package com.melritix.lanet.server.core.reporting.cache.burstable.rate;

import com.melritix.commons.monitor.DebuggingTimer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntity;
import com.melritix.lanet.commons.core.qos.QosQueryEngine;
import com.melritix.lanet.commons.core.qos.flex.QosQueryDataFlexHelper;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.tech.qos.reporting.BurstableRateQuery;
import com.melritix.lanet.server.database.MongoBurstableRateCacheCollectionManager;
import com.melritix.lanet.server.database.mongodb.BurstableRateReportQueryConversion;
import com.mongodb.BasicDBObject;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.ReplaceOneModel;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.WriteModel;
import com.mongodb.client.result.DeleteResult;

import java.io.IOException;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@ThreadSafe
public class MongoBurstableRateCacheManager {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final String INVALIDATE_CACHE_PROPERTY = "invalidate.wan.burstable.rate.cache";
    private static final String IGNORE_DUMMY_RECORDS_PROPERTY = "burstable-rate-cache.ignore-dummy-records";

    /**
     * Read once when the class loads, so changing the property later has no effect until restart.
     * When true, cached placeholder documents for interfaces without data are dropped from
     * results, although they still count as cache hits.
     */
    private static final boolean IGNORE_DUMMY_RECORDS =
            ApplicationProperties.getBooleanProperty(IGNORE_DUMMY_RECORDS_PROPERTY, false);

    /**
     * Holds one document per device serial, interface and direction for a month; bulkUpsert
     * matches rows by the unique key fields that the collection manager derives from each
     * document.
     */
    private final MongoCollection<InterfaceBurstableRateByMonthReportDocument> reportCollection;
    private final QosQueryEngine qosQueryEngine;

    public MongoBurstableRateCacheManager(MongoCollection<InterfaceBurstableRateByMonthReportDocument> reportCollection,
                                          QosQueryEngine qosQueryEngine) {
        ValidationUtils.checkNull(reportCollection);
        ValidationUtils.checkNull(qosQueryEngine);

        this.reportCollection = reportCollection;
        this.qosQueryEngine = qosQueryEngine;

        // Runs on every construction, so each new manager checks the invalidation property before
        // it serves any query.
        invalidateCacheIfRequested();
    }

    /**
     * Get Burstable Rate data from cache or by running report. It also stores the result
     * in cache if not present.
     *
     * @param burstableRateQuery Data Query to fetch the data.
     * @return List of FlexDataEntry
     * @throws InvalidDataException   in case of an invalid Data for the flex data schema
     * @throws NoSuchFieldException   in case a field cannot be read from a flex data record
     */
    public List<FlexDataEntry> getBurstableRateDataWithLogging(BurstableRateQuery burstableRateQuery) throws InvalidDataException, NoSuchFieldException {
        ValidationUtils.checkNull(burstableRateQuery);

        // The timer is created only when debug logging is on, so the normal path pays no timing
        // cost; both branches return the same data.
        if (LOGGER.isDebugEnabled()) {
            final DebuggingTimer stopwatch = new DebuggingTimer();
            stopwatch.start();
            List<FlexDataEntry> burstableRateData = getBurstableRateData(burstableRateQuery);
            stopwatch.stop();
            LOGGER.debug("Time Taken by mongo burst-able rate cache manager for query {} is {} milli seconds", burstableRateQuery, stopwatch.getTotalTimeMillis());

            return burstableRateData;
        } else {
            return getBurstableRateData(burstableRateQuery);
        }
    }

    private List<FlexDataEntry> getBurstableRateData(BurstableRateQuery burstableRateQuery)
            throws InvalidDataException, NoSuchFieldException {
        ValidationUtils.checkNull(burstableRateQuery);
        // The cache lookup decides which interfaces count as hits, and the report is run later
        // only for the rest.
        BurstableRateCacheData burstableRateCacheData = getBurstableRateCacheData(burstableRateQuery);

        Collection<FlexFilterEntity> cacheMissInterfaces = burstableRateQuery.getInterfaceEntities();
        // Removes every interface that has at least one cached document, dummy ones included. For
        // example, a query for interfaces A, B and C with cached documents for A and C leaves only
        // B to be reported.
        cacheMissInterfaces.removeAll(burstableRateCacheData.getCacheHitInterfaces());

        List<FlexDataEntry> reportResults = burstableRateCacheData.getBurstableRateData();

        if (!cacheMissInterfaces.isEmpty()) {
            // Copies the original query and narrows only its interface list, so the time range,
            // direction, month and capacity flag stay the same for the report run.
            BurstableRateQuery queryForCacheMiss = new BurstableRateQuery.BurstableRateQueryBuilder(burstableRateQuery)
                    .withInterfaceEntities(cacheMissInterfaces)
                    .build();
            LOGGER.debug("There are no values in cache for query : {}", () -> queryForCacheMiss);
            List<FlexDataEntry> burstableRateDataFromRunningReport =
                    runReportAndCache(queryForCacheMiss);

            // Freshly reported rows are appended after the cached rows, so cached interfaces come
            // first in the result.
            reportResults.addAll(burstableRateDataFromRunningReport);
        } else {
            LOGGER.debug("Full cache hit for the query: {}", () -> burstableRateQuery);
        }

        return reportResults;
    }

    private Set<FlexFilterEntity> extractInterfacesFromDocuments(Collection<InterfaceBurstableRateByMonthReportDocument> documents) {
        ValidationUtils.checkNull(documents);

        // Keys are device serial plus interface name only, so an interface with documents for both
        // directions yields a single entity in the set.
        return documents.stream()
                .map(document -> new FlexFilterEntity(document.getDeviceSerial(), document.getInterfaceName()))
                .collect(Collectors.toSet());
    }

    private BurstableRateCacheData getBurstableRateCacheData(BurstableRateQuery burstableRateQuery) {
        ValidationUtils.checkNull(burstableRateQuery);

        // The collection filter is built from the query by the conversion helper; direction, dummy
        // and capacity conditions are then applied in memory.
        List<InterfaceBurstableRateByMonthReportDocument> documents = readBurstableRateMonthReportInterfaceDocuments(burstableRateQuery);
        List<InterfaceBurstableRateByMonthReportDocument> filteredDocuments = postProcessDocuments(burstableRateQuery, documents);

        List<FlexDataEntry> burstableRateDataEntries = filteredDocuments.stream()
                .map(this::mapBurstableRateDocumentToFlexDataEntry)
                .collect(Collectors.toList());

        // Hits are computed from the unfiltered documents. An interface whose only documents were
        // removed by the predicate (wrong direction, dummy, or capacity 0) still counts as a hit
        // and is not re-reported.
        return new BurstableRateCacheData(burstableRateDataEntries, extractInterfacesFromDocuments(documents));
    }

    private static List<InterfaceBurstableRateByMonthReportDocument> postProcessDocuments(BurstableRateQuery burstableRateQuery,
                                                                                          List<InterfaceBurstableRateByMonthReportDocument> documents) {
        ValidationUtils.checkNull(burstableRateQuery);

        return documents.stream()
                .filter(getPostProcessPredicate(burstableRateQuery))
                .collect(Collectors.toList());
    }

    private static Predicate<InterfaceBurstableRateByMonthReportDocument> getPostProcessPredicate(BurstableRateQuery burstableRateQuery) {
        ValidationUtils.checkNull(burstableRateQuery);

        // Throws IllegalArgumentException for a direction other than the three accepted values,
        // before any document is tested.
        Set<String> allowedDirections = getAllowedDirection(burstableRateQuery.getDirection());

        Predicate<InterfaceBurstableRateByMonthReportDocument> predicate = document -> allowedDirections.contains(document.getDirection());

        // Predicates are combined with and, so a document must pass every enabled check; with both
        // flags off, only the direction check applies.
        if (IGNORE_DUMMY_RECORDS) {
            predicate = predicate.and(document -> !InterfaceBurstableRateByMonthReportDocumentUtils.isDummyInterfaceBurstableRateMonthReportDocument(document));
        }

        if (burstableRateQuery.isWithCapacityOnly()) {
            // A capacity of 0 or less excludes the document when the query asks only for
            // interfaces with a capacity.
            predicate = predicate.and(document -> document.getCapacity() > 0);
        }

        return predicate;
    }

    private List<FlexDataEntry> runReportAndCache(BurstableRateQuery burstableRateQuery) throws InvalidDataException, NoSuchFieldException {
        ValidationUtils.checkNull(burstableRateQuery);
        List<FlexDataEntry> burstableRateData;
        YearMonth yearMonth = burstableRateQuery.getYearMonth();

        // Only completed months are cached. A query with no month, or with the current or a future
        // month, goes to the else branch and is neither stored nor filtered.
        if (yearMonth != null && shouldCache(yearMonth)) {
            String requestedDirection = burstableRateQuery.getDirection();
            // The report is always run for both directions here, so the stored documents can later
            // answer an Inbound, Outbound or combined query.
            BurstableRateQuery queryForCache = new BurstableRateQuery.BurstableRateQueryBuilder(burstableRateQuery)
                    .withDirection("Inbound and Outbound Separated")
                    .build();
            burstableRateData = runReport(queryForCache);

            // The interface name may be null if the record lacks the field; such an entity will
            // not match any requested interface during removeAll.
            Set<FlexFilterEntity> interfaceswithData = readInterfacesFromFlexDataEntry(burstableRateData);
            Collection<FlexFilterEntity> interfacesWithoutData = queryForCache.getInterfaceEntities();
            interfacesWithoutData.removeAll(interfaceswithData);

            final Collection<InterfaceBurstableRateByMonthReportDocument> dummyDocumentsForInterfaceWithNoData =
                    createDummyDocumentsForCaching(queryForCache, interfacesWithoutData);

            final List<InterfaceBurstableRateByMonthReportDocument> documentsToBeCached =
                    InterfaceBurstableRateByMonthReportDocumentUtils.mapToInterfaceBurstableRateMonthReportDocument(
                            burstableRateData,
                            queryForCache.getBusinessHoursRange(),
                            queryForCache.getYearMonth(),
                            queryForCache.getEndTime());

            // Real rows and dummy rows are written in one bulk call, so one upsert covers every
            // interface in the miss query.
            documentsToBeCached.addAll(dummyDocumentsForInterfaceWithNoData);

            try {
                bulkUpsert(reportCollection, documentsToBeCached);
            } catch (Exception e) {
                // A failed write is only logged; the report rows are still returned, and the same
                // interfaces will miss again on the next query.
                LOGGER.error("Failed to write the cache to MongoDB.", e);
            }

            // For an Inbound or Outbound request, the two-direction results are narrowed here; the
            // combined request returns them unchanged.
            if (!"Inbound and Outbound Separated".equals(requestedDirection)) {
                return filterBurstableRateDataForDirection(burstableRateData, requestedDirection);
            }
        } else {
            burstableRateData = runReport(burstableRateQuery);
        }

        return burstableRateData;
    }

    private List<FlexDataEntry> filterBurstableRateDataForDirection(List<FlexDataEntry> burstableRateData,
                                                                    String requestDirection) throws InvalidDataException, NoSuchFieldException {
        ValidationUtils.checkNull(burstableRateData);
        ValidationUtils.checkNull(requestDirection);

        Set<String> allowedDirection = getAllowedDirection(requestDirection);
        List<FlexDataEntry> filteredBurstableRateData = new ArrayList<>();

        for (FlexDataEntry flexDataEntry : burstableRateData) {
            // The direction is read from the record's value-description field, and it must equal
            // "Inbound" or "Outbound" exactly to be kept.
            String direction = flexDataEntry.getFlexDataRecord().readFieldValue(SnmpInfoElements.LIVEACTION_VALUE_DESCRIPTION);
            if (allowedDirection.contains(direction)) {
                filteredBurstableRateData.add(flexDataEntry);
            }
        }

        return filteredBurstableRateData;
    }

    private Collection<InterfaceBurstableRateByMonthReportDocument> createDummyDocumentsForCaching(BurstableRateQuery burstableRateQuery,
                                                                                                   Collection<FlexFilterEntity> interfacesWithoutData) {
        ValidationUtils.checkNull(burstableRateQuery);
        ValidationUtils.checkNull(interfacesWithoutData);

        final List<InterfaceBurstableRateByMonthReportDocument> dummyDocuments = new ArrayList<>();

        interfacesWithoutData.forEach(
                entity -> dummyDocuments.add(InterfaceBurstableRateByMonthReportDocumentUtils.createDummyInterfaceBurstableRateMonthReportDocument(
                        burstableRateQuery.getBusinessHoursRange(),
                        burstableRateQuery.getYearMonth(),
                        burstableRateQuery.getEndTime(),
                        entity))
        );

        return dummyDocuments;
    }

    private Set<FlexFilterEntity> readInterfacesFromFlexDataEntry(Collection<FlexDataEntry> burstableRateData) throws InvalidDataException {
        ValidationUtils.checkNull(burstableRateData);

        Set<FlexFilterEntity> entities = new HashSet<>();
        for (FlexDataEntry entry : burstableRateData) {
            DeviceSerial deviceSerial = entry.getDeviceSerial();
            // The set removes duplicates, so the two direction rows of one interface produce one
            // entity.
            String interfaceName = entry.getFlexDataRecord().readFieldValueOrNull(SnmpInfoElements.INTERFACE_NAME);
            entities.add(new FlexFilterEntity(deviceSerial, interfaceName));
        }
        return entities;
    }

    private List<FlexDataEntry> runReport(BurstableRateQuery burstableRateQuery) {
        ValidationUtils.checkNull(burstableRateQuery);

        Map<DeviceSerial, TimeFilter> deviceSerialTimeFilterMap = burstableRateQuery.getDeviceSerialToTimeFilterMap();

        // Each run gets a random UUID as its first argument, so no two report runs share that
        // value.
        final List<FlexDataEntry> flexDataEntries = qosQueryEngine.getBurstableRateData(
                UUID.randomUUID().toString(),
                burstableRateQuery.getStartTime(),
                burstableRateQuery.getEndTime(),
                burstableRateQuery.getInterfaceEntities(),
                burstableRateQuery.getDirection(),
                burstableRateQuery.isWithCapacityOnly(),
                deviceSerialTimeFilterMap
        );
        return flexDataEntries;
    }

    private static void bulkUpsert(
            MongoCollection<InterfaceBurstableRateByMonthReportDocument> collection,
            List<InterfaceBurstableRateByMonthReportDocument> documents) {
        ValidationUtils.checkNull(collection);
        ValidationUtils.checkNull(documents);

        // An empty list skips the database call entirely; the if guards against passing an empty
        // write list to bulkWrite.
        if (!documents.isEmpty()) {
            final UpdateOptions updateOptions = new UpdateOptions().upsert(true);

            final List<WriteModel<InterfaceBurstableRateByMonthReportDocument>> writeModels = documents.stream()
                    .map(document -> new ReplaceOneModel<>(
                            MongoBurstableRateCacheCollectionManager.matchUniqueKeyFieldsOf(document),
                            document,
                            updateOptions)
                    ).collect(Collectors.toList());

            collection.bulkWrite(writeModels);
        }
    }

    private List<InterfaceBurstableRateByMonthReportDocument> readBurstableRateMonthReportInterfaceDocuments(BurstableRateQuery burstableRateQuery) {
        ValidationUtils.checkNull(burstableRateQuery);

        final List<InterfaceBurstableRateByMonthReportDocument> interfaceBurstableRateByMonthReportDocuments = new ArrayList<>();

        // Every matching document is loaded into memory before filtering; the result is an empty
        // list when nothing matches.
        reportCollection
                .find(BurstableRateReportQueryConversion.generateBurstableRateQueryFilter(burstableRateQuery))
                .iterator()
                .forEachRemaining(interfaceBurstableRateByMonthReportDocuments::add);

        return interfaceBurstableRateByMonthReportDocuments;
    }

    /* Deletes the whole Wan interface burstable rate cache when the invalidate property is set.
     * After deleting the cache, the invalidate cache property is set back to false so the cache
     * is cleared only once. */
    private void invalidateCacheIfRequested() {
        if (ApplicationProperties.getBooleanProperty(INVALIDATE_CACHE_PROPERTY, false)) {
            final DeleteResult deleteResult;
            try {
                // An empty BasicDBObject filter matches every document, so the whole cache is
                // deleted.
                deleteResult = reportCollection.deleteMany(new BasicDBObject());
            } catch (Exception e) {
                LOGGER.error("Failed to delete the Wan Interface Burstable Rate cache. Will retry on next reboot.", e);
                // Returning before resetProperty leaves the property true, so the deletion is
                // tried again the next time a manager is constructed.
                return;
            }

            LOGGER.info("Deleted {} documents from Wan Interface Burstable Rate Cache", deleteResult.getDeletedCount());

            resetProperty();
        }
    }

    private void resetProperty() {
        final Properties properties = new Properties();
        // The value is stored as a Boolean object in Properties; how it is written is left to
        // ApplicationProperties.
        properties.put(INVALIDATE_CACHE_PROPERTY, false);
        try {
            ApplicationProperties.updateUserPropertiesAndWriteToDisk(properties);
        } catch (IOException e) {
            // If writing fails, the property stays true on disk, and the cache is wiped again on
            // the next construction.
            LOGGER.error("Unable to Write Application property for invalidate wan burstable rate cache", e);
        }
    }

    private static Set<String> getAllowedDirection(String direction) {
        final Set<String> allowedDirections = new HashSet<>();

        // "Inbound" and "Outbound" allow only that direction, and the separated value allows both.
        // Any other value throws IllegalArgumentException, and a null value throws
        // NullPointerException from the string switch.
        switch (direction) {
            case "Inbound":
                allowedDirections.add("Inbound");
                break;
            case "Outbound":
                allowedDirections.add("Outbound");
                break;
            case "Inbound and Outbound Separated":
                allowedDirections.add("Inbound");
                allowedDirections.add("Outbound");
                break;
            default:
                throw new IllegalArgumentException("UnRecognized direction has been provided");
        }

        return allowedDirections;
    }

    private boolean shouldCache(YearMonth yearMonth) {
        ValidationUtils.checkNull(yearMonth);

        // Uses the system clock and default time zone, so a month becomes cacheable from the first
        // day of the following month. For example, a query for March run on the first of April is
        // cached, while one for April is not.
        final YearMonth currentYearMonth = YearMonth.now();
        return yearMonth.isBefore(currentYearMonth);
    }

    private FlexDataEntry mapBurstableRateDocumentToFlexDataEntry(InterfaceBurstableRateByMonthReportDocument document) {
        ValidationUtils.checkNull(document);

        // Metrics are boxed because a document may have no value for them; each null is passed on
        // as -1 or -1f instead.
        final Integer percentile95 = document.getPercentile95();
        final Integer percentile99 = document.getPercentile99();
        final Integer averageUtilization = document.getAverageUtilization();
        final Integer peakUtilization = document.getPeakUtilization();
        final Long percentile95Bandwidth = document.getPercentile95BandwidthUtilization();
        final Long percentile99Bandwidth = document.getPercentile99BandwidthUtilization();
        final Long averageBandwidth = document.getAverageBandwidth();
        final Long peakBandwidth = document.getPeakBandwidth();

        // Argument order must match the helper's parameter list. The bandwidth values are widened
        // from long to float, and each bandwidth is followed by its utilization percentage.
        return QosQueryDataFlexHelper.createBurstableRateFlexEntry(
                document.getDeviceSerial(),
                document.getInterfaceName(),
                document.getInterfaceDescription(),
                document.getDirection(),
                document.getCapacity(),
                document.getSite(),
                document.getServiceProvider(),
                percentile95Bandwidth != null ? percentile95Bandwidth.floatValue() : -1f,
                percentile95 != null ? percentile95.intValue() : -1,
                percentile99Bandwidth != null ? percentile99Bandwidth.floatValue() : -1f,
                percentile99 != null ? percentile99.intValue() : -1,
                averageBandwidth != null ? averageBandwidth.floatValue() : -1f,
                averageUtilization != null ? averageUtilization.intValue() : -1,
                peakBandwidth != null ? peakBandwidth.floatValue() : -1f,
                peakUtilization != null ? peakUtilization.intValue() : -1,
                document.getTag());
    }


}
