package com.melritix.lanet.server.management.service;

import com.melritix.lanet.commons.core.session.SessionId;

/**
 * Maps a session to the identifier of its connection.
 */
public interface ConnectionIdService
{
    /**
     * Retrieve the identifier of the connection for a session.
     *
     * @param sessionId unique session identifier
     * @return connection id
     */
    String getConnectionId(SessionId sessionId);
}
