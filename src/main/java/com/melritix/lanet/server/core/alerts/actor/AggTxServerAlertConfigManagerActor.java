/*
 * An actor that relays alert-configuration calls to a delegate actor. Each incoming InvocationMsg
 * is replayed against an inner handler that implements ServerAlertsManager. Most handler methods
 * pass the original message, unchanged, to the delegate through forward. A ResultMsg is sent back
 * to whichever actor sent it. The only state shared between the actor and its handlers is the
 * delegate reference, which is fixed at construction.
 */
package com.melritix.lanet.server.core.alerts.actor;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.Terminated;

import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.lanet.commons.core.alerts.AlertsManagerImpl;
import com.melritix.lanet.commons.core.alerts.NotifierConfigListener;
import com.melritix.lanet.commons.core.alerts.ServerAlertsManager;
import com.melritix.lanet.commons.core.alerts.TriggerConfigListener;
import com.melritix.lanet.commons.core.alerts.notification.EmailNotifierConfig;
import com.melritix.lanet.commons.core.alerts.notification.InAppNotifierConfig;
import com.melritix.lanet.commons.core.alerts.notification.LoggingNotifierConfig;
import com.melritix.lanet.commons.core.alerts.notification.SyslogNotifierConfig;
import com.melritix.lanet.commons.core.alerts.trigger.ContextTriggerConfig;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerConfig;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerDescriptor;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerGroup;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerId;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;

import java.util.List;

/**
 * Relays alert-manager calls: it applies no configuration logic of its own and relies on the
 * delegate to do the work.
 */
public class AggTxServerAlertConfigManagerActor extends AbstractActor {

  /**
   * The actor that receives every forwarded invocation. It is set once in the constructor and is
   * never null.
   */
  private final ActorRef delegate;

  /**
   * Reached through Props.create, which passes the delegate to this constructor by reflection. The
   * null check here covers any path that does not go through props.
   */
  private AggTxServerAlertConfigManagerActor(ActorRef delegate) {
    if (delegate == null) {
      throw new IllegalArgumentException("actorId is null");
    }
    this.delegate = delegate;
  }

  /**
   * Checks for null before building Props, so a missing delegate fails at the caller rather than
   * during actor creation.
   */
  public static Props props(ActorRef delegate) {
    if (delegate == null) {
      throw new IllegalArgumentException("delegate is null");
    }
    return Props.create(AggTxServerAlertConfigManagerActor.class, delegate);
  }

  /**
   * Returns true for the three message types handled here. Returns false for any other type,
   * reporting that message as not handled.
   */
  @Override
  protected boolean handleMsg(Object msg) throws Exception {
    // A Terminated message is consumed with no further action, so it is never reported as
    // unhandled.
    if (msg instanceof Terminated) {
      ((Terminated) msg).getActor();
      return true;
    }

    if (msg instanceof InvocationMsg) {
      InvocationMsg invocationMsg = (InvocationMsg) msg;
      // A new handler is built for each message because getSender() changes with every message.
      // Capturing the sender and the message now lets the handler methods reach both.
      ServerAlertsManagerInvocationHandlers handler = new ServerAlertsManagerInvocationHandlers(getSender(), invocationMsg);
      // Runs the invocation against the handler, so the matching ServerAlertsManager method below
      // executes for this one message.
      invocationMsg.getInvocation().invoke(handler);
      return true;
    }

    // A result is sent straight back to the actor that sent the ResultMsg, using tell.
    if (msg instanceof ResultMsg) {
      tell(getSender(), msg);
      return true;
    }

    return false;
  }

  /**
   * Each forwarding method ignores its own parameters. The arguments already travel inside
   * invocationMsg, which is handed to the delegate unchanged.
   */
  private class ServerAlertsManagerInvocationHandlers extends AbstractInvocationHandlers implements ServerAlertsManager {

    public ServerAlertsManagerInvocationHandlers(ActorRef sender, InvocationMsg invocationMsg) {
      super(sender, invocationMsg);
    }

    @Override
    public void addTriggerConfigListener(TriggerConfigListener listener) {
      // Listener registration is not done locally. The listener only reaches the delegate inside
      // the forwarded message.
      forward(delegate, invocationMsg);
    }

    @Override
    public void removeTriggerConfigListener(TriggerConfigListener listener) {
      forward(delegate, invocationMsg);
    }

    @Override
    public void addNotifierConfigListener(NotifierConfigListener listener) {
      forward(delegate, invocationMsg);
    }

    @Override
    public void removeNotifierConfigListener(NotifierConfigListener listener) {
      forward(delegate, invocationMsg);
    }

    /**
     * Returns null without computing anything, because the query itself is carried out by the
     * delegate that receives the forwarded message.
     */
    @Override
    public List<TriggerId> getStaticTriggerIds() {
      forward(delegate, invocationMsg);
      return null;
    }

    @Override
    public List<TriggerId> getStaticTriggerIds(TriggerGroup triggerGroup) throws NoSuchObjectException {
      // The NoSuchObjectException declared here is never thrown by this body, since it only
      // forwards.
      forward(delegate, invocationMsg);
      return null;
    }

    @Override
    public List<TriggerDescriptor> getTriggerDescriptors() {
      forward(delegate, invocationMsg);
      return null;
    }

    @Override
    public List<TriggerDescriptor> getTriggerDescriptors(TriggerGroup triggerGroup) throws NoSuchObjectException {
      forward(delegate, invocationMsg);
      return null;
    }

    @Override
    public List<TriggerDescriptor> getTriggerDescriptors(List<TriggerId> triggerIds) throws NoSuchObjectException {
      // The list of ids is not read here; it reaches the delegate as part of the forwarded
      // invocation.
      forward(delegate, invocationMsg);
      return null;
    }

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
      // The setter changes no local state; the new trigger config is applied only where the
      // delegate handles the message.
      forward(delegate, invocationMsg);
    }

    @Override
    public long getIgnoreRepeatedAlertsInterval() {
      forward(delegate, invocationMsg);
      // Returns zero as a placeholder, because the interval value is not held by this actor.
      return 0;
    }

    @Override
    public void setIgnoreRepeatedAlertsInterval(long intervalMillis) {
      forward(delegate, invocationMsg);
    }

    @Override
    public boolean isIgnoreRepeatedAlertsEnabled() {
      forward(delegate, invocationMsg);
      // Returns false as a placeholder. The real flag value is not known to this actor.
      return false;
    }

    @Override
    public void setIgnoreRepeatedAlertsEnabled(boolean enabled) {
      forward(delegate, invocationMsg);
    }

    @Override
    public boolean isSendAlertCleared() {
      forward(delegate, invocationMsg);
      return false;
    }

    @Override
    public void setSendAlertCleared(boolean sendAlertCleared) {
      forward(delegate, invocationMsg);
    }

    @Override
    public boolean isNotifierEnabled() {
      forward(delegate, invocationMsg);
      // Like the other boolean getters, this returns false while the question is passed on to the
      // delegate.
      return false;
    }

    @Override
    public AlertsManagerImpl.Config loadConfig() throws PropNodeStoreException {
      return null;
    }

    @Override
    public void saveConfig(AlertsManagerImpl.Config config) {
    }

    @Override
    public LoggingNotifierConfig getLoggingNotifierConfig() {
      // Returns null for the notifier config, because the config is obtained only by the delegate.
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

    @Override
    public EmailNotifierConfig getEmailNotifierConfig() {
      forward(delegate, invocationMsg);
      return null;
    }

    @Override
    public void setEmailNotifierConfig(EmailNotifierConfig emailNotifierConfig) {
      forward(delegate, invocationMsg);
    }

    @Override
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
      // Context trigger queries and changes follow the same pattern as the other methods: the
      // message is forwarded and a placeholder is returned.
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

  }

}
