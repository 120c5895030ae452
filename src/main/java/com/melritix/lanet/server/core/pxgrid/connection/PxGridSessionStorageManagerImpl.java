/*
 * Stores pxGrid user-session records in MongoDB and answers time-range, IP-address and
 * account-name queries over them. Session notifications arrive through onChange: a STARTED or
 * AUTHENTICATED notification inserts a new record, or replaces the one with the same audit session
 * id, and a DISCONNECTED notification stamps an end time on an existing record. All range queries
 * go through getSessionByTime, which aggregates over a Document-typed handle on the
 * pxgrid_sessions collection to keep the most recently updated record per IP address, then filters
 * by overlap and by optional IP or account. Every database method wraps its work in the shutdown
 * synchronizer's acquire/release, so close() can refuse new calls and wait for running ones. A
 * time-range result cache is guarded by a read-write lock, and the connection flags are volatile
 * fields set by callback methods.
 */
package com.melritix.lanet.server.core.pxgrid.connection;

import static com.melritix.commons.util.ValidationUtils.checkEmptyString;
import static com.melritix.commons.util.ValidationUtils.checkNegative;
import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.cisco.pxgrid.model.net.Session;
import com.cisco.pxgrid.model.net.SessionState;
import com.melritix.commons.collection.tuple.ImmutableTriple;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.server.core.pxgrid.connection.database.PxGridSessionCustomCodecProvider;
import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoWriteException;
import com.mongodb.client.AggregateIterable;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Accumulators;
import com.mongodb.client.model.Aggregates;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.FindOneAndReplaceOptions;
import com.mongodb.client.model.ReturnDocument;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.jcip.annotations.GuardedBy;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.Document;
import org.bson.codecs.configuration.CodecProvider;
import org.bson.codecs.configuration.CodecRegistries;
import org.bson.codecs.configuration.CodecRegistry;
import org.bson.codecs.pojo.PojoCodecProvider;
import org.bson.conversions.Bson;

public class PxGridSessionStorageManagerImpl implements PxGridSessionStorageManager {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Field names used in Mongo filters; they must match the stored document keys.
     */
    private static final String ID = "_id";
    private static final String USER_NAME = "userName";
    private static final String AUDIT_SESSION_ID = "auditSessionId";
    /**
     * DTO-typed collection, used for single lookups, inserts and whole-document replaces.
     */
    private final MongoCollection<PxGridSessionInfoDto> pxGridSessionCollection;
    /**
     * Document-typed handle built in the constructor; only the aggregation in getSessionByTime
     * reads through it, and it converts the results to DTOs by hand.
     */
    private final MongoCollection<Document> pxGridGenericSessionCollection;
    /**
     * Once shut down, acquire() returns false. Every successful acquire in this class is paired
     * with a release() in a finally block, and close() waits on those pairs.
     */
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();
    private static final String ERROR_PXGRID_SESSION_STORAGE_MANAGER_CLOSED = "PxGrid Session Storage Manager is closed";
    /**
     * Written by the connection callbacks and by updatePxGridStatus, read by the getters without
     * locking; volatile makes the writes visible across threads.
     */
    private volatile boolean isPxGridConnected = false;
    private volatile boolean isPxGridEnabled = false;
    /**
     * Only the write lock is ever taken, so cache lookups, stores and removals all run one at a
     * time.
     */
    private final ReadWriteLock userCacheMapLock = new ReentrantReadWriteLock();
    /**
     * Maps a time range to the result list returned for it. The key holds only the two time
     * bounds, so the IP and account arguments do not take part in it, and the cached list instance
     * itself is handed back to callers.
     */
    @GuardedBy("userCacheMapLock")
    private final Map<PxGridUserCacheKey, List<PxGridSessionInfoDto>> userCacheMap = new HashMap<>();

    /**
     * Both arguments must be non-null; the generic collection is derived from the database rather
     * than passed in.
     */
    public PxGridSessionStorageManagerImpl(MongoCollection<PxGridSessionInfoDto> pxGridSessionCollection, MongoDatabase mongoDatabase) {
        checkNull(pxGridSessionCollection);
        checkNull(mongoDatabase);

        this.pxGridSessionCollection = pxGridSessionCollection;
        this.pxGridGenericSessionCollection = this.initPxGridGenericSessionCollection(mongoDatabase);
    }

    private MongoCollection<Document> initPxGridGenericSessionCollection(MongoDatabase mongoDatabase) {
        checkNull(mongoDatabase);
        PojoCodecProvider pojoCodecProvider = PojoCodecProvider.builder().automatic(true).build();
        // fromRegistries searches its registries in order. Types the default driver registry knows
        // use its codecs first, then the custom session codecs, then automatic POJO mapping.
        CodecRegistry pxGridSessionCodecRegistry = CodecRegistries.fromRegistries(MongoClient.getDefaultCodecRegistry(), CodecRegistries.fromProviders(new CodecProvider[]{new PxGridSessionCustomCodecProvider(), pojoCodecProvider}));
        return mongoDatabase.getCollection("pxgrid_sessions").withCodecRegistry(pxGridSessionCodecRegistry);
    }

    @Override
    public PxGridSessionInfoDto getSessionById(String id) {
        // Calls after close() fail fast here, before any database access.
        if (!this.shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("PxGrid Session Storage Manager is closed");
        }
        try {
            // first() yields null when no record has this id, and the method returns that null as
            // is.
            return pxGridSessionCollection.find(Filters.eq(ID, id)).first();
        } finally {
            this.shutdownSynchronizer.release();
        }
    }

    @Override
    public void close() {
        // Only waits when shutdown() reports true; the wait blocks until in-flight acquired calls
        // have released.
        if (this.shutdownSynchronizer.shutdown()) {
            this.shutdownSynchronizer.waitForShutdown();
        }
    }

    @Override
    public List<PxGridSessionInfoDto> getSessionByUserName(String userName) {
        checkNull(userName);
        if (!this.shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("PxGrid Session Storage Manager is closed");
        }
        try {
            // The cursor is drained into a list inside the try, so every read completes before
            // release().
            FindIterable<PxGridSessionInfoDto> pxGridSessionInfoDtoList = pxGridSessionCollection
                    .find(Filters.eq(USER_NAME, userName));

            List<PxGridSessionInfoDto> results = new ArrayList<>();
            for (PxGridSessionInfoDto document : pxGridSessionInfoDtoList) {
                results.add(document);
            }
            return results;
        } finally {
            this.shutdownSynchronizer.release();
        }
    }

    @Override
    public PxGridSessionInfoDto getSessionByAuditSessionId(String auditSessionId) {
        if (!this.shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("PxGrid Session Storage Manager is closed");
        }
        try {
            // If several records share the audit session id, first() returns just one of them;
            // null when there are none.
            return this.pxGridSessionCollection.find(Filters.eq(AUDIT_SESSION_ID, auditSessionId)).first();
        } finally {
            this.shutdownSynchronizer.release();
        }
    }

    @Override
    public List<PxGridSessionInfoDto> getSessionByTime(Instant startTime, Instant endTime, String ipAddress, String accountName, boolean usePxGridUserCache) {
        checkNull(startTime);
        checkNull(endTime);
        if (!this.shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("PxGrid Session Storage Manager is closed");
        }


        // The write lock is held for the whole database query, even when caching is off, so
        // concurrent calls to this method run one after another.
        this.userCacheMapLock.writeLock().lock();
        try {
            PxGridUserCacheKey pxGridUserCacheKey = new PxGridUserCacheKey(startTime.toEpochMilli(), endTime.toEpochMilli());
            // A hit skips the database entirely; a miss with caching on falls through and stores
            // the fresh list at the end.
            if (usePxGridUserCache && this.userCacheMap.containsKey(pxGridUserCacheKey)) {
                return this.userCacheMap.get(pxGridUserCacheKey);
            }

            Bson ipAddressFilter = null;
            // StringUtils.isEmpty is true for both null and "", so either value disables this
            // filter.
            if (!StringUtils.isEmpty(ipAddress)) {
                ipAddressFilter = Filters.eq("ipAddress", ipAddress);
            }

            Bson accountNameFilter = null;
            if (!StringUtils.isEmpty(accountName)) {
                accountNameFilter = Filters.eq(USER_NAME, accountName);
            }

            // Runs before grouping, so the per-IP pick below only considers records that started
            // at or before endTime.
            Bson recordsFilterQuery = Filters.lte("startTime", endTime);
            // Overlap test against [startTime, endTime]: either a closed session ending at or
            // after startTime, or an open session (endTime null or missing). For a 10:00–11:00
            // range, 09:00–09:30 is dropped, 09:00–10:15 is kept, 09:00 with no end is kept, and
            // an 11:30 start was already removed by the prefilter.
            Bson matchQuery = Filters.or(
                    Arrays.asList(
                            Filters.and(Arrays.asList(
                                    Filters.lte("startTime", endTime),
                                    Filters.ne("endTime", null),
                                    Filters.gte("endTime", startTime)
                            )),
                            Filters.and(Arrays.asList(
                                    Filters.lte("startTime", endTime),
                                    Filters.eq("endTime", null)
                            ))
                    )
            );

            // Extra filters are ANDed onto the overlap test; with neither present, matchQuery
            // stays the overlap test alone.
            if (ipAddressFilter != null && accountNameFilter != null) {
                matchQuery = Filters.and(
                        matchQuery,
                        ipAddressFilter,
                        accountNameFilter
                );
            } else if (ipAddressFilter != null) {
                matchQuery = Filters.and(
                        matchQuery,
                        ipAddressFilter
                );
            } else if (accountNameFilter != null) {
                matchQuery = Filters.and(
                        matchQuery,
                        accountNameFilter
                );
            }

            // Descending sort makes each group's $first accumulators take values from the
            // latest-updated record for that IP.
            Bson sortOrder = new BasicDBObject("lastUpdatedTime", -1);

            // Keep the most recently updated session per IP address, then keep those overlapping the time range
            AggregateIterable<Document> documents = this.pxGridGenericSessionCollection
                    .aggregate(
                            Arrays.asList(
                                    Aggregates.match(recordsFilterQuery),
                                    Aggregates.sort(sortOrder),
                                    Aggregates.group(
                                            "$ipAddress",
                                            Accumulators.first("lastUpdatedTime", "$lastUpdatedTime"),
                                            Accumulators.first("startTime", "$startTime"),
                                            Accumulators.first("endTime", "$endTime"),
                                            Accumulators.first(USER_NAME, "$userName"),
                                            Accumulators.first(AUDIT_SESSION_ID, "$auditSessionId"),
                                            Accumulators.first("macAddress", "$macAddress"),
                                            Accumulators.first("id", "$_id"),
                                            Accumulators.first("state", "$state"),
                                            Accumulators.first("ipAddress", "$ipAddress"),
                                            Accumulators.first("endpointProfile", "$endpointProfile")
                                    ),
                                    Aggregates.match(
                                            matchQuery
                                    )
                            ))
                    .allowDiskUse(true);

            // A document that fails conversion, for example one with no lastUpdatedTime or an id
            // that is not a UUID string, is logged and skipped, so the list can hold fewer entries
            // than there were groups.
            List<PxGridSessionInfoDto> pxGridSessionInfoDtoList = new ArrayList<>();
            for (Document document : documents) {
                try {
                    // endTime is null for open sessions, so it is read conditionally. The other
                    // date fields are dereferenced directly and throw into the catch when absent.
                    Instant sessionEndTime = document.getDate("endTime") != null ? document.getDate("endTime").toInstant() : null;
                    // The id field was copied from _id by the group stage and is parsed back
                    // through its string form. AD resolved DNs are not projected by the pipeline,
                    // so they are always null here.
                    PxGridSessionInfoDto pxGridSessionInfoDto = new PxGridSessionInfoDto(
                            UUID.fromString(document.get("id").toString()),
                            document.getString(AUDIT_SESSION_ID),
                            document.getDate("lastUpdatedTime").toInstant(),
                            document.getDate("startTime").toInstant(),
                            sessionEndTime,
                            document.getString("ipAddress"),
                            document.getString(USER_NAME),
                            document.getString("macAddress"),
                            document.getString("state"),
                            null,
                            document.getString("endpointProfile")
                    );
                    pxGridSessionInfoDtoList.add(pxGridSessionInfoDto);
                } catch (Exception e) {
                    LOGGER.error("Error while parsing document", e);
                }
            }

            // Stored only when caching was requested, so internal callers passing false never
            // populate the cache.
            if (usePxGridUserCache) {
                this.userCacheMap.put(pxGridUserCacheKey, pxGridSessionInfoDtoList);
            }
            return pxGridSessionInfoDtoList;
        } finally {
            // Unlocks before releasing the synchronizer, the reverse of the order they were taken.
            this.userCacheMapLock.writeLock().unlock();
            this.shutdownSynchronizer.release();
        }
    }

    @Override
    public List<PxGridSessionInfoDto> getSessionByStartTime() {
        if (!this.shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("PxGrid Session Storage Manager is closed");
        }
        try {
            // Equivalent to Instant.now(); the 24-hour window is measured back from this moment.
            Instant endTime = ZonedDateTime.now(ZoneOffset.UTC).toInstant();
            Instant startTime = endTime.minus(24, ChronoUnit.HOURS);

            FindIterable<PxGridSessionInfoDto> pxGridSessionInfoDtoList = pxGridSessionCollection
                    .find(
                            Filters.and(
                                    Filters.exists("endTime", false),
                                    Filters.gte("startTime", startTime)
                            )
                    );

            List<PxGridSessionInfoDto> results = new ArrayList<>();
            for (PxGridSessionInfoDto document : pxGridSessionInfoDtoList) {
                results.add(document);
            }
            return results;
        } finally {
            this.shutdownSynchronizer.release();
        }
    }

    @Override
    public void addSession(PxGridSessionInfoDto pxGridSessionInfoDto) {
        checkNull(pxGridSessionInfoDto);
        if (!this.shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("PxGrid Session Storage Manager is closed");
        }
        try {
            // A write error such as a duplicate _id is logged, not rethrown, so callers get no
            // sign that the insert failed.
            pxGridSessionCollection.insertOne(pxGridSessionInfoDto);
        } catch (MongoWriteException e) {
            // The conflicting record is looked up for the log message while the synchronizer is
            // still held.
            String exceptionDetails = "Exception inserting pxGridSessionInfoDto "
                    + "Session being inserted: " + pxGridSessionInfoDto.getId() + " "
                    + "Existing pxGridSessionInfoDto with same id: " + pxGridSessionCollection.find(Filters.eq(ID, pxGridSessionInfoDto.getId())).first();

            LOGGER.error(exceptionDetails, e);
        } finally {
            this.shutdownSynchronizer.release();
        }

    }

    @Override
    public PxGridSessionInfoDto updateSession(PxGridSessionInfoDto newPxGridSessionInfoDto, String auditSessionId) {
        checkNull(newPxGridSessionInfoDto);
        if (!this.shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("PxGrid Session Storage Manager is closed");
        }
        try {
            // Replaces the whole record matching the audit session id and returns the stored
            // result. Mongo rejects a replacement whose _id differs from the existing one, which
            // is why storeSessionData carries the old id over.
            PxGridSessionInfoDto resultDocument = pxGridSessionCollection.findOneAndReplace(Filters.eq(AUDIT_SESSION_ID, auditSessionId), newPxGridSessionInfoDto, new FindOneAndReplaceOptions().returnDocument(ReturnDocument.AFTER));
            if (resultDocument != null) {
                return resultDocument;
            } else {
                // No record matched the audit session id; the method logs this and returns null
                // instead of throwing.
                LOGGER.error("Unable to update pxGridSessionInfoDto with auditSessionId: " + auditSessionId);
            }
            return null;
        } finally {
            this.shutdownSynchronizer.release();
        }
    }

    @Override
    public void onChange(Session session) {
        storeSessionData(session);
    }

    /**
     * synchronized keeps two notifications for the same audit session id from both finding no
     * record and both inserting.
     */
    private synchronized void storeSessionData(Session session) {
        if (session == null) {
            return;
        }
        // Logging only. The size check guards the get(0), and an incomplete session still goes on
        // to be processed below.
        if (session.getUser() != null
                && session.getInterface() != null
                && session.getInterface().getIpIntfIDs().size() > 0
                && session.getState() != null) {
            LOGGER.debug("Session notification from Cisco ISE for the user: {}, ipAddress: {}, session state: {}",
                    session.getUser().getName(),
                    session.getInterface().getIpIntfIDs().get(0).getIpAddress(),
                    session.getState().value());
        }

        // Nested calls to getSessionByAuditSessionId, addSession and updateSession acquire again.
        // If shutdown starts in between, their IllegalStateException is caught by the inner
        // handlers and logged.
        if (!this.shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("PxGrid Session Storage Manager is closed");
        }
        try {
            // Only STARTED, AUTHENTICATED and DISCONNECTED are acted on; notifications in any
            // other state store nothing.
            if (SessionState.STARTED.equals(session.getState()) || SessionState.AUTHENTICATED.equals(session.getState())) {
                try {
                    // A null gid cannot be looked up, so such a session is always inserted as a
                    // new record.
                    PxGridSessionInfoDto oldPxGridSessionInfoDto = session.getGid() != null ? getSessionByAuditSessionId(session.getGid()) : null;
                    if (oldPxGridSessionInfoDto != null) {

                        // Keeps identity, start time and endpoint fields from the stored record
                        // and refreshes lastUpdated and state. Passing null for endTime reopens a
                        // record that an earlier DISCONNECTED had closed.
                        PxGridSessionInfoDto newPxGridSessionInfoDto = new PxGridSessionInfoDto(
                                oldPxGridSessionInfoDto.getId(),
                                oldPxGridSessionInfoDto.getAuditSessionId(),
                                session.getLastUpdateTime().toInstant(),
                                oldPxGridSessionInfoDto.getStartTime(),
                                null,
                                oldPxGridSessionInfoDto.getIpAddress(),
                                oldPxGridSessionInfoDto.getUserName(),
                                oldPxGridSessionInfoDto.getMacAddress(),
                                session.getState().toString(),
                                oldPxGridSessionInfoDto.getAdUserResolvedDNs(),
                                oldPxGridSessionInfoDto.getEndpointProfile()
                        );
                        updateSession(newPxGridSessionInfoDto, session.getGid());

                    } else {

                        // The new record's start and lastUpdated times both come from the
                        // notification's last update time. Only the first IP and the first MAC are
                        // kept; an empty list or a missing interface throws into the catch below
                        // and nothing is stored.
                        PxGridSessionInfoDto pxGridSessionInfoDto = new PxGridSessionInfoDto(
                                UUID.randomUUID(),
                                session.getGid(),
                                session.getLastUpdateTime().toInstant(),
                                session.getLastUpdateTime().toInstant(),
                                null,
                                session.getInterface().getIpIntfIDs().get(0).getIpAddress(),
                                session.getUser().getName(),
                                session.getInterface().getMacAddresses().get(0),
                                session.getState().toString(),
                                session.getUser().getADUserResolvedDNs(),
                                session.getEndpointProfile()
                        );
                        addSession(pxGridSessionInfoDto);
                    }

                } catch (Exception e) {
                    LOGGER.error("Unable to add pxGrid session data", e);
                }
            } else if (SessionState.DISCONNECTED.equals(session.getState())) {
                try {
                    PxGridSessionInfoDto oldPxGridSessionInfoDto = session.getGid() != null ? getSessionByAuditSessionId(session.getGid()) : null;
                    if (oldPxGridSessionInfoDto != null) {

                        // The first disconnect sets endTime to the notification time. Later
                        // disconnects keep that first endTime and refresh only lastUpdated and
                        // state.
                        if (oldPxGridSessionInfoDto.getEndTime() == null) {

                            PxGridSessionInfoDto newPxGridSessionInfoDto = new PxGridSessionInfoDto(
                                    oldPxGridSessionInfoDto.getId(),
                                    oldPxGridSessionInfoDto.getAuditSessionId(),
                                    session.getLastUpdateTime().toInstant(),
                                    oldPxGridSessionInfoDto.getStartTime(),
                                    session.getLastUpdateTime().toInstant(),
                                    oldPxGridSessionInfoDto.getIpAddress(),
                                    oldPxGridSessionInfoDto.getUserName(),
                                    oldPxGridSessionInfoDto.getMacAddress(),
                                    session.getState().toString(),
                                    oldPxGridSessionInfoDto.getAdUserResolvedDNs(),
                                    oldPxGridSessionInfoDto.getEndpointProfile()
                            );
                            updateSession(newPxGridSessionInfoDto, session.getGid());
                        } else {
                            PxGridSessionInfoDto newPxGridSessionInfoDto = new PxGridSessionInfoDto(
                                    oldPxGridSessionInfoDto.getId(),
                                    oldPxGridSessionInfoDto.getAuditSessionId(),
                                    session.getLastUpdateTime().toInstant(),
                                    oldPxGridSessionInfoDto.getStartTime(),
                                    oldPxGridSessionInfoDto.getEndTime(),
                                    oldPxGridSessionInfoDto.getIpAddress(),
                                    oldPxGridSessionInfoDto.getUserName(),
                                    oldPxGridSessionInfoDto.getMacAddress(),
                                    session.getState().toString(),
                                    oldPxGridSessionInfoDto.getAdUserResolvedDNs(),
                                    oldPxGridSessionInfoDto.getEndpointProfile()
                            );
                            updateSession(newPxGridSessionInfoDto, session.getGid());
                        }

                    }
                } catch (Exception e) {
                    LOGGER.error("Unable to update pxGrid session data", e);
                }
            }
        } finally {
            this.shutdownSynchronizer.release();
        }
    }

    @Override
    public List<PxGridSessionInfoDto> getSessionByIpAddressAndTime(String ipAddress, Instant startTime, Instant endTime) {
        // Delegates with caching off; getSessionByTime acquires the synchronizer again inside this
        // call's own acquire.
        checkEmptyString(ipAddress);
        checkNull(startTime);
        checkNull(endTime);
        if (!this.shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("PxGrid Session Storage Manager is closed");
        }
        try {
            return this.getSessionByTime(startTime, endTime, ipAddress, null, false);
        } finally {
            this.shutdownSynchronizer.release();
        }
    }

    @Override
    public Set<PxGridSessionInfoDto> queryLastLogonUsersByIpAddress(Ipv4Address ipAddr, long startTimeMillis, long endTimeMillis) {
        checkNull(ipAddr);
        if (!this.shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("PxGrid Session Storage Manager is closed");
        }
        try {
            // The address's display name is matched exactly against the stored ipAddress string,
            // and the list is copied into a HashSet.
            List<PxGridSessionInfoDto> pxGridSessionInfoDtoList = this.getSessionByTime(Instant.ofEpochMilli(startTimeMillis), Instant.ofEpochMilli(endTimeMillis), ipAddr.getDisplayName(), null, false);
            return new HashSet<>(pxGridSessionInfoDtoList);
        } finally {
            this.shutdownSynchronizer.release();
        }

    }

    @Override
    public Map<Ipv4Address, PxGridSessionInfoDto> queryLastLogonUsersByIpAddresses(Set<Ipv4Address> ipAddrs, long startTimeMillis, long endTimeMillis) {
        checkNull(ipAddrs);
        if (!this.shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("PxGrid Session Storage Manager is closed");
        }
        try {
            Map<Ipv4Address, PxGridSessionInfoDto> resultMap = new HashMap<>();
            // No IP or account filter, so the grouping yields at most one record per distinct
            // stored IP string. Strings the Ipv4Address constructor rejects are logged and left
            // out of the map.
            List<PxGridSessionInfoDto> pxGridSessionInfoDtoList = this.getSessionByTime(Instant.ofEpochMilli(startTimeMillis), Instant.ofEpochMilli(endTimeMillis), null, null, false);
            pxGridSessionInfoDtoList.forEach(
                    pxGridSessionInfoDto -> {
                        try {
                            Ipv4Address address = new Ipv4Address(pxGridSessionInfoDto.getIpAddress());
                            resultMap.put(address, pxGridSessionInfoDto);
                        } catch (Exception e) {
                            LOGGER.error("Unable to parse ip address " + pxGridSessionInfoDto.getIpAddress(), e);
                        }
                    }
            );
            return resultMap;
        } finally {
            this.shutdownSynchronizer.release();
        }
    }

    @Override
    public Set<ImmutableTriple<Ipv4Address, Long, Long>> queryAddressesByAccountName(String accountName, long startTimeMillis, long endTimeMillis) {
        checkEmptyString(accountName);
        if (!this.shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("PxGrid Session Storage Manager is closed");
        }
        try {
            Set<ImmutableTriple<Ipv4Address, Long, Long>> results = new HashSet<>();
            // Each surviving record becomes (address, start seconds, end seconds); records whose
            // IP does not parse are dropped.
            this.getSessionByTime(
                            Instant.ofEpochMilli(startTimeMillis),
                            Instant.ofEpochMilli(endTimeMillis),
                            null,
                            accountName,
                            false)
                    .forEach(pxGridSessionInfoDto -> {
                                Ipv4Address ipv4Address = Ipv4Address.tryParse(pxGridSessionInfoDto.getIpAddress());
                                if (ipv4Address != null) {
                                    ImmutableTriple<Ipv4Address, Long, Long> immutableTripleEntry = ImmutableTriple.makeTriple(
                                            ipv4Address,
                                            pxGridSessionInfoDto.getStartTime().toEpochMilli() / 1000L,
                                            pxGridSessionInfoDto.getEndTime() != null ? pxGridSessionInfoDto.getEndTime().toEpochMilli() / 1000L : endTimeMillis / 1000L
                                    );
                                    results.add(immutableTripleEntry);
                                }
                            }
                    );

            return results;
        } finally {
            this.shutdownSynchronizer.release();
        }
    }

    @Override
    public List<PxGridSessionInfoDto> queryEndpointDevicesInfo(String accountName, long startTimeMillis, long endTimeMillis) {
        // Both bounds must be non-negative, and start must not exceed end.
        checkNegative(startTimeMillis);
        checkNegative(endTimeMillis);
        if (!this.shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("PxGrid Session Storage Manager is closed");
        }
        try {
            if (startTimeMillis > endTimeMillis) {
                throw new IllegalArgumentException("Start time is greater than end time");
            }

            Instant startTime = Instant.ofEpochMilli(startTimeMillis);
            Instant endTime = Instant.ofEpochMilli(endTimeMillis);

            // Both bounds zero is the sentinel for "the last 15 minutes". The two now() calls make
            // endTime a little later than startTime plus 15 minutes.
            if (startTimeMillis == 0L && endTimeMillis == 0L) {
                startTime = Instant.now().minus(15L, ChronoUnit.MINUTES);
                endTime = Instant.now();
            }

            // A null or empty accountName returns every latest-per-IP session in the range.
            return this.getSessionByTime(startTime, endTime, null, accountName, false);
        } finally {
            this.shutdownSynchronizer.release();
        }
    }

    @Override
    public void updatePxGridStatus(boolean isEnabled) {
        // The flag is only stored and reported back by isPxGridEnabled; nothing else in this class
        // reads it.
        this.isPxGridEnabled = isEnabled;
    }

    @Override
    public boolean isPxGridEnabled() {
        return isPxGridEnabled;
    }

    @Override
    public boolean isPxGridConnected() {
        return isPxGridConnected;
    }

    /**
     * The callbacks below only log, except onConnected and onDisconnected, which also flip the
     * connection flag.
     */
    public void beforeConnect() {
        LOGGER.debug("Starting pxGrid connection");
    }

    public void onConnected() {
        LOGGER.debug("PxGrid connected");
        isPxGridConnected = true;
    }

    public void onDisconnected() {
        LOGGER.debug("PxGrid disconnected");
        isPxGridConnected = false;
    }

    public void onDeleted() {
        LOGGER.debug("PxGrid account deleted");
    }

    public void onDisabled() {
        LOGGER.debug("PxGrid account disabled");
    }

    public void onEnabled() {
        LOGGER.debug("PxGrid account enabled");
    }

    public void onAuthorizationChanged() {
        LOGGER.debug("PxGrid authorization changed");
    }

    @Override
    public void clearUserCache(PxGridUserCacheKey pxGridUserCacheKey) {
        this.userCacheMapLock.writeLock().lock();
        try {
            this.userCacheMap.remove(pxGridUserCacheKey);
        } finally {
            this.userCacheMapLock.writeLock().unlock();
        }
    }

}
