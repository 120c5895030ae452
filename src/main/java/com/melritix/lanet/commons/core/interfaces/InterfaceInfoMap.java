package com.melritix.lanet.commons.core.interfaces;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.device.InterfaceInfo;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Immutable map keyed by ifIndex. Name indexes are derived lazily on first use; they are
 * transient, so after deserialization they start null and are rebuilt.
 */
@Immutable
public final class InterfaceInfoMap implements Serializable {

    //============================================================================
    // Class Attributes
    //============================================================================

    private static final Logger LOGGER = LogManager.getLogger();

    private static final InterfaceInfoMap EMPTY_INSTANCE = new InterfaceInfoMap(CollectionUtils.emptyImmutableMap());

    //============================================================================
    // Instance Attributes
    //============================================================================

    /** DO NOT MODIFY. Individual InterfaceInfo objects are okay, but altering the map could mess things up. */
    private final Map<Integer, ? extends InterfaceInfo> interfaceInfoMap;

    /**
     * @deprecated
     * DO NOT MODIFY. Individual InterfaceInfo objects are okay, but altering the map could mess things up.
     */
    @Deprecated
    private transient volatile Map<String, ? extends InterfaceInfo> ifIndexStrTointerfaceInfoMap;

    /**
     * Built on demand from interfaceInfoMap alone. Concurrent first calls may each build and
     * assign them, and a later assignment simply replaces an earlier one.
     */
    private transient volatile Map<String, Integer> ifNameToIfIndexMap;
    private transient volatile Map<String, Integer> abbrevIfNameToIfIndexMap;

    //============================================================================
    // Public Methods
    //============================================================================

    /**
     * Instantiate like an immutable map. The interfaceInfoMap must not contain any null InterfaceInfo
     * 
     * @param interfaceInfoMap the {@link InterfaceInfo} {@link Map}
     */
    public InterfaceInfoMap(Map<Integer, ? extends InterfaceInfo> interfaceInfoMap) {
        ValidationUtils.checkNull(interfaceInfoMap);

        this.interfaceInfoMap = CollectionUtils.toImmutableMap(interfaceInfoMap);
    }

    /**
     * <p>Return an empty copy which is immutable.</p>
     *
     * @return {@link InterfaceInfoMap}
     */
    public static InterfaceInfoMap getEmptyInstance() {
        return EMPTY_INSTANCE;
    }

    /**
     * <p>Return the resulting underlying {@link Map} size.</p>.
     * 
     * @return {@link Integer}
     */
    public int size() {
        return this.interfaceInfoMap.size();
    }

    /**
     * <p>Returns the {@link InterfaceInfo} for a given interfaceIndex.</p>
     * 
     * @param key {@link Integer} should be an interface index.
     * 
     * @return {@link InterfaceInfo}
     */
    public InterfaceInfo get(Integer key) {
        return this.interfaceInfoMap.get(key);
    }

    /**
     * <p>List all values.</p>
     * 
     * @return Collection<? extends {@link InterfaceInfo}>
     */
    public Collection<? extends InterfaceInfo> values() {
        return this.interfaceInfoMap.values();
    }

    /**
     * Returns the interface index matching the given interface name or abbreviated name, or null if none matches.
     * 
     * @param ifNameOrAbbreveiatedName the name.
     * @return the interface index
     */
    public Integer getIndexFromInterfaceName(String ifNameOrAbbreveiatedName) {
        // Both fields are checked because they are assigned one after the other, so a reader may
        // see only the first one set.
        if (ifNameToIfIndexMap == null || abbrevIfNameToIfIndexMap == null) {
            ImmutableMapBuilder<String, Integer> ifNameToIfIndexMapBuilder = new ImmutableMapBuilder<String, Integer>();
            ImmutableMapBuilder<String, Integer> abbrevIfNameMapBuilder = new ImmutableMapBuilder<String, Integer>();
            interfaceInfoMap.forEach((ifIndex, ifInfo) -> {
                if (ifInfo == null) {
                    // A null InterfaceInfo is rejected only here, at first name lookup, not at
                    // construction.
                    throw new IllegalArgumentException("InterfaceInfo for ifIndex=" + ifIndex + " is null");
                }
                String interfaceName = ifInfo.getInterfaceName();
                if (interfaceName != null) {
                    Integer existingIfIndex = ifNameToIfIndexMapBuilder.get(interfaceName);
                    // For a duplicate full name, the first ifIndex in iteration order is kept,
                    // except that names starting with "ATM" are put again for each duplicate.
                    if (existingIfIndex != null && !interfaceName.startsWith("ATM")) {
                        LOGGER.trace("Possible interface name collision for interfaceIndex={} and interfaceIndex={} with interfaceName={}", ifIndex, existingIfIndex, ifInfo.getInterfaceName());
                    }
                    else {
                        ifNameToIfIndexMapBuilder.put(interfaceName, ifIndex);
                    }
                }

                String abbrevName = ifInfo.getInterfaceAbbreviation();
                if (abbrevName != null) {
                    Integer existingIfIndex = abbrevIfNameMapBuilder.get(abbrevName);
                    // For a duplicate abbreviation, the first ifIndex in iteration order is always
                    // kept.
                    if (existingIfIndex == null) {
                        abbrevIfNameMapBuilder.put(abbrevName, ifIndex);
                    }
                    else {
                        LOGGER.trace("Possible abbreviated interface name collision for interfaceIndex={} and interfaceIndex={} with abbrevInterfaceName={}", ifIndex, existingIfIndex, abbrevName);
                    }
                }
            });

            // swap stores
            ifNameToIfIndexMap = ifNameToIfIndexMapBuilder.freeze();
            abbrevIfNameToIfIndexMap = abbrevIfNameMapBuilder.freeze();
        }

        // Full names take precedence. If interface 3 is named "X" and interface 5 is abbreviated
        // "X", the lookup of "X" returns 3.
        Integer ifIndex = ifNameToIfIndexMap.get(ifNameOrAbbreveiatedName);
        if (ifIndex == null) {
            ifIndex = abbrevIfNameToIfIndexMap.get(ifNameOrAbbreveiatedName);
        }
        return ifIndex;
    }

    /**
     * The keys will be {@link Integer}
     * 
     * @return {@link Set}<? extends {@link Map.Entry}<{@link Integer}, ? extends {@link InterfaceInfo}>>
     */
    public Set<? extends Map.Entry<Integer, ? extends InterfaceInfo>> entrySet() {
        return this.interfaceInfoMap.entrySet();
    }

    /**
     * Return the {@link Integer} ids.
     * 
     * @return Set<{@link Integer}>
     */
    public Set<Integer> keySet() {
        return this.interfaceInfoMap.keySet();
    }

    /**
     * The keys will be {@link String}
     * 
     * @return {@link Set}<? extends {@link Map.Entry}<{@link String}, ? extends {@link InterfaceInfo}>>
     */
    @Deprecated
    public Set<? extends Map.Entry<String, ? extends InterfaceInfo>> entrySetString() {
        // Lazily built view keyed by the decimal ifIndex string; for example, ifIndex 12 becomes
        // "12".
        if (this.ifIndexStrTointerfaceInfoMap == null) {
            ImmutableMapBuilder<String, InterfaceInfo> infoMap = new ImmutableMapBuilder<String, InterfaceInfo>();
            interfaceInfoMap.forEach((ifIndex, ifInfo) -> {
                if (ifInfo == null) {
                    throw new IllegalArgumentException("InterfaceInfo for ifIndex=" + ifIndex + " is null");
                }

                infoMap.put(String.valueOf(ifIndex), ifInfo);

            });

            // swap stores
            this.ifIndexStrTointerfaceInfoMap = infoMap.freeze();
        }

        return this.ifIndexStrTointerfaceInfoMap.entrySet();
    }

    /**
     * @return {@link Map}<{@link Integer}, ? extends {@link InterfaceInfo}>
     */
    public Map<Integer, ? extends InterfaceInfo> getIfIndexToInfoMap() {
        // Returns the internal map itself, not a copy.
        return this.interfaceInfoMap;
    }

    /**
     * @param ifIndex the interfaceIndex
     * @return {@link Boolean}
     */
    public boolean containsKey(Integer ifIndex) {
        return this.interfaceInfoMap.containsKey(ifIndex);
    }

    //============================================================================
    // Object Methods
    //============================================================================

    @Override
    public int hashCode()
    {
        // Hash and equality depend only on interfaceInfoMap; the lazily built indexes never affect
        // them.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((interfaceInfoMap == null) ? 0 : interfaceInfoMap.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        InterfaceInfoMap other = (InterfaceInfoMap) obj;
        if (interfaceInfoMap == null)
        {
            if (other.interfaceInfoMap != null)
            {
                return false;
            }
        }
        else if (!interfaceInfoMap.equals(other.interfaceInfoMap))
        {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return interfaceInfoMap.toString();
    }
}
