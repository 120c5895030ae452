/*
 * Lists, logs out and periodically polls user sessions on the server for the management console.
 * initServiceProxy creates proxies for the session service and the connection-id service, and
 * getSessions joins both into SessionInfoBean rows. Polling runs a SessionPollTask on the injected
 * scheduler every five seconds, and the pollTask field records whether it is scheduled so start
 * and stop can be called repeatedly.
 */
package com.melritix.lanet.server.management.csp;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.session.SessionId;
import com.melritix.lanet.commons.core.session.SessionInfo;
import com.melritix.lanet.server.core.session.SessionManager;
import com.melritix.lanet.server.management.controller.ConnectionController;
import com.melritix.lanet.server.management.service.ConnectionIdService;
import com.melritix.lanet.server.management.service.ManagementRoutes;
import com.melritix.lanet.server.management.task.SessionPollTask;
import com.melritix.lanet.server.management.ui.session.SessionInfoBean;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.bushe.swing.event.EventService;

public class MCSPSessionManager extends ManagementClientSmartProxy {

    private SessionManager sessionManagerService;
    private final ScheduledExecutorService executorService;
    private ConnectionIdService connectionIdService;

    private ScheduledFuture<?> pollTask;

    public MCSPSessionManager(ConnectionController connectionController, EventService edtEventBus, ScheduledExecutorService executorService) {
        super(connectionController, edtEventBus);
        ValidationUtils.checkNull(executorService);
        this.executorService = executorService;
    }

    /**
     * Probes reachability by fetching the session list and discarding it; any exception, including
     * one from a proxy not yet initialised, yields false.
     */
    public boolean canConnect() {
        try {
            sessionManagerService.getSessionInfos();
            return true;
        } catch (Exception e) {
            // any failure means the server is not reachable
        }
        return false;
    }

    /**
     * Schedules the task with no initial delay and a fixed 5-second period; a second call while
     * polling is active is ignored because pollTask is then non-null.
     */
    public void startSessionPolling() {
        // start polling only if it is not already running
        if (pollTask == null) {
            SessionPollTask sessionPollTask =
                    new SessionPollTask(getConnectionController(), this, sessionManagerService, connectionIdService,
                            getEdtEventBus());
            pollTask = executorService.scheduleAtFixedRate(sessionPollTask, 0, 5, TimeUnit.SECONDS);
        }
    }

    /**
     * cancel(true) interrupts a poll that is in progress; clearing the field lets a later
     * startSessionPolling schedule a fresh task.
     */
    public void stopSessionPolling() {
        if (pollTask != null) {
            pollTask.cancel(true);
            pollTask = null;
        }
    }

    public void logout(SessionInfoBean sessionInfoBean) {
        ValidationUtils.checkNull(sessionInfoBean);
        // The bean holds the id as a string, so it is wrapped back into a SessionId before calling
        // the service.
        SessionId sessionId = new SessionId(sessionInfoBean.getSessionId());
        sessionManagerService.logout(sessionId);
    }

    public List<SessionInfoBean> getSessions() {
        List<SessionInfoBean> sessionInfos = new ArrayList<>();
        for (SessionInfo sessionInfo : sessionManagerService.getSessionInfos()) {
            SessionId sessionId = sessionInfo.getSessionId();
            // One extra service call per session, to look up the connection id shown alongside the
            // user and role.
            String connectionId = connectionIdService.getConnectionId(sessionId);
            SessionInfoBean bean =
                    new SessionInfoBean(sessionInfo.getUsername(), sessionInfo.getRole().getDisplayName(),
                            connectionId, sessionId.getSessionIdString());
            sessionInfos.add(bean);
        }
        return sessionInfos;
    }

    /**
     * Works on a snapshot from getSessions and logs out each session with its own call; if one
     * logout throws, the remaining sessions in the snapshot are not logged out.
     */
    public void logoutAllUsers() {
        for (SessionInfoBean infoBean : getSessions()) {
            logout(infoBean);
        }
    }

    @Override
    public void initServiceProxy() throws Exception {
        sessionManagerService = createServiceProxy(ManagementRoutes.SESSION_SERVICE_URL, SessionManager.class);
        connectionIdService =
                createServiceProxy(ManagementRoutes.SESSION_CONNECTION_ID_SERVICE_URL, ConnectionIdService.class);

    }

    // For tests
    void setTestServiceProxies(SessionManager sessionServiceProxy, ConnectionIdService connectionServiceProxy) {
        this.sessionManagerService = sessionServiceProxy;
        this.connectionIdService = connectionServiceProxy;
    }
}
