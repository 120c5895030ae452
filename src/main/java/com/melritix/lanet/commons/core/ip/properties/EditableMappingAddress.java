/*
 * Holds a mapping address with a mutable edited flag. The flag starts false unless the
 * two-argument constructor sets it, and setEdited changes it later.
 */
package com.melritix.lanet.commons.core.ip.properties;

import com.melritix.lanet.commons.domain.ip.MappingAddress;

public class EditableMappingAddress {
    
    private boolean edited;
    private MappingAddress address;
    
    public EditableMappingAddress(MappingAddress address) {
        // A new address is built from the hostname when there is one, otherwise from the IP
        // address, so the argument object itself is not held.
        if(address.hasHostName())
            this.address = new MappingAddress(address.getHostname());
        else
            this.address = new MappingAddress(address.getIpAddress());
        edited = false;
    }
    
    public EditableMappingAddress(MappingAddress address, boolean isEdited) {
        this(address);
        edited = isEdited;
    }
    
    public MappingAddress getAddress() {
        return address;
    }
    
    public boolean isEdited() {
        return edited;
    }
    
    public void setEdited(boolean setTo) {
        edited = setTo;
    }
    
    public String getFormattedAddress() {
        return address.format();
    }
    
}
