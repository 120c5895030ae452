/*
 * Parses the client's command-line flags into an immutable options object using Apache Commons
 * CLI. A static Options table, built once by createOptions, defines every flag. parseOptions runs
 * a BasicParser over that table, derives the EDT liveness timeout and wraps CLI errors in the
 * project's ParseException. getDefaultOptions returns a shared instance with every flag off, for
 * use before parsing. printUsage renders the same table as help text.
 */
package com.melritix.lanet.client.main;

import com.melritix.commons.ex.ParseException;
import com.melritix.commons.io.FileUtils;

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
public final class LiveActionOptionsImpl implements LiveActionOptions
{
  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * This path is relative, so getDataDir resolves it against the work or home directory.
   */
  private static final File DEFAULT_DATA_DIR = new File("data");

  private static final String TEST_OPTION = "test";

  private static final String DEBUG_EDT_VIOLATION_OPTION = "debugedtviolation";
  private static final String DEBUG_EDT_LIVENESS_OPTION = "debugedtliveness";
  /**
   * Commons CLI matches option names case-sensitively, so mixed-case names such as this one must
   * be typed exactly.
   */
  private static final String DEBUG_SERVER_MESSAGES_OPTION = "DebugServerMessages";

  /**
   * Used when -debugedtliveness is given without a value. The startup code logs this value as
   * milliseconds.
   */
  private static final long DEFAULT_MAX_EVENT_TIME = 100;

  private static final String DATA_DIR_RELATIVE_TO_HOME_OPTION = "DataDirRelativeToHome";
  private static final String DATA_DIR_OPTION = "DataDir";

  private static final String SERVER_ADDRESS = "ServerAddress";
  private static final String SERVER_PORT = "ServerPort";

  /**
   * parseOptions and printUsage share this table, so the help text always matches what is parsed.
   */
  private static final Options OPTIONS = createOptions();

  /**
   * No arguments and every flag off, with maxEventTime 0 unused because liveness is off. The null
   * data directory makes getDataDir fall back to "data" under the work directory, and the server
   * address and port are null.
   */
  private static final LiveActionOptionsImpl DEFAULT_OPTIONS = new LiveActionOptionsImpl(new String[0], false, false, false, 0L, false, null, false, null, null);

  private final String[] args;
  private final boolean test;

  private final boolean debugEdtViolation;
  private final boolean debugEdtLiveness;
  private final Long maxEventTime;
  private final boolean debugServerMessages;

  private final File dataDir;
  private final boolean dataUnderHomeDir;
  
  private final String serverAddress;
  private final String serverPort;


  public static LiveActionOptionsImpl getDefaultOptions()
  {
    return DEFAULT_OPTIONS;
  }

  /**
   * Examples: "-debugedtliveness 250" gives liveness on with 250; "-debugedtliveness" alone gives
   * 100. "-debugedtliveness abc" logs a warning and leaves liveness off with a null time. An
   * unknown option raises the CLI ParseException, which is rethrown wrapped.
   */
  public static LiveActionOptionsImpl parseOptions(String... args) throws ParseException
  {
    try
    {
      final CommandLine command = createParser().parse(OPTIONS, args);

      final boolean test = command.hasOption(TEST_OPTION);

      final boolean debugEdtViolation = command.hasOption(DEBUG_EDT_VIOLATION_OPTION);
      final boolean debugEdtLiveness = command.hasOption(DEBUG_EDT_LIVENESS_OPTION);
      final String maxEventTimeString = command.getOptionValue(DEBUG_EDT_LIVENESS_OPTION);
      final boolean debugServerMessages = command.hasOption(DEBUG_SERVER_MESSAGES_OPTION);
      final String dataDirString = command.getOptionValue(DATA_DIR_OPTION);
      final boolean dataUnderHomeDir = command.hasOption(DATA_DIR_RELATIVE_TO_HOME_OPTION);
      final String serverAddress = command.getOptionValue(SERVER_ADDRESS);
      final String serverPort = command.getOptionValue(SERVER_PORT);

      // Arguments that are not options are kept for getArgs.
      final String[] remainingArgs = command.getArgs();

      Long maxEventTime = null;
      if(debugEdtLiveness)
      {
        if(maxEventTimeString == null)
        {
          maxEventTime = DEFAULT_MAX_EVENT_TIME;
        }
        else
        {
          try
          {
            maxEventTime = Long.parseLong(maxEventTimeString);
          }
          catch(NumberFormatException nfe)
          {
            LOGGER.warn("Illegal debugedtliveness value; debugedtliveness will be disabled");
          }
        }
      }

      final File dataDir = dataDirString != null ? new File(dataDirString) : null;

      // Liveness is reported as on only when a timeout was obtained, so isDebugEdtLivenessMode()
      // being true implies getMaxEventTime() is non-null.
      return new LiveActionOptionsImpl(remainingArgs, test, debugEdtViolation, debugEdtLiveness && maxEventTime != null, maxEventTime, debugServerMessages, dataDir, dataUnderHomeDir, serverAddress, serverPort);
    }
    catch(NumberFormatException nfe)
    {
      throw new ParseException(nfe);
    }
    catch(org.apache.commons.cli.ParseException pe)
    {
      throw new ParseException(pe);
    }
  }

  public static void printUsage(PrintWriter out, String program)
  {
    final HelpFormatter formatter = new HelpFormatter();
    // Wraps the text at 80 columns, with left and description padding of 5 and an empty header and
    // footer.
    formatter.printHelp(out, 80, program, "", OPTIONS, 5, 5, "");
  }

  private LiveActionOptionsImpl(String[] args,
                                boolean test,
                                boolean debugEdtViolation,
                                boolean debugEdtLiveness,
                                Long maxEventTime,
                                boolean debugServerMessages,
                                File dataDir,
                                boolean dataUnderHomeDir,
                                String serverAddress,
                                String serverPort)
  {
    this.args = args;
    this.test = test;
    this.debugEdtViolation = debugEdtViolation;
    this.debugEdtLiveness = debugEdtLiveness;
    this.maxEventTime = maxEventTime;
    this.debugServerMessages = debugServerMessages;
    this.dataDir = dataDir;
    this.dataUnderHomeDir = dataUnderHomeDir;
    this.serverAddress = serverAddress;
    this.serverPort = serverPort;
  }

  /**
   * Returns a copy, so callers cannot alter the stored array.
   */
  public String[] getArgs()
  {
    String[] args = new String[this.args.length];
    System.arraycopy(this.args, 0, args, 0, args.length);
    return args;
  }

  public boolean isTestMode()
  {
    return test;
  }

  public boolean isDebugEdtViolationMode()
  {
    return debugEdtViolation;
  }

  public boolean isDebugEdtLivenessMode()
  {
    return debugEdtLiveness;
  }

  public Long getMaxEventTime()
  {
    return maxEventTime;
  }

  public boolean isDebugServerMessagesMode()
  {
    return debugServerMessages;
  }

  /**
   * Resolved on each call rather than stored, and never null. An absolute path is returned as is.
   * "-DataDir logs -DataDirRelativeToHome" gives the home directory plus "logs". No -DataDir gives
   * the work directory plus "data".
   */
  public File getDataDir()
  {
    File dir = dataDir != null ? dataDir : DEFAULT_DATA_DIR;
    if(!dir.isAbsolute())
    {
      File baseDir = dataUnderHomeDir ? FileUtils.getHomeDir() : FileUtils.getWorkDir();
      dir = new File(baseDir, dir.getPath());
    }

    return dir;
  }

  public String getServerAddress()
  {
    return serverAddress;
  }

  public String getServerPort()
  {
    return serverPort;
  }

  private static Parser createParser()
  {
    return new BasicParser();
  }

  private static Options createOptions()
  {
    final Options options = new Options();

    OptionBuilder.withDescription("enable test mode");
    options.addOption(OptionBuilder.create(TEST_OPTION));

    OptionBuilder.withDescription("enable debug edt violation mode");
    options.addOption(OptionBuilder.create(DEBUG_EDT_VIOLATION_OPTION));

    OptionBuilder.withDescription("enable logging of server message info");
    options.addOption(OptionBuilder.create(DEBUG_SERVER_MESSAGES_OPTION));
    
    OptionBuilder.withDescription("specify the server address");
    OptionBuilder.hasArg();
    OptionBuilder.withArgName("ServerAddress");
    options.addOption(OptionBuilder.create(SERVER_ADDRESS));
    
    OptionBuilder.withDescription("specify the server port");
    OptionBuilder.hasArg();
    OptionBuilder.withArgName("ServerPort");
    options.addOption(OptionBuilder.create(SERVER_PORT));

    OptionBuilder.withDescription("enable debug edt liveness mode");
    // With an optional argument the flag can stand alone, falling back to the default time, or
    // carry a value.
    OptionBuilder.hasOptionalArg();
    OptionBuilder.withArgName("maxeventtime");
    options.addOption(OptionBuilder.create(DEBUG_EDT_LIVENESS_OPTION));

    OptionBuilder.withDescription("specify a data directory for writing working files");
    OptionBuilder.hasArg();
    OptionBuilder.withArgName("directory");
    options.addOption(OptionBuilder.create(DATA_DIR_OPTION));

    // This flag takes no value and only affects relative data directory paths.
    OptionBuilder.withDescription("interpret data directory relative to home directory");
    options.addOption(OptionBuilder.create(DATA_DIR_RELATIVE_TO_HOME_OPTION));

    return options;
  }
}
