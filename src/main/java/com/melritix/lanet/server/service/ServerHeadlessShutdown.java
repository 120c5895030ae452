/*
 * Connects to the management services of a server on localhost, asks it to shut down, then ends
 * the JVM. The constructor configures logging and builds the services for the management console
 * port. shutdownServer then tries the connection up to ten times, five seconds apart, before
 * calling the shutdown manager, and exits with status 0 after that call or 1 if no connection was
 * made.
 */
package com.melritix.lanet.server.service;

import com.melritix.commons.io.FileManagement;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.common.main.AppVersionManagerImpl;
import com.melritix.lanet.common.main.LoggingConfigurator;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.server.management.controller.ConnectionController;
import com.melritix.lanet.server.management.service.ManagementServices;
import com.melritix.lanet.server.management.service.ManagementServicesFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This supporting class attempts to connect to the server and invoke shutdown.
 */
class ServerHeadlessShutdown
{
	private static final Logger LOGGER = LogManager.getLogger();

	private final ManagementServices services;

	public ServerHeadlessShutdown() throws Exception
	{
		LoggingConfigurator.forLogDir(SDFLoggerUtil.getLogDir(FileManagement.getAppDataDir())).withAppVersion(new AppVersionManagerImpl().getVersionString()).withBaseFileName("LivenxServerHeadlessShutdown").configure();

		// Falls back to port 7001 when the property is unset.
		int managementPort = ApplicationProperties.getIntProperty("management.console.port", 7001);
		ManagementServicesFactory servicesFactory = new ManagementServicesFactory("localhost", String.valueOf(managementPort));
		services = servicesFactory.createServices();
	}

	public void shutdownServer()
	{
		// Worst case is about 45 seconds of waiting: nine 5000 ms waits between ten attempts, with
		// none after the last.
		int retries = 10, retryDelay = 5000;
		boolean isConnected = tryConnect(retries, retryDelay);
		if (isConnected)
		{
			services.getMcspShutdownManager().shutdownNowOrKill("Shutting down server.");
			LOGGER.info("Invoked remote server shutdown.");
		}
		else
		{
			LOGGER.error("Failed to connect to server.");
		}

		// Exits with status 0 when the shutdown call was made, otherwise with status 1.
		System.exit(isConnected ? 0 : 1);
	}

	private boolean tryConnect(int retries, int retryDelay)
	{
		ConnectionController connectionController = services.getConnectionController();

		int retryCount = 1;
		while (retryCount <= retries)
		{
			LOGGER.info("Attemping connection to LiveNX Server. Attempt #" + retryCount);

			try
			{
				// All four steps must succeed for the attempt to count; an exception from any of
				// them disconnects and retries.
				connectionController.connect();
				services.initServiceProxies();
				services.getMcspServerBackup().initServiceProxy();
				services.getMcspShutdownManager().initServiceProxy();

				LOGGER.info("Connected to LiveNX Server.");

				return true;
			}
			catch (Exception e)
			{
				try
				{
					connectionController.disconnect();
					LOGGER.info("Failed to connect to server on retry #" + retryCount + ".");

					// On the last attempt the loop breaks instead of waiting again.
					if (retries != retryCount)
					{
						LOGGER.info("Retrying in " + retryDelay + " milliseconds");
						// wait needs this object's monitor; it serves as a pause of retryDelay
						// milliseconds before the next attempt.
						synchronized (this)
						{
							wait(retryDelay);
							retryCount++;
						}
					}
					else
					{
						break;
					}
				}
				catch (Exception e1)
				{
					// When disconnect or the wait throws, retryCount is not incremented, so the
					// same attempt number is tried again.
					LOGGER.fatal("Failed to retry connection.", e1);
				}
			}
		}

		return false;
	}
}
