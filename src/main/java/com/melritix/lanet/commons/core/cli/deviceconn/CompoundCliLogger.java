package com.melritix.lanet.commons.core.cli.deviceconn;

import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.jcip.annotations.ThreadSafe;

/**
 * Passes everything logged on to each of its CLI loggers, and keeps the commands sent since the
 * last reset, so that a feature can log and alert on the commands it sent to a device once it is
 * done.
 */
@ThreadSafe
public class CompoundCliLogger implements CliLogger {

    private final List<CliLogger> cliLoggers = new CopyOnWriteArrayList<>();

    private final Object commandsLock = new Object();
    private final List<String> sentCommands = new ArrayList<>();
    private final List<String> monitorOnlyCommands = new ArrayList<>();

    public void addCliLogger(CliLogger cliLogger) {
        ValidationUtils.checkNull(cliLogger);
        cliLoggers.add(cliLogger);
    }

    public void removeCliLogger(CliLogger cliLogger) {
        cliLoggers.remove(cliLogger);
    }

    protected boolean hasCliLoggers() {
        return !cliLoggers.isEmpty();
    }

    @Override
    public void logSend(String message, boolean monitorOnly) {
        synchronized (commandsLock) {
            sentCommands.add(message);
            if (monitorOnly) {
                monitorOnlyCommands.add(message);
            }
        }
        for (CliLogger cliLogger : cliLoggers) {
            cliLogger.logSend(message, monitorOnly);
        }
    }

    @Override
    public void logReceive(String message) {
        for (CliLogger cliLogger : cliLoggers) {
            cliLogger.logReceive(message);
        }
    }

    /**
     * The commands sent since the last reset, in the order sent.
     */
    public List<String> getSentCommands() {
        synchronized (commandsLock) {
            return new ArrayList<>(sentCommands);
        }
    }

    /**
     * The commands sent with the monitor-only credentials since the last reset, in the order sent.
     */
    public List<String> getMonitorOnlyCommands() {
        synchronized (commandsLock) {
            return new ArrayList<>(monitorOnlyCommands);
        }
    }

    /**
     * Forgets the commands sent so far; the CLI loggers stay attached.
     */
    public void reset() {
        synchronized (commandsLock) {
            sentCommands.clear();
            monitorOnlyCommands.clear();
        }
    }
}
