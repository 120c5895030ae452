/*
 * Static helper that resets one device's interface caches inside an NFModel. It walks the model's
 * cache type keys and keeps only the interface keys whose serial equals the device. For each of
 * those it removes the cache, then creates one under the same key with an expiration derived from
 * the device's poll interval.
 */
package com.melritix.lanet.client.core.netflow.model.inter;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.client.core.netflow.model.cache.NFCacheTypeKey;
import com.melritix.lanet.client.core.netflow.model.cache.NFInterfaceCacheTypeKey;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.util.NFUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFInterfaceUtils {
    private static final Logger LOGGER = LogManager.getLogger();

    private NFInterfaceUtils() {
    }

    /**
     * Clears and recreates all interface caches of the given device.
     *
     * @param model the model holding the caches
     * @param deviceSerial the device serial
     */
    public static void clearAllCaches(final NFModel model, final DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(model);
        ValidationUtils.checkNull(deviceSerial);

        // Keys of other types, and interface keys of other devices, are left untouched; a device
        // with no matching keys makes the call a no-op.
        for (final NFCacheTypeKey cacheType : model.getCacheTypeKeys()) {
            if (cacheType instanceof NFInterfaceCacheTypeKey) {
                final NFInterfaceCacheTypeKey basicKey = (NFInterfaceCacheTypeKey) cacheType;
                if (deviceSerial.equals(basicKey.getSerial())) {
                    model.removeCache(cacheType);
                    final long interval = model.getPollInterval(deviceSerial);
                    final long expirationTime = NFUtils.getExpirationTime(interval);
                    model.createCache(cacheType, expirationTime);
                }
            }
        }
    }
}
