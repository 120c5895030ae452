/*
 * Gives the management console the RemotingCertServerManager interface by forwarding certificate
 * generation, removal and existence checks to a service proxy created in initServiceProxy, which
 * must run before those methods. SSL property creation is not offered here and throws instead.
 */
package com.melritix.lanet.server.management.csp;

import com.melritix.lanet.commons.core.service.MissingRequiredSettingsException;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.server.core.security.remoting.RemotingCertServerManager;
import com.melritix.lanet.server.management.controller.ConnectionController;
import com.melritix.lanet.server.management.service.ManagementRoutes;
import com.typesafe.config.Config;

import java.io.File;

import org.bushe.swing.event.EventService;

public class MCSPRemotingCertServerManager extends ManagementClientSmartProxy implements RemotingCertServerManager {

    /**
     * Null until initServiceProxy runs; each of the three forwarding methods dereferences it.
     */
    private RemotingCertServerManager proxy;

    public MCSPRemotingCertServerManager(ConnectionController connectionController, EventService edtEventBus) {
        super(connectionController, edtEventBus);
    }

    /**
     * Always throws UnsupportedOperationException regardless of the subsection, so no Config is
     * ever returned on the console side.
     */
    @Override
    public Config createSslProperties(String subsection) {
        throw new UnsupportedOperationException("handleSslProperties is not available on the management console");
    }

    @Override
    public void initServiceProxy() throws Exception {
        // Binds the proxy to the remoting cert manager route; a second call replaces the previous
        // proxy.
        proxy = createServiceProxy(ManagementRoutes.SERVER_REMOTING_CERT_MANAGER_URL, RemotingCertServerManager.class);
    }

    @Override
    public void generateNodeCertificate(NodeId nodeId, File remotingCertsFile) {
        proxy.generateNodeCertificate(nodeId, remotingCertsFile);
    }

    @Override
    public void removeNodeCertificate(NodeId nodeId) {
        proxy.removeNodeCertificate(nodeId);
    }

    @Override
    public void checkSslCertificatesExistOrThrow(NodeId nodeId) throws MissingRequiredSettingsException {
        proxy.checkSslCertificatesExistOrThrow(nodeId);
    }
}
