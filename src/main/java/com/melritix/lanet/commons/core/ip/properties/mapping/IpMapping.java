package com.melritix.lanet.commons.core.ip.properties.mapping;

import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.lanet.commons.core.ip.properties.IpAddressPropertiesChangeListener;
import com.melritix.lanet.commons.domain.ip.MappingAddress;

import java.util.List;

/**
 * Abstraction to describe a change that can occur in the IP mappings which provide friendly or more actionable names
 * for the raw IP address
 */
public abstract class IpMapping {

    public enum Type {
        VSOM,
        MSI,
        DEFAULT
    }

    private int priority;
    private Type type;
    /**
     * Stays null until setEventDispatcher is called; the constructor never sets it.
     */
    private EventDispatcher<IpAddressPropertiesChangeListener> eventDispatcher;

    public IpMapping(Type t, int priority) {
        this.type = t;
        this.priority = priority;
    }

    public Type getType() {
        return type;
    }

    public int getPriority() {
        return priority;
    }

    public void setEventDispatcher(EventDispatcher<IpAddressPropertiesChangeListener> eventDispatcher) {
        this.eventDispatcher = eventDispatcher;
    }

    public EventDispatcher<IpAddressPropertiesChangeListener> getEventDispatcher() {
        return eventDispatcher;
    }

    /**
     * Check for a mapping the exists in the cache
     *
     * @param mappingAddress IP address to verify
     * @return true if a mapping exists in the cache false otherwise
     */
    public abstract boolean hasMapping(MappingAddress mappingAddress);

    /**
     * Retrieve a common name from an IP address
     *
     * @param mappingAddress IP value from the filter
     * @return Friendly name or identification string from an IP
     */
    public abstract String getCommonName(MappingAddress mappingAddress);

    /**
     * Retrieve an IP address from a common name
     *
     * @param commonName Friendly name or identification string from an IP
     * @return IP value from the filter
     */
    public abstract List<MappingAddress> getAddressForCommonName(String commonName);

    /**
     * Finalize any resources that have been retrieved
     */
    public abstract void shutdown();

    /**
     * Notify all listeners that a cache of something has changed
     */
    public abstract void fireChangeEvent();

    /**
     * Equality depends only on the type, so mappings with the same type but different priorities
     * or dispatchers are equal, and a set or map holds at most one mapping per type.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof IpMapping) {
            return type == ((IpMapping) obj).getType();
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Uses only the type, matching equals, so equal mappings always hash alike.
        return type.hashCode() + 29;
    }
}
