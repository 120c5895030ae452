/*
 * Runs a desktop Swing tool that opens the flow store under the application data directory and
 * lets a user purge data older than a chosen age, showing the stored and purgeable sizes and how
 * much space the last purge freed. main parses options, sets up properties, file management and
 * logging, then builds the window on the event dispatch thread. It finishes by calling initOnEdt
 * before refreshOnEdt, because refresh reads the flowStore field that init creates. The Hold File
 * and Release Files buttons open and close input streams on files in the store directory, so a
 * purge can run while some files are held open. Closing the window closes the store and exits.
 */
package com.melritix.lanet.server.core.tech.flow.store.util;

import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.io.FileManagement;
import com.melritix.commons.io.FileManagementUtils;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.text.MetricSystemFormat;
import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.Renderers;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.ui.util.ExpandableDetailsDialog;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.common.main.LoggingConfigurator;
import com.melritix.lanet.commons.core.advisory.Severity;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.service.FileLocationsImpl;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreImpl;
import com.melritix.lanet.server.main.SdfOptions;
import com.melritix.lanet.server.main.SdfOptionsImpl;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlowStorePurgeTester {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Set in main before any Swing work is queued; init refuses to run while it is still null.
   */
  private static FileLocations fileLocations;

  /**
   * Also the starting directory of the Hold File chooser, so that chooser starts in its default
   * directory until init has run.
   */
  private static File flowStoreDir;
  private static FlowStore flowStore;

  private static JFrame mainFrame;
  private static JLabel spaceUsedLabel;
  private static JLabel spacePurgeableLabel;
  private static JLabel lastActualSpaceFreedLabel;

  private static JComboBox<Long> purgeCombo;
  private static JButton purgeButton;
  private static JButton holdFileButton;

  /**
   * Streams kept open by holdFile until releaseFiles closes them.
   */
  private static final List<FileInputStream> openFiles = new ArrayList<>();

  private static final Format dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);

  /**
   * Vector because the JComboBox constructor used below takes a Vector as its item list.
   */
  private static final Vector<Long> PURGE_AGES = new Vector<>();

  static {
    // Fills the combo with ages of 1 to 100 days in milliseconds. Starting from the long 1000L
    // keeps the product in long arithmetic: 100 days is 8,640,000,000 ms, which would overflow an
    // int.
    for (int i = 1; i <= 100; i++) {
      PURGE_AGES.add(86400 * 1000L * i);
    }
  }

  private static Format timeIntervalFormat = new TimeIntervalFormat();
  private static final ListCellRenderer timeRenderer = Renderers.getListCellRenderer(timeIntervalFormat);
  private static final MetricSystemFormat bytesFormat = new MetricSystemFormat("b", false);

  static {
    bytesFormat.setMaximumFractionDigits(1);
  }

  public static void main(String... args) throws Exception {
    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

    SdfOptions options = null;

    try {
      options = SdfOptionsImpl.parseOptions(args);
      // Must run before the app.datadir lookup below, which reads from ApplicationProperties.
      ApplicationProperties.initialize(options.getConfigDir(), options.getDataDir());
    } catch (ParseException pe) {
      PrintWriter out = new PrintWriter(System.err);
      SdfOptionsImpl.printUsage(out, "java " + FlowStorePurgeTester.class.getName());
      out.flush();
      // Only a ParseException leads here, so options is non-null in the code below.
      System.exit(1);
    }

    // the app.datadir property takes precedence over the data dir option
    File appDataDir = null;
    String dataDirString = ApplicationProperties.getProperty("app.datadir");
    if (dataDirString != null) {
      appDataDir = new File(dataDirString);
    } else {
      appDataDir = options.getDataDir();
    }

    File sharedAppDataDir = options.getSharedDataDir();
    File appResourceDir = FileUtils.getWorkDir();
    File configDir = options.getConfigDir();
    // FileLocationsImpl is built from the FileManagement getters, so file management has to be set
    // up first.
    FileManagementUtils.initFileManagement(appDataDir, sharedAppDataDir, appResourceDir, configDir);
    fileLocations = new FileLocationsImpl(FileManagement.getAppDataDir(), FileManagement.getSharedAppDataDir(),
        FileManagement.getAppResourceDir());
    LoggingConfigurator
      .forLogDir(SDFLoggerUtil.getLogDir(appDataDir))
        .withBaseFileName("FlowStorePurgeTester")
          .configure();

    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        mainFrame = new JFrame("FlowStorePurgeTester");
        // The window does not close on its own; windowClosing calls shutdown, which closes the
        // store and then exits.
        mainFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        mainFrame.setIconImage(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_48x48.png").getImage());

        JPanel panel = new JPanel(new MigLayout("fill", "", ""));
        mainFrame.setContentPane(panel);

        spaceUsedLabel = new JLabel();
        spacePurgeableLabel = new JLabel();
        lastActualSpaceFreedLabel = new JLabel();

        purgeCombo = new JComboBox<>(PURGE_AGES);
        purgeCombo.setRenderer(new DefaultListCellRenderer() {
          @Override
          public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            Component component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (component instanceof JLabel && value instanceof Long) {
              Long interval = (Long)value;
              // Shows the interval followed by the cutoff date it stands for. The date is now
              // minus the interval, and it is worked out again each time a cell is drawn. For
              // example, the 2-day entry shows the date and time 172,800,000 ms before the moment
              // of rendering.
              String text = String.format("%s (%s)", timeIntervalFormat.format(interval), dateFormat.format(System.currentTimeMillis() - interval));
              ((JLabel)component).setText(text);
            }
            return component;
          }
        });

        panel.add(new JLabel("Status"), "gaptop unrelated, wrap");
        panel.add(new JLabel("Space used:"), "gapleft indent");
        panel.add(spaceUsedLabel, "wrap");
        panel.add(new JLabel("Space purgeable:"), "gapleft indent");
        panel.add(spacePurgeableLabel, "wrap");

        panel.add(new JLabel("Last Purge"), "gaptop unrelated, wrap");
        panel.add(new JLabel("Actual space freed:"), "gapleft indent");
        panel.add(lastActualSpaceFreedLabel, "wrap");

        panel.add(new JLabel("Next Purge:"), "gaptop unrelated, wrap");
        panel.add(new JLabel("Purge data older than:"), "gapleft indent");
        panel.add(purgeCombo, "wrap");

        ActionBean refreshAction = new ActionBean().setName("Refresh").setActionListener(new ActionListener() {
          @Override public void actionPerformed(ActionEvent e) {
            refreshOnEdt();
          }
        });

        JButton refreshButton = new JButton(refreshAction);
        panel.add(refreshButton, "gaptop unrelated, span, center, split");

        ActionBean purgeAction = new ActionBean().setName("Purge").setActionListener(new ActionListener() {
          @Override public void actionPerformed(ActionEvent e) {
            // The purge is followed by a refresh so that the used and purgeable sizes reflect what
            // was removed.
            purgeOnEdt();
            refreshOnEdt();
          }
        });

        purgeButton = new JButton(purgeAction);
        panel.add(purgeButton, "gaptop unrelated");

        ActionBean holdFileAction = new ActionBean().setName("Hold File").setActionListener(new ActionListener() {
          @Override public void actionPerformed(ActionEvent e) {
            holdFile(mainFrame);
          }
        });

        holdFileButton = new JButton(holdFileAction);
        panel.add(holdFileButton, "gaptop unrelated");

        ActionBean releaseFilesAction = new ActionBean().setName("Release Files").setActionListener(new ActionListener() {
          @Override public void actionPerformed(ActionEvent e) {
            releaseFiles();
          }
        });

        JButton releaseFilesButton = new JButton(releaseFilesAction);
        panel.add(releaseFilesButton, "gaptop unrelated, wrap");

        mainFrame.addWindowListener(new WindowAdapter() {
          @Override
          public void windowClosing(WindowEvent e) {
            shutdown();
          }
        });

        mainFrame.pack();
        UiUtils.centerWindow(mainFrame);
        mainFrame.setVisible(true);

        // Init creates flowStore, and refresh and purge read it, so init must come first.
        initOnEdt();
        refreshOnEdt();
      }
    });
  }

  /**
   * Keeps the chosen file open in openFiles. If opening fails, the error is shown and nothing is
   * added. Cancelling the chooser does nothing.
   */
  private static void holdFile(Component parent) {
    JFileChooser chooser = new JFileChooser(flowStoreDir);
    if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
      File file = chooser.getSelectedFile();
      if (file != null) {
        try {
          openFiles.add(new FileInputStream(file));
        } catch (IOException ioe) {
          showException(ioe);
        }
      }
    }
  }

  private static void releaseFiles() {
    // Copies the list and clears it before closing, so each stream is dropped whether or not its
    // close succeeds. A failing close shows an error and the loop goes on to the next stream.
    List<FileInputStream> files = new ArrayList<>(openFiles);
    openFiles.clear();

    for (FileInputStream file : files) {
      try {
        file.close();
      } catch (Exception e) {
        showException(e);
      }
    }
  }

  private static void initOnEdt() {
    UiUtils.runWithProgressWindow(new Runnable() {
      @Override public void run() {
        init();
      }
    }, mainFrame, "Starting FlowStore...");
  }

  private static void refreshOnEdt() {
    UiUtils.runWithProgressWindow(new Runnable() {
      @Override
      public void run() {
        refresh();
      }
    }, mainFrame, "Loading Partitions...");
  }

  /**
   * Opens the store in a "flowstore" subdirectory of the app data directory. Any failure is logged
   * and shown, and then the process exits with status 1.
   */
  private static void init() {
    if (fileLocations == null) {
      throw new IllegalArgumentException("fileLocations is null");
    }

    try {
      flowStoreDir = new File(fileLocations.getAppDataDir(), "flowstore");
      flowStore = new FlowStoreImpl(flowStoreDir);
    } catch (Exception e) {
      LOGGER.error("", e);
      showException(e);
      System.exit(1);
    }
  }

  /**
   * Reads both sizes on the calling thread and posts only the label updates to the event dispatch
   * thread.
   */
  private static void refresh() {
    try {
      final long totalSize = flowStore.getStoredSize();
      final long purgeableSize = flowStore.getPurgeableStoredSize();
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          spaceUsedLabel.setText(bytesFormat.format(totalSize));
          spacePurgeableLabel.setText(bytesFormat.format(purgeableSize));
        }
      });
    } catch (Exception e) {
      showException(e);
    }
  }

  private static void purgeOnEdt() {
    // The cutoff is measured from the purge start. For example, the 3-day entry gives a
    // purgeBefore of startMillis minus 259,200,000.
    final long purgeAge = (Long)purgeCombo.getSelectedItem();

    final long startMillis = System.currentTimeMillis();
    final long purgeBefore = startMillis - purgeAge;

    try {
      // The stored size is read again after runWithProgressWindow returns; the difference between
      // the two readings is what the label reports as freed.
      final long bytesFreeBefore = flowStore.getStoredSize();

      UiUtils.runWithProgressWindow(new Runnable() {
        @Override
        public void run() {
          try {
            flowStore.purgeBefore(purgeBefore);
          } catch (Exception e) {
            showException(e);
          }
        }
      }, mainFrame, "Purging...");

      final long bytesFreeAfter = flowStore.getStoredSize();
      final long bytesFreed = bytesFreeBefore - bytesFreeAfter;

      lastActualSpaceFreedLabel.setText(bytesFormat.format(bytesFreed));
    } catch (CancellationException ce) {
      LOGGER.info("purge cancelled");
      lastActualSpaceFreedLabel.setText("Cancelled");
    } catch (Exception e) {
      LOGGER.error("", e);
      lastActualSpaceFreedLabel.setText("Failed");
      showException(e);
    } finally {
      // Logged on every path, including cancellation and failure.
      long elapsedMillis = System.currentTimeMillis() - startMillis;
      LOGGER.info(String.format("purge elapsed time: %.3fs", elapsedMillis / 1000.0));
    }
  }

  private static void shutdown() {
    try {
      UiUtils.runWithProgressWindow(new Runnable() {
        @Override
        public void run() {
          try {
            flowStore.close();
          } catch (Exception e) {
            LOGGER.error("", e);
            showException(e);
          }
        }
      }, mainFrame, "Shutting down flowstore...");
    } finally {
      // Exits in finally so the process ends even if the progress-window call throws.
      System.exit(0);
    }
  }

  /**
   * Builds the full stack trace as the expandable detail text and shows it in a modal-style
   * details dialog on the event dispatch thread, using the error severity icon. It can be called
   * from any thread. Any exception from the dialog call is rethrown wrapped in a RuntimeException.
   */
  private static void showException(Exception e)
  {
    LOGGER.warn("error dialog not available");

    final String title = "Error";
    final String message = "An error occurred.";

    StringWriter detailBuffer = new StringWriter();
    PrintWriter detailPrintWriter = new PrintWriter(detailBuffer);
    e.printStackTrace(detailPrintWriter);
    detailPrintWriter.close();
    final String detail = detailBuffer.toString();

    final Icon icon = Severity.getIcon(Severity.ERROR);
    try {
      ThreadUtils.invokeOnEdtUninterruptibly(new Callable<Void>() {
        @Override
        public Void call() throws Exception {
          ExpandableDetailsDialog.showDetailsDlg(mainFrame, title, message, detail, icon);
          return null;
        }
      });
    } catch (Exception e2) {
      // this shouldn't happen
      throw new RuntimeException("unexpected exception", e2);
    }
  }

}
