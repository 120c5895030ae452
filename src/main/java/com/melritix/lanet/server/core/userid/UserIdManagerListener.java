package com.melritix.lanet.server.core.userid;

/**
 * Listener for single and bulk user id events.
 */
public interface UserIdManagerListener {

    /**
     * Called for the addition or removal of one user.
     */
    void userIdManagerEvent(UserIdManagerEvent userIdManagerEvent);

    /**
     * Called once for a whole batch of users.
     */
    void userIdManagerBulkEvent(UserIdManagerBulkEvent bulkEvent);
}
