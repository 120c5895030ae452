/*
 * Callback-style interface for configuring alerting. It registers listeners for notifier and
 * trigger configuration changes, and reads and writes the in-app, logging, email and syslog
 * notifier settings. It also looks up static triggers by id or group; adds, removes and lists
 * context triggers; tunes repeated-alert suppression; and injects alerts. Every method returns
 * void and passes its outcome to the trailing AsyncCallback, whose type argument is the result
 * type; Void means the callback carries no value.
 */
package com.melritix.lanet.commons.remote.service;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.commons.ex.NoSuchObjectException;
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

import java.util.List;

/**
 * Every method puts the AsyncCallback last, after any request arguments; the getters take only the
 * callback.
 */
public interface AlertsManagerServiceAsync {
    /**
     * Pairs with removeNotifierConfigListener, which takes the listener to unregister.
     */
    void addNotifierConfigListener(NotifierConfigListener listener, AsyncCallback<Void> callback);

    /*
     * Add contextual and static previously defined trigger condition listener
     */
    void addTriggerConfigListener(TriggerConfigListener listener, AsyncCallback<Void> callback);

    void removeNotifierConfigListener(NotifierConfigListener listener, AsyncCallback<Void> callback);

    void removeTriggerConfigListener(TriggerConfigListener listener, AsyncCallback<Void> callback);

    void setInAppNotifierConfig(InAppNotifierConfig inAppNotifierConfig, AsyncCallback<Void> callback);

    /**
     * Counterpart of setInAppNotifierConfig; the callback receives the InAppNotifierConfig.
     */
    void getInAppNotifierConfig(AsyncCallback<InAppNotifierConfig> callback);
    /*
     * Get all types of installed triggers (static and contextual) types
     */
    void getTriggerDescriptors(AsyncCallback<List<TriggerDescriptor>> callback);

    /**
     * Declares NoSuchObjectException on the call itself, as getStaticTriggerIds and
     * setStaticTriggerConfig also do; the callback receives the TriggerConfig for triggerId.
     */
    void getStaticTriggerConfig(TriggerId triggerId, AsyncCallback<TriggerConfig> callback) throws NoSuchObjectException;

    /**
     * The ids delivered here are the same type that getStaticTriggerConfig accepts as its key.
     */
    void getStaticTriggerIds(TriggerGroup triggerGroup, AsyncCallback<List<TriggerId>> callback) throws NoSuchObjectException;

    /**
     * Takes a whole AlertData rather than a trigger id; the callback carries no value.
     */
    void generateUnfilteredAlert(AlertData alert, AsyncCallback<Void> callback);

    /**
     * Lists ContextTriggerConfig objects, the same type that addContextTriggerConfig and
     * removeContextTriggerConfig take.
     */
    void getContextTriggerConfigs(AsyncCallback<List<ContextTriggerConfig>> callback);

    void setStaticTriggerConfig(TriggerConfig config, AsyncCallback<Void> callback) throws NoSuchObjectException;

    void isIgnoreRepeatedAlertsEnabled(AsyncCallback<Boolean> callback);

    /**
     * Delivers the interval as a Long, while setIgnoreRepeatedAlertsInterval takes a primitive
     * long.
     */
    void getIgnoreRepeatedAlertsInterval(AsyncCallback<Long> callback);

    void isSendAlertCleared(AsyncCallback<Boolean> callback);

    /**
     * Has no matching setter in this interface.
     */
    void isNotifierEnabled(AsyncCallback<Boolean> callback);

    void setIgnoreRepeatedAlertsInterval(long repeatedEventTimer, AsyncCallback<Void> callback);

    void setIgnoreRepeatedAlertsEnabled(boolean isEnabled, AsyncCallback<Void> callback);

    void setSendAlertCleared(boolean sendAlertCleared, AsyncCallback<Void> callback);

    void setLoggingNotifierConfig(LoggingNotifierConfig loggingNotifierConfig, AsyncCallback<Void> callback);

    void setEmailNotifierConfig(EmailNotifierConfig emailNotifierConfig, AsyncCallback<Void> callback);

    void setSyslogNotifierConfig(SyslogNotifierConfig syslogNotifierConfig, AsyncCallback<Void> callback);

    void removeContextTriggerConfig(ContextTriggerConfig contextTriggerConfig, AsyncCallback<Void> callback);

    void addContextTriggerConfig(ContextTriggerConfig contextTriggerConfig, AsyncCallback<Void> callback);

    void getLoggingNotifierConfig(AsyncCallback<LoggingNotifierConfig> callback);

    void getEmailNotifierConfig(AsyncCallback<EmailNotifierConfig> callback);

    void getSyslogNotifierConfig(AsyncCallback<SyslogNotifierConfig> callback);
}
