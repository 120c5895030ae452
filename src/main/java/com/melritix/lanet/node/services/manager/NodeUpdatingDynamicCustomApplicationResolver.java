/*
 * Guards each lookup of a custom application name by IP address and port with a
 * ShutdownSynchronizer, delegating it to the wrapped DynamicCustomApplicationManager; once close
 * has begun shutdown, resolve throws instead of delegating.
 */
package com.melritix.lanet.node.services.manager;

import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.ip.port.IpAddress;

public class NodeUpdatingDynamicCustomApplicationResolver implements DynamicCustomApplicationResolver {
    private final DynamicCustomApplicationManager dynamicCustomApplicationManager;
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

    private static final String ERROR_CLOSED = "Dynamic Custom Application Resolver is closed";

    public NodeUpdatingDynamicCustomApplicationResolver(final DynamicCustomApplicationManager dynamicCustomApplicationManager) {
        ValidationUtils.checkNull(dynamicCustomApplicationManager);
        this.dynamicCustomApplicationManager = dynamicCustomApplicationManager;
    }

    @Override
    public String resolve(final IpAddress ipAddress, final int port) {
        // A false result from acquire means shutdown has begun, so the call fails with
        // IllegalStateException rather than reaching the manager.
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_CLOSED);
        }
        try {
            return dynamicCustomApplicationManager.resolve(ipAddress, port);
        } finally {
            // Released in finally, so an exception from the manager still pairs each successful
            // acquire with a release.
            shutdownSynchronizer.release();
        }
    }

    public void close() {
        if (shutdownSynchronizer.shutdown()) {
            shutdownSynchronizer.waitForShutdown();
        }
    }
}
