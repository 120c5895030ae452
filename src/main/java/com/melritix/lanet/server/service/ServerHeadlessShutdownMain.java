/*
 * Command-line entry that prepares the environment the shutdown client needs and then runs it. It
 * sets the Linux preference root on Linux, parses options, marks the process instance type, and
 * initialises application properties and file management before building ServerHeadlessShutdown,
 * whose constructor reads the management port property. Any exception is logged as fatal and main
 * returns.
 */
package com.melritix.lanet.server.service;

import com.melritix.commons.ex.ParseException;
import com.melritix.commons.io.FileManagementUtils;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.util.OsUtils;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.common.main.LAInstanceType;
import com.melritix.lanet.commons.util.LinuxUtils;
import com.melritix.lanet.server.main.SdfOptions;
import com.melritix.lanet.server.main.SdfOptionsImpl;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The main entry point for invoking shutdown on the Server.
 */
public class ServerHeadlessShutdownMain
{

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Calls shutdown on Server and then exits.
	 */
	public static void main(String[] args)
	{
		try
		{
			// The machine key is read from the system preferences the server keeps it in.
			if (OsUtils.isLinuxOs())
			{
				LinuxUtils.setSystemPreferencesRoot();
			}

			// A parse failure prints usage to standard error and exits with status 1 inside
			// getOptions, so options is not null past this call.
			SdfOptions options = getOptions(args);

			LAInstanceType.setInstance(LAInstanceType.Type.SERVER_HEADLESS_SHUTDOWN);

			// Must come before the ServerHeadlessShutdown constructor, which reads the management
			// port from the ApplicationProperties initialised here.
			initFileManagement(options);

			ServerHeadlessShutdown headlessShutdown = new ServerHeadlessShutdown();
			headlessShutdown.shutdownServer();
		}
		catch (Exception e)
		{
			LOGGER.fatal("failed to invoke shutdown", e);
		}
	}

	private static SdfOptions getOptions(final String[] args)
	{
		SdfOptions options = null;
		try
		{
			options = SdfOptionsImpl.parseOptions(args);
		}
		catch (ParseException pe)
		{
			PrintWriter out = new PrintWriter(System.err);
			SdfOptionsImpl.printUsage(out, "java " + ServerHeadlessShutdownMain.class.getName());
			out.flush();
			System.exit(1);
		}
		return options;
	}

	private static void initFileManagement(final SdfOptions options) throws IOException
	{
		File appDataDir = null;
		ApplicationProperties.initializePropertiesOnServer(options.getConfigDir(), options.getDataDir());
		// When app.datadir is set it wins over the data directory from the options; the shared and
		// config directories come straight from the options and resources from the working
		// directory.
		String dataDirString = ApplicationProperties.getProperty("app.datadir");

		if (dataDirString != null)
		{
			appDataDir = new File(dataDirString);
		}
		else
		{
			appDataDir = options.getDataDir();
		}
		
		File sharedAppDataDir = options.getSharedDataDir();
		File appResourceDir = FileUtils.getWorkDir();
		File configDir = options.getConfigDir();
		FileManagementUtils.initFileManagement(appDataDir, sharedAppDataDir, appResourceDir, configDir);
	}
}
