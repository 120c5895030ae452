/*
 * Supplies one shared ProcessManager, built once during class initialization around a process
 * access chosen from the os.name system property. If construction fails, the RuntimeException is
 * kept and rethrown by each later get instead of failing class loading. A main method lists
 * java.exe processes at debug level and then exits the JVM.
 */
package com.melritix.commons.process;

import com.melritix.commons.util.Log4jUtils;
import com.melritix.commons.util.OperatingSystem;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@ThreadSafe
public final class ProcessManagerFactory implements Supplier<ProcessManager> {

    private static final Logger LOGGER;
    private static final ProcessManager processManager;
    private static final RuntimeException exception;

    static {
        LOGGER = LogManager.getLogger();
        ProcessManager pm = null;
        RuntimeException re = null;
        try {
            pm = new ProcessManagerImpl(createProcessAccess());
        } catch (RuntimeException e) {
            re = e;
        }
        processManager = pm;
        exception = re;
    }

    @Override
    public ProcessManager get() {
        return getStatic();
    }

    private static ProcessManager getStatic() {
        if (exception != null) {
            throw exception;
        }
        return processManager;
    }

    private static ProcessAccess createProcessAccess() throws RuntimeException {
        String osName = System.getProperty("os.name");
        // Matching is by substring of the OS name, and the Windows check runs first; any other
        // system ends in the exception below.
        if (osName.contains(OperatingSystem.WIN_64.getSimpleName())) {
            return new WindowsProcessAccess();
        }
        if (osName.contains(OperatingSystem.LINUX_64.getSimpleName())) {
            return new LinuxProcessAccess();
        }
        throw new RuntimeException(String.format("no process manager support for this operating system: %s", osName));
    }

    public static void main(String... args) throws ProcessException {
        Log4jUtils.configureConsoleAppender();
        try {
            listProcesses();
        } finally {
            // System.exit never returns, so the JVM stops with status 0 even when listing throws.
            System.exit(0);
        }
    }

    private static void listProcesses() throws ProcessException {
        // With debug logging off, nothing is queried and main only exits.
        if (LOGGER.isDebugEnabled()) {

            ProcessManager pm = getStatic();
            List<ProcessPropertyType> fields = Arrays.asList(ProcessPropertyType.PROCESS_ID, ProcessPropertyType.PROCESS_NAME,
                    ProcessPropertyType.COMMAND_LINE, ProcessPropertyType.WORKING_SET_SIZE);
            List<ProcessInfo> processes = pm.getProcessesForName(fields, "java.exe");
            for (ProcessInfo process : processes) {
                LOGGER.debug(process.toString());
            }
        }
    }

    private static void killAll(String taskName) throws ProcessException {
        ProcessManager pm = getStatic();
        for (ProcessInfo process : pm.getProcessesForName(taskName)) {
            String processId = process.getProperty(ProcessPropertyType.PROCESS_ID);
            // Processes without a PID property are skipped rather than passed to killProcess.
            if (processId != null) {
                pm.killProcess(processId);
            }
        }
    }
}
