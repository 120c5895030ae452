package com.melritix.lanet.commons.core.routing.forwardingtable;

import com.melritix.commons.collection.LruCacheMap;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.routing.forwardingtable.filter.ForwardingTableFilter;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An abstract representation of a table obtained by inspecting the forwarding table of a device.
 * A forwarding table contains 0 or more {@link EntryType EntryTypes} as well as metadata for the
 * table.
 *
 * @param <EntryType> the type of entry contained by the table; must be a subclass of
 *                    {@link ForwardingTableEntry}
 */
public abstract class AbstractForwardingTable<EntryType extends ForwardingTableEntry> implements Serializable {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The entries of the table.
     */
    protected final EntryType[] entries;

    /**
     * True if the table contains classless entries, false if it contains classful entries.
     */
    protected final boolean isClassless;

    /**
     * True if the table is complete, false otherwise.
     */
    protected final boolean completeTable;

    /**
     * In-memory cache of data derived from the table; not serialized.
     */
    private transient ForwardingTableCache cache = new ForwardingTableCache();

    /*
     *  Guards all access to the cache.
     */
    private transient Object cacheLock = new Object();

    /** 
     * The default next-hop address for the table. If not null, the next-hop address to which 
     * packets that do not match any entry in the table are routed. 
     */
    protected final Ipv4Address defaultNextHop;

    /**
     * Creates a new instance from parsed data.
     *
     * @param isClassless      true if the forwarding table uses classless (CIDR) forwarding entries
     *                         and false otherwise
     * @param completeTable true if the provided table is the complete table, false if it is an
     *                      abbreviated table
     * @param defaultNextHop   the default next-hop address for the table; may be null
     * @param entries          an array of entries contained in the forwarding table; cannot be null;
     *                         the provided array is kept by reference
     */
    AbstractForwardingTable(boolean completeTable, boolean isClassless, Ipv4Address defaultNextHop, EntryType[] entries) {
        // Entries are kept by reference, not copied, and getEntries hands back the same array.
        // Writes through either reach this table's equals, hashCode and cache keys.
        super();
        this.completeTable = completeTable;
        this.isClassless = isClassless;
        this.defaultNextHop = defaultNextHop;
        this.entries = entries;
    }

    /**
     * Produces useful debugging output.
     */
    public void logEntries() {
        // A blank debug line follows each entry so multi-line entry output stays separated.
        for (int i = 0; i < entries.length; i++) {
            entries[i].logEntry();
            LOGGER.debug("");
        }
    }

    /**
     * Returns true if the forwarding table contains the full forwarding table, false if it is an
     * abbreviated table.
     *
     * @return true if the forwarding table contains the full forwarding table, false if it is an
     *         abbreviated table
     */
    public boolean isCompleteTable() {
        return completeTable;
    }

    /**
     * Internal method.
     *
     * @return an array of <tt>EntryType</tt> containing entries of the forwarding table.
     */
    public EntryType[] getEntries() {
        return entries;
    }

    /**
     * Return true if the forwarding table contains classless entries, false if it contains classful
     * entries.
     *
     * @return true if the forwarding table contains classless entries, false if it contains classful
     *         entries
     */
    public boolean getIsClassless() {
        return isClassless;
    }

    /**
     * Returns the default next-hop address for the table. If the default next-hop address is not
     * null, all packets which do not match an entry in the table are routed to this next-hop
     * address (as well as all packets which match some default routing entry). If the default
     * next-hop address is null, packets which do not match a routing table entry are not routed to
     * any next-hop address.
     *
     * @return the default next-hop address for the table, or null if there is none
     */
    public Ipv4Address getDefaultNextHop() {
        return defaultNextHop;
    }

    /**
     * Fills the output-interface cache for every entry. An entry's own next-hop interface wins.
     * Otherwise its next-hop address is looked up in sourceForwardingTable and the last matching
     * entry's interface is used.
     */
    public void populateOutputInterfaceCache(AbstractForwardingTable<EntryType> sourceForwardingTable) {
        for (EntryType entry : entries) {
            String inter = null;
            if (null != entry.getNextHopInterface()) {
                inter = entry.getNextHopInterface();
            } else if (entry.getNextHopAddress() != null) {
                // Resolve the output interface through the last entry matching the next hop address
                List<EntryType> forwardingEntryList = ForwardingTableEngine.getForwardingEntryList(sourceForwardingTable, entry.getNextHopAddress());
                // Guards get(size - 1), which would throw on an empty list. With no match, the
                // entry is cached with a null interface.
                if (!forwardingEntryList.isEmpty()) {
                    inter = forwardingEntryList.get(forwardingEntryList.size() - 1).getNextHopInterface();
                }
            }

            // Null is stored too, so getOutputInterface returns null both for an unresolved entry
            // and for one never populated.
            cache.setOutputInterface(entry, inter);
        }
    }

    public ForwardingTableCache getCache() {
        return cache;
    }

    /**
     * Inner, non-static class so every method can lock on the owning table's cacheLock. All four
     * caches are read and written only under that lock.
     */
    public class ForwardingTableCache {

        /**
         * Cache the output interfaces.
         */
        private Map<EntryType, String> outputInterfaceCache;

        /**
         * Cache the filtered entries.
         */
        private Map<ForwardingTableFilter[], List<FullForwardingTableEntry>> filteredEntryCache;

        /**
         * Cache the default route entry list if it has been resolved.
         */
        private List<EntryType> defaultRouteEntryList;

        /**
         * Cache resolved entry info.
         */
        private LruCacheMap<Ipv4Address, List<EntryType>> resolvedEntryCache;

        public ForwardingTableCache() {
            super();
            outputInterfaceCache = new HashMap<>();
            filteredEntryCache = new HashMap<>();
            // Resolved lookups use an LruCacheMap built with 100, unlike the plain HashMaps above.
            resolvedEntryCache = new LruCacheMap<>(100);
        }

        /**
         * The key is an array, and arrays use identity equality. A hit needs the very same filter
         * array instance that was passed to setFilteredEntryList, not one with equal contents.
         */
        public List<FullForwardingTableEntry> getFilteredEntryList(ForwardingTableFilter[] filterList) {
            List<FullForwardingTableEntry> filteredEntries;
            synchronized (cacheLock) {
                filteredEntries = filteredEntryCache.get(filterList);
            }
            return filteredEntries;
        }

        public void setFilteredEntryList(ForwardingTableFilter[] filterList, List<FullForwardingTableEntry> entryList) {
            synchronized (cacheLock) {
                // Stores an unmodifiable copy, so later changes to the caller's list do not reach
                // the cache and readers cannot modify it.
                filteredEntryCache.put(filterList, Collections.unmodifiableList(new ArrayList<>(entryList)));
            }
        }

        public String getOutputInterface(EntryType entry) {
            String outputInterface;
            synchronized (cacheLock) {
                outputInterface = outputInterfaceCache.get(entry);
            }
            return outputInterface;
        }

        public void setOutputInterface(EntryType entry, String inter) {
            synchronized (cacheLock) {
                outputInterfaceCache.put(entry, inter);
            }
        }

        public List<EntryType> getDefaultEntryList() {
            List<EntryType> defaultRouteEntryList;
            synchronized (cacheLock) {
                // The local variable shadows the field, so "this." is required to read the cached
                // list.
                defaultRouteEntryList = this.defaultRouteEntryList;
            }
            return defaultRouteEntryList;
        }

        public void setDefaultEntryList(List<EntryType> entryList) {
            synchronized (cacheLock) {
                // The list is stored as given, not copied. Null means not resolved, the same state
                // clearCache restores.
                this.defaultRouteEntryList = entryList;
            }
        }

        public List<EntryType> getResolvedEntryFromCache(Ipv4Address address) {
            List<EntryType> resolvedEntries;
            synchronized (cacheLock) {
                resolvedEntries = resolvedEntryCache.get(address);
            }
            return resolvedEntries;
        }

        public void putResolvedEntryCache(Ipv4Address address, List<EntryType> entryList) {
            synchronized (cacheLock) {
                // The list is stored as given, not copied, so callers must not modify it
                // afterwards.
                resolvedEntryCache.put(address, entryList);
            }
        }

        /**
         * Everything is cleared under one lock, so no reader sees a partly cleared cache.
         */
        public void clearCache() {
            synchronized (cacheLock) {
                filteredEntryCache.clear();
                outputInterfaceCache.clear();
                defaultRouteEntryList = null;
                resolvedEntryCache.clear();
            }
        }


    }



    /**
     * Uses the same fields as equals: defaultNextHop, the entries contents and isClassless.
     * completeTable and the cache are left out of both. 1231 and 1237 are the values
     * Boolean.hashCode uses.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((defaultNextHop == null) ? 0 : defaultNextHop.hashCode());
        result = prime * result + (entries == null ? 0 : Arrays.hashCode(entries));
        result = prime * result + (isClassless ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison, so two different subclasses with identical data are never equal.
        if (getClass() != obj.getClass()) {
            return false;
        }
        AbstractForwardingTable<?> other = (AbstractForwardingTable<?>) obj;
        if (defaultNextHop == null) {
            if (other.defaultNextHop != null) {
                return false;
            }
        } else if (!defaultNextHop.equals(other.defaultNextHop)) {
            return false;
        }
        if (entries == null) {
            if (other.entries != null) {
                return false;
            }
        } else if (!Arrays.equals(entries, other.entries)) {
            return false;
        }
        if (isClassless != other.isClassless) {
            return false;
        }
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder string = new StringBuilder();
        string.append("ForwardingTable").append("[isClassless=").append(isClassless).append(", defaultNextHop=").append(defaultNextHop).append(", entries=").append(Arrays.toString(entries)).append(
            "]");
        return string.toString();
    }

    // the transient cache and its lock are recreated after deserialization
    private void readObject(ObjectInputStream is) throws ClassNotFoundException, IOException {
        // Field initializers do not run during deserialization, so the transient cache and lock
        // arrive null. Without this, getCache returns null and every cache call fails.
        is.defaultReadObject();
        cache = new ForwardingTableCache();
        cacheLock = new Object();
    }

    private void writeObject(ObjectOutputStream os) throws IOException {
        // Only the default serialized form is written; the transient cache is never sent.
        os.defaultWriteObject();
    }
}
