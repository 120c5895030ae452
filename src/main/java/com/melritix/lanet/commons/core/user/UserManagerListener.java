package com.melritix.lanet.commons.core.user;

/**
 * An interface for listeners that need to be notified on changes in the user manager.
 */
public interface UserManagerListener {

    /**
     * Notifies the listener of a change concerning a single user.
     *
     * @param event the user manager event
     */
    void userManagerEvent(UserManagerEvent event);

    /**
     * Called once per batch of added or removed users, rather than once per user.
     */
    void userManagerBulkEvent(UserManagerBulkEvent bulkEvent);
}
