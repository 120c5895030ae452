package com.melritix.lanet.commons.core.device;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.domain.device.InterfaceInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Contains a mapping between interface index and interface names.
 */
@Immutable
public class InterfaceIndexAndNameMapping {

  private static final Logger LOGGER = LogManager.getLogger();

  // Cache the empty instance since we can use it many times
  private static final InterfaceIndexAndNameMapping emptyInstance =
      new InterfaceIndexAndNameMapping((Map<Integer, String>) null);


  // ------------------------------------------
  // Class attributes
  // ------------------------------------------

  /**
   * Immutable map between an interface index (id) and interface name.
   */
  private final Map<Integer, String> ifIndexToIfNameMap;

  /**
   * Reverse lookup built from the same entries as the forward map. When two indexes share a name,
   * only one index is kept, so getInterfaceIndex may not round-trip.
   */
  private final Map<String, Integer> ifNameToIfIndexMap;


  // ------------------------------------------
  // Initialization
  // ------------------------------------------

  /**
   * Constructs a new interface index and name mapping.
   *
   * @param ifIndexToIfNameMap Map between an interface index (id) and interface name
   */
  public InterfaceIndexAndNameMapping(Map<Integer, String> ifIndexToIfNameMap) {
    // A null or empty source gives two empty maps, so the result equals the cached empty instance.
    if (ifIndexToIfNameMap == null || ifIndexToIfNameMap.isEmpty()) {
      this.ifIndexToIfNameMap = Collections.emptyMap();
      this.ifNameToIfIndexMap = Collections.emptyMap();
    } else {
      this.ifIndexToIfNameMap = CollectionUtils.toImmutableMap(ifIndexToIfNameMap);
      Map<String, Integer> ifNameToIfIndexMap = new HashMap<>();
      for (Entry<Integer, String> entry : this.ifIndexToIfNameMap.entrySet()) {
        Integer ifIndex = entry.getKey();
        String ifName = entry.getValue();
        ifNameToIfIndexMap.put(ifName, ifIndex);
      }
      this.ifNameToIfIndexMap = CollectionUtils.toImmutableMap(ifNameToIfIndexMap);
    }
  }

  /**
   * Constructs a new interface index and name mapping.
   *
   * @param interfaceInfoMap Source map
   */
  public InterfaceIndexAndNameMapping(InterfaceInfoMap interfaceInfoMap) {
    // An empty key set is treated like null.
    if (interfaceInfoMap == null || interfaceInfoMap.keySet().isEmpty()) {
      this.ifIndexToIfNameMap = Collections.emptyMap();
      this.ifNameToIfIndexMap = Collections.emptyMap();
    } else {
      Map<Integer, String> ifIndexToIfNameMap = new HashMap<>();
      Map<String, Integer> ifNameToIfIndexMap = new HashMap<>();
      for (Entry<Integer, ? extends InterfaceInfo> entry : interfaceInfoMap.entrySet()) {
        Integer ifIndex = entry.getKey();
        // An entry whose name lookup throws NumberFormatException is logged and left out of both
        // maps. Other exceptions propagate.
        try {
          InterfaceInfo ifInfo = entry.getValue();
          String interfaceName = ifInfo.getInterfaceName();
          ifIndexToIfNameMap.put(ifIndex, interfaceName);
          ifNameToIfIndexMap.put(interfaceName, ifIndex);
        } catch (NumberFormatException nfe) {
          LOGGER.warn("Unable to parse interface index string \"" + ifIndex
              + "\" into an integer", nfe);
        }
      }
      this.ifIndexToIfNameMap = CollectionUtils.toImmutableMap(ifIndexToIfNameMap);
      this.ifNameToIfIndexMap = CollectionUtils.toImmutableMap(ifNameToIfIndexMap);
    }
  }


  // ------------------------------------------
  // Public methods
  // ------------------------------------------

  /**
   * Gets the cache instance with no interface index and name entry.
   *
   * @return The empty instance
   */
  public static InterfaceIndexAndNameMapping getEmptyInstance() {
    return emptyInstance;
  }

  /**
   * Returns interface name for specified index.
   *
   * @param ifIndex Interface index (id)
   * @return Mapped interface name
   */
  public String getInterfaceName(int ifIndex) {
    // Returns null for an unmapped index.
    return ifIndexToIfNameMap.get(ifIndex);
  }

  /**
   * Returns interface index for specified interface name.
   *
   * @param interfaceName Interface name
   * @return Mapped interface index
   */
  public Integer getInterfaceIndex(String interfaceName) {
    // A null name is rejected. An unknown name returns null.
    checkNull(interfaceName);
    return ifNameToIfIndexMap.get(interfaceName);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    final InterfaceIndexAndNameMapping other = (InterfaceIndexAndNameMapping) obj;
    // Equality and hashing use only the forward map, since the reverse map is derived from the
    // same entries.
    return this.ifIndexToIfNameMap.equals(other.ifIndexToIfNameMap);
  }

  @Override
  public int hashCode() {
    int hash = 5;
    hash = 67 * hash + Objects.hashCode(this.ifIndexToIfNameMap);
    return hash;
  }
}
