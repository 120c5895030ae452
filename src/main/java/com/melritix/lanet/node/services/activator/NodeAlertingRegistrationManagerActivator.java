/*
 * Wires the node's alerting pipeline at bundle start. It reads thirty services by SID and builds
 * the alert definition, event generation, alert source, Mongo storage and maintenance-mode
 * objects, then joins them in a NodeAlertingRegistrationManagerImpl. A single
 * MongoAlertingStorageAndStatusManager instance backs storage, user status, retrieval, maintenance
 * mode and the cooldown timer. A single forwarding consumer is shared by the registration manager
 * and the cooldown timer. Three actor services are started over these objects under fixed node
 * actor ids, and four services are registered for other bundles. doStop shuts down the objects
 * doStart kept in fields.
 */
package com.melritix.lanet.node.services.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.resolved.FlexFilterEntryTracker;
import com.melritix.lanet.commons.core.flexsearch.filter.resolved.ResolvedFlexFilterEntityMatcherManager;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.service.ServiceHierarchyMonitorModel;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.remote.service.NodeLanStpService;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.node.configmanager.NodeSdfConfigManager;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.node.database.NodeMongoManager;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.node.services.manager.ApplicationNameExtractionService;
import com.melritix.lanet.server.akka.util.bridge.AsyncInvocationSender;
import com.melritix.lanet.server.core.alerts2.AlertDefinitionManager;
import com.melritix.lanet.server.core.alerts2.AlertDtoConsumer;
import com.melritix.lanet.server.core.alerts2.AlertQueryConversion;
import com.melritix.lanet.server.core.alerts2.AlertStatisticsObserver;
import com.melritix.lanet.server.core.alerts2.AlertingMaintenanceModeManager;
import com.melritix.lanet.server.core.alerts2.MongoAlertingStorageAndStatusManager;
import com.melritix.lanet.server.core.alerts2.NodeAlertCooldownTimer;
import com.melritix.lanet.server.core.alerts2.NodeAlertingRegistrationManager;
import com.melritix.lanet.server.core.alerts2.NodeAlertingRegistrationManagerImpl;
import com.melritix.lanet.server.core.alerts2.NodeEventsToAlertConsumerImpl;
import com.melritix.lanet.server.core.alerts2.actor.AggRxAlertForwardingSourceActor;
import com.melritix.lanet.server.core.alerts2.actor.AggRxAlertRetrievalActor;
import com.melritix.lanet.server.core.alerts2.actor.AggRxAlertUserStatusManagerActor;
import com.melritix.lanet.server.core.alerts2.actor.AggRxAlertingRegistrationManagerActor;
import com.melritix.lanet.server.core.alerts2.identifiers.EventGeneratorFactoryImpl;
import com.melritix.lanet.server.core.alerts2.processors.NodeAlertDtoPostProcessorImpl;
import com.melritix.lanet.server.core.alerts2.sources.AlertSourceFactory;
import com.melritix.lanet.server.core.alerts2.sources.NodeAlertSourceFactoryImpl;
import com.melritix.lanet.server.core.businesshours.actor.NodeBusinessHoursManager;
import com.melritix.lanet.server.core.maintenancemode.MaintenanceModeManager;
import com.melritix.lanet.server.core.node.services.NodeSystemStatisticsInfoService;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.tech.flow.collector.ExporterPacketErrorHandler;
import com.melritix.lanet.server.core.tech.flow.processor.FlowProcessingPipeline;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupPropertiesImpl;
import com.melritix.lanet.server.monitor.alertcpu.AlertCpuMonitor;
import com.melritix.lanet.server.monitor.alertmemory.AlertMemoryMonitor;
import com.melritix.lanet.server.node.actor.ServerActorIds;
import com.melritix.lanet.server.poller.PollManager;
import com.melritix.lanet.server.poller.poller.custom.CustomOidPollingResultsStreamProcessor;
import com.melritix.lanet.server.poller.poller.custom.NodeCustomOidPollingConfigurationManager;

public class NodeAlertingRegistrationManagerActivator extends AutoBundleActivator {

	/**
	 * Set from the local registration manager near the end of doStart so doStop can shut it down,
	 * and cleared again in doStop.
	 */
	private NodeAlertingRegistrationManager manager;
	/**
	 * Stored in a field because the same instance is handed to the events-to-alert consumer,
	 * registered for other bundles and shut down in doStop.
	 */
	private AlertingMaintenanceModeManager alertingMaintenanceModeManager;

	/**
	 * Created after the three actor services have started, and stopped as the last step of doStop.
	 */
	private NodeAlertCooldownTimer nodeAlertCooldownTimer;

	public NodeAlertingRegistrationManagerActivator() {
		// The first list names every service doStart reads through get; there are thirty SIDs and
		// each one is used below. The second list names the four SIDs doStart registers at its
		// end. The retrieval and user-status SIDs both map to the same Mongo storage object.
		super(sids(
					NodeServicesSids.POLL_MANAGER_SID,
					NodeServicesSids.EXPORTER_PACKET_ERROR_HANDLER_SID,
					NodeServicesSids.FLOW_PROCESSING_PIPELINE_SID,
					NodeServicesSids.NODE_ACTOR_SYSTEM_SID,
					NodeServicesSids.HIERARCHY_MONITOR_MODEL_SID,
					NodeServicesSids.CONFIG_MANAGER_SID,
					NodeServicesSids.WAN_SERVICE_SID,
					NodeServicesSids.NODE_SITE_RESOLVER_SID,
					NodeServicesSids.USER_DEFINED_ENTITY_PROPERTIES_SID,
					NodeServicesSids.NODE_SITES_MANAGER_SID,
					NodeServicesSids.APPLICATION_GROUP_PROPERTIES_SID,
					NodeServicesSids.FILE_LOCATIONS_SID,
					NodeServicesSids.NODE_MONGO_MANAGER_SID,
					NodeServicesSids.COUNTRY_LOOKUP_SID,
					NodeServicesSids.NODE_CUSTOM_OID_POLLING_CONFIGURATION_MANAGER_SID,
					NodeServicesSids.NODE_CUSTOM_OID_STREAM_PROCESSOR_SID,
					NodeServicesSids.NODE_SYSTEM_STATISTICS_INFO_SERVICE_SID,
					NodeServicesSids.NODE_ID_SID,
					NodeServicesSids.ALERT_CPU_MONITOR_SID,
					NodeServicesSids.ALERT_MEMORY_MONITOR_SID,
					NodeServicesSids.NODE_LAN_STP_SERVICE_SID,
					NodeServicesSids.NODE_APPLICATION_NAME_EXTRACTION_SERVICE_SID,
					NodeServicesSids.NODE_MAINTENANCE_MODE_MANAGER_SID,
					NodeServicesSids.NODE_FLEX_FILTER_ENTRY_TRACKER_SID,
					NodeServicesSids.NODE_RESOLVED_FLEX_FILTER_ENTITY_MATCHER_SID,
					NodeServicesSids.NODE_ALERT_STATISTICS_OBSERVER,
					NodeServicesSids.CAPACITY_SERVICE_SID,
					NodeServicesSids.NODE_BUSINESS_HOURS_MANAGER_SID,
					NodeServicesSids.HISTORICAL_DEVICE_INFO_SERVICE_SID,
					NodeServicesSids.SERVER_TO_NODE_SETTINGS_SID),
				sids(
					NodeServicesSids.NODE_ALERTING_REGISTRATION_MANAGER_SID,
					NodeServicesSids.NODE_ALERT_RETRIEVAL_MANAGER_SID,
					NodeServicesSids.NODE_USER_STATUS_CHANGED_PUBLISHER_SID,
					NodeServicesSids.NODE_ALERTING_MAINTENANCE_MODE_MANAGER_SID));
	}

	@Override
	public void doStart(BundleContext context) throws Exception {
		NodeActorSystem nodeActorSystem = this.get(NodeServicesSids.NODE_ACTOR_SYSTEM_SID);

		final ServiceHierarchyMonitorModel hierarchyMonitorModel = this.get(NodeServicesSids.HIERARCHY_MONITOR_MODEL_SID);

		UserDefinedEntityProperties userDefinedEntityProperties = this.get(NodeServicesSids.USER_DEFINED_ENTITY_PROPERTIES_SID);

		WanService wanService = this.get(NodeServicesSids.WAN_SERVICE_SID);
		SiteResolver siteResolver = this.get(NodeServicesSids.NODE_SITE_RESOLVER_SID);
		NodeSdfConfigManager sdfConfigManager = this.get(NodeServicesSids.CONFIG_MANAGER_SID);
		ExporterPacketErrorHandler errorHandler = this.get(NodeServicesSids.EXPORTER_PACKET_ERROR_HANDLER_SID);

		FlowProcessingPipeline receivedPacketProcessor = this.get(NodeServicesSids.FLOW_PROCESSING_PIPELINE_SID);
		PollManager pollManager = this.get(NodeServicesSids.POLL_MANAGER_SID);

		SitesManager sitesManager = this.get(NodeServicesSids.NODE_SITES_MANAGER_SID);

		ApplicationGroupPropertiesImpl applicationGroupProperties = this.get(NodeServicesSids.APPLICATION_GROUP_PROPERTIES_SID);

		FileLocations fileLocations = this.get(NodeServicesSids.FILE_LOCATIONS_SID);
		NodeMongoManager nodeMongoManager = this.get(NodeServicesSids.NODE_MONGO_MANAGER_SID);
		CountryLookup countryLookup = this.get(NodeServicesSids.COUNTRY_LOOKUP_SID);

		NodeCustomOidPollingConfigurationManager nodeCustomOidPollingConfigurationManager = this.get(NodeServicesSids.NODE_CUSTOM_OID_POLLING_CONFIGURATION_MANAGER_SID);

		CustomOidPollingResultsStreamProcessor customOidPollingResultsStreamProcessor = this.get(NodeServicesSids.NODE_CUSTOM_OID_STREAM_PROCESSOR_SID);

		NodeSystemStatisticsInfoService nodeSystemStatisticsInfoService = this.get(NodeServicesSids.NODE_SYSTEM_STATISTICS_INFO_SERVICE_SID);
		NodeId nodeId = this.get(NodeServicesSids.NODE_ID_SID);
		AlertCpuMonitor alertCpuMonitor = this.get(NodeServicesSids.ALERT_CPU_MONITOR_SID);
		AlertMemoryMonitor alertMemoryMonitor = this.get(NodeServicesSids.ALERT_MEMORY_MONITOR_SID);
		NodeLanStpService nodeLanStpService = this.get(NodeServicesSids.NODE_LAN_STP_SERVICE_SID);

		ApplicationNameExtractionService applicationNameExtractionService = this.get(NodeServicesSids.NODE_APPLICATION_NAME_EXTRACTION_SERVICE_SID);

		MaintenanceModeManager maintenanceModeManager = this.get(NodeServicesSids.NODE_MAINTENANCE_MODE_MANAGER_SID);
		FlexFilterEntryTracker flexFilterEntryTracker = this.get(NodeServicesSids.NODE_FLEX_FILTER_ENTRY_TRACKER_SID);
		ResolvedFlexFilterEntityMatcherManager resolvedFlexFilterEntityMatcherManager = this.get(NodeServicesSids.NODE_RESOLVED_FLEX_FILTER_ENTITY_MATCHER_SID);

		AlertStatisticsObserver alertStatisticsObserver = this.get(NodeServicesSids.NODE_ALERT_STATISTICS_OBSERVER);

		CapacityService capacityService = this.get(NodeServicesSids.CAPACITY_SERVICE_SID);

		NodeBusinessHoursManager businessHoursManager = this.get(NodeServicesSids.NODE_BUSINESS_HOURS_MANAGER_SID);
		HistoricalDeviceInfoService historicalDeviceInfoService = this.get(NodeServicesSids.HISTORICAL_DEVICE_INFO_SERVICE_SID);
		ServerToNodeSettingsService serverToNodeSettingsService = this.get(NodeServicesSids.SERVER_TO_NODE_SETTINGS_SID);

		// This one definition manager is passed to both AlertQueryConversion and the registration
		// manager, so stored-alert queries and live registration read the same definitions. Three
		// of its constructor slots are given null here.
		AlertDefinitionManager alertDefinitionManager = new AlertDefinitionManager(sdfConfigManager,
				sitesManager,
				applicationGroupProperties,
				null,
				null,
				wanService,
				userDefinedEntityProperties,
				siteResolver,
				null,
				hierarchyMonitorModel);

		// The helper is looked up, not started, because it already runs as a service. It is passed
		// to the forwarding and retrieval actors, each together with the server-side actor id it
		// pairs with.
		ActorRef aggRxHelper = nodeActorSystem.lookupService(NodeActorIds.NODE_AGG_RX_HELPER_AID);

		// Started as a plain actor rather than a named service, so this code reaches it only
		// through forwardingConsumer below.
		ActorRef nodeAlertForwardingActor = nodeActorSystem.startActor(AggRxAlertForwardingSourceActor.props(aggRxHelper, ServerActorIds.SERVER_ALERT_FORWARDING_SOURCE_AID));

		// Gathers the lookup services that event generators draw on: hierarchy, config, country,
		// custom OID config, flex filters, capacity, business hours, device history and server
		// settings. It is handed only to the registration manager.
		EventGeneratorFactoryImpl eventGeneratorFactory =
				new EventGeneratorFactoryImpl(userDefinedEntityProperties,
						hierarchyMonitorModel,
						sdfConfigManager,
						countryLookup,
						nodeCustomOidPollingConfigurationManager,
						errorHandler,
						nodeId,
						applicationNameExtractionService,
						flexFilterEntryTracker,
						resolvedFlexFilterEntityMatcherManager,
						capacityService,
						businessHoursManager,
						historicalDeviceInfoService,
						serverToNodeSettingsService);

		// Exposes the forwarding actor through the AlertDtoConsumer interface. The registration
		// manager and the cooldown timer can then pass alerts to it without knowing about actors.
		AlertDtoConsumer forwardingConsumer = AsyncInvocationSender.builder(nodeAlertForwardingActor, AlertDtoConsumer.class).build();

		// Connects the registration manager to the node's data feeds: the flow pipeline, poll
		// manager, custom OID results, system statistics, CPU and memory monitors, and LAN STP.
		AlertSourceFactory alertSourceFactory =
				new NodeAlertSourceFactoryImpl(hierarchyMonitorModel,
						receivedPacketProcessor,
						pollManager,
						customOidPollingResultsStreamProcessor,
						nodeSystemStatisticsInfoService,
						alertCpuMonitor,
						alertMemoryMonitor,
						nodeLanStpService);

		AlertQueryConversion alertQueryConversion = new AlertQueryConversion(alertDefinitionManager);

		// Stores alerts in the node's Mongo alerts collection and uses alertQueryConversion for
		// its queries. This instance is shared by the consumer, the maintenance-mode manager, two
		// actors, the cooldown timer and two registrations.
		MongoAlertingStorageAndStatusManager mongoAlertingStorageManager = new MongoAlertingStorageAndStatusManager(nodeMongoManager.getAlertsCollection(), alertQueryConversion);

		// Passed into the events-to-alert consumer and later added as a listener on the
		// registration manager, so one object serves both roles.
		NodeAlertDtoPostProcessorImpl alertDtoPostProcessor = new NodeAlertDtoPostProcessorImpl();

		// Must be assigned before the consumer below is built, because the consumer takes it as an
		// argument.
		alertingMaintenanceModeManager = new AlertingMaintenanceModeManager(maintenanceModeManager, mongoAlertingStorageManager);

		// Alerts stored locally pass through NodeEventsToAlertConsumerImpl, while
		// forwardingConsumer hands them to the forwarding actor. alertStatisticsObserver is given
		// to both the consumer and the manager.
		NodeAlertingRegistrationManagerImpl nodeAlertingRegistrationManager =
				new NodeAlertingRegistrationManagerImpl(eventGeneratorFactory,
						alertSourceFactory,
						(new NodeEventsToAlertConsumerImpl(mongoAlertingStorageManager,
								alertDtoPostProcessor,
								applicationNameExtractionService,
								alertingMaintenanceModeManager,
								alertStatisticsObserver)),
								forwardingConsumer,
								alertDefinitionManager,
								fileLocations,
								alertStatisticsObserver);

		// Adding the listener here attaches it to the manager before the manager is exposed
		// through its actor service.
		nodeAlertingRegistrationManager.addListener(alertDtoPostProcessor);

		// The manager becomes reachable by actor id here, but it is registered under its SID only
		// at the end of doStart.
		nodeActorSystem.startService(NodeActorIds.NODE_ALERTING_REGISTRATION_MANAGER_AID, AggRxAlertingRegistrationManagerActor.props(nodeAlertingRegistrationManager));

		// The user-status and retrieval actors both work on the same Mongo storage object. Only
		// the retrieval actor is also paired with the server retrieval actor id through the
		// helper.
		nodeActorSystem.startService(NodeActorIds.NODE_ALERT_USER_STATUS_MANAGER_AID, AggRxAlertUserStatusManagerActor.props(mongoAlertingStorageManager));

		nodeActorSystem.startService(NodeActorIds.NODE_ALERT_RETRIEVAL_SERVICE_AID, AggRxAlertRetrievalActor.props(mongoAlertingStorageManager, aggRxHelper, ServerActorIds.SERVER_ALERT_RETRIEVAL_SERVICE_AID));

		// The timer shares the storage object and the forwarding consumer with the alert path. It
		// listens on the registration manager and is attached after the actor services have
		// started.
		nodeAlertCooldownTimer = new NodeAlertCooldownTimer(mongoAlertingStorageManager, forwardingConsumer);
		nodeAlertingRegistrationManager.addListener(nodeAlertCooldownTimer);

		manager = nodeAlertingRegistrationManager;
		// The field is assigned before registering so that doStop can reach the same instance.
		register(manager, NodeServicesSids.NODE_ALERTING_REGISTRATION_MANAGER_SID);
		register(mongoAlertingStorageManager, NodeServicesSids.NODE_ALERT_RETRIEVAL_MANAGER_SID);
		// The same storage object is registered a second time under the user-status publisher SID.
		register(mongoAlertingStorageManager, NodeServicesSids.NODE_USER_STATUS_CHANGED_PUBLISHER_SID);
		register(alertingMaintenanceModeManager, NodeServicesSids.NODE_ALERTING_MAINTENANCE_MODE_MANAGER_SID);
	}

	@Override
	public void doStop(BundleContext context) throws Exception {
		// The registration manager is shut down first, then the maintenance-mode manager, and the
		// cooldown timer is stopped last.
		manager.shutdown();
		alertingMaintenanceModeManager.shutdown();
		// Only this field is cleared; the maintenance-mode manager and timer fields keep their
		// references.
		manager = null;
		nodeAlertCooldownTimer.stopTimer();
	}
}
