package com.melritix.lanet.server.core.sdaccess;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;

import java.util.Map;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A thread-safe class to hold the dictionaries used to map SD-Access security group tag values to security group names, VXLAN network
 * identifiers (VNIs) to virtual network names, and subnet ranges to VN names.
 */
@ThreadSafe
public class SdAccessEntityMap {
    private static final Logger LOGGER = LogManager.getLogger();
    
    /**
     * Each map has its own lock, so a write to one map never blocks reads of the others. Maps are
     * immutable and replaced whole, so a map returned by a getter never changes under the caller.
     */
    @GuardedBy("vnNameMapLock")
    private ImmutableMap<IpAddressRange, String> subnetToVnNameMap;
    private final Object vnNameMapLock = new Object();
    
    @GuardedBy("mapLock")
    private ImmutableMap<Long, String> sgtToName;
    private final Object mapLock = new Object();

    @GuardedBy("vniToVnNameLock")
    private ImmutableMap<Long, String> vniToVnNameMap;
    private final Object vniToVnNameLock = new Object();

    /**
     * Starting with empty maps means the getters never return null before the first set.
     */
    public SdAccessEntityMap() {
        this.subnetToVnNameMap = CollectionUtils.emptyImmutableMap();
        this.sgtToName = CollectionUtils.emptyImmutableMap();
        this.vniToVnNameMap = CollectionUtils.emptyImmutableMap();
    }

    public void setSubnetToVnNameMap(Map<IpAddressRange, String> subnetToVnNameMap) {
        ValidationUtils.checkNull(subnetToVnNameMap);
        synchronized (vnNameMapLock) {
            this.subnetToVnNameMap = CollectionUtils.toImmutableMap(subnetToVnNameMap);
        }
    }

    public ImmutableMap<IpAddressRange, String> getSubnetToVnNameMap() {
        synchronized (vnNameMapLock) {
            return subnetToVnNameMap;
        }
    }
    
    /**
     * Sets the Security Group Tag (SGT) to Name mapping. Mappings read from file replace the
     * current map; otherwise an SGT is only added if it is not already present in the map.
     * @param sgtToName: SGT to Name mapping to be set.
     * @param isFromFile: If true, replace the current mapping directly.
     */
    public void setSgtToName(Map<Long, String> sgtToName, boolean isFromFile) {
        ValidationUtils.checkNull(sgtToName);
        synchronized (mapLock) {
            if(isFromFile) {
                this.sgtToName = CollectionUtils.toImmutableMap(sgtToName);
            } else {
                // Merges into the current map instead of replacing it. An existing tag, including
                // one loaded from file, keeps its name, and the conflict is only logged. E.g.
                // current {5:"A"} with polled {5:"B", 6:"C"} gives {5:"A", 6:"C"}.
                ImmutableMapBuilder<Long, String> mapBuilder = new ImmutableMapBuilder<Long, String> (this.sgtToName);
                for(Map.Entry<Long, String> sgtToNameEntry : sgtToName.entrySet()) {
                    if(!mapBuilder.containsKey(sgtToNameEntry.getKey())) {
                        mapBuilder.putIfAbsent(sgtToNameEntry.getKey(), sgtToNameEntry.getValue());
                    } else {
                        LOGGER.info("SGT entry with key: {} already exists, could not update mapping with value {}", sgtToNameEntry.getKey(), sgtToNameEntry.getValue());
                    }
                }
                // The new map is published only after the whole merge, under mapLock, so readers
                // see either the old map or the complete new one.
                this.sgtToName = mapBuilder.freeze();
            }            
        }
    }

    public ImmutableMap<Long, String> getSgtToName() {
        synchronized (mapLock) {
            return sgtToName;
        }
    }
    
    public ImmutableMap<Long, String> getVniToVnNameMap() {
        synchronized (vniToVnNameLock) {
            return vniToVnNameMap;
        }
    }
    
    public void setVniToVnNameMap(Map<Long, String> vniToVnNameMap) {
        ValidationUtils.checkNull(vniToVnNameMap);
        synchronized (vniToVnNameLock) {
            this.vniToVnNameMap = CollectionUtils.toImmutableMap(vniToVnNameMap);
        }
    }
}
