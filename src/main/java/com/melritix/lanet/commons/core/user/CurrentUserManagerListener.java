/*
 * Single-method callback taking a CurrentUserManagerEvent describing a user change.
 */
package com.melritix.lanet.commons.core.user;

public interface CurrentUserManagerListener {
    void currentUserManagerEvent(CurrentUserManagerEvent event);
}
