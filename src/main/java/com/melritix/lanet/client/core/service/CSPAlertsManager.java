/*
 * Client-side alerts service that answers configuration queries by calling a blocking service
 * object and sends each change through an asynchronous proxy with a null callback, so setters
 * return at once and report no result. At construction it opens two client streams, one for
 * notifier-config events and one for trigger-config events, and registers each stream's token with
 * the server so those events are pushed back here. Pushed events reach private processor objects,
 * run asynchronously on the event dispatch thread, which fan them out to listeners kept in plain
 * lists on this object. It also holds a netflow controller mediator and system controller that are
 * set from outside.
 */
package com.melritix.lanet.client.core.service;

import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.lanet.client.core.netflow.controller.NFControllerMediator;
import com.melritix.lanet.client.core.netflow.controller.NFSystemController;
import com.melritix.lanet.client.ui.actions.ClientActions;
import com.melritix.lanet.commons.core.alerts.AlertListener;
import com.melritix.lanet.commons.core.alerts.AlertsManagerService;
import com.melritix.lanet.commons.core.alerts.NotifierConfigEvent;
import com.melritix.lanet.commons.core.alerts.NotifierConfigListener;
import com.melritix.lanet.commons.core.alerts.TriggerConfigEvent;
import com.melritix.lanet.commons.core.alerts.TriggerConfigListener;
import com.melritix.lanet.commons.core.alerts.alert.Alert;
import com.melritix.lanet.commons.core.alerts.alert.AlertData;
import com.melritix.lanet.commons.core.alerts.notification.EmailNotifierConfig;
import com.melritix.lanet.commons.core.alerts.notification.InAppNotifierConfig;
import com.melritix.lanet.commons.core.alerts.notification.LoggingNotifierConfig;
import com.melritix.lanet.commons.core.alerts.notification.SyslogNotifierConfig;
import com.melritix.lanet.commons.core.alerts.trigger.ContextTriggerConfig;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerConfig;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerDescriptor;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerGroup;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerId;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamReceiver;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.remote.service.AlertsManagerServiceAsync;

import java.util.ArrayList;
import java.util.List;

import org.apache.camel.CamelContext;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CSPAlertsManager implements AlertsManagerService {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Blocking proxy used by the configuration getters; each call waits for its answer, and
     * exceptions such as NoSuchObjectException reach the caller.
     */
    private final AlertsManagerService service;
    /**
     * Non-blocking proxy used for all writes and for both stream registrations; every call passes
     * null as its callback, so completion and failure are not reported back to this class.
     */
    private final AlertsManagerServiceAsync serviceAsync;

    private final ClientStreamListenerList<NotifierConfigListener> clientStreamNotifierConfigListenerList;
    /**
     * Stream whose token the server is given in the constructor; events sent on it reach the
     * wrapped NotifierConfigListenerProcessor.
     */
    private ClientStreamListenerList.ListenerStream<NotifierConfigListener> notifierConfigListenerStream;

    private final ClientStreamListenerList<TriggerConfigListener> clientStreamTriggerConfigListenerList;
    /**
     * Trigger-config counterpart of notifierConfigListenerStream, feeding the wrapped
     * TriggerConfigListenerProcessor.
     */
    private ClientStreamListenerList.ListenerStream<TriggerConfigListener> triggerConfigListenerStream;

    private final List<AlertListener> clientAlertListeners = new ArrayList<>();
    /**
     * Listener lists read by the processors when an event arrives; they are plain ArrayLists with
     * no locking, duplicates are kept so a listener added twice is called twice, and remove drops
     * only the first occurrence.
     */
    private final List<NotifierConfigListener> clientNotifierConfigListeners = new ArrayList<>();
    private final List<TriggerConfigListener> clientTriggerConfigListeners = new ArrayList<>();

    private NFControllerMediator nfControllerMediator;
    private NFSystemController nfSystemController;

    /**
     * Builds both event paths in the same four steps: create the processor, wrap it, create a
     * listener stream around the wrapped processor, then give the stream's token to the server;
     * registration must come last because the token comes from the stream.
     */
    public CSPAlertsManager(ClientActions clientActions, ClientPreferences preferences, AlertsManagerService service,
            AlertsManagerServiceAsync serviceAsync, ClientStreamReceiver receiver, CamelContext context) {
        this.service = service;
        this.serviceAsync = serviceAsync;
        NotifierConfigListener notifierConfigListenerProcessor = new NotifierConfigListenerProcessor();
        // The stream calls this wrapped proxy, not the bare processor, so server events are
        // handled asynchronously on the event dispatch thread rather than on the thread that
        // received them.
        notifierConfigListenerProcessor = ExecutorProxy.wrap(notifierConfigListenerProcessor).async().onEdt();
        this.clientStreamNotifierConfigListenerList = new ClientStreamListenerList<>(receiver, context,
                NotifierConfigListener.class);
        this.notifierConfigListenerStream = this.clientStreamNotifierConfigListenerList
                .createListenerStream(notifierConfigListenerProcessor);
        // Registration goes through the async proxy with a null callback, so the constructor
        // returns before the server confirms it and a failed registration is not surfaced here.
        this.serviceAsync.addNotifierConfigListener(this.notifierConfigListenerStream.getStreamToken(), null);

        TriggerConfigListener triggerConfigListenerProcessor = new TriggerConfigListenerProcessor();
        triggerConfigListenerProcessor = ExecutorProxy.wrap(triggerConfigListenerProcessor).async().onEdt();
        this.clientStreamTriggerConfigListenerList = new ClientStreamListenerList<>(receiver, context,
                TriggerConfigListener.class);
        this.triggerConfigListenerStream = this.clientStreamTriggerConfigListenerList
                .createListenerStream(triggerConfigListenerProcessor);
        // Same registration as for notifier events, using the trigger-config stream's token.
        this.serviceAsync.addTriggerConfigListener(this.triggerConfigListenerStream.getStreamToken(), null);
    }

    /**
     * Listeners added here only hear the events the processor forwards; see the
     * InAppNotifierConfig filter in NotifierConfigListenerProcessor.
     */
    public void addNotifierConfigListener(NotifierConfigListener listener) {
        this.clientNotifierConfigListeners.add(listener);
    }

    public void removeNotifierConfigListener(NotifierConfigListener listener) {
        this.clientNotifierConfigListeners.remove(listener);
    }

    @Override
    public void addTriggerConfigListener(TriggerConfigListener listener) {
        this.clientTriggerConfigListeners.add(listener);
    }

    @Override
    public void removeTriggerConfigListener(TriggerConfigListener listener) {
        this.clientTriggerConfigListeners.remove(listener);
    }

    /**
     * Nothing is cached in this class, so each getter call goes to service again and returns
     * whatever it reports at that moment.
     */
    @Override
    public LoggingNotifierConfig getLoggingNotifierConfig() {
        return this.service.getLoggingNotifierConfig();
    }

    @Override
    public EmailNotifierConfig getEmailNotifierConfig() {
        return this.service.getEmailNotifierConfig();
    }

    @Override
    public InAppNotifierConfig getInAppNotifierConfig() {
        return this.service.getInAppNotifierConfig();
    }

    @Override
    public List<TriggerDescriptor> getTriggerDescriptors() {
        return this.service.getTriggerDescriptors();
    }

    @Override
    public TriggerConfig getStaticTriggerConfig(TriggerId triggerId) throws NoSuchObjectException {
        return this.service.getStaticTriggerConfig(triggerId);
    }

    @Override
    public List<TriggerId> getStaticTriggerIds(TriggerGroup triggerGroup) throws NoSuchObjectException {
        return this.service.getStaticTriggerIds(triggerGroup);
    }

    @Override
    public List<ContextTriggerConfig> getContextTriggerConfigs() {
        return this.service.getContextTriggerConfigs();
    }

    @Override
    public boolean isIgnoreRepeatedAlertsEnabled() {
        return this.service.isIgnoreRepeatedAlertsEnabled();
    }

    @Override
    public long getIgnoreRepeatedAlertsInterval() {
        return this.service.getIgnoreRepeatedAlertsInterval();
    }

    @Override
    public boolean isSendAlertCleared() {
        return this.service.isSendAlertCleared();
    }

    @Override
    public boolean isNotifierEnabled() {
        return this.service.isNotifierEnabled();
    }

    /**
     * Fire-and-forget: the alert is sent with a null callback and the method returns before the
     * server handles it.
     */
    public void generateUnfilteredAlert(AlertData alertData) {
        this.serviceAsync.generateUnfilteredAlert(alertData, null);
    }

    /**
     * Sent asynchronously, so getStaticTriggerConfig called right afterwards may not yet reflect
     * the new value.
     */
    public void setStaticTriggerConfig(TriggerConfig triggerConfig) throws NoSuchObjectException {
        this.serviceAsync.setStaticTriggerConfig(triggerConfig, null);
    }

    public void setIgnoreRepeatedAlertsInterval(long intervalMillis) {
        this.serviceAsync.setIgnoreRepeatedAlertsInterval(intervalMillis, null);
    }

    public void setIgnoreRepeatedAlertsEnabled(boolean enabled) {
        this.serviceAsync.setIgnoreRepeatedAlertsEnabled(enabled, null);
    }

    public void setSendAlertCleared(boolean sendAlertCleared) {
        this.serviceAsync.setSendAlertCleared(sendAlertCleared, null);
    }

    public void setInAppNotifierConfig(InAppNotifierConfig inAppNotifierConfig) {
        this.serviceAsync.setInAppNotifierConfig(inAppNotifierConfig, null);
    }

    public void setLoggingNotifierConfig(LoggingNotifierConfig loggingNotifierConfig) {
        this.serviceAsync.setLoggingNotifierConfig(loggingNotifierConfig, null);
    }

    public void setEmailNotifierConfig(EmailNotifierConfig emailNotifierConfig) {
        this.serviceAsync.setEmailNotifierConfig(emailNotifierConfig, null);
    }

    public void setSyslogNotifierConfig(SyslogNotifierConfig syslogNotifierConfig) {
        this.serviceAsync.setSyslogNotifierConfig(syslogNotifierConfig, null);
    }

    @Override
    public SyslogNotifierConfig getSyslogNotifierConfig() {
        return this.service.getSyslogNotifierConfig();
    }

    /**
     * Both context-trigger edits are asynchronous; getContextTriggerConfigs may still return the
     * list from before the change for a short time.
     */
    public void removeContextTriggerConfig(ContextTriggerConfig triggerConfig) {
        this.serviceAsync.removeContextTriggerConfig(triggerConfig, null);
    }

    public void addContextTriggerConfig(ContextTriggerConfig triggerConfig) {
        this.serviceAsync.addContextTriggerConfig(triggerConfig, null);
    }

    private class AlertListenerProcessor implements AlertListener {
        @Override
        public void alertsDispatched(List<Alert> alerts) {
            for (AlertListener listener : CSPAlertsManager.this.clientAlertListeners) {
                listener.alertsDispatched(alerts);
            }
        }
    }

    /**
     * Entry point for notifier-config events pushed from the server, called through the async
     * event-dispatch-thread proxy built in the constructor.
     */
    private class NotifierConfigListenerProcessor implements NotifierConfigListener {
        @Override
        public void notifierConfigChanged(NotifierConfigEvent notifierConfigEvent) {
            // Only in-app notifier changes are forwarded; events for logging, email, syslog or any
            // other config, and events whose config is null, fail this test and are dropped, so
            // client listeners never see them.
            if ( notifierConfigEvent.getNotifierConfig() instanceof InAppNotifierConfig ) {
                LOGGER.debug("receieved notifierConfigChanged for the InAppNotifier");
                // Listeners run one after another on the same thread; an exception from one ends
                // the loop, so the listeners after it miss that event.
                for ( NotifierConfigListener listener : CSPAlertsManager.this.clientNotifierConfigListeners ) {
                    listener.notifierConfigChanged(notifierConfigEvent);
                }
            }
        }
    }

    /**
     * Forwards every trigger-config event unfiltered to the client listeners, in the order they
     * were added.
     */
    private class TriggerConfigListenerProcessor implements TriggerConfigListener {
        @Override
        public void triggerConfigEvent(TriggerConfigEvent event) {
            for (TriggerConfigListener listener : CSPAlertsManager.this.clientTriggerConfigListeners) {
                listener.triggerConfigEvent(event);
            }
        }
    }

    /**
     * The mediator and system controller are only stored and returned; nothing else in this class
     * reads them.
     */
    public void setNFControllerMediator(NFControllerMediator mediator) {
        this.nfControllerMediator = mediator;
    }

    public NFControllerMediator getNFControllerMediator() {
        return nfControllerMediator;
    }

    public NFSystemController getNfSystemController() {
        return nfSystemController;
    }

    public void setNfSystemController(NFSystemController nfSystemController) {
        this.nfSystemController = nfSystemController;
    }
}
