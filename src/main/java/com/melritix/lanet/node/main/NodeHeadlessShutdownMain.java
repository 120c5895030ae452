/*
 * Command-line entry point for a headless node shutdown. It parses the options, marks the instance
 * type and sets up file locations. It then configures logging under the data directory and builds
 * NodeHeadlessShutdown, which sends the command. Any exception during setup is logged as fatal and
 * ends the process with status 1.
 */
package com.melritix.lanet.node.main;

import com.melritix.commons.ex.ParseException;
import com.melritix.commons.io.FileManagement;
import com.melritix.commons.io.FileManagementUtils;
import com.melritix.commons.io.FileUtils;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.common.main.AppVersionManagerImpl;
import com.melritix.lanet.common.main.LAInstanceType;
import com.melritix.lanet.common.main.LoggingConfigurator;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.server.main.SdfOptions;
import com.melritix.lanet.server.main.SdfOptionsImpl;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import org.apache.logging.log4j.LogManager;

/**
 * Main class that sends a shutdown command to the node.
 * 
 */
public class NodeHeadlessShutdownMain {

	public static void main(String[] args) {
		try {
			SdfOptions options = getOptions(args);
			LAInstanceType.setInstance(LAInstanceType.Type.NODE_HEADLESS_SHUTDOWN);
			initFileManagement(options);
			// Logging must follow initFileManagement, since the log directory is taken from
			// FileManagement.getAppDataDir().
			LoggingConfigurator.forLogDir(SDFLoggerUtil.getLogDir(FileManagement.getAppDataDir()))
			.withAppVersion(new AppVersionManagerImpl().getVersionString())
			.withBaseFileName("LivenxNodeHeadlessShutdown")
			.configure();
			new NodeHeadlessShutdown(options);
		} catch(Exception e) {
			LogManager.getLogger().fatal("Failed to setup options", e);
			System.exit(1);
		}
	}
	
	/**
	 * On a parse error this prints usage and exits with status 1 instead of returning null.
	 */
	private static SdfOptions getOptions(String[] args) {
		SdfOptions options = null;
		try {
			options = SdfOptionsImpl.parseOptions(args);
		} catch (ParseException pe) {			
			PrintWriter out = new PrintWriter(System.err);
			SdfOptionsImpl.printUsage(out, "java " + NodeHeadlessShutdownMain.class.getName());
			out.flush();
			System.exit(1);
		}
		return options;
	}
	
	private static void initFileManagement(SdfOptions options) throws IOException {
		File appDataDir = null;
		File sharedAppDataDir = null;
		File appResourceDir = null;
		File configDir = null;
		ApplicationProperties.initializePropertiesOnNode(options.getConfigDir(), options.getDataDir());
		
		// As in the node master, app.datadir from application.properties overrides the data
		// directory given on the command line.
		String dataDirString = ApplicationProperties.getProperty("app.datadir");
		if (dataDirString != null)
		{
			appDataDir = new File(dataDirString);
		}
		else
		{
			appDataDir = options.getDataDir();
		}

		sharedAppDataDir = options.getSharedDataDir();
		// The resource directory is the current working directory, not a command-line option.
		appResourceDir = FileUtils.getWorkDir();
		configDir = options.getConfigDir();

		FileManagementUtils.initFileManagement(appDataDir, sharedAppDataDir, appResourceDir, configDir);
	}
}
