package com.melritix.lanet.commons.core.interfaces;

/**
 * <p>A listener interface for {@link InterfaceInfoCacheImpl}.
 * Please note that the methods are called from a single threaded executor.</p>
 */
public interface InterfaceInfoCacheListener {

    /**
     * <p>InterfaceInfoCacheEvent can be informed if the underlying datastore has changed.</p>
     * 
     * @param event {@link InterfaceInfoCacheEvent} must not be {@code null}
     */
    void interfaceInfoCacheEvent(InterfaceInfoCacheEvent event);
}
