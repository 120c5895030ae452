package com.melritix.lanet.server.core.devicediscovery;

import com.melritix.lanet.commons.core.replication.ReplicableListener;
import com.melritix.lanet.server.node.SnmpCredentialStoreState;
import com.melritix.lanet.server.node.SnmpCredentialStoreUpdate;

/**
 * A SNMP credentials store manager whose updates can also be replicated.
 */
public interface ReplicableSnmpCredentialsStoreManager extends SnmpCredentialsStoreManager {

    /**
     * Adds a replicable listener to be notified when a replicable update is received.
     *
     * @param listener the replicable listener
     */
    void addReplicableListener(ReplicableListener<SnmpCredentialStoreState, SnmpCredentialStoreUpdate> listener);

    /**
     * Removes a replicable listener.
     *
     * @param listener the replicable listener
     */
    void removeReplicableListener(ReplicableListener<SnmpCredentialStoreState, SnmpCredentialStoreUpdate> listener);
}
