/*
 * Callback through which VsomIpMapping learns that VSOM mappings changed.
 */
package com.melritix.lanet.server.core.ip.properties.mapping;

public interface VsomMappingChangedListener {
    void updatedMappings();
}
