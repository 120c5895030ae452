/*
 * Builds one zip archive of diagnostic logs from the sources named in a selector list, run as a
 * Callable that returns true when the archive is written and false if any exception escapes. The
 * static helpers make a timestamped default file name and ask the user for a target path through a
 * Swing save dialog. The constructor takes that path, and call() opens the zip, adds each selected
 * source in a fixed order, and for most sources it cannot find or list it puts a short error text
 * file into the archive instead. Temporary error files and the downloaded web UI logs folder are
 * deleted in finally, whatever the outcome.
 */
package com.melritix.lanet.common.main;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.io.FileFilters;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.analyticsnode.web.MultipartUtility;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.commons.ui.dialogs.SDFOverwriteConfirmDialog;
import com.melritix.lanet.commons.util.SystemLogUtils;
import com.melritix.lanet.commons.util.ThreadDumpUtils;
import com.melritix.lanet.server.management.backup.ZipArchiverImpl;

import java.awt.Window;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.zip.ZipOutputStream;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LogZipupExporterTask implements Callable<Boolean> {
    private static final Logger LOGGER = LogManager.getLogger();

    private final File consolidatedLogsFile;
    private final File appDataDir;
    private final File sharedAppDataDir;
    /**
     * Sources to include; every branch of call() is chosen by a contains() test on this list, so
     * order and duplicates in it make no difference.
     */
    private final List<LogsSelector> logsSelector;
    private final String appVersionString;
    private final String webLogsUrl;
    /**
     * Fixed absolute locations; for gc and MongoDB logs the OVA path is tried before the cloud
     * path, while InfluxDB has only one path.
     */
    private static final String GC_LOGS_OVA_PATH = "/data/livenx-server/gclogs";
    private static final String GC_LOGS_CLOUD_PATH = "/data/livenx/data/gclogs";
    private static final String MONGODB_LOG_OVA_PATH = "/data/mongodb/log";
    private static final String MONGODB_LOG_CLOUD_PATH = "/data/mongo/log";
    private static final String INFLUXDB_LOG_PATH = "/data/influxdb/log";

    public LogZipupExporterTask(String saveLocationFilePath, File appDataDir, File sharedAppDataDir, String appVersionString, List<LogsSelector> logsSelector, String webLogsUrl) {
        // webLogsUrl is left out of this check; call() simply skips the web UI logs when it is
        // null or empty.
        ValidationUtils.checkAllNull(saveLocationFilePath, appDataDir, sharedAppDataDir, appVersionString, logsSelector);

        // Only a path here; the file is created or truncated when call() opens its
        // FileOutputStream.
        this.consolidatedLogsFile = new File(saveLocationFilePath);
        this.appDataDir = appDataDir;
        this.sharedAppDataDir = sharedAppDataDir;
        this.logsSelector = logsSelector;
        this.appVersionString = appVersionString;
        this.webLogsUrl = webLogsUrl;
    }

    /**
     * Builds "LOGS_" plus a yyyyMMdd-HHmm timestamp in the JVM's default time zone, then "_" and
     * the selector name if one is given, "_" and the identifier if it is non-empty, and "_v" with
     * the version if one is known; e.g. selector SERVER and identifier "node1" give
     * LOGS_<timestamp>_SERVER_node1_v<version>. No extension is added here; promptSaveFileChooser
     * appends .zip.
     */
    public static String getDefaultName(String logIdentifier, AppVersionManager appVersionManager, LogsSelector logsSelector) {
        String dateFormat = new SimpleDateFormat("yyyyMMdd-HHmm").format(new Date());
        StringBuilder sb = new StringBuilder();
        sb.append("LOGS_").append(dateFormat);
        if (logsSelector != null) {
            sb.append("_").append(logsSelector.name());
        }
        if (logIdentifier != null && !logIdentifier.isEmpty()) {
            sb.append("_").append(logIdentifier);
        }
        if (appVersionManager != null && appVersionManager.getVersionString() != null) {
            String versionString = appVersionManager.getVersionString();
            sb.append("_")
                    .append("v")
                    .append(versionString);
        }

        return sb.toString();
    }

    /**
     * Returns the chosen file with a .zip name, or null when the dialog is cancelled or the path
     * is empty. If the file exists and the user does not confirm overwriting, the method calls
     * itself with that path, so the dialog reopens with the same file selected and each refusal
     * adds a stack frame.
     */
    public static File promptSaveFileChooser(Window parent, String defaultFileName) {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle("Export Logs");
        fileChooser.setAcceptAllFileFilterUsed(false);

        FileNameExtensionFilter filter = new FileNameExtensionFilter(String.format("Zip File (*%s)", ".zip"), "zip");
        fileChooser.addChoosableFileFilter(filter);

        File defaultNameFile = new File(defaultFileName);
        // A bare name such as the one from getDefaultName is placed in the file system view's
        // default directory; an absolute path, as passed on the recursive call, is used unchanged.
        File initiallySelectedFile = defaultNameFile.isAbsolute() ? defaultNameFile : new File(fileChooser.getFileSystemView().getDefaultDirectory(), defaultFileName);
        fileChooser.setSelectedFile(initiallySelectedFile);

        int result = fileChooser.showSaveDialog(parent);
        if (result == JFileChooser.APPROVE_OPTION) {
            String selectedPath = fileChooser.getSelectedFile().getPath();
            String exportLocationString = selectedPath;
            if (!"".equals(exportLocationString)) {
                // The check is case-sensitive: "LOGS_x" becomes "LOGS_x.zip", but "LOGS_x.ZIP"
                // also gets ".zip" appended, giving "LOGS_x.ZIP.zip".
                if (!exportLocationString.endsWith(".zip")) {
                    exportLocationString += ".zip";
                }

                File exportFile = new File(exportLocationString);
                if (exportFile.exists()) {
                    int n = SDFOverwriteConfirmDialog.showSDFOverwriteConfirmDialog(exportFile.getName());
                    // Only an explicit YES keeps the existing file; any other answer, including
                    // closing the dialog, reopens the chooser.
                    return (n == JOptionPane.YES_OPTION) ? exportFile : promptSaveFileChooser(parent, exportLocationString);
                } else {
                    return exportFile;
                }
            }
        }

        return null;
    }

    @Override
    public Boolean call() {
        // Consolidate all required files into a zip file
        LOGGER.info("Log zip creation - STARTED");
        // With a known version, listings keep directories (so recursion can descend), files whose
        // names contain "_v<version>", and JVM crash logs named hs_err_pid*, which leaves out logs
        // written by other versions. A null filter makes listFiles return every entry.
        FileFilter filter = appVersionString != null ?
                FileFilters.orFilter(
                        FileFilters.isDirFilter(),
                        FileFilters.containsFilter("_v" + appVersionString),
                        FileFilters.containsFilter("hs_err_pid")
                )
                : null;
        // One temp directory holds every error text file; each source writes a distinct file name
        // inside it, so they cannot overwrite one another.
        File errorFiles = FileUtils.makeTempDir();
        List<File> errorTextFileList = new ArrayList<>();
        File webLogsTempDir = null;

        // Resources close in reverse order, zipper first, so the zip stream is finished before the
        // file stream is closed.
        try (FileOutputStream fos = new FileOutputStream(consolidatedLogsFile);
             ZipOutputStream zos = new ZipOutputStream(fos);
             ZipArchiverImpl zipper = new ZipArchiverImpl(zos)) {
            // Set by CLIENT, SERVER or NODE; the main log directory is added once near the end
            // even when several of these are selected.
            boolean includeMainLogs = false;

            if (logsSelector.contains(LogsSelector.CLIENT)) {
                File loginLogsDir;

                // Add the login logs
                includeMainLogs = true;
                loginLogsDir = SDFLoggerUtil.getLoginLogDir(sharedAppDataDir);
                // A missing login log directory is skipped with no error file, and a failed
                // listing is only logged, unlike the other sources.
                if (loginLogsDir.exists() && loginLogsDir.isDirectory()) {
                    File[] loginLogs = loginLogsDir.listFiles(filter);
                    if (loginLogs != null) {
                        zipper.addDir(loginLogsDir);
                        zipper.addFiles(Arrays.asList(loginLogs), loginLogsDir.getName());
                    } else {
                        LOGGER.error("Unable to retrieve the login logs from loginlogs directory");
                    }
                }
            }

            if (logsSelector.contains(LogsSelector.SERVER) || logsSelector.contains(LogsSelector.NODE)) {
                LOGGER.info("Adding Server / Node logs to log zip");
                File gcLogsDir;

                // Add the gc logs
                includeMainLogs = true;
                // Returns the first path that exists as a directory, or null; gc logs are listed
                // without the version filter.
                String gcLogsPath = getGcLogsPath();
                LOGGER.info("GC Logs Directory Path : " + gcLogsPath);
                if (gcLogsPath != null) {
                    gcLogsDir = new File(gcLogsPath);
                    File[] gcLogs = gcLogsDir.listFiles();
                    if (gcLogs != null) {
                        LOGGER.info("Adding gc logs to log zip");
                        zipper.addDir(gcLogsDir);
                        zipper.addFiles(Arrays.asList(gcLogs), gcLogsDir.getName());
                    } else {
                        LOGGER.error("Unable to get the logs from GcLogs Directory");
                        // The error file goes into the archive root (no folder argument) and is
                        // also recorded so finally can delete it.
                        File errorFile = SystemLogUtils.writeOutputToFile("Unable to get the logs from GcLogs Directory",
                                errorFiles.getAbsolutePath() + "/gc-logs-error.txt");
                        zipper.addFiles(Collections.singletonList(errorFile));
                        errorTextFileList.add(errorFile);
                    }
                } else {
                    LOGGER.error("Unable to find gc logs dir");
                    File errorFile = SystemLogUtils.writeOutputToFile("Unable to find gc logs dir",
                            errorFiles.getAbsolutePath() + "/gc-logs-error.txt");
                    zipper.addFiles(Collections.singletonList(errorFile));
                    errorTextFileList.add(errorFile);
                }
            }

            if (logsSelector.contains(LogsSelector.MONGODB)) {
                // Add mongodb logs
                File mongoLogsDir;

                String mongoLogsPath = getMongodbLogPath();
                LOGGER.info("MONGODB Log Directory Path : " + mongoLogsPath);
                if (mongoLogsPath != null) {
                    mongoLogsDir = new File(mongoLogsPath);
                    // Contents go under a fixed "mongodb" folder rather than the source
                    // directory's own name, and no directory entry is added for it first.
                    File[] mongodbLogs = mongoLogsDir.listFiles();

                    if (mongodbLogs != null) {
                        LOGGER.info("Adding mongodb logs to log zip");
                        zipper.addFiles(Arrays.asList(mongodbLogs), "mongodb");
                    } else {
                        LOGGER.error("Unable to get logs from Mongodb Logs Directory");
                        File errorFile = SystemLogUtils.writeOutputToFile("Unable to get logs from Mongodb Logs Directory",
                                errorFiles.getAbsolutePath() + "/mongodb-logs-error.txt");
                        zipper.addFiles(Collections.singletonList(errorFile));
                        errorTextFileList.add(errorFile);
                    }

                } else {
                    LOGGER.error("Unable to find mongodb logs dir");
                    File errorFile = SystemLogUtils.writeOutputToFile("Unable to find mongodb logs dir",
                            errorFiles.getAbsolutePath() + "/mongodb-logs-error.txt");
                    zipper.addFiles(Collections.singletonList(errorFile));
                    errorTextFileList.add(errorFile);
                }
            }

            if (logsSelector.contains(LogsSelector.INFLUXDB)) {
                // Add influxdb logs
                File influxLogsDir;

                influxLogsDir = new File(INFLUXDB_LOG_PATH);
                LOGGER.info("INFLUXDB Logs Directory Path : " + influxLogsDir.getAbsolutePath());
                // A missing path and a path that is not a directory both lead to the "Unable to
                // find" error file.
                if (influxLogsDir.exists() && influxLogsDir.isDirectory()) {
                    File[] influxdbLogs = influxLogsDir.listFiles();

                    if (influxdbLogs != null) {
                        LOGGER.info("Adding influxdb logs to log zip");
                        zipper.addFiles(Arrays.asList(influxdbLogs), "influxdb");
                    } else {
                        LOGGER.error("Unable to get logs from Influxdb Logs Directory");
                        File errorFile = SystemLogUtils.writeOutputToFile("Unable to get logs from Influxdb Logs Directory",
                                errorFiles.getAbsolutePath() + "/influxdb-logs-error.txt");
                        zipper.addFiles(Collections.singletonList(errorFile));
                        errorTextFileList.add(errorFile);
                    }
                } else {
                    LOGGER.error("Unable to find influxdb logs dir");
                    File errorFile = SystemLogUtils.writeOutputToFile("Unable to find influxdb logs dir",
                            errorFiles.getAbsolutePath() + "/influxdb-logs-error.txt");
                    zipper.addFiles(Collections.singletonList(errorFile));
                    errorTextFileList.add(errorFile);
                }
            }

            // WEB_UI with no URL is skipped silently. The inner catch keeps a failed download from
            // aborting the whole export; it becomes an error file instead.
            if (logsSelector.contains(LogsSelector.WEB_UI) && (webLogsUrl != null && !webLogsUrl.isEmpty())) {
                try {
                    LOGGER.info("WebLogsUrl : " + webLogsUrl);
                    File webUiLogsFile = getWebLogs(webLogsUrl);
                    // Recorded before the existence check so finally removes the temp folder even
                    // when the download produced no file. If getWebLogs throws, it has already
                    // deleted that folder, and this stays null.
                    webLogsTempDir = webUiLogsFile.getParentFile();
                    if (webUiLogsFile.exists() && !webUiLogsFile.isDirectory()) {
                        LOGGER.info("Adding web ui logs to log zip");
                        zipper.addFiles(Collections.singletonList(webUiLogsFile), "webui-logs");
                    } else {
                        LOGGER.error("Unable to find webui logs dir");
                        File errorFile = SystemLogUtils.writeOutputToFile("Unable to find web ui logs dir",
                                errorFiles.getAbsolutePath() + "/webui-logs-error.txt");
                        zipper.addFiles(Collections.singletonList(errorFile));
                        errorTextFileList.add(errorFile);
                    }
                } catch (Exception e) {
                    LOGGER.error("Unable to get web logs from server at " + webLogsUrl, e);
                    File errorFile = SystemLogUtils.writeOutputToFile("Unable to get web logs from server.",
                            errorFiles.getAbsolutePath() + "/webui-logs-error.txt");
                    zipper.addFiles(Collections.singletonList(errorFile));
                    errorTextFileList.add(errorFile);
                }
            }

            // Thread Dump
            if (logsSelector.contains(LogsSelector.THREAD_DUMP)) {
                // Only an existing regular file is added; a missing result or a directory yields
                // the thread dump error file.
                File threadDumpsLogFile = ThreadDumpUtils.getThreadDumps(appDataDir);
                if (threadDumpsLogFile.exists() && !threadDumpsLogFile.isDirectory()) {
                    LOGGER.info("Adding thread dump logs to log zip");

                    zipper.addFiles(Collections.singletonList(threadDumpsLogFile), "thread-dump-logs");
                } else {
                    LOGGER.error("Unable to find thread dump logs dir");
                    File errorFile = SystemLogUtils.writeOutputToFile("Unable to find thread dump logs dir",
                            errorFiles.getAbsolutePath() + "/thread-dump-logs-error.txt");
                    zipper.addFiles(Collections.singletonList(errorFile));
                    errorTextFileList.add(errorFile);
                }
            }

            // Runs after the other sources; addLogFilesToZipper walks the main log directory
            // recursively with the version filter, while addDir first creates its top-level entry.
            if (includeMainLogs) {
                // Add the main logs
                File logsDir = SDFLoggerUtil.getLogDir(appDataDir);
                LOGGER.info("Main Logs Directory Path : " + logsDir.getAbsolutePath());
                if (logsDir.exists() && logsDir.isDirectory()) {
                    LOGGER.info("Adding main logs to log zip");
                    zipper.addDir(logsDir);
                    addLogFilesToZipper(zipper, logsDir, filter, null);
                } else {
                    LOGGER.error("Unable to find logs dir");
                    File errorFile = SystemLogUtils.writeOutputToFile("Unable to find logs dir",
                            errorFiles.getAbsolutePath() + "/logs-error.txt");
                    zipper.addFiles(Collections.singletonList(errorFile));
                    errorTextFileList.add(errorFile);
                }
            }

            // If user selected destination as system item and did not select client item, check and execute any system commands
            if (logsSelector.contains(LogsSelector.SYSTEM) && !logsSelector.contains(LogsSelector.CLIENT)) {
                List<File> systemLogFiles = SystemLogUtils.executeSystemCommands(appDataDir);
                if (systemLogFiles == null) {
                    LOGGER.error("Unable to execute system commands");
                    File errorFile = SystemLogUtils.writeOutputToFile("Unable to execute system commands as temp dir was not created",
                            errorFiles.getAbsolutePath() + "/system-logs-error.txt");
                    zipper.addFiles(Collections.singletonList(errorFile));
                    errorTextFileList.add(errorFile);
                } else {
                    LOGGER.info("Adding system logs to log zip");
                    zipper.addFiles(systemLogFiles, "system-logs");
                }
            }

            // Closing inside the try means a failure while finishing the zip is caught below and
            // returns false instead of true.
            zipper.close();
            LOGGER.info("Log zip creation - COMPLETED");
            return true;
        } catch (Exception ex) {
            LOGGER.error("Exception in log zip creation ", ex);
            return false;
        } finally {
            // Error files are deleted first, then their shared temp directory, then the downloaded
            // web logs folder if one was made.
            for (File textFile : errorTextFileList) {
                FileUtils.deleteRecursively(textFile);
            }
            FileUtils.deleteRecursively(errorFiles);
            if (webLogsTempDir != null) {
                FileUtils.deleteRecursively(webLogsTempDir);
            }
        }
    }


    /**
     * Adds a directory's filtered regular files under an entry path built from its ancestors, then
     * adds an entry for each filtered subdirectory and recurses into it, applying the same filter
     * at every level. An IOException for one subdirectory is logged and its siblings are still
     * processed; one at this level is logged and ends this call only.
     */
    private void addLogFilesToZipper(ZipArchiverImpl zipper, File directory, FileFilter filter, String parentDirName) {
        ValidationUtils.checkAllNull(zipper, directory, filter);

        // Add only directories to the zipper as the empty dirs within the current dir will not be added to it
        String newParentDirName = parentDirName == null ? directory.getName() : parentDirName + File.separator + directory.getName();
        try {
            File[] listedFiles = directory.isDirectory() ? directory.listFiles(filter) : null;
            List<File> logFilesAndDirs = listedFiles != null ? Arrays.asList(listedFiles) : null;
            // listFiles returns null for an unreadable directory; that case is logged and nothing
            // from it is added.
            if (directory.isDirectory() && listedFiles == null) {
                LOGGER.error("Unable to list the contents of " + directory);
            }
            if (logFilesAndDirs != null) {
                List<File> logFiles = logFilesAndDirs.stream().filter(File::isFile).collect(Collectors.toList());
                // Everything listed that is not a regular file, in practice the subdirectories
                // kept by the filter's isDirFilter branch.
                Set<File> logDirs = CollectionUtils.setDifference(logFilesAndDirs, logFiles);

                if (!logFiles.isEmpty()) {
                    zipper.addFiles(logFiles, newParentDirName);
                }

                if (!logDirs.isEmpty()) {
                    logDirs.forEach(dir -> {
                        try {
                            // The entry is named with only the subdirectory's bare name, placed
                            // under newParentDirName, so the archive mirrors the on-disk nesting.
                            zipper.addDir(new File(dir.getName()), newParentDirName);
                            addLogFilesToZipper(zipper, dir, filter, newParentDirName);
                        } catch (IOException e) {
                            LOGGER.error("Unable to add " + dir + " directory to zip archiver.", e);
                        }
                    });
                }
            }
        } catch (IOException ioe) {
            LOGGER.error("Unable to get some or all of the logs.", ioe);
        }
    }

    /**
     * Downloads the web UI logs into web-logs.zip inside a new temp directory and returns that
     * file. If the connection object cannot be built, the failure is only logged and the returned
     * file was never written, which call() detects with exists(). If the download itself fails,
     * the temp directory is deleted and the exception is rethrown.
     */
    private static File getWebLogs(String webLogsUrl) throws IOException {
        File webLogsDir = FileUtils.makeTempDir();
        File webLogsStub = new File(webLogsDir, "web-logs.zip");
        MultipartUtility.initSslConnection();
        MultipartUtility multipartUtility = null;
        try {
            multipartUtility = new MultipartUtility(webLogsUrl, null, false, false);
        } catch (IOException e) {
            LOGGER.error("Unable to create http connection with OVA at " + webLogsUrl, e.getMessage());
        }

        if (multipartUtility != null) {
            try {
                multipartUtility.doGetAndSave(webLogsStub);
            } catch (IOException | RuntimeException e) {
                FileUtils.deleteRecursively(webLogsDir);
                throw e;
            }
        } else {
            LOGGER.error("Unable to get web logs from web server at " + webLogsUrl);
        }

        return webLogsStub;
    }

    /**
     * Sources a caller can request; the name of the one passed to getDefaultName also appears in
     * the default file name.
     */
    public enum LogsSelector {
        CLIENT,
        SERVER,
        NODE,
        WEB_UI,
        SYSTEM,
        MONGODB,
        INFLUXDB,
        TCPDUMP,
        THREAD_DUMP
    }

    /**
     * isDirectory() is false for a missing path, so this returns the OVA path if present, else the
     * cloud path, else null.
     */
    private String getGcLogsPath() {
        if (new File(GC_LOGS_OVA_PATH).isDirectory()) {
            return GC_LOGS_OVA_PATH;
        } else if (new File(GC_LOGS_CLOUD_PATH).isDirectory()) {
            return GC_LOGS_CLOUD_PATH;
        }
        return null;
    }

    /**
     * Same order as getGcLogsPath: the OVA location wins when both exist, and null means neither
     * directory is present.
     */
    private String getMongodbLogPath() {
        if (new File(MONGODB_LOG_OVA_PATH).isDirectory()) {
            return MONGODB_LOG_OVA_PATH;
        } else if (new File(MONGODB_LOG_CLOUD_PATH).isDirectory()) {
            return MONGODB_LOG_CLOUD_PATH;
        }
        return null;
    }
}
