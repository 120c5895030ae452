/*
 * A publish/subscribe contract for alert user-status changes: listeners are added or removed, and
 * each is told which alert's status changed.
 */
package com.melritix.lanet.server.core.alerts2;

public interface UserStatusChangedPublisher {

    void addUserStatusChangedListener(UserStatusChangedListener listener);
    void removeUserStatusChangedListener(UserStatusChangedListener listener);

    interface UserStatusChangedListener {

        void userStatusChanged(AlertDto<?> alert);
    }
}
