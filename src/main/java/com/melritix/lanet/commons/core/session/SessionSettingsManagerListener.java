package com.melritix.lanet.commons.core.session;

/**
 * Represents a session timeout event listener.
 */
public interface SessionSettingsManagerListener {

    /**
     * Receives every timeout setting change; check the event type before relying on the username.
     */
    void sessionSettingsManagerEvent(SessionSettingsManagerEvent event);
}
