/*
 * Receives config model cache events delivered together as one list.
 */
package com.melritix.lanet.commons.model.cache;

import java.util.List;

public interface ConfigModelCacheListener {

    void configModelCacheEvents(List<ConfigModelCacheEvent> events);

}
