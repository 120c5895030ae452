/*
 * Base class for actors that forward the invocation they receive to a node service chosen per
 * device. A handler first sends the aggTxHelper actor a lookup for the service registered under
 * serviceId for a device serial. It then sends the original invocation to whatever service comes
 * back. The async path answers the caller at once and never waits on the service. The sync path
 * relays the service's result, or runs an else clause when no service is found or when the helper
 * or the service becomes unreachable.
 */
package com.melritix.lanet.server.node.actor;

import akka.actor.ActorRef;

import com.melritix.drawbridge.reachwatch.Unreachable;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.node.NodeUnavailableException;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.akka.MsgProcessor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;

import java.util.concurrent.Callable;

public abstract class AbstractAggTxActor extends AbstractActor {

    protected final ActorRef aggTxHelper;

    protected final ActorId serviceId;

    /**
     * Both references are required. A null for either throws IllegalArgumentException, so
     * subclasses can use the fields without checks.
     */
    protected AbstractAggTxActor(ActorRef aggTxHelper, ActorId serviceId) {
        if (aggTxHelper == null) {
            throw new IllegalArgumentException("aggTxHelper is null");
        }
        if (serviceId == null) {
            throw new IllegalArgumentException("serviceId is null");
        }
        this.aggTxHelper = aggTxHelper;
        this.serviceId = serviceId;
    }

    /**
     * A non-static inner class, so each handler reads the enclosing actor's aggTxHelper and
     * serviceId. Each handler is bound to one requesting sender and one InvocationMsg.
     */
    protected class AbstractAggTxInvocationHandlers extends AbstractActor.AbstractInvocationHandlers {

        public AbstractAggTxInvocationHandlers(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);

            if (aggTxHelper == null) {
                throw new IllegalArgumentException("aggTxHelper is null");
            }
        }

        /**
         * WARNING: there are no guarantees that the implementation of <code>serviceId</code> will be able to process
         * concurrent invocations.
         *
         * @param serial the serial number of the device
         */
        protected void invokeDeviceNodeServiceAsync(DeviceSerial serial) {
            if (serial == null) {
                throw new IllegalArgumentException("serial is null");
            }

            // The id ties the helper's lookup reply to the processor registered below through
            // onResponseOrUnreachable.
            int msgId = nextMsgId();
            tell(aggTxHelper, new AggTxHelperActor.LookupNodeServiceForDeviceMsg(msgId, serial, serviceId));
            // The caller gets a null success before the lookup even completes. It therefore never
            // learns whether a service was found or whether the invocation succeeded.
            tell(sender, createSuccessResultMsg(null));
            onResponseOrUnreachable(msgId, aggTxHelper, new MsgProcessor() {
                @Override
                public void process(Object msg) throws Exception {
                    // If the helper is unreachable, the failure is only logged, because the sender
                    // has already been answered.
                    if (msg instanceof Unreachable) {
                        logger.error(
                                "The following service became unreachable. Unable to perform task. " +
                                ((Unreachable) msg).actorRef());
                    } else {
                        AggTxHelperActor.LookupNodeServiceForDeviceResultMsg resultMsg =
                                (AggTxHelperActor.LookupNodeServiceForDeviceResultMsg) msg;
                        ActorRef service = resultMsg.getService();
                        // A new id is used for the forwarded invocation, but no reply processor is
                        // registered for it, so the service's result is never awaited. When the
                        // lookup returns no service, the invocation is dropped without any
                        // message.
                        int msgId = nextMsgId();
                        if (service != null) {
                            tell(service, new InvocationMsg(msgId, invocationMsg.getInvocation()));
                        }
                    }
                }
            });
        }

        /**
         * The else clause answers the sender directly. When suppressNodeUnavailableException is
         * true it sends a null success. Otherwise it sends a failure holding a
         * NodeUnavailableException that names the serial.
         */
        protected void invokeDeviceNodeServiceSync(DeviceSerial serial, final boolean suppressNodeUnavailableException) {
            invokeDeviceNodeServiceSyncOrElse(serial, new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    if (suppressNodeUnavailableException) {
                        tell(sender, createSuccessResultMsg(null));
                    } else {
                        String errorMsg = "node service unavailable for device: " + serial;
                        tell(sender, createFailureResultMsg(new NodeUnavailableException(errorMsg)));
                    }
                    return null;
                }
            });
        }

        /**
         * Executes the node service for the device specified.  If the node service is not available,
         * or for that matter unreachable, <code>elseClause</code> will be invoked.
         * <p></p>
         * WARNING: there are no guarantees that the implementation of <code>serviceId</code> will be able to process
         * concurrent invocations.
         *
         * @param serial     the serial number of the device
         * @param elseClause the callable to be invoked should the device have no node at the time of the lookup, or
         *                   the service at the node is unreachable.
         */
        protected void invokeDeviceNodeServiceSyncOrElse(DeviceSerial serial, final Callable<Void> elseClause) {
            if (serial == null) {
                throw new IllegalArgumentException("serial is null");
            }
            if (elseClause == null) {
                throw new IllegalArgumentException("elseClause is null");
            }

            // This runs in two stages, a lookup with the helper and then the invocation with the
            // service. The sender hears back only through the relayed service result or through
            // whatever elseClause sends.
            int msgId = nextMsgId();
            tell(aggTxHelper, new AggTxHelperActor.LookupNodeServiceForDeviceMsg(msgId, serial, serviceId));
            onResponseOrUnreachable(msgId, aggTxHelper, new MsgProcessor() {
                @Override
                public void process(Object msg) throws Exception {
                    if (msg instanceof Unreachable) {
                        logger.error("Service became unreachable: " + ((Unreachable) msg).actorRef());
                        elseClause.call();
                    } else {
                        AggTxHelperActor.LookupNodeServiceForDeviceResultMsg resultMsg =
                                (AggTxHelperActor.LookupNodeServiceForDeviceResultMsg) msg;
                        ActorRef service = resultMsg.getService();
                        // A null service means that at lookup time the device had no node, or that
                        // node had no service under serviceId.
                        if (service != null) {
                            int msgId = nextMsgId();
                            tell(service, new InvocationMsg(msgId, invocationMsg.getInvocation()));
                            // This second processor waits on the service itself. If the service is
                            // unreachable, elseClause runs without the error log that the helper
                            // case writes.
                            onResponseOrUnreachable(msgId, service, new MsgProcessor() {
                                @Override
                                public void process(Object msg) throws Exception {
                                    if (msg instanceof Unreachable) {
                                        elseClause.call();
                                    } else {
                                        ResultMsg<?> resultMsg = (ResultMsg<?>) msg;
                                        // The service's result object is passed back to the
                                        // original sender.
                                        tell(sender, createResultMsg(resultMsg.getResult()));
                                    }
                                }
                            });
                        } else {
                            elseClause.call();
                        }
                    }
                }
            });
        }

    }

}
