package com.melritix.lanet.commons.util;

import com.melritix.commons.io.FileUtils;
import com.melritix.commons.process.ProcessAccessUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Responsible for creating .log files which hold the output from different system commands with different info.
 * <p/>
 * For all the methods below, the system command output is parsed and the output is written to the "/sys_log" folder which is created in appDataDir.
 * The separate file is created for each command's output.
 */

public class SystemLogUtils {

    /**
     * Subdirectory of the given application data directory, and every log file below is written
     * into it.
     */
    public static final String TEMP_SYSTEM_LOG_DIR = "/sys_log";
    public static final String LIVENX_SERVER_DIR = "/data/livenx-server";
    public static final String LIVENX_SERVER_DATA_DIR = "/data/livenx-server/data";
    public static final String TINYADMIN_DIR = "/opt/jidoteki/tinyadmin";
    public static final String TINYADMIN_ETC_DIR = TINYADMIN_DIR + "/etc";
    public static final String TINYADMIN_HOME_DIR = TINYADMIN_DIR + "/home";
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Set by executeSystemCommands and read by every helper, so the helpers may run only after it
     * is set.
     */
    private static File appDataDir = null;

    /**
     * Returns one file per command plus the aggregated file, or null if the log directory cannot
     * be created.
     */
    public static List<File> executeSystemCommands(final File appDataDir) {
        SystemLogUtils.appDataDir = appDataDir;

        try {
            // Java evaluates these arguments left to right, so getDriverMessage runs first and
            // creates the directory the others write into. The ArrayList copy makes the result
            // resizable, unlike the list from Arrays.asList.
            return new ArrayList<>(Arrays.asList(getDriverMessage(),
                    getNetworkInfo(),
                    getInterfaceConfig(),
                    getDiskFileSystemSpaceInfo(),
                    getProcessStatusInfo(),
                    getTopInfo(),
                    getDate(),
                    getUptimeInfo(),
                    aggregatedSystemLogs()));
        } catch (IOException ioe) {
            // Only the directory failure reaches this point. A failed command instead writes its
            // error text into its own file.
            LOGGER.error("Error in creating temp dir to execute system commands", ioe);
            return null;
        }
    }

    /**
     * Creates the system log directory, executes "dmesg" command and parses the output to driver-message.log file.
     *
     * @return returns the output of dmesg command.
     */
    private static File getDriverMessage() throws IOException {
        try {
            // A failure here is rethrown because no log file could be written without the
            // directory.
            FileUtils.ensureDir(new File(appDataDir.getAbsolutePath().concat(TEMP_SYSTEM_LOG_DIR)));
        } catch (IOException ioe) {
            throw new IOException("Unable to create temporary system log directory.", ioe);
        }
        final String driverMessageFilePath = appDataDir.getAbsolutePath().concat(TEMP_SYSTEM_LOG_DIR + "/driver-message.log");

        try {
            // exec with a single string splits it on spaces and starts the program directly, with
            // no shell.
            final Process process = Runtime.getRuntime().exec("dmesg");
            return readOutput(process, driverMessageFilePath);
        } catch (IOException e) {
            // A command that fails still produces its file, holding the error text, so the list
            // keeps one entry per command.
            return writeOutputToFile("Unable to execute dmesg command.\n" + e.getMessage(), driverMessageFilePath);
        }
    }

    /**
     * Executes "cat /opt/jidoteki/tinyadmin/etc/network.json" command and parses the output to network.log file.
     *
     * @return returns the network info in the network.json file
     */
    private static File getNetworkInfo() {
        final String networkFilePath = appDataDir.getAbsolutePath().concat(TEMP_SYSTEM_LOG_DIR + "/network.log");

        try {
            // The array form passes the path as one argument without splitting it.
            final Process process = Runtime.getRuntime().exec(new String[]{"cat", TINYADMIN_ETC_DIR + "/network.json"});
            return readOutput(process, networkFilePath);
        } catch (IOException e) {
            return writeOutputToFile("Unable to get the network info from network.json file.\n" + e.getMessage(), networkFilePath);
        }
    }

    /**
     * Executes "ifconfig" command and parses the output to interface-config-info.log file.
     *
     * @return returns the output of ifconfig command.
     */
    private static File getInterfaceConfig() {
        final String interfaceConfigInfoPath = appDataDir.getAbsolutePath().concat(TEMP_SYSTEM_LOG_DIR + "/interface-config-info.log");

        try {
            final Process process = Runtime.getRuntime().exec("ifconfig");
            return readOutput(process, interfaceConfigInfoPath);
        } catch (IOException e) {
            return writeOutputToFile("Unable to get the interface configuration.\n" + e.getMessage(), interfaceConfigInfoPath);
        }
    }

    /**
     * Executes "df -TH" command and parses the output to diskfiles-space-info.log file.
     *
     * @return returns the output of df command.
     */
    private static File getDiskFileSystemSpaceInfo() {

        final String diskFilesSpaceInfoPath = appDataDir.getAbsolutePath().concat(TEMP_SYSTEM_LOG_DIR + "/diskfiles-space-info.log");

        try {
            return writeOutputToFile(ProcessAccessUtils.execAndGrep(new String[]{"df", "-TH"}, new String[]{"grep", "-v", "loop"}), diskFilesSpaceInfoPath);
        } catch (IOException e) {
            return writeOutputToFile("Unable to get the disk file system information.\n" + e.getMessage(), diskFilesSpaceInfoPath);
        }
    }

    /**
     * Executes "ps axu" command and parses the output to process-status.log file.
     *
     * @return returns the output of ps command.
     */
    private static File getProcessStatusInfo() {
        final String processStatusFilePath = appDataDir.getAbsolutePath().concat(TEMP_SYSTEM_LOG_DIR + "/process-status.log");

        try {
            // Split on the space into the program ps and its argument axu.
            final Process process = Runtime.getRuntime().exec("ps axu");
            return readOutput(process, processStatusFilePath);
        } catch (IOException e) {
            return writeOutputToFile("Unable to get the process status information.\n" + e.getMessage(), processStatusFilePath);
        }
    }


    /**
     * Executes "ps axu | grep -i LiveAction" command and gets the comprehensive list of the running process.
     */
    private static String getProcessStatusWithLiveActionInfo() {
        final StringBuilder stringBuilder = new StringBuilder();
        try {
            // The -i option makes the keyword match ignore case.
            stringBuilder.append(ProcessAccessUtils.execAndGrep(new String[]{"ps", "axu"}, new String[]{"grep", "-i", "LiveAction"}));
        } catch (IOException e) {
            stringBuilder.append("Unable to get the process status information with keyword LiveAction.\n").append(e.getMessage());
        }
        return stringBuilder.toString();
    }

    /**
     * Executes "top -n 2 -b" command and parses the output to top-info.log file.
     *
     * @return returns the output of top command.
     */
    private static File getTopInfo() {
        final String topInfoFilePath = appDataDir.getAbsolutePath().concat(TEMP_SYSTEM_LOG_DIR + "/top-info.log");
        try {
            // Batch mode (-b) needs no terminal, and -n 2 ends top after two updates so the call
            // returns.
            final Process process = Runtime.getRuntime().exec(new String[]{"top", "-n", "2", "-b"});
            return readOutput(process, topInfoFilePath);
        } catch (IOException e) {
            return writeOutputToFile("Unable to get the top command information.\n" + e.getMessage(), topInfoFilePath);
        }
    }

    /**
     * Executes "date" command and parses the output to date.log file.
     *
     * @return returns the date.
     */
    private static File getDate() {
        final String dateFilePath = appDataDir.getAbsolutePath().concat(TEMP_SYSTEM_LOG_DIR + "/date.log");

        try {
            final Process process = Runtime.getRuntime().exec("date");
            return readOutput(process, dateFilePath);
        } catch (IOException e) {
            return writeOutputToFile("Unable to get the date.\n" + e.getMessage(), dateFilePath);
        }
    }

    /**
     * Executes "uptime" command and parses the output to uptime.log file.
     *
     * @return returns the information about how long a system has been running.
     */
    private static File getUptimeInfo() {
        final String uptimeInfoFilePath = appDataDir.getAbsolutePath().concat(TEMP_SYSTEM_LOG_DIR + "/uptime.log");

        try {
            final Process process = Runtime.getRuntime().exec("uptime");
            return readOutput(process, uptimeInfoFilePath);
        } catch (IOException e) {
            return writeOutputToFile("Unable to get the uptime information.\n" + e.getMessage(), uptimeInfoFilePath);
        }
    }

    /**
     * Executes "ls -l /data/livenx-server /data/livenx-server/influx /data/livenx-server/application.properties
     * /data/livenx-server/data /data/livenx-server/data/backup /data/livenx-server/data/profiler
     * /data/livenx-server/data/nodes/Local/data" command to get the Files Lists
     *
     * @return String output of that command.
     */
    private static String getFileLists(){
        final String[] systemLogCommand = new String[]{"ls", "-l",
                LIVENX_SERVER_DIR,
                LIVENX_SERVER_DIR + "/influx",
                LIVENX_SERVER_DIR + "/application.properties",
                LIVENX_SERVER_DIR + "/data",
                LIVENX_SERVER_DIR + "/data/backup",
                LIVENX_SERVER_DIR + "/data/profiler",
                LIVENX_SERVER_DIR + "/data/nodes/Local/data"
        };
        StringBuilder stringBuilder = new StringBuilder();
        try {
            Process process = Runtime.getRuntime().exec(systemLogCommand);
            stringBuilder.append(ProcessAccessUtils.parseOutputToString(process));
        } catch (IOException e) {
            stringBuilder.append("Unable to get Files List.\n").append(e.getMessage());
        }
        return stringBuilder.toString();
    }

    /**
     * Executes "tail -n +1" on health.json and api.token in /opt/jidoteki/tinyadmin/etc, the samplicator.netflow,
     * samplicator.sflow and samplicator.anyconnect files in /opt/jidoteki/tinyadmin/home/samplicator.d,
     * /opt/jidoteki/tinyadmin/home/iptables and /data/livenx-server/shared/license/licensing.properties to get the contents of those files
     *
     * @return String output of the contents of those files
     */
    private static String getConcatenatedFiles(){
        // The tail -n +1 command will display the contents of the files
        final String[] systemLogCommand = new String[]{"tail", "-n", "+1",
                TINYADMIN_ETC_DIR + "/health.json",
                TINYADMIN_ETC_DIR + "/api.token",
                TINYADMIN_HOME_DIR + "/samplicator.d/samplicator.netflow",
                TINYADMIN_HOME_DIR + "/samplicator.d/samplicator.sflow",
                TINYADMIN_HOME_DIR + "/samplicator.d/samplicator.anyconnect",
                TINYADMIN_HOME_DIR + "/iptables",
                LIVENX_SERVER_DIR + "/shared/license/licensing.properties"
        };
        StringBuilder stringBuilder = new StringBuilder();
        try {
            // With several files, tail -n +1 prints each one whole under a "==> name <==" header.
            Process process = Runtime.getRuntime().exec(systemLogCommand);
            stringBuilder.append(ProcessAccessUtils.parseOutputToString(process));
        } catch (IOException e) {
            stringBuilder.append("Unable to get contains of the files.\n").append(e.getMessage());
        }
        return stringBuilder.toString();
    }

    /**
     * Executes "du -sh /data/livenx-server/data/nodes/Local/data/*" command to get Disk Usage of specified file/folder
     *
     * @return String output of the disk usage specs of data/nodes/Local/data/ files/folders.
     */
    private static String getDiskUsageOfDataDir(){
        final String[] systemLogCommand = new String[]{"sh", "-c",
                "du -sh " + LIVENX_SERVER_DIR + "/data/nodes/Local/data/*"};
        StringBuilder stringBuilder = new StringBuilder();
        try {
            Process process = Runtime.getRuntime().exec(systemLogCommand);
            // This header marks the section inside the aggregated log, while the file listing and
            // file contents sections start without one.
            stringBuilder.append("\nLocal Node data Directory Disk Usage Information\n").append(ProcessAccessUtils.parseOutputToString(process));
        } catch (IOException e) {
            stringBuilder.append("Unable to get the disk usage specs of local node data directory.\n").append(e.getMessage());
        }
        return stringBuilder.toString();
    }

    /**
     * Executes "sudo iptables -n -v -L" command to list the iptables rules.
     *
     * @return String output of IPTABLES
     */
    private static String getIptables() {
        final String[] systemLogCommand = new String[]{"sudo", "iptables", "-n", "-v", "-L"};
        StringBuilder stringBuilder = new StringBuilder();
        try {
            Process process = Runtime.getRuntime().exec(systemLogCommand);
            stringBuilder.append("\nIPTABLES\n").append(ProcessAccessUtils.parseOutputToString(process));
        } catch (IOException e) {
            stringBuilder.append("Unable to get the iptables.\n").append(e.getMessage());
        }
        return stringBuilder.toString();
    }


    /**
     * Writes five sections into one file in a fixed order. Each helper returns error text instead
     * of throwing, so one failing command does not drop the others.
     */
    private static File aggregatedSystemLogs() {
        final String aggregatedSystemLogs = appDataDir.getAbsolutePath().concat(TEMP_SYSTEM_LOG_DIR + "/aggregated_systemlogs.log");
        String aggregatedSystemLogsString;

        aggregatedSystemLogsString = getProcessStatusWithLiveActionInfo() + getFileLists() + getConcatenatedFiles() + getDiskUsageOfDataDir() + getIptables();
        return writeOutputToFile(aggregatedSystemLogsString, aggregatedSystemLogs);
    }

    /**
     * Reads the output from the process and parses the output to file.
     *
     * @param process  output need to parse.
     * @param filePath to which the output is parsed.
     * @return returns the file the output was written to.
     */
    private static File readOutput(final Process process, final String filePath) {
        // The process output becomes a string first and then a file, and a File is returned in
        // every case.
        return writeOutputToFile(ProcessAccessUtils.parseOutputToString(process), filePath);
    }

    /**
     * Writes the output to the file and returns the file of generated output.
     *
     * @param output   output information.
     * @param filePath to which the output is parsed.
     * @return returns the file the output was written to.
     */
    public static File writeOutputToFile(final String output, final String filePath) {

        // FileWriter replaces any existing file and uses the platform default charset.
        try (final BufferedWriter bw = new BufferedWriter(new FileWriter(filePath))) {
            bw.write(output);
        } catch (IOException ioe) {
            // Write failures are only logged. The File is still returned and may be missing or
            // incomplete.
            LOGGER.error("Unable to write to file: " + filePath, ioe);
        }

        return new File(filePath);
    }
}
