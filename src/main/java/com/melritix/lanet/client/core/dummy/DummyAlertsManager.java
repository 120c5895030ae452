/*
 * Provides an AlertsManager that stores nothing and does no work. Every setter, listener
 * registration and alert generation call discards its argument, so no later call can observe it.
 * Getters return fixed values: null for objects and lists, zero for the repeat interval and false
 * for booleans. Methods declared to throw NoSuchObjectException never throw it and return null
 * instead, so callers must handle null results rather than exceptions.
 */
package com.melritix.lanet.client.core.dummy;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.ex.NoSuchObjectException;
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

import java.util.List;
import java.util.Map;

/**
 * A dummy alerts manager that does nothing.
 */
public class DummyAlertsManager implements AlertsManager {
	/**
	 * Listeners are not kept, so no trigger config change is ever reported to them.
	 */
	@Override
	public void addTriggerConfigListener(TriggerConfigListener listener) {
	}

	public void removeTriggerConfigListener(TriggerConfigListener listener) {
	}

	public void addNotifierConfigListener(NotifierConfigListener listener) {
	}

	public void removeNotifierConfigListener(NotifierConfigListener listener) {
	}

	@Override
	public TriggerDescriptor getTriggerDescriptor(TriggerId triggerId) throws NoSuchObjectException {
		// Returns null for any id, including ids that do not exist, instead of throwing
		// NoSuchObjectException.
		return null;
	}

	@Override
	public TriggerConfig getStaticTriggerConfig(TriggerId triggerId) throws NoSuchObjectException {
		return null;
	}

	/**
	 * The config is dropped, so a following getStaticTriggerConfig still returns null.
	 */
	@Override
	public void setStaticTriggerConfig(TriggerConfig triggerConfig) throws NoSuchObjectException {
	}

	/**
	 * The alert data is discarded without filtering or notifying anyone; alert listeners are never
	 * called because none are stored.
	 */
	@Override
	public void generateAlert(AlertData alertData) {
	}

	@Override
	public void generateUnfilteredAlert(AlertData alertData) {
	}

	/**
	 * Zero, matching the disabled state reported by isIgnoreRepeatedAlertsEnabled;
	 * setIgnoreRepeatedAlertsInterval does not change it.
	 */
	public long getIgnoreRepeatedAlertsInterval() {
		return 0;
	}

	@Override
	public void setIgnoreRepeatedAlertsInterval(long intervalMillis) {
	}

	public boolean isIgnoreRepeatedAlertsEnabled() {
		return false;
	}

	@Override
	public void setIgnoreRepeatedAlertsEnabled(boolean enabled) {
	}

	public boolean isSendAlertCleared() {
		return false;
	}

	@Override
	public void setSendAlertCleared(boolean sendAlertCleared) {
	}

	/**
	 * False regardless of what the notifier config setters were given.
	 */
	public boolean isNotifierEnabled() {
		return false;
	}

	/**
	 * Null for each notifier config getter; callers that read a field of the result without a null
	 * check get a NullPointerException.
	 */
	public LoggingNotifierConfig getLoggingNotifierConfig() {
		return null;
	}

	@Override
	public void setLoggingNotifierConfig(LoggingNotifierConfig loggingNotifierConfig) {
	}

	@Override
	public InAppNotifierConfig getInAppNotifierConfig() {
		return null;
	}

	@Override
	public void setInAppNotifierConfig(InAppNotifierConfig inAppNotifierConfig) {
	}

	public EmailNotifierConfig getEmailNotifierConfig() {
		return null;
	}

	@Override
	public void setEmailNotifierConfig(EmailNotifierConfig emailNotifierConfig) {
	}

	public SyslogNotifierConfig getSyslogNotifierConfig() {
		return null;
	}

	@Override
	public void setSyslogNotifierConfig(SyslogNotifierConfig syslogNotifierConfig) {
	}

    @Override
    public List<ContextTriggerConfig> getContextTriggerConfigs() {
        // Returns null, not an empty list, so iterating the result directly fails.
        return null;
    }

    @Override
    public void addContextTriggerConfig(ContextTriggerConfig triggerConfig) {}

    @Override
    public void removeContextTriggerConfig(ContextTriggerConfig triggerConfig) {}

    @Override
	public void addAlertListener(AlertListener listener) {
	}

	@Override
	public void removeAlertListener(AlertListener listener) {
	}

	@Override
	public void addOptionsRecordListener(OptionsRecordListener listener) {
	}

	public void removeOptionsRecordListener(OptionsRecordListener listener) {
	}

	@Override
	public void updateOptionsRecords(List<DataRecord> optionsRecord) {
	}

	@Override
	public AlertsManagerImpl.AlertChecker createAlertChecker() {
		// No checker is created; the null must be handled by whoever runs the check.
		return null;
	}

	@Override
	public AlertsManagerImpl.CustomAlertChecker createCustomAlertChecker(SdfConfigManager sdfConfigManager, UserDefinedEntityProperties userDefinedEntityProperties, HistoricalDeviceInfoService historicalDeviceInfoService) {
		return null;
	}

	@Override
	public void updateConfig(AlertsManagerImpl.Config config) {
	}

    @Override
    public List<ContextTriggerId> getPotentialContextTriggerIds(TriggerId idString, TriggerContext context) {
        return null;
    }

    /**
     * Null rather than an empty map for any id and config.
     */
    @Override
    public Map<Pair<ExporterId, Integer>, Pair<TriggerConfig, TriggerDescriptor>> getCollapsedEntityTriggerMap(TriggerId id, SdfConfigManager sdfConfigManager, UserDefinedEntityProperties entityProperties) {
        return null;
    }

    /**
     * The model is ignored; nothing in this class reads hierarchy state.
     */
    @Override
    public void setHierarchyMonitorModel(HierarchyMonitorModel hierarchyModel) {

    }

    /**
     * Null, not a pair, so neither the Boolean flag nor the exporter list can be read from the
     * result.
     */
    @Override
    public Pair<Boolean, List<ExporterId>> getFilteredExporterIdsInfo(SdfConfigManager sdfConfigManager, UserDefinedEntityProperties entityProperties) {
        return null;
    }

    @Override
    public void setGroupService(GroupService groupService) {

    }
}
