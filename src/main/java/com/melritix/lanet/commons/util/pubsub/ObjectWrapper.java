package com.melritix.lanet.commons.util.pubsub;

import com.melritix.commons.util.ValidationUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A registry of objects by key. get returns an object as the type its caller assigns it to.
 *
 * @param <K> the key type
 */
public class ObjectWrapper<K> {

    private final Map<K, Object> objects = new ConcurrentHashMap<>();

    /**
     * Registers the object under the key, replacing any object registered under it before.
     */
    public void add(K key, Object object) {
        ValidationUtils.checkNull(key);
        ValidationUtils.checkNull(object);
        objects.put(key, object);
    }

    public boolean has(K key) {
        return key != null && objects.containsKey(key);
    }

    /**
     * @return the object registered under the key, or null if there is none
     */
    @SuppressWarnings("unchecked")
    public <T> T get(K key) {
        return key == null ? null : (T) objects.get(key);
    }
}
