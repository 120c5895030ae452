package com.melritix.lanet.server.node.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.BasicRequestMsg;
import com.melritix.lanet.server.akka.msg.BasicResponseMsg;

import java.util.HashSet;
import java.util.Set;

/**
 * Tracks the set of nodes reported by aggTxHelper through NodeAddedMsg and NodeRemovedMsg, and
 * answers LookupCurrentNodesMsg with that set.
 */
public class ServerCurrentNodesActor
    extends AbstractActor
{

    public static Props props(ActorRef aggTxHelper) {
        return Props.create(ServerCurrentNodesActor.class, aggTxHelper);
    }

    private final ActorRef aggTxHelper;
    /**
     * Touched only from handleMsg, so it needs no locking. Adding a node twice keeps one entry,
     * and removing an unknown node is a no-op.
     */
    private final Set<NodeId> nodes = new HashSet<>();

    /**
     * Private, since Props.create builds the instance reflectively with the given aggTxHelper. The
     * set stays empty until the first NodeAddedMsg, so early lookups get an empty result.
     */
    private ServerCurrentNodesActor(ActorRef aggTxHelper) {
        if (aggTxHelper == null) {
            throw new IllegalArgumentException("aggTxHelper is null");
        }
        this.aggTxHelper = aggTxHelper;

        // ask for node updates
        tell(aggTxHelper, new AggTxHelperActor.WatchNodesMsg(nextMsgId()));
    }

    @Override
    public boolean handleMsg(Object msg)
        throws Exception
    {
        if (msg instanceof AggTxHelperActor.NodeAddedMsg) {
            AggTxHelperActor.NodeAddedMsg addedMsg = (AggTxHelperActor.NodeAddedMsg)msg;
            NodeId nodeId = addedMsg.getNodeId();
            nodes.add(nodeId);
            return true;
        } else if (msg instanceof AggTxHelperActor.NodeRemovedMsg) {
            AggTxHelperActor.NodeRemovedMsg removedMsg = (AggTxHelperActor.NodeRemovedMsg)msg;
            NodeId nodeId = removedMsg.getNodeId();
            nodes.remove(nodeId);
            return true;
        } else if (msg instanceof LookupCurrentNodesMsg) {
            LookupCurrentNodesMsg lookupMsg = (LookupCurrentNodesMsg)msg;
            // The result carries a copy of this actor's set. Later add and remove messages
            // do not change what a holder of the result sees.
            respond(new LookupCurrentNodesResultMsg(nextMsgId(), lookupMsg.getMsgId(), new HashSet<>(nodes)));
            return true;
        } else {
            // Returning false reports the message as not handled here.
            return false;
        }
    }

    /**
     * Actor message used to lookup the list of current nodes. Object {@link LookupCurrentNodesResultMsg} will contain
     * the result of this query.
     */
    public final static class LookupCurrentNodesMsg
        extends BasicRequestMsg
    {

        /**
         * Construct a new instance of {@link LookupCurrentNodesMsg}.
         * 
         * @param msgId the id of the message
         */
        public LookupCurrentNodesMsg(int msgId) {
            super(msgId);
        }
    }

    /**
     * The object containing the list of current nodes. See {@link LookupCurrentNodesMsg}.
     */
    public final static class LookupCurrentNodesResultMsg
        extends BasicResponseMsg
    {
        /**
         * Stored as given: null is rejected, and the set is neither copied nor wrapped.
         */
        private final Set<NodeId> nodes;

        /**
         * Construct a new instance of {@link LookupCurrentNodesResultMsg}.
         * 
         * @param msgId the id of the message
         * @param requestId the id of the {@link LookupCurrentNodesMsg} for which this result is sent
         * @param nodes the set of current nodes
         */
        public LookupCurrentNodesResultMsg(int msgId, int requestId, Set<NodeId> nodes) {
            super(msgId, requestId);
            if (nodes == null) {
                throw new IllegalArgumentException("nodes is null");
            }
            this.nodes = nodes;
        }

        /**
         * Get the set of current nodes
         * 
         * @return the set of current nodes
         */
        public Set<NodeId> getCurrentNodes() {
            return nodes;
        }
    }
}
