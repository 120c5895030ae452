/*
 * Declares the server-side operations added to the client manager. These resolve a display filter,
 * by UUID or by object, for a device serial at a date, push the current filter state to listeners,
 * and expose the matcher and value wrapper factories.
 */
package com.melritix.lanet.netflow.filters.display;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.InterfaceFilterResolutionException;

import java.util.UUID;

 public interface NFDisplayFilterServerManager extends NFDisplayFilterClientManager {
   ResolvedNFDisplayFilter getResolvedNetflowDisplayFilter(UUID displayFilterUuid, long date, DeviceSerial deviceSerial) throws InterfaceFilterResolutionException;
 
   ResolvedNFDisplayFilter getResolvedNetflowDisplayFilter(NFDisplayFilter displayFilter, long date, DeviceSerial deviceSerial) throws InterfaceFilterResolutionException;
 
   /**
    * Same resolution as the object overload, but it is told to skip interface resolution.
    */
   ResolvedNFDisplayFilter getResolvedNetflowDisplayFilterIgnoreInterfaceResolution(NFDisplayFilter displayFilter, long date, DeviceSerial deviceSerial) throws InterfaceFilterResolutionException;
 
   void fireState();
 
   void fireUpdateState();
 
   NFDisplayFilterReturnObjectMatcherFactory getMatcherFactory();
 
   NFServerValueObjectWrapperFactory getFlowValueObjectWrapperFactory();
 }
