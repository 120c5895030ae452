/*
 * Receives each server-mapping event that SSPVsomService sends out.
 */
package com.melritix.lanet.commons.core.vsom;

public interface VsomServerMappingListener {
    void mappingUpdated(VsomServerMappingEvent mappingEvent);
}
