/*
 * Coordinates server telemetry. The constructor builds a sampler and a REST request streamer, and
 * registers both as streamers whose events pass through one shared listener into the telemetry
 * logger. It also creates a task manager that runs the send job on a cron schedule or at once.
 * setEnabled changes scheduling first, then persists the flag, and commits the in-memory flag only
 * when both succeed, rolling back otherwise. getRequestFilter exposes the filter that feeds REST
 * calls to the request streamer, and shutdown stops that streamer and detaches the listener from
 * every registered streamer.
 */
package com.melritix.lanet.server.telemetry;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.common.main.AppVersionManager;
import com.melritix.lanet.commons.core.customapp.CustomApplicationsManager;
import com.melritix.lanet.commons.core.user.OobReplicableUserAccountManager;
import com.melritix.lanet.server.core.license.ServerLicensePropertiesService;
import com.melritix.lanet.server.core.proxy.InternetProxyManager;
import com.melritix.lanet.server.core.reporting.ReportExecutionManager;
import com.melritix.lanet.server.core.scheduler.JobScheduler;
import com.melritix.lanet.server.core.schedulereports.SavedReportsManager;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.core.services.ReplicateSdfConfigManager;
import com.melritix.lanet.server.core.services.ReplicateUserDefinedEntityProperties;
import com.melritix.lanet.server.core.tech.alert.store.AlertStoreManager;
import com.melritix.lanet.server.node.OobReplicableNodeManager;
import com.melritix.lanet.server.rest.reports.ReportFactory;
import com.melritix.lanet.server.telemetry.logging.TelemetryLogger;
import com.melritix.lanet.server.telemetry.sampled.TelemetrySampler;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.SchedulerException;

public class TelemetryManager {
    private static final Logger LOGGER = LogManager.getLogger();

    private static final String TELEMETRY_ENABLED_PROPERTY = "telemetry.enabled";
    /**
     * Committed enabled state; it starts false, which decides what the constructor's setEnabled
     * call schedules, and logEvent reads it to drop events while disabled.
     */
    private boolean telemetryIsEnabled;
    /**
     * One listener instance is shared by all streamers so that shutdown can detach the same object
     * from each of them.
     */
    private final LoggingStreamListener loggingStreamListener = new LoggingStreamListener();
    private final List<TelemetryStreamer> streamers = new ArrayList<>();

    private final TelemetryLogger telemetryLogger;
    private final TelemetrySampler telemetrySampler;
    private final ServerLicensePropertiesService licensePropertiesService;
    private final String nxVersion;
    private final String licenseNumber;
    private final TelemetryRestApiRequestStreamer telemetryRestApiStreamer;
    private final TelemetryRequestStreamingFilter telemetryLoggingFilter;
    private final TelemetryTaskManager telemetryTaskManager;


    public TelemetryManager(boolean telemetryIsEnabled, ReplicateSdfConfigManager sdfConfigManager,
                            ReplicateUserDefinedEntityProperties userDefinedEntityProperties,
                            ServerLicensePropertiesService serverLicensePropertiesService,
                            OobReplicableUserAccountManager oobReplicableUserAccountManager,
                            AppVersionManager appVersionManager, SavedReportsManager savedReportsManager,
                            ReportFactory reportFactory, TelemetryLogger telemetryLogger,
                            JobScheduler jobScheduler, InternetProxyManager proxyConfigManager,
                            OobReplicableNodeManager oobReplicableNodeManager,
                            CustomApplicationsManager customApplicationsManager,
                            ReportExecutionManager reportExecutionManager,
                            RemoteServerServices remoteServerServices, AlertStoreManager alertStoreManager) {

        checkNull(sdfConfigManager);
        checkNull(userDefinedEntityProperties);
        checkNull(serverLicensePropertiesService);
        checkNull(oobReplicableUserAccountManager);
        checkNull(savedReportsManager);
        checkNull(reportFactory);
        checkNull(appVersionManager);
        checkNull(telemetryLogger);
        checkNull(jobScheduler);
        checkNull(proxyConfigManager);
        checkNull(oobReplicableNodeManager);
        checkNull(customApplicationsManager);
        checkNull(alertStoreManager);
        checkNull(reportExecutionManager);
        checkNull(remoteServerServices);

        this.telemetryLogger = telemetryLogger;
        this.licensePropertiesService = serverLicensePropertiesService;
        this.licenseNumber = licensePropertiesService.getMiscProperties().getLicenseNumber();
        this.nxVersion = appVersionManager.getVersionString();

        // This manager is passed in before its constructor finishes; the task manager at once
        // reads getLicenseNumber and getNxVersion, which is why licenseNumber and nxVersion are
        // assigned on the lines above.
        this.telemetryTaskManager = new TelemetryTaskManager(this, jobScheduler, serverLicensePropertiesService, proxyConfigManager, telemetryLogger);

        telemetrySampler =
                new TelemetrySampler(sdfConfigManager, userDefinedEntityProperties, serverLicensePropertiesService, oobReplicableUserAccountManager,
                        savedReportsManager, reportFactory, customApplicationsManager, reportExecutionManager, remoteServerServices , oobReplicableNodeManager, alertStoreManager);
        addStreamingService(telemetrySampler);

        telemetryRestApiStreamer = new TelemetryRestApiRequestStreamer();
        addStreamingService(telemetryRestApiStreamer);

        // The filter wraps the same streamer instance registered above, so requests it sees reach
        // loggingStreamListener.
        telemetryLoggingFilter = new TelemetryRequestStreamingFilter(telemetryRestApiStreamer);

        // Called last so the task manager exists; with the flag still false, passing true
        // schedules the job, while passing false changes no scheduling but still writes false to
        // the properties file.
        setEnabled(telemetryIsEnabled);
    }

    /**
     * Attaches the shared logging listener before adding the streamer to the list that shutdown
     * walks.
     */
    public void addStreamingService(TelemetryStreamer streamer) {
        checkNull(streamer);
        streamer.addListener(loggingStreamListener);
        streamers.add(streamer);
    }

    public boolean isEnabled() {
        return this.telemetryIsEnabled;
    }

    /**
     * Example: enabling from false when the properties write throws IOException leaves the flag
     * false, unschedules the job just scheduled via rollBackScheduling(true), and rewrites false
     * to the file; a scheduling failure skips the write, so only the file rewrite runs.
     */
    public void setEnabled(boolean isEnabled) {
        try {
            updateTelemetryScheduling(isEnabled);
            updatePropertiesFile(isEnabled);
            this.telemetryIsEnabled = isEnabled;
        } catch (SchedulerException | ParseException e) {
            LOGGER.error("Unable to schedule/unschedule telemetry job", e);
            rollBackUpdates();
        } catch (IOException e) {
            LOGGER.error("Unable to persist properties", e);
            rollBackScheduling(isEnabled);
            rollBackUpdates();
        }
    }

    /**
     * Events from any streamer are discarded here while disabled, not at the streamer.
     */
    private void logEvent(TelemetryEvent<?> event) {
        if (telemetryIsEnabled) {
            telemetryLogger.logEvent(event);
        }
    }

    /**
     * Only the REST streamer is shut down; other registered streamers just lose the logging
     * listener.
     */
    public void shutdown() {
        telemetryRestApiStreamer.shutdown();
        for (TelemetryStreamer telemetryStreamer : streamers) {
            telemetryStreamer.removeListener(loggingStreamListener);
        }
    }

    private final class LoggingStreamListener implements TelemetryStreamer.StreamListener {
        @Override
        public void addEvent(TelemetryEvent<?> event) {
            logEvent(event);
        }
    }

    public TelemetryRequestStreamingFilter getRequestFilter() {
        return telemetryLoggingFilter;
    }

    /**
     * Writes only the telemetry.enabled entry; merging it into the user properties and writing to
     * disk is left to ApplicationProperties.
     */
    private void updatePropertiesFile(boolean isEnabled) throws IOException {
        final Properties tempProp = new Properties();
        tempProp.put(TELEMETRY_ENABLED_PROPERTY, isEnabled);
        ApplicationProperties.updateUserPropertiesAndWriteToDisk(tempProp);
    }

    /**
     * Compares the requested value with the committed flag, so setting the same value again
     * neither schedules nor unschedules.
     */
    private void updateTelemetryScheduling(boolean isEnabled) throws SchedulerException, ParseException {
        if (!telemetryIsEnabled && isEnabled) {
            telemetryTaskManager.schedule();
        } else if (telemetryIsEnabled && !isEnabled) {
            telemetryTaskManager.unschedule();
        }
    }

    /**
     * Writes the last committed flag back to the property file. Any failure here is only logged,
     * so setEnabled never throws.
     */
    private void rollBackUpdates() {
        try {
            updatePropertiesFile(telemetryIsEnabled);
        } catch (Exception e) {
            LOGGER.error("Unable to roll back failed telemetry enabled update", e);
        }
    }

    /**
     * Reverts a scheduling change already applied for the given value back to the committed flag.
     */
    private void rollBackScheduling(boolean attempted) {
        try {
            if (!telemetryIsEnabled && attempted) {
                telemetryTaskManager.unschedule();
            } else if (telemetryIsEnabled && !attempted) {
                telemetryTaskManager.schedule();
            }
        } catch (Exception e) {
            LOGGER.error("Unable to roll back telemetry scheduling", e);
        }
    }

    public String getNxVersion() {
        return nxVersion;
    }

    public String getLicenseNumber() {
        return licenseNumber;
    }

    /**
     * Runs the send job at once through the task manager; no enabled check is made here.
     */
    public void sendTelemetry() throws SchedulerException {
        telemetryTaskManager.executeNow();
    }

    /**
     * The given entries are added to this run's job parameters only, replacing any entries with
     * the same key.
     */
    public void sendTelemetry(Map<String, Object> jobParameters) throws SchedulerException {
        telemetryTaskManager.executeNow(jobParameters);
    }

    /**
     * Delegates straight to the sampler; this manager adds no enabled check here.
     */
    public void writeSampledTelemetry() {
        this.telemetrySampler.writeSampledTelemetryEvents();
    }
}
