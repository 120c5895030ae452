/*
 * Combines UserAccountManager with OobReplicable, typed by a UserAccount list and
 * UserAccountManagerEvent.
 */
package com.melritix.lanet.commons.core.user;

import com.melritix.lanet.commons.core.replication.OobReplicable;

import java.util.List;

public interface OobReplicableUserAccountManager extends UserAccountManager,
        OobReplicable<List<UserAccount>, UserAccountManagerEvent> {
}
