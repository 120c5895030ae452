/*
 * Wraps an ActiveMQ BrokerService that the constructor configures: fixed name, no JMX, no
 * scheduler, no persistence, memory and temp limits, and one TCP connector on localhost. start()
 * and shutdown() each block until the broker reports the new state. A connector failure is
 * recorded with ServerStatusService and then rethrown.
 */
package com.melritix.lanet.server.core.components.management;

import com.melritix.commons.ex.ExceptionUtils;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.lanvoto.liveaction.server.core.service.ServerStatusService;

import java.net.BindException;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.jmx.ManagementContext;
import org.apache.activemq.usage.SystemUsage;

/**
 * Embedded, non-persistent ActiveMQ broker listening on a local TCP connector for the management gateway.
 */
public class ManagementGatewayBroker {

	public static final String MANAGEMENT_PORT_PROPERTY = "management.console.port";

	/**
	 * JMX on the broker is disabled.
	 */
	private static final boolean ENABLE_BROKER_JMX = false;

	public static final String BROKER_NAME = "ManagementGateway";

	/**
	 * Read once when the class loads, so a later change to the property does not move the port
	 * used by a new broker.
	 */
	private static final int TCP_CONNECTOR_PORT = ApplicationProperties.getIntProperty(MANAGEMENT_PORT_PROPERTY, 7001);

	/**
	 * ActiveMQ reads maxInactivityDuration in milliseconds, so 120000 lets a connection stay idle
	 * for 120 seconds before it is treated as dead.
	 */
	private static final String TCP_CONNECTOR_URL = String.format("tcp://localhost:%s?keepAlive=true&wireFormat.maxInactivityDuration=%s", TCP_CONNECTOR_PORT, 120000L);

	// 100 MB memory limit, 1 GB temp store limit
	private static final long MEMORY_STORE_USAGE_LIMIT = 104857600L;
	private static final long TEMP_STORE_USAGE_LIMIT = 1073741824L;

	private BrokerService brokerService = new BrokerService();

	public ManagementGatewayBroker() throws Exception {
		brokerService.setBrokerName(BROKER_NAME);
		brokerService.setUseJmx(ENABLE_BROKER_JMX);

		// No JVM shutdown hook is registered, so the broker stops only when shutdown() is called.
		brokerService.setUseShutdownHook(false);
		brokerService.setSchedulerSupport(false);

		//This broker isn't persistent:
		brokerService.setPersistent(false);

                ManagementContext managementContext = new ManagementContext();
                // No JMX connector is created for the management context.
                managementContext.setCreateConnector(false);
                brokerService.setManagementContext(managementContext);

                SystemUsage systemUsage = brokerService.getSystemUsage();

		systemUsage.getMemoryUsage().setLimit(MEMORY_STORE_USAGE_LIMIT);
		systemUsage.getTempUsage().setLimit(TEMP_STORE_USAGE_LIMIT);

		try {
			brokerService.addConnector(TCP_CONNECTOR_URL);
		} catch (Exception e) {
			// A BindException anywhere in the cause chain, such as the port already in use,
			// records a port-in-use status naming the port and its property; any other failure
			// records a generic error. Both paths rethrow, so construction fails.
			if (ExceptionUtils.containsNestedException(e, BindException.class)) {
				ServerStatusService.setPortInUseErrorStatus(TCP_CONNECTOR_PORT, MANAGEMENT_PORT_PROPERTY);
			} else {
				ServerStatusService.setErrorStatus();
			}
			throw e;
		}
	}

	public void start() throws Exception {
		brokerService.start();
		brokerService.waitUntilStarted();
	}

	public void shutdown() throws Exception {
		brokerService.stop();
		brokerService.waitUntilStopped();
	}

}
