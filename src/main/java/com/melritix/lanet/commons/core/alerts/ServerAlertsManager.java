/*
 * Declares the server side of alert configuration: config listener registration, trigger ids and
 * descriptors for all triggers, for one group or for given ids, static and context trigger
 * configs, repeated-alert and cleared-alert settings, and the per-channel notifier configs.
 * loadConfig and saveConfig move a whole AlertsManagerImpl.Config in one call.
 */
package com.melritix.lanet.commons.core.alerts;

import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.lanet.commons.core.alerts.notification.EmailNotifierConfig;
import com.melritix.lanet.commons.core.alerts.notification.InAppNotifierConfig;
import com.melritix.lanet.commons.core.alerts.notification.LoggingNotifierConfig;
import com.melritix.lanet.commons.core.alerts.notification.SyslogNotifierConfig;
import com.melritix.lanet.commons.core.alerts.trigger.ContextTriggerConfig;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerConfig;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerDescriptor;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerGroup;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerId;

import java.util.List;

public interface ServerAlertsManager {

    void addTriggerConfigListener(TriggerConfigListener triggerConfigController);
    void removeTriggerConfigListener(TriggerConfigListener triggerConfigController);
    void addNotifierConfigListener(NotifierConfigListener listener);
    void removeNotifierConfigListener(NotifierConfigListener listener);

    /**
     * The no-argument form declares no checked exception, while the TriggerGroup form declares
     * NoSuchObjectException for a group it cannot resolve.
     */
    List<TriggerId> getStaticTriggerIds();
    List<TriggerId> getStaticTriggerIds(TriggerGroup triggerGroup) throws NoSuchObjectException;

    List<TriggerDescriptor> getTriggerDescriptors();
    List<TriggerDescriptor> getTriggerDescriptors(TriggerGroup triggerGroup) throws NoSuchObjectException;
    /**
     * Takes several ids in one call and, like the single-id getter, declares
     * NoSuchObjectException.
     */
    List<TriggerDescriptor> getTriggerDescriptors(List<TriggerId> triggerIds) throws NoSuchObjectException;
    TriggerDescriptor getTriggerDescriptor(TriggerId triggerId) throws NoSuchObjectException;
    TriggerConfig getStaticTriggerConfig(TriggerId triggerId) throws NoSuchObjectException;
    void setStaticTriggerConfig(TriggerConfig triggerConfig) throws NoSuchObjectException;

    long getIgnoreRepeatedAlertsInterval();
    void setIgnoreRepeatedAlertsInterval(long ignoreRepeatedAlertsInterval);
    boolean isIgnoreRepeatedAlertsEnabled();
    void setIgnoreRepeatedAlertsEnabled(boolean ignoreRepeatedAlertsEnabled);
    boolean isSendAlertCleared();
    void setSendAlertCleared(boolean sendAlertCleared);
    boolean isNotifierEnabled();
    LoggingNotifierConfig getLoggingNotifierConfig();
    void setLoggingNotifierConfig(LoggingNotifierConfig loggingNotifierConfig);
    InAppNotifierConfig getInAppNotifierConfig();
    void setInAppNotifierConfig(InAppNotifierConfig inAppNotifierConfig);
    EmailNotifierConfig getEmailNotifierConfig();
    void setEmailNotifierConfig(EmailNotifierConfig emailNotifierConfig);
    SyslogNotifierConfig getSyslogNotifierConfig();
    void setSyslogNotifierConfig(SyslogNotifierConfig syslogNotifierConfig);

    List<ContextTriggerConfig> getContextTriggerConfigs();
    void addContextTriggerConfig(ContextTriggerConfig contextTriggerConfig);
    void removeContextTriggerConfig(ContextTriggerConfig contextTriggerConfig);

    /**
     * Only loading declares PropNodeStoreException; saveConfig declares no checked exception.
     */
    AlertsManagerImpl.Config loadConfig() throws PropNodeStoreException;
    void saveConfig(AlertsManagerImpl.Config config);
}
