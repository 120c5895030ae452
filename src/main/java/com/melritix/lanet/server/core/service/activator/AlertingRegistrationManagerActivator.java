/*
 * Builds and starts the server's alert pipeline, then publishes its registration manager for other
 * services. doStart fetches its collaborators from the bundle context and wires them in order:
 * courier factory, courier dispatcher, event dispatcher, core registration manager, server
 * manager, config synchronizers, and two actors. Raised alerts and user status changes both feed
 * one AlertToCourierDispatcher, which hands them to the couriers. The fields hold everything
 * doStop must shut down or detach, and doStop takes the feeders down before the dispatchers they
 * feed.
 */
package com.melritix.lanet.server.core.service.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.email.AppMailer;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterServerManager;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.server.akka.util.bridge.AsyncInvocationSender;
import com.melritix.lanet.server.core.alerts2.AlertDefinitionManager;
import com.melritix.lanet.server.core.alerts2.AlertForwardingSource;
import com.melritix.lanet.server.core.alerts2.AlertIdentifierConfig;
import com.melritix.lanet.server.core.alerts2.AlertQueryConversion;
import com.melritix.lanet.server.core.alerts2.AlertStatisticsObserver;
import com.melritix.lanet.server.core.alerts2.AlertToCourierDispatcher;
import com.melritix.lanet.server.core.alerts2.AlertingNodeConfigSynchronizer;
import com.melritix.lanet.server.core.alerts2.AlertingRegistrationManager;
import com.melritix.lanet.server.core.alerts2.AlertingRegistrationManagerImpl;
import com.melritix.lanet.server.core.alerts2.DefaultAlertLabel;
import com.melritix.lanet.server.core.alerts2.LabeledAlertThreshold;
import com.melritix.lanet.server.core.alerts2.MongoAlertingStorageAndStatusManager;
import com.melritix.lanet.server.core.alerts2.ServerAlertRetrievalAndUserStatusManager;
import com.melritix.lanet.server.core.alerts2.ServerAlertingRegistrationManager;
import com.melritix.lanet.server.core.alerts2.ServerAlertingRegistrationManagerImpl;
import com.melritix.lanet.server.core.alerts2.ServerEventToAlertDispatcher;
import com.melritix.lanet.server.core.alerts2.UserStatusChangedPublisher;
import com.melritix.lanet.server.core.alerts2.actor.AggTxAlertForwardingSourceActor;
import com.melritix.lanet.server.core.alerts2.actor.AggTxAlertingRegistrationManagerActor;
import com.melritix.lanet.server.core.alerts2.couriers.AlertCourierConfig;
import com.melritix.lanet.server.core.alerts2.couriers.AlertCourierFactory;
import com.melritix.lanet.server.core.alerts2.couriers.AlertCourierType;
import com.melritix.lanet.server.core.alerts2.couriers.ServerAlertCourierFactory;
import com.melritix.lanet.server.core.alerts2.couriers.email.EmailCourierOptions;
import com.melritix.lanet.server.core.alerts2.customoid.CustomOidConfigurationAlertSynchronizer;
import com.melritix.lanet.server.core.alerts2.formatters.AlertDisplayFormatterManager;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.EventGeneratorFactory;
import com.melritix.lanet.server.core.alerts2.identifiers.ServerEventGeneratorFactoryImpl;
import com.melritix.lanet.server.core.alerts2.sdwanAlarms.SdwanAlarmsAlertSynchronizer;
import com.melritix.lanet.server.core.alerts2.servicenow.ServiceNowIncidentManagerImpl;
import com.melritix.lanet.server.core.alerts2.sources.ServerAlertSourceFactoryImpl;
import com.melritix.lanet.server.core.alerts2.sources.TestEventAlertSource;
import com.melritix.lanet.server.core.notifications.NotificationService;
import com.melritix.lanet.server.core.proxy.InternetProxyConfiguration;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.snmp.LocalEngineIdProvider;
import com.melritix.lanet.server.core.snmp.SnmpManagerImpl;
import com.melritix.lanet.server.core.tech.syslog.SyslogManager;
import com.melritix.lanet.server.database.MongoManager;
import com.melritix.lanet.server.node.ServerNodeConnectionWatcher;
import com.melritix.lanet.server.node.actor.ServerActorIds;
import com.melritix.lanet.server.node.actor.ServerActorSystem;
import com.melritix.lanet.server.poller.poller.custom.ServerCustomOidPollingConfigurationManager;
import com.melritix.lanet.server.servicenow.ServiceNowConfigManagerImpl;
import com.melritix.lanet.server.viptela.SdwanDevicesManager;
import com.melritix.lanet.server.viptela.ViptelaBfdManager;
import com.melritix.lanet.server.viptela.ViptelaSlaClassManager;
import com.melritix.lanet.server.viptela.alarm.ViptelaAlarmsManager;

import java.util.Collections;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Bundle activator whose start builds the alerting registration service and whose stop takes it
 * apart again; it depends on the storage manager published by AlertingStorageManagerActivator.
 */
public class AlertingRegistrationManagerActivator extends AutoBundleActivator {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Property key for the port passed to the SNMP manager built in doStart.
     */
    private static final String SNMP_TRAP_PORT_PROPERTY = "snmp.trapPort";

    /**
     * Read once when the class loads, so a later property change takes effect only after a
     * restart; if the property is absent the value is 0.
     */
    private static final int SNMP_TRAP_PORT = ApplicationProperties.getIntProperty(SNMP_TRAP_PORT_PROPERTY, 0);

    /**
     * Kept so doStop can detach the user-status listener from the same instance it was attached
     * to.
     */
    private ServerAlertRetrievalAndUserStatusManager alertingStorageManager;
    private ServerAlertingRegistrationManager manager;
    private ServerEventToAlertDispatcher serverEventToAlertDispatcher;
    private AlertToCourierDispatcher alertToCourierDispatcher;
    /**
     * Listener added to the manager in doStart; the field holds that exact object so
     * removeListener in doStop can be given it.
     */
    private AlertingRegistrationManager.AlertingConfigurationListener listener;
    private CustomOidConfigurationAlertSynchronizer customOidConfigurationAlertSynchronizer;
    private AlertingNodeConfigSynchronizer alertingNodeConfigSynchronizer;

    /**
     * Stored because each evaluation of a method reference may yield a new object, and
     * removeUserStatusChangedListener needs the instance that was added.
     */
    private UserStatusChangedPublisher.UserStatusChangedListener userStatusChangedListener;

    private SdwanAlarmsAlertSynchronizer sdwanAlarmsAlertSynchronizer;

    /**
     * Both actor refs are kept only so doStop can stop them through the actor system.
     */
    private ActorRef registrationManagerActor;
    private ActorRef alertForwardingSourceActor;

    /**
     * The first list names the services doStart reads with get, and the second names the single
     * service it publishes with register.
     */
    public AlertingRegistrationManagerActivator() {
        super(sids(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID,
                ServerServicesSids.APP_MAILER_SID,
                ServerServicesSids.FILE_LOCATIONS_SID,
                ServerServicesSids.ALERTING_STORAGE_MANAGER_SID,
                ServerServicesSids.CONFIG_MANAGER_SID,
                ServerServicesSids.SITE_MANAGER_SID,
                ServerServicesSids.APPLICATION_GROUP_PROPERTIES_SID,
                ServerServicesSids.NOTIFICATION_SERVICE_SID,
                ServerServicesSids.SERVICE_NOW_INCIDENT_MANAGER_SID,
                ServerServicesSids.SERVICE_NOW_MANAGER_SID,
                ServerServicesSids.INTERNET_PROXY_MANAGER_SID,
                ServerServicesSids.ALERT_DEFINITION_MANAGER_SID,
                ServerServicesSids.ALERTING_DISPLAY_FORMATTER_MANAGER_SID,
                ServerServicesSids.SERVER_NODE_CONNECTION_WATCHER_SID,
                ServerServicesSids.NF_DISPLAY_FILTER_SERVER_MANAGER_SID,
                ServerServicesSids.CUSTOM_OID_POLLING_CONFIGURATION_MANAGER_SID,
                ServerServicesSids.NODE_MANAGER_SID,
                ServerServicesSids.VIPTELA_ALARMS_MANAGER_SID,
                ServerServicesSids.VIPTELA_BFD_MANAGER_SID,
                ServerServicesSids.VIPTELA_SLA_CLASS_MANAGER_SID,
                ServerServicesSids.SD_WAN_DEVICE_MANAGER_SID,
                ServerServicesSids.SYSLOG_MANAGER_SID,
                ServerServicesSids.ALERT_STATISTICS_OBSERVER_SID,
                ServerServicesSids.LOCAL_ENGINE_ID_PROVIDER_SID,
                ServerServicesSids.MONGO_MANAGER_SID),

                sids(ServerServicesSids.ALERTING_REGISTRATION_MANAGER_SID));
    }

    /**
     * Construction order matters, because each object needs the ones built before it. The courier
     * dispatcher must exist before the listener and the event dispatcher that point at it. The
     * server manager must exist before the synchronizers and the actor that wrap it. The listener
     * is attached before the manager is registered.
     */
    @Override
    public void doStart(BundleContext context) throws Exception {
        ServerActorSystem serverActorSystem = get(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID);
        AppMailer appMailer = get(ServerServicesSids.APP_MAILER_SID);
        FileLocations fileLocations = get(ServerServicesSids.FILE_LOCATIONS_SID);
        alertingStorageManager = get(ServerServicesSids.ALERTING_STORAGE_MANAGER_SID);
        NotificationService notificationService = get(ServerServicesSids.NOTIFICATION_SERVICE_SID);
        ServiceNowIncidentManagerImpl serviceNowIncidentManager = get(ServerServicesSids.SERVICE_NOW_INCIDENT_MANAGER_SID);
        ServerNodeConnectionWatcher serverNodeConnectionWatcher = get(ServerServicesSids.SERVER_NODE_CONNECTION_WATCHER_SID);
        AlertDefinitionManager alertDefinitionManager =
                get(ServerServicesSids.ALERT_DEFINITION_MANAGER_SID);
        NFDisplayFilterServerManager displayFilterServerManager =
                get(ServerServicesSids.NF_DISPLAY_FILTER_SERVER_MANAGER_SID);
        LocalEngineIdProvider localEngineIdProvider =
                get(ServerServicesSids.LOCAL_ENGINE_ID_PROVIDER_SID);
        // The SNMP manager is created here rather than fetched; it combines the local engine id
        // provider with the trap port read from the properties.
        SnmpManagerImpl snmpManager = new SnmpManagerImpl(localEngineIdProvider, SNMP_TRAP_PORT);
        AlertDisplayFormatterManager alertDisplayFormatterManager =
                get(ServerServicesSids.ALERTING_DISPLAY_FORMATTER_MANAGER_SID);
        ServerCustomOidPollingConfigurationManager serverCustomOidPollingConfigurationManager =
                get(ServerServicesSids.CUSTOM_OID_POLLING_CONFIGURATION_MANAGER_SID);
        NodeManager nodeManager = get(ServerServicesSids.NODE_MANAGER_SID);

        ViptelaAlarmsManager viptelaAlarmsManager = get(ServerServicesSids.VIPTELA_ALARMS_MANAGER_SID);

        SyslogManager syslogManager = get(ServerServicesSids.SYSLOG_MANAGER_SID);
        SdfConfigManager sdfConfigManager = get(ServerServicesSids.CONFIG_MANAGER_SID);

        ServiceNowConfigManagerImpl serviceNowConfigManager = get(ServerServicesSids.SERVICE_NOW_MANAGER_SID);

        // The proxy configuration is read once here and handed to the courier factory; nothing in
        // this activator reads it again.
        InternetProxyConfiguration internetProxyConfiguration = get(ServerServicesSids.INTERNET_PROXY_MANAGER_SID).getConfiguration();

        AlertStatisticsObserver alertStatisticsObserver = get(ServerServicesSids.ALERT_STATISTICS_OBSERVER_SID);

        // One instance is shared by the source factory and the server manager, so test events both
        // reach the same source.
        TestEventAlertSource testEventAlertSource = new TestEventAlertSource();

        // The same instance goes to the source factory and to the forwarding-source actor started
        // at the end of doStart, which connects the two.
        AlertForwardingSource alertForwardingSource = new AlertForwardingSource();

        ViptelaBfdManager viptelaBfdManager = get(ServerServicesSids.VIPTELA_BFD_MANAGER_SID);

        ViptelaSlaClassManager viptelaSlaClassManager = get(ServerServicesSids.VIPTELA_SLA_CLASS_MANAGER_SID);

        SdwanDevicesManager sdwanDevicesManager = get(ServerServicesSids.SD_WAN_DEVICE_MANAGER_SID);

        ServerAlertSourceFactoryImpl serverAlertSourceFactory = new ServerAlertSourceFactoryImpl(alertForwardingSource, testEventAlertSource, serverNodeConnectionWatcher, viptelaAlarmsManager, viptelaBfdManager);

        MongoManager mongoManager = get(ServerServicesSids.MONGO_MANAGER_SID);
        AlertQueryConversion alertQueryConversion = new AlertQueryConversion(alertDefinitionManager);
        // A separate Mongo store over the alerts collection, used only by the event generator
        // factory; the event dispatcher below uses the store held by the fetched storage manager
        // instead.
        MongoAlertingStorageAndStatusManager serverStorageAndStatusManager = new MongoAlertingStorageAndStatusManager(mongoManager.getAlertsCollection(), alertQueryConversion);
        EventGeneratorFactory eventGeneratorFactoryImpl = new ServerEventGeneratorFactoryImpl(viptelaSlaClassManager, sdwanDevicesManager, serverStorageAndStatusManager);

        AlertCourierFactory serverAlertCourierFactory =
                new ServerAlertCourierFactory(appMailer,
                        alertDisplayFormatterManager,
                        alertDefinitionManager,
                        notificationService,
                        serviceNowIncidentManager,
                        serviceNowConfigManager,
                        internetProxyConfiguration,
                        snmpManager, syslogManager, sdfConfigManager);

        // Created before the listener and the event dispatcher, since both are given its
        // acceptAlert method as their sink.
        alertToCourierDispatcher = new AlertToCourierDispatcher();

        // When a user changes an alert's status, that alert goes back through the courier
        // dispatcher, the same path as a newly raised alert.
        userStatusChangedListener = alertToCourierDispatcher::acceptAlert;
        alertingStorageManager.addUserStatusChangedListener(userStatusChangedListener);

        // Events become alerts through the storage manager's store, go on to the courier
        // dispatcher, and are reported to the statistics observer.
        serverEventToAlertDispatcher = new ServerEventToAlertDispatcher(alertingStorageManager.getStorageAndStatusManager(), alertToCourierDispatcher::acceptAlert, alertStatisticsObserver);

        // The core manager gets the generator, courier and source factories together with both
        // dispatchers, so it holds every part needed to turn configured identifiers into delivered
        // alerts.
        AlertingRegistrationManagerImpl alertingRegistrationManager =
                new AlertingRegistrationManagerImpl(eventGeneratorFactoryImpl, serverAlertCourierFactory, serverAlertSourceFactory, serverEventToAlertDispatcher, alertToCourierDispatcher, alertStatisticsObserver);

        // The server-side manager wraps the core manager and adds file locations, alert
        // definitions, the test source, display filters and the node manager; this object is the
        // one published.
        this.manager = new ServerAlertingRegistrationManagerImpl(fileLocations, alertingRegistrationManager, alertDefinitionManager, testEventAlertSource, displayFilterServerManager, nodeManager);

        // Built after the server manager because it is given that manager; it is shut down first
        // thing in doStop.
        this.sdwanAlarmsAlertSynchronizer = new SdwanAlarmsAlertSynchronizer(viptelaAlarmsManager, this.manager);

        // Special checks, only for testing
        addTestAlert(manager);
        // This synchronizer and the next also take the server manager, one paired with the custom
        // OID polling configuration and the other with the node manager, and each is shut down in
        // doStop.
        this.customOidConfigurationAlertSynchronizer =
                new CustomOidConfigurationAlertSynchronizer(serverCustomOidPollingConfigurationManager, this.manager);
        this.alertingNodeConfigSynchronizer =
                new AlertingNodeConfigSynchronizer(nodeManager, this.manager);

        // The aggregation helper actor is looked up, not started, so it must already be running in
        // the server actor system.
        ActorRef aggTxHelper = serverActorSystem.getService(ServerActorIds.SERVER_AGG_TX_HELPER_AID);
        // Starts an actor over the server manager, paired with the node-side registration manager
        // actor id through the aggregation helper.
        this.registrationManagerActor = serverActorSystem.startService(
                ServerActorIds.SERVER_ALERTING_REGISTRATION_MANAGER_AID,
                AggTxAlertingRegistrationManagerActor.props(aggTxHelper, NodeActorIds.NODE_ALERTING_REGISTRATION_MANAGER_AID, this.manager));
        // Builds an implementation of the listener interface backed by the registration actor, so
        // configuration-change callbacks reach that actor.
        this.listener = AsyncInvocationSender.builder(registrationManagerActor,
                AlertingRegistrationManager.AlertingConfigurationListener.class).build();
        // Attached before register so that any user who gets the manager from the registry already
        // finds the actor listening.
        this.manager.addListener(this.listener);
        register(this.manager, ServerServicesSids.ALERTING_REGISTRATION_MANAGER_SID);

        // The id used here is the one AlertingStorageManagerActivator passes to its receiving
        // forwarding actor, which links the two activators.
        this.alertForwardingSourceActor = serverActorSystem.startService(ServerActorIds.SERVER_ALERT_FORWARDING_SOURCE_AID,
                AggTxAlertForwardingSourceActor.props(alertForwardingSource));

    }

    /**
     * Shutdown runs roughly in reverse. The synchronizers stop before the manager they update. The
     * listener is removed before its actor is stopped. The manager shuts down after both actors.
     * The event dispatcher goes next, and the courier dispatcher goes last because the other parts
     * feed it.
     */
    @Override
    public void doStop(BundleContext context) throws Exception {
        this.alertingNodeConfigSynchronizer.shutDown();
        this.alertingNodeConfigSynchronizer = null;

        this.customOidConfigurationAlertSynchronizer.shutdown();
        this.customOidConfigurationAlertSynchronizer = null;

        this.sdwanAlarmsAlertSynchronizer.shutdown();

        this.manager.removeListener(this.listener);
        // The actor system is fetched again here because doStart kept it only in a local variable.
        ServerActorSystem serverActorSystem = get(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID);
        serverActorSystem.stop(this.registrationManagerActor);
        this.registrationManagerActor = null;
        serverActorSystem.stop(this.alertForwardingSourceActor);
        this.alertForwardingSourceActor = null;
        this.manager.shutdown();
        this.manager = null;
        this.listener = null;

        this.serverEventToAlertDispatcher.shutdown();
        this.serverEventToAlertDispatcher = null;

        // Uses the stored listener reference; a new method reference would not match the one that
        // was added.
        this.alertingStorageManager.removeUserStatusChangedListener(userStatusChangedListener);
        this.alertingStorageManager = null;

        this.alertToCourierDispatcher.shutdown();
        this.alertToCourierDispatcher = null;
    }

    /**
     * Registers a test alert identifier, and, when the alerting.test.email property is set, an
     * email courier attached to it. Both use fixed UUIDs, so the ids do not change between
     * restarts. When the property is unset, the courier config is null, the identifier's courier
     * list is empty and addAlertCourier is skipped. When the property holds one address, the
     * courier's recipient list has one entry and the identifier lists that courier's id.
     */
    private void addTestAlert(ServerAlertingRegistrationManager serverAlertingRegistrationManager) {
        String alertingTestEmail = ApplicationProperties.getProperty("alerting.test.email", null);
        UUID courierUuid = UUID.fromString("9b7bb7f4-7bb4-4d34-b578-3af747ee3a73");
        UUID alertUuid = UUID.fromString("7ee92f08-adeb-4a78-a484-430f7f8d745b");
        AlertCourierConfig testCourierConfig =
                (alertingTestEmail == null) ?
                        null :
                        new AlertCourierConfig(courierUuid, AlertCourierType.PAGER_DUTY_EMAIL,
                                new EmailCourierOptions(Collections.singletonList(alertingTestEmail)),
                                true);
        AlertIdentifierConfig testIdentifierConfig =
                new AlertIdentifierConfig(alertUuid, "Named Test Alerts",
                        AlertIdentifierType.TEST_ALERT,
                        Collections.singletonList(new LabeledAlertThreshold<>(null, null, DefaultAlertLabel.INFO, null, 0)),
                        (testCourierConfig == null) ? Collections.emptyList() :
                                Collections.singletonList(testCourierConfig.getId()),
                        true, true, AlertIdentifierConfig.DEFAULT_INSTANCE_RANK, "Default Instance", null, null, null, null, 0, null);

        // The identifier is added before the courier it names; both calls go to the manager passed
        // in.
        serverAlertingRegistrationManager.addAlertIdentifier(testIdentifierConfig);
        if (testCourierConfig != null) {
            serverAlertingRegistrationManager.addAlertCourier(testCourierConfig);
        }
    }
}
