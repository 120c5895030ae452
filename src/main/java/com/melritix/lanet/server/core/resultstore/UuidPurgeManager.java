/*
 * Tracks when each result id expires and answers which ids have expired by a given time. Two maps
 * are kept in step: idToExpirationTime gives each id its single current time, and
 * expirationTimeToId groups ids by time in a sorted tree so that expired groups form a prefix. All
 * changes go through addOrUpdateId or removeId, which update both maps together. getExpiredIds
 * only reports; ids stay tracked until removeId or removeIds is called for them.
 */
package com.melritix.lanet.server.core.resultstore;

import com.melritix.commons.util.ValidationUtils;

import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public class UuidPurgeManager {

    private final TreeMap<Instant, Set<UUID>> expirationTimeToId;
    private final Map<UUID, Instant> idToExpirationTime;

    public UuidPurgeManager() {
        expirationTimeToId = new TreeMap<>();
        idToExpirationTime = new HashMap<>();
    }

    /**
     * An unknown id changes nothing. The old time comes from the id map and locates the bucket to
     * clean, and a bucket left empty is removed so the tree holds no empty times.
     */
    public void removeId(final UUID id) {
        ValidationUtils.checkNull(id);

        final Instant removeInstant = idToExpirationTime.remove(id);
        if (removeInstant != null) {
            final Set<UUID> idsToExpire = expirationTimeToId.get(removeInstant);
            if (idsToExpire != null) {
                if (idsToExpire.contains(id)) {
                    idsToExpire.remove(id);

                    if (idsToExpire.isEmpty()) {
                        expirationTimeToId.remove(removeInstant);
                    }
                }
            }
        }
    }

    public void removeIds(final Collection<UUID> ids) {
        ValidationUtils.checkNull(ids);
        for (final UUID id : ids) {
            removeId(id);
        }
    }

    public void addOrUpdateId(final UUID id, final Instant expirationTime) {
        ValidationUtils.checkNull(id);
        ValidationUtils.checkNull(expirationTime);

        // When the expiration changes, the id leaves its old bucket before joining the new one, so
        // it is never reported under both times. An old bucket left empty is dropped from the
        // tree.
        removeId(id);
        idToExpirationTime.put(id, expirationTime);

        if (!expirationTimeToId.containsKey(expirationTime)) {
            expirationTimeToId.put(expirationTime, new HashSet<UUID>());
        }

        final Set<UUID> idsForSpecificTime = expirationTimeToId.get(expirationTime);
        idsForSpecificTime.add(id);
    }

    public Collection<UUID> getExpiredIds(final Instant timeToCheck) {
        ValidationUtils.checkNull(timeToCheck);

        // headMap excludes timeToCheck itself, so only times strictly before it count: with ids
        // expiring at 10:00 and 10:05, checking at 10:05 returns only the first.
        final SortedMap<Instant, Set<UUID>> expiredMap = expirationTimeToId.headMap(timeToCheck);

        // A new set is returned, so the caller can keep or change it without touching the
        // manager's maps.
        final Set<UUID> expiredIds = new HashSet<>();
        expiredMap.values().forEach(expiredIds::addAll);

        return expiredIds;
    }
}
