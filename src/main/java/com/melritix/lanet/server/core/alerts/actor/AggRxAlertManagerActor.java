/*
 * Sits between remote alert clients and a delegate AlertsManager actor, and fans the delegate's
 * alert and options-record callbacks out to a set of listener actors. The constructor asks the
 * helper actor to watch the server service and registers this actor with the delegate as its alert
 * listener, so those callbacks arrive back here as InvocationMsg. Listener actors join the set
 * through ServiceAddedMsg notices or add*Listener invocations, and leave it on ServiceRemovedMsg,
 * Unreachable or remove*Listener. Every other AlertsManager invocation goes to a per-message
 * handler object whose methods pass the original message on to the delegate.
 */
package com.melritix.lanet.server.core.alerts.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.drawbridge.reachwatch.Unreachable;
import com.melritix.lanet.commons.core.alerts.AlertListener;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.alerts.AlertsManagerImpl;
import com.melritix.lanet.commons.core.alerts.NotifierConfigListener;
import com.melritix.lanet.commons.core.alerts.OptionsRecordListener;
import com.melritix.lanet.commons.core.alerts.TriggerConfigListener;
import com.melritix.lanet.commons.core.alerts.alert.AlertData;
import com.melritix.lanet.commons.core.alerts.notification.EmailNotifierConfig;
import com.melritix.lanet.commons.core.alerts.notification.InAppNotifierConfig;
import com.melritix.lanet.commons.core.alerts.notification.LoggingNotifierConfig;
import com.melritix.lanet.commons.core.alerts.notification.SyslogNotifierConfig;
import com.melritix.lanet.commons.core.alerts.trigger.ContextTriggerConfig;
import com.melritix.lanet.commons.core.alerts.trigger.ContextTriggerId;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerConfig;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerContext;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerDescriptor;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerId;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.commons.util.Result;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;
import com.melritix.lanet.server.akka.util.bridge.AsyncInvocationSender;
import com.melritix.lanet.server.node.actor.AggRxHelperActor;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AggRxAlertManagerActor extends AbstractActor {

    /**
     * Actor that owns the real AlertsManager. It receives the listener registrations made here and
     * every forwarded request.
     */
    private final ActorRef delegate;
    /**
     * Actors that receive broadcast callbacks. It is a plain HashSet, read and changed from
     * handleMsg and from the handler methods it dispatches to, so it relies on the actor handling
     * one message at a time.
     */
    private final Set<ActorRef> listeners = new HashSet<>();

    /**
     * Runs when the actor is started from its Props. The checks mirror props, so a reflective
     * creation with null arguments also fails.
     */
    private AggRxAlertManagerActor(ActorRef aggRxHelperActor, ActorRef delegate, ActorId serverActorId) {
        if(delegate == null) {
            throw new IllegalArgumentException("delegate is null");
        }
        if (aggRxHelperActor == null) {
            throw new IllegalArgumentException("aggRxHelperActor is null");
        }
        if (serverActorId == null) {
            throw new IllegalArgumentException("actorId is null");
        }
        this.delegate = delegate;
        // Asks the helper actor to watch the server service named by serverActorId. handleMsg
        // reacts to that helper's ServiceAddedMsg and ServiceRemovedMsg notices.
        tell(aggRxHelperActor, new AggRxHelperActor.WatchServiceMsg(nextMsgId(), serverActorId));
        // Builds two proxies: the first turns AlertListener calls into messages to this actor, and
        // the second turns AlertsManager calls into messages to the delegate. Calling
        // addAlertListener on the second registers this actor with the delegate, so the delegate's
        // alerts come back as InvocationMsg and reach the broadcast branch of handleMsg.
        AlertListener alertListener = AsyncInvocationSender.create(getSelf(), AlertListener.class);
        AlertsManager alertsManager = AsyncInvocationSender.create(delegate, AlertsManager.class);
        alertsManager.addAlertListener(alertListener);
    }

    /**
     * Fails at the call site on a null argument, before Props.create stores the arguments for the
     * later reflective constructor call.
     */
    public static Props props(ActorRef aggRxHelperActor, ActorRef delegate, ActorId serverActorId) {
        if(delegate == null) {
            throw new IllegalArgumentException("delegate is null");
        }
        if (aggRxHelperActor == null) {
            throw new IllegalArgumentException("aggRxHelperActor is null");
        }
        if (serverActorId == null) {
            throw new IllegalArgumentException("actorId is null");
        }
        return Props.create(AggRxAlertManagerActor.class, aggRxHelperActor, delegate, serverActorId);
    }

    @Override
    protected boolean handleMsg(Object msg) throws Exception {
        if (msg instanceof AggRxHelperActor.ServiceAddedMsg) {
            AggRxHelperActor.ServiceAddedMsg serviceAddedMsg = (AggRxHelperActor.ServiceAddedMsg) msg;
            ActorRef listenerActor = serviceAddedMsg.getService();
            // The service actor is watched for reachability, so a later Unreachable for it removes
            // it from the set even without a ServiceRemovedMsg.
            watchReachable(listenerActor);
            listeners.add(listenerActor);
            return true;
        } else if (msg instanceof AggRxHelperActor.ServiceRemovedMsg) {
            AggRxHelperActor.ServiceRemovedMsg serviceRemovedMsg = (AggRxHelperActor.ServiceRemovedMsg) msg;
            ActorRef listenerActor = serviceRemovedMsg.getService();
            // The actor is removed but not unwatched, so a later Unreachable for it only repeats
            // the removal, which changes nothing in a set.
            listeners.remove(listenerActor);
            return true;
        } else if(msg instanceof Unreachable) {
            ActorRef listenerActor = ((Unreachable) msg).actorRef();
            listeners.remove(listenerActor);
            return true;
        } else if(msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;
            Method method = invocationMsg.getMethod();
            // Alert and options-record callbacks from the delegate are broadcast unchanged to every
            // listener. The delegate then gets an empty success without waiting for any listener
            // reply. Listeners form a set, so an actor added twice still gets one copy.
            if(method.getDeclaringClass().equals(AlertListener.class) || method.getDeclaringClass().equals(OptionsRecordListener.class)) {
                for (ActorRef listener : listeners) {
                    tell(listener, invocationMsg);
                }
                respond(new ResultMsg<>(nextMsgId(), invocationMsg.getMsgId(), Result.success(null)));
            } else {
                // Any method not declared by AlertListener or OptionsRecordListener is treated as
                // an AlertsManager call. invoke calls the matching method on a fresh handler built
                // from the sender and this message, and handleMsg ignores whatever that method
                // returns.
                AlertsManagerInvocationHandlers handler = new AlertsManagerInvocationHandlers(getSender(), invocationMsg);
                invocationMsg.getInvocation().invoke(handler);
            }
            return true;
        }
        return false;
    }

    /**
     * Built once per incoming invocation from getSender() and that message, so the sender and
     * invocationMsg its methods use always belong to the request being handled.
     */
    private class AlertsManagerInvocationHandlers extends AbstractInvocationHandlers implements AlertsManager {
        public AlertsManagerInvocationHandlers(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        @Override
        public void addTriggerConfigListener(TriggerConfigListener listener) {
        }

        public void removeTriggerConfigListener(TriggerConfigListener listener) {
        }

        public void addNotifierConfigListener(NotifierConfigListener listener){
        }

        public void removeNotifierConfigListener(NotifierConfigListener listener){
        }

        /**
         * The caller's listener argument is not passed on. Instead, the calling actor joins the
         * broadcast set and is watched for reachability. The delegate gets a proxy that sends
         * callbacks back to this actor, tagged with the caller's source id, so alerts return here
         * and are fanned out.
         */
        @Override
        public void addAlertListener(AlertListener listenerParam) {
            int msgId = nextMsgId();
            watchReachable(sender);
            listeners.add(sender);
            AlertListener listener = AsyncInvocationSender.create(getSelf(), AlertListener.class, invocationMsg.getSourceId());
            // The message is rebuilt with a new id and the proxy as its only argument, and it
            // keeps the original method and source id. It is sent with tell because its arguments
            // differ from the incoming message.
            tell(delegate, new InvocationMsg(msgId, invocationMsg.getMethod(), new Object[]{listener}, invocationMsg.getSourceId()));
        }

        /**
         * Mirrors addAlertListener. The calling actor is unwatched and leaves the broadcast set,
         * and the delegate is sent the removal with a new proxy carrying the same source id.
         */
        @Override
        public void removeAlertListener(AlertListener listenerParam) {
            int msgId = nextMsgId();
            unwatchReachable(sender);
            listeners.remove(sender);
            AlertListener listener = AsyncInvocationSender.create(getSelf(), AlertListener.class, invocationMsg.getSourceId());
            tell(delegate, new InvocationMsg(msgId, invocationMsg.getMethod(), new Object[]{listener}, invocationMsg.getSourceId()));
        }

        /**
         * Alert and options-record listeners share the one listeners set. An actor registered here
         * therefore also gets alert broadcasts, because the broadcast branch of handleMsg sends
         * both kinds of callback to every member.
         */
        @Override
        public void addOptionsRecordListener(OptionsRecordListener listenerParam) {
            int msgId = nextMsgId();
            watchReachable(sender);
            listeners.add(sender);
            OptionsRecordListener listener = AsyncInvocationSender.create(getSelf(), OptionsRecordListener.class, invocationMsg.getSourceId());
            tell(delegate, new InvocationMsg(msgId, invocationMsg.getMethod(), new Object[]{listener}, invocationMsg.getSourceId()));
        }

        /**
         * Takes the caller out of the shared set, so the caller also stops getting alert
         * broadcasts, even if it registered for alerts separately.
         */
        public void removeOptionsRecordListener(OptionsRecordListener listenerParam) {
            int msgId = nextMsgId();
            unwatchReachable(sender);
            listeners.remove(sender);
            OptionsRecordListener listener = AsyncInvocationSender.create(getSelf(), OptionsRecordListener.class, invocationMsg.getSourceId());
            tell(delegate, new InvocationMsg(msgId, invocationMsg.getMethod(), new Object[]{listener}, invocationMsg.getSourceId()));
        }

        /**
         * Query and setter calls are passed on unchanged with forward. handleMsg ignores the value
         * returned here, and the caller's answer depends on how the delegate handles the forwarded
         * message.
         */
        @Override
        public TriggerDescriptor getTriggerDescriptor(TriggerId triggerId) throws NoSuchObjectException {
            forward(delegate, invocationMsg);
            return null;
        }

        @Override
        public TriggerConfig getStaticTriggerConfig(TriggerId triggerId) throws NoSuchObjectException {
            forward(delegate, invocationMsg);
            return null;
        }

        @Override
        public void setStaticTriggerConfig(TriggerConfig triggerConfig) throws NoSuchObjectException {
            forward(delegate, invocationMsg);
        }

        @Override
        public void generateAlert(AlertData alertData) {
            forward(delegate, invocationMsg);
        }

        @Override
        public void updateOptionsRecords(List<DataRecord> optionsRecord) {
            forward(delegate, invocationMsg);
        }

        @Override
        public void generateUnfilteredAlert(AlertData alertData) {
            forward(delegate, invocationMsg);
        }

        /**
         * As with the other forwarding methods, handleMsg ignores the 0 returned here.
         */
        public long getIgnoreRepeatedAlertsInterval() {
            forward(delegate, invocationMsg);
            return 0;
        }

        @Override
        public void setIgnoreRepeatedAlertsInterval(long intervalMillis) {
            forward(delegate, invocationMsg);
        }

        public boolean isIgnoreRepeatedAlertsEnabled() {
            forward(delegate, invocationMsg);
            return false;
        }

        @Override
        public void setIgnoreRepeatedAlertsEnabled(boolean enabled) {
            forward(delegate, invocationMsg);
        }

        public boolean isSendAlertCleared() {
            forward(delegate, invocationMsg);
            return false;
        }

        @Override
        public void setSendAlertCleared(boolean sendAlertCleared) {
            forward(delegate, invocationMsg);
        }

        public boolean isNotifierEnabled() {
            forward(delegate, invocationMsg);
            return false;
        }

        public LoggingNotifierConfig getLoggingNotifierConfig() {
            forward(delegate, invocationMsg);
            return null;
        }

        @Override
        public void setLoggingNotifierConfig(LoggingNotifierConfig loggingNotifierConfig) {
            forward(delegate, invocationMsg);
        }

        @Override
        public InAppNotifierConfig getInAppNotifierConfig() {
            forward(delegate, invocationMsg);
            return null;
        }

        @Override
        public void setInAppNotifierConfig(InAppNotifierConfig inAppNotifierConfig) {
            forward(delegate, invocationMsg);
        }

        public EmailNotifierConfig getEmailNotifierConfig() {
            forward(delegate, invocationMsg);
            return null;
        }

        @Override
        public void setEmailNotifierConfig(EmailNotifierConfig emailNotifierConfig) {
            forward(delegate, invocationMsg);
        }

        public SyslogNotifierConfig getSyslogNotifierConfig() {
            forward(delegate, invocationMsg);
            return null;
        }

        @Override
        public void setSyslogNotifierConfig(SyslogNotifierConfig syslogNotifierConfig) {
            forward(delegate, invocationMsg);
        }

        @Override
        public List<ContextTriggerConfig> getContextTriggerConfigs() {
            forward(delegate, invocationMsg);
            return null;
        }

        @Override
        public void addContextTriggerConfig(ContextTriggerConfig triggerConfig) {
            forward(delegate, invocationMsg);
        }

        @Override
        public void removeContextTriggerConfig(ContextTriggerConfig triggerConfig) {
            forward(delegate, invocationMsg);
        }

        /**
         * Factory calls like this one are only forwarded too. No checker is built in this actor.
         */
        @Override
        public AlertsManagerImpl.AlertChecker createAlertChecker() {
            forward(delegate, invocationMsg);
            return null;
        }

        @Override
        public AlertsManagerImpl.CustomAlertChecker createCustomAlertChecker(SdfConfigManager sdfConfigManager,
                                                                             UserDefinedEntityProperties userDefinedEntityProperties,
                                                                             HistoricalDeviceInfoService historicalDeviceInfoService) {
            forward(delegate, invocationMsg);
            return null;
        }

        @Override
        public void updateConfig(AlertsManagerImpl.Config config) {
            forward(delegate, invocationMsg);
        }

        @Override
        public List<ContextTriggerId> getPotentialContextTriggerIds(TriggerId idString, TriggerContext context) {
            forward(delegate, invocationMsg);
            return null;
        }

        @Override
        public Map<Pair<ExporterId, Integer>, Pair<TriggerConfig, TriggerDescriptor>> getCollapsedEntityTriggerMap(TriggerId id, SdfConfigManager sdfConfigManager, UserDefinedEntityProperties entityProperties) {
            forward(delegate, invocationMsg);
            return null;
        }

        @Override
        public void setHierarchyMonitorModel(HierarchyMonitorModel hierarchyModel) {
            forward(delegate, invocationMsg);
        }

        @Override
        public Pair<Boolean, List<ExporterId>> getFilteredExporterIdsInfo(SdfConfigManager sdfConfigManager, UserDefinedEntityProperties entityProperties) {
            forward(delegate, invocationMsg);
            return null;
        }

        @Override
        public void setGroupService(GroupService groupService) {
            throw new UnsupportedOperationException("Not supported yet."); 
        }

    }
}
