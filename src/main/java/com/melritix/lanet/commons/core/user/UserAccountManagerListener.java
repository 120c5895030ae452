package com.melritix.lanet.commons.core.user;

/**
 * A listener interface for receiving user account event.
 *
 */
public interface UserAccountManagerListener {
    /**
     * Invoked when a user account event occurs.
     *
     * @param e the user account event
     */
    void userAccountManagerEvent(UserAccountManagerEvent e);
}
