/*
 * Tracks whether the analytics node's remote node service is present and pushes each change to
 * listeners. The constructor builds an AnalyticsNodeNodeInfo in the DISCONNECTED state and lets
 * the info service register as a listener. It then starts an actor that asks the remote service
 * actor to watch NODE_ANALYTICS_NODE_REMOTE_SERVICES_AID. When that actor receives ServiceAddedMsg
 * or ServiceRemovedMsg, it queues a state update; the update replaces the immutable info object
 * and dispatches it to listeners, and each newly added listener gets the current info at once.
 */
package com.melritix.lanet.analyticsnode.services.node;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.lanet.analyticsnode.AnalyticsNodeConnectionState;
import com.melritix.lanet.analyticsnode.flowcollector.AnalyticsNodeProperties;
import com.melritix.lanet.analyticsnode.services.AnalyticsNodeActorSystem;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.util.bridge.UnexpectedResponseException;
import com.melritix.lanet.server.node.actor.RemoteServiceActor.ServiceAddedMsg;
import com.melritix.lanet.server.node.actor.RemoteServiceActor.ServiceRemovedMsg;
import com.melritix.lanet.server.node.actor.RemoteServiceActor.WatchServiceMsg;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.melritix.commons.util.ValidationUtils.checkNull;
import static com.melritix.lanet.node.actor.NodeActorIds.NODE_ANALYTICS_NODE_REMOTE_SERVICES_AID;

public class AnalyticsNodeNodeConnectionManagerImpl implements AnalyticsNodeNodeConnectionManager
{
    private static final Logger LOGGER = LogManager.getLogger();

    private static final String REMOTING_NODE_HOSTNAME_PROPERTY = "remoting.node.hostname";
    private static final String REMOTING_NODE_NAME_PROPERTY = "remoting.node.name";

    /**
     * The actor only queues state updates on this executor and returns, leaving
     * updateAnalyticsNodeConnectionState to run there.
     */
    private final SerialExecutor actorCallbackExecutor = new SerializingExecutor("AnalyticsNodeNodeConnectionManagerImpl.actorCallbackExecutor");

    /**
     * Volatile so getAnalyticsNodeNodeInfo can read it without the lock that writers hold; it is
     * replaced as a whole, never modified in place.
     */
    private volatile AnalyticsNodeNodeInfo analyticsNodeNodeInfo;
    private final EventDispatcher<AnalyticsNodeNodeConnectionListener> eventDispatcher = EventDispatcher.makeDispatcher(AnalyticsNodeNodeConnectionListener.class,
            SerialExecutors.EVENT_DISPATCH_EXECUTOR);

    public AnalyticsNodeNodeConnectionManagerImpl(final NodeId nodeId,
                                                  final AnalyticsNodeProperties analyticsNodeProperties,
                                                  final AnalyticsNodeActorSystem analyticsNodeActorSystem,
                                                  final ActorRef analyticsNodeNodeRemoteServiceActor,
                                                  final AnalyticsNodeNodeInfoService analyticsNodeNodeInfoService)
            throws UnexpectedResponseException
    {
        checkNull(nodeId);
        checkNull(analyticsNodeProperties);
        checkNull(analyticsNodeActorSystem);
        checkNull(analyticsNodeNodeRemoteServiceActor);
        checkNull(analyticsNodeNodeInfoService);

        // Node Configuration
        final String nodeHostName = analyticsNodeProperties.getProperty(REMOTING_NODE_HOSTNAME_PROPERTY);
        // Both properties are read with getProperty, and AnalyticsNodeNodeInfo passes each value
        // to checkNull, so a missing property reaches that check in the constructor below.
        final String nodeName = analyticsNodeProperties.getProperty(REMOTING_NODE_NAME_PROPERTY);

        final AnalyticsNodeConnectionState analyticsNodeConnectionState = AnalyticsNodeConnectionState.DISCONNECTED;
        // This must be set before the next call. Registering the info service calls back into
        // addNodeConnectionEventListener, which dispatches this field immediately, and that
        // listener passes what it receives to checkNull.
        analyticsNodeNodeInfo = new AnalyticsNodeNodeInfo(nodeId, nodeHostName, nodeName, analyticsNodeConnectionState);
        // Add a listener for AnalyticsNodeNodeInfo
        analyticsNodeNodeInfoService.notifyForAddNodeConnectionListener(this);

        final Props actorProps = AnalyticsNodeNodeConnectionManagerActor.props(this, analyticsNodeNodeRemoteServiceActor);
        // The actor is started last, once the info and listener exist, so a ServiceAddedMsg it
        // triggers finds state ready to update.
        analyticsNodeActorSystem.startActor(actorProps, "AnalyticsNodeNodeConnectionManagerActor");
    }

    @Override
    public AnalyticsNodeNodeInfo getAnalyticsNodeNodeInfo() {
        return analyticsNodeNodeInfo;
    }

    /**
     * Synchronized on the same lock as updateAnalyticsNodeConnectionState, so sending the new
     * listener its initial state cannot interleave with a concurrent update.
     */
    @Override
    public synchronized void addNodeConnectionEventListener(final AnalyticsNodeNodeConnectionListener listener)
    {
        eventDispatcher.addListener(listener);

        //send initial state
        eventDispatcher.getDispatchingProxy().nodeConnectionEvent(analyticsNodeNodeInfo);
    }

    @Override
    public void removeNodeConnectionEventListener(final AnalyticsNodeNodeConnectionListener listener)
    {
        eventDispatcher.removeListener(listener);
    }

    private synchronized void updateAnalyticsNodeConnectionState(final AnalyticsNodeConnectionState analyticsNodeConnectionState)
    {
        LOGGER.debug("Node connection state updated: {}", analyticsNodeConnectionState);
        // Id, address and name are copied from the current info and only the state changes; for
        // example, a DISCONNECTED info becomes an otherwise identical CONNECTED one.
        this.analyticsNodeNodeInfo = new AnalyticsNodeNodeInfo(analyticsNodeNodeInfo.getNodeId(), analyticsNodeNodeInfo.getNodeAddress(), analyticsNodeNodeInfo.getNodeName(), analyticsNodeConnectionState);
        // Dispatches even when the state is unchanged, so two ServiceAddedMsg in a row send
        // CONNECTED twice.
        eventDispatcher.getDispatchingProxy().nodeConnectionEvent(analyticsNodeNodeInfo);
    }

    public static final class AnalyticsNodeNodeConnectionManagerActor extends AbstractActor
    {
        private final AnalyticsNodeNodeConnectionManagerImpl analyticsNodeNodeConnectionManager;

        private AnalyticsNodeNodeConnectionManagerActor(final AnalyticsNodeNodeConnectionManagerImpl analyticsNodeNodeConnectionManager,
                                                final ActorRef analyticsNodeNodeRemoteServiceActor)
        {
            // The watch request is sent from the constructor, so it goes out once when the actor
            // starts; replies arrive later as ServiceAddedMsg or ServiceRemovedMsg.
            this.analyticsNodeNodeConnectionManager = analyticsNodeNodeConnectionManager;

            // Request notifications from the node.
            tell(analyticsNodeNodeRemoteServiceActor, new WatchServiceMsg(nextMsgId(), NODE_ANALYTICS_NODE_REMOTE_SERVICES_AID));
        }

        public static Props props(final AnalyticsNodeNodeConnectionManagerImpl AnalyticsNodeNodeConnectionManager,
                                  final ActorRef analyticsNodeNodeRemoteServiceActor)
        {
            checkNull(AnalyticsNodeNodeConnectionManager);
            checkNull(analyticsNodeNodeRemoteServiceActor);
            // Props.create passes these two arguments by reflection to the private constructor, in
            // this order, so they must match its parameters.
            return Props.create(AnalyticsNodeNodeConnectionManagerActor.class, AnalyticsNodeNodeConnectionManager, analyticsNodeNodeRemoteServiceActor);
        }

        @Override
        public boolean handleMsg(final Object msg) throws Exception
        {
            if (msg instanceof ServiceAddedMsg)
            {
                // Only queues the update and returns true; the state change itself runs later on
                // actorCallbackExecutor.
                analyticsNodeNodeConnectionManager.actorCallbackExecutor.execute(() -> analyticsNodeNodeConnectionManager.updateAnalyticsNodeConnectionState(AnalyticsNodeConnectionState.CONNECTED));
                return true;
            }
            else if (msg instanceof ServiceRemovedMsg)
            {
                analyticsNodeNodeConnectionManager.actorCallbackExecutor.execute(() -> analyticsNodeNodeConnectionManager.updateAnalyticsNodeConnectionState(AnalyticsNodeConnectionState.DISCONNECTED));
                return true;
            }
            else
            {
                // Any other message returns false, marking it as not handled here.
                return false;
            }
        }
    }
}
