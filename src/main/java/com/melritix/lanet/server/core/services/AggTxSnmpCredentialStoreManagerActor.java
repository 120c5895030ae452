/*
 * Registers each node's remote SNMP credentials store as a replication listener on the local
 * credentials store manager. The constructor asks the helper actor to watch for
 * NODE_SNMP_CREDENTIALS_STORE_AID. When an added message arrives, the node's service is wrapped in
 * a ReplicableListener proxy, stored by node id, and registered with the manager. When a removed
 * message arrives, that same proxy is looked up by node id and unregistered.
 */
package com.melritix.lanet.server.core.services;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.replication.ReplicableListener;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.core.devicediscovery.ReplicableSnmpCredentialsStoreManager;
import com.melritix.lanet.server.node.SnmpCredentialStoreState;
import com.melritix.lanet.server.node.SnmpCredentialStoreUpdate;
import com.melritix.lanet.server.node.actor.AggTxHelperActor;

import java.util.HashMap;
import java.util.Map;

public class AggTxSnmpCredentialStoreManagerActor extends AbstractActor {

    /**
     * Holds the exact proxy instance that was handed to the manager, so removal can pass the same
     * object back to removeReplicableListener.
     */
    private final Map<NodeId, ReplicableListener<SnmpCredentialStoreState, SnmpCredentialStoreUpdate>> nodeServiceListeners = new HashMap<>();
    private final ReplicableSnmpCredentialsStoreManager snmpCredentialsStoreManager;

    /**
     * The constructor is private because Props.create builds the actor reflectively from the
     * arguments given in props.
     */
    private AggTxSnmpCredentialStoreManagerActor(ActorRef aggTxHelperActor, ReplicableSnmpCredentialsStoreManager snmpCredentialsStoreManager) {
        ValidationUtils.checkNull(aggTxHelperActor);
        ValidationUtils.checkNull(snmpCredentialsStoreManager);

        this.snmpCredentialsStoreManager = asyncProxy(snmpCredentialsStoreManager, ReplicableSnmpCredentialsStoreManager.class);

        // Watch for remote SNMP credentials store on nodes
        tell(aggTxHelperActor, new AggTxHelperActor.WatchServiceMsg(nextMsgId(), NodeActorIds.NODE_SNMP_CREDENTIALS_STORE_AID));
    }

    public static Props props(ActorRef aggTxHelperActor, ReplicableSnmpCredentialsStoreManager snmpCredentialsStoreManager) {
        return Props.create(AggTxSnmpCredentialStoreManagerActor.class, aggTxHelperActor, snmpCredentialsStoreManager);
    }

    @Override
    public boolean handleMsg(Object msg) throws Exception {
        if (msg instanceof AggTxHelperActor.ServiceAddedMsg) {
            AggTxHelperActor.ServiceAddedMsg addedMsg = (AggTxHelperActor.ServiceAddedMsg) msg;

            ActorRef nodeService = addedMsg.getService();
            NodeId nodeId = addedMsg.getNodeId();

            // The manager is given this proxy rather than the actor ref, so its listener calls
            // reach the node's service actor through proxySendingInvocations.
            ReplicableListener<SnmpCredentialStoreState, SnmpCredentialStoreUpdate> nodeListener = proxySendingInvocations(nodeService, ReplicableListener.class);
            nodeServiceListeners.put(nodeId, nodeListener);

            snmpCredentialsStoreManager.addReplicableListener(nodeListener);

        } else if (msg instanceof AggTxHelperActor.ServiceRemovedMsg) {
            AggTxHelperActor.ServiceRemovedMsg removedMsg = (AggTxHelperActor.ServiceRemovedMsg) msg;

            ReplicableListener<SnmpCredentialStoreState, SnmpCredentialStoreUpdate> nodeListener =
                    nodeServiceListeners.remove(removedMsg.getNodeId());

            // If the node id is not in the map, remove returns null, and null is what gets passed
            // to the manager.
            snmpCredentialsStoreManager.removeReplicableListener(nodeListener);

        } else {
            // Only the two helper messages are consumed. Both handled branches fall through to the
            // shared return true below.
            return false;
        }

        return true;
    }
}
