/*
 * Asks the server to shut down from the management console through a ShutdownService proxy created
 * in initServiceProxy, which must run before any shutdown call.
 */
package com.melritix.lanet.server.management.csp;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.remote.service.ShutdownService;
import com.melritix.lanet.server.management.controller.ConnectionController;
import com.melritix.lanet.server.management.service.ManagementRoutes;

import java.util.concurrent.TimeUnit;

import org.bushe.swing.event.EventService;

public class MCSPShutdownManager extends ManagementClientSmartProxy {

    private ShutdownService shutdownService;

    public MCSPShutdownManager(ConnectionController connectionController, EventService edtEventBus) {
        super(connectionController, edtEventBus);
    }

    /**
     * Notifies the connection controller before sending the request; the delay is always given in
     * seconds, and shutdownNow reuses this path with a delay of 0.
     */
    public void shutdown(String message, long timeInSeconds) {
        getConnectionController().sendStartMessage();
        shutdownService.shutdown(message, timeInSeconds, TimeUnit.SECONDS);
    }

    public void shutdownNow(String message) {
        shutdown(message, 0);
    }

    /**
     * Unlike shutdown, this path rejects a null message and does not call sendStartMessage first.
     */
    public void shutdownNowOrKill(String message) {
        ValidationUtils.checkNull(message);
        shutdownService.shutdownOrKill(message);
    }

    @Override
    public void initServiceProxy() throws Exception {
        shutdownService = createServiceProxy(ManagementRoutes.SHUTDOWN_URL, ShutdownService.class);
    }

    void setTestServiceProxy(ShutdownService shutdownService) {
        this.shutdownService = shutdownService;
    }
}
