/*
 * Writes a thread dump of the running JVM to thread_dump/thread-dump.log under the given
 * application data directory and returns that file. getThreadDumps creates the directory, reads
 * the current process id and passes it to generateThreadDumps, which runs "sudo jstack -l <pid>"
 * and captures its output. The text is written through SystemLogUtils.writeOutputToFile, and
 * failures become a message in the written text instead of being thrown.
 */
package com.melritix.lanet.commons.util;

import com.melritix.commons.io.FileUtils;
import com.melritix.commons.process.ProcessAccessUtils;
import com.melritix.commons.util.ValidationUtils;

import java.io.File;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Responsible for creating a .log file which holds the output from a system command with thread info.
 */

public class ThreadDumpUtils {

    private static final String THREAD_DUMP_DIRECTORY_NAME = "thread_dump";
    private static final String THREAD_DUMP_LOG_FILE_NAME = "thread-dump.log";
    private static final String THREAD_DUMP_COMMAND = "jstack";
    private static final String THREAD_DUMP_COMMAND_LONG_LISTING_OPTION = "-l";
    private static final Logger LOGGER = LogManager.getLogger();

    public static File getThreadDumps(final  File appDataDir) {
        ValidationUtils.checkNull(appDataDir);
        final File threadDumpDirectory = new File(appDataDir, THREAD_DUMP_DIRECTORY_NAME);
        final File threadDumpFile = new File(threadDumpDirectory, THREAD_DUMP_LOG_FILE_NAME);

        try {
            FileUtils.ensureDir(threadDumpDirectory);
            // ProcessHandle gives this JVM's own pid, so jstack inspects the process running this
            // code.
            final long currentProcessId = ProcessHandle.current().pid();
            LOGGER.info("Generating thread dump for process id {}", currentProcessId);
            return SystemLogUtils.writeOutputToFile(generateThreadDumps(String.valueOf(currentProcessId)), threadDumpFile.getAbsolutePath());
        } catch (Exception e) {
            final String message = "Unable to get the thread dump.";
            LOGGER.error(message, e);
            return SystemLogUtils.writeOutputToFile(message, threadDumpFile.getAbsolutePath());
        }
    }

    private static String generateThreadDumps(final String currentProcessId) {
        ValidationUtils.checkEmptyString(currentProcessId);
        final String[] threadDumpCommand = new String[]{"sudo", THREAD_DUMP_COMMAND, THREAD_DUMP_COMMAND_LONG_LISTING_OPTION, currentProcessId};
        final StringBuilder outputStringBuilder = new StringBuilder();

        try {
            // An IOException is not rethrown; its message is appended so the dump file shows why
            // jstack gave no output.
            outputStringBuilder.append(ProcessAccessUtils.execAndCapture(threadDumpCommand));
        } catch (IOException e) {
            final String message = "Unable to generate the thread dump.";
            LOGGER.error(message, e);
            outputStringBuilder.append(message).append(System.lineSeparator()).append(e.getMessage());
        }
        return outputStringBuilder.toString();
    }
}
