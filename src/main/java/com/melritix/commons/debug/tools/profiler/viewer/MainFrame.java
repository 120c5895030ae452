/*
 * Builds the profiler viewer's main window: a menu bar, a split pane with thread selection beside
 * a tab set of summary, chart and tree views, and a time selection panel and status bar beneath.
 * Every view built here gets the same ViewerModel, so loading a file ends in one
 * model.setProfilerData call, after which the views refresh from the model's state. The File menu
 * is rebuilt whenever the recent-file list changes. That list is kept in user Preferences so it
 * survives restarts. Loading also switches the JVM default time zone to the one stored with the
 * samples.
 */
package com.melritix.commons.debug.tools.profiler.viewer;

import com.jidesoft.swing.JideSplitPane;
import com.melritix.commons.debug.tools.profiler.ProfilerData;
import com.melritix.commons.debug.tools.profiler.ProfilerUtils;
import com.melritix.commons.debug.tools.profiler.Sample;
import com.melritix.commons.debug.tools.profiler.ThreadInfo;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;

import java.awt.Desktop;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.filechooser.FileFilter;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jfree.data.time.FixedMillisecond;
import org.jfree.data.time.TimePeriod;
import org.jfree.data.time.TimeTableXYDataset;

class MainFrame extends JFrame {
   private static final Logger LOGGER = LogManager.getLogger();

   private static final String PROFILER_FILE_SUFFIX = ".prof";
   @SuppressWarnings("unused")
   private static final String PROFILER_ARCHIVE_SUFFIX = ".profs";

   /**
    * Cap applied by addRecentFile; a list read back from preferences is not trimmed here until the
    * next add.
    */
   private static final int MAX_RECENT_FILES = 4;

   /**
    * Number of threads, ranked by CPU over the selection, that get their own series in the Top
    * Threads chart.
    */
   private static final int TOP_THREAD_COUNT = 10;

   private static final String ONLINE_DOCS_URI = "https://wiki.example/pages/profiler-viewer";

   /**
    * Shared by every panel built in makeContentPane; loaded data reaches the views only through
    * it.
    */
   private final ViewerModel model = new ViewerModel();

   private JMenu fileMenu;

   /**
    * Parent directory of the last file picked in the chooser; null until then, in which case
    * JFileChooser opens at its default directory.
    */
   private File recentFileOpenDir;
   /**
    * Most recent first; index i is shown as menu item i + 1 and stored under preference key i.
    */
   private final List<File> recentFiles = new ArrayList<>();

   /**
    * Default zone at construction time, restored when a loaded file carries no zone; otherwise the
    * previous file's zone would stay in effect.
    */
   private final TimeZone originalTimeZone = TimeZone.getDefault();

   public MainFrame() {
      super("Profiler Viewer");

      // Must run before createMenuBar, because populateFileMenu reads recentFiles to decide
      // whether a recent-files section is shown.
      loadRecentFiles();

      setJMenuBar(createMenuBar());
      setContentPane(makeContentPane());
   }

   private JMenuBar createMenuBar() {
      JMenuBar menuBar = new JMenuBar();

      // file
      fileMenu = new JMenu("File");
      fileMenu.setMnemonic(KeyEvent.VK_F);
      menuBar.add(fileMenu);
      populateFileMenu();

      // help
      JMenu helpMenu = new JMenu("Help");
      helpMenu.setMnemonic(KeyEvent.VK_H);
      menuBar.add(helpMenu);

      JMenuItem docItem = new JMenuItem("Online Docs");
      docItem.setMnemonic(KeyEvent.VK_D);
      docItem.addActionListener(event -> doHelpDoc());
      helpMenu.add(docItem);

      return menuBar;
   }

   /**
    * Clears and rebuilds the File menu from recentFiles; called on creation and after each add or
    * remove so the numbered entries match the list order.
    */
   private void populateFileMenu() {
      fileMenu.removeAll();

      JMenuItem openItem = new JMenuItem("Open...");
      openItem.setMnemonic(KeyEvent.VK_O);
      openItem.addActionListener(event -> doFileOpen());
      fileMenu.add(openItem);

      if(!recentFiles.isEmpty()) {
         fileMenu.addSeparator();
         populateLoadRecentFiles(fileMenu);
      }

      fileMenu.addSeparator();
      JMenuItem exitItem = new JMenuItem("Exit");
      exitItem.setMnemonic(KeyEvent.VK_X);
      exitItem.addActionListener(event -> doFileExit());
      fileMenu.add(exitItem);
   }

   private void populateLoadRecentFiles(JMenu menu) {
      ValidationUtils.checkNull(menu);

      for(int i = 0; i < recentFiles.size(); ++i) {
         File file = recentFiles.get(i);
         JMenuItem openRecentFileItem = new JMenuItem(String.format("%s %s", i + 1, file.getAbsolutePath()));
         // Only positions 1 to 9 get a digit mnemonic; later entries still appear but have no
         // shortcut.
         switch(i + 1) {
            case 1:
               openRecentFileItem.setMnemonic(KeyEvent.VK_1);
               break;
            case 2:
               openRecentFileItem.setMnemonic(KeyEvent.VK_2);
               break;
            case 3:
               openRecentFileItem.setMnemonic(KeyEvent.VK_3);
               break;
            case 4:
               openRecentFileItem.setMnemonic(KeyEvent.VK_4);
               break;
            case 5:
               openRecentFileItem.setMnemonic(KeyEvent.VK_5);
               break;
            case 6:
               openRecentFileItem.setMnemonic(KeyEvent.VK_6);
               break;
            case 7:
               openRecentFileItem.setMnemonic(KeyEvent.VK_7);
               break;
            case 8:
               openRecentFileItem.setMnemonic(KeyEvent.VK_8);
               break;
            case 9:
               openRecentFileItem.setMnemonic(KeyEvent.VK_9);
               break;
         }
         // Captures the slot index, not the File, so the action opens whatever sits at that slot;
         // doOpenRecentFile re-checks the bounds before using it.
         int recentFileIndex = i;
         openRecentFileItem.addActionListener(event -> doOpenRecentFile(recentFileIndex));
         menu.add(openRecentFileItem);
      }
   }

   private JComponent makeContentPane() {
      // One column; the split pane row takes the extra height while the time selection and status
      // bar rows stay at their preferred size.
      JPanel contentPane = new JPanel(new MigLayout("fill", "[grow]", "[grow][][]"));
      contentPane.add("grow, wrap", makeSplitPane());
      contentPane.add("span, grow", new TimeSelectionPanel(model));
      contentPane.add("span, grow", new StatusBar(model));
      return contentPane;
   }

   private JComponent makeSplitPane() {
      JideSplitPane splitPane = new JideSplitPane(JideSplitPane.HORIZONTAL_SPLIT);
      splitPane.add(new ThreadSelectionPanel(model));
      splitPane.add(makeDetailPane());
      splitPane.setProportionalLayout(true);
      // The thread list gets 30% of the width and the detail tabs the rest, kept proportional on
      // resize.
      splitPane.setProportions(new double[] { 0.3 });
      return splitPane;
   }

   private JComponent makeDetailPane() {
      JTabbedPane pane = new JTabbedPane();
      pane.addTab("Summary", new SummaryPanel(model));
      pane.addTab("CPU Load", makeCpuLoadChart());
      pane.addTab("Thread Creation", makeThreadCreationChart());
      pane.addTab("Top Threads", makeTopThreadsChart());
      pane.addTab("Thread Detail", new CpuTreePanel(model));
      return pane;
   }

   private JComponent makeCpuLoadChart() {
      // Loads are stored as fractions and scaled by 100 to fit the fixed 0 to 100 axis; a sample
      // missing either value simply has no point in that series.
      return new TimeSeriesChartPanel(model, "CPU Load (%)", 0.0, 100.0, state -> {
         TimeTableXYDataset dataset = new TimeTableXYDataset();
         for(Sample sample : state.getSamples()) {
            TimePeriod time = new FixedMillisecond(sample.getTimeMillis());
            Double systemLoad = sample.getSystemCpuLoad();
            Double processLoad = sample.getProcessCpuLoad();
            if(systemLoad != null) {
               dataset.add(time, 100.0 * systemLoad, "System");
            }
            if(processLoad != null) {
               dataset.add(time, 100.0 * processLoad, "Process");
            }
         }
         return dataset;
      });
   }

   private JComponent makeThreadCreationChart() {
      // Plots per-sample increments of the cumulative counters. For counters 5, 8, 8 the Created
      // series is 5, 3, 0; the first point is the whole first counter because the previous values
      // start at 0.
      return new TimeSeriesChartPanel(model, "Threads", 0.0, null, state -> {
         TimeTableXYDataset dataset = new TimeTableXYDataset();
         int lastCreated = 0;
         int lastDisposed = 0;
         for(Sample sample : state.getSamples()) {
            TimePeriod time = new FixedMillisecond(sample.getTimeMillis());
            int created = sample.getCreatedThreadCounter();
            int disposed = sample.getDisposedThreadCounter();
            dataset.add(time, created - lastCreated, "Created");
            dataset.add(time, disposed - lastDisposed, "Disposed");
            lastCreated = created;
            lastDisposed = disposed;
         }
         return dataset;
      });
   }

   private JComponent makeTopThreadsChart() {
      return new TimeSeriesChartPanel(model, "CPU Load (%)", 0.0, null, state -> {
         TimeTableXYDataset dataset = new TimeTableXYDataset();

         // Threads are ranked over the current selection; the HashSet gives quick membership
         // checks inside the per-sample loop, and an empty ranking yields an empty dataset.
         Set<Long> topThreadIds = new HashSet<>(state.getTopKThreadsByCpuInSelection(TOP_THREAD_COUNT));
         if(!topThreadIds.isEmpty()) {
            Map<Long, String> threadNameMap = new HashMap<>();
            Long lastTimeMillis = null;
            for(Sample sample : state.getSelectedSamples()) {
               long currentTimeMillis = sample.getTimeMillis();
               // The first selected sample only seeds lastTimeMillis, since each point needs the
               // interval back to the previous sample; samples with a non-positive interval are
               // skipped but still become the new reference.
               if(lastTimeMillis != null) {
                  long deltaTimeMillis = currentTimeMillis - lastTimeMillis;
                  if(deltaTimeMillis > 0) {
                     for(ThreadInfo threadInfo : sample.getThreadInfos()) {
                        Long threadId = threadInfo.getThreadId();
                        if(topThreadIds.contains(threadId)) {
                           Long elapsedCpuNanos = threadInfo.getElapsedCpuNanos();
                           if(elapsedCpuNanos != null) {
                              // A thread's series name is fixed to the first name seen for its id,
                              // so a later rename keeps plotting into the same series.
                              String threadName = threadNameMap.computeIfAbsent(threadId, tid -> threadInfo.getName());
                              TimePeriod time = new FixedMillisecond(currentTimeMillis);
                              // CPU nanos over interval nanos gives the share of one core;
                              // dividing by processor count below makes it a share of the whole
                              // machine. Example: 50 ms CPU in a 100 ms interval on 4 processors
                              // gives 0.5, then 100 * 0.5 / 4 = 12.5%.
                              double percentCpu = elapsedCpuNanos / (1.0 * deltaTimeMillis * 1000 * 1000);
                              String seriesName = threadName;
                              double scaledPercentCpu = 100.0 * percentCpu / sample.getProcessorCount();
                              dataset.add(time, scaledPercentCpu, seriesName);
                           }
                        }
                     }
                  }
               }
               lastTimeMillis = currentTimeMillis;
            }
         }

         return dataset;
      }, true);
   }

   /**
    * The file joins the recent list only after a successful load; on any failure it is dropped
    * from the list, which does nothing if it was never there.
    */
   private void doFileOpen() {
      File file = promptOpenFile();
      if(file != null) {
         try {
            loadProfilerData(file);
            addRecentFile(file);
         }
         catch(Exception e) {
            LOGGER.error("", e);
            JOptionPane.showMessageDialog(this,
                                          "The file could not be opened.",
                                          "File Open Failed",
                                          JOptionPane.ERROR_MESSAGE);
            removeRecentFile(file);
         }
      }
   }

   /**
    * Same load-then-record flow as doFileOpen, so a successful reopen moves the entry to the top
    * and a failed one removes it.
    */
   private void doOpenRecentFile(int recentFileIndex) {
      if(recentFileIndex >= 0 && recentFileIndex < recentFiles.size()) {
         File file = recentFiles.get(recentFileIndex);
         try {
            loadProfilerData(file);
            addRecentFile(file);
         }
         catch(Exception e) {
            LOGGER.error("", e);
            JOptionPane.showMessageDialog(this,
                                          "The file could not be opened.",
                                          "File Open Failed",
                                          JOptionPane.ERROR_MESSAGE);
            removeRecentFile(file);
         }
      }
   }

   private void doFileExit() {
      // Ends the JVM directly rather than disposing the frame.
      System.exit(0);
   }

   private void doHelpDoc() {
      try {
         Desktop desktop = Desktop.getDesktop();
         desktop.browse(new URI(ONLINE_DOCS_URI));
      }
      catch(Exception e) {
         LOGGER.error("", e);
         JOptionPane.showMessageDialog(this,
                                       "Browser could not be accessed.",
                                       "URI Open Failed",
                                       JOptionPane.ERROR_MESSAGE);
      }
   }

   /**
    * Reads the file behind a progress window, then sets the default zone before handing the data
    * to the model, so formatting that uses the default zone, such as the status bar's %t patterns,
    * shows the sampling wall clock. An IOException from the read propagates before the zone or the
    * model is touched.
    */
   public void loadProfilerData(File file) throws IOException {
      ProfilerData data = loadProfilerDataImpl(this, file);

      // after successful load of profiler data, set the default timezone to the one captured during the sampling
      ZoneId zoneId = data.getZoneId();
      if(zoneId != null) {
         TimeZone.setDefault(TimeZone.getTimeZone(zoneId));
      }
      else {
         TimeZone.setDefault(originalTimeZone);
      }

      model.setProfilerData(data);
   }

   private File promptOpenFile() {
      JFileChooser fileChooser = new JFileChooser(recentFileOpenDir);
      fileChooser.setDialogTitle("Open Profiler Data");
      // Only the profiler-file filter is offered; directories pass accept so the user can navigate
      // into them.
      fileChooser.setAcceptAllFileFilterUsed(false);
      fileChooser.addChoosableFileFilter(new FileFilter() {
         @Override
         public boolean accept(File file) {
            return file.isDirectory() || file.getName().endsWith(PROFILER_FILE_SUFFIX);
         }

         @Override
         public String getDescription() {
            return String.format("Profiler File (*%s)", PROFILER_FILE_SUFFIX);
         }
      });
      fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      int result = fileChooser.showOpenDialog(this);
      if(result == JFileChooser.APPROVE_OPTION) {
         File file = fileChooser.getSelectedFile();
         if(file != null) {
            // Remembered so the next chooser opens in the same folder.
            recentFileOpenDir = file.getParentFile();
         }
         return file;
      }
      return null;
   }

   /**
    * Times the read inside the callable given to runWithProgressWindow and returns the resulting
    * ProfilerData.
    */
   private static ProfilerData loadProfilerDataImpl(Window parent, File file) throws IOException {
      ValidationUtils.checkNull(file);

      try {
         return UiUtils.runWithProgressWindow(new Callable<ProfilerData>() {
            @Override
            public ProfilerData call() throws IOException {
               long startNanos = System.nanoTime();
               ProfilerData profilerData = ProfilerUtils.readProfilerData(file);
               long elapsedNanos = System.nanoTime() - startNanos;
               LOGGER.info(String.format("loaded profiler data with %,d samples, in %,.1f s", profilerData.getSamples().size(), elapsedNanos / 1e9));
               return profilerData;
            }
         }, parent, "Loading: " + file);
      }
      catch(IOException ioe) {
         // IOException is rethrown unchanged so the next catch does not wrap it; any other failure
         // is wrapped so callers handle a single checked type.
         throw ioe;
      }
      catch(Exception e) {
         throw new IOException("", e);
      }
   }

   /**
    * Moves the file to the front, dropping any earlier equal entry, then trims the tail. With [a,
    * b, c, d], adding c gives [c, a, b, d]; adding e gives [e, a, b, c, d], trimmed to [e, a, b,
    * c].
    */
   private void addRecentFile(File file) {
      ValidationUtils.checkNull(file);
      recentFiles.remove(file);
      recentFiles.add(0, file);
      while(recentFiles.size() > MAX_RECENT_FILES) {
         recentFiles.remove(recentFiles.size() - 1);
      }
      // Persists before rebuilding the menu so preferences and menu reflect the same list.
      saveRecentFiles();
      populateFileMenu();
   }

   private void removeRecentFile(File file) {
      ValidationUtils.checkNull(file);
      recentFiles.remove(file);
      saveRecentFiles();
      populateFileMenu();
   }

   /**
    * Reads entries keyed by integer strings and orders them numerically, so keys 0, 1, 10 sort as
    * numbers rather than as strings; non-numeric keys are logged and skipped. A preferences
    * failure is logged and leaves the current list in place.
    */
   private void loadRecentFiles() {
      try {
         Preferences prefs = Preferences.userNodeForPackage(MainFrame.class);
         Preferences recentFilesPrefs = prefs.node("recentFiles");
         Map<Integer, File> filesMap = new HashMap<>();
         for(String key : recentFilesPrefs.keys()) {
            int index;
            try {
               index = Integer.parseInt(key);
            }
            catch(NumberFormatException nfe) {
               LOGGER.error("invalid recent file key: " + key);
               continue;
            }
            String filePath = recentFilesPrefs.get(key, null);
            if(filePath != null) {
               filesMap.put(index, new File(filePath));
            }
         }
         recentFiles.clear();
         recentFiles.addAll(filesMap.entrySet()
                                    .stream()
                                    .sorted(Comparator.comparing(Map.Entry::getKey))
                                    .map(Map.Entry::getValue)
                                    .collect(Collectors.toList()));
      }
      catch(Exception e) {
         LOGGER.error("failed to load recent files", e);
      }
   }

   private void saveRecentFiles() {
      try {
         Preferences prefs = Preferences.userNodeForPackage(MainFrame.class);
         Preferences recentFilesPrefs = prefs.node("recentFiles");
         // Removing the whole node drops keys beyond the new list length, such as key 3 after the
         // list shrinks from 4 to 3; the node is recreated only when there is something to store.
         recentFilesPrefs.removeNode();
         recentFilesPrefs.flush();
         if(!recentFiles.isEmpty()) {
            recentFilesPrefs = prefs.node("recentFiles");
            for(int i = 0; i < recentFiles.size(); ++i) {
               File file = recentFiles.get(i);
               recentFilesPrefs.put(String.valueOf(i), file.getAbsolutePath());
            }
            recentFilesPrefs.flush();
         }
      }
      catch(Exception e) {
         LOGGER.error("failed to save recent files", e);
      }
   }
}
