/*
 * Pairs a RouterNode built from a DeviceInfo with a server interface configuration, and pushes
 * each non-null configuration into that router node as its interface configuration.
 */
package com.melritix.lanet.commons.model.hierarchy.nodes;

import com.melritix.lanet.commons.core.lan.ServerInterfaceConfiguration;
import com.melritix.lanet.commons.domain.device.DeviceInfo;

public final class ServerRouterNode {
    private final RouterNode routerNode;
    private ServerInterfaceConfiguration serverInterfaceConfiguration;

    public ServerRouterNode(final DeviceInfo deviceInfo) {
        this.routerNode = new RouterNode(deviceInfo);
    }

    public RouterNode getRouterNode() {
        return this.routerNode;
    }

    public void setServerInterfaceConfiguration(final ServerInterfaceConfiguration serverInterfaceConfiguration) {
        this.serverInterfaceConfiguration = serverInterfaceConfiguration;
        // With null, only this wrapper's field is cleared; the router node keeps whatever
        // configuration it already had.
        if (serverInterfaceConfiguration != null) {
            this.routerNode.setInterfaceConfiguration(serverInterfaceConfiguration);
        }
    }

    public ServerInterfaceConfiguration getServerInterfaceConfiguration() {
        return this.serverInterfaceConfiguration;
    }
}
