/*
 * Builds the layer-2 QoS manager on top of the QoS service taken from the remote server services,
 * and registers it under the layer-2 QoS manager id. Stopping shuts the manager down and clears
 * the field.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.core.qos.layer2.Layer2QosManager;
import com.melritix.lanet.server.core.qos.layer2.ServerLayer2QosManagerImpl;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.core.service.ServerServicesSids;

public class ServerLayer2QosManagerActivator extends AutoBundleActivator {

    private Layer2QosManager layer2QosManager;

    public ServerLayer2QosManagerActivator() {
        super(sids(ServerServicesSids.REMOTE_SERVER_SERVICES_SID),
                sids(ServerServicesSids.LAYER_2_QOS_MANAGER_SID));
    }

    @Override
    public void doStart(final BundleContext context) throws Exception {
        final RemoteServerServices remoteServerServices = get(ServerServicesSids.REMOTE_SERVER_SERVICES_SID);
        // The manager does not receive the whole remote services object, only the QoS service it
        // exposes.
        layer2QosManager = new ServerLayer2QosManagerImpl(remoteServerServices.getQosService());
        register(layer2QosManager, ServerServicesSids.LAYER_2_QOS_MANAGER_SID);
    }

    @Override
    public void doStop(final BundleContext context) throws Exception {
        // Runs shutdown before nulling the reference, so doStop depends on doStart having set the
        // field.
        layer2QosManager.shutdown();
        layer2QosManager = null;
    }
}
