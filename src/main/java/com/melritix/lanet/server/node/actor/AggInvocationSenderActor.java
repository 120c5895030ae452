/*
 * Keeps no per-request state between the two messages it handles. The original sender and
 * InvocationMsg ride inside an Envelope attached to the lookup request, and they come back in the
 * helper's result message. That is how the second step knows whom to answer. Any other message
 * returns false and is reported as unhandled.
 */
package com.melritix.lanet.server.node.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.node.NodeUnavailableException;
import com.melritix.lanet.commons.util.Result;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.akka.Envelope;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;
import com.melritix.lanet.server.akka.util.bridge.Invocation;
import com.melritix.lanet.server.akka.util.bridge.InvocationUtils;

import java.util.function.Function;

/**
 * This class is used as an aggregator actor for a given ActorId. It receives InvocationMsg objects containing a given
 * invocation and uses the supplied deviceSerialResolver to lookup the deviceSerial of the target device. If a node
 * service is found for the deviceSerial, the invocation is forwarded to the supplied ActorId for that node using
 * AggTxHelperActor. If no service is found, it returns a failure result message to the sender.
 * <p/>
 * This component can be used with actors that operate from InvocationMsg objects.
 */
public final class AggInvocationSenderActor extends AbstractActor {

    private final ActorRef aggTxHelperActor;

    private final ActorId actorId;

    private final Function<Invocation, DeviceSerial> deviceSerialResolver;

    /**
     * Reached through Props.create. It repeats the null checks made in props so that a directly
     * created Props is checked too.
     */
    private AggInvocationSenderActor(ActorRef aggTxHelperActor, ActorId actorId,
                                     Function<Invocation, DeviceSerial> deviceSerialResolver) {
        if (aggTxHelperActor == null) {
            throw new IllegalArgumentException("aggTxHelperActor is null");
        }
        if (actorId == null) {
            throw new IllegalArgumentException("actorId is null");
        }
        if (deviceSerialResolver == null) {
            throw new IllegalArgumentException("deviceSerialResolver is null");
        }
        this.aggTxHelperActor = aggTxHelperActor;
        this.actorId = actorId;
        this.deviceSerialResolver = deviceSerialResolver;
    }

    /**
     * The default resolver reads the serial from the invocation itself through InvocationUtils.
     */
    public static Props props(ActorRef aggTxHelperActor, ActorId actorId) {
        return props(aggTxHelperActor, actorId,
                invocation -> InvocationUtils.getDeviceSerial(invocation)
        );
    }

    public static Props props(ActorRef aggTxHelperActor, ActorId actorId,
                              Function<Invocation, DeviceSerial> deviceSerialResolver) {
        if (aggTxHelperActor == null) {
            throw new IllegalArgumentException("aggTxHelperActor is null");
        }
        if (actorId == null) {
            throw new IllegalArgumentException("actorId is null");
        }
        if (deviceSerialResolver == null) {
            throw new IllegalArgumentException("deviceSerialResolver is null");
        }
        return Props.create(AggInvocationSenderActor.class, aggTxHelperActor, actorId, deviceSerialResolver);
    }

    @Override
    protected boolean handleMsg(Object msg) {
        if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;
            DeviceSerial deviceSerial = getDeviceSerial(invocationMsg.getInvocation());
            // A null serial comes from the resolver returning null or throwing. Returning false
            // marks the message unhandled, and this actor sends the requester no reply.
            if (deviceSerial == null) {
                return false;
            }

            int msgId = nextMsgId();
            // No processor is registered for this id. The helper's answer arrives as an ordinary
            // message and is handled by the branch below, with the Envelope carrying the
            // requester's address.
            tell(aggTxHelperActor, new AggTxHelperActor.LookupNodeServiceForDeviceMsg(msgId, deviceSerial, actorId, new Envelope(getSender(), invocationMsg)));
            return true;

        } else if (msg instanceof AggTxHelperActor.LookupNodeServiceForDeviceResultMsg) {
            AggTxHelperActor.LookupNodeServiceForDeviceResultMsg resultMsg = (AggTxHelperActor.LookupNodeServiceForDeviceResultMsg) msg;
            // This unchecked cast holds because the data attached to the lookup in the first
            // branch is always this Envelope.
            Envelope<InvocationMsg> env = (Envelope<InvocationMsg>) resultMsg.getData();
            InvocationMsg invocationMsg = env.getMsg();
            ActorRef service = resultMsg.getService();

            if (service != null) {
                // The helper is given the original msgId and the original sender rather than this
                // actor's, so the invocation goes out on the requester's behalf.
                tell(aggTxHelperActor, new AggTxHelperActor.InvokeServiceMsg(invocationMsg.getMsgId(), env
                        .getSender(), service, invocationMsg.getInvocation()));
            } else {
                String errorMsg;
                // A node id with no service means the node was found but has nothing registered
                // under actorId. With no node id, the device itself had no node.
                if (resultMsg.getNodeId() != null) {
                    errorMsg = String.format("service %s not found for node %s",
                            resultMsg.getActorId(), resultMsg.getNodeId());
                } else {
                    errorMsg = "node not found for device: " + resultMsg.getDeviceSerial();
                }

                Result<?> result = Result.failure(new NodeUnavailableException(errorMsg));
                // The failure gets a new message id but carries the original msgId as its
                // correlation, so the requester can match it to its request.
                tell(env.getSender(), new ResultMsg(nextMsgId(), env.getMsg().getMsgId(), result));

            }
            return true;
        }

        return false;
    }

    private DeviceSerial getDeviceSerial(Invocation invocation) {
        // Any exception from the resolver is logged as a warning and turned into null. A faulty
        // resolver therefore leads to an unhandled message rather than an exception escaping
        // handleMsg.
        try {
            return this.deviceSerialResolver.apply(invocation);
        } catch (Exception e) {
            logger.warning("exception in device serial resolver", e);
            return null;
        }
    }
}
