/*
 * Callback that receives an IpAddressPropertiesChangeEvent when address properties change.
 */
package com.melritix.lanet.commons.core.ip.properties;

import java.util.EventListener;

public interface IpAddressPropertiesChangeListener extends EventListener {
    
    void addressPropertiesChanged(IpAddressPropertiesChangeEvent event);
    
}
