/*
 * Combines CurrentUserManager with OobReplicable, using CurrentUserManagerEvent for both type
 * arguments.
 */
package com.melritix.lanet.commons.core.user;

import com.melritix.lanet.commons.core.replication.OobReplicable;

public interface OobReplicableCurrentUserManager extends CurrentUserManager,
        OobReplicable<CurrentUserManagerEvent, CurrentUserManagerEvent> {
}
