/*
 * Mirrors the local custom application manager's replicated state and relays it to at most one
 * analytics node service. The constructor registers a listener proxy that sends invocations to
 * this actor, asynchronously requests the manager's current state, and creates a child
 * InvocationActor wrapping a replicating listener for the same manager. Until the state ResultMsg
 * arrives every other message is stashed. Once the model and start sequence number are set, the
 * actor asks the analytics node services actor to watch the analytics node manager and unstashes.
 * After that, invocations sent by this actor update the model and are forwarded to the analytics
 * node proxy, while invocations from others go to the child.
 */
package com.melritix.lanet.server.core.tech.customapp.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.ex.ObjectExistsException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.analyticsnode.services.AnalyticsNodeActorIds;
import com.melritix.lanet.commons.core.customapp.CustomApplication;
import com.melritix.lanet.commons.core.customapp.CustomApplicationChangeEvent;
import com.melritix.lanet.commons.core.customapp.CustomApplicationsManagerReplicatingListener;
import com.melritix.lanet.commons.core.customapp.CustomApplicationsModel;
import com.melritix.lanet.commons.core.customapp.OobReplicableCustomApplicationsManager;
import com.melritix.lanet.commons.core.replication.ReplicableEvent;
import com.melritix.lanet.commons.core.replication.ReplicableListener;
import com.melritix.lanet.commons.core.replication.ReplicableState;
import com.melritix.lanet.commons.remote.dto.state.CustomApplicationsManagerStateDto;
import com.melritix.lanet.commons.util.Result;
import com.melritix.lanet.server.akka.AbstractActorWithUnboundedStash;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.node.actor.RemoteServiceActor;

import java.util.List;
import java.util.Objects;

public class AggRxCustomApplicationManagerActor extends AbstractActorWithUnboundedStash {

    private final OobReplicableCustomApplicationsManager customApplicationManager;
    /**
     * Not final because each "reinitialize" replaces the child with a new one.
     */
    private ActorRef replicatingListenerActorProxy;

    private final ActorRef analyticsNodeServicesActor;
    /**
     * Null until a ServiceAddedMsg arrives and again after ServiceRemovedMsg; a later
     * ServiceAddedMsg overwrites it.
     */
    private ReplicableListener<CustomApplicationsManagerStateDto, List<CustomApplicationChangeEvent>> analyticsNodeListenerProxy;

    private CustomApplicationsModel customApplicationsModel;

    /**
     * Stays false if loading the state fails, because failures are only logged, so later messages
     * keep being stashed.
     */
    private boolean receivedInitialState;
    /**
     * Sequence number of the snapshot; updates numbered at or below it are treated as already in
     * the model.
     */
    private long startSequenceNumber;

    private AggRxCustomApplicationManagerActor(ActorRef analyticsNodeServicesActor, OobReplicableCustomApplicationsManager customApplicationManager) {
        ValidationUtils.checkNull(analyticsNodeServicesActor);
        ValidationUtils.checkNull(customApplicationManager);

        this.analyticsNodeServicesActor = analyticsNodeServicesActor;
        this.customApplicationManager = customApplicationManager;

        ReplicableListener replicableListener = proxySendingInvocationsToSelf(ReplicableListener.class);

        // The listener is registered before the state is requested. Updates raised in between are
        // stashed and then filtered by sequence number.
        customApplicationManager.addOobReplicableListener(replicableListener);
        asyncProxyWithResult(customApplicationManager).getOobReplicableState();

        replicatingListenerActorProxy = context().actorOf(InvocationActor.props(new CustomApplicationsManagerReplicatingListener(customApplicationManager)));
    }

    public static Props props(ActorRef analyticsNodeServicesActor, OobReplicableCustomApplicationsManager customApplicationsManager) {
        return Props.create(AggRxCustomApplicationManagerActor.class, analyticsNodeServicesActor, customApplicationsManager);
    }

    @Override
    protected boolean handleMsg(Object msg) throws Exception {
        // Stashing keeps early updates in arrival order until the model they apply to exists.
        if (!receivedInitialState) {
            if (msg instanceof ResultMsg) {
                Result<ReplicableState<CustomApplicationsManagerStateDto>> result = ((ResultMsg) msg).getResult();
                if (result.isSuccess()) {
                    try {
                        ReplicableState<CustomApplicationsManagerStateDto> state = result.getValue();
                        // Example: a snapshot at sequence 42 makes a later update 42 ignored and
                        // update 43 applied.
                        customApplicationsModel = CustomApplicationsModel.empty()
                                .addCustomApplications(state.getState().getCustomApplications());
                        startSequenceNumber = state.getSequenceNumber();

                        // The watch starts only once the model is built, so any ServiceAddedMsg
                        // can be answered with full state.
                        tell(analyticsNodeServicesActor, new RemoteServiceActor.WatchServiceMsg(nextMsgId(), AnalyticsNodeActorIds.ANALYTICS_NODE_CUSTOM_APPLICATION_MANAGER_AID));

                        receivedInitialState = true;
                        // Replays stashed messages, including early updates, through this method
                        // in their original order.
                        unstashAll();
                    } catch (ObjectExistsException oee) {
                        logger.error(oee, "failed to process initial state! actor cannot initialize!");
                    }
                } else {
                    logger.error(result.getThrowable(), "get initial state failed! actor cannot initialize!");
                }
                return true;
            }
            stash();
            return true;
        }

        if (msg instanceof RemoteServiceActor.ServiceAddedMsg) {
            RemoteServiceActor.ServiceAddedMsg serviceAddedMsg = (RemoteServiceActor.ServiceAddedMsg) msg;
            ActorRef analyticsNodeService = serviceAddedMsg.getService();
            analyticsNodeListenerProxy = proxySendingInvocations(analyticsNodeService, ReplicableListener.class);

            // Sends the same "reinitialize" string that this actor and
            // AnalyticsNodeCustomApplicationManagerActor handle by replacing their replicating
            // listener child.
            tell(analyticsNodeService, "reinitialize");

            List<CustomApplication> customApplications = customApplicationsModel.getCustomApplications();
            // A state event at sequence 0 carries the full current list; updates forwarded later
            // keep their original sequence numbers.
            analyticsNodeListenerProxy.replicableEvent(ReplicableEvent.createStateEvent(0, new CustomApplicationsManagerStateDto(customApplications)));
            return true;

        } else if (msg instanceof RemoteServiceActor.ServiceRemovedMsg) {
            analyticsNodeListenerProxy = null;
            return true;

        } else if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;
            // Messages from this actor are the manager's callbacks through the self proxy; any
            // other sender's invocation is forwarded.
            if (self().equals(sender())) {
                ReplicableListenerInvocationHandlers handler = new ReplicableListenerInvocationHandlers(getSender(), invocationMsg);
                invocationMsg.getInvocation().invoke(handler);
            } else {
                // forward keeps the original sender, so the child's reply goes to the caller.
                forward(replicatingListenerActorProxy, invocationMsg);
            }
            return true;

        } else if (Objects.equals(msg, "reinitialize")) {
            // The old child is stopped and a new replicating listener is built for the same
            // manager.
            context().stop(replicatingListenerActorProxy);
            replicatingListenerActorProxy = context().actorOf(InvocationActor.props(new CustomApplicationsManagerReplicatingListener(customApplicationManager)));
            return true;
        }
        return false;
    }

    private class ReplicableListenerInvocationHandlers extends AbstractInvocationHandlers implements ReplicableListener<CustomApplicationsManagerStateDto, List<CustomApplicationChangeEvent>> {

        public ReplicableListenerInvocationHandlers(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        @Override
        public void replicableEvent(ReplicableEvent<CustomApplicationsManagerStateDto, List<CustomApplicationChangeEvent>> event) {
            // State events and stale updates are dropped, so only updates newer than the snapshot
            // change the model.
            if (event.isUpdate() && event.getSequenceNumber() > startSequenceNumber) {
                try {
                    // performChanges returns a pair whose first element is the new model; if it
                    // throws, the model is left unchanged but the event is still forwarded.
                    customApplicationsModel = customApplicationsModel.performChanges(event.getUpdate()).getFirst();
                } catch (IllegalArgumentException iae) {
                    logger.error(iae, "failed to process update! actor state is corrupted!");
                }
                if (analyticsNodeListenerProxy != null) {
                    analyticsNodeListenerProxy.replicableEvent(event);
                }
            }
        }
    }
}
