/*
 * Wraps a directional inter-device interface connection as a flow connector, identified by the
 * string form of that connection.
 */
package com.melritix.lanet.server.rest.flow;

import com.melritix.lanet.commons.domain.device.DirectionalInterDeviceInterfaceIdConnection;

public class InterDeviceConnectionFlowConnector extends AbstractFlowConnector<DirectionalInterDeviceInterfaceIdConnection> {

    public InterDeviceConnectionFlowConnector(DirectionalInterDeviceInterfaceIdConnection connection) {
        super(connection);
    }

    /**
     * Two connectors share an id exactly when the toString values of their connections match.
     */
    @Override
    public String getId() {
        return getConnector().toString();
    }
}
