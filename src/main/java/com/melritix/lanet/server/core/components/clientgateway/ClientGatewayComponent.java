/*
 * Runs two embedded JMS brokers and the Camel routes that let remote clients log in, keep sessions
 * and connections alive, and call server services, plus a management gateway that forwards a fixed
 * list of service names. Client service calls arrive on a broker queue and pass processors that
 * look up the security subject and record the connection. They then hop through a seda queue onto
 * a thread pool and the service import endpoint, and the reply is sent to the queue named in
 * JMSReplyTo. LoginServiceImpl checks the license, the client version and reply-queue uniqueness
 * before registering the session with the session manager and ConnectionManager. ConnectionManager
 * tracks connection ids per session from refresh messages and broker advisories, and schedules a
 * delayed logout when a session loses its last connection. start() builds the brokers, components
 * and proxies before super.start(), then blocks until the start-signal route counts the latch
 * down.
 */
package com.melritix.lanet.server.core.components.clientgateway;

import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.lang.reflect.RetargettableProxy;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.main.AppVersionManagerImpl;
import com.melritix.lanet.common.main.AppVersionUtils;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamRouter;
import com.melritix.lanet.commons.core.camel.processor.LogExceptionProcessor;
import com.melritix.lanet.commons.core.camel.util.EndpointUrlFactory;
import com.melritix.lanet.commons.core.camel.util.ProxyHelper;
import com.melritix.lanet.commons.core.license.LicenseStateFailureCause;
import com.melritix.lanet.commons.core.license.LicenseStrings;
import com.melritix.lanet.commons.core.node.NetworkNodeConfig;
import com.melritix.lanet.commons.core.security.authc.GenericLoginException;
import com.melritix.lanet.commons.core.security.authc.PasswordChangeSuspendedException;
import com.melritix.lanet.commons.core.security.authc.PasswordConstraintsException;
import com.melritix.lanet.commons.core.security.authc.ReusedPasswordException;
import com.melritix.lanet.commons.core.security.authc.SameOldNewPasswordException;
import com.melritix.lanet.commons.core.security.login.LoginException;
import com.melritix.lanet.commons.core.security.login.LoginParameters;
import com.melritix.lanet.commons.core.security.login.LoginResult;
import com.melritix.lanet.commons.core.security.login.LoginService;
import com.melritix.lanet.commons.core.security.login.UsernamePasswordLoginParameters;
import com.melritix.lanet.commons.core.security.login.WindowsLoginParameters;
import com.melritix.lanet.commons.core.session.CurrentSession;
import com.melritix.lanet.commons.core.session.NoSuchSessionException;
import com.melritix.lanet.commons.core.session.SessionId;
import com.melritix.lanet.commons.core.user.LoginSettings;
import com.melritix.lanet.commons.core.user.UserLoginStats;
import com.melritix.lanet.commons.core.user.ex.NotLoggedInException;
import com.melritix.lanet.commons.remote.service.LicensePropertiesService;
import com.melritix.lanet.server.core.camel.security.BindPropertyProcessor;
import com.melritix.lanet.server.core.camel.security.BindSubjectProcessor;
import com.melritix.lanet.server.core.camel.security.LookupSubjectProcessor;
import com.melritix.lanet.server.core.camel.security.TouchSessionProcessor;
import com.melritix.lanet.server.core.camel.security.UnbindPropertyProcessor;
import com.melritix.lanet.server.core.camel.security.UnbindSubjectProcessor;
import com.melritix.lanet.server.core.components.management.ManagementGatewayBroker;
import com.melritix.lanet.server.core.node.BasicComponent;
import com.melritix.lanet.server.core.node.ComponentContext;
import com.melritix.lanet.server.core.security.authc.StoredAuthenticationManager;
import com.melritix.lanet.server.core.security.login.LoginManager;
import com.melritix.lanet.server.core.session.ReplicableSessionManager;
import com.melritix.lanet.server.core.session.ReplicatedSessionManager;
import com.melritix.lanet.server.core.session.SessionEvent;
import com.melritix.lanet.server.core.session.SessionListener;
import com.melritix.lanet.server.core.session.SessionManager;
import com.melritix.lanet.server.management.service.ConnectionIdService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.Session;

import net.jcip.annotations.GuardedBy;

import org.apache.activemq.camel.component.ActiveMQComponent;
import org.apache.activemq.command.ActiveMQMessage;
import org.apache.activemq.command.ConnectionId;
import org.apache.activemq.command.ConnectionInfo;
import org.apache.activemq.command.DataStructure;
import org.apache.activemq.command.RemoveInfo;
import org.apache.camel.CamelContext;
import org.apache.camel.Endpoint;
import org.apache.camel.Exchange;
import org.apache.camel.LoggingLevel;
import org.apache.camel.Processor;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.builder.RouteBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;

/**
 * A LiveNX component that provides remote access capabilities via a JMS message broker.
 */
public class ClientGatewayComponent extends BasicComponent {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Core and maximum pool sizes handed to threads() on the service-in route; with both at 50, at
     * most 50 service invocations run at once and further exchanges wait for a free thread.
     */
    private static final int CORE_CONCURRENT_SERVICE_INVOCATIONS = 50;
    private static final int MAX_CONCURRENT_SERVICE_INVOCATIONS = 50;

    /**
     * Fills the compression placeholder of the client gateway VM URL, so client broker connections
     * made through the Camel component use compression.
     */
    private static final boolean ENABLE_CLIENT_BROKER_MESSAGE_COMPRESSION = true;

    /**
     * Fills the same placeholder for the management broker URL, so management traffic is sent
     * uncompressed.
     */
    private static final boolean ENABLE_MANAGEMENT_BROKER_MESSAGE_COMPRESSION = false;

    /**
     * First placeholder is the broker name, second the compression flag; create=false tells the
     * ActiveMQ VM transport to connect only to an existing broker, so the brokers started in
     * start() must be up before these URLs are used.
     */
    private static final String BROKER_VM_CONNECTION_URL_PATTERN = "vm://%s?create=false&jms.useCompression=%s";
    private static final String BROKER_VM_CONNECTION_URL = String.format(BROKER_VM_CONNECTION_URL_PATTERN, "ClientGateway", ENABLE_CLIENT_BROKER_MESSAGE_COMPRESSION);
    private static final String MANAGEMENT_BROKER_VM_CONNECTION_URL = String.format(BROKER_VM_CONNECTION_URL_PATTERN, "ManagementGateway", ENABLE_MANAGEMENT_BROKER_MESSAGE_COMPRESSION);

    /**
     * Names under which start() registers the two ActiveMQ Camel components; endpoint URIs
     * beginning with these names, such as the advisory URL below, resolve against the matching
     * broker.
     */
    public static final String CAMEL_BROKER_PROTOCOL = "ClientGateway";
    public static final String MANAGEMENT_BROKER_PROTOCOL = "ManagementGateway";

    /**
     * Request/reply timeout set on both ActiveMQ components: 120000 ms is two minutes.
     */
    private static final long GATEWAY_REQUEST_TIMEOUT_MILLIS = 120000;
    /**
     * Grace period between a session losing its last connection and its scheduled logout: 30000 ms
     * is 30 seconds, and a connection added for that session within the window cancels the logout.
     */
    private static final long DISCONNECTED_SESSION_EXPIRE_INTERVAL_MILLIS = 30000;

    /**
     * URL_FACTORY is built with this class and is used for the component's internal seda and
     * direct endpoints; the no-argument factory below is used for broker queue and topic URLs.
     */
    private static final EndpointUrlFactory URL_FACTORY = new EndpointUrlFactory(ClientGatewayComponent.class);
    private static final EndpointUrlFactory CAMEL_BROKER_URL_FACTORY = new EndpointUrlFactory();

    /**
     * Seda hop between the JMS gateway consumer and the thread pool. The gateway consumer runs
     * with disableReplyTo, so Camel does not answer the request itself; the answer is sent later
     * from the service-in route, after the service import call returns.
     */
    private static final String SERVICE_IN_URL = URL_FACTORY.makeSedaUrl("ServiceIn");

    /**
     * Replies are sent to this dummy queue endpoint with a CamelJmsDestinationName header set by
     * JmsReplyProcessor, which camel-jms uses in place of the endpoint's own queue name; anything
     * that does land on the dummy queue is forwarded to the DevNull topic.
     */
    private static final String SERVICE_DUMMYOUT_URL = CAMEL_BROKER_URL_FACTORY.makeJmsQueueUrl("ClientGateway", "ServiceOutDummy");
    private static final String DEV_NULL_URL = CAMEL_BROKER_URL_FACTORY.makeJmsTopicUrl("ClientGateway", "DevNull");

    /**
     * This class only sends to SERVICE_IMPORT_OUTIN_URL, so gateway service calls need a consumer
     * on that direct endpoint elsewhere; CLIENT_STREAM_INOUT_URL is consumed by the client stream
     * route below.
     */
    public static final String SERVICE_IMPORT_OUTIN_URL = URL_FACTORY.makeDirectUrl("ServiceImport");
    public static final String CLIENT_STREAM_INOUT_URL = URL_FACTORY.makeDirectUrl("ClientStream");

    /**
     * Any exchange sent here counts the start latch down; start() blocks until that happens.
     */
    public static final String START_SIGNAL_IN_URL = URL_FACTORY.makeDirectUrl("StartSignal");

    // special URL for ServiceImport exports used by ClientGatewayComponent itself
    public static final String INTERNAL_SERVICE_IMPORT_OUTIN_URL = URL_FACTORY.makeDirectUrl("InternalServiceImport");

    /**
     * Direct aliases whose routes set a constant InvocationService header and forward to
     * INTERNAL_SERVICE_IMPORT_OUTIN_URL; the proxies from the create methods send their calls
     * through them.
     */
    private static final String LICENSE_PROPERTIES_SERVICE_OUTIN_URL = URL_FACTORY.makeDirectUrl("LicensePropertiesService");
    private static final String STORED_AUTHENTICATION_MANAGER_SERVICE_OUTIN_URL = URL_FACTORY.makeDirectUrl("StoredAuthenticationManager");
    private static final String LOGIN_MANAGER_SERVICE_OUTIN_URL = URL_FACTORY.makeDirectUrl("LoginManager");

    private static final String SESSION_MANAGER_SERVICE_OUTIN_URL = URL_FACTORY.makeDirectUrl("SessionManager");

    /**
     * Broker queues consumed by the login, gateway, session refresh and connection refresh routes,
     * all on the ClientGateway component.
     */
    private static final String CAMEL_BROKER_LOGIN_INOUT_URL = CAMEL_BROKER_URL_FACTORY.makeJmsQueueUrl("ClientGateway", "Login");
    private static final String CAMEL_BROKER_GATEWAY_INOUT_URL = CAMEL_BROKER_URL_FACTORY.makeJmsQueueUrl("ClientGateway", "ServiceExport");
    private static final String CAMEL_BROKER_SESSION_REFRESH_IN_URL = CAMEL_BROKER_URL_FACTORY.makeJmsQueueUrl("ClientGateway", "SessionRefresh");
    private static final String CAMEL_BROKER_CONNECTION_REFRESH_IN_URL = CAMEL_BROKER_URL_FACTORY.makeJmsQueueUrl("ClientGateway", "ConnectionRefresh");
    /**
     * Raw URI for the ActiveMQ connection advisory topic; mapJmsMessage=false keeps the body as
     * the broker's ActiveMQMessage, so the advisory route can read its data structure.
     */
    private static final String CAMEL_BROKER_CONNECTION_ADVISORY_IN_URL = "ClientGateway:topic:ActiveMQ.Advisory.Connection?mapJmsMessage=false";
    /**
     * jmsMessageType=Object makes camel-jms send management replies as JMS ObjectMessages.
     */
    private static final String MANAGEMENT_CAMEL_BROKER_INOUT_URL = CAMEL_BROKER_URL_FACTORY.makeJmsQueueUrl("ManagementGateway", "ManagementServiceExport") + "&jmsMessageType=Object";
    /**
     * The body of each message here is a Boolean that switches management mode on or off.
     */
    private static final String MANAGEMENT_TOGGLE_INONLY_URL = CAMEL_BROKER_URL_FACTORY.makeJmsQueueUrl("ManagementGateway", "ManagementServiceStart");

    /**
     * Both services are used through retargetable proxies: the login route binds the loginService
     * proxy and ConnectionManager calls the sessionManager proxy, while start() and stop() only
     * swap the delegate behind each one.
     */
    private RetargettableProxy<LoginService> loginServiceProxy = new RetargettableProxy<LoginService>(LoginService.class);
    private LoginService loginService = loginServiceProxy.getProxy();
    private RetargettableProxy<SessionManager> sessionManagerProxy = new RetargettableProxy<>(SessionManager.class);
    private SessionManager sessionManager = sessionManagerProxy.getProxy();

    /**
     * Recreated with a count of 1 on each start() and counted down by the start-signal route;
     * while the count is above zero, the login and management gateway routes reject requests.
     */
    private CountDownLatch startLatch;
    /**
     * Set in start() only after each broker has started, and nulled again in stop() during
     * shutdown.
     */
    private ClientGatewayBroker gatewayBroker;
    private ManagementGatewayBroker managementBroker;
    /**
     * Maps session id strings to client stream queue names; the lambda turns a queue name into a
     * raw JMS queue URL on the ClientGateway component for the stream route's recipient list.
     */
    private final ClientStreamRouter clientStreamRouter = new ClientStreamRouter(topicName -> CAMEL_BROKER_URL_FACTORY.makeRawJmsQueueUrl(CAMEL_BROKER_PROTOCOL, topicName));
    /**
     * Registered with the session manager in start(); on SESSION_STOPPED it drains the session's
     * stream and reply queues.
     */
    private final SessionListener clientStreamCleanupSessionListener = new ClientStreamCleanupSessionListener();

    /**
     * Written by the management toggle route and read by login route threads, hence volatile;
     * while true, new logins are refused.
     */
    private volatile boolean isManagementMode = false;

    /**
     * Shared by login, the refresh and gateway routes (adding connections), the advisory route
     * (removing them) and the management gateway (looking them up).
     */
    private final ConnectionManager connectionManager = new ConnectionManager();
    /**
     * Session to reply queue name; login refuses a reply queue already held by a different
     * session, and the session-stopped listener removes the entry and drains the queue.
     */
    private final Map<SessionId, String> sessionReplyQueueMap = new ConcurrentHashMap<>();

    /**
     * Separate connection and session on the client broker, used only by tapQueue to attach
     * discarding consumers to queues that have been abandoned.
     */
    private Connection tapConnection;
    private Session tapSession;

    /**
     * Set in start() and nulled in stop(); NotLoggedInHandler reads it once and skips the expiry
     * notice when it is null.
     */
    private ProducerTemplate producerTemplate;

    // @todo consider splitting this gigantic route builder into multiple builders (better organization, allow real override capabilities)
    @Override
    protected RouteBuilder getRouteBuilder() {
        // Holds every route of the component: start signal, connection advisories, login, session
        // and connection refresh, the service gateway and its worker queue, client streams,
        // internal service aliases, the management gateway and the management toggle.
        return new RouteBuilder() {
            @Override
            public void configure() throws Exception {
                // signal when the component is ready to process service requests
                from(START_SIGNAL_IN_URL).inOnly()
                        .process(new Processor() {
                            @Override
                            public void process(Exchange exchange) throws Exception {
                                // A CountDownLatch already at zero ignores further countDown
                                // calls, so repeated start signals have no effect.
                                startLatch.countDown();
                            }
                        });

                // listen for JMS connection advisory messages (connection connect, disconnect)
                from(CAMEL_BROKER_CONNECTION_ADVISORY_IN_URL).inOnly()
                        .process(new Processor() {
                            @Override
                            public void process(Exchange exchange) throws Exception {
                                // Bodies that are not ActiveMQ messages are ignored.
                                Object body = exchange.getIn().getBody();
                                if (body instanceof ActiveMQMessage) {
                                    ActiveMQMessage amqMessage = (ActiveMQMessage) body;
                                    DataStructure structure = amqMessage.getDataStructure();
                                    // Only RemoveInfo advisories act here; connect advisories
                                    // carry a ConnectionInfo and are skipped, because connections
                                    // are added by login and the refresh and gateway routes
                                    // instead.
                                    if (!(structure instanceof ConnectionInfo) && structure instanceof RemoveInfo) {
                                        RemoveInfo removeInfo = (RemoveInfo) structure;
                                        DataStructure oid = removeInfo.getObjectId();
                                        if (oid instanceof ConnectionId) {
                                            // The ConnectionId's string form is the key looked up
                                            // in ConnectionManager; an id that was never added is
                                            // ignored there.
                                            String connectionId = oid.toString();
                                            // Removing a session's last connection schedules that
                                            // session's delayed logout.
                                            connectionManager.removeConnection(connectionId);
                                        }
                                    }
                                }
                            }
                        });

                // LoginService endpoint
                from(CAMEL_BROKER_LOGIN_INOUT_URL)
                        .log(LoggingLevel.INFO, "Received LoginService request: ${body}")
                        .process(new Processor() {
                            // This gate runs before BindPropertyProcessor, so a rejected login
                            // never binds anything. After it, the ConnectionId property and the
                            // subject are bound inside try/finally, so both are unbound even when
                            // login throws. LoginServiceImpl.login reads ConnectionId from the
                            // Shiro ThreadContext and fails with "missing connection id" if it is
                            // absent.
                            @Override
                            public void process(Exchange exchange) throws Exception {
                                // if the server hasn't finished starting up yet
                                if (startLatch.getCount() > 0) {
                                    // The latch count stays at 1 until the start signal arrives,
                                    // so a login during startup fails with a retry message instead
                                    // of waiting.
                                    throw new LoginException(new GenericLoginException("The server is starting up.  Please try again in a few moments."));
                                }

                                // deny login if in management mode
                                if (isManagementMode) {
                                    // Checked on every login attempt; this route does not end
                                    // sessions that already exist when the mode is switched on.
                                    throw new LoginException(new GenericLoginException("Login denied due to server management in progress."));
                                }
                            }
                        })
                        .process(new BindPropertyProcessor("ConnectionId"))
                        .doTry()
                            .process(new LookupSubjectProcessor())
                            .process(new BindSubjectProcessor())
                            .bean(loginService)
                        .doFinally()
                            .process(new UnbindSubjectProcessor())
                            .process(new UnbindPropertyProcessor("ConnectionId"))
                        .end();

                // SessionRefresh endpoint
                from(CAMEL_BROKER_SESSION_REFRESH_IN_URL)
                        .onException(NotLoggedInException.class)
                            .handled(true)
                            .process(new NotLoggedInHandler())
                            .stop()
                        .end()
                        .inOnly()
                        .process(new LookupSubjectProcessor())
                        .process(new AssertLoggedInProcessor())
                        .process(new AddConnectionProcessor())
                        .process(new TouchSessionProcessor());

                // Connection refresh matches the session refresh route above except that it omits
                // TouchSessionProcessor: it checks the subject and records the connection but does
                // not touch the session. Both refresh routes and the gateway route handle
                // NotLoggedInException by notifying the client's expiry topic and stopping, so a
                // message without an authenticated subject reaches no service.
                from(CAMEL_BROKER_CONNECTION_REFRESH_IN_URL)
                        .onException(NotLoggedInException.class)
                            .handled(true)
                            .process(new NotLoggedInHandler())
                            .stop()
                        .end()
                        .inOnly()
                        .process(new LookupSubjectProcessor())
                        .process(new AssertLoggedInProcessor())
                        .process(new AddConnectionProcessor());

                // general-use gateway for arbitrary service calls
                from(CAMEL_BROKER_GATEWAY_INOUT_URL + "&disableReplyTo=true")
                        .onException(NotLoggedInException.class)
                            .handled(true)
                            .process(new NotLoggedInHandler())
                            .stop()
                        .end()
                        .process(new LookupSubjectProcessor())
                        .process(new AssertLoggedInProcessor())
                        .process(new AddConnectionProcessor())
                        .to(SERVICE_IN_URL);

                // "service in" queue
                from(SERVICE_IN_URL)  /* note that this endpoint is not exposed as a service */
                        .onException(Throwable.class)
                            .process(new LogExceptionProcessor())
                            .setBody(simple(String.format("property.%s", Exchange.EXCEPTION_CAUGHT)))
                            .process(new JmsReplyProcessor("queue"))
                            .to(SERVICE_DUMMYOUT_URL)
                            .handled(true)
                            .stop()
                        .end()
                        .threads(CORE_CONCURRENT_SERVICE_INVOCATIONS, MAX_CONCURRENT_SERVICE_INVOCATIONS)
                        .to(SERVICE_IMPORT_OUTIN_URL)
                        .process(new JmsReplyProcessor("queue"))
                        .to(SERVICE_DUMMYOUT_URL);

                // "service out dummy" queue
                from(SERVICE_DUMMYOUT_URL)
                        .to(DEV_NULL_URL);

                // client stream route
                from(CLIENT_STREAM_INOUT_URL)
                        .id("ClientStream")
                        .doTry()
                            .bean(clientStreamRouter, "route")
                        .doCatch(NoSuchSessionException.class)
                            .setHeader("InvalidSessionId", header("SessionId"))
                        .end()
                        .inOnly()
                        .recipientList(header("RecipientList"));

                // aliases for the ServiceImport services used by this component itself
                // (e.g., during the login phase)

                from(LICENSE_PROPERTIES_SERVICE_OUTIN_URL)
                        .setHeader("InvocationService").constant("LicensePropertiesService")
                        .to(INTERNAL_SERVICE_IMPORT_OUTIN_URL);

                // Proxy target for changePassword and for last-password-change lookups in
                // LoginServiceImpl.
                from(STORED_AUTHENTICATION_MANAGER_SERVICE_OUTIN_URL)
                        .setHeader("InvocationService").constant("StoredAuthenticationManager")
                        .to(INTERNAL_SERVICE_IMPORT_OUTIN_URL);

                // Proxy target for login settings, user login statistics and the login banner read
                // during login.
                from(LOGIN_MANAGER_SERVICE_OUTIN_URL)
                        .setHeader("InvocationService").constant("LoginManager")
                        .to(INTERNAL_SERVICE_IMPORT_OUTIN_URL);

                // Proxy target for the ReplicableSessionManager proxy that createSessionManager
                // wraps.
                from(SESSION_MANAGER_SERVICE_OUTIN_URL)
                        .setHeader("InvocationService").constant("SessionManager")
                        .to(INTERNAL_SERVICE_IMPORT_OUTIN_URL);

                // dedicated management session gateway
                from(MANAGEMENT_CAMEL_BROKER_INOUT_URL)
                        .process(new Processor() {
                            // Unlike the login gate, this check covers startup only, so management
                            // requests are served while management mode blocks logins. In the
                            // choice that follows, SessionConnectionIdService is answered by
                            // ConnectionManager and every other listed name is forwarded to the
                            // internal import endpoint; a name not listed matches no branch, there
                            // is no otherwise clause, and the request reaches no service.
                            @Override
                            public void process(Exchange exchange) throws Exception {
                                // if the server hasn't finished starting up yet
                                if (startLatch.getCount() > 0) {
                                    throw new LoginException(new GenericLoginException("The server is starting up.  Please try again in a few moments."));
                                }
                            }
                        })
                        .choice()
                            .when(header("InvocationService").isEqualTo("SessionConnectionIdService"))
                                .bean(connectionManager)
                            .when(header("InvocationService").isEqualTo("SessionManager"))
                                .to(INTERNAL_SERVICE_IMPORT_OUTIN_URL)
                            .when(header("InvocationService").isEqualTo("FlowStoreMount"))
                                .to(INTERNAL_SERVICE_IMPORT_OUTIN_URL)
                            .when(header("InvocationService").isEqualTo("NodeManager"))
                                .to(INTERNAL_SERVICE_IMPORT_OUTIN_URL)
                            .when(header("InvocationService").isEqualTo("RemotingCertServerManager"))
                                .to(INTERNAL_SERVICE_IMPORT_OUTIN_URL)
                            .when(header("InvocationService").isEqualTo("SdfConfigManagerService"))
                                .to(INTERNAL_SERVICE_IMPORT_OUTIN_URL)
                            .when(header("InvocationService").isEqualTo("ServerBackupService"))
                                .to(INTERNAL_SERVICE_IMPORT_OUTIN_URL)
                            .when(header("InvocationService").isEqualTo("ShutdownService"))
                                .to(INTERNAL_SERVICE_IMPORT_OUTIN_URL)
                            .when(header("InvocationService").isEqualTo("ManagementDebugService"))
                                .to(INTERNAL_SERVICE_IMPORT_OUTIN_URL)
                            .when(header("InvocationService").isEqualTo("ManagementToServerDataService"))
                                .to(INTERNAL_SERVICE_IMPORT_OUTIN_URL)
                            .when(header("InvocationService").isEqualTo("FlowStoreManager"))
                                .to(INTERNAL_SERVICE_IMPORT_OUTIN_URL)
                            .when(header("InvocationService").isEqualTo("AlertStoreService"))
                                .to(INTERNAL_SERVICE_IMPORT_OUTIN_URL)
                            .when(header("InvocationService").isEqualTo("SnmpStoreService"))
                                .to(INTERNAL_SERVICE_IMPORT_OUTIN_URL)
                            .when(header("InvocationService").isEqualTo("GroupService"))
                                .to(INTERNAL_SERVICE_IMPORT_OUTIN_URL)
                            .when(header("InvocationService").isEqualTo("StoredAuthenticationManager"))
                                .to(INTERNAL_SERVICE_IMPORT_OUTIN_URL)
                            .when(header("InvocationService").isEqualTo("UserAccountManager"))
                                .to(INTERNAL_SERVICE_IMPORT_OUTIN_URL);

                from(MANAGEMENT_TOGGLE_INONLY_URL).inOnly()
                        .process(new Processor() {
                            @Override
                            public void process(Exchange exchange) throws Exception {
                                // Unboxing a null or non-Boolean body throws, which leaves the
                                // flag unchanged.
                                isManagementMode = (boolean) exchange.getIn().getBody();
                            }
                        });
            }
        };
    }

    /**
     * Order matters: brokers first, then the tap connection, latch, producer template, ActiveMQ
     * components and proxies, and only then super.start(); after that the method blocks until the
     * start signal and installs the session manager last.
     */
    @Override
    public void start(ComponentContext context) throws Exception {
        // create and start the JMS "gateway" broker
        ClientGatewayBroker gatewayBroker = new ClientGatewayBroker();
        // The broker is started before being assigned to the field.
        gatewayBroker.start();
        this.gatewayBroker = gatewayBroker;

        // create JMS tap connection used to drain abandoned queues
        ConnectionFactory gatewayConnectionFactory = gatewayBroker.getConnectionFactory();
        // The tap connection comes from the client broker's factory, so it can only be created
        // after that broker starts, and it can only drain queues on that broker.
        tapConnection = gatewayConnectionFactory.createConnection();
        tapConnection.start();
        // Non-transacted with AUTO_ACKNOWLEDGE, so each message handed to the discarding listener
        // is acknowledged when onMessage returns, which removes it from the queue.
        tapSession = tapConnection.createSession(/* transacted= */false, Session.AUTO_ACKNOWLEDGE);

        // create and start the JMS "management gateway" broker
        ManagementGatewayBroker managementBroker = new ManagementGatewayBroker();
        managementBroker.start();
        this.managementBroker = managementBroker;

        // initialize startup latch (@todo fix timing hack)
        startLatch = new CountDownLatch(1);

        final CamelContext camelContext = context.getCamelContext();
        // Used by NotLoggedInHandler to publish session-expired notices.
        producerTemplate = camelContext.createProducerTemplate();

        // add JMS broker components
        camelContext.addComponent(CAMEL_BROKER_PROTOCOL, makeBrokerActiveMQComponent());
        // Both components are registered before super.start(), so endpoint URIs using the
        // ClientGateway and ManagementGateway schemes resolve when the routes from getRouteBuilder
        // run.
        camelContext.addComponent(MANAGEMENT_BROKER_PROTOCOL, makeManagementActiveMQComponent());

        // These proxies send over the direct alias routes, so calls through them only work once
        // super.start() has the routes running.
        final LicensePropertiesService licensePropertiesService = createLicensePropertiesService(camelContext);
        final StoredAuthenticationManager storedAuthenticationManager = createStoredAuthenticationManager(camelContext);
        final LoginManager loginManager = createLoginManager(camelContext);

        // initialize LoginService
        loginServiceProxy.setDelegate(new LoginServiceImpl(licensePropertiesService, storedAuthenticationManager, loginManager, context.getNetworkNode().getNetworkNodeConfig()));

        // The latch must exist before this call, because the login and management routes read
        // startLatch.
        super.start(context);

        // wait for "start signal"
        // @todo rework this so that we don't actually have to wait
        ThreadUtils.awaitUninterruptibly(startLatch);

        // create/get (local or remote) SessionManager
        SessionManager sessionManager = createSessionManager(camelContext);
        // The session manager delegate is set only after the start signal has released the latch;
        // the cleanup listener is then added on the delegate directly, and stop() removes it
        // through the proxy.
        sessionManagerProxy.setDelegate(sessionManager);

        // monitor sessions
        sessionManager.addSessionListener(clientStreamCleanupSessionListener);
    }

    /**
     * Reverses start(): the listener is removed first, then super.stop() stops the routes before
     * the delegates, brokers and Camel components they use are released.
     */
    @Override
    public void stop(ComponentContext context) throws Exception {
        // stop monitoring sessions
        sessionManager.removeSessionListener(clientStreamCleanupSessionListener);

        // components will be stopped inside of superclass stop() method
        super.stop(context);

        // cleanup
        loginServiceProxy.setDelegate(null);
        // After this, calls through either proxy no longer reach a delegate until the next
        // start().
        sessionManagerProxy.setDelegate(null);

        // shutdown JMS broker
        ClientGatewayBroker gatewayBroker = this.gatewayBroker;
        this.gatewayBroker = null;
        // The tap connection is closed after the broker shuts down, and any error from closing it
        // is ignored.
        gatewayBroker.shutdown();
        try {
            tapConnection.close();
        } catch (Exception e) {
            // ignore
        }

        // shutdown Management JMS broker
        ManagementGatewayBroker managementBroker = this.managementBroker;
        // The management broker is shut down before its field is cleared, the reverse of the order
        // used for the client broker just above.
        managementBroker.shutdown();
        this.managementBroker = null;

        // shutdown Camel component
        context.getCamelContext().removeComponent(CAMEL_BROKER_PROTOCOL);
        // Removing the components frees both scheme names, so the next start() can register fresh
        // components under them.
        context.getCamelContext().removeComponent(MANAGEMENT_BROKER_PROTOCOL);

        // cleanup
        clientStreamRouter.removeSessionQueues();
        // Clears both connection maps; logout tasks scheduled through ConnectionManager are not
        // cancelled by this.
        connectionManager.clear();
        // Once this is null, NotLoggedInHandler sends no more expiry notices.
        producerTemplate = null;
    }

    /**
     * Client gateway component: it authenticates to its broker with server credentials from
     * ClientGatewayBrokerSecurity and shares the two-minute request timeout.
     */
    private static ActiveMQComponent makeBrokerActiveMQComponent() {
        ActiveMQComponent component = ActiveMQComponent.activeMQComponent();
        component.setRequestTimeout(GATEWAY_REQUEST_TIMEOUT_MILLIS);
        component.setUserName(ClientGatewayBrokerSecurity.getServerUsername());
        component.setPassword(ClientGatewayBrokerSecurity.getServerPassword());
        component.setBrokerURL(BROKER_VM_CONNECTION_URL);
        return component;
    }

    /**
     * Attaches a consumer whose listener discards every message, so whatever is left in an
     * abandoned queue is drained and acknowledged. The consumer stays open on tapSession until the
     * tap connection is closed in stop(); JMS failures are logged rather than thrown, so cleanup
     * and login carry on.
     */
    private void tapQueue(String queueName) {
        try {
            Queue queue = tapSession.createQueue(queueName);
            MessageConsumer consumer = tapSession.createConsumer(queue);
            consumer.setMessageListener(new MessageListener() {
                @Override
                public void onMessage(Message message) {
                    // messages are discarded
                }
            });
        } catch (JMSException jmse) {
            LOGGER.error("exception while tapping queue", jmse);
        }
    }

    /**
     * Management component: same timeout, but it sets no user name or password on the management
     * broker.
     */
    private static ActiveMQComponent makeManagementActiveMQComponent() {
        ActiveMQComponent component = ActiveMQComponent.activeMQComponent();
        component.setRequestTimeout(GATEWAY_REQUEST_TIMEOUT_MILLIS);
        component.setBrokerURL(MANAGEMENT_BROKER_VM_CONNECTION_URL);
        return component;
    }

    /**
     * Each create method rejects a null context, then wraps the matching direct alias endpoint in
     * a proxy of the requested interface.
     */
    private static LicensePropertiesService createLicensePropertiesService(CamelContext context) throws Exception {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        // obtain the remote LicensePropertiesService
        Endpoint endpoint = context.getEndpoint(LICENSE_PROPERTIES_SERVICE_OUTIN_URL);
        // Calls on the returned proxy become exchanges on the LicensePropertiesService alias
        // route.
        LicensePropertiesService licensePropertiesService = ProxyHelper.createProxy(endpoint, LicensePropertiesService.class);

        return licensePropertiesService;
    }

    private static StoredAuthenticationManager createStoredAuthenticationManager(CamelContext context) throws Exception {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        // obtain the remote StoredAuthenticationManager
        Endpoint endpoint = context.getEndpoint(STORED_AUTHENTICATION_MANAGER_SERVICE_OUTIN_URL);
        // Calls on the returned proxy become exchanges on the StoredAuthenticationManager alias
        // route.
        StoredAuthenticationManager storedAuthenticationManager = ProxyHelper.createProxy(endpoint, StoredAuthenticationManager.class);

        return storedAuthenticationManager;
    }

    private static LoginManager createLoginManager(CamelContext context) throws Exception {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        // obtain the remote LoginManager
        Endpoint endpoint = context.getEndpoint(LOGIN_MANAGER_SERVICE_OUTIN_URL);
        // Calls on the returned proxy become exchanges on the LoginManager alias route.
        LoginManager loginManager = ProxyHelper.createProxy(endpoint, LoginManager.class);

        return loginManager;
    }

    private static SessionManager createSessionManager(CamelContext context) throws Exception {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        // obtain the remote SessionManager
        Endpoint endpoint = context.getEndpoint(SESSION_MANAGER_SERVICE_OUTIN_URL);
        // The proxy speaks the ReplicableSessionManager interface over the SessionManager alias
        // route.
        ReplicableSessionManager remoteSessionManager = ProxyHelper.createProxy(endpoint, ReplicableSessionManager.class);

        // @todo determine if we should use a replicated SessionManager or "raw" (remote) SessionManager

        // create a replicated SessionManager
        ReplicatedSessionManager sessionManager = new ReplicatedSessionManager(remoteSessionManager);

        // start() calls this only after the start latch is released.
        return sessionManager;
    }

    /**
     * Performs login, logout and password changes for remote clients; the login route calls it
     * through the loginService proxy with the subject and connection id bound to the thread.
     */
    private class LoginServiceImpl implements LoginService {
        /**
         * Supplies a fresh client stream queue name for each successful login.
         */
        private final Supplier<String> clientStreamQueueNameFactory = ClientGatewayBrokerSecurity.getClientStreamQueueNameFactory();

        private final LicensePropertiesService licensePropertiesService;
        private final StoredAuthenticationManager storedAuthenticationManager;
        private final LoginManager loginManager;
        /**
         * The server's own version string, compared with the version each client sends to login.
         */
        private final String appVersionString = new AppVersionManagerImpl().getVersionString();
        private final NetworkNodeConfig config;

        /**
         * Rejects a null license, authentication or login manager proxy.
         */
        public LoginServiceImpl(LicensePropertiesService licensePropertiesService, StoredAuthenticationManager storedAuthenticationManager, LoginManager loginManager, NetworkNodeConfig config) {
            if (licensePropertiesService == null) {
                throw new IllegalArgumentException("licenseManager is null");
            }

            if (storedAuthenticationManager == null) {
                throw new IllegalArgumentException("storedAuthenticationManager is null");
            }

            if (loginManager == null) {
                throw new IllegalArgumentException("loginManager is null");
            }

            this.licensePropertiesService = licensePropertiesService;
            this.storedAuthenticationManager = storedAuthenticationManager;
            this.loginManager = loginManager;
            this.config = config;
        }

        /**
         * Checks, in order: single-user license, license validity, version compatibility, bound
         * connection id and reply queue uniqueness. Only then does it log the session in, record
         * the connection, assign a stream queue and register the reply queue. A failure in any
         * check throws before the session manager is called.
         */
        @Override
        public LoginResult login(LoginParameters loginParameters, String replyQueueName, String appVersionString) throws LoginException {
            ValidationUtils.checkNull(loginParameters, "loginParameters is null");
            // The reply queue name must be present because it is the key of the uniqueness check
            // below.
            ValidationUtils.checkNull(replyQueueName, "replyQueueName is null");

            boolean isTraditionalLogin = loginParameters.getLoginType() == LoginParameters.LoginType.TRADITIONAL;

            // Any login type other than TRADITIONAL is cast to WindowsLoginParameters, so a
            // different parameter class here would raise ClassCastException.
            String username = isTraditionalLogin ? ((UsernamePasswordLoginParameters) loginParameters).getUsername() : ((WindowsLoginParameters) loginParameters).getWindowsDomainAccount().getUserName();

            // with a single-user license, only the "admin" user can login
            if (licensePropertiesService.getLicenseFeatures().isSingleUserLicense() && !username.equals("admin")) {
                // The user name is compared case-sensitively with equals, so "Admin" is refused
                // under a single-user license.
                String errorMessage = "Only admin user is allowed with single user license.";
                throw new LoginException(new GenericLoginException(errorMessage));
            }

            // When the license is invalid, the message is chosen from its failure causes by
            // getLicensefailureMessage.
            if (!licensePropertiesService.getMiscProperties().isLicenseValid()) {
                throw new LoginException(new GenericLoginException(getLicensefailureMessage(licensePropertiesService.getMiscProperties().getLicenseFailureCauses())));
            }

            // check if the client version is compatible with the server version
            if (!AppVersionUtils.isAppVersionCompatibleLax(this.appVersionString, appVersionString)) {
                // isAppVersionCompatibleLax receives the server version first and the client
                // version second; a null client version is shown as "Unknown" in the message.
                String errorMessage = String.format(
                        "Incompatible LiveNX Client.\n\nThe client's version must match the server's version.\n" +
                        "Please contact your system administrator to receive an updated client.\n\n" +
                        "Client version: %s\nServer version: %s",
                        appVersionString != null ? appVersionString : "Unknown", this.appVersionString);
                throw new LoginException(new GenericLoginException(errorMessage));
            }

            // Bound by the login route's BindPropertyProcessor before this call; outside that
            // route it is absent and the login fails.
            String connectionId = (String) ThreadContext.get("ConnectionId");
            if (connectionId == null) {
                throw new IllegalStateException("missing connection id");
            }

            // attempt to retrieve login statistics
            UserLoginStats userLoginStats = null;
            // Stats are fetched only when login results are enabled, and any failure is logged, so
            // the result then carries null stats instead of aborting the login.
            try {
                if (loginManager.getLoginSettings().isShowLoginResults()) {
                    userLoginStats = loginManager.getUserStats(username);
                }
            } catch (Exception e) {
                LOGGER.info("failed to get user login stats", e);
            }

            // ensure a CurrentSession exists
            CurrentSession.ensureSession();

            // obtain the current session id
            SessionId sessionId = CurrentSession.getSessionId();

            // containsValue scans every entry. Example: session A holds queue Q; session B logging
            // in with Q finds Q present and its own entry absent or different, so it is refused,
            // while A logging in again with Q matches its own entry and continues.
            if (sessionReplyQueueMap.containsValue(replyQueueName) && !replyQueueName.equals(sessionReplyQueueMap.get(sessionId))) {
                throw new LoginException("duplicate reply queue name");
            }

            // The session manager login comes before the connection is recorded, so a throwing
            // session login leaves ConnectionManager unchanged; recording the connection also
            // cancels any pending disconnect logout for this session.
            sessionManager.login(sessionId, loginParameters, connectionId);
            connectionManager.addConnection(sessionId, connectionId);
            final String message = String.format("login successful: %s (%s)", username, connectionId);
            LOGGER.info(message);

            // generate a ClientStream queue name (may be any unique name)
            String clientStreamQueueName = clientStreamQueueNameFactory.get();

            // register the stream queue name with this session so messages can be sent to the right place
            String oldQueueName = clientStreamRouter.setSessionQueue(sessionId.getSessionIdString(), clientStreamQueueName);
            // A repeated login for the same session replaces the stream queue; the old queue is
            // drained unless the factory returned the same name again.
            if (oldQueueName != null) {
                // the session already had a stream queue; drain the old one
                if (!oldQueueName.equals(clientStreamQueueName)) {
                    tapQueue(oldQueueName);
                }
            }

            // attempt to retrieve login banner
            boolean showBanner = loginManager.getLoginSettings().isShowLoginBanner();
            // Only fetching the banner text is guarded; the isShowLoginBanner lookup just above is
            // outside the try and passes its exception on.
            String banner = null;
            try {
                banner = loginManager.getBanner();
            } catch (Exception e) {
                LOGGER.info("failed to get login banner", e);
            }

            // register the reply queue for this session
            sessionReplyQueueMap.put(sessionId, replyQueueName);

            // The reply queue is registered just before returning, so a login that failed earlier
            // leaves no entry behind.
            return new LoginResult(username, sessionId.getSessionIdString(), replyQueueName, clientStreamQueueName, showBanner, banner, userLoginStats, System.currentTimeMillis(), config);
        }

        /**
         * Without a current session this only logs; otherwise the logout goes through the
         * sessionManager proxy.
         */
        @Override
        public void logout() {
            SessionId sessionId = CurrentSession.getSessionIdOrNull();

            if (sessionId != null) {
                LOGGER.info("logging out session: " + sessionId.getSessionIdString());
                sessionManager.logout(sessionId);
            } else {
                LOGGER.info("logout(): no session!");
            }
        }

        /**
         * All three arguments must be non-null and the change must not be suspended; the check
         * itself is then left to the stored authentication manager.
         */
        @Override
        public boolean changePassword(String username, char[] oldPassword, char[] newPassword) throws PasswordConstraintsException, ReusedPasswordException, PasswordChangeSuspendedException, SameOldNewPasswordException {
            if (username == null) {
                throw new IllegalArgumentException("username is null");
            }
            if (oldPassword == null) {
                throw new IllegalArgumentException("oldPassword is null");
            }
            if (newPassword == null) {
                throw new IllegalArgumentException("newPassword is null");
            }

            if (isPasswordChangeSuspended(username)) {
                throw new PasswordChangeSuspendedException();
            }

            // The char arrays are turned into Strings because the StoredAuthenticationManager call
            // takes Strings.
            return storedAuthenticationManager.changePassword(username, new String(oldPassword), new String(newPassword));
        }

        /**
         * The restriction period is added to the last change time in milliseconds. Example: period
         * 86400000 and last change at T; at T+3600000 the sum T+86400000 is still later than now,
         * so the change is suspended. A period of zero or less, or no recorded change, never
         * suspends.
         */
        private boolean isPasswordChangeSuspended(String username) {
            if (username == null) {
                throw new IllegalArgumentException("username is null");
            }

            final LoginSettings loginSettings = loginManager.getLoginSettings();
            if (loginSettings.getPasswordChangeRestrictionPeriod() <= 0) {
                return false;
            }

            final Long lastPasswordChange = storedAuthenticationManager.getLastPasswordChangedTime(username);
            return ((lastPasswordChange != null) && ((lastPasswordChange + loginSettings.getPasswordChangeRestrictionPeriod()) > System.currentTimeMillis()));
        }

        /**
         * Returns the message for the first cause found in a fixed order, so earlier causes take
         * priority: a set holding both LICENSE_TIME_EXPIRED and NEEDS_ACTIVATION yields the
         * expired message.
         */
        private String getLicensefailureMessage(Set<LicenseStateFailureCause> licenseStateFailureCauses) {
            ValidationUtils.checkNull(licenseStateFailureCauses);

            // A missing license outranks every other cause.
            if (licenseStateFailureCauses.contains(LicenseStateFailureCause.LICENSE_MISSING)) {
                return "Login failed because no license is installed.";
            }
            if (licenseStateFailureCauses.contains(LicenseStateFailureCause.LICENSE_NOT_VERSION_COMPATIBLE)) {
                return "Login failed because the license is not compatible with the current version of the software.";
            }
            if (licenseStateFailureCauses.contains(LicenseStateFailureCause.LICENSE_CORRUPTED)) {
                return "Login failed because the license is corrupt.";
            }
            if (licenseStateFailureCauses.contains(LicenseStateFailureCause.LICENSE_MISCONFIGURATION)) {
                return "Login failed because the license is misconfigured.";
            }
            if (licenseStateFailureCauses.contains(LicenseStateFailureCause.LICENSE_NOT_YET_VALID)) {
                return "Login failed because the license is not yet valid.";
            }
            if (licenseStateFailureCauses.contains(LicenseStateFailureCause.LICENSE_TIME_EXPIRED)) {
                return "Login failed because the license expired.";
            }
            if (licenseStateFailureCauses.contains(LicenseStateFailureCause.LICENSE_USES_EXPIRED)) {
                return "Login failed because the maximum number of uses was exceeded.";
            }
            // DEACTIVATED together with INVALID_KEY_AND_SECRET gets the key/secret message;
            // DEACTIVATED alone, or DEACTIVATED_PENDING, falls to the next check.
            if (licenseStateFailureCauses.contains(LicenseStateFailureCause.LICENSE_DEACTIVATED) && licenseStateFailureCauses.contains(LicenseStateFailureCause.INVALID_KEY_AND_SECRET)) {
                return "Login failed because the license key/secret became invalid.";
            }
            if (licenseStateFailureCauses.contains(LicenseStateFailureCause.LICENSE_DEACTIVATED) || licenseStateFailureCauses.contains(LicenseStateFailureCause.LICENSE_DEACTIVATED_PENDING)) {
                return "Login failed due to the license being deactivated.";
            }
            if (licenseStateFailureCauses.contains(LicenseStateFailureCause.NEEDS_ACTIVATION)) {
                return "Login failed because the license needs to be activated.";
            }
            if (licenseStateFailureCauses.contains(LicenseStateFailureCause.EULA_NOT_ACCEPTED)) {
                return "Login failed because the license contact information has not been entered.";
            }
            if (licenseStateFailureCauses.contains(LicenseStateFailureCause.CLOUD_LICENSE_SERVER_CONNECTION_FAILURE)) {
                return "Login failed because " + LicenseStrings.LICENSE_SERVER_COMMUNICATION_FAILURE_SHUTDOWN_REASON;
            }
            // Reached for an empty set and for causes not tested above.
            return " Login failed due to an unexpected license problem.";
        }
    }

    /**
     * Keeps two inverse maps under one lock, session to its connection ids and connection id to
     * its session, plus pending disconnect logouts. The invariant is that every key in
     * connectionSessionMap appears in the list of its session, and a session with an empty list
     * has no entry in sessionConnectionMap.
     */
    private class ConnectionManager implements ConnectionIdService {
        private final Object lock = new Object();

        @GuardedBy("lock")
        private final Map<SessionId, List<String>> sessionConnectionMap = new HashMap<>();

        /**
         * A ConcurrentHashMap, because addConnection reads it without the lock for its fast-path
         * check; all writes still happen under the lock.
         */
        @GuardedBy("lock")
        private final Map<String, SessionId> connectionSessionMap = new ConcurrentHashMap<>();

        /**
         * Scheduled logouts run on this shared executor, outside the lock.
         */
        private final ScheduledExecutorService scheduler = ThreadManagement.getSharedScheduledExecutorService();
        /**
         * At most one pending logout future per session; addConnection cancels it when the session
         * gets a connection again.
         */
        private final Map<SessionId, Future> logoutTaskMap = new ConcurrentHashMap<>();

        /**
         * Adding an id that is already known, for the same or another session, does nothing. The
         * refresh and gateway routes call this on every message, so the unlocked check keeps the
         * common repeat case away from the lock.
         */
        public void addConnection(SessionId sessionId, String connectionId) {
            if (sessionId == null) {
                throw new IllegalArgumentException("sessionId is null");
            }

            if (connectionId == null) {
                throw new IllegalArgumentException("connectionId is null");
            }

            if (connectionSessionMap.containsKey(connectionId)) {
                return;
            }

            synchronized (lock) {
                // must navigate the double-checked locking antipattern gauntlet
                if (connectionSessionMap.containsKey(connectionId)) {
                    return;
                }

                // The reverse mapping is written first; both maps change inside the same locked
                // block, so readers holding the lock never see them out of step.
                connectionSessionMap.put(connectionId, sessionId);

                List<String> connectionIds = sessionConnectionMap.get(sessionId);
                // A missing list means the session currently has no connections, which is the only
                // case where a disconnect logout can be pending, so it is cancelled here.
                if (connectionIds == null) {
                    connectionIds = new ArrayList<>();
                    sessionConnectionMap.put(sessionId, connectionIds);

                    // cancel scheduled logout
                    unscheduleLogout(sessionId);
                }

                // No duplicates reach the list, because a known connection id returns early above.
                connectionIds.add(connectionId);

                LOGGER.info(String.format("added connection %s to session %s", connectionId, sessionId.getSessionIdString()));
            }
        }

        /**
         * An unknown connection id does nothing. Removing a session's last connection drops the
         * session's entry and schedules its logout.
         */
        public void removeConnection(String connectionId) {
            if (connectionId == null) {
                throw new IllegalArgumentException("connectionId is null");
            }

            synchronized (lock) {
                SessionId sessionId = connectionSessionMap.remove(connectionId);
                if (sessionId != null) {
                    List<String> connectionIds = sessionConnectionMap.get(sessionId);
                    // The list exists whenever connectionSessionMap held the id, because both maps
                    // are updated together under the lock.
                    if (connectionIds.remove(connectionId)) {
                        LOGGER.info(String.format("removed connection %s from session %s", connectionId, sessionId.getSessionIdString()));

                        if (connectionIds.isEmpty()) {
                            sessionConnectionMap.remove(sessionId);

                            LOGGER.info(String.format("no more connections for session %s", sessionId.getSessionIdString()));

                            // schedule logout
                            scheduleLogout(sessionId);
                        }
                    }
                }
            }
        }

        /**
         * The scheduled task logs the session out after the grace period and then removes its own
         * entry from logoutTaskMap.
         */
        private void scheduleLogout(final SessionId sessionId) {
            logoutTaskMap.put(sessionId,
                    scheduler.schedule(
                            new Runnable() {
                                @Override
                                public void run() {
                                    LOGGER.info("expiring session due to disconnect: " + sessionId.getSessionIdString());
                                    // Goes through the sessionManager proxy, so a logout that
                                    // fires after stop() has no delegate to reach.
                                    sessionManager.logout(sessionId);
                                    logoutTaskMap.remove(sessionId);
                                }
                            },
                            DISCONNECTED_SESSION_EXPIRE_INTERVAL_MILLIS,
                            TimeUnit.MILLISECONDS));
        }

        private void unscheduleLogout(SessionId sessionId) {
            Future<?> future = logoutTaskMap.remove(sessionId);
            if (future != null) {
                // cancel(false) does not interrupt a logout that is already running; it only stops
                // one that has not started.
                future.cancel(false);
            }
        }

        /**
         * Answers the management gateway's SessionConnectionIdService requests.
         */
        @Override
        public String getConnectionId(SessionId sessionId) {
            synchronized (lock) {
                // @todo what to do with multiple connection ids?
                List<String> connectionIds = sessionConnectionMap.get(sessionId);
                // With several connections, the first one added that is still present is returned;
                // a session with no connections gives null.
                return connectionIds != null && !connectionIds.isEmpty() ? connectionIds.get(0) : null;
            }
        }

        /**
         * Empties both maps under the lock without scheduling any logouts.
         */
        public void clear() {
            synchronized (lock) {
                connectionSessionMap.clear();
                sessionConnectionMap.clear();
            }
        }
    }

    // sets the JMS destination to the queue named in the JMSReplyTo header
    private static class JmsReplyProcessor implements Processor {
        private final String destinationUrlPrefix;

        /**
         * A null destination type is rejected when the processor is built.
         */
        public JmsReplyProcessor(String destinationType) {
            if (destinationType == null) {
                throw new IllegalArgumentException("destinationType is null");
            }

            destinationUrlPrefix = destinationType + "://";
        }

        @Override
        public void process(Exchange exchange) throws Exception {
            org.apache.camel.Message in = exchange.getIn();

            String replyTo = in.getHeader("JMSReplyTo", String.class);
            if ((replyTo != null) && replyTo.startsWith(destinationUrlPrefix)) {
                replyTo = replyTo.substring(destinationUrlPrefix.length());
                in.setHeader("CamelJmsDestinationName", replyTo);
            } else {
                // Without a usable header the destination is not overridden, so the reply goes to
                // the dummy queue and from there to the DevNull topic.
                LOGGER.warn("JMSReplyTo header is missing or contains unexpected value; was: " + replyTo);
            }

            // The correlation id is only checked and logged; the header itself passes through
            // unchanged.
            String correlationId = in.getHeader("JMSCorrelationID", String.class);
            if (correlationId == null) {
                LOGGER.warn("missing JMSCorrelationID header");
            }
        }
    }

    /**
     * Records the message's connection for its session in ConnectionManager; when either header is
     * absent, it logs a warning and the message still continues down the route.
     */
    private class AddConnectionProcessor implements Processor {
        @Override
        public void process(Exchange exchange) throws Exception {
            org.apache.camel.Message in = exchange.getIn();

            String connectionId = in.getHeader("ConnectionId", String.class);
            String sessionIdString = in.getHeader("SessionId", String.class);

            if (connectionId == null) {
                LOGGER.warn("missing connection id");
            } else if (sessionIdString == null) {
                LOGGER.warn("missing session id");
            } else {
                connectionManager.addConnection(new SessionId(sessionIdString), connectionId);
            }
        }
    }

    /**
     * Throws NotLoggedInException unless the SecuritySubject header holds an authenticated Shiro
     * subject; the calling routes turn that exception into a session-expired notice.
     */
    private static class AssertLoggedInProcessor implements Processor {
        @Override
        public void process(Exchange exchange) throws Exception {
            org.apache.camel.Message in = exchange.getIn();

            Subject subject = in.getHeader("SecuritySubject", Subject.class);
            if ((subject == null) || !subject.isAuthenticated()) {
                // sender needs to log in
                throw new NotLoggedInException();
            }
        }
    }

    /**
     * Sends an empty message to the client's session-expired topic, when the request names one;
     * without a topic name or a producer template, nothing is sent.
     */
    private class NotLoggedInHandler implements Processor {
        @Override
        public void process(Exchange exchange) throws Exception {
            org.apache.camel.Message in = exchange.getIn();

            // try to retrieve the login expired topic name
            String topicName = in.getHeader("SessionExpiredTopicName", String.class);

            if (topicName != null) {
                // notify user that their login is no longer valid
                ProducerTemplate producerTemplate = ClientGatewayComponent.this.producerTemplate;
                if (producerTemplate != null) {
                    String url = CAMEL_BROKER_URL_FACTORY.makeRawJmsTopicUrl(CAMEL_BROKER_PROTOCOL, topicName);
                    producerTemplate.sendBody(url, /* body= */null);
                }
            }
        }
    }

    /**
     * Drains each stopped session's queues; the listener is added in start() once the session
     * manager exists.
     */
    private class ClientStreamCleanupSessionListener implements SessionListener {
        @Override
        public void sessionEvent(SessionEvent sessionEvent) {
            // Only start and stop events are handled, and only a stop triggers cleanup; other
            // event types are ignored.
            switch (sessionEvent.getType()) {
                case SESSION_STARTED:
                    SessionId sessionId = sessionEvent.getSessionInfo().getSessionId();
                    LOGGER.info("session started: " + sessionId);
                    break;

                case SESSION_STOPPED:
                    sessionId = sessionEvent.getSessionInfo().getSessionId();
                    LOGGER.info("session stopped: " + sessionId);
                    cleanUp(sessionId);
                    break;
            }
        }

        /**
         * Removes the session's stream queue mapping and its reply queue entry, and drains each
         * queue that was registered, so a later login can reuse the reply queue name without
         * hitting the duplicate check.
         */
        private void cleanUp(SessionId sessionId) {
            // remove the stream queue associated with this session and drain its remains
            String streamQueueName = clientStreamRouter.removeSessionQueue(sessionId.getSessionIdString());
            if (streamQueueName != null) {
                tapQueue(streamQueueName);
            }

            // likewise for the reply queue associated with this session
            String replyQueueName = sessionReplyQueueMap.remove(sessionId);
            if (replyQueueName != null) {
                tapQueue(replyQueueName);
            }
        }
    }
}
