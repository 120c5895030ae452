package com.melritix.lanet.node.console.actor;

import com.melritix.lanet.server.akka.ActorId;

/**
 * Well known actor ids used in the node console
 */
public class NodeConsoleActorIds {

    /**
     * Id under which NodeConsoleContainer starts the management service actor.
     */
    public static final ActorId NODE_CONSOLE_MANAGEMENT_SERVICE_AID = new ActorId("NodeConsoleManagementService");
}
