package com.melritix.lanet.server.core.tech.flow.collector;

import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;

/**
 * Service for resolving the exporter ID of a flow packet.
 */
public interface ExporterIdResolver {

    /**
     * Maps an exporter's IPv4 address to its exporter ID.
     */
    ExporterId resolve(Ipv4Address exporterAddress);

}
