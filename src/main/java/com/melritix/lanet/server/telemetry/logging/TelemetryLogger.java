package com.melritix.lanet.server.telemetry.logging;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.main.AppVersionManager;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.server.core.license.ServerLicensePropertiesService;
import com.melritix.lanet.server.telemetry.TelemetryEvent;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps the telemetry events waiting to be sent in a log file in the application data directory,
 * one JSON event per line. Each event is stamped with the licence number and product version when
 * it is logged. {@link #processLog} hands the waiting events to a processor in batches and then
 * starts the log afresh.
 */
@ThreadSafe
public class TelemetryLogger {
    private static final Logger LOGGER = LogManager.getLogger();

    public static final String LOG_FILENAME = "telemetry.log";

    private final File logFile;
    private final ServerLicensePropertiesService serverLicensePropertiesService;
    private final AppVersionManager appVersionManager;
    private final ObjectMapper mapper = new ObjectMapper();
    private final Object lock = new Object();

    public TelemetryLogger(FileLocations fileLocations, ServerLicensePropertiesService serverLicensePropertiesService, AppVersionManager appVersionManager) {
        ValidationUtils.checkAllNull(fileLocations, serverLicensePropertiesService, appVersionManager);
        this.logFile = new File(fileLocations.getAppDataDir(), LOG_FILENAME);
        this.serverLicensePropertiesService = serverLicensePropertiesService;
        this.appVersionManager = appVersionManager;
    }

    /**
     * Appends the event to the log. A failure is logged and the event dropped.
     */
    public void logEvent(TelemetryEvent<?> event) {
        ValidationUtils.checkNull(event);
        if (serverLicensePropertiesService.getMiscProperties() != null) {
            event.setLicenseId(serverLicensePropertiesService.getMiscProperties().getLicenseNumber());
        }
        event.setNxVersion(appVersionManager.getVersionString());

        try {
            String line = mapper.writeValueAsString(event);
            synchronized (lock) {
                try (BufferedWriter writer = Files.newBufferedWriter(logFile.toPath(), StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
                    writer.write(line);
                    writer.newLine();
                }
            }
        } catch (JsonProcessingException e) {
            LOGGER.error("Unable to convert telemetry event of type " + event.getType(), e);
        } catch (IOException e) {
            LOGGER.error("Unable to write telemetry event to " + logFile, e);
        }
    }

    /**
     * Hands the logged events to the processor in batches of at most lineLimit lines and about
     * byteLimit bytes (a single longer line makes its own batch), then empties the log. Events
     * logged meanwhile, including any the processor logs, wait for the next call.
     */
    public void processLog(int lineLimit, int byteLimit, LogProcessor logProcessor) {
        ValidationUtils.checkNull(logProcessor);
        if (lineLimit <= 0 || byteLimit <= 0) {
            throw new IllegalArgumentException("lineLimit and byteLimit must be positive");
        }

        List<String> lines;
        synchronized (lock) {
            if (!logFile.exists()) {
                return;
            }
            try (BufferedReader reader = Files.newBufferedReader(logFile.toPath(), StandardCharsets.UTF_8)) {
                lines = new ArrayList<>();
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!line.trim().isEmpty()) {
                        lines.add(line);
                    }
                }
            } catch (IOException e) {
                LOGGER.error("Unable to read telemetry log " + logFile, e);
                return;
            }
            if (!logFile.delete()) {
                LOGGER.error("Unable to empty telemetry log " + logFile);
                return;
            }
        }

        List<String> batch = new ArrayList<>();
        int batchBytes = 0;
        for (String line : lines) {
            int lineBytes = line.getBytes(StandardCharsets.UTF_8).length;
            if (!batch.isEmpty() && (batch.size() >= lineLimit || batchBytes + lineBytes > byteLimit)) {
                logProcessor.processLogBatch(batch);
                batch = new ArrayList<>();
                batchBytes = 0;
            }
            batch.add(line);
            batchBytes += lineBytes;
        }
        if (!batch.isEmpty()) {
            logProcessor.processLogBatch(batch);
        }
    }
}
