/*
 * Wraps one NFCacheType as a cache type key, so two keys built from the same type are equal and
 * hash alike, and a map keyed on them finds the same cache.
 */
package com.melritix.lanet.client.core.netflow.model.cache;

import com.melritix.commons.util.ValidationUtils;

public class NFBasicCacheTypeKey implements NFCacheTypeKey {

    private final NFCacheType cacheType;

    public NFBasicCacheTypeKey(final NFCacheType cacheType) {

        ValidationUtils.checkNull(cacheType);
        this.cacheType = cacheType;
    }

    @Override
    public int hashCode() {

        final int prime = 31;
        int result = 1;
        result = prime * result + ((cacheType == null) ? 0 : cacheType.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object object) {

        if (this == object) {
            return true;
        }

        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        final NFBasicCacheTypeKey other = (NFBasicCacheTypeKey) object;

        // cacheType was checked non-null in the constructor, so no null guard is needed here; the
        // getClass test keeps subclasses from equalling this class.
        if (!cacheType.equals(other.cacheType)) {
            return false;
        }

        return true;
    }

    @Override
    public NFCacheType getCacheType() {

        return cacheType;
    }

}
