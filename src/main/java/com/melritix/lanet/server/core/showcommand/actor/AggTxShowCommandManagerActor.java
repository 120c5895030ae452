/*
 * Turns show-command invocations addressed to this actor into device node service calls. handleMsg
 * accepts only InvocationMsg: it binds the message and its sender to a fresh
 * ShowCommandManagerInvocationHandlers and lets the invocation run against that handler. Each
 * ShowCommandManager method in the handler makes the same call, invokeDeviceNodeServiceSync with
 * the device serial and true, and then returns null.
 */
package com.melritix.lanet.server.core.showcommand.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.showcommand.ShowCommandManager;
import com.melritix.lanet.commons.domain.device.NoSuchDeviceException;
import com.melritix.lanet.commons.node.NodeUnavailableException;
import com.melritix.lanet.commons.remote.dto.acl.AclResults;
import com.melritix.lanet.commons.remote.dto.routing.routemap.RouteMapResults;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.node.actor.AbstractAggTxActor;

import java.util.List;

public final class AggTxShowCommandManagerActor extends AbstractAggTxActor {

    private AggTxShowCommandManagerActor(ActorRef aggTxHelperActor, ActorId serviceId) {
        super(aggTxHelperActor, serviceId);
    }

    /**
     * Builds the Props from which Akka creates this actor, passing the helper actor and service id
     * to the private constructor through reflection.
     */
    public static Props props(ActorRef aggTxHelperActor, ActorId serviceId) {
        return Props.create(AggTxShowCommandManagerActor.class, aggTxHelperActor, serviceId);
    }

    @Override
    protected boolean handleMsg(final Object msg) {
        if (msg instanceof InvocationMsg) {
            final InvocationMsg invocationMsg = (InvocationMsg) msg;
            // A new handler is created for every message, so each invocation sees the sender of
            // its own message and never one left over from an earlier message.
            final ShowCommandManager handler = new ShowCommandManagerInvocationHandlers(getSender(), invocationMsg);
            // invoke dispatches to whichever ShowCommandManager method the invocation names; its
            // return value is dropped here.
            invocationMsg.getInvocation().invoke(handler);
            return true;
        }
        // Returning false tells the caller that this actor did not handle the message.
        return false;
    }

    /**
     * Inner class, so each handler reaches the enclosing actor's state; the work of each method is
     * done by the inherited invokeDeviceNodeServiceSync.
     */
    private class ShowCommandManagerInvocationHandlers extends AbstractAggTxInvocationHandlers implements ShowCommandManager {

        public ShowCommandManagerInvocationHandlers(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        @Override
        public AclResults showACL(DeviceSerial deviceSerial) throws NodeUnavailableException, ConnectionUnavailableException, NoSuchDeviceException {
            // Each method here ignores its other arguments, such as interface, policy-map or
            // domain names, and passes only the serial and true.
            invokeDeviceNodeServiceSync(deviceSerial, true);
            return null;
        }

        @Override
        public String showInterface(DeviceSerial deviceSerial, String interfaceName) throws NodeUnavailableException, ConnectionUnavailableException, NoSuchDeviceException {
            invokeDeviceNodeServiceSync(deviceSerial, true);
            return null;
        }

        @Override
        public String showPolicyMap(DeviceSerial deviceSerial, String policyMapName) throws NodeUnavailableException, ConnectionUnavailableException, NoSuchDeviceException {
            invokeDeviceNodeServiceSync(deviceSerial, true);
            return null;
        }

        @Override
        public String showPolicyMapInterface(DeviceSerial deviceSerial, String interfaceName) throws NodeUnavailableException, ConnectionUnavailableException, NoSuchDeviceException {
            invokeDeviceNodeServiceSync(deviceSerial, true);
            return null;
        }

        @Override
        public RouteMapResults showRouteMap(DeviceSerial deviceSerial) throws NodeUnavailableException, ConnectionUnavailableException, NoSuchDeviceException {
            invokeDeviceNodeServiceSync(deviceSerial, true);
            return null;
        }

        @Override
        public List<String> showPfrServiceProviders(DeviceSerial deviceSerial, String domain) throws ConnectionUnavailableException, NoSuchDeviceException {
            invokeDeviceNodeServiceSync(deviceSerial, true);
            return null;
        }

        @Override
        public String showVersion(DeviceSerial deviceSerial) throws NodeUnavailableException, ConnectionUnavailableException, NoSuchDeviceException {
            invokeDeviceNodeServiceSync(deviceSerial, true);
            return null;
        }
    }
}
