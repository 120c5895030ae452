/*
 * Answers interface capacity questions from user-defined entity property tags. Each
 * single-interface getter checks its id for null. It then passes the id, the input or output
 * capacity tag type, and a reference to getTagsForEntityId on the stored
 * UserDefinedEntityProperties to a Kbps or Bps resolver, which reads the tags and produces the
 * value. The device-set and all-interface variants do no lookup and throw
 * UnsupportedOperationException on every call.
 */
package com.melritix.lanet.commons.core.interfaces;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;

import java.util.Set;

public class UDEPCapacityServiceImpl implements CapacityService
{
    /**
     * Source of all tags read here; set once by the constructor, which rejects null, so it is
     * never null afterwards.
     */
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    
    /**
     * Takes the tag store that the resolvers read through; a null argument fails in
     * ValidationUtils.checkNull before the field is assigned.
     */
    public UDEPCapacityServiceImpl(UserDefinedEntityProperties userDefinedEntityProperties)
    {
        ValidationUtils.checkNull(userDefinedEntityProperties);
        this.userDefinedEntityProperties = userDefinedEntityProperties;
    }
    
    @Override
    public Long getInputCapacityInKbps(InterfaceEntityId interfaceEntityId)
    {
        // Null ids are rejected here, before any resolver sees them; each of the four
        // single-interface getters repeats this check.
        ValidationUtils.checkNull(interfaceEntityId);
        // INPUT_CAPACITY picks which tag the resolver reads, and the method reference defers the
        // actual tag read until the resolver invokes it.
        return capacityTagResolverForInterfacesInKbps(interfaceEntityId, EntityTag.EntityTagType.INPUT_CAPACITY, 
                userDefinedEntityProperties::getTagsForEntityId);
    }
    
    @Override
    public Long getInputCapacityInBps(InterfaceEntityId interfaceEntityId)
    {
        ValidationUtils.checkNull(interfaceEntityId);
        // Same INPUT_CAPACITY tag as getInputCapacityInKbps; only the resolver, and so the unit of
        // the returned Long, differs.
        return capacityTagResolverForInterfacesInBps(interfaceEntityId, EntityTag.EntityTagType.INPUT_CAPACITY, 
                userDefinedEntityProperties::getTagsForEntityId);     
    }
    
    @Override
    public Long getOutputCapacityInKbps(InterfaceEntityId interfaceEntityId)
    {
        ValidationUtils.checkNull(interfaceEntityId);
        // OUTPUT_CAPACITY selects the outbound tag; otherwise this mirrors the input Kbps getter.
        return capacityTagResolverForInterfacesInKbps(interfaceEntityId, EntityTag.EntityTagType.OUTPUT_CAPACITY, 
                userDefinedEntityProperties::getTagsForEntityId);
    }

    @Override
    public Long getOutputCapacityInBps(InterfaceEntityId interfaceEntityId)
    {
        ValidationUtils.checkNull(interfaceEntityId);
        // Output counterpart of getInputCapacityInBps: the same tag type as the output Kbps
        // getter, but the Bps resolver.
        return capacityTagResolverForInterfacesInBps(interfaceEntityId, EntityTag.EntityTagType.OUTPUT_CAPACITY, 
                userDefinedEntityProperties::getTagsForEntityId);  
    }
    
    // this impl throws an unsupported operation exception
    @Override
    public ImmutableMap<InterfaceEntityId, Long> getInputInterfaceCapacityForDevicesInKbps(Set<DeviceSerial> deviceSerials)
    {
        // Add UDEP capacity tags impl here
        throw new UnsupportedOperationException("Operation not supported");
    }
    
    @Override
    public ImmutableMap<InterfaceEntityId, Long> getInputInterfaceCapacityForDevicesInBps(Set<DeviceSerial> deviceSerials)
    {
        // Add UDEP capacity tags impl here
        throw new UnsupportedOperationException("Operation not supported");
    }
    
    @Override
    public ImmutableMap<InterfaceEntityId, Long> getOutputInterfaceCapacityForDevicesInKbps(Set<DeviceSerial> deviceSerials)
    {
        // Add UDEP capacity tags impl here
        throw new UnsupportedOperationException("Operation not supported");
    }
    
    @Override
    public ImmutableMap<InterfaceEntityId, Long> getOutputInterfaceCapacityForDevicesInBps(Set<DeviceSerial> deviceSerials)
    {
        // Add UDEP capacity tags impl here
        throw new UnsupportedOperationException("Operation not supported");
    }
    
    @Override
    public ImmutableMap<InterfaceEntityId, Long> getAllInputInterfaceCapacityInKbps(boolean isWanTagged)
    {
        // Add UDEP capacity tags impl here
        throw new UnsupportedOperationException("Operation not supported");
    }
    
    @Override
    public ImmutableMap<InterfaceEntityId, Long> getAllInputInterfaceCapacityInBps(boolean isWanTagged)
    {
        // Add UDEP capacity tags impl here
        throw new UnsupportedOperationException("Operation not supported");
    }
    
    @Override
    public ImmutableMap<InterfaceEntityId, Long> getAllOutputInterfaceCapacityInKbps(boolean isWanTagged)
    {
        // Add UDEP capacity tags impl here
        throw new UnsupportedOperationException("Operation not supported");
    }
    
    @Override
    public ImmutableMap<InterfaceEntityId, Long> getAllOutputInterfaceCapacityInBps(boolean isWanTagged)
    {
        // Add UDEP capacity tags impl here
        throw new UnsupportedOperationException("Operation not supported");
    }
    
    @Override
    public ImmutableMap<InterfaceEntityId, Long> getAllInputInterfaceCapacityInKbps()
    {
        // Add UDEP capacity tags impl here
        throw new UnsupportedOperationException("Operation not supported");
    }
    
    @Override
    public ImmutableMap<InterfaceEntityId, Long> getAllInputInterfaceCapacityInBps()
    {
        // Add UDEP capacity tags impl here
        throw new UnsupportedOperationException("Operation not supported");
    }
    
    @Override
    public ImmutableMap<InterfaceEntityId, Long> getAllOutputInterfaceCapacityInKbps()
    {
        // Add UDEP capacity tags impl here
        throw new UnsupportedOperationException("Operation not supported");
    }
    
    @Override
    public ImmutableMap<InterfaceEntityId, Long> getAllOutputInterfaceCapacityInBps()
    {
        // Add UDEP capacity tags impl here
        throw new UnsupportedOperationException("Operation not supported");
    }
    
}
