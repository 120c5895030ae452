/*
 * Declares a narrower alert management surface: notifier and trigger config listener registration,
 * trigger descriptors and static trigger configs, unfiltered alert generation, context trigger
 * configs, repeated-alert and cleared-alert settings, and the logging, in-app, email and syslog
 * notifier configs. Compared with AlertsManager it has no alert or options record listeners, no
 * filtered generateAlert and no checker factories, and it adds getStaticTriggerIds by
 * TriggerGroup.
 */
package com.melritix.lanet.commons.core.alerts;

import com.melritix.commons.ex.NoSuchObjectException;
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

import java.util.List;

public interface AlertsManagerService {

    void addNotifierConfigListener(NotifierConfigListener listener);

    void addTriggerConfigListener(TriggerConfigListener listener);

    void removeNotifierConfigListener(NotifierConfigListener listener);

    void removeTriggerConfigListener(TriggerConfigListener listener);

    void setInAppNotifierConfig(InAppNotifierConfig inAppNotifierConfig);

    InAppNotifierConfig getInAppNotifierConfig();

    List<TriggerDescriptor> getTriggerDescriptors();

    TriggerConfig getStaticTriggerConfig(TriggerId alertTriggerId) throws NoSuchObjectException;

    /**
     * Declares NoSuchObjectException, so callers must handle a trigger group that cannot be
     * resolved.
     */
    List<TriggerId> getStaticTriggerIds(TriggerGroup triggerGroup) throws NoSuchObjectException;

    void generateUnfilteredAlert(AlertData alertData);

    List<ContextTriggerConfig> getContextTriggerConfigs();

    void setStaticTriggerConfig(TriggerConfig triggerConfig) throws NoSuchObjectException;

    boolean isIgnoreRepeatedAlertsEnabled();

    long getIgnoreRepeatedAlertsInterval();

    boolean isSendAlertCleared();

    /**
     * The notifier flag can only be read; no matching setter is declared here.
     */
    boolean isNotifierEnabled();

    void setIgnoreRepeatedAlertsInterval(long ignoreRepeatedAlertsInterval);

    void setIgnoreRepeatedAlertsEnabled(boolean ignoreRepeatedAlertsEnabled);

    void setSendAlertCleared(boolean sendAlertCleared);

    void setLoggingNotifierConfig(LoggingNotifierConfig loggingNotifierConfig);

    void setEmailNotifierConfig(EmailNotifierConfig emailNotifierConfig);

    void setSyslogNotifierConfig(SyslogNotifierConfig syslogNotifierConfig);

    void removeContextTriggerConfig(ContextTriggerConfig contextTriggerConfig);

    void addContextTriggerConfig(ContextTriggerConfig contextTriggerConfig);

    LoggingNotifierConfig getLoggingNotifierConfig();

    EmailNotifierConfig getEmailNotifierConfig();

    SyslogNotifierConfig getSyslogNotifierConfig();
}
