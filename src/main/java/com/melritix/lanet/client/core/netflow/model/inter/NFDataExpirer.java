/*
 * Keeps time batches grouped by creation time in a TreeMap, so they iterate from oldest to newest,
 * and hands back those older than the expiration window. popExpiredBatches finds every batch
 * created before the current time minus expirationTime, then drops their time buckets. An
 * expiration time of zero or less disables expiry. No method here takes a lock.
 */
package com.melritix.lanet.client.core.netflow.model.inter;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.remote.service.TimeService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class NFDataExpirer<E extends TimeBatch> {

    private final TimeService timeService;
    private final long expirationTime;
    private Map<Long, List<E>> batchMap = new TreeMap<>();
    
    public NFDataExpirer(TimeService timeService, long expirationTime) {
        ValidationUtils.checkNull(timeService);
        ValidationUtils.checkNegative(expirationTime);
        
        this.timeService = timeService;
        this.expirationTime = expirationTime;
    }
    
    public long getExpirationTime() {
        return expirationTime;
    }
    
    public void add(E batch) {
        ValidationUtils.checkNull(batch);
        
        long batchTime = batch.getCreationTime();
        
        if(batchMap.containsKey(batchTime)) {
            batchMap.get(batchTime).add(batch);
        } else {
            List<E> batches = new ArrayList<>();
            batches.add(batch);
            batchMap.put(batchTime, batches);
        }
    }
    
    private List<E> getExpiredBatches() {
        // Example: at 10000 ms with expirationTime 3000 the cutoff is 7000, so a batch from 6999
        // expires and one from 7000 stays.
        long oldTimeAllowed = timeService.getCurrentTimeMillis() - expirationTime;
        
        List<E> expiredBatches = new ArrayList<>();
        
        if (expirationTime <= 0) {
            return expiredBatches;
        } else {
            for (Map.Entry<Long, List<E>> entry : batchMap.entrySet()) {
                if (entry.getKey() < oldTimeAllowed) {
                    expiredBatches.addAll(entry.getValue());
                }
            }
        }
        return expiredBatches;
    }
    
    private void removeExpiredBatches(List<E> expiredBatches) {
        for (E batch : expiredBatches) {
            // Removing by creation time drops the whole bucket; this loses nothing because every
            // batch in an expired bucket was collected, and repeat removals of the same time are
            // harmless.
            batchMap.remove(batch.getCreationTime());
        }
    }
    
    public List<E> popExpiredBatches() {
        List<E> expiredBatches = getExpiredBatches();
        removeExpiredBatches(expiredBatches);
        
        return expiredBatches;
    }
    
    /**
     * Flattened in ascending creation time, with same-time batches in the order they were added.
     */
    public List<E> getBatches() {
        List<E> batches = new ArrayList<>();
        
        for (List<E> batchList : batchMap.values()) {
            batches.addAll(batchList);
        }
        
        return batches;
    }
    
    public void clear() {
        batchMap.clear();
    }
}
