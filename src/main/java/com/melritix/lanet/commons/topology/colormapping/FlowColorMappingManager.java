/*
 * Contract for a service that holds the flow color mappings, resolves a color for a mapping type
 * and match values, replaces all six per-type collections at once, writes them to a file,
 * registers change listeners and shuts down.
 */
package com.melritix.lanet.commons.topology.colormapping;

import com.melritix.lanet.commons.topology.colormapping.events.NetflowColorMappingChangeListener;

import java.awt.Color;

public interface FlowColorMappingManager {
    Color getColorForEntry(ColorMappingType colorMappingType, NFColorMappingMatchValues matchValues);

    NetflowColorMappings getNetflowColorMappings();

    void setNetflowColorMappings(
            DscpColorMappings dscpColorMappings,
            PortColorMappings portColorMappings,
            IpAddressColorMappings ipAddressColorMappings,
            ByteCountColorMappings byteCountColorMappings,
            RateColorMappings rateColorMappings,
            PerformanceColorMappings performanceColorMappings);

    /**
     * Failure to store surfaces as the checked NetflowColorMappingStoreException.
     */
    void storeNetflowColorMappingToFile() throws NetflowColorMappingStoreException;

    void addListener(NetflowColorMappingChangeListener listener);

    void removeListener(NetflowColorMappingChangeListener listener);

    void shutdown();
}
