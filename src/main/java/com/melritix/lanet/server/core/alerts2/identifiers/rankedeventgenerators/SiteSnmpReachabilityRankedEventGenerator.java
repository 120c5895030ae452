/*
 * Turns router polling results into site-level SNMP reachability alerts. Each RouterDataObject
 * reports its device as reachable or not to an UpdatingSiteAvailabilityTracker, which is built
 * from the mapping of sites to polled devices. An alert event results only when the tracker
 * reports that a site's state changed. Tag changes and device add or remove events rebuild that
 * mapping and forward any state changes it causes straight through forwardGeneratedEvent. A
 * ShutdownSynchronizer makes processDataToEvent refuse work after shutdown begins, and shutdown
 * waits for calls already running.
 */
package com.melritix.lanet.server.core.alerts2.identifiers.rankedeventgenerators;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.concurrent.SkipToLastSerialExecutor;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.AlertStoreSampleBaseConfigEvent;
import com.melritix.lanet.commons.core.configmanager.CustomReportBulkEvent;
import com.melritix.lanet.commons.core.configmanager.CustomReportEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigBulkEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.FlowStoreSampleBaseConfigEvent;
import com.melritix.lanet.commons.core.configmanager.GenericNetworkObjectBulkEvent;
import com.melritix.lanet.commons.core.configmanager.GenericNetworkObjectConfigEvent;
import com.melritix.lanet.commons.core.configmanager.IpslaThresholdEvent;
import com.melritix.lanet.commons.core.configmanager.LongTermFlowStoreConfigEvent;
import com.melritix.lanet.commons.core.configmanager.NodeConfigEvent;
import com.melritix.lanet.commons.core.configmanager.ReportScheduleEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.configmanager.SnmpStoreSampleBaseConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SubnetOverrideInterfaceEvent;
import com.melritix.lanet.commons.core.flexsearch.filter.resolved.ResolvedFlexFilterEntityMatcherManager;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertiesChangeEvent;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertiesChangeListener;
import com.melritix.lanet.node.services.manager.ApplicationNameExtractionService;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.AlertingEventImpl;
import com.melritix.lanet.server.core.alerts2.DefaultAlertLabel;
import com.melritix.lanet.server.core.alerts2.formatters.displayfields.DisplayField;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.AsynchronousTimeOverThresholdProcessor;
import com.melritix.lanet.server.core.alerts2.identifiers.EventPayload;
import com.melritix.lanet.server.core.alerts2.processors.SiteSnmpReachabilityAlertProcessor;
import com.melritix.lanet.server.core.businesshours.actor.NodeBusinessHoursManager;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.SiteAvailabilityState;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.UpdatingSiteAvailabilityTracker;
import com.melritix.lanet.server.poller.data.RouterDataObject;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.jcip.annotations.Immutable;

import org.bson.codecs.pojo.annotations.BsonCreator;
import org.bson.codecs.pojo.annotations.BsonDiscriminator;
import org.bson.codecs.pojo.annotations.BsonProperty;

/**
 * Produces events for whole sites rather than single devices: the tracker folds many device
 * results into one state per site name.
 */
public class SiteSnmpReachabilityRankedEventGenerator extends FlexFilterAbstractRankedEventGenerator<RouterDataObject, SiteSnmpReachabilityRankedEventGenerator.SiteSnmpReachabilityEvent> {

	private static final String SHUTDOWN_MESSAGE = "SiteSnmpReachabilityEventGenerator has shutdown";
	private static final AlertIdentifierType TYPE = AlertIdentifierType.SITE_SNMP_REACHABILITY;

	private final UUID alertIdentifierId;
	private final DefaultAlertLabel severity;
	private final UserDefinedEntityProperties userDefinedEntityProperties;
	private final SdfConfigManager sdfConfigManager;
	/**
	 * Runs tag-change rebuilds off the caller's thread, so a burst of tag edits does not block
	 * whoever fires them.
	 */
	private final SkipToLastSerialExecutor skipToLastSerialExecutor = new SkipToLastSerialExecutor("SiteSnmpReachabilityEventGenerator-updater");
	/**
	 * Tag callbacks go through an async proxy on skipToLastSerialExecutor, so updateSiteMaps runs
	 * there and not on the thread that changed the tags.
	 */
	private final UserDefinedEntityPropertiesChangeListener tagListener = ExecutorProxy.wrap(new TagListener())
			.async().on(skipToLastSerialExecutor);
	/**
	 * Unlike tagListener, this listener is not wrapped, so device add or remove rebuilds run on
	 * the thread that delivers the config event.
	 */
	private final SdfConfigListener sdfConfigListener = new DeviceAddRemoveListener();

	/**
	 * Holds the current site-to-devices mapping and each site's last state; processDataToEvent and
	 * updateSiteMaps both read and change it.
	 */
	private final UpdatingSiteAvailabilityTracker siteAvailabilityTracker;
	/**
	 * Guards processDataToEvent: acquire fails once shutdownAndWait has started, and
	 * shutdownAndWait blocks until every acquired call has released.
	 */
	private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

	/**
	 * Static, so every generator instance shares this one processor inside its time-over-threshold
	 * wrapper.
	 */
	private static final SiteSnmpReachabilityAlertProcessor ALERT_PROCESSOR = new SiteSnmpReachabilityAlertProcessor();

	public SiteSnmpReachabilityRankedEventGenerator(
	        UUID identifierId,
	        DefaultAlertLabel severity,
	        Integer timeOverMinutes,
	        Integer rank,
	        boolean isEnabled,
	        String flexString,
	        ResolvedFlexFilterEntityMatcherManager matcherManager,
	        UserDefinedEntityProperties userDefinedEntityProperties,
	        SdfConfigManager sdfConfigManager,
	        ApplicationNameExtractionService applicationNameExtractionService,
			BusinessHoursRange businessHoursRange,
			NodeBusinessHoursManager businessHoursManager) {

		// The alert processor is wrapped so that the timeOverMinutes threshold is applied
		// asynchronously before alerts are raised.
		super(TYPE, identifierId, rank, isEnabled, flexString, matcherManager,
				AsynchronousTimeOverThresholdProcessor.makeAsynchronousTimeOverThresholdProcessor(ALERT_PROCESSOR, timeOverMinutes, applicationNameExtractionService),
				userDefinedEntityProperties, businessHoursRange, businessHoursManager);

		ValidationUtils.checkAllNull(identifierId, severity, userDefinedEntityProperties, sdfConfigManager);
		alertIdentifierId = identifierId;
		this.severity = severity;
		this.userDefinedEntityProperties = userDefinedEntityProperties;
		this.sdfConfigManager = sdfConfigManager;

		this.userDefinedEntityProperties.addChangeListener(tagListener);
		this.sdfConfigManager.addSdfConfigListener(sdfConfigListener);

		// Uses the same lookup as updateSiteMaps, so the tracker starts from the mapping that
		// later rebuilds replace.
		Map<String, Set<DeviceSerial>> siteToDevicesMapping = SiteHelperUtils.getAllSitesToPolledDevicesMapping(userDefinedEntityProperties, sdfConfigManager);
		siteAvailabilityTracker = new UpdatingSiteAvailabilityTracker(siteToDevicesMapping);
	}

	@Override
	public AlertingEvent<SiteSnmpReachabilityEvent> processDataToEvent(RouterDataObject routerDataObject) {
		// A null input is rejected before the shutdown gate is taken, so no release is needed for
		// it.
		ValidationUtils.checkNull(routerDataObject);
		// Once shutdown has begun no new measurement is accepted; callers get an
		// IllegalStateException instead of a silent drop.
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException(SHUTDOWN_MESSAGE);
		}
		try {
			DeviceSerial deviceSerial = routerDataObject.getDeviceSerial();
			// A poll without error counts as reachable. The tracker returns a site name and its
			// new state only when this result changes that site's state, and null otherwise.
			Pair<String, SiteAvailabilityState> siteStateChange = siteAvailabilityTracker.acceptDeviceMeasurement(deviceSerial, !routerDataObject.hasError());

			// Null means no site state changed, for example a second successful poll of a device
			// already counted as reachable, so no alert event is made.
			if (siteStateChange == null) {
				return null;
			}
			// The pair holds the site name first and the state second, while the event constructor
			// takes the state first, hence the swapped getters.
			SiteSnmpReachabilityEvent event = new SiteSnmpReachabilityEvent(siteStateChange.getSecond(), siteStateChange.getFirst());
			AlertingEventImpl<SiteSnmpReachabilityEvent> alertingEvent = new AlertingEventImpl<>(TYPE, alertIdentifierId, severity, event);
			return alertingEvent;
		} finally {
			// Released in finally so that an exception in the tracker cannot leave shutdownAndWait
			// waiting forever.
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Rebuilds the full site mapping and hands it to the tracker. The tracker returns the sites
	 * whose state the new mapping changed. No input record triggers these changes, so each one is
	 * pushed out with forwardGeneratedEvent instead of being returned.
	 */
	private void updateSiteMaps() {
		Map<String, Set<DeviceSerial>> siteToDevicesMapping = SiteHelperUtils.getAllSitesToPolledDevicesMapping(userDefinedEntityProperties, sdfConfigManager);
		Map<String, SiteAvailabilityState> updatedStates = siteAvailabilityTracker.updateSiteMappings(siteToDevicesMapping);
		for (Map.Entry<String, SiteAvailabilityState> updatedState : updatedStates.entrySet()) {
			SiteSnmpReachabilityEvent event = new SiteSnmpReachabilityEvent(updatedState.getValue(), updatedState.getKey());
			AlertingEventImpl<SiteSnmpReachabilityEvent> alertingEvent = new AlertingEventImpl<>(TYPE, alertIdentifierId, severity, event);
			forwardGeneratedEvent(alertingEvent);
		}
	}

	@Override
	public void shutdown() {
		// Listeners are removed first so that no new rebuild starts. The call then waits for
		// running processDataToEvent calls before the parent shuts down.
		sdfConfigManager.removeSdfConfigListener(sdfConfigListener);
		userDefinedEntityProperties.removeChangeListener(tagListener);
		shutdownSynchronizer.shutdownAndWait();
		super.shutdown();
	}

	/**
	 * Any change to user-defined properties starts a full rebuild, whichever entity changed,
	 * because site membership is derived from those properties.
	 */
	private final class TagListener implements UserDefinedEntityPropertiesChangeListener {

		@Override
		public void userDefinedEntityPropertiesChanged(UserDefinedEntityPropertiesChangeEvent event) {
			updateSiteMaps();
		}
	}

	private final class DeviceAddRemoveListener implements SdfConfigListener {

		@Override
		public void deviceConfigEvent(DeviceConfigEvent event) {
			// Only device add and remove events change which devices are polled for a site; other
			// event types fall through the switch unhandled.
			switch (event.getType()) {
				case DEVICE_ADDED:
				case DEVICE_REMOVED:
					updateSiteMaps();
					break;
			}
		}

		@Override
		public void deviceConfigBulkEvent(DeviceConfigBulkEvent event) {
			// Bulk events are filtered the same way, and one rebuild covers the whole batch.
			switch (event.getType()) {
				case DEVICE_ADDED:
				case DEVICE_REMOVED:
					updateSiteMaps();
					break;
			}
		}

		//@formatter:off
		@Override public void genericNetworkObjectConfigEvent(GenericNetworkObjectConfigEvent event) {}
		/**
		 * None of the remaining config events affect which devices belong to a site, so they are
		 * ignored.
		 */
		@Override public void genericNetworkObjectConfigBulkEvent(GenericNetworkObjectBulkEvent event) {}
		@Override public void flowStoreSampleBaseConfigEvent(FlowStoreSampleBaseConfigEvent event) {}
		@Override public void longTermFlowStoreConfigEvent(LongTermFlowStoreConfigEvent event) {}
		@Override public void alertStoreSampleBaseConfigEvent(AlertStoreSampleBaseConfigEvent event) {}
		@Override public void snmpStoreSampleBaseConfigEvent(SnmpStoreSampleBaseConfigEvent event) {}
		@Override public void customReportEvent(CustomReportEvent event) {}
		@Override public void customReportBulkEvent(CustomReportBulkEvent event) {}
		@Override public void ipslaThresholdEvent(IpslaThresholdEvent event) {}
		@Override public void reportScheduleEvent(ReportScheduleEvent event) {}
		@Override public void nodeConfigEvent(NodeConfigEvent event) {}
        @Override public void subnetOverrideInterfaceEvent(SubnetOverrideInterfaceEvent subnetOverrideInterfaceEvent) {}
		//@formatter:on
	}

	/**
	 * The payload carried by each alert is a site name and its new state; the discriminator NAME
	 * tags it when stored as BSON.
	 */
	@Immutable
	@BsonDiscriminator(SiteSnmpReachabilityEvent.NAME)
	public static final class SiteSnmpReachabilityEvent implements EventPayload {

		private final SiteAvailabilityState state;
		private final String siteName;

		/**
		 * Decoding relies on these property names matching the getters, so renaming a field
		 * requires renaming the annotations too.
		 */
		@BsonCreator
		public SiteSnmpReachabilityEvent(
				@BsonProperty("state") SiteAvailabilityState state,
				@BsonProperty("siteName") String siteName) {
			// Both values must be present; the tracker always supplies a site name and a state.
			ValidationUtils.checkAllNull(state, siteName);
			this.state = state;
			this.siteName = siteName;
		}

		private static final String NAME = "SiteSnmpReachabilityEvent";

		/**
		 * Shown as "Status"; LATEST shows only the most recent state.
		 */
		@DisplayField(name = "Status", show = DisplayField.Show.LATEST)
		public SiteAvailabilityState getState() {
			return state;
		}

		public String getSiteName() {
			return siteName;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			// Exact class comparison keeps equality symmetric with any other EventPayload type.
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			SiteSnmpReachabilityEvent that = (SiteSnmpReachabilityEvent) o;
			return state == that.state &&
					Objects.equals(siteName, that.siteName);
		}

		@Override
		public int hashCode() {
			// Hashes the same two fields that equals compares, so equal events hash alike.
			return Objects.hash(state, siteName);
		}

		@Override
		public String toString() {
			return "SiteSnmpReachabilityEvent{" +
					"state=" + state +
					", siteName='" + siteName + '\'' +
					'}';
		}
	}
}
