/*
 * Fronts the alerts manager on the server side. It tracks the node services that a helper actor
 * reports, keeps the current alerts configuration, and fans calls out to every tracked service.
 * Alert-listener invocations go to a child event dispatcher, and all other invocations run against
 * an inner handler that implements the alerts manager interface. That handler answers reads from
 * the local configuration and updates it on writes. It replays writes and alert generation to each
 * active service and relays their results to the original caller.
 */
package com.melritix.lanet.server.core.alerts.actor;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.Terminated;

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
import com.melritix.lanet.commons.core.alerts.trigger.Triggers;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.akka.MsgProcessor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;
import com.melritix.lanet.server.akka.util.bridge.AsyncInvocationSender;
import com.melritix.lanet.server.akka.util.bridge.EventDispatcherActor;
import com.melritix.lanet.server.akka.util.bridge.Invocation;
import com.melritix.lanet.server.node.actor.AggTxHelperActor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public final class AggTxAlertManagerActor extends AbstractActor {

    /**
     * Services currently taken as up. The linked set ignores a duplicate add and keeps insertion
     * order, which is the order forwarded calls are sent in.
     */
    private Set<ActorRef> activeServices;
    private ActorRef serverConfig;
    /**
     * Current alerts configuration. It is sent whole to each newly added service, and on a change
     * it is reassigned from the value the Config setter returns. It is not null-checked in the
     * constructor, unlike the other arguments.
     */
    private AlertsManagerImpl.Config config;
    /**
     * Child actor that holds the registered alert listeners and receives alert-listener
     * invocations.
     */
    private ActorRef eventDispatcherActor;

    /**
     * Rejects a null helper actor, node id or config manager actor with IllegalArgumentException.
     * It then creates the dispatcher child and asks the helper actor to watch services for the
     * given node, which makes it report added and removed services here.
     */
    private AggTxAlertManagerActor(final ActorRef aggTxHelperActor, final ActorId nodeActorId, final ActorRef serverAlertConfigManagerActor, final AlertsManagerImpl.Config config) {
        if (aggTxHelperActor == null) {
            throw new IllegalArgumentException("aggTxHelperActor is null");
        }

        if (nodeActorId == null) {
            throw new IllegalArgumentException("nodeActorId is null");
        }

        if (serverAlertConfigManagerActor == null) {
            throw new IllegalArgumentException("serverAlertConfigManagerActor is null");
        }

        this.serverConfig = serverAlertConfigManagerActor;
        this.activeServices = new LinkedHashSet<>();
        this.config = config;
        this.eventDispatcherActor = getContext().actorOf(EventDispatcherActor.props(AlertListener.class, AlertsManager.class));
        tell(aggTxHelperActor, new AggTxHelperActor.WatchServiceMsg(nextMsgId(), nodeActorId));
    }

    /**
     * Akka creates the actor reflectively from these arguments, so their order must match the
     * private constructor's parameters.
     */
    public static Props props(final ActorRef aggTxHelperActor, final ActorId nodeActorId, final ActorRef serverAlertConfigManagerActor, final AlertsManagerImpl.Config config) {
        return Props.create(AggTxAlertManagerActor.class, aggTxHelperActor, nodeActorId, serverAlertConfigManagerActor, config);
    }

    @Override
    protected boolean handleMsg(final Object msg) {
        if (msg instanceof AggTxHelperActor.ServiceAddedMsg) {
            AggTxHelperActor.ServiceAddedMsg serviceAddMsg = (AggTxHelperActor.ServiceAddedMsg) msg;
            this.activeServices.add(serviceAddMsg.getService());
            // send initial config to service
            AlertsManager rxSender = AsyncInvocationSender.builder(serviceAddMsg.getService(), AlertsManager.class).setSender(getSelf()).setMessageId(nextMsgId()).build();
            rxSender.updateConfig(config);
            return true;

        } else if (msg instanceof AggTxHelperActor.ServiceRemovedMsg) {
            AggTxHelperActor.ServiceRemovedMsg serviceRemovedMsg = (AggTxHelperActor.ServiceRemovedMsg) msg;
            this.activeServices.remove(serviceRemovedMsg.getService());
            return true;

        } else if (msg instanceof Terminated) {
            // A terminated service is dropped the same way as a removed one; removing a ref that
            // is not in the set does nothing.
            ActorRef service = ((Terminated) msg).getActor();
            this.activeServices.remove(service);
            return true;

        } else if (msg instanceof InvocationMsg) {
            final InvocationMsg invocationMsg = (InvocationMsg) msg;
            Method method = invocationMsg.getMethod();

            // Only methods declared on AlertListener itself go to the dispatcher; every other
            // method runs through the handler below.
            if (method.getDeclaringClass().equals(AlertListener.class)) {
                // alert listener calls go through the event dispatcher
                if (this.eventDispatcherActor != null) {
                    tell(this.eventDispatcherActor, invocationMsg);
                }
            } else {
                // The caller is captured now because replies from forwarded calls arrive as later
                // messages, when getSender names the replying service instead.
                final ActorRef sender = getSender();
                final Invocation invocation = invocationMsg.getInvocation();
                // Randomly generated source id
                InvocationMsg invocationMsgWithSourceId = new InvocationMsg(invocationMsg.getMsgId(), invocation, UUID.randomUUID());
                AlertsManagerInvocationHandlers handler = new AlertsManagerInvocationHandlers(sender, invocationMsgWithSourceId);
                // Calls the matching AlertsManager method on the handler with the call's
                // arguments. Whatever that method returns is discarded here, since replies travel
                // as messages.
                invocation.invoke(handler);
            }
            return true;

        } else if (msg instanceof ResultMsg) {
            // A result message is sent back to the actor that delivered it.
            tell(getSender(), msg);
            return true;

        } else {
            return false;
        }
    }

    /**
     * Runs one incoming AlertsManager call against the stored caller and message. Most methods
     * either reply at once with respondWithSuccessResult or hand the call to forwardToAllNodes.
     */
    private class AlertsManagerInvocationHandlers extends AbstractInvocationHandlers implements AlertsManager {

        public AlertsManagerInvocationHandlers(final ActorRef sender, final InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        /**
         * Trigger and notifier config listener registrations are only acknowledged with a null
         * result; nothing is recorded.
         */
        @Override
        public void addTriggerConfigListener(final TriggerConfigListener listener) {
            respondWithSuccessResult(null);
        }

        public void removeTriggerConfigListener(final TriggerConfigListener listener) {
            respondWithSuccessResult(null);
        }

        public void addNotifierConfigListener(final NotifierConfigListener listener) {
            respondWithSuccessResult(null);
        }

        public void removeNotifierConfigListener(final NotifierConfigListener listener) {
            respondWithSuccessResult(null);
        }

        /**
         * Registration is passed on to the dispatcher, and the caller is acknowledged without
         * waiting for the dispatcher to handle it.
         */
        @Override
        public void addAlertListener(final AlertListener listener) {
            tell(eventDispatcherActor, new EventDispatcherActor.AddListenerMsg(nextMsgId(), listener));
            respondWithSuccessResult(null);
        }

        @Override
        public void removeAlertListener(final AlertListener listener) {
            tell(eventDispatcherActor, new EventDispatcherActor.RemoveListenerMsg(nextMsgId(), listener));
            respondWithSuccessResult(null);
        }

        /**
         * Options record listeners are likewise acknowledged and not kept.
         */
        @Override
        public void addOptionsRecordListener(final OptionsRecordListener listener) {
            respondWithSuccessResult(null);
        }

        public void removeOptionsRecordListener(final OptionsRecordListener listener) {
            respondWithSuccessResult(null);
        }

        /**
         * Getters put the answer in the reply message; the null they return is never read.
         */
        @Override
        public TriggerDescriptor getTriggerDescriptor(final TriggerId triggerId) throws NoSuchObjectException {
            respondWithSuccessResult(Triggers.getTrigger(triggerId));
            return null;
        }

        @Override
        public TriggerConfig getStaticTriggerConfig(final TriggerId triggerId) throws NoSuchObjectException {
            respondWithSuccessResult(config.getStaticTriggerConfigMap().get(triggerId));
            return null;
        }

        /**
         * An unknown trigger id throws before the config changes or anything is forwarded. An
         * equal config leaves the field untouched, but the call is still forwarded to every
         * service.
         */
        @Override
        public void setStaticTriggerConfig(final TriggerConfig triggerConfig) throws NoSuchObjectException {
            TriggerId triggerId = triggerConfig.getId();
            TriggerConfig oldTriggerConfig = config.getStaticTriggerConfigMap().get(triggerId);
            if (oldTriggerConfig == null) {
                throw new NoSuchObjectException("no such trigger id: " + triggerId);
            }
            if (!triggerConfig.equals(oldTriggerConfig)) {
                config = config.setTriggerConfig(triggerConfig);
            }
            forwardToAllNodes();
        }

        @Override
        public void generateAlert(final AlertData alertData) {
            forwardToAllNodes();
        }

        @Override
        public void updateOptionsRecords(final List<DataRecord> optionsRecord) {
            respondWithSuccessResult(null);
        }

        @Override
        public void generateUnfilteredAlert(final AlertData alertData) {
            forwardToAllNodes();
        }

        /**
         * For example, if the config holds 60000, the reply carries 60000 and the returned 0 is
         * ignored.
         */
        public long getIgnoreRepeatedAlertsInterval() {
            respondWithSuccessResult(config.getIgnoreRepeatedAlertsInterval());
            return 0;
        }

        @Override
        public void setIgnoreRepeatedAlertsInterval(final long intervalMillis) {
            // The config is replaced only when the value differs, yet forwarding happens either
            // way, so services receive the call even when nothing changed locally.
            if (config.getIgnoreRepeatedAlertsInterval() != intervalMillis) {
                config = config.setIgnoreRepeatedAlertsInterval(intervalMillis);
            }
            forwardToAllNodes();
        }

        public boolean isIgnoreRepeatedAlertsEnabled() {
            respondWithSuccessResult(config.isIgnoreRepeatedAlertsEnabled());
            return false;
        }

        @Override
        public void setIgnoreRepeatedAlertsEnabled(final boolean enabled) {
            if (config.isIgnoreRepeatedAlertsEnabled() != enabled) {
                config = config.setIgnoreRepeatedAlertsEnabled(enabled);
            }
            forwardToAllNodes();
        }

        public boolean isSendAlertCleared() {
            respondWithSuccessResult(config.isSendAlertCleared());
            return false;
        }

        @Override
        public void setSendAlertCleared(boolean sendAlertCleared) {
            if (config.isSendAlertCleared() != sendAlertCleared) {
                config = config.setSendAlertCleared(sendAlertCleared);
            }
            forwardToAllNodes();
        }

        public boolean isNotifierEnabled() {
            respondWithSuccessResult(config.isNotifierEnabled());
            return false;
        }

        public LoggingNotifierConfig getLoggingNotifierConfig() {
            respondWithSuccessResult(config.getLoggingNotifierConfig());
            return null;
        }

        @Override
        public void setLoggingNotifierConfig(final LoggingNotifierConfig loggingNotifierConfig) {
            // Objects.equals lets either the current or the new notifier config be null without a
            // NullPointerException; the same holds for the other notifier setters.
            if (!Objects.equals(config.getLoggingNotifierConfig(), loggingNotifierConfig)) {
                config = config.setLoggingNotifierConfig(loggingNotifierConfig);
            }
            forwardToAllNodes();
        }

        @Override
        public InAppNotifierConfig getInAppNotifierConfig() {
            respondWithSuccessResult(config.getInAppNotifierConfig());
            return null;
        }

        @Override
        public void setInAppNotifierConfig(final InAppNotifierConfig inAppNotifierConfig) {
            if (!Objects.equals(config.getInAppNotifierConfig(), inAppNotifierConfig)) {
                config = config.setInAppNotifierConfig(inAppNotifierConfig);
            }
            forwardToAllNodes();
        }

        public EmailNotifierConfig getEmailNotifierConfig() {
            respondWithSuccessResult(config.getEmailNotifierConfig());
            return null;
        }

        @Override
        public void setEmailNotifierConfig(final EmailNotifierConfig emailNotifierConfig) {
            if (!Objects.equals(config.getEmailNotifierConfig(), emailNotifierConfig)) {
                config = config.setEmailNotifierConfig(emailNotifierConfig);
            }
            forwardToAllNodes();
        }

        public SyslogNotifierConfig getSyslogNotifierConfig() {
            respondWithSuccessResult(config.getSyslogNotifierConfig());
            return null;
        }

        @Override
        public void setSyslogNotifierConfig(final SyslogNotifierConfig syslogNotifierConfig) {
            if (!Objects.equals(config.getSyslogNotifierConfig(), syslogNotifierConfig)) {
                config = config.setSyslogNotifierConfig(syslogNotifierConfig);
            }
            forwardToAllNodes();
        }

        @Override
        public List<ContextTriggerConfig> getContextTriggerConfigs() {
            // Copies the map values into a new list so the reply is a standalone list rather than
            // a view over the map.
            respondWithSuccessResult(new ArrayList<>(config.getContextTriggerConfigMap().values()));
            return null;
        }

        @Override
        public List<ContextTriggerId> getPotentialContextTriggerIds(final TriggerId idString, final TriggerContext context) {
            respondWithSuccessResult(config.getPotentialContextTriggerIds(idString, context));
            return null;
        }

        @Override
        public void addContextTriggerConfig(final ContextTriggerConfig triggerConfig) {
            // Added with no existence check, unlike removal below.
            config = config.addContextTriggerConfig(triggerConfig);
            forwardToAllNodes();
        }

        @Override
        public void removeContextTriggerConfig(final ContextTriggerConfig triggerConfig) {
            // The lookup compares against the map's values, not its keys, so the given config must
            // equal a stored entry in full.
            if (!config.getContextTriggerConfigMap().containsValue(triggerConfig)) {
                throw new NoSuchObjectException("cannot find triggerConfig in map");
            }
            config = config.removeContextTriggerConfig(triggerConfig);
            forwardToAllNodes();
        }

        /**
         * Checkers are not built here; the caller receives a null result.
         */
        @Override
        public AlertsManagerImpl.AlertChecker createAlertChecker() {
            respondWithSuccessResult(null);
            return null;
        }

        @Override
        public AlertsManagerImpl.CustomAlertChecker createCustomAlertChecker(final SdfConfigManager sdfConfigManager, final UserDefinedEntityProperties userDefinedEntityProperties, final HistoricalDeviceInfoService historicalDeviceInfoService) {
            respondWithSuccessResult(null);
            return null;
        }

        /**
         * Replaces the whole configuration with the given one and then replays the call to the
         * services.
         */
        @Override
        public void updateConfig(final AlertsManagerImpl.Config config) {
            AggTxAlertManagerActor.this.config = config;
            forwardToAllNodes();
        }

        /**
         * With no active services, the caller gets one null success reply at once. Otherwise each
         * service gets a copy of this call under a new message id, with a callback registered for
         * that id. For example, with two services, ids 41 and 42 go out and the caller receives
         * two replies, one per service as it answers or is found unreachable.
         */
        public void forwardToAllNodes() {
            if (activeServices.isEmpty()) {
                respondWithSuccessResult(null);
            } else {
                for (ActorRef service : activeServices) {
                    int nextMsgId = nextMsgId();
                    tell(service, InvocationMsg.copy(nextMsgId, invocationMsg));
                    onResponseOrUnreachable(nextMsgId, service, new MsgProcessor() {
                        @Override
                        public void process(final Object msg) throws Exception {
                            // An unreachable node is logged and answered with a null success, so
                            // the caller still gets a reply for that service.
                            if (msg instanceof Unreachable) {
                                logger.error("Node is no longer reachable");
                                respondWithSuccessResult(null);
                            } else {
                                ResultMsg<?> result = (ResultMsg<?>) msg;
                                // The service's result is rewrapped with createResultMsg before it
                                // goes to the caller captured when the handler was created.
                                result = createResultMsg(result.getResult());
                                tell(sender, result);
                            }
                        }
                    });
                }
            }
        }

        /**
         * Entity trigger maps are not computed here; the caller receives a null result.
         */
        @Override
        public Map<Pair<ExporterId, Integer>, Pair<TriggerConfig, TriggerDescriptor>> getCollapsedEntityTriggerMap(TriggerId id, final SdfConfigManager sdfConfigManager, UserDefinedEntityProperties entityProperties) {
            respondWithSuccessResult(null);
            return null;
        }

        /**
         * The hierarchy model is not stored; the call is only acknowledged.
         */
        @Override
        public void setHierarchyMonitorModel(final HierarchyMonitorModel hierarchyModel) {
            respondWithSuccessResult(null);
        }

        /**
         * Exporter filtering is not computed here; the caller receives a null result.
         */
        @Override
        public Pair<Boolean, List<ExporterId>> getFilteredExporterIdsInfo(final SdfConfigManager sdfConfigManager, final UserDefinedEntityProperties entityProperties) {
            respondWithSuccessResult(null);
            return null;
        }

        /**
         * Unlike the other methods, this one throws UnsupportedOperationException instead of
         * sending a reply.
         */
        @Override
        public void setGroupService(GroupService groupService) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }

}
