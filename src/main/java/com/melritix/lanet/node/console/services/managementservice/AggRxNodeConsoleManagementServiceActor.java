/*
 * Runs on the node side as the management service endpoint that console actors connect to. Each
 * ConnectNodeConsoleMsg adds its sender to a set of consoles and gets a reply naming the node, and
 * an Unreachable message removes that console again. Shutdown, restart, admin-password reset and
 * licence requests become reflective InvocationMsg calls to the delegate actor, and shutdown and
 * restart first send a notice to every connected console. Shutdown and restart share one flag, so
 * only the first of them to arrive takes effect. Log-level requests are answered at once from the
 * local Log4j setup without calling the delegate.
 */
package com.melritix.lanet.node.console.services.managementservice;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.drawbridge.reachwatch.Unreachable;
import com.melritix.lanet.commons.core.license.LicensePropertiesSet;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.node.console.actor.NodeConsoleConnectionProtocol;
import com.melritix.lanet.node.console.actor.NodeConsoleConnectionProtocol.ConnectNodeConsoleMsg;
import com.melritix.lanet.node.console.actor.NodeConsoleConnectionProtocol.NodeConsoleConnectedMsg;
import com.melritix.lanet.node.console.services.managementservice.NodeConsoleManagementServiceProtocol.GetLicensePropertiesSetMsg;
import com.melritix.lanet.node.console.services.managementservice.NodeConsoleManagementServiceProtocol.GetLicensePropertiesSetResponseMsg;
import com.melritix.lanet.node.console.services.managementservice.NodeConsoleManagementServiceProtocol.GetRemoteLogLevelRequestMsg;
import com.melritix.lanet.node.console.services.managementservice.NodeConsoleManagementServiceProtocol.GetRemoteLogLevelResultMsg;
import com.melritix.lanet.node.console.services.managementservice.NodeConsoleManagementServiceProtocol.SetRemoteLogLevelRequestMsg;
import com.melritix.lanet.node.console.services.managementservice.NodeConsoleManagementServiceProtocol.SetRemoteLogLevelResultMsg;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.MsgProcessor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;
import com.melritix.lanet.server.akka.util.bridge.Invocation;
import com.melritix.lanet.server.akka.util.bridge.InvocationUtils;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;

/**
 * Node console processor actor exposing the NodeConsoleManagementService
 */
public class AggRxNodeConsoleManagementServiceActor extends AbstractActor {
    /**
     * Receives every InvocationMsg built here; props rejects a null value, so it is never null.
     */
    private final ActorRef delegate;
    private final NodeId nodeId;
    private final String nodeName;
    private final boolean hasSlaveController;

    /**
     * Holds consoles that have connected and not yet been reported unreachable; it is the target
     * list for shutdown and restart notices and is only touched inside handleMsg on the actor's
     * own thread.
     */
    private Set<ActorRef> nodeConsoleConnections = new HashSet<ActorRef>();

    /**
     * Set by whichever of shutdown or restart arrives first and never cleared in this class, so
     * every later shutdown or restart request is ignored.
     */
    private final AtomicBoolean isShuttingDown = new AtomicBoolean(false);

    /**
     * Private, so instances come only from props, where Akka passes the arguments in this exact
     * order.
     */
    private AggRxNodeConsoleManagementServiceActor(NodeId nodeId, String nodeName, Boolean hasSlaveController, ActorRef delegate) {
        this.delegate = delegate;
        this.nodeId = nodeId;
        this.nodeName = nodeName;

        // If restart is requested, and hasSlaveController is not true, restart can not happen.
        this.hasSlaveController = hasSlaveController != null ? hasSlaveController : false;
    }

    /**
     * Only delegate is checked; nodeId and nodeName may be null, and a null hasSlaveController
     * becomes false in the constructor.
     */
    public static Props props(final NodeId nodeId, final String nodeName, final Boolean hasSlaveController, final ActorRef delegate) {
        ValidationUtils.checkNull(delegate, "delegate is null");
        return Props.create(AggRxNodeConsoleManagementServiceActor.class, nodeId, nodeName, hasSlaveController, delegate);
    }

    @Override
    protected boolean handleMsg(Object msg) {
        logger.debug("*** " + getSelf() + msg);

        // Handshake: the sender is recorded and watched before the reply goes out, so a console
        // that vanishes later produces the Unreachable case below.
        if (msg instanceof ConnectNodeConsoleMsg) {
            ActorRef nodeConsoleRef = getSender();
            ConnectNodeConsoleMsg connectMsg = (ConnectNodeConsoleMsg)msg;

            nodeConsoleConnections.add(nodeConsoleRef);
            watchReachable(nodeConsoleRef, true);

            // The request's message id is carried as the correlation id, so the console can match
            // this reply to its ConnectNodeConsoleMsg.
            NodeConsoleConnectedMsg connectedMsg = new NodeConsoleConnectedMsg(nextMsgId(), connectMsg.getMsgId(), nodeId, nodeName);
            tell(nodeConsoleRef, connectedMsg, getSelf());

        } else if(msg instanceof Unreachable) {
            Unreachable ur = (Unreachable)msg;
            ActorRef actorRef = ur.actorRef();

            // Removing a ref that is not in the set leaves the set unchanged.
            nodeConsoleConnections.remove(actorRef);
            unwatchReachable(actorRef);

        } else if (msg instanceof NodeConsoleManagementServiceProtocol.ShutdownNodeMsg) {
            // getAndSet returns the old value, so only the first request sees false; for example,
            // after a ShutdownNodeMsg a later RestartNodeMsg finds true and does nothing.
            if (!isShuttingDown.getAndSet(true)) {
                // notify client that we are shutting down
                for (ActorRef nodeConsole : nodeConsoleConnections) {
                    // Each console gets its own message with a fresh id.
                    NodeConsoleManagementServiceProtocol.ShuttingDownNodeMsg shuttingDownMsg = new NodeConsoleManagementServiceProtocol.ShuttingDownNodeMsg(
                            nextMsgId());

                    tell(nodeConsole, shuttingDownMsg);
                }

                // send "shutdown" request to LiveAction Node
                final Method method = InvocationUtils.getDeclaredMethod(NodeConsoleManagementService.class, "shutdown");
                InvocationMsg imsg = new InvocationMsg(nextMsgId(), new Invocation(method));
                tell(delegate, imsg);
            }
        } else if (msg instanceof NodeConsoleConnectionProtocol.ResetAdminPasswordMsg) {
            NodeConsoleConnectionProtocol.ResetAdminPasswordMsg resetAdminPasswordMsg = (NodeConsoleConnectionProtocol.ResetAdminPasswordMsg) msg;

            // The parameter types must match the resetAdminPassword signature or the lookup fails;
            // no reply is sent back to the sender here.
            final Method method = InvocationUtils.getDeclaredMethod(NodeConsoleManagementService.class, "resetAdminPassword", String.class, String.class);
            InvocationMsg imsg = new InvocationMsg(nextMsgId(), new Invocation(method, resetAdminPasswordMsg.getUserName(), resetAdminPasswordMsg.getPassword()));
            tell(delegate, imsg);

        } else if (msg instanceof NodeConsoleManagementServiceProtocol.RestartNodeMsg) {
            // When this is false the shared flag is left untouched, so a later shutdown request
            // still works.
            if (hasSlaveController) {
                if (!isShuttingDown.getAndSet(true)) {
                    // notify client that we are shutting down
                    for (ActorRef nodeConsole : nodeConsoleConnections) {
                        // Consoles are told RestartedNodeMsg here, not ShuttingDownNodeMsg.
                        final NodeConsoleManagementServiceProtocol.RestartedNodeMsg shuttingDownMsg =
                                new NodeConsoleManagementServiceProtocol.RestartedNodeMsg(nextMsgId());

                        tell(nodeConsole, shuttingDownMsg);
                    }

                    // Send "restart" request to NodeConsoleManagementService
                    final Method method = InvocationUtils.getDeclaredMethod(NodeConsoleManagementService.class, "restart");
                    final InvocationMsg imsg = new InvocationMsg(nextMsgId(), new Invocation(method));
                    tell(delegate, imsg);
                }
            }
            else {
                // The exception is only logged to record a stack trace, never thrown, and the
                // requester gets no reply.
                final UnsupportedOperationException uoe = new UnsupportedOperationException(
                        "Slave process controller is null, so restarting the node is unsupported");
                logger.error(
                        "Restart could not been initiated... Slave process controller is null. Perhaps the node was started through the LiveActionNodeMain rather than the master/slave process",
                        uoe);
            }
        } else if (msg instanceof GetRemoteLogLevelRequestMsg) {
            GetRemoteLogLevelRequestMsg rqstMsg = (GetRemoteLogLevelRequestMsg) msg;

            // The level is read straight from the Log4j root logger, and respond answers the
            // sender with the request id for correlation.
            GetRemoteLogLevelResultMsg rmsg = new GetRemoteLogLevelResultMsg(nextMsgId(), rqstMsg.getMsgId(), LogManager.getRootLogger().getLevel());
            respond(rmsg);
        } else if (msg instanceof SetRemoteLogLevelRequestMsg) {
            SetRemoteLogLevelRequestMsg request = (SetRemoteLogLevelRequestMsg) msg;

            SDFLoggerUtil.setLogLevel(request.getRemoteLogLevel());

            // The reply repeats the requested level rather than reading the logger level again.
            SetRemoteLogLevelResultMsg resultMsg = new SetRemoteLogLevelResultMsg(nextMsgId(), request.getMsgId(), request.getRemoteLogLevel());
            respond(resultMsg);
        } else if (msg instanceof GetLicensePropertiesSetMsg) {

            // Both the request id and the sender are captured now, because the callback runs on a
            // later message, when getSender no longer refers to this requester.
            final int requestid = ((GetLicensePropertiesSetMsg) msg).getMsgId();
            final ActorRef requestor = getSender();

            // The method is looked up on the implementation class rather than on the interface
            // used above.
            final Method method = InvocationUtils.getDeclaredMethod(NodeConsoleManagementServiceImpl.class, "getLicensePropertiesSetRequest");
            // Kept so onResponseOrUnreachable can match the delegate's reply to this invocation.
            final int nextMsgId = nextMsgId();
            final InvocationMsg imsg = new InvocationMsg(nextMsgId, new Invocation(method));

            tell(delegate, imsg);
            onResponseOrUnreachable(nextMsgId, delegate, new MsgProcessor() {

                @Override
                public void process(Object msg) throws Exception {
                    // If the delegate is unreachable, the requester still gets an answer, with a
                    // null licence set.
                    if (msg instanceof Unreachable) {
                        logger.error("Service was unreachable! " + ((Unreachable) msg).actorRef());
                        GetLicensePropertiesSetResponseMsg rmsg = new GetLicensePropertiesSetResponseMsg(nextMsgId(), requestid, null);
                        tell(requestor, rmsg);
                    } else if (msg instanceof ResultMsg<?>) {

                        @SuppressWarnings("unchecked")
                        ResultMsg<LicensePropertiesSet> resultMsg = (ResultMsg<LicensePropertiesSet>) msg;
                        // Only a successful result is relayed to the requester.
                        if (resultMsg.getResult().isSuccess()) {
                            GetLicensePropertiesSetResponseMsg rmsg = new GetLicensePropertiesSetResponseMsg(nextMsgId(), requestid, resultMsg.getResult().getValue());
                            tell(requestor, rmsg);
                        }
                    }
                }
            });
        }

        // Every message, including any type not matched above, is reported as handled.
        return true;
    }
}
