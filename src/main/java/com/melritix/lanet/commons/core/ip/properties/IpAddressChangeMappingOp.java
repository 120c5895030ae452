/*
 * Change operation that moves one address's mapping from an old name to a new one. All three
 * values are required, and only the new name must match the shared name pattern.
 */
package com.melritix.lanet.commons.core.ip.properties;

import com.melritix.lanet.commons.domain.ip.MappingAddress;

public class IpAddressChangeMappingOp implements IpAddressPropertyChangeOp {
    
    private final MappingAddress address;
    private final String oldName;
    private final String newName;

    public IpAddressChangeMappingOp(MappingAddress address, String oldName, String newName) {
        if (address == null) {
            throw new IllegalArgumentException("address is null");
        }
        if (oldName == null) {
            throw new IllegalArgumentException("oldName is null");
        } 
        if (newName == null) {
            throw new IllegalArgumentException("newName is null");
        }
        // Only newName is checked against the pattern, and it must match in full via
        // String.matches; oldName is not checked.
        if (!newName.matches(IpMappingNameRegex.IP_MAPPING_NAME_REGEX)) {
            throw new IllegalArgumentException("not a valid common name: " + newName);
        }
        this.address = address;
        this.oldName = oldName;
        this.newName = newName;
    }

    public MappingAddress getAddress() {
        return address;
    }

    public String getOldName() {
        return oldName;
    }
    
    public String getNewName() {
        return newName;
    }
    
}
