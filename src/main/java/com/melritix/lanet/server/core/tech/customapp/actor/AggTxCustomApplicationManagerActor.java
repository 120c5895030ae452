/*
 * Keeps a model of the local custom applications and relays it to the custom application manager
 * on every watched node. The constructor registers a listener proxy that sends invocations to this
 * actor with the manager and requests the manager's replicable state. Only a ResultMsg is handled
 * until that state arrives; nothing is stashed. Once the model and start sequence number are set,
 * the helper actor is asked to watch node managers. Each added node is told to reinitialize, gets
 * a full state event, and receives every later update.
 */
package com.melritix.lanet.server.core.tech.customapp.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.ex.ObjectExistsException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.customapp.CustomApplication;
import com.melritix.lanet.commons.core.customapp.CustomApplicationChangeEvent;
import com.melritix.lanet.commons.core.customapp.CustomApplicationsModel;
import com.melritix.lanet.commons.core.customapp.OobReplicableCustomApplicationsManager;
import com.melritix.lanet.commons.core.replication.ReplicableEvent;
import com.melritix.lanet.commons.core.replication.ReplicableListener;
import com.melritix.lanet.commons.core.replication.ReplicableState;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.remote.dto.state.CustomApplicationsManagerStateDto;
import com.melritix.lanet.commons.util.Result;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;
import com.melritix.lanet.server.node.actor.AggTxHelperActor;

import java.util.HashMap;
import java.util.List;

public final class AggTxCustomApplicationManagerActor extends AbstractActor {

    /**
     * Sent to each newly added node service just before that service receives the full state.
     */
    public static final String REINITIALIZE = "reinitialize";

    private final ActorRef aggTxHelperActor;
    /**
     * One proxy per NodeId; a second ServiceAddedMsg for the same node replaces the earlier proxy.
     */
    private final HashMap<NodeId, ReplicableListener<CustomApplicationsManagerStateDto, List<CustomApplicationChangeEvent>>> remoteNodeListenerProxyMap = new HashMap<>();
    private CustomApplicationsModel customApplicationsModel;

    private boolean receivedInitialState;
    private long startSequenceNumber;

    private AggTxCustomApplicationManagerActor(ActorRef aggTxHelperActor, OobReplicableCustomApplicationsManager customApplicationsManager) {
        ValidationUtils.checkNull(aggTxHelperActor);
        ValidationUtils.checkNull(customApplicationsManager);

        this.aggTxHelperActor = aggTxHelperActor;

        ReplicableListener replicableListener = proxySendingInvocationsToSelf(ReplicableListener.class);
        // Registration and the state request both go through async proxies, so their results come
        // back as messages.
        asyncProxy(customApplicationsManager).addOobReplicableListener(replicableListener);

        asyncProxyWithResult(customApplicationsManager).getOobReplicableState();
    }

    public static Props props(ActorRef aggTxHelperActor, OobReplicableCustomApplicationsManager replicableCustomApplicationsManager) {
        return Props.create(AggTxCustomApplicationManagerActor.class, aggTxHelperActor, replicableCustomApplicationsManager);
    }

    @Override
    protected boolean handleMsg(Object msg) {
        // Before initialization anything other than a ResultMsg returns false, so updates arriving
        // that early are not applied by this method.
        if (!receivedInitialState) {
            if (msg instanceof ResultMsg) {
                Result<ReplicableState<CustomApplicationsManagerStateDto>> result = ((ResultMsg) msg).getResult();
                if (result.isSuccess()) {
                    try {
                        ReplicableState<CustomApplicationsManagerStateDto> state = result.getValue();
                        customApplicationsModel = CustomApplicationsModel.empty()
                                .addCustomApplications(state.getState().getCustomApplications());
                        // Updates with a sequence number at or below this are treated as already
                        // contained in the snapshot.
                        startSequenceNumber = state.getSequenceNumber();

                        // Watching starts only once the model exists, so each ServiceAddedMsg can
                        // be answered with the full list.
                        tell(aggTxHelperActor, new AggTxHelperActor.WatchServiceMsg(nextMsgId(), NodeActorIds.NODE_CUSTOM_APPLICATION_MANAGER_AID));

                        receivedInitialState = true;
                    } catch (ObjectExistsException oee) {
                        logger.error(oee, "failed to process initial state! actor cannot initialize!");
                    }
                } else {
                    logger.error(result.getThrowable(), "get initial state failed! actor cannot initialize!");
                }
                return true;
            }
        } else {
            if (msg instanceof AggTxHelperActor.ServiceAddedMsg) {
                AggTxHelperActor.ServiceAddedMsg serviceAddMsg = (AggTxHelperActor.ServiceAddedMsg) msg;
                NodeId nodeId = serviceAddMsg.getNodeId();
                ActorRef nodeService = serviceAddMsg.getService();
                ReplicableListener<CustomApplicationsManagerStateDto, List<CustomApplicationChangeEvent>> remoteNodeListenerProxy = proxySendingInvocations(nodeService, ReplicableListener.class);
                // Stored before the state event is sent, so the node also receives every update
                // processed after this message.
                remoteNodeListenerProxyMap.put(nodeId, remoteNodeListenerProxy);

                tell(nodeService, REINITIALIZE);

                List<CustomApplication> customApplications = customApplicationsModel.getCustomApplications();
                // Sequence 0 state event with the full current list, sent after the REINITIALIZE
                // message.
                remoteNodeListenerProxy.replicableEvent(ReplicableEvent.createStateEvent(0, new CustomApplicationsManagerStateDto(customApplications)));

                return true;

            } else if (msg instanceof AggTxHelperActor.ServiceRemovedMsg) {
                AggTxHelperActor.ServiceRemovedMsg serviceRemovedMsg = (AggTxHelperActor.ServiceRemovedMsg) msg;
                // Only the proxy is dropped; removing a NodeId that is not in the map changes
                // nothing.
                remoteNodeListenerProxyMap.remove(serviceRemovedMsg.getNodeId());
                return true;

            } else if (msg instanceof InvocationMsg) {
                InvocationMsg invocationMsg = (InvocationMsg) msg;
                // After initialization every InvocationMsg is run as a ReplicableListener
                // callback, whatever its sender.
                ReplicableListenerInvocationHandlers handler = new ReplicableListenerInvocationHandlers(getSender(), invocationMsg);
                invocationMsg.getInvocation().invoke(handler);
                return true;
            }
        }
        return false;
    }

    private class ReplicableListenerInvocationHandlers extends AbstractInvocationHandlers implements ReplicableListener<CustomApplicationsManagerStateDto, List<CustomApplicationChangeEvent>> {

        public ReplicableListenerInvocationHandlers(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        @Override
        public void replicableEvent(ReplicableEvent<CustomApplicationsManagerStateDto, List<CustomApplicationChangeEvent>> event) {
            // Only updates newer than the snapshot are applied and relayed; state events are
            // ignored.
            if (event.isUpdate() && event.getSequenceNumber() > startSequenceNumber) {
                try {
                    // If performChanges throws, the model keeps its previous value, but the event
                    // is still relayed below.
                    customApplicationsModel = customApplicationsModel.performChanges(event.getUpdate()).getFirst();
                } catch (IllegalArgumentException iae) {
                    logger.error(iae, "failed to process update! actor state is corrupted!");
                }
                // Every registered node gets the same event; with an empty map only the local
                // model changes.
                for (ReplicableListener<CustomApplicationsManagerStateDto, List<CustomApplicationChangeEvent>> remoteNodeListenerProxy : remoteNodeListenerProxyMap.values()) {
                    remoteNodeListenerProxy.replicableEvent(event);
                }
            }
        }
    }
}
