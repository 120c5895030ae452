/*
 * Starts the desktop client. It first resets the default time zone, checks the JDK and parses the
 * command line into the shared OPTIONS field. It then configures login logging, sets system
 * properties, prunes heap dumps and installs the Swing look and feel on the EDT. After that it
 * resolves the data directory, turns on the optional EDT debugging and monitors, and passes the
 * options, data directory and version manager to Client.start. parseOptions must run before
 * anything reads OPTIONS, because until then the field holds the defaults and logging is placed
 * under OPTIONS.getDataDir(). A failed JDK check, option parse or data-directory setup ends the
 * process with exit code 1.
 */
package com.melritix.lanet.client.main;

import com.jidesoft.plaf.LookAndFeelFactory;
import com.jidesoft.plaf.office2003.Office2003Painter;
import com.jidesoft.utils.SystemInfo;
import com.jidesoft.wizard.WizardStyle;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.commons.debug.DetectEdtStarvationEventQueue;
import com.melritix.commons.debug.DetectEdtViolationRepaintManager;
import com.melritix.commons.debug.LogOnShutdownHook;
import com.melritix.commons.debug.LogSystemExitSecurityManager;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.io.FileManagement;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.ui.JideLicense;
import com.melritix.commons.util.SystemStatsLogger;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.common.main.AppVersionManager;
import com.melritix.lanet.common.main.AppVersionManagerImpl;
import com.melritix.lanet.common.main.LAInstanceType;
import com.melritix.lanet.common.main.LoggingConfigurator;
import com.melritix.lanet.commons.core.HeapDumpUtils;
import com.melritix.lanet.commons.core.main.HeapDumpCleanup;
import com.melritix.lanet.commons.debug.ThreadMonitor;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.server.log.LoggingUtils;

import java.awt.SplashScreen;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.TimeZone;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import net.miginfocom.layout.PlatformDefaults;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LiveActionClientMain
{
  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Starts as the shared default options, so it is never null. Their data directory resolves to
   * "data" under the work directory. parseOptions replaces this value once the arguments are
   * parsed.
   */
  private static LiveActionOptions OPTIONS = LiveActionOptionsImpl.getDefaultOptions();

  /**
   * Passed to HeapDumpCleanup.cleanUp as the number of heap dumps to keep.
   */
  private static final int KEEP_MAX_HEAP_DUMPS = 1;

  public static void main(String... args) throws Exception
  {
    // Passing null clears the cached default, so the next TimeZone.getDefault() derives it again
    // from the user.timezone property or the host.
    TimeZone.setDefault(null);

    checkJavaVersion();

    parseOptions(args);

    LAInstanceType.setInstance(LAInstanceType.Type.CLIENT);

    final AppVersionManager versionManager = new AppVersionManagerImpl();
    String version = versionManager.getVersionString();
    // The login log directory is derived from the parsed data directory, so this call must follow
    // parseOptions.
    LoggingConfigurator.forLogDir(SDFLoggerUtil.getLoginLogDir(OPTIONS.getDataDir()))
                       .withAppVersion(version)
                       .withBaseFileName("LivenxClientLogin")
                       .configure();

    LOGGER.info("START ***********************************************************");
    LogOnShutdownHook.register();
    System.setSecurityManager(new LogSystemExitSecurityManager());

    LoggingUtils.logLiveNxVersion(LOGGER);
    LoggingUtils.logJavaVersionInformation(LOGGER);
    LoggingUtils.logHeapSize(LOGGER);

    setSystemProperties();
    cleanUpHeapDumps();
    setupUi();

    // initSharedDataDir exits the process on failure, so the value here is a usable directory. It
    // serves as both the shared and the per-application data directory.
    final File sharedDataDir = initSharedDataDir();
    FileManagement.setSharedAppDataDir(sharedDataDir);
    FileManagement.setAppDataDir(sharedDataDir);

    initDebugEdt();

    ThreadMonitor.start();

    SystemStatsLogger.startLogging(300);

    final Client client = new Client();

    // getSplashScreen returns null when the launch showed no splash. The splash is closed only
    // after all setup has finished, just before the client takes over.
    final SplashScreen splashScreen = SplashScreen.getSplashScreen();
    if(splashScreen != null)
    {
      splashScreen.close();
    }

    client.start(OPTIONS, sharedDataDir, versionManager);
  }

  /**
   * On a command-line parse error this prints usage to stderr and exits with 1. On success it also
   * initializes ApplicationProperties from the work directory's "config" folder and the parsed
   * data directory, which initSharedDataDir later reads.
   */
  private static void parseOptions(String[] args)
  {
    try
    {
      OPTIONS = LiveActionOptionsImpl.parseOptions(args);
      ApplicationProperties.initialize(new File(FileUtils.getWorkDir(), "config"), OPTIONS.getDataDir());
    }
    catch(ParseException pe)
    {
      // The writer buffers its output, so the flush below is what gets the usage text out before
      // System.exit.
      PrintWriter out = new PrintWriter(System.err);
      LiveActionOptionsImpl.printUsage(out, "java " + LiveActionClientMain.class.getName());
      out.flush();
      System.exit(1); // NOSONAR
    }
  }

  private static void checkJavaVersion()
  {
    // Runs before option parsing and logging are set up, so the dialog is the only feedback the
    // user gets.
    if(!SystemInfo.isJdk6Above())
    {
      Toolkit.getDefaultToolkit().beep();
      JOptionPane.showMessageDialog(null, "JDK 1.6 or above is required for this application.", "Live Action", JOptionPane.WARNING_MESSAGE);
      System.exit(1); // NOSONAR
    }
  }

  private static void setSystemProperties()
  {
    // ActiveMQ only deserializes ObjectMessage payloads whose classes fall under the packages in
    // this comma-separated list.
    System.setProperty("org.apache.activemq.SERIALIZABLE_PACKAGES",
        "java,javax.security,javax.mail,com.sun.mail,org.apache.activemq,org.fusesource.hawtbuf,com.thoughtworks.xstream.mapper,org.apache.camel,"
        + "com.melritix,com.google.common.collect,edu.uci.ics.jung.graph.util,org.quartz,org.snmp4j.smi,cisco.params.xml.ns.yang.medianet_performance_monitoring");
  }

  private static void setupUi() throws Exception
  {
    // invokeAndWait blocks the main thread until the look and feel is installed on the EDT, so no
    // UI is built before it is in place. An exception thrown inside surfaces from main as
    // InvocationTargetException.
    SwingUtilities.invokeAndWait(new Runnable()
    {
      @Override
      public void run()
      {
        final Thread currentThread = Thread.currentThread();
        // Later class and resource lookups made on the EDT use the context loader, so a null one
        // is replaced with the system loader.
        if(currentThread.getContextClassLoader() == null)
        {
          LOGGER.warn("The context class loader is not set for the EDT thread. Setting it to the system class loader.");
          currentThread.setContextClassLoader(ClassLoader.getSystemClassLoader());
        }

        JideLicense.install();
        WizardStyle.setStyle(2);
        LookAndFeelFactory.installDefaultLookAndFeelAndExtension();

        PlatformDefaults.setPlatform(PlatformDefaults.WINDOWS_XP);

        // Set from the EDT, but it is the JVM-wide default and applies to every thread without its
        // own handler.
        Thread.setDefaultUncaughtExceptionHandler(new ClientUncaughtExceptionHandler());

        Office2003Painter.setNative(SystemInfo.isWindowsXP());
        // Look-and-feel errors are only logged, so startup continues with whichever look and feel
        // was installed last.
        try
        {
          UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
          if(SystemInfo.isMacOSX())
          {
            // Sets Property of Mac Menu.
            System.setProperty("apple.laf.useScreenMenuBar", "true");
            System.setProperty("com.apple.mrj.application.apple.menu.about.name", "LiveAction");
            // Sets The Look and feel of Mac Menu.
            UIManager.setLookAndFeel("apple.laf.AquaLookAndFeel");
          }
        }
        catch(ClassNotFoundException e)
        {
          LOGGER.error("ClassNotFoundException", e);
        }
        catch(InstantiationException e)
        {
          LOGGER.error("InstantiationException", e);
        }
        catch(IllegalAccessException e)
        {
          LOGGER.error("IllegalAccessException", e);
        }
        catch(UnsupportedLookAndFeelException e)
        {
          LOGGER.error("UnsupportedLookAndFeelException", e);
        }
        // Stored after the last setLookAndFeel, because installing a look and feel replaces the
        // UIManager defaults table.
        UIManager.getDefaults().put("ToolTipManager.enableToolTipMode", "allWindows");
      }
    });
  }

  private static void cleanUpHeapDumps()
  {
    final File dir = HeapDumpUtils.getHeapDumpDirectory();
    // Cleanup is skipped when no heap dump directory is available.
    if(dir != null)
    {
      HeapDumpCleanup.cleanUp(dir, KEEP_MAX_HEAP_DUMPS);
    }
  }

  /**
   * The "app.datadir" application property overrides the command-line or default directory. A
   * missing directory is created along with any parents. The result must be a readable, writable
   * directory. On any failure this logs a fatal error and exits, and the null return only
   * satisfies the compiler.
   */
  private static File initSharedDataDir()
  {
    try
    {
      File dataDir = null;
      final String dataDirString = ApplicationProperties.getProperty("app.datadir");
      if(dataDirString != null)
      {
        dataDir = new File(dataDirString);
      }
      else
      {
        dataDir = OPTIONS.getDataDir();
      }

      // A false result from mkdirs counts as a failure.
      if(!dataDir.exists() && (!dataDir.mkdirs() || !dataDir.exists()))
      {
        throw new IOException(String.format("Failed to create data directory: %s", dataDir));
      }
      if(!dataDir.isDirectory() || !dataDir.canRead() || !dataDir.canWrite())
      {
        throw new IOException(String.format("Data directory is not a readable/writable directory: %s", dataDir));
      }
      LOGGER.info(String.format("Using data directory: %s", dataDir));
      return dataDir;
    }
    catch(IOException ioe)
    {
      LOGGER.fatal("Failed to initialize data dir", ioe);
      LOGGER.info("END ##############################################################");
      System.exit(1); // NOSONAR
      return null;
    }
  }

  private static void initDebugEdt()
  {
    if(OPTIONS.isDebugEdtViolationMode())
    {
      DetectEdtViolationRepaintManager.install(false);
    }

    // an illegal max event time leaves liveness debugging disabled
    if(OPTIONS.isDebugEdtLivenessMode() && OPTIONS.getMaxEventTime() != null)
    {
      // The queue timer is installed before the starvation-detecting queue is pushed.
      SerialExecutors.EDT_EXECUTOR.installQueueTimer();
      final long maxEventTime = OPTIONS.getMaxEventTime().longValue();
      // push makes the new queue dispatch all further AWT events in place of the current system
      // queue.
      Toolkit.getDefaultToolkit().getSystemEventQueue().push(new DetectEdtStarvationEventQueue(maxEventTime, 5, SerialExecutors.EDT_HISTOGRAM));
      LOGGER.info(String.format("Installed new DetectEdtStarvationEventQueue (maxeventtime = %d ms)", maxEventTime));
    }
  }
}
