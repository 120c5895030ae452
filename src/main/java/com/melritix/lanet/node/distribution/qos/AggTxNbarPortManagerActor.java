/*
 * Routes NbarPortManager calls to the node that manages the target device. The actor keeps a map
 * from node ID to that node's service actor, filled and pruned by added and removed notices from
 * the helper actor it subscribes to at construction. Each invocation is replayed on a fresh
 * handler whose methods set a per-call fallback result and start a two-step asynchronous chain:
 * ask the device-node map actor which node owns the serial, then send a copy of the invocation to
 * that node's service. The caller's reply comes only from those callbacks: the node's own result,
 * or the fallback as a success.
 */
package com.melritix.lanet.node.distribution.qos;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.drawbridge.reachwatch.Unreachable;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.cli.ex.AuthenticationException;
import com.melritix.lanet.commons.cli.ex.IncompatibleCliException;
import com.melritix.lanet.commons.cli.ex.InvalidModeException;
import com.melritix.lanet.commons.cli.ex.UnexpectedModeException;
import com.melritix.lanet.commons.cli.ex.UnexpectedResponseException;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.comm.ConnectionUnconfiguredException;
import com.melritix.lanet.commons.core.deviceconfig.ex.CliConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureAuthenticationException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureIOException;
import com.melritix.lanet.commons.core.security.authz.AuthorizationException;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.core.user.ex.NotLoggedInException;
import com.melritix.lanet.commons.domain.device.NoSuchDeviceException;
import com.melritix.lanet.commons.nbar.custom.PortMapInfo;
import com.melritix.lanet.commons.nbar.custom.UnclassifiedProtocols;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.remote.service.NbarPortManager;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.akka.MsgProcessor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;
import com.melritix.lanet.server.node.actor.AggTxHelperActor;
import com.melritix.lanet.server.node.actor.DeviceNodeMapActor;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AggTxNbarPortManagerActor extends AbstractActor {

    /**
     * Answers the device-serial-to-node lookups that start every forwarded call.
     */
    private final ActorRef deviceNodeMapActor;
    /**
     * Maps node ID to that node's service actor. It is read when a lookup reply arrives, not when
     * the request comes in, so a service added or removed while a lookup is pending affects that
     * request. A later ServiceAddedMsg for the same node replaces the earlier entry.
     */
    private final Map<NodeId, ActorRef> services = new HashMap<>();

    /**
     * All three arguments are checked before the watch request is sent, so a null argument fails
     * construction without subscribing to anything.
     */
    public AggTxNbarPortManagerActor(ActorRef aggTxHelperActor, ActorRef deviceNodeMapActor, ActorId actorRxId) {

        ValidationUtils.checkNull(aggTxHelperActor, "aggTxHelperActor is null");
        ValidationUtils.checkNull(deviceNodeMapActor, "deviceNodeMapActor is null");
        ValidationUtils.checkNull(actorRxId, "actorRxId is null");

        this.deviceNodeMapActor = deviceNodeMapActor;

        // Subscribes to service changes for actorRxId. The ServiceAddedMsg and ServiceRemovedMsg
        // handled in handleMsg are the only place services gets filled or pruned.
        AggTxHelperActor.WatchServiceMsg watchServiceMsg = new AggTxHelperActor.WatchServiceMsg(nextMsgId(), actorRxId);
        tell(aggTxHelperActor, watchServiceMsg);
    }

    public static Props props(ActorRef aggTxHelperActor, ActorRef deviceNodeMapActor, ActorId actorRxId) {
        return Props.create(AggTxNbarPortManagerActor.class, aggTxHelperActor, deviceNodeMapActor, actorRxId);
    }

    @Override
    protected boolean handleMsg(Object msg) {

        if (msg instanceof AggTxHelperActor.ServiceAddedMsg) {
            AggTxHelperActor.ServiceAddedMsg sam = (AggTxHelperActor.ServiceAddedMsg) msg;
            NodeId nodeId = sam.getNodeId();
            ActorRef service = sam.getService();
            // An added notice without a service actor is ignored, so services never holds a null
            // value and a missing entry always means no usable service.
            if (service != null) {
                services.put(nodeId, service);
            }

        } else if (msg instanceof AggTxHelperActor.ServiceRemovedMsg) {
            AggTxHelperActor.ServiceRemovedMsg srm = (AggTxHelperActor.ServiceRemovedMsg) msg;
            NodeId nodeId = srm.getNodeId();
            // Removing an unknown node is a no-op. Later calls for devices mapped to a removed
            // node get the fallback result.
            services.remove(nodeId);

        } else if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;
            // A new handler per invocation keeps each call's sender and fallback result separate,
            // so overlapping requests never overwrite each other's unreachableReturnResult.
            NbarPortManagerInvocationHandlers handler = new NbarPortManagerInvocationHandlers(getSender(), invocationMsg);
            // Calls the matching NbarPortManager method on the handler. Its return value is
            // discarded because the real reply is sent later from forwardToNode's callbacks.
            invocationMsg.getInvocation().invoke(handler);
            return true;
        }

        // Every message, including unrecognised ones, is reported as handled.
        return true;
    }

    /**
     * Implements NbarPortManager only to learn which method was invoked. Each method sets the
     * fallback for its return type and hands off to forwardToNode; the values the methods return
     * directly are placeholders that no caller sees.
     */
    private class NbarPortManagerInvocationHandlers extends AbstractInvocationHandlers implements NbarPortManager {

        /**
         * Value sent as a success when the call can't reach a node. It stays null for the void
         * methods, so for them an unreachable node yields a success with a null value.
         */
        private Object unreachableReturnResult = null;

        // Result of getUnclassifiedProtocols() when the node can't be reached
        private final UnclassifiedProtocols unreachableReturnResultUnclassified = new UnclassifiedProtocols();

        public NbarPortManagerInvocationHandlers(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        @Override
        public boolean checkConnection(final DeviceSerial deviceSerial, String username) throws NoSuchUserException,
                                                                      NoSuchDeviceException,
                                                                      NotLoggedInException,
                                                                      AuthorizationException,
                                                                      ConnectionUnconfiguredException {
            // A connection check that can't reach the owning node reports false rather than an
            // error.
            unreachableReturnResult = Boolean.FALSE;
            forwardToNode(deviceSerial);
            // Placeholder; the caller gets either the node's answer or the FALSE fallback from
            // forwardToNode.
            return false;
        }

        @Override
        public void restoreDefaultPortMapping(DeviceSerial deviceSerial, PortMapInfo portMapInfo, String username, CliConnectionSettings cliConnectionSettings) throws NotLoggedInException,
                                                                                                                                                                   NoSuchDeviceException,
                                                                                                                                                                   NoSuchUserException,
                                                                                                                                                                   ConfigureAuthenticationException,
                                                                                                                                                                   ConfigureIOException,
                                                                                                                                                                   CliConfigureException,
                                                                                                                                                                   ConnectionUnavailableException, ConnectionUnconfiguredException {
            // The fallback is left null, so an unreachable node yields a success with no value
            // instead of one of the declared exceptions.
            forwardToNode(deviceSerial);
        }

        @Override
        public void startDebugUnclassified(DeviceSerial deviceSerial, String username, CliConnectionSettings cliConnectionSettings) throws NotLoggedInException,
                                                                                                                                           NoSuchDeviceException,
                                                                                                                                           NoSuchUserException,
                                                                                                                                           IncompatibleCliException,
                                                                                                                                           AuthenticationException,
                                                                                                                                           IOException,
                                                                                                                                           UnexpectedResponseException,
                                                                                                                                           InvalidModeException,
                                                                                                                                           UnexpectedModeException,
                                                                                                                                           ConnectionUnavailableException,
                                                                                                                                           ConnectionUnconfiguredException {
            // Forwarded unchanged; the start is carried out only by the owning node's service, and
            // an unreachable node yields a null success as for restoreDefaultPortMapping.
            forwardToNode(deviceSerial);
        }

        @Override
        public void stopDebugUnclassified(DeviceSerial deviceSerial, String username, CliConnectionSettings cliConnectionSettings) throws NotLoggedInException,
                                                                                                                                          NoSuchDeviceException,
                                                                                                                                          NoSuchUserException,
                                                                                                                                          IncompatibleCliException,
                                                                                                                                          AuthenticationException,
                                                                                                                                          IOException,
                                                                                                                                          UnexpectedResponseException,
                                                                                                                                          InvalidModeException,
                                                                                                                                          UnexpectedModeException,
                                                                                                                                          ConnectionUnavailableException,
                                                                                                                                          ConnectionUnconfiguredException {
            forwardToNode(deviceSerial);
        }

        @Override
        public UnclassifiedProtocols getUnclassifiedProtocols(DeviceSerial deviceSerial) throws NotLoggedInException,
                                                                                                NoSuchDeviceException,
                                                                                                NoSuchUserException,
                                                                                                IncompatibleCliException,
                                                                                                AuthenticationException,
                                                                                                IOException,
                                                                                                UnexpectedResponseException,
                                                                                                InvalidModeException,
                                                                                                UnexpectedModeException,
                                                                                                ConnectionUnavailableException,
                                                                                                ConfigureException,
                                                                                                ConnectionUnconfiguredException {
            // An unreachable node yields a freshly constructed UnclassifiedProtocols instead of
            // null, so the caller always receives an object.
            unreachableReturnResult = unreachableReturnResultUnclassified;
            forwardToNode(deviceSerial);
            return null;
        }

        @Override
        public boolean isDebugRunning(final DeviceSerial deviceSerial) {
            // Reports debug as not running when the owning node can't be asked; otherwise the
            // answer is whatever that node's service returns.
            unreachableReturnResult = Boolean.FALSE;
            forwardToNode(deviceSerial);
            return false;
        }

        /**
         * Replies to the caller only from the callbacks. If the mapper is unreachable, no node is
         * mapped, no service is registered, or the node is unreachable, it replies success with
         * unreachableReturnResult. A node result is passed through as success or failure.
         */
        private void forwardToNode(DeviceSerial deviceSerial) {
            final DeviceSerial serial = deviceSerial; // used in error log message in inner class

            // convert device serial to node ID
            final int lookupServiceMsgId = nextMsgId();
            DeviceNodeMapActor.LookupNodeForDeviceMsg lookupNodeMsg = new DeviceNodeMapActor.LookupNodeForDeviceMsg(lookupServiceMsgId, deviceSerial);
            tell(deviceNodeMapActor, lookupNodeMsg);

            // wait on response from device node mapping actor
            onResponseOrUnreachable(lookupServiceMsgId, deviceNodeMapActor, new MsgProcessor() {
                @Override
                public void process(Object msg) throws Exception {
                    // The map actor can't be reached, so reply with the fallback to keep the
                    // caller from waiting for an answer that won't come.
                    if (msg instanceof Unreachable){
                        logger.error("Device-node-map actor service unreachable: " + deviceNodeMapActor);
                        respondWithSuccessResult(unreachableReturnResult);

                    } else if (msg instanceof DeviceNodeMapActor.LookupNodeForDeviceResultMsg) {
                        DeviceNodeMapActor.LookupNodeForDeviceResultMsg result = (DeviceNodeMapActor.LookupNodeForDeviceResultMsg) msg;

                        // A null node ID means no node owns the serial; that case falls to the
                        // final else branch.
                        NodeId nodeId = result.getNodeId();
                        if (nodeId != null) {
                            // Read at reply time, so only a service registered by the time the
                            // lookup answers is used.
                            final ActorRef service = services.get(nodeId);
                            if (service != null) {

                                // now forward request to node that manages the device
                                final int msgId = nextMsgId();
                                tell(service, InvocationMsg.copy(msgId, invocationMsg));

                                onResponseOrUnreachable(msgId, service, new MsgProcessor() {
                                    @Override
                                    public void process(Object msg) throws Exception {
                                        // The node's service dropped out after the lookup. The
                                        // caller still gets the fallback as a success, not an
                                        // error.
                                        if (msg instanceof Unreachable) {
                                            logger.error("Node service is uncreachable for " + serial.getSerialString() + " at " + service);
                                            respondWithSuccessResult(unreachableReturnResult);

                                        } else if (msg instanceof ResultMsg) {
                                            // Unwraps the node's result: a success value is passed
                                            // through as is, and a failure is returned as a
                                            // failure carrying the node's throwable. For example,
                                            // a ConnectionUnconfiguredException thrown on the node
                                            // reaches the original sender.
                                            ResultMsg<?> resultMsg = (ResultMsg<?>)msg;
                                            if (resultMsg.getResult().isSuccess()) {
                                                respondWithSuccessResult(resultMsg.getResult().getValue());

                                            } else {
                                                respondWithFailureResult(resultMsg.getResult().getThrowable());
                                            }
                                        }
                                    }
                                });

                            } else {
                                // The map names a node, but no service is registered for it, for
                                // example after a ServiceRemovedMsg; reply with the fallback.
                                logger.error("Node service is unavailable for: " + serial.getSerialString() + " at nodeId=" + nodeId);
                                respondWithSuccessResult(unreachableReturnResult);
                            }
                        } else {
                            // The serial is unmapped; this gets the same fallback reply as the
                            // other unreachable cases.
                            logger.error("No node is mapped for: " + serial.getSerialString());
                            respondWithSuccessResult(unreachableReturnResult);
                        }
                    }
                }
            });
        }

    }

}
