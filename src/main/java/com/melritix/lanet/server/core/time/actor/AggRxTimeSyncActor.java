/*
 * Node-side half of the server and node clock comparison: the actor answers each time request from
 * the server with the node's own current time. A request arrives as a ServerNodeTimePairMsg that
 * carries only the server's send time. handleMsg builds a new message that keeps that send time
 * and adds the time service's current reading plus this node's id and name, then hands it to
 * respond. The message class carries those four values in both directions and defines value
 * equality over all of them.
 */
package com.melritix.lanet.server.core.time.actor;

import akka.actor.Props;
import akka.actor.Terminated;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.server.akka.AbstractActor;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sends a {@link ServerNodeTimePairMsg} containing the node's current time to a server
 *
 */
public class AggRxTimeSyncActor extends AbstractActor {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Set once through props and copied into every reply, so the server can attribute the reply to
     * this node.
     */
    private final NodeId nodeId;
    private final String nodeName;
    private final TimeService timeService;


    /**
     * The message sent by this actor to a server
     */
    @Immutable
    public static class ServerNodeTimePairMsg implements Serializable {

        /** Time on the server when it sent it's message */
        private long serverMessageSentTime;

        /** The Node's time when it received the Server's sent message */
        private long nodeCurrentTime;

        /** Used in turn to forward to the TxAdvisoryForwarder to identify who the forwarded advisory is about */
        private NodeId nodeId;

        /** Used to provide user-friendly info within an advisory sent by server */
        private String nodeName;


        /**
         * nodeTime is stored as nodeCurrentTime. The server's outgoing request in
         * AggTxTimeSyncActor passes 0 and two nulls for the last three arguments, and this actor
         * replaces them in its reply.
         */
        public ServerNodeTimePairMsg(long serverMessageSentTime, long nodeTime, NodeId nodeId, String nodeName){
            this.serverMessageSentTime = serverMessageSentTime;
            this.nodeCurrentTime = nodeTime;
            this.nodeId = nodeId;
            this.nodeName = nodeName;
        }


        public long getServerMessageSentTime(){
            return serverMessageSentTime;
        }


        public long getNodeCurrentTime(){
            return nodeCurrentTime;
        }


        public NodeId getNodeId(){
            return nodeId;
        }

        public String getNodeName(){
            return nodeName;
        }



        /**
         * Folds each long into an int by xoring its high and low 32 bits and mixes the four fields
         * with the prime 31. Null fields count as 0, matching equals, so equal messages hash
         * alike.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result
                    + (int) (nodeCurrentTime ^ (nodeCurrentTime >>> 32));
            result = prime * result
                    + ((nodeId == null) ? 0 : nodeId.hashCode());
            result = prime * result
                    + ((nodeName == null) ? 0 : nodeName.hashCode());
            result = prime
                    * result
                    + (int) (serverMessageSentTime ^ (serverMessageSentTime >>> 32));
            return result;
        }


        /**
         * Two messages are equal only if they have exactly the same class and all four fields
         * match; a null id or name equals only null.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            ServerNodeTimePairMsg other = (ServerNodeTimePairMsg) obj;
            if (nodeCurrentTime != other.nodeCurrentTime)
                return false;
            if (nodeId == null) {
                if (other.nodeId != null)
                    return false;
            } else if (!nodeId.equals(other.nodeId))
                return false;
            if (nodeName == null) {
                if (other.nodeName != null)
                    return false;
            } else if (!nodeName.equals(other.nodeName))
                return false;
            if (serverMessageSentTime != other.serverMessageSentTime)
                return false;
            return true;
        }

    }



    /**
     * Private, so instances come through props, whose arguments Akka passes in this same order.
     */
    private AggRxTimeSyncActor(NodeId nodeId, String nodeName, TimeService timeService) {
        this.nodeId = nodeId;
        this.timeService = timeService;
        this.nodeName = nodeName;
    }


    /**
     * The null checks run here, when the Props is built, before any actor instance exists.
     */
    public static Props props(NodeId nodeId, String nodeName, TimeService timeService) {
        ValidationUtils.checkNull(nodeId);
        ValidationUtils.checkNull(nodeName);
        ValidationUtils.checkNull(timeService);
        return Props.create(AggRxTimeSyncActor.class, nodeId, nodeName, timeService);
    }


    @Override
    protected boolean handleMsg(Object msg) {
        // Terminated notices are consumed without further action and answered with true, like a
        // time request.
        if (msg instanceof Terminated) {
            return true;

        } else if (msg instanceof ServerNodeTimePairMsg) {
            // Only the server's send time is kept from the incoming message; its node time, id and
            // name are ignored and replaced.
            ServerNodeTimePairMsg serverNodeTimePair = ((ServerNodeTimePairMsg)msg);

            // Grab the node time now that we've received the message from the server
            ServerNodeTimePairMsg updatedServerNodeTimePair = new ServerNodeTimePairMsg(serverNodeTimePair.getServerMessageSentTime(), timeService.getCurrentTimeMillis(), nodeId, nodeName);

            LOGGER.info("Received system time from server, sending the node's system time back to server");
            // The node time is read on receipt, so the server can later compare it against its own
            // send time plus the round trip.
            respond(updatedServerNodeTimePair);
            return true;

        } else {
            // Any other message type yields false.
            return false;
        }
    }

}
