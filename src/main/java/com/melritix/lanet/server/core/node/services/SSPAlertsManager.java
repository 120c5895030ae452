/*
 * Keeps alert settings in two places at once. Each setter writes the value through
 * AlertsServerConfigManager and then applies it to the live AlertsManager, while most getters read
 * it back from the server config. Client listeners for notifier and trigger config changes are
 * held as client streams in one shared RecipientList. The constructor registers proxies built from
 * that list with the server config manager, so each config change event fans out to every stream
 * in the list. The listener add and remove methods only change the list's membership.
 */
package com.melritix.lanet.server.core.node.services;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.alerts.AlertsManagerService;
import com.melritix.lanet.commons.core.alerts.NotifierConfigListener;
import com.melritix.lanet.commons.core.alerts.TriggerConfigListener;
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
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender.RecipientList;
import com.melritix.lanet.commons.core.camel.clientstream.RecipientListCallback;
import com.melritix.lanet.commons.core.camel.clientstream.RecipientRemovedEvent;
import com.melritix.lanet.server.core.alerts.AlertsServerConfigManager;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This service stores alert configuration items (static and context trigger configs, notifier configs)
 * through the server config manager and applies changes to the alerts manager.
 */
public class SSPAlertsManager implements AlertsManagerService, RecipientListCallback {
    private static final Logger LOGGER = LogManager.getLogger();
    private final ClientStreamSender sender;
    /**
     * One recipient list serves both listener kinds. The NotifierConfigListener and
     * TriggerConfigListener proxies built from it share the same membership, so a stream added
     * through either add method is a recipient for calls on both proxies.
     */
    private final RecipientList listeners;
    private final AlertsServerConfigManager serverConfigManager;
    private AlertsManager alertsManager;

    /**
     * serverConfigManager gets no checkNull, but a null one fails with a NullPointerException on
     * its first use a few lines below, before the constructor returns.
     */
    public SSPAlertsManager(final AlertsServerConfigManager serverConfigManager, final AlertsManager alertsManager, final ClientStreamSender sender) {
        checkNull(alertsManager);
        checkNull(sender, "ClientStreamSender is null");
        
        this.sender = sender;
        this.alertsManager = alertsManager;
        // The list must exist before the two proxies below are built from it.
        this.listeners = this.sender.createRecipientList();
        this.serverConfigManager = serverConfigManager;
        // Registered once, for the lifetime of this object; later listeners join by being added to
        // the list, not by registering with the server config manager.
        this.serverConfigManager.addNotifierConfigListener(listeners.getBeanInvocationSender(NotifierConfigListener.class));
        this.serverConfigManager.addTriggerConfigListener(listeners.getBeanInvocationSender(TriggerConfigListener.class));
    }

    /**
     * Writes the server config first and then the alerts manager; if the first call throws, the
     * alerts manager keeps its old value.
     */
    public void setInAppNotifierConfig(final InAppNotifierConfig inAppNotifierConfig) {
        serverConfigManager.setInAppNotifierConfig(inAppNotifierConfig);
        alertsManager.setInAppNotifierConfig(inAppNotifierConfig);
    }

    /**
     * Unlike the other config getters here, this reads from the alerts manager, not the server
     * config, so it returns the value last applied there.
     */
    @Override
    public InAppNotifierConfig getInAppNotifierConfig() {
        LOGGER.debug("getting in app notifier config");
        return alertsManager.getInAppNotifierConfig();
    }

    @Override
    public List<TriggerDescriptor> getTriggerDescriptors() {
        return serverConfigManager.getTriggerDescriptors();
    }

    @Override
    public TriggerConfig getStaticTriggerConfig(final TriggerId triggerId) throws NoSuchObjectException {
        return serverConfigManager.getStaticTriggerConfig(triggerId);
    }
    
    @Override
    public List<TriggerId> getStaticTriggerIds(final TriggerGroup triggerGroup) throws NoSuchObjectException {
        return serverConfigManager.getStaticTriggerIds(triggerGroup);
    }

    /**
     * Passes straight to the alerts manager; nothing is stored in the server config.
     */
    public void generateUnfilteredAlert(final AlertData alertData) {
        alertsManager.generateUnfilteredAlert(alertData);
    }

    @Override
    public List<ContextTriggerConfig> getContextTriggerConfigs() {
        return serverConfigManager.getContextTriggerConfigs();
    }

    /**
     * If the server config rejects the trigger with NoSuchObjectException, the exception leaves
     * before the alerts manager is reached, so the alerts manager keeps its current trigger
     * config.
     */
    public void setStaticTriggerConfig(final TriggerConfig triggerConfig) throws NoSuchObjectException {
        // Store the static trigger config in the server config
        serverConfigManager.setStaticTriggerConfig(triggerConfig);

        // Set the static trigger config in the alerts manager
        alertsManager.setStaticTriggerConfig(triggerConfig);
    }

    @Override
    public boolean isIgnoreRepeatedAlertsEnabled() {
        return serverConfigManager.isIgnoreRepeatedAlertsEnabled();
    }

    @Override
    public long getIgnoreRepeatedAlertsInterval() {
        return serverConfigManager.getIgnoreRepeatedAlertsInterval();
    }

    @Override
    public boolean isSendAlertCleared() {
        return serverConfigManager.isSendAlertCleared();
    }

    @Override
    public boolean isNotifierEnabled() {
        return serverConfigManager.isNotifierEnabled();
    }

    /**
     * The interval is in milliseconds, as the parameter name states, and goes unchanged to both
     * targets; a zero or negative value is not checked here.
     */
    public void setIgnoreRepeatedAlertsInterval(final long intervalMillis) {
        // Set the value in the server config
        serverConfigManager.setIgnoreRepeatedAlertsInterval(intervalMillis);

        alertsManager.setIgnoreRepeatedAlertsInterval(intervalMillis);
    }

    public void setIgnoreRepeatedAlertsEnabled(final boolean enabled) {
        // Set the value in the server config
        serverConfigManager.setIgnoreRepeatedAlertsEnabled(enabled);

        alertsManager.setIgnoreRepeatedAlertsEnabled(enabled);
    }

    public void setSendAlertCleared(final boolean sendAlertCleared) {
        // Set the value in the server config
        serverConfigManager.setSendAlertCleared(sendAlertCleared);

        alertsManager.setSendAlertCleared(sendAlertCleared);
    }

    public void setLoggingNotifierConfig(final LoggingNotifierConfig loggingNotifierConfig) {
        // Set the config in the server config
        serverConfigManager.setLoggingNotifierConfig(loggingNotifierConfig);

        // Set the config in the alerts manager
        alertsManager.setLoggingNotifierConfig(loggingNotifierConfig);
    }

    public void setEmailNotifierConfig(final EmailNotifierConfig emailNotifierConfig) {
        // Store the config in the server config.
        serverConfigManager.setEmailNotifierConfig(emailNotifierConfig);

        // Set the config in the alerts manager
        alertsManager.setEmailNotifierConfig(emailNotifierConfig);
    }

    public void setSyslogNotifierConfig(final SyslogNotifierConfig syslogNotifierConfig) {
        // Store the config in the server config.
        serverConfigManager.setSyslogNotifierConfig(syslogNotifierConfig);

        // Set the config in the alerts manager
        alertsManager.setSyslogNotifierConfig(syslogNotifierConfig);
    }

    /**
     * Removal follows the same order as addContextTriggerConfig: the server config first, then the
     * alerts manager.
     */
    public void removeContextTriggerConfig(final ContextTriggerConfig triggerConfig) {
        // Remove the context trigger config from the server config
        serverConfigManager.removeContextTriggerConfig(triggerConfig);

        // Remove the context trigger config from the alerts manager
        alertsManager.removeContextTriggerConfig(triggerConfig);
    }

    public void addContextTriggerConfig(final ContextTriggerConfig triggerConfig) {
        // Store the context trigger config in the server config
        serverConfigManager.addContextTriggerConfig(triggerConfig);

        // Add the context trigger config to the alerts manager
        alertsManager.addContextTriggerConfig(triggerConfig);
    }

    /**
     * Read from the server config, which setLoggingNotifierConfig writes before it updates the
     * alerts manager.
     */
    @Override
    public LoggingNotifierConfig getLoggingNotifierConfig() {
        return serverConfigManager.getLoggingNotifierConfig();
    }

    @Override
    public EmailNotifierConfig getEmailNotifierConfig() {
        return serverConfigManager.getEmailNotifierConfig();
    }

    @Override
    public SyslogNotifierConfig getSyslogNotifierConfig() {
        return serverConfigManager.getSyslogNotifierConfig();
    }

    /**
     * The list holds the client stream id derived from the listener, not the listener itself.
     * removeNotifierConfigListener undoes this only if the same listener maps to the same id.
     */
    public void addNotifierConfigListener(final NotifierConfigListener listener) {
        checkNull(listener);

        listeners.addRecipient(sender.getClientStreamId(listener));

        // To keep track of when related listeners are removed
        listeners.addRecipientCallback(this);
        LOGGER.debug("addNotifierConfigListener");
    }

    /**
     * Same steps as addNotifierConfigListener on the same list, so the stream is added to the list
     * that also backs the notifier proxy.
     */
    @Override
    public void addTriggerConfigListener(final TriggerConfigListener listener) {
        checkNull(listener);

        listeners.addRecipient(sender.getClientStreamId(listener));

        // To keep track of when related listeners are removed
        listeners.addRecipientCallback(this);
        LOGGER.debug("addTriggerConfigListener");
    }

    /**
     * Takes the stream out of the shared list, so it stops receiving trigger config calls as well
     * as notifier ones.
     */
    public void removeNotifierConfigListener(final NotifierConfigListener listener) {
        checkNull(listener);

        listeners.removeRecipient(sender.getClientStreamId(listener));
    }

    @Override
    public void removeTriggerConfigListener(final TriggerConfigListener listener) {
        checkNull(listener);

        listeners.removeRecipient(sender.getClientStreamId(listener));
    }

    @Override
    public void recipientRemoved(final RecipientRemovedEvent event) {
        event.getRecipientList();
    }
}
