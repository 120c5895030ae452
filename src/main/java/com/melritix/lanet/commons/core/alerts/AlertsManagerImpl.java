/*
 * Keeps the alert configuration and the per-identity alert history, and turns incoming alert data
 * into batched alert events for listeners. Callers pass AlertData to generateAlert, which queues a
 * task; under stateLock the task resolves the trigger's descriptor and config, then checks the
 * threshold, UP_DOWN or UP history maps to drop repeats or emit clearing alerts, and adds what
 * survives to pendingAlerts, which a delayed task hands to alert listeners as one list.
 * Configuration lives in an immutable Config snapshot held in a volatile field. Each change builds
 * a new snapshot under stateLock, queues a full write to the PropNodeStore and, for trigger and
 * notifier changes, fires listener events. Public entry points wrap their work in
 * shutdownSynchronizer acquire and release, and throw IllegalStateException once the manager is
 * closed.
 */
package com.melritix.lanet.commons.core.alerts;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.concurrent.SkipToLastSerialExecutor;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.functor.ComparisonFunction;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeOp;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.alerts.alert.Alert;
import com.melritix.lanet.commons.core.alerts.alert.AlertData;
import com.melritix.lanet.commons.core.alerts.alert.AlertDirection;
import com.melritix.lanet.commons.core.alerts.alert.InvalidAlertException;
import com.melritix.lanet.commons.core.alerts.notification.EmailNotifierConfig;
import com.melritix.lanet.commons.core.alerts.notification.InAppNotifierConfig;
import com.melritix.lanet.commons.core.alerts.notification.LoggingNotifierConfig;
import com.melritix.lanet.commons.core.alerts.notification.NotifierConfig;
import com.melritix.lanet.commons.core.alerts.notification.SyslogNotifierConfig;
import com.melritix.lanet.commons.core.alerts.trigger.ContextTriggerConfig;
import com.melritix.lanet.commons.core.alerts.trigger.ContextTriggerId;
import com.melritix.lanet.commons.core.alerts.trigger.DeviceInterfaceDirectionTriggerContext;
import com.melritix.lanet.commons.core.alerts.trigger.FlowTriggerContext;
import com.melritix.lanet.commons.core.alerts.trigger.InterfaceDirectionTriggerContext;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerConfig;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerConfigImpl;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerContext;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerDescriptor;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerGroup;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerId;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerIdImpl;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerOption;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerOptions;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerOptionsConfig;
import com.melritix.lanet.commons.core.alerts.trigger.Triggers;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntity;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntry;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.flexsearch.filter.InvalidFlexExpressionException;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.time.FastSystemTimeStampGenerator;
import com.melritix.lanet.commons.core.time.TimeStampGenerator;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.syslog.SyslogFacility;
import com.melritix.lanet.commons.syslog.SyslogProtocol;
import com.melritix.lanet.commons.syslog.SyslogSeverity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.Immutable;

import org.apache.commons.collections15.Factory;
import org.apache.commons.collections15.map.LazyMap;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implements AlertsManager over a PropNodeStore. Getters read the volatile config snapshot without
 * locking. Config changes and every read or update of the alert history maps run while holding
 * stateLock, so a generation task never sees history half-cleared by a setter.
 */
public class AlertsManagerImpl implements AlertsManager {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Catalogue of every trigger descriptor from Triggers, built once at class load and shared by
     * all instances. Descriptor lookups by id, default configs for missing triggers, and the
     * trigger group lists all come from here.
     */
    private static final StaticConfig STATIC_CONFIG = new StaticConfig();
    /**
     * Base trigger ids of the five NETFLOW groups, in group order, filled by the static block;
     * getFilteredExporterIdsInfo walks this list to find enabled flow triggers and their filtered
     * exporters.
     */
    private static final List<TriggerId> STATIC_CONFIG_FLOW_TRIGGER_IDS = new ArrayList<>();

    //------------------------------------------------------------------------
    // The maximum delay for alert dispatch in milliseconds.
    //------------------------------------------------------------------------
    private static final long ALERT_DISPATCH_INTERVAL_MILLIS = 1000L;

    //------------------------------------------------------------------------
    // Default config values.
    //------------------------------------------------------------------------
    private static final boolean DEFAULT_SEND_INAPP_NOTIFICATIONS = false;
    /**
     * readConfig uses these defaults when the store has no alerts node; sendAlertCleared also
     * falls back to its default when only that property is missing.
     */
    private static final boolean DEFAULT_SEND_ALERT_CLEARED = false;
    private static final boolean DEFAULT_IGNORE_REPEATED_ALERTS_ENABLED = true;
    /**
     * Five minutes: 5 * 60 * 1000 = 300,000 ms, the starting repeat-suppression window that
     * isRepeated and the UP expiry pass use.
     */
    private static final long DEFAULT_IGNORE_REPEATED_ALERTS_INTERVAL = 5 * 60 * 1000L;
    /**
     * Kept as an enum name string because readConfig passes either the stored name or this default
     * through SyslogSeverity.valueOf, and cleanUpTriggerConfigs does the same for the configs it
     * creates.
     */
    private static final String DEFAULT_SYSLOG_SEVERITY = SyslogSeverity.WARNING.name();

    //------------------------------------------------------------------------
    // The minimum interval between alert expiration checks in milliseconds.
    //------------------------------------------------------------------------
    private static final long EXPIRE_LAST_ALERT_INTERVAL_MILLIS = 5 * 60 * 1000L;

    //------------------------------------------------------------------------
    // The threshold (in identities) above which we emit a warning.
    //------------------------------------------------------------------------
    private static final int EXCESSIVE_IDENTITY_WARNING_THRESHOLD = 9000;

    //------------------------------------------------------------------------
    // The frequency with which for any given trigger we warn that we're
    // retaining an excessive number of alert identities.
    //------------------------------------------------------------------------
    private static final long EXCESSIVE_IDENTITY_WARNING_INTERVAL_MILLIS = 5 * 60 * 1000L;

    /**
     * Monitor for replacing config and for the three history maps, pendingAlerts,
     * dispatchScheduled, expiredLastAlertTimeMap and excessiveIdentitiesLastWarnedMap. Code that
     * only reads the volatile config field skips it and gets a whole immutable snapshot.
     */
    private final Object stateLock = new Object();

    //------------------------------------------------------------------------
    // The current configuration, replaced on each modification.
    //------------------------------------------------------------------------
    @GuardedBy("stateLock")
    private volatile Config config;

    //------------------------------------------------------------------------
    // A map from trigger ids to alert identities for UP/DOWN alerts, to the
    // time at which alert was last dispatched.  This is used to ensure that
    // we don't repeat UP or DOWN alerts.
    //------------------------------------------------------------------------
    @GuardedBy("stateLock")
    private final Map<TriggerId, Map<Alert.Identity, Long>> lastUpDownAlertMap = LazyMap.decorate(new HashMap<TriggerId, Map<Alert.Identity, Long>>(), (Factory<Map<Alert.Identity, Long>>) () -> new HashMap<>());

    /**
     * History for UP triggers: for each trigger id, the time each identity last had a positive
     * alert dispatched. No clearing alert removes these entries, so generateAlert prunes them by
     * age, and setIgnoreRepeatedAlertsEnabled clears the whole map when suppression is switched
     * off. As with the other two history maps, the outer LazyMap creates and stores an empty inner
     * map on the first get for a trigger id. The inner map here is a plain HashMap, so get on an
     * unseen identity returns null.
     */
    @GuardedBy("stateLock")
    private final Map<TriggerId, Map<Alert.Identity, Long>> lastUpAlertMap = LazyMap.decorate(new HashMap<TriggerId, Map<Alert.Identity, Long>>(), (Factory<Map<Alert.Identity, Long>>) () -> new HashMap<>());
    //------------------------------------------------------------------------
    // A map from trigger ids to alert identities for threshold alerts, to
    // the last known value for that given trigger id for that alert.  This is
    // used to assist with threshold resets and to identify repeat positive
    // alerts.
    //------------------------------------------------------------------------
    @GuardedBy("stateLock")
    private final Map<TriggerId, Map<Alert.Identity, LastAlertInfo>> lastThresholdAlertMap = LazyMap.decorate(new HashMap<TriggerId, Map<Alert.Identity, LastAlertInfo>>(), (Factory<Map<Alert.Identity, LastAlertInfo>>) () -> LazyMap.decorate(new HashMap<Alert.Identity, LastAlertInfo>(), (Factory<LastAlertInfo>) () -> new LastAlertInfo()));

    //------------------------------------------------------------------------
    // A map from trigger id to the time at which we last warned about an
    // excessive number of identities.
    //------------------------------------------------------------------------
    private final Map<TriggerId, Long> excessiveIdentitiesLastWarnedMap = new HashMap<>();

    /**
     * Store read once by the constructor and rewritten by each queued write task and by the
     * constructor's logging-notifier reset.
     */
    private final PropNodeStore configStore;

    /**
     * Runs the makeWriteConfigTask jobs, so config setters do not write to the store on the
     * caller's thread. Each job writes a complete snapshot, so even if only the newest queued job
     * ran, every earlier change would still be written. close drains it with shutdownAndWait.
     */
    private final SerialExecutor configWriteExecutor = new SkipToLastSerialExecutor("AlertsManagerImpl.ConfigWriterTask");

    /**
     * Runs each alert-generation task queued by the private generateAlert, and the batch-flush
     * task that dispatchAlert schedules. Both kinds of task then take stateLock before they touch
     * shared state.
     */
    private final SerialExecutor generateAlertsExecutor = new SerializingExecutor("AlertsManagerImpl.GenerateAlertsTask");


    /**
     * True from the moment dispatchAlert schedules a flush until that flush runs. Within this
     * class both the set and the reset happen under stateLock, so at most one flush is outstanding
     * and later alerts join the pending batch.
     */
    private boolean dispatchScheduled;
    /**
     * Alerts accepted since the last flush, in dispatch order. The flush copies and clears it in
     * one step under stateLock, so an alert lands in exactly one batch.
     */
    private final List<Alert> pendingAlerts = new ArrayList<>();

    //------------------------------------------------------------------------
    // A map from trigger id to the last time at which we expired last alert
    // times for that trigger, so that we don't do this too often.
    //------------------------------------------------------------------------
    private final Map<TriggerId, Long> expiredLastAlertTimeMap = new HashMap<>();

    /**
     * All four dispatchers are built over SerialExecutors.EVENT_DISPATCH_EXECUTOR and fire through
     * getDispatchingProxy(). This one carries TriggerConfigEvent instances whose flag comes from
     * isUnique, or true for static and startup events.
     */
    private final EventDispatcher<TriggerConfigListener> triggerConfigEventDispatcher = EventDispatcher.makeDispatcher(TriggerConfigListener.class, SerialExecutors.EVENT_DISPATCH_EXECUTOR);

    /**
     * Carries one NotifierConfigEvent per changed notifier from the logging, in-app, email and
     * syslog setters.
     */
    private final EventDispatcher<NotifierConfigListener> notifierConfigEventDispatcher = EventDispatcher.makeDispatcher(NotifierConfigListener.class, SerialExecutors.EVENT_DISPATCH_EXECUTOR);

    /**
     * Receives each flushed batch of alerts as one list through alertsDispatched.
     */
    private final EventDispatcher<AlertListener> alertEventDispatcher = EventDispatcher.makeDispatcher(AlertListener.class, SerialExecutors.EVENT_DISPATCH_EXECUTOR);

    //------------------------------------------------------------------------
    // FLow dispatch additional event dispatcher
    //------------------------------------------------------------------------
    private final EventDispatcher<OptionsRecordListener> optionsRecordEventDispatcher = EventDispatcher.makeDispatcher(OptionsRecordListener.class, SerialExecutors.EVENT_DISPATCH_EXECUTOR);

    /**
     * Gate between public calls and close. Each public entry point acquires it and releases it in
     * finally. When acquire fails, the method throws IllegalStateException.
     */
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

    /**
     * Source of alert times and of the bookkeeping times in the history maps. All interval checks
     * add the millisecond constants above to its values.
     */
    private final TimeStampGenerator timeStamper = new FastSystemTimeStampGenerator();

    /**
     * Set after construction. Until then getCollapsedEntityTriggerMap returns an empty map.
     */
    private HierarchyMonitorModel hierarchyModel;

    /**
     * Handed to every FlexFilterEvaluator built here. It is null until setGroupService is called.
     */
    private GroupService groupService;

    static {
        // Each of these five groups needs at least one descriptor in Triggers, since
        // getTriggerGroupMap has no entry for an empty group and addAll of the resulting null
        // would throw during class initialization.
        STATIC_CONFIG_FLOW_TRIGGER_IDS.addAll(STATIC_CONFIG.getTriggerGroupMap().get(TriggerGroup.NETFLOW));
        STATIC_CONFIG_FLOW_TRIGGER_IDS.addAll(STATIC_CONFIG.getTriggerGroupMap().get(TriggerGroup.NETFLOW_AVC));
        STATIC_CONFIG_FLOW_TRIGGER_IDS.addAll(STATIC_CONFIG.getTriggerGroupMap().get(TriggerGroup.NETFLOW_NSEL));
        STATIC_CONFIG_FLOW_TRIGGER_IDS.addAll(STATIC_CONFIG.getTriggerGroupMap().get(TriggerGroup.NETFLOW_PERFMON));
        STATIC_CONFIG_FLOW_TRIGGER_IDS.addAll(STATIC_CONFIG.getTriggerGroupMap().get(TriggerGroup.NETFLOW_PFR));
    }

    /**
     * Same as the test-mode constructor with testMode false, so a logging notifier left enabled in
     * the store is switched off and written back at startup.
     */
    public AlertsManagerImpl(PropNodeStore configStore) throws PropNodeStoreException {
        this(configStore, false);
    }

    /**
     * Reads the stored config on the calling thread, so a store failure comes out of the
     * constructor as PropNodeStoreException rather than being logged.
     */
    public AlertsManagerImpl(PropNodeStore configStore, boolean testMode) throws PropNodeStoreException {
        if (configStore == null)
            throw new IllegalArgumentException("configStore is null");
        this.configStore = configStore;
        this.config = readConfig();

        // Disable the logging notifier at startup
        LoggingNotifierConfig loggingConfig = config.getLoggingNotifierConfig();
        // Outside test mode the logging notifier starts disabled on every run. The change is
        // written at once with writeConfig on this thread, not through the write executor, and no
        // notifier event is fired.
        if (!testMode && loggingConfig.isEnabled()) {
            loggingConfig = loggingConfig.setEnabled(false);
            this.config = config.setLoggingNotifierConfig(loggingConfig);
            writeConfig(config);
        }
    }

    @Override
    public void setHierarchyMonitorModel(HierarchyMonitorModel hierarchyModel) {
        // Besides storing the model, this replays every static and context trigger config to
        // trigger-config listeners as an event flagged true, so listeners registered before this
        // call learn the startup state. Listeners added later do not get this replay.
        this.hierarchyModel = hierarchyModel;
        // startup the state of all configs
        List<TriggerConfig> allConfigs = new ArrayList<>();
        allConfigs.addAll(this.config.getStaticTriggerConfigMap().values());
        allConfigs.addAll(this.config.getContextTriggerConfigMap().values());
        // The loop variable shadows the config field; here it is each TriggerConfig in turn.
        for (TriggerConfig config : allConfigs) {
            triggerConfigEventDispatcher.getDispatchingProxy().triggerConfigEvent(new TriggerConfigEvent(config, true));
        }
    }

    @Override
    public void setGroupService(GroupService groupService) {
        this.groupService = groupService;
    }

    /**
     * Runs its body only when shutdown() returns true. It closes the four event dispatchers, then
     * lets queued config writes finish with shutdownAndWait so the last snapshot reaches the
     * store, and finally waits on the synchronizer.
     */
    public void close() {
        if (shutdownSynchronizer.shutdown()) {
            triggerConfigEventDispatcher.close();
            notifierConfigEventDispatcher.close();
            alertEventDispatcher.close();
            optionsRecordEventDispatcher.close();
            configWriteExecutor.shutdownAndWait();
            shutdownSynchronizer.waitForShutdown();
        }
    }

    /**
     * A null listener is rejected before the closed check. After close, acquire fails and the call
     * throws IllegalStateException. The finally releases only what was acquired, because the try
     * starts after a successful acquire.
     */
    @Override
    public void addTriggerConfigListener(TriggerConfigListener listener) {
        if (listener == null)
            throw new IllegalArgumentException("listener is null");
        if (!shutdownSynchronizer.acquire())
            throw new IllegalStateException("alerts manager is closed");
        try {
            triggerConfigEventDispatcher.addListener(listener);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void removeTriggerConfigListener(TriggerConfigListener listener) {
        if (listener == null)
            throw new IllegalArgumentException("listener is null");
        if (!shutdownSynchronizer.acquire())
            throw new IllegalStateException("alerts manager is closed");
        try {
            triggerConfigEventDispatcher.removeListener(listener);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Notifier config listeners receive an event only from the four notifier setters, and only
     * when the new notifier config differs from the current one.
     */
    @Override
    public void addNotifierConfigListener(NotifierConfigListener listener) {
        if (listener == null)
            throw new IllegalArgumentException("listener is null");
        if (!shutdownSynchronizer.acquire())
            throw new IllegalStateException("alerts manager is closed");
        try {
            notifierConfigEventDispatcher.addListener(listener);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void removeNotifierConfigListener(NotifierConfigListener listener) {
        if (listener == null)
            throw new IllegalArgumentException("listener is null");
        if (!shutdownSynchronizer.acquire())
            throw new IllegalStateException("alerts manager is closed");
        try {
            notifierConfigEventDispatcher.removeListener(listener);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Alert listeners get alerts in batches: one alertsDispatched call per flush, holding every
     * alert dispatched since the previous flush.
     */
    @Override
    public void addAlertListener(AlertListener listener) {
        if (listener == null)
            throw new IllegalArgumentException("listener is null");
        if (!shutdownSynchronizer.acquire())
            throw new IllegalStateException("alerts manager is closed");
        try {
            alertEventDispatcher.addListener(listener);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void removeAlertListener(AlertListener listener) {
        if (listener == null)
            throw new IllegalArgumentException("listener is null");
        if (!shutdownSynchronizer.acquire())
            throw new IllegalStateException("alerts manager is closed");
        try {
            alertEventDispatcher.removeListener(listener);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Options record listeners receive the lists passed to updateOptionsRecords; these never go
     * through alert generation or the history maps.
     */
    @Override
    public void addOptionsRecordListener(OptionsRecordListener listener) {
        if (listener == null)
            throw new IllegalArgumentException("listener is null");
        if (!shutdownSynchronizer.acquire())
            throw new IllegalStateException("alerts manager is closed");
        try {
            optionsRecordEventDispatcher.addListener(listener);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void removeOptionsRecordListener(OptionsRecordListener listener) {
        if (listener == null)
            throw new IllegalArgumentException("listener is null");
        if (!shutdownSynchronizer.acquire())
            throw new IllegalStateException("alerts manager is closed");
        try {
            optionsRecordEventDispatcher.removeListener(listener);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Looks only in the static descriptor catalogue, which does not change after class load. An id
     * with no descriptor throws NoSuchObjectException.
     */
    @Override
    public TriggerDescriptor getTriggerDescriptor(TriggerId triggerId) throws NoSuchObjectException {
        if (triggerId == null)
            throw new IllegalArgumentException("triggerId is null");
        if (!shutdownSynchronizer.acquire())
            throw new IllegalStateException("alerts manager is closed");
        try {
            TriggerDescriptor descriptor = STATIC_CONFIG.getTriggerDescriptorMap().get(triggerId);
            if (descriptor == null)
                throw new NoSuchObjectException("no such trigger id: " + triggerId);
            return descriptor;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Reads the current snapshot without stateLock. Because Config is immutable, the result is a
     * consistent value even if a setter installs a new snapshot at the same moment.
     */
    @Override
    public TriggerConfig getStaticTriggerConfig(TriggerId triggerId) throws NoSuchObjectException {
        if (triggerId == null)
            throw new IllegalArgumentException("triggerId is null");
        if (!shutdownSynchronizer.acquire())
            throw new IllegalStateException("alerts manager is closed");
        try {
            TriggerConfig triggerConfig = config.getStaticTriggerConfigMap().get(triggerId);
            if (triggerConfig == null)
                throw new NoSuchObjectException("no such trigger id: " + triggerId);
            return triggerConfig;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Copies edits of the PFR TCA drop-rate trigger onto the jitter, one-way-delay and
     * unreachability triggers: threshold, enabled flag, severity and options. Each copy goes
     * through setStaticTriggerConfig, so it is compared, stored, written and announced on its own.
     * The nested calls stop after one level because none of the three companion ids equals the
     * drop-rate id.
     */
    private void changeHiddenConfigs(TriggerConfig triggerConfig) {
        if (triggerConfig.getId().equals(Triggers.NETFLOW_PFR_TCA_DROP_RATE.getId())) {
            setStaticTriggerConfig(new TriggerConfigImpl(Triggers.NETFLOW_PFR_TCA_JITTER_INTER_ARRIVAL_MEAN.getId(), triggerConfig.getThresholdValue(), triggerConfig.isEnabled(), triggerConfig.getSyslogSeverity(), triggerConfig.getTriggerOptions()));
            setStaticTriggerConfig(new TriggerConfigImpl(Triggers.NETFLOW_PFR_TCA_ONE_WAY_DELAY.getId(), triggerConfig.getThresholdValue(), triggerConfig.isEnabled(), triggerConfig.getSyslogSeverity(), triggerConfig.getTriggerOptions()));
            setStaticTriggerConfig(new TriggerConfigImpl(Triggers.NETFLOW_PFR_TCA_TRANS_UNREACHABILITY.getId(), triggerConfig.getThresholdValue(), triggerConfig.isEnabled(), triggerConfig.getSyslogSeverity(), triggerConfig.getTriggerOptions()));
        }
    }

    @Override
    public void setStaticTriggerConfig(TriggerConfig triggerConfig) throws NoSuchObjectException {
        if (triggerConfig == null)
            throw new IllegalArgumentException("triggerConfig is null");
        if (!shutdownSynchronizer.acquire())
            throw new IllegalStateException("alerts manager is closed");
        try {
            TriggerId triggerId = triggerConfig.getId();
            // The companions are updated first, outside stateLock and before the requested id is
            // checked. A NoSuchObjectException from a companion propagates out before the
            // requested trigger is changed.
            changeHiddenConfigs(triggerConfig);
            synchronized (stateLock) {
                TriggerConfig oldTriggerConfig = config.getStaticTriggerConfigMap().get(triggerId);
                if (oldTriggerConfig == null) {
                    throw new NoSuchObjectException("no such trigger id: " + triggerId);
                }
                // A config equal to the stored one does nothing: no write, no event and no change
                // to history.
                if (!triggerConfig.equals(oldTriggerConfig)) {
                    // The new snapshot is installed before the write task is created, so the task
                    // writes a state that already includes this change.
                    config = config.setTriggerConfig(triggerConfig);
                    configWriteExecutor.execute(makeWriteConfigTask(config));
                    fireStaticTriggerConfigEvent(triggerConfig);
                    // Look for changes in the enabled flag and threshold.  If the trigger
                    // becomes disabled then we need to clear out any stored alert state
                    // that pertains to that trigger.  If the threshold changes and we have
                    // stored threshold alert state for that trigger then we must re-evaluate
                    // that stored state against the new threshold.
                    TriggerDescriptor descriptor = STATIC_CONFIG.getTriggerDescriptorMap().get(triggerId);
                    boolean oldEnabled = oldTriggerConfig.isEnabled();
                    boolean newEnabled = triggerConfig.isEnabled();
                    // Only a change from enabled to disabled counts. Turning a trigger on, or
                    // leaving it off, keeps its stored history.
                    boolean becameDisabled = oldEnabled && !newEnabled;
                    switch (descriptor.getTriggerType()) {
                        case THRESHOLD:
                            // Disabling a threshold trigger withdraws what it raised. Each
                            // identity whose last dispatched alert was positive gets a clearing
                            // alert (first Alert argument true), built from its stored record and
                            // field values; then that trigger's history is emptied. This path
                            // skips shouldDispatchNegativeAlert, so sendAlertCleared does not gate
                            // these alerts.
                            if (becameDisabled) {
                                long time = timeStamper.getCurrentTime();
                                for (LastAlertInfo lastAlert : lastThresholdAlertMap.get(triggerId).values()) {
                                    if (lastAlert.isLastDispatchedPositive()) {
                                        Alert alert = new Alert(true, descriptor, time, triggerConfig, lastAlert.getDataRecord(), lastAlert.getLastFieldValues());
                                        dispatchAlert(alert);
                                    }
                                }
                                lastThresholdAlertMap.get(triggerId).clear();
                            } else if (newEnabled && !Objects.equals(oldTriggerConfig.getThresholdValue(), triggerConfig.getThresholdValue())) {
                                long time = timeStamper.getCurrentTime();
                                long count = 0;
                                for (LastAlertInfo lastAlert : lastThresholdAlertMap.get(triggerId).values()) {
                                    boolean oldPositive = lastAlert.isLastDispatchedPositive();
                                    boolean newPositive = isThresholdExceeded(descriptor, triggerConfig, lastAlert.getLastSampleValue());
                                    if (oldPositive != newPositive) {
                                        Alert alert = new Alert(!newPositive, descriptor, time, triggerConfig, lastAlert.getDataRecord(), lastAlert.getLastFieldValues());
                                        dispatchAlert(alert);
                                        lastAlert.setLastDispatched(time, newPositive);
                                    }
                                    // count covers every stored identity, not only those whose
                                    // result flipped, so the log line reports how many were
                                    // re-checked.
                                    count++;
                                }
                                if (count > 0) {
                                    LOGGER.info(String.format("re-processed %s alerts due to threshold change", count));
                                }
                            }
                            break;
                        case UP_DOWN:
                            // UP_DOWN and UP history is just dropped on disable; no clearing
                            // alerts are sent for these types.
                            if (becameDisabled) {
                                lastUpDownAlertMap.get(triggerId).clear();
                            }
                            break;
                        case UP:
                            if (becameDisabled) {
                                lastUpAlertMap.get(triggerId).clear();
                            }
                            break;
                        // A new trigger type needs a case here and in generateAlert. Reaching this
                        // throw leaves the new snapshot installed, its write queued and its event
                        // fired, because those steps ran before the switch.
                        default:
                            throw new RuntimeException("unhandled trigger type: " + descriptor.getTriggerType());
                    }
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Returns a new ArrayList of the current snapshot's context configs, so callers may change the
     * list without touching the snapshot.
     */
    @Override
    public List<ContextTriggerConfig> getContextTriggerConfigs() {
        if (!shutdownSynchronizer.acquire())
            throw new IllegalStateException("alerts manager is closed");
        try {
            return new ArrayList<>(config.getContextTriggerConfigMap().values());
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void addContextTriggerConfig(ContextTriggerConfig triggerConfig) {
        if (triggerConfig == null) {
            throw new IllegalArgumentException("triggerConfig is null");
        }
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException("alerts manager is closed");
        }
        try {
            // Drop-rate companions are added first. There is no equality check: each call installs
            // a snapshot, queues a write and fires an event, and a config whose id already exists
            // replaces the old one, since Config.addContextTriggerConfig puts by id.
            changeHiddenContextTriggerConfig(triggerConfig);
            synchronized (stateLock) {
                this.config = config.addContextTriggerConfig(triggerConfig);
                configWriteExecutor.execute(makeWriteConfigTask(config));
                // The event flag comes from isUnique, which is checked against the snapshot
                // installed just above.
                fireTriggerConfigEvent(triggerConfig);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * The context-trigger counterpart of changeHiddenConfigs. A drop-rate context trigger also
     * adds jitter, one-way-delay and unreachability context triggers with the same filter string,
     * context, threshold, comparison function, enabled flag, severity, options and filter. Each
     * goes through the public add, so each is written and announced separately.
     */
    private void changeHiddenContextTriggerConfig(ContextTriggerConfig contextTriggerConfig) {
        if (contextTriggerConfig.getId().getTriggerId().equals(Triggers.NETFLOW_PFR_TCA_DROP_RATE.getId())) {
            addContextTriggerConfig(new ContextTriggerConfig(ContextTriggerId.getContextTriggerId(Triggers.NETFLOW_PFR_TCA_JITTER_INTER_ARRIVAL_MEAN.getId(), contextTriggerConfig.getId().getFilter(), contextTriggerConfig.getId().getContext()), contextTriggerConfig.getThresholdValue(), contextTriggerConfig.getComparisonFunction(), contextTriggerConfig.isEnabled(), contextTriggerConfig.getSyslogSeverity(), contextTriggerConfig.getTriggerOptions(), contextTriggerConfig.getFilter()));
            addContextTriggerConfig(new ContextTriggerConfig(ContextTriggerId.getContextTriggerId(Triggers.NETFLOW_PFR_TCA_ONE_WAY_DELAY.getId(), contextTriggerConfig.getId().getFilter(), contextTriggerConfig.getId().getContext()), contextTriggerConfig.getThresholdValue(), contextTriggerConfig.getComparisonFunction(), contextTriggerConfig.isEnabled(), contextTriggerConfig.getSyslogSeverity(), contextTriggerConfig.getTriggerOptions(), contextTriggerConfig.getFilter()));
            addContextTriggerConfig(new ContextTriggerConfig(ContextTriggerId.getContextTriggerId(Triggers.NETFLOW_PFR_TCA_TRANS_UNREACHABILITY.getId(), contextTriggerConfig.getId().getFilter(), contextTriggerConfig.getId().getContext()), contextTriggerConfig.getThresholdValue(), contextTriggerConfig.getComparisonFunction(), contextTriggerConfig.isEnabled(), contextTriggerConfig.getSyslogSeverity(), contextTriggerConfig.getTriggerOptions(), contextTriggerConfig.getFilter()));
        }
    }

    @Override
    public void removeContextTriggerConfig(ContextTriggerConfig triggerConfig) {
        if (triggerConfig == null)
            throw new IllegalArgumentException("triggerConfig is null");
        if (!shutdownSynchronizer.acquire())
            throw new IllegalStateException("alerts manager is closed");
        try {
            synchronized (stateLock) {
                // The config must be present as an equal value, not just under the same id;
                // otherwise NoSuchObjectException is thrown. The removal itself is done by id.
                if (!config.getContextTriggerConfigMap().containsValue(triggerConfig))
                    throw new NoSuchObjectException("cannot find triggerConfig in map");
                this.config = config.removeContextTriggerConfig(triggerConfig);
                configWriteExecutor.execute(makeWriteConfigTask(config));
                // Listeners get a disabled copy of the removed config, so a removal reaches them
                // the same way as switching the trigger off.
                fireTriggerConfigEvent(triggerConfig.setEnabled(false)); // fire disabled event
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * This is the filtered path, so repeat suppression applies. The work is queued, and this
     * method returns before the alert is evaluated.
     */
    @Override
    public void generateAlert(final AlertData alertData) {
        if (alertData == null)
            throw new IllegalArgumentException("alertData is null");
        if (!shutdownSynchronizer.acquire())
            throw new IllegalStateException("alerts manager is closed");
        try {
            generateAlert(alertData, true);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void updateOptionsRecords(List<DataRecord> optionsRecords) {
        if (optionsRecords == null)
            throw new IllegalArgumentException("optionsRecord is null");
        if (!shutdownSynchronizer.acquire())
            throw new IllegalStateException("alerts manager is closed");
        try {
            // Copies the caller's list so that later changes to it do not reach listeners. The
            // records go straight to the options record dispatcher, with no trigger or history
            // processing.
            List<DataRecord> updatableOptionsRecords = new ArrayList<>();
            for (DataRecord optionsRecord : optionsRecords) {
                updatableOptionsRecords.add(optionsRecord);
            }
            dispatchOptionsRecord(updatableOptionsRecords);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void generateUnfilteredAlert(final AlertData alertData) {
        if (alertData == null)
            throw new IllegalArgumentException("alertData is null");
        if (!shutdownSynchronizer.acquire())
            throw new IllegalStateException("alerts manager is closed");
        try {
            // The unfiltered path skips repeat suppression only. The disabled check, the DOWN
            // direction rule and force-fire handling still apply.
            generateAlert(alertData, false);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Queues the whole decision for one AlertData on generateAlertsExecutor. The task resolves the
     * descriptor and trigger config, builds a positive Alert, then branches on trigger type to
     * consult and update the matching history map. It either dispatches a positive alert,
     * dispatches a clearing alert, or drops the data. InvalidAlertException from building the
     * Alert is logged, and the data is dropped.
     */
    private void generateAlert(final AlertData alertData, final boolean filtered) {
        if (alertData == null)
            throw new IllegalArgumentException("alertData is null");
        generateAlertsExecutor.execute(new Runnable() {
            @Override
            public void run() {
                TriggerId triggerId = alertData.getTriggerId();
                TriggerDescriptor descriptor = alertData.getDescriptor();
                // A descriptor supplied in the AlertData is used as is. Otherwise a
                // ContextTriggerId resolves through its base trigger id. An unknown id is logged
                // and the data is dropped.
                if (descriptor == null) {
                    if (triggerId instanceof ContextTriggerId) {
                        descriptor = STATIC_CONFIG.getTriggerDescriptorMap().get(((ContextTriggerId) triggerId).getTriggerId());
                    } else {
                        descriptor = STATIC_CONFIG.getTriggerDescriptorMap().get(triggerId);
                    }
                    if (descriptor == null) {
                        LOGGER.error("no such trigger id: " + triggerId);
                        return;
                    }
                }
                // From here on the task holds stateLock. Setters also need that lock to replace
                // config, so the local snapshot stays current for the whole decision.
                synchronized (stateLock) {
                    Config config = AlertsManagerImpl.this.config;
                    TriggerConfig triggerConfig = alertData.getConfig();
                    // When the AlertData has no config, static-context descriptors look in the
                    // static map and others in the context map. Either case falls back to the
                    // static map under the same id. If neither map has it, the data is dropped
                    // without logging.
                    if (triggerConfig == null) {
                        if (descriptor.hasStaticContext()) {
                            triggerConfig = config.getStaticTriggerConfigMap().get(triggerId);
                        } else {
                            triggerConfig = config.getContextTriggerConfigMap().get(triggerId);
                        }
                        if (triggerConfig == null) {
                            triggerConfig = config.getStaticTriggerConfigMap().get(triggerId);
                            if (triggerConfig == null) {
                                return;
                            }
                        }
                    }
                    // Disabled triggers produce nothing and leave history unchanged.
                    if (!triggerConfig.isEnabled()) {
                        return;
                    }
                    try {
                        long now = timeStamper.getCurrentTime();
                        // Built as a positive alert (first argument false). Its identity is the
                        // key into every history map below.
                        Alert alert = new Alert(false, descriptor, now, triggerConfig, alertData.getDataRecord(), alertData.getFieldValues());
                        Alert.Identity identity = alert.getIdentity();
                        switch (descriptor.getTriggerType()) {
                            case THRESHOLD:
                                // Both lookups go through LazyMaps, so lastAlert is never null and
                                // each new identity adds a LastAlertInfo; the map therefore grows
                                // with distinct identities, which is why its size is checked. At
                                // 9,000 retained identities warnExcessiveIdentities runs.
                                Map<Alert.Identity, LastAlertInfo> lastAlertInfoMap = lastThresholdAlertMap.get(identity.getTriggerId());
                                LastAlertInfo lastAlert = lastAlertInfoMap.get(identity);
                                int mapSize = lastAlertInfoMap.size();
                                if (mapSize >= EXCESSIVE_IDENTITY_WARNING_THRESHOLD) {
                                    warnExcessiveIdentities(mapSize, identity.getTriggerId(), now);
                                }
                                // The newest sample, record and field values are stored whether or
                                // not anything is dispatched, so a later threshold change re-tests
                                // the most recent value.
                                lastAlert.setLastAlert(alert);
                                // Alerts with no identity values share a single entry per trigger
                                // and use Long.MIN_VALUE as their last time. With the 300,000 ms
                                // default, MIN_VALUE plus 300,000 is far below any current time,
                                // so isRepeated is false for them.
                                long lastDispatchedTime = !identity.getIdentities().isEmpty() ? lastAlert.getLastDispatchedTime() : Long.MIN_VALUE;
                                // Example, greater-than against 80 with a 300,000 ms window: a
                                // sample of 85 at t=0 is dispatched and marked positive. A sample
                                // of 86 at t=60,000 is a repeat, because 0 + 300,000 > 60,000. A
                                // sample of 70 at t=120,000 takes the else branch and sends a
                                // clearing alert if shouldDispatchNegativeAlert allows it.
                                if (isThresholdExceeded(descriptor, triggerConfig, alert.getSampleValue())) {
                                    if (shouldDispatch(config, triggerConfig, alertData.getAlertDirection(), now, lastDispatchedTime, filtered, descriptor, lastAlert)) {
                                        dispatchAlert(alert);
                                        lastAlert.setLastDispatched(now, true);
                                    }
                                } else {
                                    if (shouldDispatchNegativeAlert(config, descriptor, triggerConfig, alertData.getAlertDirection(), now, lastAlert.isLastDispatchedPositive())) {
                                        // generate a negative alert now from the current data
                                        alert = new Alert(true, descriptor, now, triggerConfig, alertData.getDataRecord(), alertData.getFieldValues());
                                        dispatchAlert(alert);
                                        lastAlert.setLastDispatched(now, false);
                                    }
                                }
                                break;
                            case UP_DOWN:
                                // For UP_DOWN, a stored entry means the identity's last dispatched
                                // alert was positive; the value is that alert's time. Identities
                                // with no values keep no history at all.
                                boolean lastDispatchedPositive = false;
                                Map<Alert.Identity, Long> lastAlertMap = null;
                                if (identity.getIdentities().isEmpty()) {
                                    lastDispatchedTime = Long.MIN_VALUE;
                                } else {
                                    lastAlertMap = lastUpDownAlertMap.get(identity.getTriggerId());
                                    mapSize = lastAlertMap.size();
                                    if (mapSize >= EXCESSIVE_IDENTITY_WARNING_THRESHOLD) {
                                        warnExcessiveIdentities(mapSize, identity.getTriggerId(), now);
                                    }
                                    Long last = lastAlertMap.get(identity);
                                    lastDispatchedTime = last != null ? last : Long.MIN_VALUE;
                                    lastDispatchedPositive = last != null;
                                }
                                // lastAlert is null here, so the force-fire-positive shortcut in
                                // shouldDispatch never applies to UP_DOWN triggers.
                                if (shouldDispatch(config, triggerConfig, alertData.getAlertDirection(), now, lastDispatchedTime, filtered, descriptor, null)) {
                                    dispatchAlert(alert);
                                    if (lastAlertMap != null) {
                                        //---------------------------------------------------
                                        // Note the last alert time so that if we have a flap
                                        // scenario we can prevent a rapid succession of
                                        // positive alerts from being generated.
                                        //---------------------------------------------------
                                        lastAlertMap.put(identity, now);
                                    }
                                } else {
                                    // This runs only when no positive was dispatched. DOWN data
                                    // always arrives here, because shouldDispatch rejects DOWN, so
                                    // it can clear an earlier positive. A suppressed UP repeat
                                    // also arrives, but shouldDispatchNegativeAlert rejects UP.
                                    if (shouldDispatchNegativeAlert(config, descriptor, triggerConfig, alertData.getAlertDirection(), now, lastDispatchedPositive)) {
                                        // generate a negative alert now from the current data
                                        alert = new Alert(true, descriptor, now, triggerConfig, alertData.getDataRecord(), alertData.getFieldValues());
                                        dispatchAlert(alert);
                                        if (lastAlertMap != null) {
                                            // must clear the last alert since this alert is now negative
                                            // so that subsequent positives will be dispatched
                                            lastAlertMap.remove(identity);
                                        }
                                    }
                                }
                                break;
                            // UP triggers have no clearing alerts, so old entries are removed by
                            // age instead of by a negative alert.
                            case UP:
                                lastAlertMap = null;
                                if (identity.getIdentities().isEmpty()) {
                                    lastDispatchedTime = Long.MIN_VALUE;
                                } else {
                                    lastAlertMap = lastUpAlertMap.get(triggerId);
                                    // The expiry pass runs at most once per
                                    // EXPIRE_LAST_ALERT_INTERVAL_MILLIS for each trigger. If the
                                    // last pass was at 1,000,000, a call at 1,200,000 skips it,
                                    // since 1,300,000 > 1,200,000. A call at 1,300,000 runs it,
                                    // and with a 300,000 ms repeat window it removes entries older
                                    // than 1,000,000. Entries that old could no longer make
                                    // isRepeated true.
                                    if (!lastAlertMap.isEmpty()) {
                                        Long expiredLastUpAlertTimeMillis = expiredLastAlertTimeMap.get(identity.getTriggerId());
                                        if (expiredLastUpAlertTimeMillis == null || expiredLastUpAlertTimeMillis + EXPIRE_LAST_ALERT_INTERVAL_MILLIS <= now) {
                                            expiredLastAlertTimeMap.put(identity.getTriggerId(), now);
                                            long expireBefore = now - config.getIgnoreRepeatedAlertsInterval();
                                            Iterator<Map.Entry<Alert.Identity, Long>> iter = lastAlertMap.entrySet().iterator();
                                            while (iter.hasNext()) {
                                                if (iter.next().getValue() < expireBefore) {
                                                    iter.remove();
                                                }
                                            }
                                        }
                                    }
                                    // The size is checked after expiry, so only entries that can
                                    // still suppress repeats count toward the warning.
                                    mapSize = lastAlertMap.size();
                                    if (mapSize >= EXCESSIVE_IDENTITY_WARNING_THRESHOLD) {
                                        warnExcessiveIdentities(mapSize, identity.getTriggerId(), now);
                                    }
                                    Long last = lastAlertMap.get(identity);
                                    lastDispatchedTime = last != null ? last : Long.MIN_VALUE;
                                }
                                // lastAlert is null here too, so an UP alert is sent when it is
                                // unfiltered, when suppression is off, or when the previous one
                                // for this identity is at least one repeat window old.
                                if (shouldDispatch(config, triggerConfig, alertData.getAlertDirection(), now, lastDispatchedTime, filtered, descriptor, null)) {
                                    dispatchAlert(alert);
                                    if (lastAlertMap != null) {
                                        //---------------------------------------------------
                                        // Note the last alert time so that if we have a flap
                                        // scenario we can prevent a rapid succession of
                                        // positive alerts from being generated.
                                        //---------------------------------------------------
                                        lastAlertMap.put(identity, now);
                                    }
                                } else {
                                    //-------------------------------------------------------
                                    // UP alerts have no negatives so no need to emit negative
                                    // alerts or clear the last time.
                                    //-------------------------------------------------------
                                }
                                break;
                            default:
                                throw new RuntimeException("unhandled trigger type: " + descriptor.getTriggerType());
                        }
                    } catch (InvalidAlertException iae) {
                        LOGGER.error("invalid alert data", iae);
                    }
                }
            }
        });
    }

    /**
     * Limits the excessive-identities warning per trigger: it logs when the trigger has never been
     * warned about or the last warning is more than 300,000 ms old. After a warning at 0, the next
     * one can come at 300,001 at the earliest, since the comparison is strict.
     */
    private void warnExcessiveIdentities(int count, TriggerId triggerId, long now) {
        Long lastWarned = excessiveIdentitiesLastWarnedMap.get(triggerId);
        if (lastWarned == null || lastWarned + EXCESSIVE_IDENTITY_WARNING_INTERVAL_MILLIS < now) {
            LOGGER.warn(String.format("retaining an excessive number of alert identities (%,d) for trigger %s", count, triggerId));
            excessiveIdentitiesLastWarnedMap.put(triggerId, now);
        }
    }

    /**
     * Uses the descriptor's sample comparison function unless the config is a
     * ContextTriggerConfig, which carries its own. The sample is passed first and the configured
     * threshold second.
     */
    private boolean isThresholdExceeded(TriggerDescriptor descriptor, TriggerConfig triggerConfig, Object sampleValue) {
        if (descriptor == null)
            throw new IllegalArgumentException("descriptor is null");
        if (triggerConfig == null)
            throw new IllegalArgumentException("triggerConfig is null");
        if (sampleValue == null)
            throw new IllegalArgumentException("sampleValue is null");
        ComparisonFunction cf = descriptor.getTriggerSampleDescriptor().getComparisonFunction();
        if (triggerConfig instanceof ContextTriggerConfig)
            cf = ((ContextTriggerConfig) triggerConfig).getComparisonFunction();
        return cf.evaluate((Comparable) sampleValue, triggerConfig.getThresholdValue());
    }


    private boolean isAlertRelevant(TriggerDescriptor descriptor, TriggerConfig triggerConfig, Object sampleValue) {
        if (descriptor == null)
            throw new IllegalArgumentException("descriptor is null");
        if (triggerConfig == null)
            throw new IllegalArgumentException("triggerConfig is null");
        if (sampleValue == null)
            throw new IllegalArgumentException("sampleValue is null");
        if (triggerConfig instanceof ContextTriggerConfig) {

        }
        return true;
    }

    /**
     * Decides in this order. DOWN is never sent as a positive. If a LastAlertInfo is given, its
     * last dispatch was negative and the descriptor forces positive events, send regardless of
     * repeats. Otherwise send if the call is unfiltered, if suppression is disabled, or if
     * isRepeated is false.
     */
    private boolean shouldDispatch(Config config, TriggerConfig triggerConfig, AlertDirection direction, long time, long lastDispatchedTime, boolean filtered, TriggerDescriptor descriptor, LastAlertInfo lastAlert) {
        if (config == null)
            throw new IllegalArgumentException("config is null");
        if (triggerConfig == null)
            throw new IllegalArgumentException("triggerConfig is null");
        if (direction == null)
            throw new IllegalArgumentException("direction is null");
        if (direction == AlertDirection.DOWN)
            return false;

        if (lastAlert != null && !lastAlert.lastDispatchedPositive && descriptor.isForceFirePositiveEvents()) {
            //---------------------------------------------------------
            // If the last dispatched alert was not positive and the
            // trigger descriptor is configured to always fire
            // positives, dispatch regardless of repeat filtering.
            //---------------------------------------------------------
            return true;
        }

        return !filtered || !config.isIgnoreRepeatedAlertsEnabled() || !isRepeated(time, lastDispatchedTime, config);
    }

    /**
     * Repeated means the last dispatch plus the interval is still in the future. With the last
     * dispatch at 1,000,000 and an interval of 300,000: now=1,200,000 gives 1,300,000 > 1,200,000,
     * so it is a repeat; now=1,300,000 gives equality, so it is not.
     */
    private boolean isRepeated(long now, long lastDispatchedTime, Config config) {
        if (config == null)
            throw new IllegalArgumentException("config is null");
        return lastDispatchedTime + config.getIgnoreRepeatedAlertsInterval() > now;
    }

    /**
     * UP data never yields a clearing alert. A descriptor that forces negative events skips both
     * configuration checks. Otherwise both sendAlertCleared and the descriptor's
     * fireNegativeEvents must be true. In every case a clearing alert needs the last dispatched
     * alert to have been positive, so a clear never comes before a raise.
     */
    private boolean shouldDispatchNegativeAlert(Config config, TriggerDescriptor descriptor, TriggerConfig triggerConfig, AlertDirection alertDirection, long time, boolean lastDispatchedPositive) {
        if (config == null)
            throw new IllegalArgumentException("config is null");
        if (descriptor == null)
            throw new IllegalArgumentException("descriptor is null");
        if (triggerConfig == null)
            throw new IllegalArgumentException("triggerConfig is null");
        if (alertDirection == null)
            throw new IllegalArgumentException("alertDirection is null");
        if (alertDirection == AlertDirection.UP)
            return false;
        if (!descriptor.isForceFireNegativeEvents()) {
            if (!config.isSendAlertCleared())
                return false;
            if (!descriptor.isFireNegativeEvents())
                return false;
        }
        return lastDispatchedPositive;
    }

    @Override
    public long getIgnoreRepeatedAlertsInterval() {
        if (!shutdownSynchronizer.acquire())
            throw new IllegalStateException("alerts manager is closed");
        try {
            return config.getIgnoreRepeatedAlertsInterval();
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void setIgnoreRepeatedAlertsInterval(long intervalMillis) {
        // Zero and negative values are rejected. The interval feeds isRepeated and the UP expiry
        // pass, and the next generation task uses it. An unchanged value does nothing.
        if (intervalMillis <= 0)
            throw new IllegalArgumentException("intervalMillis must be non-zero positive");
        if (!shutdownSynchronizer.acquire())
            throw new IllegalStateException("alerts manager is closed");
        try {
            synchronized (stateLock) {
                if (config.getIgnoreRepeatedAlertsInterval() != intervalMillis) {
                    this.config = config.setIgnoreRepeatedAlertsInterval(intervalMillis);
                    configWriteExecutor.execute(makeWriteConfigTask(config));
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public boolean isIgnoreRepeatedAlertsEnabled() {
        if (!shutdownSynchronizer.acquire())
            throw new IllegalStateException("alerts manager is closed");
        try {
            return config.isIgnoreRepeatedAlertsEnabled();
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void setIgnoreRepeatedAlertsEnabled(boolean enabled) {
        if (!shutdownSynchronizer.acquire())
            throw new IllegalStateException("alerts manager is closed");
        try {
            synchronized (stateLock) {
                if (config.isIgnoreRepeatedAlertsEnabled() != enabled) {
                    // Disabling clears only the UP history, so UP suppression starts fresh if it
                    // is enabled again. Threshold and UP_DOWN history is kept because it also
                    // drives clearing alerts.
                    if (!enabled) {
                        //-------------------------------------------------
                        // When ignore is disabled, clear the last UP alert
                        // map so that we don't filter later alerts due to
                        // state that was built up previously.
                        //-------------------------------------------------
                        lastUpAlertMap.clear();
                    }
                    this.config = config.setIgnoreRepeatedAlertsEnabled(enabled);
                    configWriteExecutor.execute(makeWriteConfigTask(config));
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public boolean isSendAlertCleared() {
        if (!shutdownSynchronizer.acquire())
            throw new IllegalStateException("alerts manager is closed");
        try {
            return config.isSendAlertCleared();
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void setSendAlertCleared(boolean sendAlertCleared) {
        if (!shutdownSynchronizer.acquire())
            throw new IllegalStateException("alerts manager is closed");
        try {
            synchronized (stateLock) {
                // Gates only clearing alerts decided by shouldDispatchNegativeAlert. It has no
                // effect on descriptors that force negative events, or on the clears sent when a
                // threshold trigger is disabled.
                if (config.isSendAlertCleared() != sendAlertCleared) {
                    this.config = config.setSendAlertCleared(sendAlertCleared);
                    configWriteExecutor.execute(makeWriteConfigTask(config));
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public boolean isNotifierEnabled() {
        if (!shutdownSynchronizer.acquire())
            throw new IllegalStateException("alerts manager is closed");
        try {
            // True when at least one of the logging, in-app, email or syslog notifiers is enabled.
            return config.isNotifierEnabled();
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public LoggingNotifierConfig getLoggingNotifierConfig() {
        if (!shutdownSynchronizer.acquire())
            throw new IllegalStateException("alerts manager is closed");
        try {
            return config.getLoggingNotifierConfig();
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void setLoggingNotifierConfig(LoggingNotifierConfig loggingNotifierConfig) {
        if (loggingNotifierConfig == null)
            throw new IllegalArgumentException("loggingNotifierConfig is null");
        if (!shutdownSynchronizer.acquire())
            throw new IllegalStateException("alerts manager is closed");
        try {
            synchronized (stateLock) {
                // Each notifier setter follows the same steps: an equal config does nothing;
                // otherwise the snapshot is replaced, a write is queued, and one
                // NotifierConfigEvent carrying just the new notifier config is fired.
                if (!Objects.equals(config.getLoggingNotifierConfig(), loggingNotifierConfig)) {
                    this.config = config.setLoggingNotifierConfig(loggingNotifierConfig);
                    configWriteExecutor.execute(makeWriteConfigTask(config));
                    fireNotifierConfigEvent(new NotifierConfigEvent(loggingNotifierConfig));
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public InAppNotifierConfig getInAppNotifierConfig() {
        if (!shutdownSynchronizer.acquire())
            throw new IllegalStateException("alerts manager is closed");
        try {
            return config.getInAppNotifierConfig();
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void setInAppNotifierConfig(InAppNotifierConfig inAppNotifierConfig) {
        if (inAppNotifierConfig == null)
            throw new IllegalArgumentException("inAppNotifierConfig is null");
        if (!shutdownSynchronizer.acquire())
            throw new IllegalStateException("alerts manager is closed");
        try {
            synchronized (stateLock) {
                if (!Objects.equals(config.getInAppNotifierConfig(), inAppNotifierConfig)) {
                    this.config = config.setInAppNotifierConfig(inAppNotifierConfig);
                    configWriteExecutor.execute(makeWriteConfigTask(config));
                    fireNotifierConfigEvent(new NotifierConfigEvent(inAppNotifierConfig));
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public EmailNotifierConfig getEmailNotifierConfig() {
        if (!shutdownSynchronizer.acquire())
            throw new IllegalStateException("alerts manager is closed");
        try {
            return config.getEmailNotifierConfig();
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void setEmailNotifierConfig(EmailNotifierConfig emailNotifierConfig) {
        if (emailNotifierConfig == null)
            throw new IllegalArgumentException("emailNotifierConfig is null");
        if (!shutdownSynchronizer.acquire())
            throw new IllegalStateException("alerts manager is closed");
        try {
            synchronized (stateLock) {
                if (!Objects.equals(config.getEmailNotifierConfig(), emailNotifierConfig)) {
                    this.config = config.setEmailNotifierConfig(emailNotifierConfig);
                    configWriteExecutor.execute(makeWriteConfigTask(config));
                    fireNotifierConfigEvent(new NotifierConfigEvent(emailNotifierConfig));
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public SyslogNotifierConfig getSyslogNotifierConfig() {
        if (!shutdownSynchronizer.acquire())
            throw new IllegalStateException("alerts manager is closed");
        try {
            return config.getSyslogNotifierConfig();
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void setSyslogNotifierConfig(SyslogNotifierConfig syslogNotifierConfig) {
        if (syslogNotifierConfig == null)
            throw new IllegalArgumentException("syslogNotifierConfig is null");
        if (!shutdownSynchronizer.acquire())
            throw new IllegalStateException("alerts manager is closed");
        try {
            synchronized (stateLock) {
                if (!Objects.equals(config.getSyslogNotifierConfig(), syslogNotifierConfig)) {
                    this.config = config.setSyslogNotifierConfig(syslogNotifierConfig);
                    configWriteExecutor.execute(makeWriteConfigTask(config));
                    fireNotifierConfigEvent(new NotifierConfigEvent(syslogNotifierConfig));
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    private Config readConfig() throws PropNodeStoreException {
        // Builds a Config inside one store operation. It starts from defaults, lets each node
        // present in the store override its part, and ends with the public Config constructor,
        // which fills in any static trigger the store lacks. Entries that cannot be parsed are
        // skipped rather than failing the whole read.
        return configStore.perform(new PropNodeOp<Config>() {
            @Override
            public Config perform(PropNode root) throws PropNodeStoreException {
                List<TriggerConfig> triggerConfigs = new ArrayList<>();
                List<ContextTriggerConfig> contextTriggerConfigs = new ArrayList<>();
                boolean ignoreRepeatedAlertsEnabled = DEFAULT_IGNORE_REPEATED_ALERTS_ENABLED;
                long ignoreRepeatedAlertsInterval = DEFAULT_IGNORE_REPEATED_ALERTS_INTERVAL;
                boolean sendAlertCleared = DEFAULT_SEND_ALERT_CLEARED;
                LoggingNotifierConfig loggingNotifierConfig = new LoggingNotifierConfig(false);
                InAppNotifierConfig inAppNotifierConfig = new InAppNotifierConfig(false);
                EmailNotifierConfig emailNotifierConfig = new EmailNotifierConfig(false);
                SyslogNotifierConfig syslogNotifierConfig = SyslogNotifierConfig.DEFAULT_SYSLOG_CONFIG;
                /* Don't fail if the node doesn't exist yet.  Just use defaults */
                if (root.hasChild("alerts")) {
                    PropNode alertsNode = root.getChild("alerts");
                    // Inside an existing alerts node these two are read with no fallback value,
                    // unlike sendAlertCleared.
                    ignoreRepeatedAlertsEnabled = alertsNode.getBoolean("ignoreRepeatedAlertsEnabled");
                    ignoreRepeatedAlertsInterval = alertsNode.getLong("ignoreRepeatedAlertsInterval");
                    sendAlertCleared = alertsNode.getBoolean("sendAlertCleared", DEFAULT_SEND_ALERT_CLEARED);
                    if (alertsNode.hasChild("triggers")) {
                        PropNode triggersNode = alertsNode.getChild("triggers");
                        for (PropNode triggerNode : triggersNode) {
                            // Static trigger nodes are named by id string. Names with no
                            // descriptor are skipped here, and cleanUpTriggerConfigs would drop
                            // them anyway.
                            TriggerId triggerId = new TriggerIdImpl(triggerNode.getName());
                            TriggerDescriptor descriptor = STATIC_CONFIG.getTriggerDescriptorMap().get(triggerId);
                            if (descriptor != null) {
                                boolean enabled = triggerNode.getBoolean("enabled");
                                Comparable<?> threshold = triggerNode.getProperty("threshold", Comparable.class, null);
                                SyslogSeverity syslogSeverity = SyslogSeverity.valueOf(triggerNode.getString("severity", DEFAULT_SYSLOG_SEVERITY));
                                TriggerOptionsConfig optionsConfig = new TriggerOptionsConfig();
                                if (triggerNode.hasChild("options")) {
                                    PropNode optionsNode = triggerNode.getChild("options");
                                    for (PropNode optionNode : optionsNode.getChildren()) {
                                        String optionKey = optionNode.getName();
                                        // The option's class comes from this descriptor's options
                                        // config, looked up by the stored key, and the stored
                                        // optionValue is wrapped into a TriggerOption of that
                                        // class.
                                        Class<?> optionClass = descriptor.getOptionsConfig().getOption(optionKey).getOptionClass();
                                        Object optionValue = optionNode.getPropertyMap().get("optionValue");
                                        optionsConfig = optionsConfig.setOption(TriggerOption.newOption(TriggerOptions.getByKey(optionKey), optionClass, optionValue));
                                    }
                                }
                                // Non-sample triggers keep a null threshold. A sample-based entry
                                // is kept only if its stored threshold is non-null and assignable
                                // to the descriptor's sample type. Otherwise the entry is dropped,
                                // and the Config constructor puts a default config in its place,
                                // with default threshold and default enabled flag.
                                if (!descriptor.isSampleBased()) {
                                    triggerConfigs.add(new TriggerConfigImpl(triggerId, null, enabled, syslogSeverity, optionsConfig));
                                } else {
                                    if (threshold != null && descriptor.getTriggerSampleDescriptor().getSampleType().isAssignableFrom(threshold.getClass())) {
                                        triggerConfigs.add(new TriggerConfigImpl(triggerId, threshold, enabled, syslogSeverity, optionsConfig));
                                    }
                                }
                            }
                        }
                    }
                    if (alertsNode.hasChild("contextTriggers")) {
                        PropNode triggersNode = alertsNode.getChild("contextTriggers");
                        for (PropNode triggerNode : triggersNode) {
                            // A context node missing triggerId, context or comparisonFunction is
                            // skipped. A missing filterString becomes the empty string.
                            String triggerId = triggerNode.getString("triggerId");
                            String filterString = triggerNode.getString("filterString", "");
                            String contextString = triggerNode.getString("context");
                            String comparisonFunctionString = triggerNode.getString("comparisonFunction");
                            if (triggerId == null || contextString == null || comparisonFunctionString == null)
                                continue;
                            // Parse context
                            TriggerContext context = null;
                            // Backward compatibility
                            try {
                                // The device and flowContext flags that writeConfig stores pick
                                // the context parser; with neither flag the interface-direction
                                // parser is used. An IllegalArgumentException from a parser skips
                                // the entry with a warning.
                                if (triggerNode.getBoolean("device", false))
                                    context = DeviceInterfaceDirectionTriggerContext.makeContextFromString(contextString);
                                else if (triggerNode.getBoolean("flowContext", false))
                                    context = FlowTriggerContext.makeContextFromString(contextString);
                                else
                                    context = InterfaceDirectionTriggerContext.makeContextFromString(contextString);
                            } catch (IllegalArgumentException iae) {
                                LOGGER.warn("unknown context string: " + contextString);
                                continue;
                            }
                            ContextTriggerId contxtTriggerId = ContextTriggerId.getContextTriggerId(new TriggerIdImpl(triggerId), filterString, context);
                            ComparisonFunction comparisonFunction = null;
                            try {
                                // An unknown comparison function name skips the entry with a
                                // warning, like an unknown context.
                                comparisonFunction = ComparisonFunction.valueOf(comparisonFunctionString);
                            } catch (IllegalArgumentException iae) {
                                LOGGER.warn("unknown comparison function: " + comparisonFunctionString);
                                continue;
                            }
                            boolean enabled = triggerNode.getBoolean("enabled");
                            Comparable<?> threshold = triggerNode.getProperty("threshold", Comparable.class, null);
                            String filterName = triggerNode.getString("filterName", "");
                            SyslogSeverity syslogSeverity = SyslogSeverity.valueOf(triggerNode.getString("severity", DEFAULT_SYSLOG_SEVERITY));
                            // Context configs are built without trigger options; none are read
                            // from the store for them, matching writeConfig, which writes none.
                            contextTriggerConfigs.add(new ContextTriggerConfig(contxtTriggerId, threshold, comparisonFunction, enabled, syslogSeverity, filterName));
                        }
                    }
                    // Each notifier replaces its default only when its node exists. The syslog
                    // node must hold every field, since each is read without a fallback.
                    if (alertsNode.hasChild("notifiers")) {
                        PropNode notifiersNode = alertsNode.getChild("notifiers");
                        if (notifiersNode.hasChild("logging")) {
                            PropNode loggingNode = notifiersNode.getChild("logging");
                            boolean enabled = loggingNode.getBoolean("enabled");
                            loggingNotifierConfig = new LoggingNotifierConfig(enabled);
                        }
                        if (notifiersNode.hasChild("inApp")) {
                            PropNode inAppNode = notifiersNode.getChild("inApp");
                            boolean enabled = inAppNode.getBoolean("enabled");
                            inAppNotifierConfig = new InAppNotifierConfig(enabled);
                        }
                        if (notifiersNode.hasChild("email")) {
                            PropNode emailNode = notifiersNode.getChild("email");
                            boolean enabled = emailNode.getBoolean("enabled");
                            int maxSendDelayMinutes = emailNode.getInt("maxSendDelayMinutes");
                            ImmutableListBuilder<String> recipients = new ImmutableListBuilder<>();
                            if (emailNode.hasChild("recipients")) {
                                // Email recipients are stored as child node names, the same layout
                                // writeConfig produces.
                                for (PropNode recipient : emailNode.getChild("recipients")) {
                                    recipients.add(recipient.getName());
                                }
                            }
                            emailNotifierConfig = new EmailNotifierConfig(enabled, maxSendDelayMinutes, recipients.freeze());
                        }
                        if (notifiersNode.hasChild("syslog")) {
                            PropNode syslogNode = notifiersNode.getChild("syslog");
                            boolean enabled = syslogNode.getBoolean("enabled");
                            String serverAddress = syslogNode.getString("serverAddress");
                            int port = syslogNode.getInt("port");
                            SyslogProtocol protocol = SyslogProtocol.valueOf(syslogNode.getString("protocol"));
                            String appName = syslogNode.getString("appName");
                            SyslogNotifierConfig.ProcessIdFormat processIdFormat = SyslogNotifierConfig.ProcessIdFormat.valueOf(syslogNode.getString("processId"));
                            SyslogNotifierConfig.TimestampFormat timestampFormat = SyslogNotifierConfig.TimestampFormat.valueOf(syslogNode.getString("timestamp"));
                            SyslogNotifierConfig.HostnameFormat hostnameFormat = SyslogNotifierConfig.HostnameFormat.valueOf(syslogNode.getString("hostname"));
                            SyslogFacility facility = SyslogFacility.valueOf(syslogNode.getString("facility"));
                            syslogNotifierConfig = new SyslogNotifierConfig(enabled, serverAddress, port, protocol, appName, processIdFormat, timestampFormat, hostnameFormat, facility);
                        }
                    }
                }
                // The public constructor runs cleanUpTriggerConfigs, so the result has exactly one
                // static config per known descriptor.
                return new Config(triggerConfigs, contextTriggerConfigs, ignoreRepeatedAlertsInterval, ignoreRepeatedAlertsEnabled, sendAlertCleared, loggingNotifierConfig, inAppNotifierConfig, emailNotifierConfig, syslogNotifierConfig);
            }
        });
    }

    /**
     * Replaces the whole alerts subtree with the snapshot through addOrReplaceChild. Anything
     * missing from the snapshot, such as a removed context trigger, is therefore gone from the
     * store afterwards.
     */
    private void writeConfig(final Config config) throws PropNodeStoreException {
        if (config == null)
            throw new IllegalArgumentException("config is null");
        configStore.perform(new PropNodeOp<Object>() {
            @Override
            public Object perform(PropNode root) throws PropNodeStoreException {
                PropNode alertsNode = root.addOrReplaceChild("alerts");
                alertsNode.putBoolean("ignoreRepeatedAlertsEnabled", config.isIgnoreRepeatedAlertsEnabled());
                alertsNode.putLong("ignoreRepeatedAlertsInterval", config.getIgnoreRepeatedAlertsInterval());
                alertsNode.putBoolean("sendAlertCleared", config.isSendAlertCleared());
                PropNode triggersNode = alertsNode.addChild("triggers");
                for (TriggerConfig triggerConfig : config.getStaticTriggerConfigMap().values()) {
                    // Nodes are named by id string, which readConfig turns back into an id through
                    // TriggerIdImpl.
                    PropNode triggerNode = triggersNode.addChild(triggerConfig.getId().getIdString());
                    triggerNode.putBoolean("enabled", triggerConfig.isEnabled());
                    triggerNode.putString("severity", triggerConfig.getSyslogSeverity().name());
                    Object threshold = triggerConfig.getThresholdValue();
                    if (threshold != null)
                        triggerNode.putProperty("threshold", threshold);
                    // An options node is written only when there are options. readConfig reads its
                    // absence as no options, and cleanUpTriggerConfigs then adds the descriptor's
                    // defaults.
                    if (!triggerConfig.getTriggerOptions().getOptions().isEmpty()) {
                        PropNode optionsNode = triggerNode.addChild("options");
                        for (TriggerOption<?> triggerOption : triggerConfig.getTriggerOptions().getOptions()) {
                            PropNode optionNode = optionsNode.addChild(triggerOption.getOptionKey());
                            optionNode.putProperty("optionValue", triggerOption.getOptionValue());
                        }
                    }
                }
                PropNode contextTriggersNode = alertsNode.addChild("contextTriggers");
                for (ContextTriggerConfig triggerConfig : config.getContextTriggerConfigMap().values()) {
                    ContextTriggerId triggerId = triggerConfig.getId();
                    // The node name is the full context id string, but readConfig ignores the name
                    // and rebuilds the id from triggerId, filterString and context.
                    PropNode triggerNode = contextTriggersNode.addChild(triggerId.getIdString());
                    triggerNode.putString("triggerId", triggerId.getTriggerId().getIdString());
                    triggerNode.putString("filterString", triggerId.getFilter());
                    triggerNode.putString("context", triggerId.getContext().getContext());
                    triggerNode.putString("comparisonFunction", triggerConfig.getComparisonFunction().name());
                    triggerNode.putBoolean("enabled", triggerConfig.isEnabled());
                    triggerNode.putString("filterName", triggerConfig.getFilter());
                    triggerNode.putString("severity", triggerConfig.getSyslogSeverity().name());
                    Object threshold = triggerConfig.getThresholdValue();
                    if (threshold != null)
                        triggerNode.putProperty("threshold", threshold);
                    // Backward compatibility
                    TriggerContext context = triggerId.getContext();
                    // readConfig uses these flags to choose a context parser. A new TriggerContext
                    // type needs a flag here and a matching branch there, or it will be read back
                    // as an interface-direction context.
                    if (context instanceof DeviceInterfaceDirectionTriggerContext) {
                        triggerNode.putBoolean("device", true);
                    } else if (context instanceof FlowTriggerContext) {
                        triggerNode.putBoolean("flowContext", true);
                    }
                }
                PropNode notifiersNode = alertsNode.addChild("notifiers");
                LoggingNotifierConfig loggingConfig = config.getLoggingNotifierConfig();
                PropNode loggingNode = notifiersNode.addChild("logging");
                loggingNode.putBoolean("enabled", loggingConfig.isEnabled());
                InAppNotifierConfig inAppConfig = config.getInAppNotifierConfig();
                PropNode inAppNode = notifiersNode.addChild("inApp");
                inAppNode.putBoolean("enabled", inAppConfig.isEnabled());
                EmailNotifierConfig emailConfig = config.getEmailNotifierConfig();
                PropNode emailNode = notifiersNode.addChild("email");
                emailNode.putBoolean("enabled", emailConfig.isEnabled());
                emailNode.putInt("maxSendDelayMinutes", emailConfig.getMaxSendDelayMinutes());
                // The recipients node is written even when the list is empty, and readConfig reads
                // an empty node as no recipients.
                PropNode recipientsNode = emailNode.addChild("recipients");
                for (String recipient : emailConfig.getRecipients()) {
                    recipientsNode.addChild(recipient);
                }
                SyslogNotifierConfig syslogConfig = config.getSyslogNotifierConfig();
                PropNode syslogNode = notifiersNode.addChild("syslog");
                syslogNode.putBoolean("enabled", syslogConfig.isEnabled());
                syslogNode.putString("serverAddress", syslogConfig.getServerAddress());
                syslogNode.putInt("port", syslogConfig.getPort());
                syslogNode.putString("protocol", syslogConfig.getProtocol().name());
                syslogNode.putString("appName", syslogConfig.getAppName());
                syslogNode.putString("processId", syslogConfig.getProcessIdFormat().name());
                syslogNode.putString("timestamp", syslogConfig.getTimestampFormat().name());
                syslogNode.putString("hostname", syslogConfig.getHostnameFormat().name());
                syslogNode.putString("facility", syslogConfig.getFacility().name());
                return null;
            }
        });
    }

    /**
     * Captures one snapshot per task. Store failures are only logged, so the in-memory config
     * stays in effect even when it could not be written.
     */
    private Runnable makeWriteConfigTask(final Config config) {
        if (config == null)
            throw new IllegalArgumentException("config is null");
        return new Runnable() {
            @Override
            public void run() {
                try {
                    writeConfig(config);
                } catch (PropNodeStoreException pnse) {
                    LOGGER.error("failed to save alerts manager data", pnse);
                }
            }
        };
    }

    //------------------------------------------------------------------------
    // The Config class represents the configuration of the alerts manager.  It
    // is immutable.
    //------------------------------------------------------------------------
    @Immutable
    public static class Config implements Serializable {

        /**
         * Every Config built by the public constructor holds exactly one entry here per descriptor
         * in STATIC_CONFIG. setTriggerConfig only replaces entries for known ids, so its results
         * keep that property.
         */
        private final
        ImmutableMap<TriggerId, TriggerConfig> staticTriggerConfigMap;

        private final
        ImmutableMap<ContextTriggerId, ContextTriggerConfig> contextualTriggerConfigMap;

        private final boolean ignoreRepeatedAlertsEnabled;

        private final long ignoreRepeatedAlertsInterval;

        private final boolean sendAlertCleared;

        private final
        LoggingNotifierConfig loggingNotifierConfig;

        private final
        InAppNotifierConfig inAppNotifierConfig;

        private final
        EmailNotifierConfig emailNotifierConfig;

        private final
        SyslogNotifierConfig syslogNotifierConfig;

        /**
         * The four notifier configs in a fixed order, derived in both constructors;
         * isNotifierEnabled scans it.
         */
        private final
        ImmutableList<NotifierConfig> notifierConfigs;

        /**
         * Builds the two maps from lists keyed by each config's id, runs cleanUpTriggerConfigs on
         * the static map builder before freezing it, and derives notifierConfigs from the four
         * notifier configs.
         */
        public Config(List<TriggerConfig> triggerConfigs, List<ContextTriggerConfig> contextTriggerConfigs, long ignoreRepeatedAlertsInterval, boolean ignoreRepeatedAlertsEnabled, boolean sendAlertCleared, LoggingNotifierConfig loggingNotifierConfig, InAppNotifierConfig inAppNotifierConfig, EmailNotifierConfig emailNotifierConfig, SyslogNotifierConfig syslogNotifierConfig) {
            if (triggerConfigs == null)
                throw new IllegalArgumentException("triggerConfigs is null");
            if (contextTriggerConfigs == null)
                throw new IllegalArgumentException("contextTriggerConfigs is null");
            if (loggingNotifierConfig == null)
                throw new IllegalArgumentException("loggingNotifierConfig is null");
            if (inAppNotifierConfig == null)
                throw new IllegalArgumentException("inAppNotifierConfig is null");
            if (emailNotifierConfig == null)
                throw new IllegalArgumentException("emailNotifierConfig is null");
            if (syslogNotifierConfig == null)
                throw new IllegalArgumentException("syslogNotifierConfig is null");
            ImmutableMapBuilder<TriggerId, TriggerConfig> staticTriggerConfigMapBuilder = new ImmutableMapBuilder<>();
            for (TriggerConfig triggerConfig : triggerConfigs)
                staticTriggerConfigMapBuilder.put(triggerConfig.getId(), triggerConfig);
            cleanUpTriggerConfigs(staticTriggerConfigMapBuilder);
            ImmutableMapBuilder<ContextTriggerId, ContextTriggerConfig> contextTriggerConfigMapBuilder = new ImmutableMapBuilder<>();
            for (ContextTriggerConfig triggerConfig : contextTriggerConfigs)
                contextTriggerConfigMapBuilder.put(triggerConfig.getId(), triggerConfig);
            this.staticTriggerConfigMap = staticTriggerConfigMapBuilder.freeze();
            this.contextualTriggerConfigMap = contextTriggerConfigMapBuilder.freeze();
            this.ignoreRepeatedAlertsInterval = ignoreRepeatedAlertsInterval;
            this.ignoreRepeatedAlertsEnabled = ignoreRepeatedAlertsEnabled;
            this.sendAlertCleared = sendAlertCleared;
            this.loggingNotifierConfig = loggingNotifierConfig;
            this.inAppNotifierConfig = inAppNotifierConfig;
            this.emailNotifierConfig = emailNotifierConfig;
            this.syslogNotifierConfig = syslogNotifierConfig;
            this.notifierConfigs = CollectionUtils.toImmutableList(new NotifierConfig[]{loggingNotifierConfig, inAppNotifierConfig, emailNotifierConfig, syslogNotifierConfig});
        }

        /**
         * Used by the copy-with setters. It turns the given maps into immutable maps without
         * running cleanUpTriggerConfigs, because the static map comes from an existing Config.
         */
        private Config(Map<TriggerId, TriggerConfig> triggerConfigMap, Map<ContextTriggerId, ContextTriggerConfig> contextualTriggerConfigMap, long ignoreRepeatedAlertsInterval, boolean ignoreRepeatedAlertsEnabled, boolean sendAlertCleared, LoggingNotifierConfig loggingNotifierConfig, InAppNotifierConfig inAppNotifierConfig, EmailNotifierConfig emailNotifierConfig, SyslogNotifierConfig syslogNotifierConfig) {
            if (triggerConfigMap == null)
                throw new IllegalArgumentException("triggerConfigMap is null");
            if (contextualTriggerConfigMap == null)
                throw new IllegalArgumentException("contextTriggerConfigs is null");
            if (loggingNotifierConfig == null)
                throw new IllegalArgumentException("loggingNotifierConfig is null");
            if (inAppNotifierConfig == null)
                throw new IllegalArgumentException("inAppNotifierConfig is null");
            if (emailNotifierConfig == null)
                throw new IllegalArgumentException("emailNotifierConfig is null");
            this.staticTriggerConfigMap = CollectionUtils.toImmutableMap(triggerConfigMap);
            this.contextualTriggerConfigMap = CollectionUtils.toImmutableMap(contextualTriggerConfigMap);
            this.ignoreRepeatedAlertsInterval = ignoreRepeatedAlertsInterval;
            this.ignoreRepeatedAlertsEnabled = ignoreRepeatedAlertsEnabled;
            this.sendAlertCleared = sendAlertCleared;
            this.loggingNotifierConfig = loggingNotifierConfig;
            this.inAppNotifierConfig = inAppNotifierConfig;
            this.emailNotifierConfig = emailNotifierConfig;
            this.syslogNotifierConfig = syslogNotifierConfig;
            this.notifierConfigs = CollectionUtils.toImmutableList(new NotifierConfig[]{loggingNotifierConfig, inAppNotifierConfig, emailNotifierConfig, syslogNotifierConfig});
        }

        /**
         * Brings the static map into line with the descriptor catalogue in place. Entries without
         * a descriptor are removed. Each missing descriptor gets a default config, with the
         * descriptor's default sample value (or null), its enabled-by-default flag and WARNING
         * severity. Then every config is re-put with the descriptor's options merged in.
         */
        private static void cleanUpTriggerConfigs(Map<TriggerId, TriggerConfig> triggerConfigMap) {
            Map<TriggerId, TriggerDescriptor> descriptorMap = STATIC_CONFIG.getTriggerDescriptorMap();
            Iterator<Map.Entry<TriggerId, TriggerConfig>> iter = triggerConfigMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<TriggerId, TriggerConfig> entry = iter.next();
                if (!descriptorMap.containsKey(entry.getKey()))
                    iter.remove();
            }
            for (TriggerDescriptor descriptor : descriptorMap.values()) {
                TriggerId triggerId = descriptor.getId();
                TriggerConfig triggerConfig = triggerConfigMap.get(triggerId);
                if (triggerConfig == null) {
                    Comparable<?> defaultValue = descriptor.isSampleBased() ? descriptor.getTriggerSampleDescriptor().getDefaultValue() : null;
                    triggerConfig = new TriggerConfigImpl(triggerId, defaultValue, descriptor.isEnabledByDefault(), SyslogSeverity.valueOf(DEFAULT_SYSLOG_SEVERITY));
                    triggerConfigMap.put(triggerId, triggerConfig);
                }
                TriggerOptionsConfig triggerOptionsConfig = triggerConfig.getTriggerOptions();
                for (TriggerOption<?> triggerOption : descriptor.getOptionsConfig().getOptions()) {
                    // Only option keys the config lacks are added from the descriptor, so stored
                    // option values win over descriptor defaults.
                    if (!(triggerOptionsConfig.getOption(triggerOption.getOptionKey()) != null))
                        triggerOptionsConfig = triggerOptionsConfig.setOption(triggerOption);
                }
                triggerConfig = triggerConfig.setTriggerOptions(triggerOptionsConfig);
                triggerConfigMap.put(triggerId, triggerConfig);
            }
        }

        /**
         * Unknown ids throw NoSuchObjectException. Otherwise the result is a copy with this one
         * static entry replaced, and every other field is shared unchanged.
         */
        public Config setTriggerConfig(TriggerConfig triggerConfig) throws NoSuchObjectException {
            if (triggerConfig == null)
                throw new IllegalArgumentException("triggerConfig is null");
            TriggerId triggerId = triggerConfig.getId();
            if (!STATIC_CONFIG.getTriggerDescriptorMap().containsKey(triggerId))
                throw new NoSuchObjectException("no such trigger id: " + triggerId);
            ImmutableMap<TriggerId, TriggerConfig> triggerConfigMap = CollectionUtils.immutablePut(staticTriggerConfigMap, triggerId, triggerConfig);
            return new Config(triggerConfigMap, contextualTriggerConfigMap, ignoreRepeatedAlertsInterval, ignoreRepeatedAlertsEnabled, sendAlertCleared, loggingNotifierConfig, inAppNotifierConfig, emailNotifierConfig, syslogNotifierConfig);
        }

        public long getIgnoreRepeatedAlertsInterval() {
            return ignoreRepeatedAlertsInterval;
        }

        public Config setIgnoreRepeatedAlertsInterval(long ignoreRepeatedAlertsInterval) {
            return new Config(staticTriggerConfigMap, contextualTriggerConfigMap, ignoreRepeatedAlertsInterval, ignoreRepeatedAlertsEnabled, sendAlertCleared, loggingNotifierConfig, inAppNotifierConfig, emailNotifierConfig, syslogNotifierConfig);
        }

        public boolean isIgnoreRepeatedAlertsEnabled() {
            return ignoreRepeatedAlertsEnabled;
        }

        public Config setIgnoreRepeatedAlertsEnabled(boolean ignoreRepeatedAlertsEnabled) {
            return new Config(staticTriggerConfigMap, contextualTriggerConfigMap, ignoreRepeatedAlertsInterval, ignoreRepeatedAlertsEnabled, sendAlertCleared, loggingNotifierConfig, inAppNotifierConfig, emailNotifierConfig, syslogNotifierConfig);
        }

        public boolean isSendAlertCleared() {
            return sendAlertCleared;
        }

        public Config setSendAlertCleared(boolean sendAlertCleared) {
            return new Config(staticTriggerConfigMap, contextualTriggerConfigMap, ignoreRepeatedAlertsInterval, ignoreRepeatedAlertsEnabled, sendAlertCleared, loggingNotifierConfig, inAppNotifierConfig, emailNotifierConfig, syslogNotifierConfig);
        }

        public Map<TriggerId, TriggerConfig> getStaticTriggerConfigMap() {
            return staticTriggerConfigMap;
        }

        public ImmutableMap<ContextTriggerId, ContextTriggerConfig> getContextTriggerConfigMap() {
            return contextualTriggerConfigMap;
        }

        /**
         * A linear scan for context ids whose base trigger id and context both match. The filter
         * string is ignored, so several ids can match; the result is an empty list when none do.
         */
        public List<ContextTriggerId> getPotentialContextTriggerIds(TriggerId idString, TriggerContext context) {

            List<ContextTriggerId> potentialMatch = new ArrayList<>();
            for (ContextTriggerId contextTriggerId : contextualTriggerConfigMap.keySet()) {
                if (contextTriggerId.getTriggerId().equals(idString) && contextTriggerId.getContext().equals(context))
                    potentialMatch.add(contextTriggerId);
            }
            return potentialMatch;
        }


        /**********************************************************
         * We want to update the map, create a new builder from the old map
         *
         * @param triggerConfig Conntextual Trigger configs
         * @return config
         ************************************************************/
        public Config addContextTriggerConfig(ContextTriggerConfig triggerConfig) {
            // Starts a builder from the current map and puts by id, so an existing config with the
            // same id is replaced.
            ImmutableMapBuilder<ContextTriggerId, ContextTriggerConfig> mapBuilder =
                    new ImmutableMapBuilder<>(contextualTriggerConfigMap);
            mapBuilder.put(triggerConfig.getId(), triggerConfig);

            return new Config(staticTriggerConfigMap, mapBuilder.freeze(), ignoreRepeatedAlertsInterval, ignoreRepeatedAlertsEnabled, sendAlertCleared, loggingNotifierConfig, inAppNotifierConfig, emailNotifierConfig, syslogNotifierConfig);
        }

        public Config removeContextTriggerConfig(ContextTriggerConfig triggerConfig) {

            ImmutableMapBuilder<ContextTriggerId, ContextTriggerConfig> mapBuilder =
                    new ImmutableMapBuilder<>(contextualTriggerConfigMap);
            // Removal is by id only; the config's other fields play no part.
            mapBuilder.remove(triggerConfig.getId());

            return new Config(staticTriggerConfigMap, mapBuilder.freeze(), ignoreRepeatedAlertsInterval, ignoreRepeatedAlertsEnabled, sendAlertCleared, loggingNotifierConfig, inAppNotifierConfig, emailNotifierConfig, syslogNotifierConfig);
        }

        public LoggingNotifierConfig getLoggingNotifierConfig() {
            return loggingNotifierConfig;
        }

        public Config setLoggingNotifierConfig(LoggingNotifierConfig loggingNotifierConfig) {
            if (loggingNotifierConfig == null)
                throw new IllegalArgumentException("loggingNotifierConfig is null");
            return new Config(staticTriggerConfigMap, contextualTriggerConfigMap, ignoreRepeatedAlertsInterval, ignoreRepeatedAlertsEnabled, sendAlertCleared, loggingNotifierConfig, inAppNotifierConfig, emailNotifierConfig, syslogNotifierConfig);
        }

        public InAppNotifierConfig getInAppNotifierConfig() {
            return inAppNotifierConfig;
        }

        public Config setInAppNotifierConfig(InAppNotifierConfig inAppNotifierConfig) {
            if (inAppNotifierConfig == null)
                throw new IllegalArgumentException("inAppNotifierConfig is null");
            return new Config(staticTriggerConfigMap, contextualTriggerConfigMap, ignoreRepeatedAlertsInterval, ignoreRepeatedAlertsEnabled, sendAlertCleared, loggingNotifierConfig, inAppNotifierConfig, emailNotifierConfig, syslogNotifierConfig);
        }

        public EmailNotifierConfig getEmailNotifierConfig() {
            return emailNotifierConfig;
        }

        public Config setEmailNotifierConfig(EmailNotifierConfig emailNotifierConfig) {
            if (emailNotifierConfig == null)
                throw new IllegalArgumentException("emailNotifierConfig is null");
            return new Config(staticTriggerConfigMap, contextualTriggerConfigMap, ignoreRepeatedAlertsInterval, ignoreRepeatedAlertsEnabled, sendAlertCleared, loggingNotifierConfig, inAppNotifierConfig, emailNotifierConfig, syslogNotifierConfig);
        }

        public SyslogNotifierConfig getSyslogNotifierConfig() {
            return syslogNotifierConfig;
        }

        public Config setSyslogNotifierConfig(SyslogNotifierConfig syslogNotifierConfig) {
            if (syslogNotifierConfig == null)
                throw new IllegalArgumentException("syslogNotifierConfig is null");
            return new Config(staticTriggerConfigMap, contextualTriggerConfigMap, ignoreRepeatedAlertsInterval, ignoreRepeatedAlertsEnabled, sendAlertCleared, loggingNotifierConfig, inAppNotifierConfig, emailNotifierConfig, syslogNotifierConfig);
        }

        public boolean isNotifierEnabled() {
            // True as soon as any notifier config reports enabled; false only when all four are
            // off.
            for (NotifierConfig notifierConfig : notifierConfigs) {
                if (notifierConfig.isEnabled()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Config))
                return false;
            Config c = (Config) o;
            // hashCode below combines exactly the fields compared here, so equal configs hash
            // alike; a field added to one of the two methods must be added to the other.
            return Objects.equals(staticTriggerConfigMap, c.staticTriggerConfigMap) && ignoreRepeatedAlertsInterval == c.ignoreRepeatedAlertsInterval && ignoreRepeatedAlertsEnabled == c.ignoreRepeatedAlertsEnabled && Objects.equals(loggingNotifierConfig, c.loggingNotifierConfig) && Objects.equals(inAppNotifierConfig, c.inAppNotifierConfig) && Objects.equals(emailNotifierConfig, c.emailNotifierConfig) && Objects.equals(contextualTriggerConfigMap, c.contextualTriggerConfigMap) && Objects.equals(sendAlertCleared, c.sendAlertCleared);
        }

        @Override
        public int hashCode() {
            // Combines the field hashes with XOR. The long interval is truncated to int, and the
            // booleans map to 1 and 2 so that each one changes a different bit.
            return Objects.hashCode(staticTriggerConfigMap) ^ (int) ignoreRepeatedAlertsInterval ^ (ignoreRepeatedAlertsEnabled ? 1 : 0) ^ Objects.hashCode(loggingNotifierConfig) ^ Objects.hashCode(inAppNotifierConfig) ^ Objects.hashCode(emailNotifierConfig) ^ Objects.hashCode(contextualTriggerConfigMap) ^ Objects.hashCode(sendAlertCleared ? 2 : 0);
        }
    }

    @Override
    public AlertChecker createAlertChecker() {
        // Each call returns a new checker, bound to this manager, that reads whichever snapshot is
        // current when it is used.
        return new AlertChecker();
    }

    public class AlertChecker {
        /**
         * A disabled trigger is never an alert. A non-sample trigger is an alert whenever it is
         * enabled. A sample-based one is an alert when isThresholdExceeded holds. No history or
         * repeat rules are involved.
         */
        public boolean isAlert(TriggerConfig triggerConfig, TriggerDescriptor triggerDescriptor, Object sampleValue) {
            if (!triggerConfig.isEnabled())
                return false;
            if (!triggerDescriptor.isSampleBased())
                return true;
            if (isThresholdExceeded(triggerDescriptor, triggerConfig, sampleValue))
                return true;

            return false;
        }

        /**
         * Resolves the descriptor and config the same way generateAlert does, including the
         * fallback to the static map, but runs at once on the caller's thread. It has no history,
         * no repeat check and no stateLock, and it reads the volatile snapshot once.
         */
        public boolean isAlert(TriggerId triggerId, Object sampleValue) {
            TriggerDescriptor descriptor;
            if (triggerId instanceof ContextTriggerId) {
                descriptor = STATIC_CONFIG.getTriggerDescriptorMap().get(((ContextTriggerId) triggerId).getTriggerId());
            } else {
                descriptor = STATIC_CONFIG.getTriggerDescriptorMap().get(triggerId);
            }

            if (descriptor == null) {
                LOGGER.error("no such trigger id: " + triggerId);
                return false;
            }
            Config config = AlertsManagerImpl.this.config;
            TriggerConfig triggerConfig;
            if (descriptor.hasStaticContext()) {
                triggerConfig = config.getStaticTriggerConfigMap().get(triggerId);
            } else {
                triggerConfig = config.getContextTriggerConfigMap().get(triggerId);
            }

            if (triggerConfig == null) {
                triggerConfig = config.getStaticTriggerConfigMap().get(triggerId);
                if (triggerConfig == null)
                    return false;
            }

            if (!triggerConfig.isEnabled())
                return false;

            if (!descriptor.isSampleBased())
                return true;
            if (isThresholdExceeded(descriptor, triggerConfig, sampleValue))
                return true;

            return false;
        }

    }

    @Override
    public CustomAlertChecker createCustomAlertChecker(SdfConfigManager sdfConfigManager, UserDefinedEntityProperties userDefinedEntityProperties, HistoricalDeviceInfoService historicalDeviceInfoService) {
        return new CustomAlertChecker(sdfConfigManager, userDefinedEntityProperties, historicalDeviceInfoService);
    }

    /**
     * Decides whether flow data falls under a context trigger's flex filter, using the SDF config,
     * entity properties and historical device info given at construction together with the
     * manager's groupService.
     */
    public class CustomAlertChecker {
        private SdfConfigManager sdfConfigManager;
        private UserDefinedEntityProperties entityProperties;
        private HistoricalDeviceInfoService historicalDeviceInfoService;

        public CustomAlertChecker(SdfConfigManager sdfConfigManager, UserDefinedEntityProperties entityProperties, HistoricalDeviceInfoService historicalDeviceInfoService) {
            ValidationUtils.checkNull(sdfConfigManager);
            ValidationUtils.checkNull(entityProperties);
            ValidationUtils.checkNull(historicalDeviceInfoService);
            this.sdfConfigManager = sdfConfigManager;
            this.entityProperties = entityProperties;
            this.historicalDeviceInfoService = historicalDeviceInfoService;
        }

        /**
         * Static-context triggers always answer false here. For others the context config is
         * looked up by the given id; a missing one is null, which isRelevantQosData treats as not
         * relevant.
         */
        public boolean isRelevantData(TriggerId triggerId, AlertData alertData) {
            TriggerDescriptor descriptor;
            if (triggerId instanceof ContextTriggerId) {
                descriptor = STATIC_CONFIG.getTriggerDescriptorMap().get(((ContextTriggerId) triggerId).getTriggerId());
            } else {
                descriptor = STATIC_CONFIG.getTriggerDescriptorMap().get(triggerId);
            }

            if (descriptor == null) {
                LOGGER.error("no such trigger id: " + triggerId);
                return false;
            }
            Config config = AlertsManagerImpl.this.config;
            TriggerConfig triggerConfig;
            if (!descriptor.hasStaticContext()) {
                triggerConfig = config.getContextTriggerConfigMap().get(triggerId);
                return isRelevantQosData(alertData, triggerConfig);
            } else {
                return false;
            }
        }

        /**
         * An empty filter matches all data. Otherwise the filter is evaluated to entities, and the
         * record matches when its exporter's device serial equals an entity's device and the
         * record has an INTERFACE_INDEX. An entity with no interface name matches any interface;
         * one with a name needs the historical name for that index to equal it. Records without an
         * interface index never match a non-empty filter.
         */
        private boolean isRelevantQosData(AlertData alertData, TriggerConfig triggerConfig) {
            if (triggerConfig instanceof ContextTriggerConfig) {
                String filter = ((ContextTriggerConfig) triggerConfig).getFilter();
                if (filter.isEmpty()) return true;
                FlexFilterEvaluator evaluator = new FlexFilterEvaluator(sdfConfigManager, historicalDeviceInfoService, entityProperties, groupService);
                try {
                    FlexFilterEntry evaluateFlexSearchString = evaluator.evaluateFlexSearchString(filter);
                    List<FlexFilterEntity> filterEntities = evaluateFlexSearchString.getFilterEntities();
                    DataRecord dataRecord = alertData.getDataRecord();
                    ExporterId exporterId = dataRecord.getExporterId();
                    DeviceSerial deviceSerial = ExporterId.toDeviceSerial(exporterId);
                    for (FlexFilterEntity entity : filterEntities) {
                        if (entity.getDeviceSerial().equals(deviceSerial)) {
                            UnsignedInteger ifIndex = dataRecord.readFieldValueOrNull(SnmpInfoElements.INTERFACE_INDEX);
                            if (ifIndex != null) {
                                if (entity.getInterfaceName() == null || entity.getInterfaceName().equals(historicalDeviceInfoService.getInterfaceName(deviceSerial, ifIndex.longValue()))) {
                                    return true;
                                }
                            }
                        }
                    }
                    return false;
                } catch (InvalidFlexExpressionException | ConversionException e) {
                    LOGGER.debug("Unable to parse filter string: {}", filter, e);
                    return false;
                } catch (InvalidDataException e) {
                    LOGGER.error("Unable : " + filter, e);
                    return false;
                }
            }
            return false;
        }
    }

    /**
     * Index of Triggers.values(): each descriptor by id, and each group's trigger ids in the order
     * Triggers.values() lists them.
     */
    public static class StaticConfig {
        private final ImmutableMap<TriggerGroup, ImmutableList<TriggerId>> triggerGroupMap;
        private final ImmutableMap<TriggerId, TriggerDescriptor> triggerDescriptorMap;

        @SuppressWarnings("unchecked")
        public StaticConfig() {
            ImmutableMapBuilder<TriggerId, TriggerDescriptor> triggerDescriptorMapBuilder = new ImmutableMapBuilder<>();
            ImmutableMapBuilder<TriggerGroup, ImmutableList<TriggerId>> triggerGroupMapBuilder = new ImmutableMapBuilder<>();
            for (TriggerDescriptor descriptor : Triggers.values()) {
                TriggerId triggerId = descriptor.getId();
                TriggerGroup triggerGroup = descriptor.getGroup();
                triggerDescriptorMapBuilder.put(triggerId, descriptor);
                // The builder is read back while it is being filled, and each group list is
                // replaced by a copy with one more id, so a group appears in the map only once it
                // has at least one trigger.
                ImmutableList<TriggerId> groupTriggers = triggerGroupMapBuilder.get(triggerGroup);
                if (groupTriggers == null) {
                    groupTriggers = CollectionUtils.toImmutableList(triggerId);
                } else {
                    groupTriggers = CollectionUtils.immutableAdd(groupTriggers, triggerId);
                }
                triggerGroupMapBuilder.put(triggerGroup, groupTriggers);
            }
            this.triggerGroupMap = triggerGroupMapBuilder.freeze();
            this.triggerDescriptorMap = triggerDescriptorMapBuilder.freeze();
        }

        public Map<TriggerGroup, ImmutableList<TriggerId>> getTriggerGroupMap() {
            return triggerGroupMap;
        }

        public Map<TriggerId, TriggerDescriptor> getTriggerDescriptorMap() {
            return triggerDescriptorMap;
        }
    }

    //------------------------------------------------------------------------
    // The LastAlertInfo class keeps track of the last alert data for a given
    // trigger identity.
    //
    // Instances of this class are mutable but should be used in a thread-safe
    // fashion.
    //------------------------------------------------------------------------
    protected static class LastAlertInfo {

        /**
         * History for one threshold identity: the latest data seen, from setLastAlert, and the
         * latest dispatch, from setLastDispatched. The two are updated separately, because data is
         * recorded even when nothing is dispatched.
         */
        private DataRecord alertRecord;
        private List<Object> lastFieldValues;
        private Object lastSampleValue;
        /**
         * Starts at Long.MIN_VALUE so that the first alert for a new identity is not a repeat, and
         * lastDispatchedPositive starts false so that no clear can be sent before a raise.
         */
        private long lastDispatchedTime = Long.MIN_VALUE;
        private boolean lastDispatchedPositive;

        public List<Object> getLastFieldValues() {
            return lastFieldValues;
        }

        public Object getLastSampleValue() {
            return lastSampleValue;
        }

        public long getLastDispatchedTime() {
            return lastDispatchedTime;
        }

        public boolean isLastDispatchedPositive() {
            return lastDispatchedPositive;
        }

        public DataRecord getDataRecord() {
            return alertRecord;
        }

        public void setLastAlert(Alert alert) {
            if (alert == null)
                throw new IllegalArgumentException("alert is null");
            this.lastFieldValues = alert.getFieldValues();
            // Non-sample alerts store a null sample. The threshold re-check in
            // setStaticTriggerConfig passes this value to isThresholdExceeded, which rejects null.
            this.lastSampleValue = alert.isSampleBased() ? alert.getSampleValue() : null;
            this.alertRecord = alert.getDataRecord();
        }

        public void setLastDispatched(long time, boolean positive) {
            this.lastDispatchedTime = time;
            this.lastDispatchedPositive = positive;
        }
    }

    /**
     * Shared scheduler used only to delay the flush in dispatchAlert; the flush itself runs on
     * generateAlertsExecutor.
     */
    private static final ScheduledExecutorService SCHEDULER = ThreadManagement.getSharedScheduledExecutorService();

    /**
     * Batches alerts. The first alert after a flush schedules a new flush 1,000 ms later, and
     * later alerts just join pendingAlerts. Alerts dispatched at 0, 300 and 900 ms reach listeners
     * as one list of three at about 1,000 ms. In this class it is called only while holding
     * stateLock, which also guards the list and the flag in the flush.
     */
    public void dispatchAlert(final Alert alert) {
        if (alert == null)
            throw new IllegalArgumentException("alert is null");

        pendingAlerts.add(alert);

        if (!dispatchScheduled) {
            dispatchScheduled = true;
            SCHEDULER.schedule(new Runnable() {
                @Override
                public void run() {
                    // The delayed task does not flush on the scheduler thread. It queues the flush
                    // on generateAlertsExecutor, which then takes stateLock, so alert generation
                    // and flushing run on the same executor.
                    generateAlertsExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (stateLock) {
                                // The flag is reset before the list is emptied, both under the
                                // lock, so an alert added after this flush schedules a new one
                                // rather than being left waiting.
                                dispatchScheduled = false;
                                if (!pendingAlerts.isEmpty()) {
                                    List<Alert> alerts = new ArrayList<>(pendingAlerts);
                                    pendingAlerts.clear();
                                    fireAlertDispatchEvent(alerts);
                                }
                            }
                        }
                    });
                }
            }, ALERT_DISPATCH_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
        }
    }

    private void dispatchOptionsRecord(List<DataRecord> optionsRecords) {
        if (optionsRecords == null)
            throw new IllegalArgumentException("optionsRecord is null");
        // Hands the list to options record listeners unchanged.
        optionsRecordEventDispatcher.getDispatchingProxy().dispatchOptionsRecords(optionsRecords);
    }

    private void fireStaticTriggerConfigEvent(TriggerConfig triggerConfig) {
        if (triggerConfig == null)
            throw new IllegalArgumentException("triggerConfig is null");
        // Static trigger changes are always announced with the flag true, unlike context triggers,
        // whose flag comes from isUnique.
        triggerConfigEventDispatcher.getDispatchingProxy().triggerConfigEvent(new TriggerConfigEvent(triggerConfig, true));
    }

    private void fireTriggerConfigEvent(TriggerConfig triggerConfig) {
        if (triggerConfig == null)
            throw new IllegalArgumentException("triggerConfig is null");
        triggerConfigEventDispatcher.getDispatchingProxy().triggerConfigEvent(new TriggerConfigEvent(triggerConfig, isUnique(triggerConfig.getId())));
    }

    /**
     * Reports whether a trigger stands alone. It is false when the base static trigger is enabled.
     * For a context id it is also false when any other context config shares the same base
     * trigger. Example: with the static trigger off and context configs A and B on the same base,
     * isUnique(A) is false; with only A present it is true. For a plain id only the static flag
     * matters.
     */
    private boolean isUnique(TriggerId triggerId) {
        TriggerId staticTriggerId = triggerId;
        if (triggerId instanceof ContextTriggerId) {
            staticTriggerId = ((ContextTriggerId) triggerId).getTriggerId();
        }

        boolean isUnique = true;

        TriggerConfig staticTriggerConfig = getStaticTriggerConfig(staticTriggerId);
        isUnique &= (!staticTriggerConfig.isEnabled());
        for (ContextTriggerConfig customTrigger : getContextTriggerConfigs()) {
            if (triggerId instanceof ContextTriggerId && !(customTrigger.getId().equals(triggerId))) {
                isUnique &= !(customTrigger.getId().getTriggerId().equals(staticTriggerId));
            }
            if (!isUnique)
                return false;
        }

        return isUnique;
    }

    private void fireNotifierConfigEvent(NotifierConfigEvent notifierConfigEvent) {
        notifierConfigEventDispatcher.getDispatchingProxy().notifierConfigChanged(notifierConfigEvent);
    }

    private void fireAlertDispatchEvent(List<Alert> alerts) {
        if (alerts == null)
            throw new IllegalArgumentException("alerts is null");
        alertEventDispatcher.getDispatchingProxy().alertsDispatched(alerts);
    }

    @Override
    public List<ContextTriggerId> getPotentialContextTriggerIds(TriggerId idString, TriggerContext context) {
        // Delegates to the current snapshot without touching shutdownSynchronizer.
        return config.getPotentialContextTriggerIds(idString, context);
    }

    /**
     * The first value is true when any static flow trigger is enabled. The second lists, in
     * trigger order, the non-null exporter ids that appear as keys in each flow trigger's
     * collapsed map. The list can repeat an exporter found by more than one trigger or interface.
     */
    @Override
    public Pair<Boolean, List<ExporterId>> getFilteredExporterIdsInfo(final SdfConfigManager sdfConfigManager, final UserDefinedEntityProperties entityProperties) {
        boolean hasEmptyFilter = false;
        List<ExporterId> exporterIds = new ArrayList<>();
        for (TriggerId staticFlowTriggerId : STATIC_CONFIG_FLOW_TRIGGER_IDS) {
            hasEmptyFilter |= getStaticTriggerConfig(staticFlowTriggerId).isEnabled();
            Map<Pair<ExporterId, Integer>, Pair<TriggerConfig, TriggerDescriptor>> collapsedEntityTriggerMap = getCollapsedEntityTriggerMap(staticFlowTriggerId, sdfConfigManager, entityProperties);
            List<Pair<ExporterId, Integer>> keySet = new ArrayList<>(collapsedEntityTriggerMap.keySet());
            for (Pair<ExporterId, Integer> pair : keySet) {
                ExporterId exporterId = pair.getFirst();
                if (exporterId != null) {
                    exporterIds.add(exporterId);
                }
            }
        }
        return ImmutablePair.makePair(hasEmptyFilter, exporterIds);
    }


    /**
     * Collapses the context configs of one base trigger into at most one config per exporter and
     * interface. Each config's flex filter is evaluated to entities, and entities on devices
     * unknown to the hierarchy model are skipped. The key pairs the exporter with an interface
     * index, or with null when the entity names no interface or the router has no interface
     * configuration. Filter parse failures are logged, and that config contributes nothing.
     */
    @Override
    public Map<Pair<ExporterId, Integer>, Pair<TriggerConfig, TriggerDescriptor>> getCollapsedEntityTriggerMap(TriggerId id, SdfConfigManager sdfConfigManager, UserDefinedEntityProperties entityProperties) {
        Map<Pair<ExporterId, Integer>, Pair<TriggerConfig, TriggerDescriptor>> result = new HashMap<>();
        if (hierarchyModel == null)
            return result;
        TriggerDescriptor triggerDescriptor = STATIC_CONFIG.getTriggerDescriptorMap().get(id);
        for (ContextTriggerConfig triggerConfig : getContextTriggerConfigs()) {
            if (triggerConfig.getId().getTriggerId().equals(id)) {
                LOGGER.debug(() -> "evaluating " + id.getIdString() + " filter " + triggerConfig.getFilter());
                String filter = triggerConfig.getFilter();
                FlexFilterEvaluator evaluator = new FlexFilterEvaluator(sdfConfigManager, null, entityProperties, groupService);
                try {
                    FlexFilterEntry evaluateFlexSearchString = evaluator.evaluateFlexSearchString(filter);
                    List<FlexFilterEntity> filterEntities = evaluateFlexSearchString.getFilterEntities();
                    for (FlexFilterEntity entity : filterEntities) {
                        RouterMonitorModel router = hierarchyModel.getRouter(entity.getDeviceSerial());
                        if (router == null) {
                            continue;
                        }
                        Integer interfaceIndex = null;
                        if (entity.getInterfaceName() != null) {
                            InterfaceConfiguration interfaceConfiguration = router.getInterfaceConfiguration();
                            if (interfaceConfiguration != null) {
                                interfaceIndex = router.getInterfaceConfiguration().getInterfaceIndex(entity.getInterfaceName());
                            }
                        }
                        ExporterId exporterId = ExporterId.fromDeviceSerial(entity.getDeviceSerial());
                        ImmutablePair<ExporterId, Integer> key = ImmutablePair.makePair(exporterId, interfaceIndex);
                        // On a key collision with a comparison function other than ALWAYS, the
                        // entry put back holds the config already stored, whichever threshold is
                        // larger. A new key, or a config using ALWAYS, stores the current config,
                        // replacing any earlier one for that key.
                        if (result.containsKey(key) && triggerConfig.getComparisonFunction() != ComparisonFunction.ALWAYS) {
                            TriggerConfig existingTriggerConfig = result.get(key).getFirst();
                            Comparable existingThresholdValue = existingTriggerConfig.getThresholdValue();
                            Comparable newThresholdValue = triggerConfig.getThresholdValue();
                            if (existingThresholdValue.compareTo(newThresholdValue) < 0) {
                                result.put(key, ImmutablePair.makePair(existingTriggerConfig, triggerDescriptor));
                            }
                        } else {
                            result.put(key, ImmutablePair.makePair(triggerConfig, triggerDescriptor));

                        }

                    }
                } catch (InvalidFlexExpressionException | ConversionException e) {
                    LOGGER.error("Unable to parse filter string: " + filter + " - " + e.getMessage());
                }
            }
        }

        return result;
    }

    /**
     * Installs a whole new snapshot and queues its write under stateLock. No listener events are
     * fired and no history is cleared or re-checked, unlike setStaticTriggerConfig.
     */
    @Override
    public void updateConfig(Config config) {
        synchronized (stateLock) {
            this.config = config;
            configWriteExecutor.execute(makeWriteConfigTask(config));
        }
    }
}
