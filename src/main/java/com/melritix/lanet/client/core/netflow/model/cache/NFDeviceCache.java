/*
 * Caches a device query result under the key that produced it. update records the key's settings,
 * clears the map and stores the new pair, so only the latest result is kept. A key whose
 * shouldGetLatest is true is rewritten by updateKey into a key built from those recorded settings,
 * so get, hasValue and remove reach the last stored result with it. For example, after update with
 * a key of times 1000 and 2000, get with a no-argument key builds a key with 1000 and 2000 and the
 * same filter, types, set value and search string, which equals the stored key. get and remove
 * check hasValue first and throw IllegalArgumentException when nothing matches.
 */
package com.melritix.lanet.client.core.netflow.model.cache;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.NFlowSetValue;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFDeviceCache implements NFCache<NFDeviceCacheKey, NFDeviceCacheValue> {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Holds at most one entry after any update, because update clears it before putting.
     */
    private final Map<NFDeviceCacheKey, NFDeviceCacheValue> cacheMap = new ConcurrentHashMap<NFDeviceCacheKey, NFDeviceCacheValue>();
    // The settings of the last update; they replace a key that asks for the latest data.
    private long currentStartTime = 0;
    private long currentEndTime = 0;
    private ResolvedNFDisplayFilter currentFilter = null;
    private Set<FlowTechnologyType> currentFlowTechnologyTypeDefinitions;
    /**
     * Default used until the first update; updateKey ignores the recorded settings until
     * currentFilter is set.
     */
    private NFlowSetValue nFlowSetValue = new NFlowSetValue(NFResources.NFlowSetType.TOP_N, 200);
    private String currentSearchString;

    @Override
    public void clear() {

        cacheMap.clear();
    }

    @Override
    public NFDeviceCacheValue get(final NFDeviceCacheKey key) {

        if (hasValue(key)) {
            // updateKey runs again here after hasValue, and it builds a key equal to the one that
            // hasValue found.
            final NFCacheKey modifiedKey = updateKey(key);
            return cacheMap.get(modifiedKey);
        } else {
            throw new IllegalArgumentException("There is no cache associated with the key: " + key);
        }
    }

    @Override
    public boolean hasValue(final NFDeviceCacheKey key) {
        ValidationUtils.checkNull(key);
        ValidationUtils.checkType(NFDeviceCacheKey.class, key);
        final NFCacheKey modifiedKey = updateKey(key);
        return cacheMap.containsKey(modifiedKey);
    }

    @Override
    public void update(final NFDeviceCacheKey key, final NFDeviceCacheValue value) {
        ValidationUtils.checkNull(key);
        ValidationUtils.checkNull(value);

        // Update current settings
        currentStartTime = key.getStartTime();
        currentEndTime = key.getEndTime();
        currentFilter = key.getFilter();
        currentFlowTechnologyTypeDefinitions = key.getFlowTechnologyTypes();
        nFlowSetValue = key.getNFlowSetValue();
        currentSearchString = key.getSearchString();

        // Clearing first drops the previous result so it cannot be found by its old key after new
        // settings are recorded.
        clear();
        cacheMap.put(key, value);
    }

    @Override
    public NFDeviceCacheValue remove(final NFDeviceCacheKey key) {

        if (hasValue(key)) {
            final NFCacheKey modifiedKey = updateKey(key);
            return cacheMap.remove(modifiedKey);
        } else {
            throw new IllegalArgumentException("There is no cache associated with the key: " + key);
        }
    }

    private NFCacheKey updateKey(final NFDeviceCacheKey key) {
        // A key asking for the latest data is replaced by the settings of the last update.
        if (key.shouldGetLatest() && currentFilter != null) {
            // Before the first update currentFilter is null, so a latest key is looked up
            // unchanged instead.
            return new NFDeviceCacheKey(currentStartTime, currentEndTime, currentFilter, currentFlowTechnologyTypeDefinitions,
                    nFlowSetValue, currentSearchString);
        } else {
            return key;
        }
    }

    @Override
    public List<NFDeviceCacheKey> getKeys() {
        // Returns a copy of the keys, so later updates do not change the returned list.
        return new ArrayList<NFDeviceCacheKey>(cacheMap.keySet());
    }

    @Override
    public boolean isEmpty() {
        return cacheMap.isEmpty();
    }
}
