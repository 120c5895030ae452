/*
 * Declares the full alert management contract: listener registration for trigger configs, notifier
 * configs, alerts and options records; lookup and update of static trigger configs and
 * descriptors; alert generation; repeated-alert and cleared-alert settings; the logging, in-app,
 * email and syslog notifier configs; context trigger configs; and checker creation. Several
 * methods take or return types nested in AlertsManagerImpl, so both implementations and callers
 * depend on that class. Each setting has a getter and setter pair, except isNotifierEnabled, which
 * can only be read here.
 */
package com.melritix.lanet.commons.core.alerts;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.ex.NoSuchObjectException;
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

import java.util.List;
import java.util.Map;

public interface AlertsManager {

    void addTriggerConfigListener(TriggerConfigListener triggerConfigController);

    void removeTriggerConfigListener(TriggerConfigListener triggerConfigController);

    void addNotifierConfigListener(NotifierConfigListener listener);

    void removeNotifierConfigListener(NotifierConfigListener listener);

    void addAlertListener(AlertListener alertListener);

    void removeAlertListener(AlertListener alertListener);

    void addOptionsRecordListener(OptionsRecordListener optionsRecordListener);

    void removeOptionsRecordListener(OptionsRecordListener optionsRecordListener);

    /**
     * getTriggerDescriptor, getStaticTriggerConfig and setStaticTriggerConfig all declare
     * NoSuchObjectException, so callers must handle a trigger id that has no entry.
     */
    TriggerDescriptor getTriggerDescriptor(TriggerId triggerId) throws NoSuchObjectException;

    TriggerConfig getStaticTriggerConfig(TriggerId triggerId) throws NoSuchObjectException;

    void setStaticTriggerConfig(TriggerConfig triggerConfig) throws NoSuchObjectException;

    /**
     * Takes one AlertData; generateUnfilteredAlert below has the same signature, so the caller
     * picks between the two paths.
     */
    void generateAlert(AlertData alertData);

    /**
     * Accepts a batch of DataRecord options records, the same element type that
     * OptionsRecordListener.dispatchOptionsRecords receives.
     */
    void updateOptionsRecords(List<DataRecord> records);

    void generateUnfilteredAlert(AlertData alertData);

    /**
     * The interval is a long whose unit this interface does not state; it is paired with the
     * enabled flag below.
     */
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

    /**
     * Returns context trigger ids for one TriggerId within the given TriggerContext.
     */
    List<ContextTriggerId> getPotentialContextTriggerIds(TriggerId alertTriggerId, TriggerContext context);

    /**
     * Each key pairs an ExporterId with an Integer and maps to the TriggerConfig and
     * TriggerDescriptor that apply to it; the config manager and entity properties are passed in
     * on each call.
     */
    Map<Pair<ExporterId, Integer>, Pair<TriggerConfig, TriggerDescriptor>> getCollapsedEntityTriggerMap(TriggerId alertTriggerId, SdfConfigManager sdfConfigManager, UserDefinedEntityProperties userDefinedEntityProperties);

    void addContextTriggerConfig(ContextTriggerConfig contextTriggerConfig);

    void removeContextTriggerConfig(ContextTriggerConfig contextTriggerConfig);

    /**
     * The plain checker takes no arguments, while the custom one needs the config manager, entity
     * properties and historical device info service when it is created.
     */
    AlertsManagerImpl.AlertChecker createAlertChecker();

    AlertsManagerImpl.CustomAlertChecker createCustomAlertChecker(SdfConfigManager sdfConfigManager, UserDefinedEntityProperties userDefinedEntityProperties, HistoricalDeviceInfoService service);

    /**
     * Takes a whole AlertsManagerImpl.Config, the same type that ServerAlertsManager loads and
     * saves.
     */
    void updateConfig(AlertsManagerImpl.Config config);

    void setHierarchyMonitorModel(HierarchyMonitorModel hierarchyMonitorModel);

    void setGroupService(GroupService groupService);

    /**
     * Get filtered exporter ids.
     *
     * @return true if at least one exporter filtered, false otherwise, list of the filtered exporter ids
     */
    Pair<Boolean, List<ExporterId>> getFilteredExporterIdsInfo(SdfConfigManager sdfConfigManager, UserDefinedEntityProperties userDefinedEntityProperties);

}
