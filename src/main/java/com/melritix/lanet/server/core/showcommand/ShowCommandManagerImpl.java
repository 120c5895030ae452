/*
 * Runs read-only CLI show commands on managed devices and returns either the raw text or parsed
 * statistics. Each public show method validates its arguments, acquires the shared shutdown
 * synchronizer and builds a global request message. It then hands the message to sendShowCommand,
 * which sends it over the device's monitor CLI messenger and routes the session log to logging and
 * alerting. Access-list and route-map output is parsed into result objects, and route maps are
 * filtered against the cached device configuration. close shuts down the synchronizer that every
 * show method must acquire.
 */
package com.melritix.lanet.server.core.showcommand;

import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.cli.deviceconn.CliLoggerUtils;
import com.melritix.lanet.commons.core.cli.deviceconn.CompoundCliLogger;
import com.melritix.lanet.commons.core.cli.managed.ContextMessage;
import com.melritix.lanet.commons.core.cli.managed.Message;
import com.melritix.lanet.commons.core.cli.managed.MessageFactory;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.messenger.CliMessenger;
import com.melritix.lanet.commons.core.showcommand.ShowCommandManager;
import com.melritix.lanet.commons.domain.device.DeviceId;
import com.melritix.lanet.commons.domain.device.NoSuchDeviceException;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.commons.node.NodeUnavailableException;
import com.melritix.lanet.commons.remote.dto.acl.AclResults;
import com.melritix.lanet.commons.remote.dto.routing.routemap.RouteMapResults;
import com.melritix.lanet.commons.remote.dto.routing.routemap.RouteMapStatistics;
import com.melritix.lanet.server.core.connection.ConnectionManager;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ShowCommandManagerImpl implements ShowCommandManager {

    private static final Logger LOGGER = LogManager.getLogger();

    private final SdfConfigManager configManager;
    private final ConnectionManager connectionManager;
    private final AlertsManager alertsManager;
    private final ConfigModelCache configModelCache;
    /**
     * Guards every show method. Each call acquires it before any device work and releases it in a
     * finally block; a failed acquire ends the call with IllegalStateException.
     */
    private final ShutdownSynchronizer shutdown = new ShutdownSynchronizer();

    private final String SHOW_INTERFACE = "show interface";
    private final String SHOW_POLICY_MAP_INTERFACE = "show policy-map interface";
    private final String SHOW_POLICY_MAP = "show policy-map";
    private final String SHOW_ACCESS_LIST = "show access-list";
    private final String SHOW_ROUTE_MAP = "show route-map";
    private final String SHOW_VERSION = "show version";

    /**
     * All four collaborators are mandatory, so a null one fails construction immediately instead
     * of on the first show command.
     */
    public ShowCommandManagerImpl(SdfConfigManager configManager, ConnectionManager connectionManager,
            AlertsManager alertsManager, ConfigModelCache configModelCache) {
        if (configManager == null) {
            throw new IllegalArgumentException("configManager is null");
        }
        if (connectionManager == null) {
            throw new IllegalArgumentException("connectionManager is null");
        }
        if (alertsManager == null) {
            throw new IllegalArgumentException("alertsManager is null");
        }
        if (configModelCache == null) {
            throw new IllegalArgumentException("configModelCache is null");
        }
        this.configManager = configManager;
        this.connectionManager = connectionManager;
        this.alertsManager = alertsManager;
        this.configModelCache = configModelCache;
    }

    /**
     * Sends the access-list command and parses the text with a fresh ShowAccessListParser on each
     * call, which keeps that parser's reusable Matchers out of concurrent use.
     */
    @Override
    public AclResults showACL(DeviceSerial deviceSerial) throws ConnectionUnavailableException, NoSuchDeviceException {
        if (deviceSerial == null) {
            throw new IllegalArgumentException("deviceSerial is null");
        }
        // The release in the finally block below pairs with this acquire. It is reached only when
        // acquire succeeded, so a refused call never releases.
        if (!shutdown.acquire()) {
            throw new IllegalStateException("device config manager is closed");
        }
        try {
            ContextMessage message = MessageFactory.makeGenericGlobalRequestMessage(SHOW_ACCESS_LIST);
            String response = sendShowCommand(deviceSerial, message, "Get ACL Statistics");
            ShowAccessListParser showAccessListParser = new ShowAccessListParser();
            AclResults aclResults = new AclResults(showAccessListParser.parseOutput(response));
            return aclResults;
        } finally {
            shutdown.release();
        }
    }

    /**
     * Inserts the domain into the master exits command. The control-character check runs before
     * acquiring, so a rejected domain never reaches the device.
     */
    @Override
    public List<String> showPfrServiceProviders(DeviceSerial deviceSerial, String domain) throws ConnectionUnavailableException,
            NoSuchDeviceException {
        if (deviceSerial == null) {
            throw new IllegalArgumentException("deviceSerial is null");
        }
        checkCommandArgument(domain, "domain");
        if (!shutdown.acquire()) {
            throw new IllegalStateException("device config manager is closed");
        }
        try {
            ContextMessage message = MessageFactory.makeGenericGlobalRequestMessage(String.format("show domain %s master exits",
                    domain));
            String response = sendShowCommand(deviceSerial, message, "Get PfR Service Providers");
            List<String> pfrResults = ShowPfrPathPreferencesParser.parseCli(response);
            return pfrResults;
        } finally {
            shutdown.release();
        }
    }

    /**
     * This will send show version command to the device and then return response
     */

    @Override
    public String showVersion(DeviceSerial deviceSerial) throws NodeUnavailableException, ConnectionUnavailableException,
            NoSuchDeviceException {
        if (deviceSerial == null) {
            throw new IllegalArgumentException("deviceSerial is null");
        }
        if (!shutdown.acquire()) {
            throw new IllegalStateException("device config manager is closed");
        }
        try {
            ContextMessage message = MessageFactory.makeGenericGlobalRequestMessage(SHOW_VERSION);
            // Returned as raw text without parsing; it is null when the message does not end with
            // COMPLETED status.
            String response = sendShowCommand(deviceSerial, message, "Get IOS Version");
            return response;
        } finally {
            shutdown.release();
        }
    }

    /**
     * Appends the interface name to the command after one space. Null is rejected explicitly here
     * because checkCommandArgument lets null through.
     */
    @Override
    public String showInterface(DeviceSerial deviceSerial, String interfaceName) throws ConnectionUnavailableException, NoSuchDeviceException {
        if (deviceSerial == null) {
            throw new IllegalArgumentException("deviceSerial is null");
        }
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }
        checkCommandArgument(interfaceName, "interfaceName");
        if (!shutdown.acquire()) {
            throw new IllegalStateException("device config manager is closed");
        }
        try {
            ContextMessage message = MessageFactory.makeGenericGlobalRequestMessage(SHOW_INTERFACE + " " + interfaceName);
            return sendShowCommand(deviceSerial, message, "Get Interface Details");
        } finally {
            shutdown.release();
        }
    }

    /**
     * Same flow as showInterface, but with the policy-map interface command; the result is the
     * device's raw text.
     */
    @Override
    public String showPolicyMapInterface(DeviceSerial deviceSerial, String interfaceName) throws ConnectionUnavailableException,
            NoSuchDeviceException {
        if (deviceSerial == null) {
            throw new IllegalArgumentException("deviceSerial is null");
        }
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }
        checkCommandArgument(interfaceName, "interfaceName");
        if (!shutdown.acquire()) {
            throw new IllegalStateException("device config manager is closed");
        }
        try {
            ContextMessage message = MessageFactory.makeGenericGlobalRequestMessage(SHOW_POLICY_MAP_INTERFACE + " " + interfaceName);
            return sendShowCommand(deviceSerial, message, "Get Interface QoS Policy Map");
        } finally {
            shutdown.release();
        }
    }

    /**
     * The name must be non-null and free of control characters; it is appended to the command
     * after a single space.
     */
    @Override
    public String showPolicyMap(DeviceSerial deviceSerial, String policyMapName) throws ConnectionUnavailableException, NoSuchDeviceException {
        if (deviceSerial == null) {
            throw new IllegalArgumentException("deviceSerial is null");
        }
        if (policyMapName == null) {
            throw new IllegalArgumentException("policyMapName is null");
        }
        checkCommandArgument(policyMapName, "policyMapName");
        if (!shutdown.acquire()) {
            throw new IllegalStateException("device config manager is closed");
        }
        try {
            ContextMessage message = MessageFactory.makeGenericGlobalRequestMessage(SHOW_POLICY_MAP + " " + policyMapName);
            return sendShowCommand(deviceSerial, message, "Get QoS Policy Details");
        } finally {
            shutdown.release();
        }
    }

    @Override
    public RouteMapResults showRouteMap(DeviceSerial deviceSerial) throws ConnectionUnavailableException, NoSuchDeviceException {
        if (deviceSerial == null) {
            throw new IllegalArgumentException("deviceSerial is null");
        }
        if (!shutdown.acquire()) {
            throw new IllegalStateException("device config manager is closed");
        }
        try {
            ContextMessage message = MessageFactory.makeGenericGlobalRequestMessage(SHOW_ROUTE_MAP);
            String response = sendShowCommand(deviceSerial, message, "Get Route Map");

            ShowRouteMapParser showRouteMapParser = new ShowRouteMapParser();
            Map<String, RouteMapStatistics> results = showRouteMapParser.parseOutput(response);

            // Without a cached configuration for the device, every parsed route map is kept.
            ConfigModel configModel = configModelCache.getCachedValue(deviceSerial);
            if (configModel != null) {
                // drop route maps that have no instances in the cached configuration
                Iterator<Map.Entry<String, RouteMapStatistics>> iter = results.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, RouteMapStatistics> entry = iter.next();
                    // The parser returns a LinkedHashMap, so removing through the entry iterator
                    // is supported and keeps the remaining maps in their sorted order.
                    if (configModel.getRouteMapInstances(entry.getKey()).isEmpty()) {
                        iter.remove();
                    }
                }
            }

            RouteMapResults routeMapResults = new RouteMapResults(results);
            return routeMapResults;
        } finally {
            shutdown.release();
        }
    }

    /**
     * Returns the device's response text, or null when the message ends in any status other than
     * COMPLETED. The label names the operation in the session record that is logged and alerted.
     */
    private String sendShowCommand(DeviceSerial deviceSerial, ContextMessage message, String label) throws ConnectionUnavailableException,
            NoSuchDeviceException {
        CliMessenger messenger = null;
        String response = null;
        try {

            // A NoSuchDeviceException from this lookup skips the inner catch and reaches the outer
            // one, which logs it and rethrows it unchanged.
            messenger = connectionManager.getMonitorCliMessenger(deviceSerial);
            try {
                CompoundCliLogger compoundLogger = CliLoggerUtils.createDefaultCompoundCliLogger();
                try {
                    messenger.sendMessage(message, compoundLogger);
                } finally {
                    DeviceId deviceId = CliLoggerUtils
                            .getDeviceId(deviceSerial, configManager, messenger.getConnectionInfo());
                    CliLoggerUtils.handleLoggingAndAlertingForCompoundCliLogger(label, compoundLogger, deviceId, messenger.getConnectionInfo()
                            .getAddress(), messenger.getConnectionInfo().getUsername(), messenger.getConnectionInfo().getLaUsername(),
                            alertsManager);
                }

                if (message.getStatus() == Message.MessageStatus.COMPLETED) {
                    response = message.getResponse();
                } else {
                    response = null;
                }
            } catch (Exception ex) {
                LOGGER.info("Exception in show interface request: ", ex);
                throw new ConnectionUnavailableException("connection unavailable", ex);
            }

        } catch (NoSuchDeviceException ex) {
            LOGGER.info("Exception in show interface request: ", ex);
            throw ex;
        }
        return response;
    }

    /**
     * Rejects any ISO control character, such as a newline or carriage return, so an argument
     * cannot split the command text into extra lines. Null passes this check, and callers that
     * need a value must test for it themselves.
     */
    private static void checkCommandArgument(String value, String name) {
        if (value == null) {
            return;
        }
        for (int i = 0; i < value.length(); i++) {
            if (Character.isISOControl(value.charAt(i))) {
                throw new IllegalArgumentException(name + " contains control characters");
            }
        }
    }

    /**
     * Hands shutdown to the synchronizer that every show method acquires, and waits on it before
     * returning.
     */
    public void close() {
        shutdown.shutdownAndWait();
    }

}
