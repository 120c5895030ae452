/*
 * Resolves the two special interfaces, Null0 and Local, to fixed InterfaceInfo objects through one
 * shared instance. Lookup works by interface index or by name. Both lookups hand back the same two
 * constants, so results can be compared by identity. Any other index or name yields null. The
 * device serial is checked for null but is not otherwise used.
 */
package com.melritix.lanet.commons.core.interfaces;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.domain.device.InterfaceInfo;

public final class SpecialFlowInterfaceInfoLookup implements InterfaceInfoLookup
{
    /**
     * Built with only a name; both other constructor arguments are null.
     */
    private static final InterfaceInfo LOCAL_INTERFACE_INFO = new InterfaceInfo("Local", null, null);
    private static final InterfaceInfo NULL_INTERFACE_INFO = new InterfaceInfo("Null0", null, null);
    
    private static final SpecialFlowInterfaceInfoLookup INSTANCE = new SpecialFlowInterfaceInfoLookup();
    
    private SpecialFlowInterfaceInfoLookup() {}
    
    public static SpecialFlowInterfaceInfoLookup getInstance ()
    {
        return INSTANCE;
    }
    
    @Override
    public InterfaceInfo lookup(final DeviceSerial serial, final int ifIndex) 
    {
        ValidationUtils.checkNull(serial);
        
        // for loopback and null0, return an InterfaceInfo
        switch (ifIndex)
        {
            case 0: return NULL_INTERFACE_INFO;
            // Integer.MAX_VALUE selects Local and 0 selects Null0; every other index, including
            // negatives, falls through to null.
            case 2147483647: return LOCAL_INTERFACE_INFO;
        }
        
        // for non-special interfaces, this lookup is unsupported
        return null;
    }
    
    @Override
    public InterfaceInfo lookup(DeviceSerial serial, String interfaceName) 
    {
        ValidationUtils.checkNull(serial);
        ValidationUtils.checkNull(interfaceName);
        
        // for loopback and null0, return an InterfaceInfo
        switch (interfaceName)
        {
            // Matching is exact and case-sensitive, so "local" or "null0" returns null; the null
            // check above keeps the string switch from throwing on a null name.
            case "Local": return LOCAL_INTERFACE_INFO;
            case "Null0": return NULL_INTERFACE_INFO;
        }
        
        // for non-special interfaces, this lookup is unsupported
        return null;
    }
}
