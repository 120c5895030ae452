package com.melritix.lanet.server.management.service;

import com.melritix.lanet.commons.core.camel.util.EndpointUrlFactory;

import org.apache.camel.ExchangePattern;
import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;

/**
 * Forwards management calls from local direct endpoints to the server over one JMS request-reply
 * queue. The InvocationService header names the server-side service to invoke.
 */
public class ManagementRoutes extends RouteBuilder
{

    private static final EndpointUrlFactory GATEWAY_URL_FACTORY = new EndpointUrlFactory();

    /**
     * Scheme used for the JMS queue URLs. A Camel component must be registered under this name.
     */
    private static final String CAMEL_BROKER_PROTOCOL = "activemq";

    // The Server's Management Gateway endpoint
    private static final String SERVER_MANAGEMENT_GATEWAY_OUTIN_URL = GATEWAY_URL_FACTORY.makeJmsQueueUrl(CAMEL_BROKER_PROTOCOL, "ManagementServiceExport");
    // The Server's Management Toggle Gateway endpoint
    private static final String SERVER_MANAGEMENT_TOGGLE_GATEWAY_OUTONLY_URL = GATEWAY_URL_FACTORY.makeJmsQueueUrl(CAMEL_BROKER_PROTOCOL,
            "ManagementServiceStart");

    // The Management application's Shutdown Manager endpoint
    public static final String SHUTDOWN_URL = GATEWAY_URL_FACTORY.makeDirectUrl("ShutdownService");
    // The Management application's Session Manager endpoint
    public static final String SESSION_SERVICE_URL = GATEWAY_URL_FACTORY.makeDirectUrl("SessionManager");
    // The management application's SessionId to Connection ID endpoint
    public static final String SESSION_CONNECTION_ID_SERVICE_URL = GATEWAY_URL_FACTORY.makeDirectUrl("SessionConnectionIdService");
    // The Management application's Server Backup Manager endpoint
    public static final String SERVER_BACKUP_SERVICE_URL = GATEWAY_URL_FACTORY.makeDirectUrl("ServerBackupService");
    // The Management application's Service Toggle endpoint
    public static final String SERVER_MANAGEMENT_TOGGLE_URL = GATEWAY_URL_FACTORY.makeDirectUrl("ServerManagementToggle");
    // The endpoint that we use to route
    // messages to the Server via the Management Gateway
    private static final String SERVER_MANAGEMENT_INTERNAL_URL = GATEWAY_URL_FACTORY.makeDirectUrl("ServerManagementOutIn");
    // The application Configuration Manager endpoint
    public static final String CONFIG_MANAGER_SERVICE_URL = GATEWAY_URL_FACTORY.makeDirectUrl("SdfConfigManagerService");
    // The application management debug service endpoint
    public static final String MANAGEMENT_DEBUG_SERVICE_URL = GATEWAY_URL_FACTORY.makeDirectUrl("ManagementDebugService");
    // The service endpoint providing access to the Server
    public static final String MANAGEMENT_TO_SERVER_DATA_SERVICE_URL = GATEWAY_URL_FACTORY.makeDirectUrl("ManagementToServerDataService");
    // The service endpoint that manages the flow store
    public static final String FLOW_STORE_MANAGER_URL = GATEWAY_URL_FACTORY.makeDirectUrl("FlowStoreManager");
    //The alert store service
    public static final String ALERT_STORE_URL = GATEWAY_URL_FACTORY.makeDirectUrl("AlertStoreService");
    //The SNMP store service
    public static final String SNMP_STORE_URL = GATEWAY_URL_FACTORY.makeDirectUrl("SnmpStoreService");
    // The node manager endpoint
    public static final String NODE_MANAGER_URL = GATEWAY_URL_FACTORY.makeDirectUrl("NodeManager");
    // The server remoting cert manager endpoint
    public static final String SERVER_REMOTING_CERT_MANAGER_URL = GATEWAY_URL_FACTORY.makeDirectUrl("RemotingCertServerManager");
    //The service endpoint which manages the flow store drive mount
    public static final String FLOW_STORE_MOUNT_URL = GATEWAY_URL_FACTORY.makeDirectUrl("FlowStoreMount");
    // The user account manager endpoint
    public static final String USER_ACCOUNT_MANAGER_URL = GATEWAY_URL_FACTORY.makeDirectUrl("UserAccountManager");
    // The stored authentication manager endpoint
    public static final String STORED_AUTHENTICATION_MANAGER_URL = GATEWAY_URL_FACTORY.makeDirectUrl("StoredAuthenticationManager");

    @Override
    public void configure() throws Exception
    {
        // Route InOnly shutdown messages
        // to the Server via the Management Gateway.
        from(SHUTDOWN_URL).setExchangePattern(ExchangePattern.InOnly).setHeader("InvocationService").constant("ShutdownService").to(SERVER_MANAGEMENT_INTERNAL_URL);

        // The header value is the service name the server dispatches on. It matches the direct
        // endpoint name, and changing either side alone breaks dispatch.
        from(SERVER_BACKUP_SERVICE_URL).setHeader("InvocationService").constant("ServerBackupService").to(SERVER_MANAGEMENT_INTERNAL_URL);

        from(MANAGEMENT_DEBUG_SERVICE_URL).setHeader("InvocationService").constant("ManagementDebugService").to(SERVER_MANAGEMENT_INTERNAL_URL);

        from(MANAGEMENT_TO_SERVER_DATA_SERVICE_URL).setHeader("InvocationService").constant("ManagementToServerDataService").to(SERVER_MANAGEMENT_INTERNAL_URL);

        from(CONFIG_MANAGER_SERVICE_URL).setHeader("InvocationService").constant("SdfConfigManagerService").to(SERVER_MANAGEMENT_INTERNAL_URL);

        // Toggle Management Service.
        from(SERVER_MANAGEMENT_TOGGLE_URL).to(SERVER_MANAGEMENT_TOGGLE_GATEWAY_OUTONLY_URL);

        // Route messages to be sent to the Server
        // via the Management Gateway
        from(SESSION_SERVICE_URL).setHeader("InvocationService").constant("SessionManager").to(SERVER_MANAGEMENT_INTERNAL_URL);

        from(NODE_MANAGER_URL).setHeader("InvocationService").constant("NodeManager").to(SERVER_MANAGEMENT_INTERNAL_URL);

        from(SERVER_REMOTING_CERT_MANAGER_URL).setHeader("InvocationService").constant("RemotingCertServerManager").to(SERVER_MANAGEMENT_INTERNAL_URL);

        // Serves lookups of the connection identifier for a session.
        from(SESSION_CONNECTION_ID_SERVICE_URL).setHeader("InvocationService").constant("SessionConnectionIdService").to(SERVER_MANAGEMENT_INTERNAL_URL);

        from(FLOW_STORE_MANAGER_URL).setHeader("InvocationService").constant("FlowStoreManager").to(SERVER_MANAGEMENT_INTERNAL_URL);
        
        from(FLOW_STORE_MOUNT_URL).setHeader("InvocationService").constant("FlowStoreMount").to(SERVER_MANAGEMENT_INTERNAL_URL);
        
        from(ALERT_STORE_URL).setHeader("InvocationService").constant("AlertStoreService").to(SERVER_MANAGEMENT_INTERNAL_URL);
        
        from(SNMP_STORE_URL).setHeader("InvocationService").constant("SnmpStoreService").to(SERVER_MANAGEMENT_INTERNAL_URL);

        from(USER_ACCOUNT_MANAGER_URL).setHeader("InvocationService").constant("UserAccountManager").to(SERVER_MANAGEMENT_INTERNAL_URL);

        from(STORED_AUTHENTICATION_MANAGER_URL).setHeader("InvocationService").constant("StoredAuthenticationManager").to(SERVER_MANAGEMENT_INTERNAL_URL);
        
        // Send the message to the Server
        // via the Management Gateway
        from(SERVER_MANAGEMENT_INTERNAL_URL).log(LoggingLevel.INFO, String.format("Invoking remote service: ${header.%s}", "InvocationService")).to(SERVER_MANAGEMENT_GATEWAY_OUTIN_URL);

    }

}
