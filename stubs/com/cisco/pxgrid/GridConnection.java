// Stand-in for the Cisco pxGrid 1.x Java SDK (com.cisco.pxgrid), a DevNet download that no Maven
// repository serves. It lets the product run without ISE: a grid connection reaches nothing.
// A connection to the grid controllers. No pxGrid controller can be reached from this stand-in:
// connect() tells the listeners it is connecting and then fails, and nothing needing a live
// connection succeeds.
package com.cisco.pxgrid;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GridConnection {

    /** Told about the connection's life. */
    public interface Listener {
        void beforeConnect();

        void onConnected();

        void onDisconnected();

        void onDeleted();

        void onDisabled();

        void onEnabled();

        void onAuthorizationChanged();
    }

    private final Configuration configuration;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final List<Object> notificationHandlers = new CopyOnWriteArrayList<>();

    public GridConnection(Configuration configuration) {
        this.configuration = configuration;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /** Keeps a handler for notifications the grid would publish to this connection. */
    public void addNotificationHandler(Object handler) {
        notificationHandlers.add(handler);
    }

    public boolean isConnected() {
        return false;
    }

    public void connect() throws GCLException {
        for (Listener listener : listeners) {
            listener.beforeConnect();
        }
        throw new GCLException("No pxGrid controller reachable at " + Arrays.toString(configuration.getHosts())
                + ": this build has no pxGrid client");
    }

    public void disconnect() throws GCLException {
        notificationHandlers.clear();
    }

    public void subscribeCapability(CapabilityRef capability) throws GCLException {
        throw notConnected(capability);
    }

    public Object query(CapabilityRef capability, Object request) throws GCLException {
        throw notConnected(capability);
    }

    private static GCLException notConnected(CapabilityRef capability) {
        return new GCLException("Not connected to pxGrid; capability " + capability + " is unavailable");
    }
}
