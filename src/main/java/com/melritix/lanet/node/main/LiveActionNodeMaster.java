/*
 * Starts a node master process once. It splits the command line into master options, slave
 * arguments and bare arguments, and parses the bare arguments. It then loads application
 * properties, prepares the config directory, and sets up file logging in the data directory, or
 * console logging if that directory cannot be read and written. It then hands the slave arguments
 * to a MasterProcessController, which runs LiveActionNodeMain as a slave. The started flag makes
 * repeated start calls no-ops. The static controller lets stop ask that slave to shut down.
 */
package com.melritix.lanet.node.main;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.debug.LogOnShutdownHook;
import com.melritix.commons.debug.LogSystemExitSecurityManager;
import com.melritix.commons.debug.MemoryInfo;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.io.FileManagementUtils;
import com.melritix.commons.text.MetricSystemFormat;
import com.melritix.commons.util.Log4jPattern;
import com.melritix.commons.util.Log4jUtils;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.common.main.AppVersionManager;
import com.melritix.lanet.common.main.AppVersionManagerImpl;
import com.melritix.lanet.common.main.LAInstanceType;
import com.melritix.lanet.common.main.LoggingConfigurator;
import com.melritix.lanet.common.main.controller.MasterOptions;
import com.melritix.lanet.common.main.controller.MasterProcessController;
import com.melritix.lanet.common.main.controller.MasterSlaveCommandUtils;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.server.main.SdfOptions;
import com.melritix.lanet.server.main.SdfOptionsImpl;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LiveActionNodeMaster {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String SLAVE_CLASSNAME = LiveActionNodeMain.class.getName();
	
	static {
    	// The version string is assigned here, above its declaration, which Java allows for a
    	// blank static final assigned in a static initializer.
    	AppVersionManager versionManager = new AppVersionManagerImpl();
    	LIVEACTION_VERSION = versionManager.getVersionString();
	}
	
	private static final String LIVEACTION_VERSION;
	/**
	 * Set on the first start call and never cleared, so this class cannot be started again in the
	 * same JVM.
	 */
	private static volatile boolean started = false;
	/**
	 * Stays null until start reaches its last line, which is how stop tells whether a slave was
	 * launched.
	 */
	private static volatile MasterProcessController controller;
	
	public static void main(String... args) {
		System.err.println("main called");
		start(args);
	}
	
	public static void start(String... args) {
		if(started) {
			LOGGER.info("Ignoring start request since LiveNX has already been started.");
			return;
		}
		started = true;
		System.err.println("LiveActionNodeMaster started at: " + new Date(System.currentTimeMillis()));
		
		// First, extract the "master" options from the standard java command-line options,
		// then split the java pass-through options from the bare arguments
		ImmutablePair<MasterOptions, String[]> masterOptionsArgs = MasterSlaveCommandUtils.extractMasterOptions(args);
		MasterOptions masterOptions = masterOptionsArgs.getFirst();
		String[] slaveArgs = masterOptionsArgs.getSecond();

		List<String> bareArgsList = MasterSlaveCommandUtils.extractJavaPassThroughOptions(slaveArgs).getSecond();
		// Bare arguments are the slave arguments minus Java pass-through options; only they are
		// parsed as SdfOptions here.
		String[] bareArgs = bareArgsList.toArray(new String[bareArgsList.size()]);

		System.err.println("bareArgsList: " + bareArgsList);
		// parse options
		SdfOptions options = null;
		try {
			options = SdfOptionsImpl.parseOptions(bareArgs);
		} catch (ParseException pe) {			
			PrintWriter out = new PrintWriter(System.err);
			SdfOptionsImpl.printUsage(out, "java " + LiveActionNodeMaster.class.getName());
			out.flush();
			// System.exit does not return, so options is non-null below.
			System.exit(1);
		}
		
		try {
			ApplicationProperties.initializePropertiesOnNode(options.getConfigDir(), options.getDataDir());
		} catch (IOException e) {
			LOGGER.error("Error updating application.properties file in data.dir.", e);
			System.exit(1);
		}

		LAInstanceType.setInstance(LAInstanceType.Type.NODE_MASTER);

		File appDataDir = null;

		// A data directory set in application.properties overrides the one from the command line.
		String dataDirString = ApplicationProperties.getProperty("app.datadir");
		if (dataDirString != null)
			appDataDir = new File(dataDirString);
		else
			appDataDir = options.getDataDir();

		File configDir = options.getConfigDir();

		// A failure to set up the config directory is only printed; startup goes on.
		try {
			FileManagementUtils.initConfigDir(configDir);
		} catch (Exception e) {
			System.err.println("unable to initialize config dir: " + configDir);
			e.printStackTrace();
		}

		if (FileManagementUtils.checkDirReadWrite(appDataDir)) {
			System.err.println("attempting to configure logging in " + appDataDir);

			LoggingConfigurator.forLogDir(SDFLoggerUtil.getLogDir(appDataDir))
					.withAppVersion(LIVEACTION_VERSION)
					.withBaseFileName("LivenxNodeMaster")
					.configure();
			LOGGER.info("START ***********************************************************");
		} else {
			// Falls back to INFO-level console logging, so the log lines below still appear on the
			// console.
			System.err.println("Unable to set up logging in " + appDataDir.getAbsolutePath());
			Log4jUtils.configureConsoleAppender(org.apache.logging.log4j.Level.INFO, Log4jPattern.FULL);

		}
		LogOnShutdownHook.register();
		System.setSecurityManager(new LogSystemExitSecurityManager());

		LOGGER.info("Max heap size: " + new MetricSystemFormat("b", true).format(MemoryInfo.MAX_HEAP_SIZE));

		// Start the actual slave
		logSlaveArgs(slaveArgs);
		// The full slaveArgs are passed here, pass-through options included, not the parsed
		// bareArgs.
		controller = new MasterProcessController(getConfig(), SLAVE_CLASSNAME, slaveArgs, masterOptions.isPipeStreams());
	}
	
	private static void logSlaveArgs(String[] slaveArgs) {
		if (slaveArgs != null) {
			LOGGER.info("PASSING SLAVE ARGS:");
			for (String s : slaveArgs) {
				LOGGER.info("[ARG/VALUE]: " + s);
			}
		}
	}
	
	public static void stop(String... args) {
		LOGGER.info("stop requested");
		// Reads the volatile field once, so the null check and the call use the same instance.
		MasterProcessController controller = LiveActionNodeMaster.controller;
		if(controller != null) {
			LOGGER.info("requesting slave shutdown");
			controller.requestShutdown();
		} else {
			// No slave was started, so the process exits directly with status 0.
			LOGGER.info("END ##############################################################");			
			System.exit(0);
		}
	}
	
	private static Config getConfig() {
		Config config = ConfigFactory.defaultReference();
		boolean setDebug = false;

		// Enable akka debug logging when the root level is INFO or below
		if (LogManager.getRootLogger().getLevel().isLessSpecificThan(org.apache.logging.log4j.Level.INFO)) {
			LOGGER.debug("Configuring debug logging for akka actors.");
			setDebug = true;
		}

		String loggerConfigString = "";
		loggerConfigString += "akka {\n";
		loggerConfigString += "  loggers = [\"akka.event.slf4j.Slf4jLogger\"]\n";
		if (setDebug)
			loggerConfigString += "  loglevel = \"DEBUG\"\n";

		loggerConfigString += "}";

		Config loggerConfig = ConfigFactory.parseString(loggerConfigString);
			
		// Keys from the built string take precedence; every other key comes from the default
		// reference config.
		config = loggerConfig.withFallback(config);

		return config;
	}
}
