/*
 * Connects the management client to the server, sets up the remote service proxies, starts session
 * polling and then publishes a CONNECTED event on the EDT event bus. Any exception in those steps
 * skips the rest, disconnects and publishes a failure event instead. A login failure, which
 * arrives wrapped in an UndeclaredThrowableException, is reported as LOGIN_FAILED with its cause's
 * message. Every other failure is reported as UNABLE_TO_CONNECT.
 */
package com.melritix.lanet.server.management.task;

import com.melritix.lanet.commons.core.security.login.LoginException;
import com.melritix.lanet.server.management.controller.ConnectionController;
import com.melritix.lanet.server.management.csp.MCSPSessionManager;
import com.melritix.lanet.server.management.service.ManagementServices;
import com.melritix.lanet.server.management.ui.event.ManagementConnectionEvent;
import com.melritix.lanet.server.management.ui.event.ManagementConnectionReason;

import java.lang.reflect.UndeclaredThrowableException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bushe.swing.event.EventService;

public class ConnectTask extends ManagementTask {

    private static final Logger LOGGER = LogManager.getLogger();

    public ConnectTask(ManagementServices services) {
        super(services);
    }

    @Override
    public void run() {
        final ManagementServices services = getServices();
        final EventService edtEventBus = services.getEdtEventBus();
        final ConnectionController connectionController = services.getConnectionController();
        final MCSPSessionManager cspSessionManager = services.getMcspSessionManager();
        try {
            // The proxies below are set up only after connect returns, so a connect failure goes
            // straight to a catch block without touching them.
            connectionController.connect();

            services.initServiceProxies();
            cspSessionManager.initServiceProxy();
            services.getMcspServerBackup().initServiceProxy();
            services.getMcspShutdownManager().initServiceProxy();
            services.getNodeManager().initServiceProxy();
            services.getUserAccountManager().initServiceProxy();
            services.getStoredAuthenticationManager().initServiceProxy();
            services.getRemotingCertServerManager().initServiceProxy();

            // Polling starts only after the session manager's proxy was set up at the line above
            // the other proxies.
            cspSessionManager.startSessionPolling();

            // Reached only when connect, every proxy setup and the start of polling all succeeded.
            edtEventBus.publish(new ManagementConnectionEvent(ManagementConnectionReason.CONNECTED));

        } catch (UndeclaredThrowableException e) {
            LOGGER.debug("Failed to connect to server.", e);

            // A checked exception that a proxied interface method does not declare reaches the
            // caller wrapped in this type, so it is unwrapped to tell a login failure apart from
            // other errors.
            final Throwable undeclaredThrowable = e.getUndeclaredThrowable();
            if (undeclaredThrowable instanceof LoginException) {
                try {
                    connectionController.disconnect();
                } catch (Exception ex) {
                    LOGGER.warn("Failed to disconnect.", ex);
                    // The return leaves run, but the finally block below still publishes
                    // LOGIN_FAILED first.
                    return;
                } finally {
                    // Published whether or not disconnect succeeded; the text shown is the message
                    // of the login exception's cause.
                    edtEventBus.publish(new ManagementConnectionEvent(ManagementConnectionReason.LOGIN_FAILED,
                            "Login Failed", undeclaredThrowable.getCause().getMessage()));
                }

            } else {
                // Report the error as unable to connect.
                disconnectAndFire();
            }

        } catch (Exception e) {
            LOGGER.debug("Failed to connect to server.", e);

            disconnectAndFire();
        }
    }

    /**
     * Shared failure path: tries to disconnect, only logs a disconnect error, and always publishes
     * UNABLE_TO_CONNECT.
     */
    private void disconnectAndFire() {
        final ManagementServices services = getServices();
        final EventService edtEventBus = services.getEdtEventBus();
        final ConnectionController connectionController = services.getConnectionController();
        try {
            connectionController.disconnect();
        } catch (Exception ex) {
            LOGGER.warn("Failed to disconnect.", ex);
        } finally {
            edtEventBus.publish(new ManagementConnectionEvent(ManagementConnectionReason.UNABLE_TO_CONNECT));
        }
    }

}
