/*
 * Performs one poll of the server's sessions for each call to run. It reads all session infos and
 * keeps only the sessions that have a connection id registered with the connection-id service. It
 * turns each kept session into a SessionInfoBean and publishes the list as a SessionPollEvent. Any
 * exception in the poll is treated as a lost connection: polling is stopped, the controller
 * disconnects, and CONNECTION_LOST is published.
 */
package com.melritix.lanet.server.management.task;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.session.SessionId;
import com.melritix.lanet.commons.core.session.SessionInfo;
import com.melritix.lanet.server.core.session.SessionManager;
import com.melritix.lanet.server.management.controller.ConnectionController;
import com.melritix.lanet.server.management.controller.event.SessionPollEvent;
import com.melritix.lanet.server.management.csp.MCSPSessionManager;
import com.melritix.lanet.server.management.service.ConnectionIdService;
import com.melritix.lanet.server.management.ui.event.ManagementConnectionEvent;
import com.melritix.lanet.server.management.ui.event.ManagementConnectionReason;
import com.melritix.lanet.server.management.ui.session.SessionInfoBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bushe.swing.event.EventService;

public class SessionPollTask implements Runnable {

    private static final Logger LOGGER = LogManager.getLogger();

    private final ConnectionController connectionController;
    private final MCSPSessionManager mcspSessionManager;
    /**
     * Source of the session infos read on each poll.
     */
    private final SessionManager sessionManagerService;

    /**
     * Maps each session id to a connection id; a session without one is left out of the poll
     * result.
     */
    private final ConnectionIdService connectionIdService;

    /**
     * Receives both the poll results and the connection-lost event.
     */
    private final EventService eventService;

    public SessionPollTask(
            ConnectionController connectionController,
            MCSPSessionManager mcspSessionManager,
            SessionManager sessionManagerService,
            ConnectionIdService connectionIdService,
            EventService eventService
    ) {
        // All five collaborators are required, and a null one is rejected here rather than failing
        // later during a poll.
        ValidationUtils.checkNull(connectionController);
        ValidationUtils.checkNull(mcspSessionManager);
        ValidationUtils.checkNull(sessionManagerService);
        ValidationUtils.checkNull(connectionIdService);
        ValidationUtils.checkNull(eventService);

        this.connectionController = connectionController;
        this.mcspSessionManager = mcspSessionManager;
        this.sessionManagerService = sessionManagerService;
        this.connectionIdService = connectionIdService;
        this.eventService = eventService;
    }

    @Override
    public void run() {
        try {
            // Any exception from here through the publish is handled as a lost connection by the
            // catch below.
            final Collection<SessionInfo> sessionInfos = sessionManagerService.getSessionInfos();
            // A fresh list is built on each poll, and an empty list is still published. For
            // example, three sessions where one has no connection id give an event with two beans.
            final List<SessionInfoBean> sessionInfoBeans = new ArrayList<>();

            for (SessionInfo sessionInfo : sessionInfos) {

                final SessionId sessionId = sessionInfo.getSessionId();
                final String connectionId = connectionIdService.getConnectionId(sessionId);

                // do not add session info for those sessions that has not registered itself with connectionId service
                if (connectionId != null) {
                    // Bean fields in order: username, the role's display name, connection id and
                    // the session id as a string.
                    final SessionInfoBean bean = new SessionInfoBean(
                            sessionInfo.getUsername(),
                            sessionInfo.getRole().getDisplayName(),
                            connectionId,
                            sessionId.getSessionIdString()
                    );
                    sessionInfoBeans.add(bean);
                }
            }

            eventService.publish(new SessionPollEvent(sessionInfoBeans));

        } catch (Exception e) {
            LOGGER.info("Failed to poll for session.", e);

            // Polling is stopped before disconnecting, so no further polls are scheduled through
            // the session manager after this failure.
            mcspSessionManager.stopSessionPolling();

            try {
                connectionController.disconnect();
            } catch (Exception ex) {
                LOGGER.warn("Failed to disconnect from server", ex);
                // The return still lets the finally below publish CONNECTION_LOST.
                return;
            } finally {
                eventService.publish(new ManagementConnectionEvent(ManagementConnectionReason.CONNECTION_LOST));
            }
        }
    }

}
