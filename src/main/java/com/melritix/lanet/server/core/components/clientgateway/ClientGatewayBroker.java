/*
 * Builds and runs an embedded, non-persistent ActiveMQ broker named ClientGateway that remote
 * clients reach over TLS and in-JVM code reaches over the vm transport. The constructor does all
 * the configuration. It sets memory limits picked from the JVM's max heap unless properties
 * override them, installs the message-tagging and security plugins, and adds an SSL connector
 * whose keystore is created on first use. Callers then invoke start(), get connections through
 * getConnectionFactory(), and must call shutdown() themselves since no JVM shutdown hook is
 * registered. Credentials and the authorization map come from ClientGatewayBrokerSecurity.
 */
package com.melritix.lanet.server.core.components.clientgateway;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.distributed.jms.activemq.ActivemqUtils;
import com.melritix.commons.ex.ExceptionUtils;
import com.melritix.commons.io.FileManagement;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.security.cert.KeyStoreUtils;
import com.melritix.commons.text.MetricSystemFormat;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.commons.core.security.cert.LaKeyStoreUtils;
import com.melritix.lanet.server.core.activemq.ConnectionIdPropertyBrokerPlugin;
import com.melritix.lanet.server.core.activemq.MessageSizePropertyBrokerPlugin;
import com.melritix.lanet.server.util.RuntimeArgumentsUtils;
import com.lanvoto.liveaction.server.core.service.ServerStatusService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.BindException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.Format;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.jms.ConnectionFactory;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.SslContext;
import org.apache.activemq.broker.jmx.ManagementContext;
import org.apache.activemq.broker.region.policy.PolicyEntry;
import org.apache.activemq.broker.region.policy.PolicyMap;
import org.apache.activemq.security.AuthorizationPlugin;
import org.apache.activemq.security.SimpleAuthenticationPlugin;
import org.apache.activemq.usage.SystemUsage;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@ThreadSafe
public final class ClientGatewayBroker
{
	private static final Logger LOGGER = LogManager.getLogger();

	private static final boolean ENABLE_BROKER_JMX = true;
	private static final String CLIENT_GATEWAY_PORT_PROPERTY = "clientgateway.ssl.port";
	private static final String MEMORY_STORE_USAGE_LIMIT_MB_PROPERTY = "clientgateway.global-memory-limit-mb";
	private static final String PER_DESTINATION_MEMORY_LIMIT_MB_PROPERTY = "clientgateway.per-destination-memory-limit-mb";

	public static final String BROKER_NAME = "ClientGateway";
	private static final String BROKER_VM_CONNECTION_URL_PATTERN = "vm://%s?create=false";

	private static final boolean ENABLE_BROKER_SECURITY = true;
	/**
	 * Read once at class load and defaults to 7000 when the property is absent; the property name
	 * is also handed to the status service when binding fails.
	 */
	private static final int SSL_CONNECTOR_PORT = ApplicationProperties.getIntProperty(CLIENT_GATEWAY_PORT_PROPERTY, 7000);
	private static final boolean ENABLE_SSL_CLIENT_AUTHENTICATION = ApplicationProperties.getBooleanProperty("clientgateway.ssl.clientauth", false);

	/*
	 Note the 'transport.enabledProtocols' argument:
	 the protocol used by the client gateway is explicitly limited to TLSv1.2
	 instead of relying on the JRE's default set of SSL protocols.
	 */
	private static final String SSL_CONNECTOR_URL = String.format("ssl://0.0.0.0:%s?needClientAuth=%s&keepAlive=true&wireFormat.maxInactivityDuration=%s&transport.enabledProtocols=TLSv1.2", SSL_CONNECTOR_PORT, ENABLE_SSL_CLIENT_AUTHENTICATION, TimeUnit.MINUTES.toMillis(2));

	private static final long GB_IN_BYTES = 1024L * 1024L * 1024L;

	// ordered from largest to smallest heap size threshold
	private static final ImmutableList<MemoryLimitConfig> MEMORY_LIMIT_CONFIGS = CollectionUtils.toImmutableList(

			new MemoryLimitConfig(64L * GB_IN_BYTES, 1210, 400),
			new MemoryLimitConfig(31L * GB_IN_BYTES, 910, 300),
			new MemoryLimitConfig(16L * GB_IN_BYTES, 610, 200)

	);

	/**
	 * Must stay below MEMORY_LIMIT_CONFIGS in the source, because static fields initialise in
	 * textual order and resolveDefaultMemoryLimitConfig reads that list.
	 */
	private static final MemoryLimitConfig DEFAULT_MEMORY_LIMIT_CONFIG = resolveDefaultMemoryLimitConfig();

	/**
	 * Uses the property value in MB if set, else the heap-based default; the cast to long before
	 * multiplying keeps values of 2048 MB and above from overflowing int. Example: the 31 GB tier
	 * gives 910 * 1024 * 1024 = 954,204,160 bytes.
	 */
	private static final long MEMORY_STORE_USAGE_LIMIT = ((long) ApplicationProperties.getIntProperty(MEMORY_STORE_USAGE_LIMIT_MB_PROPERTY, DEFAULT_MEMORY_LIMIT_CONFIG.getMemoryStoreUsageLimitMb())) * 1024 * 1024;

	/**
	 * Temporary storage is capped at a fixed 1 GB whatever the heap size.
	 */
	private static final long TEMP_STORE_USAGE_LIMIT = GB_IN_BYTES;

	private static final boolean ENABLE_PER_DESTINATION_MEMORY_LIMIT = true;
	/**
	 * Same MB-to-bytes conversion as the global limit; e.g. the 16 GB tier gives 200 MB, i.e.
	 * 209,715,200 bytes.
	 */
	private static final long PER_DESTINATION_MEMORY_LIMIT = ((long) ApplicationProperties.getIntProperty(PER_DESTINATION_MEMORY_LIMIT_MB_PROPERTY, DEFAULT_MEMORY_LIMIT_CONFIG.getPerDestinationMemoryLimitMb())) * 1024 * 1024;

	private static final boolean ENABLE_LOGGING = false;
	private static final String SSL_KEYSTORE_FILENAME = "gateway.keystore";

	/**
	 * Created with the instance and configured entirely in the constructor; start() and shutdown()
	 * drive its lifecycle.
	 */
	private BrokerService brokerService = new BrokerService();

	/**
	 * Throws if the authorization plugin cannot be built or the SSL connector cannot be added,
	 * whereas a failure to set up SSL is only logged and leaves the broker without a network
	 * connector.
	 */
	public ClientGatewayBroker() throws Exception
	{
		brokerService.setBrokerName(BROKER_NAME);

		brokerService.setUseJmx(ENABLE_BROKER_JMX);

		// With no shutdown hook the broker keeps running until shutdown() is called explicitly.
		brokerService.setUseShutdownHook(false);

		brokerService.setSchedulerSupport(false);

		// Messages are not persisted, so anything undelivered is lost when the broker stops.
		brokerService.setPersistent(false);

		final ManagementContext managementContext = new ManagementContext();
		// Broker MBeans are still registered because JMX is on, but no remote JMX connector is
		// opened.
		managementContext.setCreateConnector(false);
		brokerService.setManagementContext(managementContext);


		// configure memory limits
		{
			final Format sizeFormat = new MetricSystemFormat("b", true);

			// configure global broker limits
			{
				LOGGER.info("using global memory limit: " + sizeFormat.format(MEMORY_STORE_USAGE_LIMIT));

				final SystemUsage systemUsage = brokerService.getSystemUsage();
				systemUsage.getMemoryUsage().setLimit(MEMORY_STORE_USAGE_LIMIT);
				systemUsage.getTempUsage().setLimit(TEMP_STORE_USAGE_LIMIT);
			}

			// configure per-destination limits
			if(ENABLE_PER_DESTINATION_MEMORY_LIMIT)
			{

				LOGGER.info("using per-destination memory limit: " + sizeFormat.format(PER_DESTINATION_MEMORY_LIMIT));

				final PolicyEntry policy = new PolicyEntry();
				policy.setMemoryLimit(PER_DESTINATION_MEMORY_LIMIT);

				final PolicyMap policyMap = new PolicyMap();
				// As the default entry with no more specific entries in the map, this policy
				// applies the same limit to every destination.
				policyMap.setDefaultEntry(policy);

				brokerService.setDestinationPolicy(policyMap);

			}
		}


		{
			// Handed to the broker in list order: the two message-property plugins first, then
			// simple authentication, then authorization.
			final List<BrokerPlugin> plugins = new ArrayList<>();

			// first plugin: adds a connection ID property to messages (from the connection of the sender)
			plugins.add(new ConnectionIdPropertyBrokerPlugin());

			// second plugin: adds a message size property to messages
			plugins.add(new MessageSizePropertyBrokerPlugin());

			// security plugins
			if (ENABLE_BROKER_SECURITY)
			{
				// simple authentication (username / password)
				final SimpleAuthenticationPlugin simpleAuthPlugin = new SimpleAuthenticationPlugin();
				// Two users: the server account with its per-run random password in group servers,
				// and a client account in group clients.
				simpleAuthPlugin.setUsers(ClientGatewayBrokerSecurity.getAuthenticationUsers());
				plugins.add(simpleAuthPlugin);

				// authorization plugin
				try
				{
					final AuthorizationPlugin authPlugin = new AuthorizationPlugin(ClientGatewayBrokerSecurity.getActivemqAuthorizationMap());
					plugins.add(authPlugin);
				}
				catch (final Exception e)
				{
					// Wrapped with a message naming the plugin, so a broken authorization map
					// aborts construction of the whole broker.
					throw new Exception("failed to initialize activemq authorization plugin", e);
				}
			}

			brokerService.setPlugins(plugins.toArray(new BrokerPlugin[plugins.size()]));
		}


		// configure broker's ssl (for connections to network/tcp)
		{
			SslContext sslContext = null;

			try
			{
				sslContext = getSslContext();
			}
			catch (final Exception e)
			{
				LOGGER.error("failed to initialize ssl; ssl connector will not be configured", e);
			}

			// add connectors to broker
			if (sslContext != null)
			{
				brokerService.setSslContext(sslContext);

				try
				{
					brokerService.addConnector(SSL_CONNECTOR_URL);
				}
				catch (final Exception e)
				{
					// A BindException anywhere in the cause chain means the port is taken; the
					// status then names both the port and the property that sets it, so the port
					// can be changed.
					if (ExceptionUtils.containsNestedException(e, BindException.class))
					{
						ServerStatusService.setPortInUseErrorStatus(SSL_CONNECTOR_PORT, CLIENT_GATEWAY_PORT_PROPERTY);
					}
					else
					{
						ServerStatusService.setErrorStatus();
					}

					// Rethrown after the status is recorded, so the constructor fails and no
					// broker object is returned.
					throw e;
				}
			}
		}
	}

	public void start() throws Exception
	{
		brokerService.start();
		// Blocks until the broker reports started, so connections from getConnectionFactory() can
		// be opened as soon as this returns.
		brokerService.waitUntilStarted();
	}

	public void shutdown() throws Exception
	{
		brokerService.stop();
		// Blocks until the broker has fully stopped before returning.
		brokerService.waitUntilStopped();
	}

	public ConnectionFactory getConnectionFactory()
	{
		// Each call builds a new factory with the server account, whose password is the same value
		// registered with the authentication plugin, so in-JVM connections log in as group
		// servers.
		return new ActiveMQConnectionFactory(ClientGatewayBrokerSecurity.getServerUsername(), ClientGatewayBrokerSecurity.getServerPassword(), String.format(BROKER_VM_CONNECTION_URL_PATTERN, BROKER_NAME));
	}

	private static SslContext getSslContext() throws Exception
	{
		// The keystore lives in the application data directory and is reused on later runs once
		// created.
		final File keyStoreFile = FileUtils.getFileForPath(FileManagement.getAppDataDir(), SSL_KEYSTORE_FILENAME);
		final char[] password = new char[] { 'C', 'H', 'A', 'N', 'G', 'E', '_', 'M', 'E' };

		// Must run before the stream is opened, since on the first run the file does not exist
		// yet.
		ensureKeyStore(keyStoreFile, password);

		return ActivemqUtils.getKeyStoreSslContext(new FileInputStream(keyStoreFile), password);
	}

	/**
	 * Checks an existing file only for type and access rights, not for its contents; if the file
	 * is absent, creates a JKS keystore holding one generated key pair and writes it to the path.
	 */
	private static void ensureKeyStore(final File keyStoreFile, final char[] keyStorePassword) throws KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException
	{
		if (keyStoreFile == null)
		{
			throw new IllegalArgumentException("keyStoreFile is null");
		}

		if (keyStorePassword == null)
		{
			throw new IllegalArgumentException("keyStorePassword is null");
		}

		if (keyStoreFile.exists())
		{
			// A directory, or a file lacking read or write access, is rejected rather than
			// overwritten.
			if ((!keyStoreFile.isFile()) || (!keyStoreFile.canRead()) || (!keyStoreFile.canWrite()))
			{
				throw new IOException("keyStoreFile is not a readable/writable file");
			}
		}
		else
		{
			LOGGER.info("creating new ssl certificate for client gateway");

			// create the key store
			final KeyStore keyStore = KeyStore.getInstance("JKS");
			// Loading from a null stream initialises an empty keystore, which the KeyStore API
			// requires before entries can be added.
			keyStore.load(null, keyStorePassword);

			// add key pair (with new certificate) to key store
			final String alias = "gateway";
			final int validityDays = 36500; // c. 100 years
			// The generated certificate is never renewed by this code while the keystore file
			// exists.
			LaKeyStoreUtils.genKeyPair(keyStore, alias, keyStorePassword, validityDays);

			// save key store
			KeyStoreUtils.writeKeyStore(keyStore, keyStoreFile, keyStorePassword);
		}
	}

	/**
	 * Returns the first tier whose threshold the -Xmx value meets, scanning from the largest.
	 * Example: an Xmx of 32 GB fails 64 GB and meets 31 GB, giving 910 MB global and 300 MB per
	 * destination. An Xmx below 16 GB, or one that cannot be parsed, falls back to the 16 GB tier
	 * (610 MB and 200 MB).
	 */
	private static MemoryLimitConfig resolveDefaultMemoryLimitConfig()
	{
		try
		{
			// attempt to parse Xmx value
			final long maxHeapSizeBytes = RuntimeArgumentsUtils.getXmxValueInBytes();

			// The list must stay sorted by descending threshold, or a smaller tier could match
			// first for a large heap.
			for (final MemoryLimitConfig memoryLimitConfig : MEMORY_LIMIT_CONFIGS)
			{
				if (maxHeapSizeBytes >= memoryLimitConfig.getHeapSizeThresholdBytes())
				{
					return memoryLimitConfig;
				}
			}
		}
		catch (final Exception e)
		{
			LOGGER.warn("failed to parse max heap size!", e);

			// fall through to default behaviour...
		}

		// fall back to the smallest memory limit config
		return MEMORY_LIMIT_CONFIGS.get(MEMORY_LIMIT_CONFIGS.size() - 1);
	}

	/**
	 * One heap tier: the minimum max-heap size in bytes, plus the global and per-destination
	 * limits in MB that apply at or above it.
	 */
	@Immutable
	private static class MemoryLimitConfig
	{
		private final long heapSizeThresholdBytes;
		private final int memoryStoreUsageLimitMb;
		private final int perDestinationMemoryLimitMb;

		public MemoryLimitConfig(final long heapSizeThresholdBytes, final int memoryStoreUsageLimitMb, final int perDestinationMemoryLimitMb)
		{
			this.heapSizeThresholdBytes = heapSizeThresholdBytes;
			this.memoryStoreUsageLimitMb = memoryStoreUsageLimitMb;
			this.perDestinationMemoryLimitMb = perDestinationMemoryLimitMb;
		}

		public long getHeapSizeThresholdBytes()
		{
			return heapSizeThresholdBytes;
		}

		public int getMemoryStoreUsageLimitMb()
		{
			return memoryStoreUsageLimitMb;
		}

		public int getPerDestinationMemoryLimitMb()
		{
			return perDestinationMemoryLimitMb;
		}
	}
}
