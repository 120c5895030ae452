/*
 * An Akka actor that stands in front of one delegate actor offering the MSI endpoint service and
 * spreads listener callbacks to many subscribers. Service calls arrive as InvocationMsg; the
 * invocation is replayed against a handler built for that message. Most handler methods forward
 * the original message to the delegate. The three listener setters instead record the sender as a
 * listener and send the delegate a setter call that carries a listener built from this actor's own
 * reference. Invocations of listener-interface methods that reach this actor are told to every
 * recorded listener and acknowledged with a null success result. Each recorded sender is watched,
 * and an Unreachable message naming it removes it.
 */
package com.melritix.lanet.server.core.msi.distributed.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import cisco.params.xml.ns.yang.mediatrace_endpoint.MtReport;

import com.melritix.drawbridge.reachwatch.Unreachable;
import com.melritix.lanet.commons.core.mediatrace.MediatraceManagerResult;
import com.melritix.lanet.commons.core.msi.MsiAuthenticationProperties;
import com.melritix.lanet.commons.core.msi.MsiEndpoint;
import com.melritix.lanet.commons.core.msi.MsiEndpointListener;
import com.melritix.lanet.commons.core.msi.MsiFlow;
import com.melritix.lanet.commons.core.msi.MsiPerfmonListener;
import com.melritix.lanet.commons.core.msi.MsiPerformanceMonitor;
import com.melritix.lanet.commons.core.msi.MsiPerformanceMonitorReportResult;
import com.melritix.lanet.commons.core.msi.MsiPerformanceMonitorSettings;
import com.melritix.lanet.commons.core.msi.MsiThreshold;
import com.melritix.lanet.commons.core.msi.MsiThresholdListener;
import com.melritix.lanet.commons.core.msi.xml.mediatrace.base.FlowStatsType;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.util.Result;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;
import com.melritix.lanet.server.akka.util.bridge.AsyncInvocationSender;
import com.melritix.lanet.server.core.msi.distributed.MsiEndpointDistributedService;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.ValidationEvent;

public class AggRxMsiDistributedServiceActor extends AbstractActor{

    /**
     * The actor that carries out the service calls; it is never null, because both props and the
     * constructor reject null.
     */
    private final ActorRef delegate;
    /**
     * Senders that called a listener setter. Being a set, a sender that registers several listener
     * kinds, or the same kind twice, is held once and gets each callback once.
     */
    private final Set<ActorRef> listeners = new HashSet<>();

    /**
     * Props.create builds the actor through this private constructor, passing the delegate given
     * to props.
     */
    private AggRxMsiDistributedServiceActor(ActorRef delegate){
       if(delegate ==null){
            throw new IllegalArgumentException("delegate is null");
       }
        this.delegate=delegate;
    }

    /**
     * Checking here makes a null delegate fail at the caller, instead of later when Akka creates
     * the actor.
     */
    public static Props props(ActorRef delegate){
        if(delegate ==null){
            throw new IllegalArgumentException("delegate is null");
        }
        return Props.create(AggRxMsiDistributedServiceActor.class, delegate);
    }

    /**
     * Returns true for Unreachable and InvocationMsg, and false for any other message.
     */
    @Override
    protected boolean handleMsg(Object msg) {

        // Removing a reference that was never registered leaves the set unchanged.
        if(msg instanceof Unreachable){
            final ActorRef actorRef = ((Unreachable) msg).actorRef();
            listeners.remove(actorRef);
            return true;
        }

        if(!(msg instanceof InvocationMsg)) {
            return false;
        }

        final InvocationMsg invocationMsg = (InvocationMsg) msg;
        final Method method = invocationMsg.getMethod();

        // The declaring class is compared with equals, so only methods declared directly in one of
        // the three listener interfaces take this path; all other invocations go to the service
        // handler.
        if(method.getDeclaringClass().equals(MsiEndpointListener.class)
                || method.getDeclaringClass().equals(MsiPerfmonListener.class)
                || method.getDeclaringClass().equals(MsiThresholdListener.class)){
            // Each listener receives the same InvocationMsg object. With no listeners the callback
            // goes nowhere but is still acknowledged below.
            for (ActorRef listener : listeners) {
                tell(listener, invocationMsg);
            }
            // The reply takes a new message id, refers to the incoming message's id and carries a
            // success result of null.
            respond(new ResultMsg<>(nextMsgId(), invocationMsg.getMsgId(), Result.success(null)));
            return true;
        }

        // The sender changes with every message, so it is captured now, together with the message,
        // for the handler methods to use.
        MsiEndpointDistirbutedServiceInvocationHandlers handler = new MsiEndpointDistirbutedServiceInvocationHandlers(getSender(), invocationMsg);
        invocationMsg.getInvocation().invoke(handler);
        return true;
    }

    /**
     * Implements the service interface so that an invocation can run against it. Its methods act
     * on the captured sender and message rather than on their own arguments, and the values they
     * return are not the result of the call.
     */
    private class MsiEndpointDistirbutedServiceInvocationHandlers extends AbstractInvocationHandlers  implements MsiEndpointDistributedService {


        /**
         * Keeps the sender and message in the base class as sender and invocationMsg, which the
         * methods below read.
         */
        public MsiEndpointDistirbutedServiceInvocationHandlers(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        /**
         * The caller's listenerParam is not passed on. The delegate gets a listener built from
         * this actor's reference and the original source id, so its callbacks reach handleMsg and
         * are spread from there.
         */
        @Override
        public void setMsiEndpointListener(final MsiEndpointListener listenerParam) {
            // A new id is needed because a new InvocationMsg is built here instead of forwarding
            // the original.
            final int msgId = AggRxMsiDistributedServiceActor.this.nextMsgId();
            // Watching the sender is what later brings the Unreachable message that removes it
            // from the listeners.
            AggRxMsiDistributedServiceActor.this.watchReachable(sender);

            listeners.add(sender);

            // Keeps the source id of the original invocation on the listener sent to the delegate.
            final MsiEndpointListener listener = AsyncInvocationSender.create(AggRxMsiDistributedServiceActor.this.getSelf(), MsiEndpointListener.class, invocationMsg.getSourceId());
            AggRxMsiDistributedServiceActor.this.tell(delegate, new InvocationMsg(
                    msgId,
                    invocationMsg.getMethod(),
                    new Object[]{listener},
                    invocationMsg.getSourceId())
            );
        }

        /**
         * Same steps as setMsiEndpointListener, for performance monitor callbacks.
         */
        @Override
        public void setMsiPerfmonListener(final MsiPerfmonListener listenerParam) {
            final int msgId = AggRxMsiDistributedServiceActor.this.nextMsgId();
            AggRxMsiDistributedServiceActor.this.watchReachable(sender);

            listeners.add(sender);

            final MsiPerfmonListener listener = AsyncInvocationSender.create(AggRxMsiDistributedServiceActor.this.getSelf(), MsiPerfmonListener.class, invocationMsg.getSourceId());
            AggRxMsiDistributedServiceActor.this.tell(delegate, new InvocationMsg(
                    msgId,
                    invocationMsg.getMethod(),
                    new Object[]{listener},
                    invocationMsg.getSourceId())
            );
        }

        /**
         * Same steps as setMsiEndpointListener, for threshold callbacks.
         */
        @Override
        public void setMsiThresholdListener(final MsiThresholdListener listenerParam) {
            final int msgId = AggRxMsiDistributedServiceActor.this.nextMsgId();
            AggRxMsiDistributedServiceActor.this.watchReachable(sender);

            listeners.add(sender);

            final MsiThresholdListener listener = AsyncInvocationSender.create(AggRxMsiDistributedServiceActor.this.getSelf(), MsiThresholdListener.class, invocationMsg.getSourceId());
            AggRxMsiDistributedServiceActor.this.tell(delegate, new InvocationMsg(
                    msgId,
                    invocationMsg.getMethod(),
                    new Object[]{listener},
                    invocationMsg.getSourceId())
            );
        }
        /**
         * These handler methods, and close, have empty bodies: invoking one through this actor
         * does nothing and sends no message to the delegate or the sender. handleEvent returns
         * false.
         */
        @Override public boolean handleEvent(ValidationEvent event) {return false;}
        public void endpointPresent(MsiEndpoint endpoint) {}
        public void flowCreated(MsiFlow f) {}
        public void flowDestroyed(MsiFlow f) {}
        public void flowUpdated(MsiFlow f){}
        public void monitorCreated(MsiPerformanceMonitor m){}
        public void monitorDestroyed(MsiPerformanceMonitor m) {}
        public void mediatraceReportReady(MtReport mtReport) {}
        @Override public void handle(HttpExchange exchange) throws IOException {}
        @Override public void close() {}
        /**
         * Each method from here to the end forwards the original InvocationMsg, with its own id
         * and arguments, to the delegate; the null or false returned here is not the answer to the
         * call.
         */
        @Override public List<MsiEndpoint> getEndpoints(NodeId nodeId) { AggRxMsiDistributedServiceActor.this.forward(delegate, invocationMsg);  return null;}
        @Override public void setEndpoints(List<MsiEndpoint> endpoints) { AggRxMsiDistributedServiceActor.this.forward(delegate, invocationMsg);  }
        @Override public List<MsiPerformanceMonitor> getMonitors(String ip, NodeId nodeId) {AggRxMsiDistributedServiceActor.this.forward(delegate, invocationMsg);   return null; }
        @Override public void addEndpoint(String ip, int port, String alias, MsiAuthenticationProperties authentication, byte[] certificate, NodeId nodeId, String nodeName) { AggRxMsiDistributedServiceActor.this.forward(delegate, invocationMsg);  }
        @Override public void removeEndpoint(String ip, NodeId nodeId) { AggRxMsiDistributedServiceActor.this.forward(delegate, invocationMsg);  }
        @Override public boolean ping(String ip, NodeId nodeId) {AggRxMsiDistributedServiceActor.this.forward(delegate, invocationMsg);   return false; }
        @Override public List<MsiFlow> getFlows(String ipAddress, NodeId nodeId) { AggRxMsiDistributedServiceActor.this.forward(delegate, invocationMsg);  return null;}
        @Override public MediatraceManagerResult executeMediaTrace(String ip, MsiFlow flow, int numPackets, boolean saveQueryRecord, NodeId nodeId) { AggRxMsiDistributedServiceActor.this.forward(delegate, invocationMsg);  return null;}
        @Override public MediatraceManagerResult refreshMediaTrace(String ip, long reportId, MsiFlow flow, NodeId nodeId) { AggRxMsiDistributedServiceActor.this.forward(delegate, invocationMsg);  return null;}
        @Override public List<MsiPerformanceMonitor> getPerformanceMonitors(String ip, NodeId nodeId) { AggRxMsiDistributedServiceActor.this.forward(delegate, invocationMsg);  return null;}
        @Override public BigInteger createPerformanceMonitor(String ip, MsiFlow flow, FlowStatsType flowStatsType, int xrPeriod, NodeId nodeId) { AggRxMsiDistributedServiceActor.this.forward(delegate, invocationMsg); return null;}
        @Override public BigInteger createHostPerformanceMonitor(String ip, int xrPeriod, NodeId nodeId) { AggRxMsiDistributedServiceActor.this.forward(delegate, invocationMsg);    return null;}
        @Override public String createThresholdCondition(MsiEndpoint endpoint, MsiPerformanceMonitor performanceMonitor, MsiThreshold threshold) { AggRxMsiDistributedServiceActor.this.forward(delegate, invocationMsg);  return null;}
        @Override public void deleteThresholdCondition(MsiEndpoint endpoint, MsiPerformanceMonitor performanceMonitor, BigInteger flowRequestId) { AggRxMsiDistributedServiceActor.this.forward(delegate, invocationMsg); }
        @Override public void deletePerformanceMonitor(String ip, BigInteger id, NodeId nodeId) {AggRxMsiDistributedServiceActor.this.forward(delegate, invocationMsg);  }
        @Override public List<Long> getReportIds(String ip, BigInteger performanceMonitorId, NodeId nodeId) { AggRxMsiDistributedServiceActor.this.forward(delegate, invocationMsg);  return null;}
        @Override public MsiPerformanceMonitorReportResult getReports(String ip, BigInteger performanceMonitorId, int numResults, NodeId nodeId) { AggRxMsiDistributedServiceActor.this.forward(delegate, invocationMsg);  return null;}
        @Override public MsiPerformanceMonitorReportResult getReport(String ip, BigInteger performanceMonitorId, long reportId, NodeId nodeId) { AggRxMsiDistributedServiceActor.this.forward(delegate, invocationMsg);  return null;}
        @Override public void editPerfMonSettings(MsiPerformanceMonitor perfMon, MsiPerformanceMonitorSettings settings, NodeId nodeId) { AggRxMsiDistributedServiceActor.this.forward(delegate, invocationMsg);   }
        @Override public List<String> getSupportedModules(String ip, NodeId nodeId) { AggRxMsiDistributedServiceActor.this.forward(delegate, invocationMsg);  return null;}
        @Override public void cancelMediaTrace(MsiFlow flow, NodeId nodeId) { AggRxMsiDistributedServiceActor.this.forward(delegate, invocationMsg)  ; }
        @Override public List<MsiThreshold> getThresholds(MsiEndpoint endpoint, MsiPerformanceMonitor performanceMonitor) { AggRxMsiDistributedServiceActor.this.forward(delegate, invocationMsg);   return null;}
        @Override public void subscribe(MsiEndpoint endpoint) { AggRxMsiDistributedServiceActor.this.forward(delegate, invocationMsg);     }
        /**
         * Like subscribe, this sends the original message on and does not change the listener set.
         */
        @Override public void unSubscribe(MsiEndpoint endpoint) { AggRxMsiDistributedServiceActor.this.forward(delegate, invocationMsg);   }

    }
}
