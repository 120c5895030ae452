/*
 * Adds both out-of-band and in-band replication of SessionManagerState snapshots and SessionEvent
 * updates to the session manager contract, plus two ways to stop a session by id that throw
 * InvalidSessionIdException.
 */
package com.melritix.lanet.server.core.session;

import com.melritix.lanet.commons.audit.pojo.LogoutSource;
import com.melritix.lanet.commons.core.replication.IbReplicable;
import com.melritix.lanet.commons.core.replication.OobReplicable;
import com.melritix.lanet.commons.core.session.SessionId;

public interface ReplicableSessionManager extends SessionManager, OobReplicable<SessionManagerState, SessionEvent>,
        IbReplicable<SessionManagerState, SessionEvent> {

    void stopSession(SessionId sessionId, LogoutSource logoutSource, String reason) throws InvalidSessionIdException;

    void stopSession(String sessionId) throws InvalidSessionIdException;
}
