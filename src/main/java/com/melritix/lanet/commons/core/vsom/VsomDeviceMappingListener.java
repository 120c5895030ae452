/*
 * Receives each device-mapping event that SSPVsomService sends out.
 */
package com.melritix.lanet.commons.core.vsom;

public interface VsomDeviceMappingListener {

    void mappingsUpdated(VsomDeviceMappingEvent mappingEvent);

}
