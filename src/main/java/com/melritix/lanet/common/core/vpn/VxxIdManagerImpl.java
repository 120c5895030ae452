/*
 * Keeps the IDs reported to it per type in memory and writes each new one to Influx, so the sets
 * can be rebuilt when the object is constructed. The constructor creates the database and the
 * eternal retention policy, then loads the stored values for every type. After that, vxxIdAdded
 * adds to the in-memory set and persists only first-seen IDs. The public methods throw
 * IllegalStateException once the shutdown synchronizer refuses to acquire, and every map access
 * holds objectLock.
 */
package com.melritix.lanet.common.core.vpn;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.influx.Influx;
import com.melritix.commons.influx.InfluxException;
import com.melritix.commons.influx.InfluxQuery;
import com.melritix.commons.influx.InfluxQueryResult;
import com.melritix.commons.influx.InfluxRecord;
import com.melritix.commons.influx.manager.InfluxManager;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.vrf.VxxIdType;
import com.melritix.lanet.server.influx.ServerInfluxUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.influxdb.dto.Point;

/**
 * Default VPN ID manager implementation.
 * <p/>
 * VPN IDs are persisted in Influx in order to restore them on server startup.
 */
public class VxxIdManagerImpl implements VxxIdManager {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final String ERROR_VXX_ID_MANAGER_CLOSED = "VPN/VRF/VN ID Manager is closed";
    /**
     * These are the tag and field names of stored points. Both hold the ID as a decimal string,
     * and only the field is read back on load.
     */
    private static final String INDEX = "index";
    private static final String VALUE = "value";

    private final Influx influx;
    private final Object objectLock = new Object();

    /**
     * Known IDs per type
     */
    @GuardedBy("objectLock")
    private final Map<VxxIdType, Set<Integer>> vxxIds;

    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

    /**
     * Loading runs last, after the database and retention policy exist, so the SELECT targets a
     * path that has been created. If one type fails to load, that type keeps its empty set and the
     * error is only logged.
     */
    public VxxIdManagerImpl(InfluxManager influxManager, Influx influx) throws InfluxException {
        ValidationUtils.checkNull(influx);
        synchronized (objectLock) {
            vxxIds = new HashMap<>();
            for (VxxIdType type : VxxIdType.values()) {
                vxxIds.put(type, new HashSet<>());
            }
        }
        this.influx = influx;
        influxManager.createDatabase("livenx");
        influxManager.createOrUpdateRetentionPolicy(ServerInfluxUtils.ETERNAL_RETENTION_POLICY);
        loadFromInflux();
    }

    /**
     * Building and inserting the point happen while holding objectLock, so concurrent saves are
     * serialized with each other and with map access. A point that fails to build comes back null
     * and is skipped.
     */
    private void save(int vxxId, VxxIdType type) {
        synchronized (objectLock) {
            final Point point = convertVxxIdToPoint(vxxId, type.getKey());
            if (point != null) {
                saveToInflux(point);
            }
        }
    }

    @Override
    public void vxxIdAdded(int vxxId, VxxIdType type) {
        // acquire returns false once shutdown has begun. Each successful acquire is paired with
        // the release in the finally block.
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_VXX_ID_MANAGER_CLOSED);
        }
        try {
            boolean added;
            synchronized (objectLock) {
                // Only a first-seen ID triggers a save, and duplicates cause no write. The ID
                // stays in memory even if the later insert fails and is logged.
                added = vxxIds.get(type).add(vxxId);
            }
            if (added) {
                save(vxxId, type);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public Set<Integer> getVxxIds() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_VXX_ID_MANAGER_CLOSED);
        }
        try {
            synchronized (objectLock) {
                // Flattens all types into one immutable set, so an ID stored under two types
                // appears once.
                Set<Integer> result = vxxIds.values().stream().flatMap(Collection::stream).collect(ImmutableCollectors.toImmutableSet());
                return result;
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public Set<Integer> getVxxIds(VxxIdType type) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_VXX_ID_MANAGER_CLOSED);
        }
        try {
            synchronized (objectLock) {
                Set<Integer> ids = vxxIds.get(type);
                // ids is null only for a null type, because every type was mapped in the
                // constructor and loading puts only non-null sets. In that case an empty immutable
                // set is returned.
                ImmutableSet<Integer> set = ids == null ? CollectionUtils.emptyImmutableSet() : CollectionUtils.toImmutableSet(ids);
                return set;
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    private void loadFromInflux() {
        for (VxxIdType type : VxxIdType.values()) {
            loadAndPopulate(type);
        }
    }

    private void loadAndPopulate(VxxIdType type) {
        Set<Integer> ids = new HashSet<>();
        try {
            // The query names the database, the retention policy and the type's key as the
            // measurement, which is the same place saveToInflux and convertVxxIdToPoint write to.
            final String queryString = String.format("SELECT * from %s.%s.%s", "livenx", ServerInfluxUtils.ETERNAL_RETENTION_POLICY.getName(), type.getKey());
            final InfluxQuery query = new InfluxQuery(queryString);
            InfluxQueryResult queryResult = influx.query(query);
            while (queryResult.hasNext()) {
                InfluxRecord influxRecord = queryResult.next();
                String idString = influxRecord.getString(VALUE);
                if (idString != null) {
                    // Values are the decimal strings written by convertVxxIdToPoint, so the string
                    // "42" becomes 42.
                    Integer idValue = Integer.parseInt(idString);
                    ids.add(idValue);
                }
            }
            synchronized (objectLock) {
                // The set is filled outside the lock and put in whole, replacing the constructor's
                // empty set. On InfluxException this put is skipped.
                vxxIds.put(type, ids);
            }
        } catch (final InfluxException exception) {
            LOGGER.error(exception.getMessage(), exception);
        }
    }

    /**
     * Saves VPN ID data to the database.
     *
     * @param point the InfluxDB {@link Point} holding VPN ID.
     */
    private void saveToInflux(final Point point) {
        ValidationUtils.checkNull(point);
        try {
            influx.insert("livenx", ServerInfluxUtils.ETERNAL_RETENTION_POLICY.getName(), point);
        } catch (InfluxException e) {
            LOGGER.error("Error inserting VPN, VRF or VN ID data to Influx.", e);
        }
    }

    private static Point convertVxxIdToPoint(final int vxxId, String key) {
        try {
            final Point.Builder pointBuilder = Point.measurement(key);
            final String idString = String.valueOf(vxxId);
            // Every point uses timestamp 0 with the ID as its index tag. Influx overwrites a point
            // with the same measurement, tag set and time, so saving an ID again replaces the
            // earlier row instead of adding one.
            return pointBuilder.time(0, TimeUnit.NANOSECONDS)
                    .tag(INDEX, idString)
                    .addField(VALUE, idString)
                    .build();
        } catch (final Exception exception) {
            // A failure to build the point is logged at info and returned as null, which save
            // treats as nothing to write.
            LOGGER.info("Unable to map {} to influx point. Skipping...", key, exception);
            return null;
        }
    }
}
