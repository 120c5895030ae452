/*
 * Parses the server's command line with Apache Commons CLI into an immutable set of options, and
 * resolves directory defaults only when the getters are called. parseOptions runs a BasicParser
 * over PARSE_OPTIONS, reads each flag and value, turns number and CLI parse errors into the shared
 * ParseException type, and passes the raw values to the private constructor. The directory fields
 * hold only what was given on the command line; getDataDir and getSharedDataDir fill in defaults
 * and resolve relative paths against the work, home or PUBLIC directory at call time. printUsage
 * prints help from USAGE_OPTIONS, which leaves out the -useStagingSlm option that PARSE_OPTIONS
 * accepts.
 */
package com.melritix.lanet.server.main;

import com.melritix.commons.ex.ParseException;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.util.OsUtils;
import com.melritix.lanet.commons.ova.OvaUtils;

import java.io.File;
import java.io.PrintWriter;

import net.jcip.annotations.Immutable;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.Parser;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Immutable
public final class SdfOptionsImpl implements SdfOptions {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Relative on purpose: getDataDir resolves it against the work directory, or the home
     * directory under -DataDirRelativeToHome.
     */
    private static final File DEFAULT_DATA_DIR = new File("data");
    /**
     * Computed once at class load, so the OVA and Linux checks are not repeated on later calls.
     */
    private static final File DEFAULT_SHARED_DATA_DIR = getDefaultSharedDataDir();
    /**
     * Already anchored at the work directory, and getConfigDir returns it without further
     * resolution.
     */
    private static final File DEFAULT_CONFIG_DIR = new File(FileUtils.getWorkDir(), "config");

    private static final String TEST_OPTION = "test";
    private static final String DEBUG_EDT_LIVENESS_OPTION = "debugedtliveness";
    private static final String NO_SERIAL_VALIDATION = "noSerialValidation";
    private static final String NETFLOW_COLLECTOR_ONLY = "netFlowCollectorOnly";
    private static final String XML_CONFIG_OPTION = "xmlconfig";
    private static final String PORTAL_SERVER_OPTION = "portalServer";
    /**
     * A flag with no argument; it only changes the base used for a relative data directory.
     */
    private static final String DATA_DIR_RELATIVE_TO_HOME_OPTION = "DataDirRelativeToHome";
    private static final String DATA_DIR_OPTION = "DataDir";
    private static final String SHARED_DATA_DIR_OPTION = "SharedDataDir";
    private static final String CONFIG_DIR_OPTION = "ConfigDir";
    private static final String SHARED_DATA_DIR_RELATIVE_TO_PUBLIC_OPTION = "SharedDataDirRelativeToPublic";
    private static final String NODE_ID_OPTION = "NodeId";
    private static final String MASTER_PROCESS_CONTROL_PORT_OPTION = "ProcessControlPort";

    /**
     * Defined only in PARSE_OPTIONS, so the parser accepts it but the help text never lists it.
     */
    private static final String USE_STAGING_SLM = "useStagingSlm";

    /**
     * Used when -debugedtliveness is given with no value.
     */
    private static final long DEFAULT_MAX_EVENT_TIME = 100L;

    /**
     * Both sets are built once at class load; only the parse set includes the -useStagingSlm
     * option.
     */
    private static final Options PARSE_OPTIONS = createOptions(true);
    private static final Options USAGE_OPTIONS = createOptions(false);

    /**
     * Returned by getDefaultOptions: every flag off, and every directory null so the getters fall
     * back to their defaults. usingProductionSlm is true, matching a command line without
     * -useStagingSlm.
     */
    private static final SdfOptionsImpl DEFAULT_SDF_OPTIONS = new SdfOptionsImpl(
            new String[0], /* args */
            false, /* test */
            false, /* debugEdtLiveness */
            0L, /* maxEventTime */
            null, /* dataDir */
            false, /* dataUnderHomeDir */
            null, /* sharedDataDir */
            null, /* sharedDataDirRelativeToPublic */
            null, /* configDir */
            false, /* noSerialValidation */
            false, /* netFlowCollectorOnly */
            false, /* xmlConfig */
            null, /* nodeIdString */
            null, /* processControlPort */
            true /* usingProductionSlm */
    );

    /**
     * The leftover non-option arguments from the parser; getArgs hands out copies of this array.
     */
    private final String[] args;
    private final boolean test;
    private final boolean debugEdtLiveness;
    private final Long maxEventTime;
    private final boolean noSerialValidation;
    private final boolean netFlowCollectorOnly;
    private final File dataDir;
    /**
     * Picks the home directory instead of the work directory as the base for a relative dataDir.
     */
    private final boolean dataUnderHomeDir;
    private final File sharedDataDir;
    /**
     * Consulted before sharedDataDir, but only when relative and the PUBLIC environment variable
     * is set.
     */
    private final File sharedDataDirRelativeToPublic;
    private final File configDir;
    private final boolean xmlConfig;
    private final String nodeIdString;
    private final Integer processControlPort;
    private final boolean usingProductionSlm;

    /**
     * Always the same shared instance, which is possible because the class has no mutable state.
     */
    public static SdfOptionsImpl getDefaultOptions() {
        return DEFAULT_SDF_OPTIONS;
    }

    /**
     * The OVA check comes first, so inside an OVA the Linux path is never chosen; elsewhere a
     * relative "shared" is later resolved against the work directory.
     */
    private static File getDefaultSharedDataDir() {
        if (OvaUtils.isInOva()) {
            return new File("/data/livenx/common");
        } else if (OsUtils.isLinuxOs()) {
            return new File("/var/LiveAction/common");
        } else {
            return new File("shared");
        }
    }

    /**
     * Parses args into a new instance, failing with ParseException on an unknown option, a missing
     * option value or a non-numeric port.
     */
    public static SdfOptionsImpl parseOptions(String... args) throws ParseException {
        try {
            // BasicParser does no token splitting, and a token starting with "-" that no option in
            // PARSE_OPTIONS matches raises the CLI ParseException handled below.
            final CommandLine command = createParser().parse(PARSE_OPTIONS, args);
            final boolean test = command.hasOption(TEST_OPTION);
            final boolean debugEdtLiveness = command.hasOption(DEBUG_EDT_LIVENESS_OPTION);
            // Because this option's argument is optional, the value is null when the flag appears
            // without one.
            final String maxEventTimeString = command.getOptionValue(DEBUG_EDT_LIVENESS_OPTION);
            final boolean noSerialValidation = command.hasOption(NO_SERIAL_VALIDATION);
            final boolean netFlowCollectorOnly = command.hasOption(NETFLOW_COLLECTOR_ONLY);
            final String[] remainingArgs = command.getArgs();
            Long maxEventTime;
            // "-debugedtliveness" gives 100, "-debugedtliveness 250" gives 250, and
            // "-debugedtliveness abc" gives null with a warning, and isDebugEdtLivenessMode
            // then returns false.
            if (debugEdtLiveness) {
                if (maxEventTimeString == null) {
                    maxEventTime = Long.valueOf(DEFAULT_MAX_EVENT_TIME);
                } else {
                    try {
                        maxEventTime = Long.parseLong(maxEventTimeString);
                    } catch (final NumberFormatException nfe) {
                        maxEventTime = null;
                        LOGGER.warn("Illegal " + DEBUG_EDT_LIVENESS_OPTION + " value; " + DEBUG_EDT_LIVENESS_OPTION + " will be disabled");
                    }
                }
            } else {
                maxEventTime = null;
            }

            // Paths are kept as given; defaults and relative resolution are left to the getters.
            final String dataDirString = command.getOptionValue(DATA_DIR_OPTION);
            final boolean dataUnderHomeDir = command.hasOption(DATA_DIR_RELATIVE_TO_HOME_OPTION);
            final String sharedDataDirString = command.getOptionValue(SHARED_DATA_DIR_OPTION);
            final String sharedDataDirRelativeToPublicString = command.getOptionValue(SHARED_DATA_DIR_RELATIVE_TO_PUBLIC_OPTION);
            final File dataDir = (dataDirString != null) ? new File(dataDirString) : null;
            final File sharedDataDir = (sharedDataDirString != null) ? new File(sharedDataDirString) : null;
            final File sharedDataDirRelativeToPublic = (sharedDataDirRelativeToPublicString != null) ? new File(sharedDataDirRelativeToPublicString) : null;
            final String configDirString = command.getOptionValue(CONFIG_DIR_OPTION);
            final File configDir = (configDirString != null) ? new File(configDirString) : null;
            final boolean xmlConfig = command.hasOption(XML_CONFIG_OPTION);
            final String nodeIdString = command.getOptionValue(NODE_ID_OPTION);
            Integer processControlPort = null;
            final String processControlPortString = command.getOptionValue(MASTER_PROCESS_CONTROL_PORT_OPTION);
            // A blank port gives null. Surrounding whitespace is trimmed before parsing, and a
            // non-numeric port is rejected with a ParseException.
            if (processControlPortString != null && !processControlPortString.trim().isEmpty()) {
                processControlPort = Integer.parseInt(processControlPortString.trim());
            }
            // Negated so that the absence of the flag means production.
            final boolean usingProductionSlm = !command.hasOption(USE_STAGING_SLM);
            // Debug mode is stored as on only when a usable max event time exists, so
            // isDebugEdtLivenessMode true always comes with a non-null getMaxEventTime.
            return new SdfOptionsImpl(remainingArgs, test, debugEdtLiveness && maxEventTime != null, maxEventTime, dataDir, dataUnderHomeDir, sharedDataDir,
                    sharedDataDirRelativeToPublic, configDir, noSerialValidation, netFlowCollectorOnly, xmlConfig, nodeIdString, processControlPort, usingProductionSlm);
        } catch (NumberFormatException nfe) {
            // convert the unchecked number format error into a checked ParseException
            throw new ParseException(nfe);
        } catch (org.apache.commons.cli.ParseException pe) {
            // Covers CLI errors such as an unknown option or a -DataDir with no directory after
            // it.
            throw new ParseException(pe);
        }
    }

    /**
     * Prints help at a width of 80 with 5-column left and description padding and an empty header
     * and footer.
     */
    public static void printUsage(PrintWriter out, String program) {
        final HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp(out, 80, program, "", USAGE_OPTIONS, 5, 5, "");
    }

    private SdfOptionsImpl(
            String[] args,
            boolean test,
            boolean debugTdtLivenessMode,
            Long maxEventTime,
            File dataDir,
            boolean dataUnderHomeDir,
            File sharedDataDir,
            File sharedDataDirRelativeToPublic,
            File configDir,
            boolean noSerialValidation,
            boolean netFlowCollectorOnly,
            boolean xmlConfig,
            String nodeIdString,
            Integer processControlPort,
            boolean usingProductionSlm) {
        this.args = args;
        this.test = test;
        this.debugEdtLiveness = debugTdtLivenessMode;
        this.maxEventTime = maxEventTime;
        this.dataDir = dataDir;
        this.dataUnderHomeDir = dataUnderHomeDir;
        this.sharedDataDir = sharedDataDir;
        this.sharedDataDirRelativeToPublic = sharedDataDirRelativeToPublic;
        this.configDir = configDir;
        this.noSerialValidation = noSerialValidation;
        this.netFlowCollectorOnly = netFlowCollectorOnly;
        this.xmlConfig = xmlConfig;
        this.nodeIdString = nodeIdString;
        this.processControlPort = processControlPort;
        this.usingProductionSlm = usingProductionSlm;
    }

    /**
     * Returns a copy, so changes a caller makes to the result never reach this object's array.
     */
    public String[] getArgs() {
        final String[] args = new String[this.args.length];
        System.arraycopy(this.args, 0, args, 0, args.length);
        return args;
    }

    @Override
    public boolean isTestMode() {
        return test;
    }

    @Override
    public boolean isDebugEdtLivenessMode() {
        return debugEdtLiveness;
    }

    @Override
    public Long getMaxEventTime() {
        return maxEventTime;
    }

    @Override
    public boolean isNoSerialValidation() {
        return noSerialValidation;
    }

    @Override
    public boolean isNetFlowCollectorOnly() {
        return netFlowCollectorOnly;
    }

    @Override
    public File getDataDir() {
        // For example, -DataDir logs with -DataDirRelativeToHome gives home/logs, without it
        // work/logs, and with no -DataDir at all work/data. An absolute directory is returned
        // unchanged.
        File dir = (dataDir != null) ? dataDir : DEFAULT_DATA_DIR;
        if (!dir.isAbsolute()) {
            File baseDir = dataUnderHomeDir ? FileUtils.getHomeDir() : FileUtils.getWorkDir();
            dir = new File(baseDir, dir.getPath());
        }
        return dir;
    }

    @Override
    public File getSharedDataDir() {
        // With PUBLIC set to P and -SharedDataDirRelativeToPublic x, the result is P/x. If PUBLIC
        // is unset or the value is absolute, the value is skipped and -SharedDataDir or the
        // default is used.
        if (sharedDataDirRelativeToPublic != null && !sharedDataDirRelativeToPublic.isAbsolute()) {
            String publicDirString = System.getenv("PUBLIC");
            if (publicDirString != null) {
                return new File(publicDirString, sharedDataDirRelativeToPublic.getPath());
            }
        }

        // A relative shared directory, including the non-Linux default "shared", is anchored at
        // the work directory.
        File dir = (sharedDataDir != null) ? sharedDataDir : DEFAULT_SHARED_DATA_DIR;
        if (!dir.isAbsolute()) {
            File baseDir = FileUtils.getWorkDir();
            dir = new File(baseDir, dir.getPath());
        }
        return dir;
    }

    @Override
    public File getConfigDir() {
        // A relative -ConfigDir value is returned as is, so Java resolves it against the process's
        // current directory, not the work directory.
        return (configDir != null) ? configDir : DEFAULT_CONFIG_DIR;
    }

    @Override
    public boolean isXmlConfigMode() {
        return xmlConfig;
    }

    @Override
    public String getNodeIdString() {
        return nodeIdString;
    }

    private static Parser createParser() {
        // A new parser is created on each call, so parseOptions keeps no parser state between
        // calls.
        return new BasicParser();
    }

    @Override
    public Integer getProcessControlPort() {
        return processControlPort;
    }

    @Override
    public boolean isUsingProductionSlm() {
        return usingProductionSlm;
    }

    /**
     * Builds a fresh Options set; includeSensitiveOptions adds -useStagingSlm, which only the
     * parse set includes.
     */
    private static Options createOptions(boolean includeSensitiveOptions) {
        final Options options = new Options();

        // OptionBuilder keeps its settings in static state that each create call uses up and
        // resets, so the settings for each option must come just before its create, and two
        // threads building options at once would mix them.
        OptionBuilder.withDescription("enable test mode");
        options.addOption(OptionBuilder.create(TEST_OPTION));

        OptionBuilder.withDescription("enable debug edt liveness mode");
        // The value may be left out, giving the null case handled in parseOptions.
        OptionBuilder.hasOptionalArg();
        OptionBuilder.withArgName("maxeventtime");
        options.addOption(OptionBuilder.create(DEBUG_EDT_LIVENESS_OPTION));

        OptionBuilder.withDescription("Allows the device to be added multiple times");
        options.addOption(OptionBuilder.create(NO_SERIAL_VALIDATION));

        OptionBuilder.withDescription("Forces NetFlow MIB supported devices to use the collector mode");
        options.addOption(OptionBuilder.create(NETFLOW_COLLECTOR_ONLY));

        OptionBuilder.withDescription("specify a data directory for writing working files");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("directory");
        options.addOption(OptionBuilder.create(DATA_DIR_OPTION));

        OptionBuilder.withDescription("interpret data directory relative to home directory");
        options.addOption(OptionBuilder.create(DATA_DIR_RELATIVE_TO_HOME_OPTION));

        OptionBuilder.withDescription("specify a data directory for writing working files common to all users");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("directory");
        options.addOption(OptionBuilder.create(SHARED_DATA_DIR_OPTION));

        OptionBuilder.withDescription("specify a data directory relative to the public directory, for writing working files common to all users; this parameter is ignored if the public directory does not exist");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("directory");
        options.addOption(OptionBuilder.create(SHARED_DATA_DIR_RELATIVE_TO_PUBLIC_OPTION));

        OptionBuilder.withDescription("specify a directory for reading/writing config files");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("directory");
        options.addOption(OptionBuilder.create(CONFIG_DIR_OPTION));

        OptionBuilder.withDescription("enable xml config file mode");
        options.addOption(OptionBuilder.create(XML_CONFIG_OPTION));

        OptionBuilder.withDescription("enable portal server");
        options.addOption(OptionBuilder.create(PORTAL_SERVER_OPTION));

        OptionBuilder.withDescription("specify remote node id");
        OptionBuilder.hasArg();
        options.addOption(OptionBuilder.create(NODE_ID_OPTION));

        OptionBuilder.withDescription("master process control port");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("ProcessControlPort");
        options.addOption(OptionBuilder.create(MASTER_PROCESS_CONTROL_PORT_OPTION));

        if (includeSensitiveOptions) {
            // Sets the required flag explicitly so -useStagingSlm stays optional; the option takes
            // no value.
            OptionBuilder.isRequired(false);
            options.addOption(OptionBuilder.create(USE_STAGING_SLM));
        }

        return options;
    }
}
