package com.melritix.lanet.client.core.service.processor;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.CSPConfigModelCache;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheEvent;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheListener;

import java.util.List;

import net.jcip.annotations.GuardedBy;

/**
 * Adapter between remote config model cache and CSP config model cache.
 * <p/>
 * This class is the implementation of {@link com.melritix.lanet.commons.model.cache.ConfigModelCacheListener} that
 * updates the local config model cache from received cache events.
 */
public class ConfigModelCacheProcessor implements ConfigModelCacheListener {
    
    /** The local config model cache. */
    private final CSPConfigModelCache cspConfigModelCache;

    /** The lock for handling state fired events. */
    private final Object eventLock = new Object();

    private boolean isLoaded = false;
    
    /**
     * Construct a config model cache processor with the given config model cache.
     * 
     * @param cspConfigModelCache config model cache
     */
    public ConfigModelCacheProcessor(final CSPConfigModelCache cspConfigModelCache) {
        ValidationUtils.checkNull(cspConfigModelCache);
        
        this.cspConfigModelCache = cspConfigModelCache;
    }
    
    /**
     * Store the cached values of the events and pass the events on to the local config model cache.
     * 
     * @param events config model cache events
     */
    @Override
    @GuardedBy("eventLock")
    public void configModelCacheEvents(final List<ConfigModelCacheEvent> events) {
        ValidationUtils.checkNull(events);
        
        // The cache is updated before the events are fired, so listeners reached through
        // fireConfigModelCacheEvents read the new values. The lock keeps batches from
        // interleaving.
        synchronized (eventLock) {
            for (final ConfigModelCacheEvent event : events) {
                final DeviceSerial serial = event.getDeviceSerial();
                switch (event.getType()) {
                    case LOADED_CHANGED:
                    case LOADED_UNCHANGED:
                    case VALID_EXISTING_ENTRY:
                        cspConfigModelCache.storeCachedValue(serial, event.getConfigModel());
                        break;
                    case INVALIDATED:
                    case INVALID_EXISTING_ENTRY:
                        // Invalid entries are stored as null, not removed from the cache.
                        cspConfigModelCache.storeCachedValue(serial, null);
                        break;
                    // Other event types leave the cache unchanged but are still passed on below.
                    default:
                        break;
                }
            }

            // The whole list is fired once, including events skipped above. An empty list is still
            // fired.
            cspConfigModelCache.fireConfigModelCacheEvents(events);
        }
    }
}
