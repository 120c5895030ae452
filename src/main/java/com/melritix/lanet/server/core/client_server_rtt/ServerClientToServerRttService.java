/*
 * Server-side implementation of the client-to-server round-trip-time contract. It reports the
 * server as already reached and records each measured time in the client statistics, tagged with
 * the current user's name and the current session id.
 */
package com.melritix.lanet.server.core.client_server_rtt;

import com.melritix.lanet.commons.core.client_server_rtt.ClientToServerRtt;
import com.melritix.lanet.commons.core.session.CurrentSession;
import com.melritix.lanet.commons.core.user.CurrentUserManager;
import com.melritix.lanet.server.monitor.clientstats.ClientStatisticsService;

public class ServerClientToServerRttService implements ClientToServerRtt {

    private final ClientStatisticsService clientStatisticsService;
    private final CurrentUserManager currentUserManager;

    public ServerClientToServerRttService(ClientStatisticsService clientStatisticsService, CurrentUserManager currentUserManager) {
        this.clientStatisticsService = clientStatisticsService;
        this.currentUserManager = currentUserManager;
    }

    @Override
    public boolean hasReachedServer() {
        // Unconditional: no connection check is made on this side.
        return true;
    }

    @Override
    public void sendRttToServer(long time) {
        clientStatisticsService.updateClientToServerRtt(time, currentUserManager.getUsername(), CurrentSession.getSessionId());
    }

}
