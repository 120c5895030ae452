/*
 * Relays node connection changes from a ServerNodeConnectionWatcher to the listeners of a
 * SERVER_NODE_CONNECTION alert source. The constructor registers a listener with the watcher, each
 * reported NodeInfo goes to notifyListeners, and shutdown removes that same listener.
 */
package com.melritix.lanet.server.core.alerts2.sources;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.server.node.ServerNodeConnectionWatcher;

public class ServerNodeConnectionAlertSource extends BasicAbstractAlertSource<NodeInfo> {

    private static final AlertSourceType ALERT_SOURCE_TYPE = AlertSourceType.SERVER_NODE_CONNECTION;

    private final ServerNodeConnectionWatcher serverNodeConnectionWatcher;
    private final ServerNodeConnectionWatcher.NodeConnectionChangedListener nodeConnectionChangedListener;

    public ServerNodeConnectionAlertSource(ServerNodeConnectionWatcher serverNodeConnectionWatcher) {
        super(ALERT_SOURCE_TYPE);
        ValidationUtils.checkNull(serverNodeConnectionWatcher);
        this.serverNodeConnectionWatcher = serverNodeConnectionWatcher;
        // The method reference is kept in a field because removeListener in shutdown needs the
        // very object that was added, and evaluating this::handleServerNodeConnectionEvent a
        // second time would create a different object.
        this.nodeConnectionChangedListener = this::handleServerNodeConnectionEvent;
        this.serverNodeConnectionWatcher.addListener(nodeConnectionChangedListener);
    }

    @Override
    public void shutdown() {
        serverNodeConnectionWatcher.removeListener(nodeConnectionChangedListener);
    }

    private void handleServerNodeConnectionEvent(NodeInfo nodeInfo) {
        notifyListeners(nodeInfo);
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
