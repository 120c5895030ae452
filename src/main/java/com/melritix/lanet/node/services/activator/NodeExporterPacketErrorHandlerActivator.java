/*
 * Wires the flow collector's exporter packet error handler. It fetches the config manager and the
 * advisory forwarder, builds an ExporterPacketErrorHandlerImpl from both and registers it under
 * the exporter packet error handler id. Nothing is kept in a field, so after start the activator
 * holds no reference to the handler.
 */
package com.melritix.lanet.node.services.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.tech.flow.collector.ExporterPacketErrorHandler;
import com.melritix.lanet.server.core.tech.flow.collector.ExporterPacketErrorHandlerImpl;

public class NodeExporterPacketErrorHandlerActivator extends AutoBundleActivator {
    public NodeExporterPacketErrorHandlerActivator() {
        super(
            sids(
                NodeServicesSids.CONFIG_MANAGER_SID,
                NodeServicesSids.ADVISORY_FORWARDER_SID
            ),
            sids(
                NodeServicesSids.EXPORTER_PACKET_ERROR_HANDLER_SID
            )
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        // The lookup result is cast to SdfConfigManager, the type the handler's constructor
        // receives here.
        SdfConfigManager sdfConfigManager = (SdfConfigManager) get(NodeServicesSids.CONFIG_MANAGER_SID);
        AdvisoryForwarder advisoryForwarder = get(NodeServicesSids.ADVISORY_FORWARDER_SID);

        ExporterPacketErrorHandler errorHandler = new ExporterPacketErrorHandlerImpl(sdfConfigManager, advisoryForwarder);
        register(errorHandler, NodeServicesSids.EXPORTER_PACKET_ERROR_HANDLER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
    }
}
