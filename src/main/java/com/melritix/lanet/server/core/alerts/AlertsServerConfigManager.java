/*
 * Holds the alerts configuration for the server (static triggers, context triggers, repeat
 * suppression, the send-cleared flag and notifier settings), read once from a property-node store
 * and kept as one volatile Config snapshot. Every mutator takes stateLock, replaces the snapshot
 * with the value returned by the Config setter, and queues a background task that rewrites the
 * whole alerts subtree. Notifier and static trigger changes also fire a listener event. Public
 * calls are bracketed by a ShutdownSynchronizer acquire/release, so they fail with
 * IllegalStateException after close(). initializeDispatchers must be called after construction to
 * register a listener that passes dispatched alerts to the in-app, email and, outside test mode,
 * syslog notifiers.
 */
package com.melritix.lanet.server.core.alerts;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.concurrent.SkipToLastSerialExecutor;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.functor.ComparisonFunction;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeOp;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.lanet.commons.core.alerts.AlertListener;
import com.melritix.lanet.commons.core.alerts.AlertSource;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.alerts.AlertsManagerImpl;
import com.melritix.lanet.commons.core.alerts.AlertsManagerImpl.Config;
import com.melritix.lanet.commons.core.alerts.AlertsManagerImpl.StaticConfig;
import com.melritix.lanet.commons.core.alerts.NotifierConfigEvent;
import com.melritix.lanet.commons.core.alerts.NotifierConfigListener;
import com.melritix.lanet.commons.core.alerts.ServerAlertsManager;
import com.melritix.lanet.commons.core.alerts.TriggerConfigEvent;
import com.melritix.lanet.commons.core.alerts.TriggerConfigListener;
import com.melritix.lanet.commons.core.alerts.alert.Alert;
import com.melritix.lanet.commons.core.alerts.notification.EmailNotifier;
import com.melritix.lanet.commons.core.alerts.notification.EmailNotifierConfig;
import com.melritix.lanet.commons.core.alerts.notification.InAppNotifier;
import com.melritix.lanet.commons.core.alerts.notification.InAppNotifierConfig;
import com.melritix.lanet.commons.core.alerts.notification.LoggingNotifierConfig;
import com.melritix.lanet.commons.core.alerts.notification.Notifier;
import com.melritix.lanet.commons.core.alerts.notification.SyslogNotifierConfig;
import com.melritix.lanet.commons.core.alerts.notification.SyslogNotifierConfig.HostnameFormat;
import com.melritix.lanet.commons.core.alerts.notification.SyslogNotifierConfig.ProcessIdFormat;
import com.melritix.lanet.commons.core.alerts.notification.SyslogNotifierConfig.TimestampFormat;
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
import com.melritix.lanet.commons.email.AppMailer;
import com.melritix.lanet.commons.syslog.SyslogFacility;
import com.melritix.lanet.commons.syslog.SyslogProtocol;
import com.melritix.lanet.commons.syslog.SyslogSeverity;
import com.melritix.lanet.server.core.alerts.notification.LoggingNotifier;
import com.melritix.lanet.server.core.alerts.notification.SyslogNotifier;
import com.melritix.lanet.server.core.tech.syslog.SyslogManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlertsServerConfigManager implements ServerAlertsManager {
	
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * readConfig uses these defaults when the store has no alerts node. When the node exists, only
	 * sendAlertCleared and severity still fall back to them for a missing key.
	 */
	private static final boolean DEFAULT_SEND_ALERT_CLEARED = false;
	private static final boolean DEFAULT_SEND_INAPP_NOTIFICATIONS = false;
	private static final boolean DEFAULT_IGNORE_REPEATED_ALERTS_ENABLED = true;
	/**
	 * Five minutes in milliseconds: 5 * 60 * 1000 = 300000.
	 */
	private static final long DEFAULT_IGNORE_REPEATED_ALERTS_INTERVAL = 5 *  60 * 1000;
	/**
	 * Kept as the enum name so it can be handed to getString as a fallback and then go through
	 * SyslogSeverity.valueOf like any stored value.
	 */
	private static final String DEFAULT_SYSLOG_SEVERITY = SyslogSeverity.WARNING.name();

	/**
	 * Both dispatchers share the event-dispatch executor. Events are fired while stateLock is
	 * held, so they are submitted in the same order as the changes that caused them.
	 */
	private final EventDispatcher<TriggerConfigListener> triggerConfigEventDispatcher = EventDispatcher.makeDispatcher(TriggerConfigListener.class, SerialExecutors.EVENT_DISPATCH_EXECUTOR);
	private final EventDispatcher<NotifierConfigListener> notifierConfigEventDispatcher = EventDispatcher.makeDispatcher(NotifierConfigListener.class, SerialExecutors.EVENT_DISPATCH_EXECUTOR);

	/**
	 * Carries the NotificationDispatcher calls that go through the proxy built in
	 * initializeDispatchers.
	 */
	private final SerialExecutor notificationExecutor = new SerializingExecutor("AlertsManagerImpl.NotifierManager.NotificationTask");
	/**
	 * Receives write tasks. Each task carries a full Config snapshot, so the latest queued task on
	 * its own holds every change made so far.
	 */
	private final SerialExecutor configWriteExecutor = new SkipToLastSerialExecutor("AlertsManagerImpl.ConfigWriterTask");

	/**
	 * Serializes the read-modify-write of config. Readers skip this lock and rely on the field
	 * being volatile to see the latest snapshot.
	 */
	private final Object stateLock = new Object();
	/**
	 * Gates every public call. acquire() returning false means close() has begun, and each
	 * successful acquire is paired with release() in a finally block.
	 */
	private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

	/**
	 * Trigger descriptors and groups shared by all instances. It defines which static trigger ids
	 * exist, and readConfig drops stored triggers whose id is not in its descriptor map.
	 */
	private static final StaticConfig STATIC_CONFIG = new StaticConfig();

	/**
	 * This class never changes the snapshot in place; mutators assign the value returned by the
	 * Config setter while holding stateLock.
	 */
	@GuardedBy("stateLock")
	private volatile Config config;

	private final PropNodeStore configStore;
	private final SyslogManager syslogManager;
	private final LoggingNotifier loggingNotifier;
	private final InAppNotifier inAppNotifier;
	private final EmailNotifier emailNotifier;
	private final SyslogNotifier syslogNotifier;
	/**
	 * Sets the order of alert delivery and of closing. The logging notifier is not in this list,
	 * so it receives no dispatched alerts and is not closed by close().
	 */
	private final ImmutableList<Notifier> notifiers;
	/**
	 * Both stay null until initializeDispatchers runs, which is why close() checks them for null
	 * before unregistering.
	 */
	private AlertsManager alertsManager;
	private AlertListener dispatcher;

	/**
	 * Passes no syslog manager, which the main constructor accepts only when testMode is true.
	 */
	public AlertsServerConfigManager(PropNodeStore configStore, AppMailer appMailer, boolean testMode) throws PropNodeStoreException {
		this(configStore, appMailer, null, testMode);
    }

	/**
	 * Reads the stored config on this thread, so a store failure aborts construction with
	 * PropNodeStoreException.
	 */
	public AlertsServerConfigManager(PropNodeStore configStore, AppMailer appMailer, SyslogManager syslogManager, boolean testMode) throws PropNodeStoreException {
		// A null syslog manager is allowed only in test mode, where no SyslogNotifier is built.
		if (syslogManager == null && !testMode) {
			throw new IllegalArgumentException("Unable to support a null syslog manager in production");
		}
		this.syslogManager = syslogManager;

		this.configStore = configStore;
		this.config = readConfig();
		LoggingNotifierConfig loggingConfig = this.config.getLoggingNotifierConfig();
		// Outside test mode, a stored enabled logging notifier is switched off. The change is
		// written right away on this thread rather than through configWriteExecutor, so the store
		// matches before construction finishes.
		if (!testMode && loggingConfig.isEnabled()) {
			// never return an enable logging notifier in a release build
			loggingConfig = loggingConfig.setEnabled(false);
			config = config.setLoggingNotifierConfig(loggingConfig);
			writeConfig(this.config);
		}

		// Pushes the stored syslog settings to the manager once at startup; later changes arrive
		// through setSyslogNotifierConfig.
		if (this.syslogManager != null) {
			this.syslogManager.setConfig(this.config.getSyslogNotifierConfig());
		}

		// Each notifier starts with its part of the loaded config, and the setters below keep it
		// in step with the snapshot.
		loggingNotifier = new LoggingNotifier(loggingConfig);
		inAppNotifier = new InAppNotifier(this.config.getInAppNotifierConfig());
		emailNotifier = new EmailNotifier(appMailer, this.config.getEmailNotifierConfig());

		// In test mode the syslog notifier stays null and the list holds two notifiers; otherwise
		// it holds three.
		if (testMode) {
			syslogNotifier = null;
			notifiers = CollectionUtils.toImmutableList(inAppNotifier, emailNotifier);
		} else {
			syslogNotifier = new SyslogNotifier(this.syslogManager);
			notifiers = CollectionUtils.toImmutableList(inAppNotifier, emailNotifier, syslogNotifier);
		}
	}

	// Provides late construction of dispatchers.
	public void initializeDispatchers(AlertsManager alertsManager) {
		// Must be called after construction for alerts to reach any notifier. close() unregisters
		// only the proxy stored here.
		this.alertsManager = alertsManager;
		// The NotificationDispatcher is wrapped so that its alertsDispatched calls are handed to
		// notificationExecutor.
		dispatcher = ExecutorProxy.wrap(new NotificationDispatcher()).async().on(notificationExecutor);
		this.alertsManager.addAlertListener(dispatcher);
	}

	public void addTriggerConfigListener(TriggerConfigListener listener) {
		// Null is rejected before the shutdown gate, so a bad argument is reported as
		// IllegalArgumentException even after close. The other methods here follow the same order.
		if (listener == null) {
			throw new IllegalArgumentException("listener is null");
		}
		// The throw happens outside the try, so the finally releases the gate only after a
		// successful acquire.
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("alerts manager is closed");
		}
		try {
			triggerConfigEventDispatcher.addListener(listener);
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	public void removeTriggerConfigListener(TriggerConfigListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("listener is null");
		}
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("alerts manager is closed");
		}
		try {
			triggerConfigEventDispatcher.removeListener(listener);
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Listeners here are told of changes to the logging, in-app, email and syslog settings.
	 * Nothing fires for the repeat-suppression or send-cleared flags.
	 */
	public void addNotifierConfigListener(NotifierConfigListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("listener is null");
		}
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("alerts manager is closed");
		}
		try {
			notifierConfigEventDispatcher.addListener(listener);
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	public void removeNotifierConfigListener(NotifierConfigListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("listener is null");
		}
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("alerts manager is closed");
		}
		try {
			notifierConfigEventDispatcher.removeListener(listener);
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * When the base trigger is the drop-rate trigger, three hidden companions are added first.
	 * Each is added through a nested call that takes the gate and stateLock on its own.
	 */
	public void addContextTriggerConfig(ContextTriggerConfig triggerConfig) {
		if (triggerConfig == null) {
			throw new IllegalArgumentException("triggerConfig is null");
		}
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("alerts manager is closed");
		}
		try {
			// Runs outside stateLock. Each companion add queues its own snapshot write before the
			// drop-rate entry itself is added.
			changeHiddenContextTriggerConfig(triggerConfig);
			synchronized (stateLock) {
				// Config.addContextTriggerConfig decides how an entry with an existing id is
				// handled. No event is fired for context triggers.
				config = config.addContextTriggerConfig(triggerConfig);
				configWriteExecutor.execute(makeWriteConfigTask(config));
			}
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	// A drop rate trigger also configures the hidden jitter, one-way delay and unreachability triggers.
	private void changeHiddenContextTriggerConfig(ContextTriggerConfig contextTriggerConfig) {
		if(contextTriggerConfig.getId().getTriggerId().equals(Triggers.NETFLOW_PFR_TCA_DROP_RATE.getId())) {

				// Each companion keeps the drop-rate entry's filter and context in its id and
				// copies threshold, comparison, enabled flag, severity, options and filter.
				// Re-adding the drop-rate entry therefore resets all four together.
				addContextTriggerConfig(new ContextTriggerConfig(ContextTriggerId.getContextTriggerId(
						Triggers.NETFLOW_PFR_TCA_JITTER_INTER_ARRIVAL_MEAN.getId(), 
						contextTriggerConfig.getId().getFilter(),
						contextTriggerConfig.getId().getContext()),
						contextTriggerConfig.getThresholdValue(),
						contextTriggerConfig.getComparisonFunction(),
						contextTriggerConfig.isEnabled(),
						contextTriggerConfig.getSyslogSeverity(),
						contextTriggerConfig.getTriggerOptions(),
						contextTriggerConfig.getFilter()));


				addContextTriggerConfig(new ContextTriggerConfig(ContextTriggerId.getContextTriggerId(
						Triggers.NETFLOW_PFR_TCA_ONE_WAY_DELAY.getId(), 
						contextTriggerConfig.getId().getFilter(),
						contextTriggerConfig.getId().getContext()),
						contextTriggerConfig.getThresholdValue(),
						contextTriggerConfig.getComparisonFunction(),
						contextTriggerConfig.isEnabled(),
						contextTriggerConfig.getSyslogSeverity(),
						contextTriggerConfig.getTriggerOptions(),
						contextTriggerConfig.getFilter()));

				addContextTriggerConfig(new ContextTriggerConfig(ContextTriggerId.getContextTriggerId(
						Triggers.NETFLOW_PFR_TCA_TRANS_UNREACHABILITY.getId(),
						contextTriggerConfig.getId().getFilter(),
						contextTriggerConfig.getId().getContext()),
						contextTriggerConfig.getThresholdValue(),
						contextTriggerConfig.getComparisonFunction(),
						contextTriggerConfig.isEnabled(),
						contextTriggerConfig.getSyslogSeverity(),
						contextTriggerConfig.getTriggerOptions(),
						contextTriggerConfig.getFilter()));
		}
	}

	/**
	 * Removal needs an entry equal to the argument among the map's values, not just a matching id.
	 * Only the given entry is removed: hidden companions stay and no event fires.
	 */
	public void removeContextTriggerConfig(ContextTriggerConfig triggerConfig) {
		if (triggerConfig == null) {
			throw new IllegalArgumentException("triggerConfig is null");
		}
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("alerts manager is closed");
		}
		try {
			synchronized (stateLock) {
				if (!config.getContextTriggerConfigMap().containsValue(triggerConfig)) {
					// Thrown while the gate is held; the finally below still releases it.
					throw new NoSuchObjectException("cannot find triggerConfig in map");
				}
				config = config.removeContextTriggerConfig(triggerConfig);
				configWriteExecutor.execute(makeWriteConfigTask(config));
			}
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Nothing happens unless the config changed. The live notifier is updated first, then the
	 * snapshot, then a write is queued and listeners are told. All of this runs under stateLock,
	 * so a concurrent setter cannot slip in between the steps.
	 */
	public void setEmailNotifierConfig(EmailNotifierConfig emailNotifierConfig) {
		if (emailNotifierConfig == null) {
			throw new IllegalArgumentException("emailNotifierConfig is null");
		}
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("alerts manager is closed");
		}
		try {
			synchronized (stateLock) {
				if (!Objects.equals(config.getEmailNotifierConfig(), emailNotifierConfig)) {
					emailNotifier.setConfig(emailNotifierConfig);
					config = config.setEmailNotifierConfig(emailNotifierConfig);
					configWriteExecutor.execute(makeWriteConfigTask(config));
					fireNotifierConfigEvent(new NotifierConfigEvent(emailNotifierConfig));
				}
			}
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * No event fires for this flag. The new value reaches only the store and later callers of
	 * isIgnoreRepeatedAlertsEnabled.
	 */
	public void setIgnoreRepeatedAlertsEnabled(boolean enabled) {
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("alerts manager is closed");
		}
		try {
			synchronized (stateLock) {
				if (config.isIgnoreRepeatedAlertsEnabled() != enabled) {
					config = config.setIgnoreRepeatedAlertsEnabled(enabled);
					configWriteExecutor.execute(makeWriteConfigTask(config));
				}
			}
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	public void setIgnoreRepeatedAlertsInterval(long intervalMillis) {
		// Zero or a negative value is rejected: 0 throws, while 300000 (the five-minute default)
		// is accepted. Setting the current value again queues no write.
		if (intervalMillis <= 0L) {
			throw new IllegalArgumentException("intervalMillis must be non-zero positive");
		}
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("alerts manager is closed");
		}
		try {
			synchronized (stateLock) {
				if (config.getIgnoreRepeatedAlertsInterval() != intervalMillis) {
					config = config.setIgnoreRepeatedAlertsInterval(intervalMillis);
					configWriteExecutor.execute(makeWriteConfigTask(config));
				}
			}
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Same change-only sequence as the email setter, applied to the in-app notifier, which is also
	 * the source returned by getInAppAlertSource.
	 */
	public void setInAppNotifierConfig(InAppNotifierConfig inAppNotifierConfig) {
		if (inAppNotifierConfig == null) {
			throw new IllegalArgumentException("inAppNotifierConfig is null");
		}
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("alerts manager is closed");
		}
		try {
			synchronized (stateLock) {
				if (!Objects.equals(config.getInAppNotifierConfig(), inAppNotifierConfig)) {
					inAppNotifier.setConfig(inAppNotifierConfig);
					config = config.setInAppNotifierConfig(inAppNotifierConfig);
					configWriteExecutor.execute(makeWriteConfigTask(config));
					fireNotifierConfigEvent(new NotifierConfigEvent(inAppNotifierConfig));
				}
			}
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	public void close() {
		// Teardown runs only when shutdown() returns true. The order is: close both event
		// dispatchers, shut down the config writer and wait, unregister the alert proxy so no new
		// alerts are handed over, close each listed notifier, shut down the notification executor
		// and wait, then wait on the synchronizer.
		if (shutdownSynchronizer.shutdown()) {
			triggerConfigEventDispatcher.close();
			notifierConfigEventDispatcher.close();
			configWriteExecutor.shutdownAndWait();
			if (null != alertsManager) {
				if (null != dispatcher) {
					alertsManager.removeAlertListener(dispatcher);
				}
			}
			for (Notifier notifier : notifiers) {
				notifier.close();
			}
			notificationExecutor.shutdownAndWait();
			shutdownSynchronizer.waitForShutdown();
		}
	}

	/**
	 * Unlike the constructor, this setter accepts an enabled logging config in any mode. It
	 * updates loggingNotifier, which is not among the notifiers that receive alerts here.
	 */
	public void setLoggingNotifierConfig(LoggingNotifierConfig loggingNotifierConfig) {
		if (loggingNotifierConfig == null) {
			throw new IllegalArgumentException("loggingNotifierConfig is null");
		}
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("alerts manager is closed");
		}
		try {
			synchronized (stateLock) {
				if (!Objects.equals(config.getLoggingNotifierConfig(), loggingNotifierConfig)) {
					loggingNotifier.setConfig(loggingNotifierConfig);
					config = config.setLoggingNotifierConfig(loggingNotifierConfig);
					configWriteExecutor.execute(makeWriteConfigTask(config));
					fireNotifierConfigEvent(new NotifierConfigEvent(loggingNotifierConfig));
				}
			}
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Flag change only: no notifier or listener is told, and nothing is written when the value is
	 * unchanged.
	 */
	public void setSendAlertCleared(boolean sendAlertCleared) {
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("alerts manager is closed");
		}
		try {
			synchronized (stateLock) {
				if (config.isSendAlertCleared() != sendAlertCleared) {
					config = config.setSendAlertCleared(sendAlertCleared);
					configWriteExecutor.execute(makeWriteConfigTask(config));
				}
			}
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Hidden companion triggers are updated first through recursive calls, each taking the gate
	 * and lock itself. Then the target must already exist in the static map; an equal config
	 * queues no write and fires no event.
	 */
	public void setStaticTriggerConfig(TriggerConfig triggerConfig) throws NoSuchObjectException {
		if (triggerConfig == null) {
			throw new IllegalArgumentException("triggerConfig is null");
		}
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("alerts manager is closed");
		}
		try {
			final TriggerId triggerId = triggerConfig.getId();

			// Runs before stateLock is taken. A failure in a companion update propagates out
			// before the drop-rate trigger itself is changed.
			changeHiddenConfigs(triggerConfig);

			synchronized (stateLock) {
				final TriggerConfig oldTriggerConfig = config.getStaticTriggerConfigMap().get(triggerId);
				// An id absent from the snapshot throws here, so this method never adds a new
				// static trigger id.
				if (oldTriggerConfig == null) {
					throw new NoSuchObjectException("no such trigger id: " + triggerId);
				}
				if (!triggerConfig.equals(oldTriggerConfig)) {
					config = config.setTriggerConfig(triggerConfig);
					configWriteExecutor.execute(makeWriteConfigTask(config));
					fireTriggerConfigEvent(triggerConfig);
				}
			}
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Returns true only when the base trigger id has a static config and no context trigger uses
	 * the same base id; a ContextTriggerId is reduced to its base id first. For example, a single
	 * context trigger built on the same base id makes the result false.
	 */
	private boolean isUnique(TriggerId triggerId) {
		if (triggerId instanceof ContextTriggerId) {
			triggerId = ((ContextTriggerId)(triggerId)).getTriggerId();
		}

		boolean isUnique = true;
		
		TriggerConfig staticTriggerConfig = getStaticTriggerConfig(triggerId);
		isUnique &= (staticTriggerConfig != null);
		for(ContextTriggerConfig customTrigger : getContextTriggerConfigs()) {
			// The flag is checked at the top of each pass, so a match stops the loop on the next
			// pass, or the final return yields false after the last pass.
			if(!isUnique) {
				return false;
			}
			isUnique &= !(customTrigger.getId().getTriggerId().equals(triggerId));
		}

		return isUnique;
	}

	// A drop rate trigger also configures the hidden jitter, one-way delay and unreachability triggers.
	private void changeHiddenConfigs(TriggerConfig triggerConfig) {
		if(triggerConfig.getId().equals(Triggers.NETFLOW_PFR_TCA_DROP_RATE.getId())) {

				// Each companion takes the drop-rate threshold, enabled flag, severity and options
				// unchanged. Each recursive call queues a write and fires an event only when its
				// companion actually changes.
				setStaticTriggerConfig(new TriggerConfigImpl(Triggers.NETFLOW_PFR_TCA_JITTER_INTER_ARRIVAL_MEAN.getId(), 
						triggerConfig.getThresholdValue(),
						triggerConfig.isEnabled(), 
						triggerConfig.getSyslogSeverity(),
						triggerConfig.getTriggerOptions()));


				setStaticTriggerConfig(new TriggerConfigImpl(Triggers.NETFLOW_PFR_TCA_ONE_WAY_DELAY.getId(), 
						triggerConfig.getThresholdValue(),
						triggerConfig.isEnabled(), 
						triggerConfig.getSyslogSeverity(),
						triggerConfig.getTriggerOptions()));

				setStaticTriggerConfig(new TriggerConfigImpl(Triggers.NETFLOW_PFR_TCA_TRANS_UNREACHABILITY.getId(), 
						triggerConfig.getThresholdValue(),
						triggerConfig.isEnabled(), 
						triggerConfig.getSyslogSeverity(),
						triggerConfig.getTriggerOptions()));

		}
	}

	public void setSyslogNotifierConfig(SyslogNotifierConfig syslogNotifierConfig) {
		if (syslogNotifierConfig == null) {
			throw new IllegalArgumentException("syslogNotifierConfig is null");
		}
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("alerts manager is closed");
		}
		try {
			synchronized (stateLock) {
				if (!Objects.equals(config.getSyslogNotifierConfig(), syslogNotifierConfig)) {
					// The syslog manager is null only in test mode, where it is skipped; the
					// snapshot, the store and the listeners are still updated.
					if( syslogManager != null) {
						syslogManager.setConfig(syslogNotifierConfig);
					}
					config = config.setSyslogNotifierConfig(syslogNotifierConfig);
					configWriteExecutor.execute(makeWriteConfigTask(config));
					fireNotifierConfigEvent(new NotifierConfigEvent(syslogNotifierConfig));
				}
			}
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	public List<ContextTriggerConfig> getContextTriggerConfigs() {
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("alerts manager is closed");
		}
		try {
			// Reads the volatile snapshot without stateLock and copies its values into a new list,
			// so callers can change the result without touching the map.
			return new ArrayList<ContextTriggerConfig>(config.getContextTriggerConfigMap().values());
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	private void fireTriggerConfigEvent(TriggerConfig triggerConfig) {
		if (triggerConfig == null) {
			throw new IllegalArgumentException("triggerConfig is null");
		}
		// The uniqueness flag is computed at fire time, while the caller holds stateLock, by
		// isUnique, which goes through the public getters and their gate.
		triggerConfigEventDispatcher.getDispatchingProxy().triggerConfigEvent(new TriggerConfigEvent(
				triggerConfig, 
				isUnique(triggerConfig.getId())));
	}

	private void fireNotifierConfigEvent(NotifierConfigEvent notifierConfigEvent) {
		notifierConfigEventDispatcher.getDispatchingProxy().notifierConfigChanged(notifierConfigEvent);
	}

	public AlertSource getInAppAlertSource() {
		// Returns the in-app notifier itself, so callers share the instance that
		// setInAppNotifierConfig reconfigures.
		return inAppNotifier;
	}

	private Config readConfig() throws PropNodeStoreException {
		// Builds a Config from the store's alerts subtree, starting from defaults: all notifiers
		// disabled, syslog at its default config, no triggers. Context entries with missing or
		// unparseable fields are skipped, while the other sections expect their keys to be
		// present.
		return configStore.perform(new PropNodeOp<Config>() {
			@Override
			public Config perform(PropNode root) throws PropNodeStoreException {
				List<TriggerConfig> triggerConfigs = new ArrayList<TriggerConfig>();
				List<ContextTriggerConfig> contextTriggerConfigs = new ArrayList<ContextTriggerConfig>();
				boolean ignoreRepeatedAlertsEnabled = DEFAULT_IGNORE_REPEATED_ALERTS_ENABLED;
				long ignoreRepeatedAlertsInterval = DEFAULT_IGNORE_REPEATED_ALERTS_INTERVAL;
				boolean sendAlertCleared = DEFAULT_SEND_ALERT_CLEARED;
				LoggingNotifierConfig loggingNotifierConfig = new LoggingNotifierConfig(false);
				InAppNotifierConfig inAppNotifierConfig = new InAppNotifierConfig(false);
				EmailNotifierConfig emailNotifierConfig = new EmailNotifierConfig(false);
				SyslogNotifierConfig syslogNotifierConfig = SyslogNotifierConfig.DEFAULT_SYSLOG_CONFIG;
				// Without an alerts node every default stands. With one, the two
				// repeat-suppression keys are read with no fallback, and sendAlertCleared falls
				// back to false.
				if (root.hasChild("alerts")) {
					PropNode alertsNode = root.getChild("alerts");
					ignoreRepeatedAlertsEnabled = alertsNode.getBoolean("ignoreRepeatedAlertsEnabled");
					ignoreRepeatedAlertsInterval = alertsNode.getLong("ignoreRepeatedAlertsInterval");
					sendAlertCleared = alertsNode.getBoolean("sendAlertCleared", DEFAULT_SEND_ALERT_CLEARED);

					if (alertsNode.hasChild("triggers")) {
						PropNode triggersNode = alertsNode.getChild("triggers");
						// Each child is named by its trigger id string, as writeConfig names it.
						// Ids unknown to STATIC_CONFIG are dropped.
						for (PropNode triggerNode : triggersNode) {
							TriggerId triggerId = new TriggerIdImpl(triggerNode.getName());
							TriggerDescriptor descriptor = STATIC_CONFIG.getTriggerDescriptorMap().get(triggerId);
							if (descriptor != null) {
								boolean enabled = triggerNode.getBoolean("enabled");
								Comparable<?> threshold = triggerNode.getProperty("threshold", Comparable.class, null);
								// An unrecognised stored severity name is not caught here, unlike
								// the context and comparison strings in the next section.
								SyslogSeverity syslogSeverity = SyslogSeverity.valueOf(triggerNode.getString("severity", DEFAULT_SYSLOG_SEVERITY));
								TriggerOptionsConfig optionsConfig = new TriggerOptionsConfig();
								// Each option's class comes from the descriptor's option with the
								// same key. The value comes from the optionValue property written
								// by writeConfig.
								if (triggerNode.hasChild("options")) {
									PropNode optionsNode = triggerNode.getChild("options");
									for (PropNode optionNode : optionsNode.getChildren()) {
										String optionKey = optionNode.getName();
										Class<?> optionClass = descriptor.getOptionsConfig().getOption(optionKey).getOptionClass();
										Object optionValue = optionNode.getPropertyMap().get("optionValue");
										optionsConfig = optionsConfig.setOption(TriggerOption.newOption(TriggerOptions.getByKey(optionKey), optionClass, optionValue));
									}
								}
								// Triggers that are not sample based keep a null threshold. A
								// sample-based trigger is kept only when its stored threshold
								// exists and matches the descriptor's sample type. For example,
								// with sample type Double an Integer threshold fails
								// isAssignableFrom, and the trigger is left out.
								if (!descriptor.isSampleBased()) {
									triggerConfigs.add(new TriggerConfigImpl(triggerId, null, enabled, syslogSeverity, optionsConfig));
								} else if (threshold != null && descriptor.getTriggerSampleDescriptor().getSampleType().isAssignableFrom(threshold.getClass())) {
									triggerConfigs.add(new TriggerConfigImpl(triggerId, (Comparable)threshold, enabled, syslogSeverity, optionsConfig));
								}
							}
						}
					}

					if (alertsNode.hasChild("contextTriggers")) {
						PropNode triggersNode = alertsNode.getChild("contextTriggers");
						// The node name is not used; the identity comes entirely from the
						// triggerId and context strings.
						for (PropNode triggerNode : triggersNode) {
							String triggerId = triggerNode.getString("triggerId");
							String contextString = triggerNode.getString("context");
							String comparisonFunctionString = triggerNode.getString("comparisonFunction");
							// If any of the three required strings is missing, the entry is
							// skipped without a log message.
							if (triggerId == null || contextString == null || comparisonFunctionString == null) {
								continue;
							}
							TriggerContext context = null;
							try {
								// The context class follows the flags that writeConfig sets:
								// device first, then flowContext, and otherwise the
								// interface-direction context, for which no flag is written.
								if(triggerNode.getBoolean("device",false)){
									context	= DeviceInterfaceDirectionTriggerContext.makeContextFromString(contextString);
								} else {
									if(triggerNode.getBoolean("flowContext",false)){
										context = FlowTriggerContext.makeContextFromString(contextString);
									} else {
										context = InterfaceDirectionTriggerContext.makeContextFromString(contextString);
									}
								}
							}
							catch (IllegalArgumentException iae) {
								// A context string rejected by the chosen class is logged and the
								// entry is skipped.
								LOGGER.warn("unknown context string: " + contextString);
								continue;
								
							}
							// The id is rebuilt with an empty filter string; the stored filter
							// name goes only into the config's own filter field below.
							ContextTriggerId contxtTriggerId = ContextTriggerId.getContextTriggerId(new TriggerIdImpl(triggerId), "", context);

							ComparisonFunction comparisonFunction = null;
							try {
								comparisonFunction = ComparisonFunction.valueOf(comparisonFunctionString);
							}
							catch (IllegalArgumentException iae) {
								LOGGER.warn("unknown comparison function: " + comparisonFunctionString);
								continue;
							}

							boolean enabled = triggerNode.getBoolean("enabled");
							// The threshold is taken as stored, with no check against a
							// descriptor's sample type, and may be null.
							Comparable<?> threshold = triggerNode.getProperty("threshold", Comparable.class, null);

							SyslogSeverity syslogSeverity = SyslogSeverity.valueOf(triggerNode.getString("severity", DEFAULT_SYSLOG_SEVERITY));

							String filterName = triggerNode.getString("filterName","");


							// No options are read back for context triggers, and writeConfig
							// stores none for them.
							contextTriggerConfigs.add(new ContextTriggerConfig(contxtTriggerId, (Comparable) threshold, comparisonFunction, enabled, syslogSeverity, filterName));
						}
					}

					// process the notifier configs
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
							ImmutableListBuilder<String> recipients = new ImmutableListBuilder<String>();
							// Recipients are stored as the names of child nodes, one per address,
							// matching writeConfig.
							if (emailNode.hasChild("recipients")) {
								for (PropNode recipient : emailNode.getChild("recipients")) {
									recipients.add(recipient.getName());
								}
							}
							emailNotifierConfig = new EmailNotifierConfig(enabled, maxSendDelayMinutes, recipients.freeze());
						}
						if (notifiersNode.hasChild("syslog")) {
							// Once this node exists, every syslog field is required, and each enum
							// field is parsed from its stored name.
							PropNode syslogNode = notifiersNode.getChild("syslog");
							boolean enabled = syslogNode.getBoolean("enabled");
							String serverAddress = syslogNode.getString("serverAddress");
							int port = syslogNode.getInt("port");
							SyslogProtocol protocol = SyslogProtocol.valueOf(syslogNode.getString("protocol"));
							String appName = syslogNode.getString("appName");
							ProcessIdFormat processIdFormat = ProcessIdFormat.valueOf(syslogNode.getString("processId"));
							TimestampFormat timestampFormat = TimestampFormat.valueOf(syslogNode.getString("timestamp"));
							HostnameFormat hostnameFormat = HostnameFormat.valueOf(syslogNode.getString("hostname"));
							SyslogFacility facility = SyslogFacility.valueOf(syslogNode.getString("facility"));
							syslogNotifierConfig = new SyslogNotifierConfig(enabled, serverAddress, port, protocol, appName, processIdFormat, timestampFormat, hostnameFormat, facility);
						}
					}
				}
				// The arguments follow Config's constructor, which takes the interval before the
				// enabled flag.
				return new Config(triggerConfigs, contextTriggerConfigs, ignoreRepeatedAlertsInterval, ignoreRepeatedAlertsEnabled, sendAlertCleared, loggingNotifierConfig, inAppNotifierConfig, emailNotifierConfig, syslogNotifierConfig);
			}
		});
	}

	/**
	 * Ids come from the static descriptors rather than the stored config. An id listed here may
	 * have no stored TriggerConfig if readConfig dropped it, and getStaticTriggerConfig then
	 * throws.
	 */
	public List<TriggerId> getStaticTriggerIds() {
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("alerts manager is closed");
		}
		try {
			return CollectionUtils.toImmutableList(STATIC_CONFIG.getTriggerDescriptorMap().keySet());
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Looks up the current snapshot. An id with no stored config throws NoSuchObjectException;
	 * this method never returns null.
	 */
	public TriggerConfig getStaticTriggerConfig(TriggerId triggerId) throws NoSuchObjectException {
		if (triggerId == null) {
			throw new IllegalArgumentException("triggerId is null");
		}
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("alerts manager is closed");
		}
		try {
			TriggerConfig triggerConfig = config.getStaticTriggerConfigMap().get(triggerId);
			if (triggerConfig == null) {
				throw new NoSuchObjectException("no such trigger id: " + triggerId);
			}
			return triggerConfig;
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Group membership comes from STATIC_CONFIG. An unknown group throws rather than returning an
	 * empty list.
	 */
	public List<TriggerId> getStaticTriggerIds(TriggerGroup triggerGroup) throws NoSuchObjectException {
		if (triggerGroup == null) {
			throw new IllegalArgumentException("triggerGroup is null");
		}
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("alerts manager is closed");
		}
		try {
			List<TriggerId> triggerIds = STATIC_CONFIG.getTriggerGroupMap().get(triggerGroup);
			if (triggerIds == null) {
				throw new NoSuchObjectException("no such trigger group: " + triggerGroup);
			}
			return CollectionUtils.toImmutableList(triggerIds);
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	public List<TriggerDescriptor> getTriggerDescriptors() {
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("alerts manager is closed");
		}
		try {
			return CollectionUtils.toImmutableList(STATIC_CONFIG.getTriggerDescriptorMap().values());
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Delegates to the list overload, which acquires the gate a second time while this call still
	 * holds it.
	 */
	public List<TriggerDescriptor> getTriggerDescriptors(TriggerGroup triggerGroup) throws NoSuchObjectException {
		if (triggerGroup == null) {
			throw new IllegalArgumentException("triggerGroup is null");
		}
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("alerts manager is closed");
		}
		try {
			List<TriggerId> triggerIds = STATIC_CONFIG.getTriggerGroupMap().get(triggerGroup);
			if (triggerIds == null) {
				throw new NoSuchObjectException("no such trigger group: " + triggerGroup);
			}
			return getTriggerDescriptors(triggerIds);
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * The result keeps the input order. The first unknown id throws and discards the descriptors
	 * gathered so far, and an empty input gives an empty list.
	 */
	public List<TriggerDescriptor> getTriggerDescriptors(List<TriggerId> triggerIds) throws NoSuchObjectException {
		if (triggerIds == null) {
			throw new IllegalArgumentException("triggerIds is null");
		}
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("alerts manager is closed");
		}
		try {
			ImmutableListBuilder<TriggerDescriptor> triggerDescriptors = new ImmutableListBuilder<TriggerDescriptor>();
			Map<TriggerId,TriggerDescriptor> descriptorMap = STATIC_CONFIG.getTriggerDescriptorMap();
			for (TriggerId triggerId : triggerIds) {
				TriggerDescriptor descriptor = descriptorMap.get(triggerId);
				if (descriptor == null) {
					throw new NoSuchObjectException("no such trigger id: " + triggerId);
				}
				triggerDescriptors.add(descriptor);
			}
			return triggerDescriptors.freeze();
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	public TriggerDescriptor getTriggerDescriptor(TriggerId triggerId) throws NoSuchObjectException {
		if (triggerId == null) {
			throw new IllegalArgumentException("triggerId is null");
		}
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("alerts manager is closed");
		}
		try {
			TriggerDescriptor descriptor = STATIC_CONFIG.getTriggerDescriptorMap().get(triggerId);
			if (descriptor == null) {
				throw new NoSuchObjectException("no such trigger id: " + triggerId);
			}
			return descriptor;
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	// public interface for configuration queries
	public boolean isIgnoreRepeatedAlertsEnabled() {
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("alerts manager is closed");
		}
		try {
			return config.isIgnoreRepeatedAlertsEnabled();
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	public boolean isSendAlertCleared() {
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("alerts manager is closed");
		}
		try {
			return config.isSendAlertCleared();
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Uses the snapshot's own rule for whether notification is on.
	 */
	public boolean isNotifierEnabled() {
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("alerts manager is closed");
		}
		try {
			return config.isNotifierEnabled();
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	public LoggingNotifierConfig getLoggingNotifierConfig() {
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("alerts manager is closed");
		}
		try {
			return config.getLoggingNotifierConfig();
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	public InAppNotifierConfig getInAppNotifierConfig() {
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("alerts manager is closed");
		}
		try {
			return config.getInAppNotifierConfig();
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	public EmailNotifierConfig getEmailNotifierConfig() {
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("alerts manager is closed");
		}
		try {
			return config.getEmailNotifierConfig();
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	public SyslogNotifierConfig getSyslogNotifierConfig() {
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("alerts manager is closed");
		}
		try {
			return config.getSyslogNotifierConfig();
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	public long getIgnoreRepeatedAlertsInterval() {
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("alerts manager is closed");
		}
		try {
			return config.getIgnoreRepeatedAlertsInterval();
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Reads the store again and returns the result without replacing the in-memory snapshot.
	 */
	public AlertsManagerImpl.Config loadConfig() throws PropNodeStoreException {
		return readConfig();
	}

	/**
	 * Queues a write of the given config without replacing the in-memory snapshot or taking the
	 * gate. Getters keep returning the old values, and the next mutator's write replaces this one
	 * in the store with its own snapshot.
	 */
	public void saveConfig(Config config) {
		configWriteExecutor.execute(makeWriteConfigTask(config));
	}

	/**
	 * Hands each alert batch to the listed notifiers in order. An exception from one is logged and
	 * the rest still run.
	 */
	private class NotificationDispatcher implements AlertListener {

		@Override
		public void alertsDispatched(List<Alert> alerts) {
			for (Notifier notifier : notifiers) {
				try {
					notifier.alertsDispatched(alerts);
				}
				catch (Exception e) {
					LOGGER.error("exception in notifier", e);
				}
			}
		}
	}

	/**
	 * Rewrites the whole alerts subtree from the given snapshot. addOrReplaceChild discards the
	 * previous subtree, so entries missing from the snapshot disappear from the store. It is
	 * called directly by the constructor and otherwise only through makeWriteConfigTask.
	 */
	private void writeConfig(final Config config) throws PropNodeStoreException {
		if (config == null) {
			throw new IllegalArgumentException("config is null");
		}
		configStore.perform(new PropNodeOp<Object>() {

			@Override
			public Object perform(PropNode root) throws PropNodeStoreException {
				PropNode alertsNode = root.addOrReplaceChild("alerts");
				alertsNode.putBoolean("ignoreRepeatedAlertsEnabled", config.isIgnoreRepeatedAlertsEnabled());
				alertsNode.putLong("ignoreRepeatedAlertsInterval", config.getIgnoreRepeatedAlertsInterval());
				alertsNode.putBoolean("sendAlertCleared", config.isSendAlertCleared());
				PropNode triggersNode = alertsNode.addChild("triggers");
				for (TriggerConfig triggerConfig : config.getStaticTriggerConfigMap().values()) {
					// The node is named by the id string so that readConfig can rebuild the
					// TriggerIdImpl from the node name.
					PropNode triggerNode = triggersNode.addChild(triggerConfig.getId().getIdString());
					triggerNode.putBoolean("enabled", triggerConfig.isEnabled());
					triggerNode.putString("severity", triggerConfig.getSyslogSeverity().name());
					Object threshold = triggerConfig.getThresholdValue();
					// A null threshold writes no key. readConfig then reads null, which it keeps
					// only for triggers that are not sample based.
					if (threshold != null) {
						triggerNode.putProperty("threshold", threshold);
					}
					// The options child is written only when at least one option exists.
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
					// The node name is the full context id string; readConfig ignores it and
					// rebuilds the id from triggerId and context.
					PropNode triggerNode = contextTriggersNode.addChild(triggerId.getIdString());
					triggerNode.putString("triggerId", triggerId.getTriggerId().getIdString());
					triggerNode.putString("context", triggerId.getContext().getContext());
					triggerNode.putString("comparisonFunction", triggerConfig.getComparisonFunction().name());
					triggerNode.putBoolean("enabled", triggerConfig.isEnabled());
					triggerNode.putString("filterName", triggerConfig.getFilter());
					triggerNode.putString("severity", triggerConfig.getSyslogSeverity().name());

					Object threshold = triggerConfig.getThresholdValue();
					if (threshold != null) {
						triggerNode.putProperty("threshold", threshold);
					}

					TriggerContext context = triggerId.getContext();

					// Interface-direction contexts get no flag, and readConfig falls back to that
					// type when both flags are absent.
					if(context instanceof DeviceInterfaceDirectionTriggerContext){
						triggerNode.putBoolean("device",true);
					} else {
						if(context instanceof FlowTriggerContext){
							triggerNode.putBoolean("flowContext",true);
						}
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
				// The recipients child is always written, even for an empty list.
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
	 * Captures the snapshot passed in rather than the field, so the task writes the state as of
	 * the change that queued it.
	 */
	private Runnable makeWriteConfigTask(final Config config) {
		if (config == null) {
			throw new IllegalArgumentException("config is null");
		}
		return new Runnable() {
			public void run() {
				try {
					writeConfig(config);
				}
				catch (PropNodeStoreException pnse) {
					// A failed write is logged and not retried. The store stays at its last
					// successful write until a later task succeeds.
					LOGGER.error("failed to save alerts manager data", pnse);
				}
			}
		};
	}
}
