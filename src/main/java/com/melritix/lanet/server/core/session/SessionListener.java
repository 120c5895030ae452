package com.melritix.lanet.server.core.session;

/**
 * ReplicatedSessionManager calls this after applying each event to its own state.
 */
public interface SessionListener {

    // @TBD peut etre sous forme d'une interface serializable ?
    void sessionEvent(SessionEvent event);
}
