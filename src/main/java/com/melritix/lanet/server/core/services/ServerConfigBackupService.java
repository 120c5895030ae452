/*
 * Keeps a rolling set of server configuration backups in a "backup" folder under the app data
 * directory. start schedules createConfigBackupFile on the shared scheduled executor. The first
 * run is at the next Sunday midnight in the system time zone, then one every seven days. Each run
 * prunes older .lfg files so at most three remain after the new one, then has
 * SystemConfigurationsService export the configuration without a password.
 */
package com.melritix.lanet.server.core.services;

import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.remote.service.TimeService;

import java.io.File;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServerConfigBackupService {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final String CONFIG_BACKUP_SERVICE_CLOSED = "Config Backup service is closed";
    private static final String SERVER_CONFIG_FILE_EXTENSION = ".lfg";
    private static final int POLL_INTERVAL = 7;

    private final FileLocations fileLocations;
    private final SystemConfigurationsService systemConfigurationsService;
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();
    private final TimeService timeService;
    /**
     * Set by start and read by shutdown, which may run on another thread; if start was never
     * called it stays null and shutdown skips cancelling.
     */
    private volatile ScheduledFuture<?> backupTask;

    public ServerConfigBackupService(FileLocations fileLocations,
            SystemConfigurationsService systemConfigurationsService,
            TimeService timeService) {
        ValidationUtils.checkNull(fileLocations, "fileLocations is null");
        ValidationUtils.checkNull(systemConfigurationsService, "systemConfigurationsService is null");
        ValidationUtils.checkNull(timeService, "timeService is null");
        this.fileLocations = fileLocations;
        this.systemConfigurationsService = systemConfigurationsService;
        this.timeService = timeService;
    }

    public void start() {
        LOGGER.info("ServerConfigBackupService started...");
        // A false result is treated as the service being closed, so nothing is scheduled; the
        // finally block releases only after a successful acquire.
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(CONFIG_BACKUP_SERVICE_CLOSED);
        }
        try {
            // Fixed rate keeps runs a week apart from the first Sunday midnight;
            // createConfigBackupFile catches its own exceptions, so a failed backup does not end
            // the schedule.
            backupTask = ThreadManagement.getSharedScheduledExecutorService().scheduleAtFixedRate(this::createConfigBackupFile,
                    getInitialDelayForNextWeekMidnightTask(),
                    getPollIntervalDaysInMilliseconds(),
                    TimeUnit.MILLISECONDS);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /*
    The config backup file will  get created on every Sunday 12:00 AM.
    If a scheduler job is running at this time, it will return the delay(in milliseconds) till
    next Sunday 12:00 AM.
     */
    private long getInitialDelayForNextWeekMidnightTask() {
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone(ZoneId.systemDefault()));
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long currentTime = timeService.getCurrentTimeMillis();
        //if this time is already passed then add one week
        if (calendar.getTimeInMillis() < currentTime) {
            // The Sunday set above is the one in the calendar's current week and can lie behind
            // now. Example: it is Wednesday 10:00 and that Sunday has passed, so the target moves
            // to next Sunday 00:00 and the delay is 3 days 14 hours, 309,600,000 ms.
            calendar.add(Calendar.WEEK_OF_MONTH, 1);
        }
        LOGGER.info("Scheduler will execute first on - " + calendar.getTime());
        return calendar.getTimeInMillis() - currentTime;
    }

    public long getPollIntervalDaysInMilliseconds() {
        // 7 days gives 7 × 86,400,000 = 604,800,000 ms.
        return TimeUnit.MILLISECONDS.convert(POLL_INTERVAL, TimeUnit.DAYS);
    }

    public File createConfigBackupFile() {
        LOGGER.info("Creating Config Backup File");
        try {
            File backupDir = new File(fileLocations.getAppDataDir(), "backup");
            FileUtils.ensureDir(backupDir, true);
            deleteOldestBackupFile(backupDir);
            File outputPath = new File(backupDir, "server_" + new Date().toInstant().toEpochMilli() + SERVER_CONFIG_FILE_EXTENSION);
            // A null password makes the export unprotected; the export also stops every other user
            // session, as SystemConfigurationsServiceImpl.exportConfig shows.
            File configFile = systemConfigurationsService.exportConfig(null, outputPath, null);
            LOGGER.info("Config back up created at : {}", outputPath);
            return configFile;
        } catch (Exception e) {
            LOGGER.error("Error in exporting config file", e);
            return null;
        }
    }

    private void deleteOldestBackupFile(File backupDir) {
        ValidationUtils.checkNull(backupDir, "backupDir is null");
        LOGGER.info("Deleting oldest backup file");
        // Suffix matching ignores case, so ".LFG" files count too; listFiles gives null if the
        // folder cannot be listed, and the check below then skips deletion.
        File[] files = backupDir.listFiles((file, name) -> name.toLowerCase().endsWith(SERVER_CONFIG_FILE_EXTENSION));
        // Deletes the oldest backups until two remain, so with the new file there are three
        // again.
        if (files != null && files.length >= 3) {
            Arrays.sort(files, LastModifiedFileComparator.LASTMODIFIED_COMPARATOR);
            // Sorted oldest first, the loop deletes indices 0 through length-3 and leaves the two
            // newest; with five files it deletes three. A failed delete is only logged.
            for (int i = 0; i <= files.length - 3; i++) {
                if (!files[i].delete()) {
                    LOGGER.error("Unable to delete file : " + files[i].getName());
                } else {
                    LOGGER.info("Deleted the oldest backup file" + files[i].getName());
                }
            }
        }
    }

    public void shutdown() {
        LOGGER.info("ServerConfigBackupService shutting down...");
        if (shutdownSynchronizer.shutdown()) {
            shutdownSynchronizer.shutdown();
        }
        ScheduledFuture<?> task = backupTask;
        if (task != null) {
            // Passing false lets a backup already in progress finish; only later runs are stopped.
            task.cancel(false);
        }
    }

    public File[] getAllBackupFiles() {
        File backupDir = new File(fileLocations.getAppDataDir(), "backup");
        // Same folder and filter as pruning; returns null while the folder does not exist yet.
        return backupDir.listFiles((file, name) -> name.toLowerCase().endsWith(SERVER_CONFIG_FILE_EXTENSION));
    }
}
