/*
 * Sets up the Apache Camel routes that carry client calls to a server over a JMS broker. Each
 * per-service direct endpoint sets an "InvocationService" header to that service's name and
 * forwards to one shared request route. The shared route logs the call, adds session headers,
 * refuses to run on the Swing event dispatch thread, and sends request-reply to a single
 * ServiceExport queue. Login goes to its own Login queue and may run without a session, while
 * session and connection refresh are one-way sends. A session-expired topic, JMS failures and
 * out-of-memory errors all lead to client shutdown through the shared ClientShutdownService.
 * setSessionId must be called after login, or every call except login fails with "not logged in".
 */
package com.melritix.lanet.client.main;

import com.melritix.lanet.client.core.camel.ClientSecurityUtils;
import com.melritix.lanet.client.core.camel.LogMessageInfoProcessor;
import com.melritix.lanet.client.core.service.ClientShutdownService;
import com.melritix.lanet.commons.core.camel.processor.NullProcessor;
import com.melritix.lanet.commons.core.camel.util.EndpointUrlFactory;

import java.awt.Window;

import javax.jms.JMSException;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.camel.Exchange;
import org.apache.camel.LoggingLevel;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.component.bean.BeanInvocation;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Route builder whose mutable settings are volatile fields, so values written through the setters
 * are seen by processors running on Camel route threads. configure() reads the URL constants and
 * the processors built in the constructor, so construction must finish before Camel calls it.
 */
public final class ClientRoutes extends RouteBuilder {

    /**
     * With no argument, log4j2 names the logger after the calling class.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Every endpoint URL in this class is built through this one factory, so producers and
     * consumers of a direct endpoint agree on its exact text.
     */
    private static final EndpointUrlFactory GATEWAY_URL_FACTORY = ClientCamelUtils.GATEWAY_URL_FACTORY;
    /**
     * Camel component scheme handed to the factory for the JMS queue and topic URLs. It is not
     * used for the in-process direct endpoints.
     */
    private static final String CAMEL_BROKER_PROTOCOL = "activemq";
    /**
     * Shared request endpoint that all per-service routes forward to. It is private, so outside
     * code reaches it only through the per-service endpoints, which set the InvocationService
     * header this route logs.
     */
    private static final String SERVICE_OUTIN_URL = GATEWAY_URL_FACTORY.makeDirectUrl("request");
    /**
     * Login goes to its own gateway queue and does not pass through the shared request route, so
     * it never gets the per-call logging or the debug processor.
     */
    public static final String LOGIN_URL = GATEWAY_URL_FACTORY.makeDirectUrl("login");
    /**
     * One-way endpoint; its route sets the exchange to in-only, so the caller does not wait for a
     * server reply.
     */
    public static final String SESSION_REFRESH_OUT_URL = GATEWAY_URL_FACTORY.makeDirectUrl("SessionRefresh");
    public static final String CONNECTION_REFRESH_OUT_URL = GATEWAY_URL_FACTORY.makeDirectUrl("ConnectionRefresh");
    /**
     * Public per-service direct endpoints. Each constant needs a matching route in configure()
     * that sets InvocationService and forwards to SERVICE_OUTIN_URL. A constant without a route
     * leaves a direct endpoint with no consumer, and Camel rejects sends to it.
     */
    public static final String TIME_SERVICE_OUTIN_URL = GATEWAY_URL_FACTORY.makeDirectUrl("TimeService");
    public static final String HIERARCHY_MONITOR_MODEL_SERVICE_OUTIN_URL =
            GATEWAY_URL_FACTORY.makeDirectUrl("HierarchyMonitorModelService");
    public static final String SDF_CONFIG_MANAGER_SERVICE_OUTIN_URL = GATEWAY_URL_FACTORY.makeDirectUrl("SdfConfigManagerService");
    public static final String LICENSE_PROPERTIES_SERVICE_OUTIN_URL = GATEWAY_URL_FACTORY.makeDirectUrl("LicensePropertiesService");
    public static final String NF_SERVICE_OUTIN_URL = GATEWAY_URL_FACTORY.makeDirectUrl("NFService");
    public static final String NF_SYSTEM_DASHBOARD_SERVICE_OUTIN_URL = GATEWAY_URL_FACTORY.makeDirectUrl("NFSystemDashboardService");
    public static final String ALERTS_DASHBOARD_SERVICE_OUTIN_URL = GATEWAY_URL_FACTORY.makeDirectUrl("AlertsDashboardService");
    public static final String QOS_SERVICE_OUTIN_URL = GATEWAY_URL_FACTORY.makeDirectUrl("QoSService");
    public static final String ANNOTATION_MANAGER_SERVICE_OUTIN_URL = GATEWAY_URL_FACTORY.makeDirectUrl("AnnotationManagerService");
    public static final String QOS_DATA_SERVICE_OUTIN_URL = GATEWAY_URL_FACTORY.makeDirectUrl("QosDataService");
    public static final String QOS_DESTINATION_REPORT_DATA_SERVICE_OUTIN_URL = GATEWAY_URL_FACTORY.makeDirectUrl("QosDestinationReportDataService");
    public static final String QOS_CLASS_DATA_SERVICE_OUTIN_URL = GATEWAY_URL_FACTORY.makeDirectUrl("QosClassDataService");
    public static final String IPSLA_MANAGER_OUTIN_URL = GATEWAY_URL_FACTORY.makeDirectUrl("IpslaManager");
    public static final String IPSLA_DATA_SERVICE_OUTIN_URL = GATEWAY_URL_FACTORY.makeDirectUrl("IpslaDataService");
    public static final String MISC_POLLING_DATA_SERVICE_OUTIN_URL = GATEWAY_URL_FACTORY.makeDirectUrl("MiscPollingDataService");
    public static final String BANDWIDTH_SERVICE_OUTIN_URL = GATEWAY_URL_FACTORY.makeDirectUrl("BandwidthService");
    public static final String DEVICE_DATA_SERVICE_OUTIN_URL = GATEWAY_URL_FACTORY.makeDirectUrl("DeviceDataService");
    public static final String CONNECTION_SETTINGS_MANAGER_OUTIN_URL = GATEWAY_URL_FACTORY.makeDirectUrl("ConnectionSettingsManager");
    public static final String MOUSE_EVENT_SOURCE_OUTIN_URL = GATEWAY_URL_FACTORY.makeDirectUrl("MouseEventSource");
    public static final String DISCOVERY_MANAGER_OUTIN_URL = GATEWAY_URL_FACTORY.makeDirectUrl("DiscoveryManager");
    public static final String REMOTE_PROPERTIES_SERVICE_OUTIN_URL =
            GATEWAY_URL_FACTORY.makeDirectUrl("RemotePropertiesService");
    public static final String IWAN_SEMANTICS_SERVICE_OUTIN_URL =
            GATEWAY_URL_FACTORY.makeDirectUrl("IwanSemanticsService");
    public static final String MEDIATRACE_MANAGER_OUTIN_URL =
            GATEWAY_URL_FACTORY.makeDirectUrl("MediatraceManager");
    public static final String LAN_DETAILED_POLLING_MANAGER_OUTIN_URL =
            GATEWAY_URL_FACTORY.makeDirectUrl("LanDetailedPollingManager");
    public static final String IP_ADDRESS_PROPERTIES_OUTIN_URL =
            GATEWAY_URL_FACTORY.makeDirectUrl("IpAddressPropertiesService");
    public static final String APPLICATION_GROUP_PROPERTIES_OUTIN_URL =
            GATEWAY_URL_FACTORY.makeDirectUrl("ApplicationGroupPropertiesService");
    public static final String USER_DEFINED_ENTITY_PROPERTIES_OUTIN_URL =
            GATEWAY_URL_FACTORY.makeDirectUrl("UserDefinedEntityPropertiesService");
    public static final String HISTORICAL_DEVICE_INFORMATION_OUTIN_URL =
            GATEWAY_URL_FACTORY.makeDirectUrl("HistoricalDeviceInfoService");
    public static final String FLOW_COLOR_MAPPING_MANAGER_OUTIN_URL =
            GATEWAY_URL_FACTORY.makeDirectUrl("FlowColorMappingManagerService");
    public static final String FLOW_COLLECTOR_BUFFER_STATUS_MANAGER_OUTIN_URL =
            GATEWAY_URL_FACTORY.makeDirectUrl("FlowCollectorBufferStatusManagerService");
    public static final String DATA_MANAGEMENT_OUTIN_URL =
            GATEWAY_URL_FACTORY.makeDirectUrl("DataManagementService");
    public static final String DATA_MANAGEMENT_JOB_OUTIN_URL =
            GATEWAY_URL_FACTORY.makeDirectUrl("DataManagementJobService");
    public static final String APP_MAILER_OUTIN_URL =
            GATEWAY_URL_FACTORY.makeDirectUrl("AppMailerService");
    public static final String CUSTOM_APPLICATIONS_MANAGER_OUTIN_URL =
            GATEWAY_URL_FACTORY.makeDirectUrl("CustomApplicationsManager");
    public static final String NBAR_PORT_MANAGER_OUTIN_URL =
            GATEWAY_URL_FACTORY.makeDirectUrl("NbarPortManagerService");
    public static final String ALERTS_MANAGER_OUTIN_URL =
            GATEWAY_URL_FACTORY.makeDirectUrl("AlertsManagerService");
    public static final String FORWARDING_TABLE_MANAGER_OUTIN_URL =
            GATEWAY_URL_FACTORY.makeDirectUrl("ForwardingTableManager");
    public static final String DEVICE_CONFIG_MANAGER_OUTIN_URL =
            GATEWAY_URL_FACTORY.makeDirectUrl("DeviceConfigManager");
    public static final String CONFIG_MODEL_CACHE_OUTIN_URL =
            GATEWAY_URL_FACTORY.makeDirectUrl("ConfigModelCache");
    public static final String NF_DISPLAY_FILTER_SERVICE_OUTIN_URL =
            GATEWAY_URL_FACTORY.makeDirectUrl("NFDisplayFilterManager");
    public static final String DEVICE_CACHE_MANAGER_OUTIN_URL =
            GATEWAY_URL_FACTORY.makeDirectUrl("DeviceCacheManager");
    public static final String CURRENT_USER_CONNECTION_SETTINGS_MANAGER_OUTIN_URL =
            GATEWAY_URL_FACTORY.makeDirectUrl("CurrentUserConnectionSettingsManager");
    public static final String ADVISORY_SOURCE_OUTIN_URL =
            GATEWAY_URL_FACTORY.makeDirectUrl("AdvisorySource");
    public static final String ROUTING_MANAGER_OUTIN_URL =
            GATEWAY_URL_FACTORY.makeDirectUrl("RoutingManager");
    public static final String SNMP_DATA_RETRIEVER_OUTIN_URL =
            GATEWAY_URL_FACTORY.makeDirectUrl("SnmpDataRetriever");
    public static final String LOGIN_SETTINGS_MANAGER_OUTIN_URL =
            GATEWAY_URL_FACTORY.makeDirectUrl("LoginSettingsManager");
    public static final String SHOW_COMMAND_MANAGER_OUTIN_URL =
            GATEWAY_URL_FACTORY.makeDirectUrl("ShowCommandManager");
    public static final String SYSTEM_TOPOLOGY_OUTIN_URL =
            GATEWAY_URL_FACTORY.makeDirectUrl("SystemTopologyLayoutService");
    public static final String USER_ACCOUNT_MANAGER_OUTIN_URL =
            GATEWAY_URL_FACTORY.makeDirectUrl("UserAccountManager");
    public static final String CURRENT_USER_MANAGER_OUTIN_URL =
            GATEWAY_URL_FACTORY.makeDirectUrl("CurrentUserManager");
    public static final String GNO_IMAGE_MANAGER_OUTIN_URL =
            GATEWAY_URL_FACTORY.makeDirectUrl("GnoImageManager");
    public static final String SESSION_SETTINGS_MANAGER_OUTIN_URL =
            GATEWAY_URL_FACTORY.makeDirectUrl("SessionSettingsManager");
    public static final String DNS_SETTINGS_MANAGER_OUTIN_URL =
            GATEWAY_URL_FACTORY.makeDirectUrl("DnsSettingsManager");
    public static final String COUNTRY_SETTINGS_MANAGER_OUTIN_URL =
            GATEWAY_URL_FACTORY.makeDirectUrl("CountrySettingsManager");
    public static final String IN_APP_ALERT_SOURCE_OUTIN_URL =
            GATEWAY_URL_FACTORY.makeDirectUrl("InAppAlertSource");
    public static final String IPSLA_SYSTEM_TEST_MANAGER_OUTIN_URL =
            GATEWAY_URL_FACTORY.makeDirectUrl("IpSlaSystemTestManager");
    public static final String IPSLA_DASHBOARD_SERVICE_OUTIN_URL =
            GATEWAY_URL_FACTORY.makeDirectUrl("IpslaDashboardManager");
    public static final String IPSLA_REPORT_SERVICE_OUTIN_URL =
            GATEWAY_URL_FACTORY.makeDirectUrl("IpslaReportService");
    public static final String NETFLOW_REPORT_SERVICE_OUTIN_URL =
            GATEWAY_URL_FACTORY.makeDirectUrl("NetFlowReportService");
    public static final String QOS_REPORTING_SERVICE_OUTIN_URL =
            GATEWAY_URL_FACTORY.makeDirectUrl("QosReportingService");
    public static final String QOS_REPORT_SERVICE_OUTIN_URL =
            GATEWAY_URL_FACTORY.makeDirectUrl("QosReportService");
    public static final String ROUTING_REPORT_SERVICE_OUTIN_URL =
            GATEWAY_URL_FACTORY.makeDirectUrl("RoutingReportService");
    public static final String REPORT_SCHEDULE_SERVICE_OUTIN_URL =
            GATEWAY_URL_FACTORY.makeDirectUrl("ReportScheduler");
    /**
     * The direct name and the header value set in configure() are both "CBQoSController". Only the
     * header value reaches the shared route, whatever the constant is called.
     */
    public static final String MIB_VIEWER_CONTROLLER_OUTIN_URL =
            GATEWAY_URL_FACTORY.makeDirectUrl("CBQoSController");

    /**
     * Set in the constructor because it embeds the login reply-to queue name passed in there.
     */
    private final String GATEWAY_LOGIN_OUTIN_URL;
    /**
     * Read once per instance. The same name is used to subscribe to expiry messages and is sent in
     * the SessionExpiredTopicName header of every outgoing request, so both uses stay identical.
     */
    private final String SESSION_EXPIRED_TOPIC_NAME = ClientSecurityUtils.getSessionExpiredTopicNameFactory().get();
    /**
     * Instance field initializers run in source order, so this one must stay below
     * SESSION_EXPIRED_TOPIC_NAME. Moving it above would build the URL from a null topic name.
     */
    private final String GATEWAY_SESSION_EXPIRED_IN_URL = GATEWAY_URL_FACTORY.makeRawJmsTopicUrl(CAMEL_BROKER_PROTOCOL,
            SESSION_EXPIRED_TOPIC_NAME);
    /**
     * Set in the constructor because it embeds the service reply-to queue name passed in there.
     */
    private final String GATEWAY_SERVICE_OUTIN_URL;
    /**
     * Plain queue URL with no reply-to, because the refresh routes are in-only and expect no
     * answer.
     */
    private static final String GATEWAY_SESSION_REFRESH_OUT_URL = GATEWAY_URL_FACTORY.makeJmsQueueUrl(CAMEL_BROKER_PROTOCOL,
            "SessionRefresh");
    private static final String GATEWAY_CONNECTION_REFRESH_OUT_URL = GATEWAY_URL_FACTORY.makeJmsQueueUrl(CAMEL_BROKER_PROTOCOL,
            "ConnectionRefresh");
    /**
     * More per-service direct endpoints. The same rule applies: each needs a route in configure()
     * that sets the header and forwards to the shared request route.
     */
    public static final String ROUTING_NEIGHBOR_SERVICE_OUTIN_URL = GATEWAY_URL_FACTORY.makeDirectUrl("RoutingNeighborService");
    public static final String QOS_QUERY_ENGINE_OUTIN_URL = GATEWAY_URL_FACTORY.makeDirectUrl("QosQueryService");
    public static final String MSI_ENDPOINT_SERVICE_OUTIN_URL = GATEWAY_URL_FACTORY.makeDirectUrl("MsiEndpointService");
    public static final String VSOM_ENDPOINT_SERVICE_OUTIN_URL = GATEWAY_URL_FACTORY.makeDirectUrl("VsomEndpointService");
    public static final String ALERT_STORE_ENDPOINT_SERVICE_OUTIN_URL = GATEWAY_URL_FACTORY.makeDirectUrl("AlertStoreService");
    public static final String WIDGET_DASHBOARD_SERVICE_OUTIN_URL = GATEWAY_URL_FACTORY.makeDirectUrl("WidgetDashboardService");
    public static final String LAN_REPORT_SERVICE_OUTIN_URL = GATEWAY_URL_FACTORY.makeDirectUrl("LanReportService");
    public static final String LAN_SERVICE_OUTIN_URL = GATEWAY_URL_FACTORY.makeDirectUrl("LanService");
    public static final String LAN_RESOLVER_SERVICE_OUTIN_URL = GATEWAY_URL_FACTORY.makeDirectUrl("LanResolverService");
    public static final String LAN_STP_SERVICE_OUTIN_URL = GATEWAY_URL_FACTORY.makeDirectUrl("LanStpService");
    public static final String NBAR_PROTOCOL_COLORS_SERVICE_OUTIN_URL = GATEWAY_URL_FACTORY.makeDirectUrl("ColorsService");
    public static final String ROUTING_SERVICE_OUTIN_URL = GATEWAY_URL_FACTORY.makeDirectUrl("RoutingService");
    public static final String NODE_MANAGER_OUTIN_URL = GATEWAY_URL_FACTORY.makeDirectUrl("NodeManager");
    public static final String CAPABILITY_ACCESS_SERVICE_OUTIN_URL = GATEWAY_URL_FACTORY.makeDirectUrl("CapabilityAccessService");
    public static final String GROUP_SERVICE_OUTIN_URL = GATEWAY_URL_FACTORY.makeDirectUrl("GroupService");
    public static final String CLIENT_TO_SERVER_RTT_OUTING_URL = GATEWAY_URL_FACTORY.makeDirectUrl("ClientToServerRtt");

    /**
     * Required and never null after construction. All three shutdown paths (session expiry, lost
     * connection, out of memory) go through it.
     */
    private final ClientShutdownService shutdownService;
    /**
     * Owner window for error dialogs. If it is still null when a dialog opens, JOptionPane falls
     * back to its default frame.
     */
    private volatile Window parent;
    /**
     * Null until setSessionId is called. SessionIdEnricher reads it for every outgoing request, so
     * setting it back to null makes session-requiring calls fail again.
     */
    private volatile String sessionId;
    private volatile String replyToQueueName;
    /**
     * Read on each exchange by TestModeProcessor, so changing it affects later exchanges without
     * rebuilding the routes.
     */
    private volatile boolean testMode;
    /**
     * Held while an error dialog is open, so concurrent failures show their dialogs one after
     * another instead of stacking.
     */
    private final Object errorDialogLock = new Object();
    private static final boolean ENABLE_BLACKLISTED_PACKAGE_PROCESSOR = false;
    /**
     * Set once in the constructor and run on both sides of the gateway send in the login and
     * service routes.
     */
    public final Processor blacklistedPackageProcessor;
    /**
     * Runs only after a service reply comes back. Login replies and one-way sends never reach it.
     */
    private final Processor debugServerMessagesProcessor;

    /**
     * Fails fast on a null shutdownService, because every shutdown processor calls it without
     * checking. The reply-to names are joined into the URLs as text, so a null name becomes the
     * literal "null". For example, replyToQueueName "clientA" makes the service URL end in
     * "&replyTo=clientA&replyToType=Exclusive". The suffix begins with "&", so it relies on the
     * factory URL already having a query part.
     */
    public ClientRoutes(ClientShutdownService shutdownService, String replyToQueueName, String loginReplyToQueueName, boolean debugServerMessages) {
        if (null == shutdownService) {
            throw new IllegalArgumentException("shutdownService is null");
        }

        this.shutdownService = shutdownService;
        // Assigned without looking at any flag, so both gateway routes always run this same
        // processor.
        blacklistedPackageProcessor = new NullProcessor();

        // When the flag is off, a NullProcessor stands in, so the route has the same shape either
        // way.
        debugServerMessagesProcessor = debugServerMessages
                ? new LogMessageInfoProcessor()
                : new NullProcessor();

        // the reply-to queue is set once when ClientRoutes is instantiated and not updated after that.
        GATEWAY_SERVICE_OUTIN_URL = GATEWAY_URL_FACTORY.makeJmsQueueUrl(CAMEL_BROKER_PROTOCOL, "ServiceExport")
                + "&replyTo=" + replyToQueueName + "&replyToType=Exclusive";
        // Gets its own reply-to name, so login replies come back on a different queue from service
        // replies whenever the two names differ.
        GATEWAY_LOGIN_OUTIN_URL = GATEWAY_URL_FACTORY.makeJmsQueueUrl(CAMEL_BROKER_PROTOCOL, "Login")
                + "&replyTo=" + loginReplyToQueueName + "&replyToType=Exclusive";
    }

    /**
     * Takes effect for the next dialog shown; a dialog already open keeps its owner.
     */
    public void setParent(Window parent) {
        this.parent = parent;
    }

    /**
     * Call this after a successful login. Calls made earlier throw "not logged in", except login
     * itself.
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setReplyToQueueName(String replyToQueueName) {
        this.replyToQueueName = replyToQueueName;
    }

    /**
     * Toggles TestModeProcessor at run time.
     */
    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    /**
     * Camel requires the onException clauses to be declared before any route in the builder. They
     * then apply to every route defined below.
     */
    @Override
    public void configure() throws Exception {
        // The dialog is shown from the route thread via invokeAndWait, so that thread stays
        // blocked until the user closes the dialog.
        onException(InterruptedException.class)
                .process(new ShowErrorDialogProcessor("Communication Error", "A communication error occurred (InterruptedException)."));

        // A broker failure is treated as a lost connection: the client shuts down, and stop() ends
        // the exchange so no later route step runs.
        onException(JMSException.class)
                .process(new ClientShutdownProcessor(ClientShutdownService.Reason.CONNECTION_LOST)).stop();

        // Shuts the client down with the out-of-memory reason instead of continuing with a failing
        // process.
        onException(OutOfMemoryError.class)
                .process(new ClientShutdownProcessor(ClientShutdownService.Reason.OUT_OF_MEMORY)).stop();

        // the login request body carries credentials, so it is not logged
        from(LOGIN_URL)
                .log(LoggingLevel.INFO, "Sending LoginService request")
                .process(new SessionIdEnricher(false))
                .process(new FailOnEdtProcessor())
                .process(blacklistedPackageProcessor)
                .to(GATEWAY_LOGIN_OUTIN_URL).process(blacklistedPackageProcessor);

        // Any message on the session-expired topic shuts the client down. The body is ignored, so
        // even an empty message is enough.
        from(GATEWAY_SESSION_EXPIRED_IN_URL)
                .process(new ClientShutdownProcessor(ClientShutdownService.Reason.SESSION_EXPIRED));

        // Needs a session: SessionIdEnricher is built with the default that requires one. inOnly
        // makes the send fire-and-forget.
        from(SESSION_REFRESH_OUT_URL)
                .inOnly()
                .process(new SessionIdEnricher())
                .process(new FailOnEdtProcessor())
                .to(GATEWAY_SESSION_REFRESH_OUT_URL);

        // Same shape as the session refresh route, but sends to the connection-refresh queue.
        from(CONNECTION_REFRESH_OUT_URL)
                .inOnly()
                .process(new SessionIdEnricher())
                .process(new FailOnEdtProcessor())
                .to(GATEWAY_CONNECTION_REFRESH_OUT_URL);

        // Logging comes first, so calls later rejected for a missing session or for running on the
        // event dispatch thread still appear in the log. The debug processor runs last and so sees
        // the server's reply.
        from(SERVICE_OUTIN_URL)
                .process(new Processor() {
                    @Override
                    public void process(final Exchange exchange) throws Exception {
                        // Takes the out message if one exists, otherwise the in message, so the
                        // header and body are read from whichever message is current.
                        Message message = exchange.hasOut() ? exchange.getOut() : exchange.getIn();
                        String request = (String) message.getHeader("InvocationService");
                        Object body = message.getBody();
                        // Adds the method name when the body is a bean invocation. For example,
                        // header "TimeService" with a BeanInvocation of method ping logs
                        // "TimeService.ping()". Any other body logs only the header, and a missing
                        // header logs "null".
                        if (body instanceof BeanInvocation) {
                            BeanInvocation bi = (BeanInvocation) body;
                            request = String.format("%s.%s()", request, bi.getMethod().getName());
                        }

                        LOGGER.info(String.format("Invoking remote service: %s", request));
                    }
                })
                .process(new SessionIdEnricher())
                .process(new FailOnEdtProcessor())
                .process(blacklistedPackageProcessor)
                .to(GATEWAY_SERVICE_OUTIN_URL).process(blacklistedPackageProcessor).process(debugServerMessagesProcessor);

        // Each line sets InvocationService to the same name its direct endpoint was built from,
        // then hands off to the shared request route. Direct endpoints run in the caller's thread,
        // so the event-dispatch-thread check further on sees the thread that made the call.
        from(TIME_SERVICE_OUTIN_URL).setHeader("InvocationService").constant("TimeService").to(SERVICE_OUTIN_URL);
        from(HIERARCHY_MONITOR_MODEL_SERVICE_OUTIN_URL).setHeader("InvocationService").constant("HierarchyMonitorModelService").to(SERVICE_OUTIN_URL);
        from(SDF_CONFIG_MANAGER_SERVICE_OUTIN_URL).setHeader("InvocationService").constant("SdfConfigManagerService").to(SERVICE_OUTIN_URL);
        from(LICENSE_PROPERTIES_SERVICE_OUTIN_URL).setHeader("InvocationService").constant("LicensePropertiesService").to(SERVICE_OUTIN_URL);
        from(NF_SERVICE_OUTIN_URL).setHeader("InvocationService").constant("NFService").to(SERVICE_OUTIN_URL);
        from(NF_SYSTEM_DASHBOARD_SERVICE_OUTIN_URL).setHeader("InvocationService").constant("NFSystemDashboardService").to(SERVICE_OUTIN_URL);
        from(ALERTS_DASHBOARD_SERVICE_OUTIN_URL).setHeader("InvocationService").constant("AlertsDashboardService").to(SERVICE_OUTIN_URL);
        from(QOS_SERVICE_OUTIN_URL).setHeader("InvocationService").constant("QoSService").to(SERVICE_OUTIN_URL);
        from(ANNOTATION_MANAGER_SERVICE_OUTIN_URL).setHeader("InvocationService").constant("AnnotationManagerService").to(SERVICE_OUTIN_URL);
        from(QOS_DATA_SERVICE_OUTIN_URL).setHeader("InvocationService").constant("QosDataService").to(SERVICE_OUTIN_URL);
        from(QOS_DESTINATION_REPORT_DATA_SERVICE_OUTIN_URL).setHeader("InvocationService").constant("QosDestinationReportDataService").to(SERVICE_OUTIN_URL);
        from(QOS_CLASS_DATA_SERVICE_OUTIN_URL).setHeader("InvocationService").constant("QosClassDataService").to(SERVICE_OUTIN_URL);
        from(IPSLA_DATA_SERVICE_OUTIN_URL).setHeader("InvocationService").constant("IpslaDataService").to(SERVICE_OUTIN_URL);
        from(MISC_POLLING_DATA_SERVICE_OUTIN_URL).setHeader("InvocationService").constant("MiscPollingDataService").to(SERVICE_OUTIN_URL);
        from(IPSLA_MANAGER_OUTIN_URL).setHeader("InvocationService").constant("IpslaManager").to(SERVICE_OUTIN_URL);
        // The extra space before .to has no effect; this route is built like the others.
        from(BANDWIDTH_SERVICE_OUTIN_URL).setHeader("InvocationService").constant("BandwidthService") .to(SERVICE_OUTIN_URL);
        from(DEVICE_DATA_SERVICE_OUTIN_URL).setHeader("InvocationService").constant("DeviceDataService").to(SERVICE_OUTIN_URL);
        from(CONNECTION_SETTINGS_MANAGER_OUTIN_URL).setHeader("InvocationService").constant("ConnectionSettingsManager").to(SERVICE_OUTIN_URL);
        from(MOUSE_EVENT_SOURCE_OUTIN_URL).setHeader("InvocationService").constant("MouseEventSource").to(SERVICE_OUTIN_URL);
        from(DISCOVERY_MANAGER_OUTIN_URL).setHeader("InvocationService").constant("DiscoveryManager").to(SERVICE_OUTIN_URL);
        from(REMOTE_PROPERTIES_SERVICE_OUTIN_URL).setHeader("InvocationService").constant("RemotePropertiesService").to(SERVICE_OUTIN_URL);
        from(IWAN_SEMANTICS_SERVICE_OUTIN_URL).setHeader("InvocationService").constant("IwanSemanticsService").to(SERVICE_OUTIN_URL);
        from(CAPABILITY_ACCESS_SERVICE_OUTIN_URL).setHeader("InvocationService").constant("CapabilityAccessService").to(SERVICE_OUTIN_URL);
        from(MEDIATRACE_MANAGER_OUTIN_URL).setHeader("InvocationService").constant("MediatraceManager").to(SERVICE_OUTIN_URL);
        from(LAN_DETAILED_POLLING_MANAGER_OUTIN_URL).setHeader("InvocationService").constant("LanDetailedPollingManager").to(SERVICE_OUTIN_URL);
        from(IP_ADDRESS_PROPERTIES_OUTIN_URL).setHeader("InvocationService").constant("IpAddressPropertiesService").to(SERVICE_OUTIN_URL);
        from(APPLICATION_GROUP_PROPERTIES_OUTIN_URL).setHeader("InvocationService").constant("ApplicationGroupPropertiesService").to(SERVICE_OUTIN_URL);
        from(USER_DEFINED_ENTITY_PROPERTIES_OUTIN_URL).setHeader("InvocationService").constant("UserDefinedEntityPropertiesService").to(SERVICE_OUTIN_URL);
        from(HISTORICAL_DEVICE_INFORMATION_OUTIN_URL).setHeader("InvocationService").constant("HistoricalDeviceInfoService").to(SERVICE_OUTIN_URL);
        from(FLOW_COLOR_MAPPING_MANAGER_OUTIN_URL).setHeader("InvocationService").constant("FlowColorMappingManagerService").to(SERVICE_OUTIN_URL);
        from(FLOW_COLLECTOR_BUFFER_STATUS_MANAGER_OUTIN_URL).setHeader("InvocationService").constant("FlowCollectorBufferStatusManagerService").to(SERVICE_OUTIN_URL);
        from(DATA_MANAGEMENT_OUTIN_URL).setHeader("InvocationService").constant("DataManagementService").to(SERVICE_OUTIN_URL);
        from(DATA_MANAGEMENT_JOB_OUTIN_URL).setHeader("InvocationService").constant("DataManagementJobService").to(SERVICE_OUTIN_URL);
        from(APP_MAILER_OUTIN_URL).setHeader("InvocationService").constant("AppMailerService").to(SERVICE_OUTIN_URL);
        from(CUSTOM_APPLICATIONS_MANAGER_OUTIN_URL).setHeader("InvocationService").constant("CustomApplicationsManager").to(SERVICE_OUTIN_URL);
        from(NBAR_PORT_MANAGER_OUTIN_URL).setHeader("InvocationService").constant("NbarPortManagerService").to(SERVICE_OUTIN_URL);
        from(ALERTS_MANAGER_OUTIN_URL).setHeader("InvocationService").constant("AlertsManagerService").to(SERVICE_OUTIN_URL);
        from(FORWARDING_TABLE_MANAGER_OUTIN_URL).setHeader("InvocationService").constant("ForwardingTableManager").to(SERVICE_OUTIN_URL);
        from(DEVICE_CONFIG_MANAGER_OUTIN_URL).setHeader("InvocationService").constant("DeviceConfigManager").to(SERVICE_OUTIN_URL);
        from(CONFIG_MODEL_CACHE_OUTIN_URL).setHeader("InvocationService").constant("ConfigModelCache").to(SERVICE_OUTIN_URL);
        from(NF_DISPLAY_FILTER_SERVICE_OUTIN_URL).setHeader("InvocationService").constant("NFDisplayFilterManager").to(SERVICE_OUTIN_URL);
        from(DEVICE_CACHE_MANAGER_OUTIN_URL).setHeader("InvocationService").constant("DeviceCacheManager").to(SERVICE_OUTIN_URL);
        from(CURRENT_USER_CONNECTION_SETTINGS_MANAGER_OUTIN_URL).setHeader("InvocationService").constant("CurrentUserConnectionSettingsManager").to(SERVICE_OUTIN_URL);
        from(ADVISORY_SOURCE_OUTIN_URL).setHeader("InvocationService").constant("AdvisorySource").to(SERVICE_OUTIN_URL);
        from(ROUTING_MANAGER_OUTIN_URL).setHeader("InvocationService").constant("RoutingManager").to(SERVICE_OUTIN_URL);
        from(SNMP_DATA_RETRIEVER_OUTIN_URL).setHeader("InvocationService").constant("SnmpDataRetriever").to(SERVICE_OUTIN_URL);
        from(LOGIN_SETTINGS_MANAGER_OUTIN_URL).setHeader("InvocationService").constant("LoginSettingsManager").to(SERVICE_OUTIN_URL);
        from(SHOW_COMMAND_MANAGER_OUTIN_URL).setHeader("InvocationService").constant("ShowCommandManager").to(SERVICE_OUTIN_URL);
        from(SYSTEM_TOPOLOGY_OUTIN_URL).setHeader("InvocationService").constant("SystemTopologyLayoutService").to(SERVICE_OUTIN_URL);
        from(USER_ACCOUNT_MANAGER_OUTIN_URL).setHeader("InvocationService").constant("UserAccountManager").to(SERVICE_OUTIN_URL);
        from(CURRENT_USER_MANAGER_OUTIN_URL).setHeader("InvocationService").constant("CurrentUserManager").to(SERVICE_OUTIN_URL);
        from(GNO_IMAGE_MANAGER_OUTIN_URL).setHeader("InvocationService").constant("GnoImageManager").to(SERVICE_OUTIN_URL);
        from(SESSION_SETTINGS_MANAGER_OUTIN_URL).setHeader("InvocationService").constant("SessionSettingsManager").to(SERVICE_OUTIN_URL);
        // The header value here matches the "CBQoSController" name used to build the constant.
        from(MIB_VIEWER_CONTROLLER_OUTIN_URL).setHeader("InvocationService").constant("CBQoSController").to(SERVICE_OUTIN_URL);
        from(DNS_SETTINGS_MANAGER_OUTIN_URL).setHeader("InvocationService").constant("DnsSettingsManager").to(SERVICE_OUTIN_URL);
        from(IN_APP_ALERT_SOURCE_OUTIN_URL).setHeader("InvocationService").constant("InAppAlertSource").to(SERVICE_OUTIN_URL);
        from(IPSLA_SYSTEM_TEST_MANAGER_OUTIN_URL).setHeader("InvocationService").constant("IpSlaSystemTestManager").to(SERVICE_OUTIN_URL);
        from(IPSLA_DASHBOARD_SERVICE_OUTIN_URL).setHeader("InvocationService").constant("IpslaDashboardManager").to(SERVICE_OUTIN_URL);
        from(IPSLA_REPORT_SERVICE_OUTIN_URL).setHeader("InvocationService").constant("IpslaReportService").to(SERVICE_OUTIN_URL);
        from(QOS_REPORT_SERVICE_OUTIN_URL).setHeader("InvocationService").constant("QosReportService").to(SERVICE_OUTIN_URL);
        from(NETFLOW_REPORT_SERVICE_OUTIN_URL).setHeader("InvocationService").constant("NetFlowReportService").to(SERVICE_OUTIN_URL);
        from(REPORT_SCHEDULE_SERVICE_OUTIN_URL).setHeader("InvocationService").constant("ReportScheduler").to(SERVICE_OUTIN_URL);
        from(ROUTING_NEIGHBOR_SERVICE_OUTIN_URL).setHeader("InvocationService").constant("RoutingNeighborService").to(SERVICE_OUTIN_URL);
        from(QOS_QUERY_ENGINE_OUTIN_URL).setHeader("InvocationService").constant("QosQueryService").to(SERVICE_OUTIN_URL);
        from(MSI_ENDPOINT_SERVICE_OUTIN_URL).setHeader("InvocationService").constant("MsiEndpointService").to(SERVICE_OUTIN_URL);
        from(VSOM_ENDPOINT_SERVICE_OUTIN_URL).setHeader("InvocationService").constant("VsomEndpointService").to(SERVICE_OUTIN_URL);
        from(WIDGET_DASHBOARD_SERVICE_OUTIN_URL).setHeader("InvocationService").constant("WidgetDashboardService").to(SERVICE_OUTIN_URL);
        from(LAN_REPORT_SERVICE_OUTIN_URL).setHeader("InvocationService").constant("LanReportService").to(SERVICE_OUTIN_URL);
        from(ROUTING_SERVICE_OUTIN_URL).setHeader("InvocationService").constant("RoutingService").to(SERVICE_OUTIN_URL);
        from(NBAR_PROTOCOL_COLORS_SERVICE_OUTIN_URL).setHeader("InvocationService").constant("ColorsService").to(SERVICE_OUTIN_URL);
        from(LAN_SERVICE_OUTIN_URL).setHeader("InvocationService").constant("LanService").to(SERVICE_OUTIN_URL);
        from(LAN_RESOLVER_SERVICE_OUTIN_URL).setHeader("InvocationService").constant("LanResolverService").to(SERVICE_OUTIN_URL);
        from(LAN_STP_SERVICE_OUTIN_URL).setHeader("InvocationService").constant("LanStpService").to(SERVICE_OUTIN_URL);
        from(ALERT_STORE_ENDPOINT_SERVICE_OUTIN_URL).setHeader("InvocationService").constant("AlertStoreService").to(SERVICE_OUTIN_URL);
        from(NODE_MANAGER_OUTIN_URL).setHeader("InvocationService").constant("NodeManager").to(SERVICE_OUTIN_URL);
        from(GROUP_SERVICE_OUTIN_URL).setHeader("InvocationService").constant("GroupService").to(SERVICE_OUTIN_URL);
        // Last per-service route; a new service's route belongs with these, next to its constant.
        from(CLIENT_TO_SERVER_RTT_OUTING_URL).setHeader("InvocationService").constant("ClientToServerRtt").to(SERVICE_OUTIN_URL);
    }

    /**
     * Adds the session headers to the in message before a request goes to the broker. The session
     * header is required unless the processor was built for login.
     */
    private class SessionIdEnricher implements Processor {

        private final boolean requireSession;

        /**
         * Defaults to requiring a session, which every route except login uses.
         */
        public SessionIdEnricher() {
            this(true);
        }

        /**
         * Login passes false, because no session exists before the first login.
         */
        public SessionIdEnricher(final boolean requireSession) {
            this.requireSession = requireSession;
        }

        @Override
        public void process(final Exchange exchange) throws Exception {
            final Message in = exchange.getIn();

            // Copies the volatile field once, so the null check and the header write see the same
            // value even if setSessionId runs at the same moment.
            final String sessionId = ClientRoutes.this.sessionId;
            // When no session exists and one is not required, no SessionId header is added at all
            // (the header is left out rather than set to null).
            if (sessionId != null) {
                in.setHeader("SessionId", sessionId);
            } else if (requireSession) {
                // Throwing here stops the exchange before the send, so nothing reaches the broker
                // without a session.
                throw new RuntimeException("not logged in");
            }

            // Added on every request, including login, whether or not a session exists.
            in.setHeader("SessionExpiredTopicName", SESSION_EXPIRED_TOPIC_NAME);
        }
    }

    /**
     * Route step that shuts the client down for one fixed reason. Every exchange it sees triggers
     * a shutdown.
     */
    private class ClientShutdownProcessor implements Processor {

        private final ClientShutdownService.Reason reason;

        public ClientShutdownProcessor(final ClientShutdownService.Reason reason) {
            // Rejects a null reason at construction, so shutdown() is never called without one.
            if (null == reason) {
                throw new IllegalArgumentException("reason is null");
            }

            this.reason = reason;
        }

        @Override
        public void process(final Exchange exchange) throws Exception {
            LOGGER.info("ClientShutdownProcessor called with reason: " + reason);
            // Runs on the route thread that handled the failure or the expiry message.
            shutdownService.shutdown(reason);
        }
    }

    /**
     * Static because it uses no route state. A request-reply send waits for the server's answer,
     * so letting it run on the event dispatch thread would freeze the UI during that wait. It
     * throws instead, so the mistake shows up at once.
     */
    private static class FailOnEdtProcessor implements Processor {

        @Override
        public void process(final Exchange exchange) throws Exception {
            if (SwingUtilities.isEventDispatchThread()) {
                throw new RuntimeException("remote service invocation prohibited on event dispatch thread");
            }
        }
    }

    /**
     * Shows a fixed modal error message over the current parent window. Both texts are checked
     * once at construction.
     */
    private class ShowErrorDialogProcessor implements Processor {

        private final String title;
        private final String message;

        public ShowErrorDialogProcessor(final String title, final String message) {
            if (null == title) {
                throw new IllegalArgumentException("title is null");
            }

            if (null == message) {
                throw new IllegalArgumentException("message is null");
            }

            this.title = title;
            this.message = message;
        }

        @Override
        public void process(final Exchange exchange) throws Exception {
            // The lock is held for the whole invokeAndWait. A second failing exchange therefore
            // waits until the first dialog is closed.
            synchronized (errorDialogLock) {
                // invokeAndWait runs the dialog on the event dispatch thread and blocks this route
                // thread until it returns. Swing throws if invokeAndWait is called from the event
                // dispatch thread itself.
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
                    }
                });
            }
        }
    }

    /**
     * Wraps another processor and runs it only while testMode is true. Otherwise the exchange
     * passes through unchanged.
     */
    private class TestModeProcessor implements Processor {

        private final Processor processor;

        public TestModeProcessor(final Processor processor) {
            if (null == processor) {
                throw new IllegalArgumentException("processor is null");
            }

            this.processor = processor;
        }

        @Override
        public void process(final Exchange exchange) throws Exception {
            // The flag is read again for each exchange, so the wrapped processor turns on or off
            // as soon as setTestMode changes it.
            if (testMode) {
                processor.process(exchange);
            }
        }
    }

}
