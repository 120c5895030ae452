/*
 * All instances share a single static registry listener, which doStart adds to the bundle context
 * and doStop removes again. On each ERROR event the listener looks up the reporting bundle's
 * symbolic name in a static map and passes the matching text to the static
 * ServerStatusService.setErrorStatus.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.commons.service.registry.RegistryEvent;
import com.melritix.commons.service.registry.RegistryListener;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.lanvoto.liveaction.server.core.service.ServerStatusService;

import java.util.HashMap;
import java.util.Map;

/**
 * Whenever a bundle reports an error through the registry, this activator puts the server status into an error state
 * with the message registered for that bundle.
 * <p>
 * Note this activator requests an exclusive start level.
 */
public final class ServerStatusActivator extends AutoBundleActivator {

    private static final ServerStatusListener SERVER_STATUS_LISTENER = new ServerStatusListener();

    /**
     * The keys are bundle symbolic names. The map is filled once in the static block and only read
     * after that.
     */
    private static final Map<String, String> SERVICES_MESSAGES_MAP = new HashMap<>();
    static {
        SERVICES_MESSAGES_MAP.put(
                "FlowStore", "Failed to initialize flow database.  The disk might be full.");
        SERVICES_MESSAGES_MAP.put(
                "EpicAlertStoreService", "Failed to initialize alerts database.  The disk might be full.");
    }

    public ServerStatusActivator() {
        // Both id lists are empty, so this activator waits on no services and publishes none; it
        // only works through the context.
        super(sids(),
                sids());
    }

    @Override
    public boolean isRequestExclusiveStartLevel() {
        return true;
    }

    @Override
    public void doStart(final BundleContext context) throws Exception {
        context.addRegistryListener(SERVER_STATUS_LISTENER);
    }

    @Override
    public void doStop(final BundleContext context) throws Exception {
        context.removeRegistryListener(SERVER_STATUS_LISTENER);
    }

    private static class ServerStatusListener implements RegistryListener {
        @Override
        public void registryEvent(final RegistryEvent event) {
            // Events of any other type are ignored.
            if (event.getType() == RegistryEvent.Type.ERROR) {
                // For a bundle with no entry in the map, HashMap.get returns null, and
                // setErrorStatus is still called with that null.
                final String message = SERVICES_MESSAGES_MAP.get(event.getBundle().getSymbolicName());
                ServerStatusService.setErrorStatus(message);
            }
        }
    }
}
